package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;

/**
 * Continuation handed to the DST-settings listener. Running it starts writing the collected DST
 * settings back, one entry per onWriteDstSetting callback.
 */
class DstWatchStateValuesCreator$DstWatchStateValuesOnQW3599$1$1 implements Runnable {
    final DstWatchStateValuesCreator$DstWatchStateValuesOnQW3599$1 parent;

    public DstWatchStateValuesCreator$DstWatchStateValuesOnQW3599$1$1(DstWatchStateValuesCreator$DstWatchStateValuesOnQW3599$1 o) {
        parent = o;
    }

    @Override
    public void run() {
        // The index must restart at 0 so onWriteDstSetting walks the whole list from its first
        // entry.
        DstWatchStateValuesCreator$DstWatchStateValuesOnQW3599$1.setWriteDstSettingIndex(parent, 0);
        Log.d(Log.Tag.BLUETOOTH,
                "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstSetting() mReadDstSettingsListener.onReadDstSettings mDstSettingValueList.size()="
                        + DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getDstSettingValueList(parent.outer).size());
        parent.service.writeCasioDstSetting(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getDstSettingValueList(parent.outer).get(DstWatchStateValuesCreator$DstWatchStateValuesOnQW3599$1.getWriteDstSettingIndex(parent)));
    }
}
