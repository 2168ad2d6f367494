package com.dradania.casiolib.ble.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relays the results of reads and writes on the watch-features service to every registered
 * listener. Each notify method passes the status through unchanged and calls one listener method
 * per listener, in list order.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {
    /**
     * A CopyOnWriteArrayList lets listeners be added or removed from other threads, or from inside
     * a callback, without a ConcurrentModificationException. The list type allows duplicates, so
     * an entry present twice is called twice per event.
     */
    private final List<RemoteWatchFeatureServiceListenerBase> mListeners = new CopyOnWriteArrayList<RemoteWatchFeatureServiceListenerBase>();

    /**
     * The value array is forwarded as given, with no copy and no null check. Every listener gets
     * the same reference, so a listener that changes it changes what later listeners see.
     */
    private void notifyOnReadWfsWatchCondition(final int status, final byte[] value) {
        // Delivery runs over a copy of the list, so a listener added or removed during a callback
        // takes effect only from the next notification. If a listener throws, the remaining
        // listeners are skipped and the exception reaches the caller. Every notify method in this
        // class repeats this pattern.
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadWatchCondition(status, value);
        }
    }

    /**
     * The same reference goes to every listener, and it may be null.
     */
    private void notifyOnReadWfsWatchFace(final int status, final byte[] value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadWatchFace(status, value);
        }
    }

    /**
     * The string is forwarded as is, so null or empty values reach listeners unchanged.
     */
    private void notifyOnReadWfsWatchName(final int status, final String value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadWatchName(status, value);
        }
    }

    /**
     * The same reference goes to every listener, and it may be null.
     */
    private void notifyOnReadWfsWidgetList(final int status, final byte[] value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadWidgetList(status, value);
        }
    }

    /**
     * This calls onWriteDestinationOfKeyCommanderCcc. notifyOnWriteWfsDestinationOfKeyCommander
     * calls a different listener method, so the two events reach different handlers.
     */
    private void notifyOnWriteDestinationOfKeyCommanderCcc(final int status, final boolean value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDestinationOfKeyCommanderCcc(status, value);
        }
    }

    /**
     * Status-only notification; no payload is passed to listeners.
     */
    private void notifyOnWriteLocationServiceForRunMode(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteLocationServiceForRunMode(status);
        }
    }

    private void notifyOnWriteWfsActivityFace(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteActivityFace(status);
        }
    }

    private void notifyOnWriteWfsActivityItem(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteActivityItem(status);
        }
    }

    private void notifyOnWriteWfsActivityList(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteActivityList(status);
        }
    }

    private void notifyOnWriteWfsActivitySettings(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteActivitySettings(status);
        }
    }

    private void notifyOnWriteWfsActivityWidgetList(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteActivityWidgetList(status);
        }
    }

    private void notifyOnWriteWfsAdvertiseParameterManager(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteAdvertiseParameterManager(status);
        }
    }

    /**
     * Null, empty and one-byte values all reach listeners as an empty array, never null. For
     * example, {0x01, 0x02, 0x03} is delivered as {0x02, 0x03}.
     */
    private void notifyOnWriteWfsAllFeatures(final int status, final byte[] value) {
        // Listeners get the written value without its leading byte.
        final byte[] writtenValue = ((value != null) && (value.length > 0)) ? Arrays.copyOfRange(value, 1, value.length) : new byte[0];
        // One trimmed copy is shared by all listeners. Changes a listener makes affect later
        // listeners, but not the caller's array.
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteAllFeatures(status, writtenValue);
        }
    }

    /**
     * Status-only; the Ccc write carries no value to listeners, unlike the boolean-carrying Ccc
     * notifications for BLE, HandSet and DestinationOfKeyCommander.
     */
    private void notifyOnWriteWfsAllFeaturesCcc(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteAllFeaturesCcc(status);
        }
    }

    private void notifyOnWriteWfsAppInformation(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteAppInformation(status);
        }
    }

    /**
     * (byte) 0xff is -1 as a Java byte. A listener that compares the result with the int literal
     * 0xff (255) never matches, so it has to compare with (byte) 0xff. A written first byte of
     * 0xff cannot be told apart from a missing value. For example, {0x07, 0x41} is delivered as
     * 0x07 and the later bytes are dropped.
     */
    private void notifyOnWriteWfsCityName(final int status, final byte[] value) {
        // First byte of the written value, or 0xff when there is none.
        final byte writtenValue = ((value != null) && (value.length >= 1)) ? value[0] : (byte) 0xff;
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCityName(status, writtenValue);
        }
    }

    private void notifyOnWriteWfsConnectionCheck(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteConnectionCheck(status);
        }
    }

    private void notifyOnWriteWfsConnectionParameterManager(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteConnectionParameterManager(status);
        }
    }

    private void notifyOnWriteWfsConvoy(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteConvoy(status);
        }
    }

    private void notifyOnWriteWfsConvoyCcc(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteConvoyCcc(status);
        }
    }

    /**
     * The value is forwarded untrimmed and uncopied, the same way as the read notifications.
     */
    private void notifyOnWriteWfsCorrectSensor(final int status, final byte[] value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCorrectSensor(status, value);
        }
    }

    private void notifyOnWriteWfsCountDownAlarmName(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCountDownAlarmName(status);
        }
    }

    private void notifyOnWriteWfsCurrentTimeManager(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCurrentTimeManager(status);
        }
    }

    private void notifyOnWriteWfsDataRequestSP(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDataRequestSP(status);
        }
    }

    private void notifyOnWriteWfsDataRequestSPCcc(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDataRequestSPCcc(status);
        }
    }

    /**
     * This is the non-Ccc counterpart of notifyOnWriteDestinationOfKeyCommanderCcc. The boolean is
     * forwarded unchanged.
     */
    private void notifyOnWriteWfsDestinationOfKeyCommander(final int status, final boolean value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDestinationOfKeyCommander(status, value);
        }
    }

    private void notifyOnWriteWfsDstFlag(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstFlag(status);
        }
    }

    private void notifyOnWriteWfsDstSetting(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstSetting(status);
        }
    }

    private void notifyOnWriteWfsDstTransaction(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstTransaction(status);
        }
    }

    private void notifyOnWriteWfsDstWatchState(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstWatchState(status);
        }
    }

    private void notifyOnWriteWfsFormAlert(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteFormAlert(status);
        }
    }

    private void notifyOnWriteWfsLeapSecondInformation(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteLeapSecondInformation(status);
        }
    }

    private void notifyOnWriteWfsLocationAndRadioInformation(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteLocationAndRadioInformation(status);
        }
    }

    private void notifyOnWriteWfsLocationIndicator(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteLocationIndicator(status);
        }
    }

    private void notifyOnWriteWfsMissionLog(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteMissionLog(status);
        }
    }

    /**
     * Unlike notifyOnWriteWfsAllFeatures, this passes the full array, leading byte included, and
     * may pass null.
     */
    private void notifyOnWriteWfsMultipleAllFeatures(final int status, final byte[] value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteMultipleAllFeatures(status, value);
        }
    }

    /**
     * Status-only, unlike notifyOnWriteWfsMultipleAllFeatures, which also forwards the value.
     */
    private void notifyOnWriteWfsMultipleAllFeaturesCcc(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteMultipleAllFeaturesCcc(status);
        }
    }

    /**
     * Status-only counterpart of notifyOnWriteWfsReadRequestForAllFeatures for the multiple
     * variant.
     */
    private void notifyOnWriteWfsMultipleReadRequestForAllFeatures(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteMultipleReadRequestForAllFeatures(status);
        }
    }

    private void notifyOnWriteWfsNotification(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteNotification(status);
        }
    }

    private void notifyOnWriteWfsNotificationManager(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteNotificationManager(status);
        }
    }

    private void notifyOnWriteWfsPhysicalSettings(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWritePhysicalSettings(status);
        }
    }

    /**
     * Status-only; the data that is read back arrives through other notifications.
     */
    private void notifyOnWriteWfsReadRequestForAllFeatures(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteReadRequestForAllFeatures(status);
        }
    }

    private void notifyOnWriteWfsReminderName(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteReminderName(status);
        }
    }

    private void notifyOnWriteWfsRewriteStepCountData(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteRewriteStepCountData(status);
        }
    }

    private void notifyOnWriteWfsSettingForALM(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForALM(status);
        }
    }

    /**
     * This calls onWriteSettingForBLE, while the Ccc variant below calls
     * onWriteWfsSettingForBLECcc. Renaming one listener method does not rename the other.
     */
    private void notifyOnWriteWfsSettingForBLE(final int status, final boolean value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForBLE(status, value);
        }
    }

    /**
     * The listener method name here carries the Wfs prefix, unlike most targets in this class.
     */
    private void notifyOnWriteWfsSettingForBLECcc(final int status, final boolean value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteWfsSettingForBLECcc(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForBasic(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForBasic(status);
        }
    }

    private void notifyOnWriteWfsSettingForCountDownAlarm(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForCountDownAlarm(status);
        }
    }

    private void notifyOnWriteWfsSettingForCustomAlert(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForCustomAlert(status);
        }
    }

    private void notifyOnWriteWfsSettingForExercise(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForExercise(status);
        }
    }

    private void notifyOnWriteWfsSettingForFish(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForFish(status);
        }
    }

    private void notifyOnWriteWfsSettingForHandSet(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForHandSet(status);
        }
    }

    /**
     * As with the BLE Ccc variant, the target listener method carries the Wfs prefix.
     */
    private void notifyOnWriteWfsSettingForHandSetCcc(final int status, final boolean value) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteWfsSettingForHandSetCcc(status, value);
        }
    }

    private void notifyOnWriteWfsSettingForHeartRateMonitor(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForHeartRateMonitor(status);
        }
    }

    private void notifyOnWriteWfsSettingForHeartRateZone(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForHeartRateZone(status);
        }
    }

    private void notifyOnWriteWfsSettingForMTRunModeFace(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForMTRunModeFace(status);
        }
    }

    private void notifyOnWriteWfsSettingForMTSetting(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForMTSetting(status);
        }
    }

    private void notifyOnWriteWfsSettingForMarkingNaviPoint(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForMarkingNaviPoint(status);
        }
    }

    private void notifyOnWriteWfsSettingForModeCustomize(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForModeCustomize(status);
        }
    }

    /**
     * Each ModeCustomize variant calls its own listener method; a listener has to implement each
     * one it cares about.
     */
    private void notifyOnWriteWfsSettingForModeCustomize2(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForModeCustomize2(status);
        }
    }

    private void notifyOnWriteWfsSettingForModeCustomize3(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForModeCustomize3(status);
        }
    }

    private void notifyOnWriteWfsSettingForNotificationMethod(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForNotificationMethod(status);
        }
    }

    private void notifyOnWriteWfsSettingForPaceGuide(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForPaceGuide(status);
        }
    }

    private void notifyOnWriteWfsSettingForProgramTMR(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForProgramTMR(status);
        }
    }

    private void notifyOnWriteWfsSettingForReminder(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForReminder(status);
        }
    }

    private void notifyOnWriteWfsSettingForRunMeasurement(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForRunMeasurement(status);
        }
    }

    private void notifyOnWriteWfsSettingForRunModeFace(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForRunModeFace(status);
        }
    }

    private void notifyOnWriteWfsSettingForSTW(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForSTW(status);
        }
    }

    private void notifyOnWriteWfsSettingForSTWConnectionParameter(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForSTWConnectionParameter(status);
        }
    }

    private void notifyOnWriteWfsSettingForSTWTargetLastTime(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForSTWTargetLastTime(status);
        }
    }

    private void notifyOnWriteWfsSettingForSTWTargetTime(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForSTWTargetTime(status);
        }
    }

    private void notifyOnWriteWfsSettingForScheduleTimer(final int status) {
        for (final RemoteWatchFeatureServiceListenerBase listener : new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForScheduleTimer(status);
        }
    }
}
