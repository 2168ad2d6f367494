package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans out the results of reads from the watch features service to the registered listeners, one
 * notify method per characteristic. Most methods only forward the raw bytes. The current-time,
 * location-indicator and tide-data methods decode bytes first. The module id, QX code and version
 * information methods also store the value in the device's display cache.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {
    private void notifyOnReadWfsActivityFace(int aStatus, byte[] aValue) {
        // Like most notify methods here, this one forwards status and value unchanged, with no
        // null or length check. Each listener must handle a failed status or a null or short value
        // itself. All listeners receive the same array instance, so one that changes it changes it
        // for the others.
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadActivityFace(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsActivityItem(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadActivityItem(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsActivityList(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadActivityList(aStatus, aValue);
        }
    }
    private void notifyOnReadWfsActivitySettings(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadActivitySettings(aStatus, aValue);
        }
    }
    private void notifyOnReadWfsActivityWidgetList(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadActivityWidgetList(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsAdvertiseParameterManager(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadAdvertiseParameterManager(aStatus, aValue);
        }
    }

    /**
     * Only a flag reaches listeners here; no bytes are forwarded.
     */
    private void notifyOnReadWfsAppInformation(int aStatus, boolean aIsInformationAvailable) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadAppInformation(aStatus, aIsInformationAvailable);
        }
    }

    private void notifyOnReadWfsBLEFeatures(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadBLEFeatures(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsCityName(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadCityName(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsConnectionParameterManager(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadConnectionParameterManager(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsCorrectSensor(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadCorrectSensor(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsCountDownAlarmName(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadCountDownAlarmName(aStatus, aValue);
        }
    }

    /**
     * Passes on only the first byte, as a signed value from -128 to 127. A null or empty value
     * gives -1, which cannot be told apart from a real first byte of 0xFF.
     */
    private void notifyOnReadWfsCurrentTimeManager(int aStatus, byte[] aValue) {
        byte offsetToUtcSecond = -1;

        if (aValue != null) {
            if (aValue.length > 0) {
                offsetToUtcSecond = aValue[0];
            }
        }

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadCurrentTimeManager(aStatus, offsetToUtcSecond);
        }
    }

    /**
     * Receives already separated name and flag values rather than raw bytes. Any decoding happens
     * before this method is called.
     */
    private void notifyOnReadWfsDestinationOfKeyCommander(int aStatus, String aName, boolean aEnabled) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadDestinationOfKeyCommander(aStatus, aName, aEnabled);
        }
    }
    private void notifyOnReadWfsDstFlag(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadDstFlag(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsDstSetting(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadDstSetting(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsDstWatchState(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadDstWatchState(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsFormAlert(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadFormAlert(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsKisyuDataInformation(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadKisyuDataInformation(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsLocationAndRadioInformation(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadLocationAndRadioInformation(aStatus, aValue);
        }
    }

    /**
     * Passes on only the first byte, widened to an unsigned int from 0 to 255. For example, 0xC8
     * becomes 200. Because of the mask, -1 can only mean the value was null or empty.
     */
    private void notifyOnReadWfsLocationIndicator(int aStatus, byte[] aValue) {
        int value = -1;

        if (aValue != null) {
            if (aValue.length > 0) {
                value = aValue[0] & 0xFF;
            }
        }

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadLocationIndicator(aStatus, value);
        }
    }

    private void notifyOnReadWfsMissionLog(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadMissionLog(aStatus, aValue);
        }
    }

    /**
     * Only a successful read with a non-null value is written to the display cache. A failed read
     * leaves any earlier cached module id in place, yet listeners are still called with the failed
     * status.
     */
    private void notifyOnReadWfsModuleId(int aStatus, byte[] aValue) {
        if ((aStatus == BluetoothGatt.GATT_SUCCESS) &&
                (aValue != null)) {
            WatchInfo watchInfo = this.mGattClientService.getWatchInfo(this.getDevice());

            // The cache is written and handed back to the GATT client service before any listener
            // runs. Moving this below the loop would let listeners act before the display cache
            // changes.
            watchInfo.getRemoteValueCacheForDisplay().put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_MODULE_ID, aValue);
            this.mGattClientService.updateWatchInfo(watchInfo);
        }

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadModuleId(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsNordicBleFwUpdateInformation(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadNordicBleFwUpdateInformation(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsNotificationManager(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadNotificationManager(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsOperationLog(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadOperationLog(aStatus, aValue);
        }
    }
    private void notifyOnReadWfsPhysicalSettings(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadPhysicalSettings(aStatus, aValue);
        }
    }

    /**
     * Same rule as the module id: only a successful, non-null read updates the display cache, and
     * that happens before listeners are called. Listeners are called on failure too.
     */
    private void notifyOnReadWfsQxCode(int aStatus, byte[] aValue) {
        if ((aStatus == BluetoothGatt.GATT_SUCCESS) &&
                (aValue != null)) {
            WatchInfo watchInfo = this.mGattClientService.getWatchInfo(this.getDevice());

            watchInfo.getRemoteValueCacheForDisplay().put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_QX_CODE, aValue);
            this.mGattClientService.updateWatchInfo(watchInfo);
        }

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadQxCode(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsReminderName(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadReminderName(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSTWControl(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSTWControl(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForALM(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForALM(aStatus, aValue);
        }
    }

    /**
     * The extended flag is passed through untouched. This method does not check it against the
     * length of aValue.
     */
    private void notifyOnReadWfsSettingForBLE(int aStatus, byte[] aValue, boolean aExtended) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForBLE(aStatus, aValue, aExtended);
        }
    }

    private void notifyOnReadWfsSettingForBasic(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForBasic(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForCountDownAlarm(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForCountDownAlarm(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForCustomAlert(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForCustomAlert(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForExercise(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForExercise(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForFish(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForFish(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForHeartRateMonitor(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForHeartRateMonitor(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForHeartRateZone(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForHeartRateZone(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForMTRunModeFace(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForMTRunModeFace(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForMTSetting(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForMTSetting(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForMarkingNaviPoint(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForMarkingNaviPoint(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForModeCustomize(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForModeCustomize(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForModeCustomize2(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForModeCustomize2(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForModeCustomize3(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForModeCustomize3(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForNotificationMethod(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForNotificationMethod(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForPaceGuide(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForPaceGuide(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForProgramTMR(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForProgramTMR(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForReminder(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForReminder(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForRunMeasurement(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForRunMeasurement(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForRunModeFace(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForRunModeFace(aStatus, aValue);
        }
    }

    /**
     * The id is passed through untouched next to the raw value. This method neither range-checks
     * it nor matches it against the bytes.
     */
    private void notifyOnReadWfsSettingForSTW(int aStatus, int aId, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForSTW(aStatus, aId, aValue);
        }
    }

    private void notifyOnReadWfsSettingForSTWConnectionParameter(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForSTWConnectionParameter(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForSTWTargetLastTime(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForSTWTargetLastTime(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForSTWTargetTime(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForSTWTargetTime(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForSensor(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForSensor(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForTMR(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForTMR(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForTargetValue(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForTargetValue(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSettingForUserProfile(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadSettingForUserProfile(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsSmartAlarm(int aStatus, byte[] aValue) {
        // Logs the status once per read and once more for each listener called. If nothing is
        // registered, only the first line appears.
        Log.d(Log.Tag.BLUETOOTH, "notifyOnReadWfsSmartAlarm() aStatus=" + aStatus);

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            Log.d(Log.Tag.BLUETOOTH, "notifyOnReadWfsSmartAlarm() => onReadSmartAlarm");
            l.onReadSmartAlarm(aStatus, aValue);
        }
    }

    /**
     * Splits a tide-data read into a type byte and content. A null or empty value gives type -1
     * and an empty array. A value of 1 to 19 bytes takes its first byte as the type. A value of 20
     * bytes or more keeps type 0x00 and passes every byte on as content. Listeners never receive
     * null content from here.
     */
    private void notifyOnReadWfsTideData(int aStatus, byte[] aValue) {
        byte type = 0x00;

        if (aValue != null) {
            if (aValue.length >= 1) {
                // Only values shorter than 20 bytes carry a leading type byte. A 20-byte value is
                // passed on whole with type 0x00, even if its first byte is not zero.
                if (aValue.length < 20) {
                    // first byte holds the type
                    type = aValue[0];
                }
            } else {
                // invalid length
                type = -1;
            }
        } else {
            // invalid value
            type = -1;
        }

        byte[] content = null;

        // Because type is a signed byte, a leading 0xFF in a short value also reads as -1. It is
        // then reported the same as missing data, with empty content. For example, {0xFF, 0x01}
        // gives type -1 and content {}.
        if (type == -1) {
            content = new byte[0];
        } else if (type == 0x00) {
            content = aValue;
        } else { // strip the type byte
            // This branch is reached only when aValue is non-null with 1 to 19 bytes, so the
            // length is at least 0. For example, {0x02, 0x10, 0x20} gives type 2 and content
            // {0x10, 0x20}. A one-byte {0x03} gives type 3 and an empty array.
            content = new byte[aValue.length -1];
            System.arraycopy(aValue, 1/*offset*/, content, 0/*offset*/, content.length);
        }

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadTideData(aStatus, type, content);
        }
    }

    private void notifyOnReadWfsTimerName(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadTimerName(aStatus, aValue);
        }
    }
    private void notifyOnReadWfsTrainingAlert(int aStatus, byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadTrainingAlert(aStatus, aValue);
        }
    }

    /**
     * Same rule as the module id: only a successful, non-null read updates the display cache, and
     * that happens before listeners are called. Listeners are called on failure too.
     */
    private void notifyOnReadWfsVersionInformation(int aStatus, byte[] aValue) {
        if ((aStatus == BluetoothGatt.GATT_SUCCESS) &&
                (aValue != null)) {
            WatchInfo watchInfo = this.mGattClientService.getWatchInfo(this.getDevice());

            watchInfo.getRemoteValueCacheForDisplay().put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_VERSION_INFORMATION, aValue);
            this.mGattClientService.updateWatchInfo(watchInfo);
        }

        for (RemoteWatchFeatureServiceListenerBase l: new ArrayList<RemoteWatchFeatureServiceListenerBase>(this.mListeners)) {
            l.onReadVersionInformation(aStatus, aValue);
        }
    }

    /**
     * Every notify method iterates over a fresh ArrayList copy of this list. A listener added or
     * removed from inside a callback therefore does not change who is called in the current round.
     * The copy-on-write list also lets other threads register or unregister listeners while a
     * notify is in progress.
     */
    private final List<RemoteWatchFeatureServiceListenerBase> mListeners =
            new CopyOnWriteArrayList<RemoteWatchFeatureServiceListenerBase>();

    /**
     * Used to look up and store the per-device watch info when a read result is cached for
     * display.
     */
    private final GattClientService mGattClientService;
}
