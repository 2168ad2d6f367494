package com.dradania.casiolib.ble.client;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;

import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValuesOnWT5City;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;

/**
 * Reads the DST values from the watch and writes them back one by one.
 */
class DstWatchStateValuesCreator$DstWatchStateValuesOnWT5City$1 extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

    public DstWatchStateValuesCreator$DstWatchStateValuesOnWT5City$1(DstWatchStateValuesOnWT5City owner,
            RemoteCasioWatchFeaturesService service, ConnectWatchClient aConnectWatchClient,
            IOnWriteDstWatchStateValuesListener aListener)
    {
        this.owner = owner;
        this.service = service;
        this.aConnectWatchClient = aConnectWatchClient;
        this.aListener = aListener;
    }

    public static int getWriteDstSettingIndex(DstWatchStateValuesCreator$DstWatchStateValuesOnWT5City$1 listener) {
        return listener.mWriteDstSettingIndex;
    }

    public static void setWriteDstSettingIndex(DstWatchStateValuesCreator$DstWatchStateValuesOnWT5City$1 listener, int writeDstSettingIndex) {
        listener.mWriteDstSettingIndex = writeDstSettingIndex;
    }

    /**
     * Any non-success status ends the whole sequence through finish(). The value is appended
     * before the size check, so the read repeats until three DST state entries are held.
     */
    @Override
    public void onReadDstWatchState(int status, byte[] value) {
        if (status != GATT_SUCCESS) {
            finish(status);
            return;
        }

        // The list is shared with the owner, so entries already in it on entry count toward the
        // three.
        DstWatchStateValuesOnWT5City.getDstWatchStateValueList(owner).add(value);
        if (DstWatchStateValuesOnWT5City.getDstWatchStateValueList(owner).size() < 3) {
            service.readCasioDstWatchState();
            return;
        }


        // When location and radio information is requested, that read chain takes over. Its last
        // callback makes the same listener call and starts the same write-back.
        if (DstWatchStateValuesOnWT5City.getSettings(owner).mSetLocationAndRadioInformation) {

            // The watch number comes from how many location entries are already stored. It starts
            // with the size of an empty list on the first call.
            service.readLocationAndRadioInformation(DstWatchStateValuesOnWT5City.getNextWatchNo(owner,
                    DstWatchStateValuesOnWT5City.getLocationAndRadioInformationValueList(owner).size()));
            return;
        }

        // The listener gets its own ArrayList copies. The byte arrays inside are the same objects
        // that are written back below.
        DstWatchStateValuesOnWT5City.getListener(owner).onReadDstWatchStateAndRadioInformation(
                owner,
                new ArrayList<>(DstWatchStateValuesOnWT5City.getDstWatchStateValueList(owner)),
                new ArrayList<>(DstWatchStateValuesOnWT5City.getLocationAndRadioInformationValueList(owner)));

        mWriteDstWatchStateIndex = 0;
        // Index 0 is always present here because the list holds at least three entries.
        service.writeCasioDstWatchState(DstWatchStateValuesOnWT5City.getDstWatchStateValueList(owner).get(mWriteDstWatchStateIndex));
    }

    @Override
    public void onWriteDstWatchState(int status) {
        if (status != GATT_SUCCESS) {
            finish(status);
            return;
        }
        // The index counts successful writes. After the last one the flow moves on to reading the
        // DST settings.
        mWriteDstWatchStateIndex++;
        if (mWriteDstWatchStateIndex < DstWatchStateValuesOnWT5City.getDstWatchStateValueList(owner).size()) {
            service.writeCasioDstWatchState(DstWatchStateValuesOnWT5City.getDstWatchStateValueList(owner).get(mWriteDstWatchStateIndex));
            return;
        }

        service.readCasioDstSetting();
    }

    @Override
    public void onReadDstSetting(int status, byte[] value) {
        if (status != GATT_SUCCESS) {
            finish(status);
            return;
        }
        DstWatchStateValuesOnWT5City.getDstSettingValueList(owner).add(value);
        // A non-negative next watch number triggers another read. The number itself is only used
        // as a continue/stop signal, because readCasioDstSetting takes no argument.
        if (DstWatchStateValuesOnWT5City.getNextWatchNo(owner, DstWatchStateValuesOnWT5City.getDstSettingValueList(owner).size()) >= 0) {
            service.readCasioDstSetting();
            return;
        }

        // Writing the settings back continues from the callback passed here. onWriteDstSetting
        // advances from mWriteDstSettingIndex, so that index must point at the setting already
        // written.
        DstWatchStateValuesOnWT5City.getListener(owner).onReadDstSettings(owner,
                new ArrayList<>(DstWatchStateValuesOnWT5City.getDstSettingValueList(owner)),
                new DstWatchStateValuesCreator$DstWatchStateValuesOnWT5City$1$1(this));
    }

    @Override
    public void onWriteDstSetting(int status) {
        if (status != GATT_SUCCESS) {
            finish(status);
            return;
        }
        mWriteDstSettingIndex++;
        if (mWriteDstSettingIndex < DstWatchStateValuesOnWT5City.getDstSettingValueList(owner).size()) {
            service.writeCasioDstSetting(DstWatchStateValuesOnWT5City.getDstSettingValueList(owner).get(mWriteDstSettingIndex));
            return;
        }

        // Location data is written back only if it was read earlier. City names follow only when
        // enabled. Otherwise the sequence ends with success.
        if (!DstWatchStateValuesOnWT5City.getLocationAndRadioInformationValueList(owner).isEmpty()) {
            mWriteLocationAndRadioInformationIndex = 0;
            service.writeLocationAndRadioInformation(DstWatchStateValuesOnWT5City.getLocationAndRadioInformationValueList(owner).get(mWriteLocationAndRadioInformationIndex));
            return;
        }

        if (DstWatchStateValuesOnWT5City.getSettings(owner).mReadAndWriteCityName) {
            service.readCasioCityName((byte) 0);
            return;
        }

        finish(status);
    }

    @Override
    public void onReadCityName(int status, byte[] value) {
        if (status != GATT_SUCCESS) {
            finish(status);
            return;
        }
        DstWatchStateValuesOnWT5City.getCityNameValueList(owner).add(value);
        // The next request index equals the current count, so indexes 0 through 5 are read, six in
        // total.
        if (DstWatchStateValuesOnWT5City.getCityNameValueList(owner).size() < 6) {
            service.readCasioCityName((byte) DstWatchStateValuesOnWT5City.getCityNameValueList(owner).size());
            return;
        }
        DstWatchStateValuesOnWT5City.getListener(owner).onReadCityName(owner, new ArrayList<>(DstWatchStateValuesOnWT5City.getCityNameValueList(owner)));

        // The names are written back in the order they were read.
        mWriteCityNameIndex = 0;
        service.writeCasioCityName(DstWatchStateValuesOnWT5City.getCityNameValueList(owner).get(mWriteCityNameIndex));
    }

    @Override
    public void onWriteCityName(int status, byte requestCode) {
        if (status != GATT_SUCCESS) {
            finish(status);
            return;
        }
        mWriteCityNameIndex++;
        if (mWriteCityNameIndex < DstWatchStateValuesOnWT5City.getCityNameValueList(owner).size()) {
            service.writeCasioCityName(DstWatchStateValuesOnWT5City.getCityNameValueList(owner).get(mWriteCityNameIndex));
            return;
        }

        finish(status);
    }

    @Override
    public void onReadLocationAndRadioInformation(int status, byte[] value) {
        if (status != GATT_SUCCESS) {
            finish(status);
            return;
        }
        DstWatchStateValuesOnWT5City.getLocationAndRadioInformationValueList(owner).add(value);
        // A negative watch number marks the end of the location reads.
        byte nextWatchNo = DstWatchStateValuesOnWT5City.getNextWatchNo(owner,
                DstWatchStateValuesOnWT5City.getLocationAndRadioInformationValueList(owner).size());
        if (nextWatchNo >= 0) {
            service.readLocationAndRadioInformation(nextWatchNo);
            return;
        }

        DstWatchStateValuesOnWT5City.getListener(owner).onReadDstWatchStateAndRadioInformation(
                owner,
                new ArrayList<>(DstWatchStateValuesOnWT5City.getDstWatchStateValueList(owner)),
                new ArrayList<>(DstWatchStateValuesOnWT5City.getLocationAndRadioInformationValueList(owner)));

        mWriteDstWatchStateIndex = 0;
        service.writeCasioDstWatchState(DstWatchStateValuesOnWT5City.getDstWatchStateValueList(owner).get(mWriteDstWatchStateIndex));
    }

    @Override
    public void onWriteLocationAndRadioInformation(int status) {
        if (status != GATT_SUCCESS) {
            finish(status);
            return;
        }
        mWriteLocationAndRadioInformationIndex++;
        if (mWriteLocationAndRadioInformationIndex < DstWatchStateValuesOnWT5City.getLocationAndRadioInformationValueList(owner).size()) {
            service.writeLocationAndRadioInformation(DstWatchStateValuesOnWT5City.getLocationAndRadioInformationValueList(owner).get(mWriteLocationAndRadioInformationIndex));
            return;
        }

        if (DstWatchStateValuesOnWT5City.getSettings(owner).mReadAndWriteCityName) {
            service.readCasioCityName((byte) 0);
            return;
        }

        finish(status);
    }

    /**
     * Every path of the sequence ends here exactly once per call. The listener is removed before
     * the outcome is reported, so no further service callbacks reach this instance.
     */
    private void finish(int gattStatus) {
        if (gattStatus != GATT_SUCCESS) {
            Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
        }
        service.removeListener(this);
        // The cache and the HT DST preference are updated only on success, and before aListener is
        // told.
        if (gattStatus == GATT_SUCCESS) {
            aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
            aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(owner.isDstStateHTDstOn());
        }
        aListener.onWriteDstWatchStateValues(gattStatus);
    }

    final DstWatchStateValuesOnWT5City owner;
    final RemoteCasioWatchFeaturesService service;
    final ConnectWatchClient aConnectWatchClient;
    final IOnWriteDstWatchStateValuesListener aListener;
    /**
     * These indexes are separate, so each read/write phase restarts at its own position.
     */
    private int mWriteDstWatchStateIndex = 0;
    private int mWriteDstSettingIndex = 0;
    private int mWriteLocationAndRadioInformationIndex = 0;
    private int mWriteCityNameIndex = 0;
}
