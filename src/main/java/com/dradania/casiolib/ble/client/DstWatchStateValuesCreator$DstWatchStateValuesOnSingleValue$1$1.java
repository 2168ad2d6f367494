package com.dradania.casiolib.ble.client;

/**
 * Continuation for the single-value variant. Status is captured at creation and passed to finish
 * unchanged whenever no further request is made.
 */
class DstWatchStateValuesCreator$DstWatchStateValuesOnSingleValue$1$1 implements Runnable {
    final DstWatchStateValuesCreator$DstWatchStateValuesOnSingleValue$1 parent;

    final int status;

    public DstWatchStateValuesCreator$DstWatchStateValuesOnSingleValue$1$1(DstWatchStateValuesCreator$DstWatchStateValuesOnSingleValue$1 o, int i) {
        parent = o;
        status = i;
    }

    @Override
    public void run() {
        // In read mode nothing is written; the chain either moves on to reading city names from 0
        // or ends.
        if (DstWatchStateValuesCreator.DstWatchStateValuesOnSingleValue.getSettings(parent.outer).mForRead) {
            if (DstWatchStateValuesCreator.DstWatchStateValuesOnSingleValue.getSettings(parent.outer).mReadAndWriteCityName) {
                parent.service.readCasioCityName((byte) 0);
                return;
            }
            int i =status;
            DstWatchStateValuesCreator$DstWatchStateValuesOnSingleValue$1.invokeFinish(parent, i);
            return;
        }
        DstWatchStateValuesCreator$DstWatchStateValuesOnSingleValue$1.setWriteDstSettingIndex(parent, 0);
        // An empty list ends the chain here, since no write would be sent and onWriteDstSetting
        // would never fire.
        if (DstWatchStateValuesCreator.DstWatchStateValuesOnSingleValue.getDstSettingValueList(parent.outer).isEmpty()) {
            int i =status;
            DstWatchStateValuesCreator$DstWatchStateValuesOnSingleValue$1.invokeFinish(parent, i);
        } else {
            parent.service.writeCasioDstSetting(DstWatchStateValuesCreator.DstWatchStateValuesOnSingleValue.getDstSettingValueList(parent.outer).get(DstWatchStateValuesCreator$DstWatchStateValuesOnSingleValue$1.getWriteDstSettingIndex(parent)));
        }
    }
}
