package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;

/**
 * Drives one chain of BLE requests, where each callback issues the next one. The order is: DST
 * watch states and location info are read, the watch states are written, the DST settings are read
 * and then written, then the location info is written, and city names are read and written if
 * enabled. Any nonzero status ends the chain at once.
 */
class DstWatchStateValuesCreator$DstWatchStateValuesOnQW3599$1 extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
    private int mWriteCityNameIndex = 0;
    private int mWriteDstSettingIndex = 0;
    private int mWriteDstWatchStateIndex = 0;
    private int mWriteLocationAndRadioInformationIndex = 0;
    final ConnectWatchClient aConnectWatchClient;
    final DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener listener;
    final DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599 outer;
    final RemoteCasioWatchFeaturesService service;

    public DstWatchStateValuesCreator$DstWatchStateValuesOnQW3599$1(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599 qw, RemoteCasioWatchFeaturesService service, ConnectWatchClient client, DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener listener) {
        this.outer = qw;
        this.service = service;
        this.aConnectWatchClient = client;
        this.listener = listener;

    }

    // Accessors for the runnable that starts writing the DST settings
    public static int getWriteDstSettingIndex(DstWatchStateValuesCreator$DstWatchStateValuesOnQW3599$1 o) {
        return o.mWriteDstSettingIndex;
    }

    public static void setWriteDstSettingIndex(DstWatchStateValuesCreator$DstWatchStateValuesOnQW3599$1 o, int writeDstSettingIndex) {
        o.mWriteDstSettingIndex = writeDstSettingIndex;
    }

    /**
     * The listener is removed first so no later callback re-enters the chain. On success, the
     * cache and HT DST flag are stored before the caller is told the status.
     */
    private void finish(int aStatus) {
        if (aStatus != 0) {
            Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
        }
        this.service.removeListener(this);
        if (aStatus == 0) {
            this.aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
            this.aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(this.outer.isDstStateHTDstOn());
        }
        this.listener.onWriteDstWatchStateValues(aStatus);
    }

    @Override
    public void onReadCityName(int aStatus, byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadCityName() aStatus=" + aStatus);
        if (aStatus != 0) {
            finish(aStatus);
            return;
        }
        DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getCityNameValueList(this.outer).add(aValue);
        // Exactly four city names are read before any of them is written.
        if (DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getCityNameValueList(this.outer).size() < 4) {
            // The next city number comes from the first byte of the one just read: below 6 adds 6,
            // otherwise subtracts 5. Starting from 0 this reads cities 0, 6, 1, 7.
            int i = aValue[0];
            if (i < 6) {
                i += 6;
            } else {
                i -= 5;
            }
            this.service.readCasioCityName((byte) i);
            return;
        }
        // The listener gets a copy. The writes below use the outer list, so changes made to the
        // copy are never written.
        DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getReadDstSettingsListener(this.outer).onReadCityName(this.outer, new ArrayList(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getCityNameValueList(this.outer)));
        this.mWriteCityNameIndex = 0;
        this.service.writeCasioCityName(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getCityNameValueList(this.outer).get(this.mWriteCityNameIndex));
    }

    @Override
    public void onReadDstSetting(int aStatus, byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstSetting() aStatus=" + aStatus + ", aValue=" + CasioLibUtil.toHexString(aValue));
        if (aStatus != 0) {
            finish(aStatus);
            return;
        }
        DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getDstSettingValueList(this.outer).add(aValue);
        // Only the sign matters here. A negative watch number means every DST setting has been
        // read; otherwise another one is requested.
        byte getNextWatchNoFromListSize = DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getNextWatchNoOf(this.outer, DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getDstSettingValueList(this.outer).size());
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstSetting() getNextWatchNoFromListSize=" + ((int) getNextWatchNoFromListSize));
        if (getNextWatchNoFromListSize >= 0) {
            this.service.readCasioDstSetting();
        } else {
            // Writing waits until the listener runs this continuation. Until it does, nothing else
            // is requested and finish is not called.
            DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getReadDstSettingsListener(this.outer).onReadDstSettings(this.outer, new ArrayList(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getDstSettingValueList(this.outer)), new DstWatchStateValuesCreator$DstWatchStateValuesOnQW3599$1$1(this));
        }
    }

    @Override
    public void onReadDstWatchState(int aStatus, byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadDstWatchState() aStatus=" + aStatus);
        if (aStatus != 0) {
            finish(aStatus);
            return;
        }
        DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getDstWatchStateValueList(this.outer).add(aValue);
        // The watch number comes from how many location entries are already held, so reads
        // continue from where that list stands.
        this.service.readLocationAndRadioInformation(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getNextWatchNoOf(this.outer, DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getLocationAndRadioInformationValueList(this.outer).size()));
    }

    @Override
    public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onReadLocationAndRadioInformation() aStatus=" + aStatus);
        if (aStatus != 0) {
            finish(aStatus);
            return;
        }
        DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getLocationAndRadioInformationValueList(this.outer).add(aValue);
        byte getNextWatchNoFromListSize = DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getNextWatchNoOf(this.outer, DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getLocationAndRadioInformationValueList(this.outer).size());
        // Same stop rule as the DST setting loop: a negative number ends the reads, and the watch
        // states are then written back.
        if (getNextWatchNoFromListSize >= 0) {
            this.service.readLocationAndRadioInformation(getNextWatchNoFromListSize);
            return;
        }
        DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getReadDstSettingsListener(this.outer).onReadDstWatchStateAndRadioInformation(this.outer, new ArrayList<>(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getDstWatchStateValueList(this.outer)), new ArrayList<>(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getLocationAndRadioInformationValueList(this.outer)));
        this.mWriteDstWatchStateIndex = 0;
        this.service.writeCasioDstWatchState(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getDstWatchStateValueList(this.outer).get(this.mWriteDstWatchStateIndex));
    }

    @Override
    public void onWriteCityName(int aStatus, byte aUnit) {
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteCityName() aStatus=" + aStatus + ", aUnit=" + ((int) aUnit) + ", mWriteCityNameIndex=" + this.mWriteCityNameIndex);
        if (aStatus != 0) {
            finish(aStatus);
            return;
        }
        // Each entry is written only after the previous write has been acknowledged.
        this.mWriteCityNameIndex++;
        if (this.mWriteCityNameIndex < DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getCityNameValueList(this.outer).size()) {
            this.service.writeCasioCityName(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getCityNameValueList(this.outer).get(this.mWriteCityNameIndex));
        } else {
            // Status is 0 here because every failure returned earlier.
            finish(aStatus);
        }
    }

    @Override
    public void onWriteDstSetting(int aStatus) {
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteDstSetting() aStatus=" + aStatus);
        if (aStatus != 0) {
            finish(aStatus);
            return;
        }
        this.mWriteDstSettingIndex++;
        if (this.mWriteDstSettingIndex < DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getDstSettingValueList(this.outer).size()) {
            this.service.writeCasioDstSetting(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getDstSettingValueList(this.outer).get(this.mWriteDstSettingIndex));
            return;
        }
        // With the DST settings done, the location and radio entries are written next, starting
        // from index 0.
        this.mWriteLocationAndRadioInformationIndex = 0;
        this.service.writeLocationAndRadioInformation(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getLocationAndRadioInformationValueList(this.outer).get(this.mWriteLocationAndRadioInformationIndex));
    }

    @Override
    public void onWriteDstWatchState(int aStatus) {
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteDstWatchState() aStatus=" + aStatus);
        if (aStatus != 0) {
            finish(aStatus);
            return;
        }
        this.mWriteDstWatchStateIndex++;
        if (this.mWriteDstWatchStateIndex < DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getDstWatchStateValueList(this.outer).size()) {
            this.service.writeCasioDstWatchState(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getDstWatchStateValueList(this.outer).get(this.mWriteDstWatchStateIndex));
        } else {
            // With all watch states written, the DST settings are read next. Their writes begin
            // only through the continuation passed in onReadDstSetting.
            this.service.readCasioDstSetting();
        }
    }

    @Override
    public void onWriteLocationAndRadioInformation(int aStatus) {
        Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599.requestWriteWfs()>onWriteLocationAndRadioInformation() aStatus=" + aStatus);
        if (aStatus != 0) {
            finish(aStatus);
            return;
        }
        this.mWriteLocationAndRadioInformationIndex++;
        if (this.mWriteLocationAndRadioInformationIndex < DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getLocationAndRadioInformationValueList(this.outer).size()) {
            this.service.writeLocationAndRadioInformation(DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getLocationAndRadioInformationValueList(this.outer).get(this.mWriteLocationAndRadioInformationIndex));
        } else if (DstWatchStateValuesCreator.DstWatchStateValuesOnQW3599.getSettings(this.outer).mReadAndWriteCityName) {
            this.service.readCasioCityName((byte) 0);
        } else {
            finish(aStatus);
        }
    }
}
