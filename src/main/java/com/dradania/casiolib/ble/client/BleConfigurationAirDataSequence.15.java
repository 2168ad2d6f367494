package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class BleConfigurationAirDataSequence {

    public interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo conditionDataInfo);
    }

    public static class ConditionDataInfo {
        private byte[] mWatchConditionValue = null;
        private byte[] mVersionInformationValue = null;
        public void setWatchCondition(byte[] value) {
            mWatchConditionValue = Arrays.copyOf(value, value.length);
        }
        public void setVersionInformation(byte[] value) {
            mVersionInformationValue = Arrays.copyOf(value, value.length);
        }
        /* watch condition */
        public boolean isFlashStatusNotErase(WriteAirDataType type) {
            return RemoteCasioWatchFeaturesService.isWatchConditionFlashStatusNotErase(
                            mWatchConditionValue,
                            type.getWatchConditionBit());
        }
        public int getFlashStatus() {
            return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(mWatchConditionValue);
        }
        public int getBatteryLevel() {
            return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
        }
        public int getTemperature() {
            return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
        }
        /* version information */
        public byte[] getVersionInformation() {
            return mVersionInformationValue;
        }
    }

    public interface ISequenceCallback {
        void onFinish(boolean isNoUpdateCategoriesOn);
    }

    public interface ICheckUpdateCallback {
        void onFinish(Set<AirData.Type> updateTypeSet);
    }

    public static enum WriteAirDataType {
        DST_INFO            (AirData.Type.DST_INFO         , (byte) 11, 0, 0),
        WATCH_SOFT          (AirData.Type.WATCH_SOFT       , (byte) 1 , 1, 0),
        SOTB_WATCH_SOFT     (AirData.Type.SOTB_WATCH_SOFT  , (byte) 27, 1, 0),
        STM_WATCH_SOFT      (AirData.Type.STM_WATCH_SOFT   , (byte) 47, 1, 0),
        MAP                 (AirData.Type.MAP              , (byte) 7 , 2, 0),
        SONY_FIRM           (AirData.Type.SONY_FIRM        , (byte) 9 , 3, 0),
        CASIO_FIRM          (AirData.Type.CASIO_FIRM       , (byte) 10, 4, 0),
        BLE_FIRM            (AirData.Type.BLE_FIRM         , (byte) 26, 5, 0),
        NORDIC_BLE_FIRM     (AirData.Type.NORDIC_BLE_FIRM  , (byte) 26, 5, 0),
        SWIM_FIRM           (AirData.Type.SWIM_FIRM        , (byte) 49, 6, 0),
        ;

        private final AirData.Type mType;
        private final byte mDrspCategories;
        private final int mWatchConditionBit;
        private final int mTimeoutMinute;

        private WriteAirDataType(AirData.Type type, byte drspCategories, int watchConditionBit, int timeoutMinute) {
            mType = type;
            mDrspCategories = drspCategories;
            mWatchConditionBit = watchConditionBit;
            mTimeoutMinute = timeoutMinute;
        }

        public static byte getDrspCategoriesOf(WriteAirDataType writeAirDataType) {
            return writeAirDataType.mDrspCategories;
        }

        public byte getDrspCategories() {
            return mDrspCategories;
        }

        public AirData.Type getGlobalType() {
            return mType;
        }

        public int getWatchConditionBit() {
            return mWatchConditionBit;
        }

        public int getTimeoutMinute() {
            return mTimeoutMinute;
        }
    }

    public static enum WriteState {
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL,
    }

    public enum LogKind {
        DEBUG,
        WARNING,
    }

    static final boolean DEBUG = false;

    /* ***********Write Air Data Listener用Callback************ */
    public interface IOnWriteCallback {
        void onWrite(WriteState writeState);
    }

    public class WatchFeatureServiceListener
        extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /* **** エアデータ更新要因・更新状態確認用変数 **** */
        private volatile byte mTargetDataRequestSPCategories = (byte) 0xFF;  // DataRequestSPのcategoriesに指定するもの

        /* **** エアデータ更新完了確認用変数 **** */
        private volatile int mOneTimeWriteCccCallbackMsg = 999;
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<Integer>();
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<Integer>();
        private final Object mCallbackMsgLock = new Object();

        public void setTargetDataRequestSPCategories(byte targetDataRequestSPCategories) {
            mTargetDataRequestSPCategories = targetDataRequestSPCategories;
        }

        public void setOneTimeWriteCccCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteCccCallbackMsg = msg;
            }
        }

        public void setOneTimeWriteDataRequestSPCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
            }
        }
        public void setOneTimeWriteConvoyCallbackMsg(int msg) {
            synchronized (mCallbackMsgLock) {
                mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
            }
        }

        @Override
        public void onWriteVersionInformation(int state) {
            logAirUpdateMessage(LogKind.DEBUG, "7-1", null, "onWriteVersionInformation state=" + state);
            callHandler(state, 14);
        }

        @Override
        public void onReadVersionInformation(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadVersionInformation state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            if(state == 0) {
                getWatchInfo(BleConfigurationAirDataSequence.this).setRemoteValueCache(getConnectWatchClient(BleConfigurationAirDataSequence.this).getRemoteValueCache());
                getGattClientService(BleConfigurationAirDataSequence.this).updateWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
            }
            callHandler(state, 1, value);
        }

        @Override
        public void onReadWatchCondition(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadWatchCondition state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 2, value);
        }

        @Override
        public void onWriteSettingForBasic(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForBasic state=" + state);
            callHandler(state, 39);
        }

        @Override
        public void onReadSettingForBasic(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForBasic state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 38);
        }

        @Override
        public void onWriteSettingForSensor(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForSensor state=" + state);
            callHandler(state, 41);
        }

        @Override
        public void onReadSettingForSensor(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForSensor state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 40);
        }

        @Override
        public void onWriteSettingForALM(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForALM state=" + state);
            callHandler(state, 43);
        }

        @Override
        public void onReadSettingForALM(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForALM state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 42);
        }

        @Override
        public void onWriteSettingForTMR(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForTMR state=" + state);
            callHandler(state, 45);
        }

        @Override
        public void onReadSettingForTMR(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForTMR state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 44);
        }

        @Override
        public void onWriteSettingForSTWTargetTime(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForSTWTargetTime state=" + state);
            callHandler(state, 47);
        }

        @Override
        public void onReadSettingForSTWTargetTime(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForSTWTargetTime state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 46);
        }

        @Override
        public void onWriteSettingForProgramTMR(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForProgramTMR state=" + state);
            callHandler(state, 49);
        }

        @Override
        public void onReadSettingForProgramTMR(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForProgramTMR state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 48);
        }

        @Override
        public void onWriteTimerName(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteTimerName state=" + state);
            callHandler(state, 51);
        }

        @Override
        public void onReadTimerName(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadTimerName state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 50);
        }

        @Override
        public void onWriteSettingForExercise(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForExercise state=" + state);
            callHandler(state, 53);
        }

        @Override
        public void onReadSettingForExercise(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForExercise state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 52);
        }

        @Override
        public void onWriteTideData(int state, byte index) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteTideData state=" + state);
            callHandler(state, 55);
        }

        @Override
        public void onReadTideData(int state, byte index, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadTideData state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 54);
        }

        @Override
        public void onWriteReminderName(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteReminderName state=" + state);
            callHandler(state, 57);
        }

        @Override
        public void onReadReminderName(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadReminderName state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 56);
        }

        @Override
        public void onWriteSettingForReminder(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForReminder state=" + state);
            callHandler(state, 59);
        }

        @Override
        public void onReadSettingForReminder(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForReminder state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 58);
        }

        @Override
        public void onWriteSettingForRunModeFace(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForRunModeFace state=" + state);
            callHandler(state, 61);
        }

        @Override
        public void onReadSettingForRunModeFace(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForRunModeFace state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 60);
        }

        @Override
        public void onWriteSettingForCustomAlert(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForCustomAlert state=" + state);
            callHandler(state, 63);
        }

        @Override
        public void onReadSettingForCustomAlert(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForCustomAlert state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 62);
        }

        @Override
        public void onWriteSettingForHeartRateMonitor(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForHeartRateMonitor state=" + state);
            callHandler(state, 67);
        }

        @Override
        public void onReadSettingForHeartRateMonitor(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForHeartRateMonitor state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 66);
        }

        @Override
        public void onWriteSettingForRunMeasurement(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForRunMeasurement state=" + state);
            callHandler(state, 65);
        }

        @Override
        public void onReadSettingForRunMeasurement(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForRunMeasurement state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 64);
        }

        @Override
        public void onWriteSettingForNotificationMethod(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForNotificationMethod state=" + state);
            callHandler(state, 69);
        }

        @Override
        public void onReadSettingForNotificationMethod(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForNotificationMethod state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 68);
        }

        @Override
        public void onWriteNotificationManager(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteNotificationManager state=" + state);
            callHandler(state, 71);
        }

        @Override
        public void onReadNotificationManager(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadNotificationManager state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 70);
        }
        @Override
        public void onWriteSettingForTargetValue(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForTargetValue state=" + state);
            callHandler(state, 73);
        }

        @Override
        public void onReadSettingForTargetValue(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForTargetValue state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 72);
        }
        @Override
        public void onWriteSettingForMarkingNaviPoint(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForMarkingNaviPoint state=" + state);
            callHandler(state, 77);
        }
        @Override
        public void onReadSettingForMarkingNaviPoint(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForMarkingNaviPoint state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 76);
        }
        @Override
        public void onWriteSettingForUserProfile(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForUserProfile state=" + state);
            callHandler(state, 75);
        }
        @Override
        public void onReadSettingForUserProfile(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForUserProfile state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 74);
        }
        @Override
        public void onWriteSettingForModeCustomize(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForModeCustomize state=" + state);
            callHandler(state, 118);
        }
        @Override
        public void onReadSettingForModeCustomize(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForModeCustomize state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 117);
        }

        @Override
        public void onWriteSettingForModeCustomize2(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForModeCustomize2 state=" + state);
            callHandler(state, 79);
        }

        @Override
        public void onReadSettingForModeCustomize2(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForModeCustomize2 state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 78);
        }

        @Override
        public void onWriteSettingForModeCustomize3(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteSettingForModeCustomize3 state=" + state);
            callHandler(state, 81);
        }

        @Override
        public void onReadSettingForModeCustomize3(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadSettingForModeCustomize3 state=" + state + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(state, 80);
        }

        @Override
        public void onWriteDstWatchState(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteDstWatchState state=" + state);
            callHandler(state, 31);
        }

        @Override
        public void onWriteLocationAndRadioInformation(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteLocationAndRadioInformation state=" + state);
            callHandler(state, 37);
        }

        @Override
        public void onWriteCityName(int state, byte cityIndex) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteCityName state=" + state);
            callHandler(state, 35);
        }

        @Override
        public void onWriteDstSetting(int state) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteDstSetting state=" + state);
            callHandler(state, 33);
        }

        @Override
        public void onWriteDataRequestSPCcc(int state) {
            int msg = getOneTimeWriteCccCallbackMsg();
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteDataRequestSPCcc state=" + state + ", msg=" + msg);
            if(msg != 999) {
                callHandler(state, msg);
            }
        }

        @Override
        public void onWriteConvoyCcc(int state) {
            int msg = getOneTimeWriteCccCallbackMsg();
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteConvoyCcc state=" + state + ", msg=" + msg);
            if(msg != 999) {
                callHandler(state, msg);
            }
        }

        @Override
        public void onWriteDataRequestSP(int state) {
            int msg = getOneTimeWriteDataRequestSPCallbackMsg();
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteDataRequestSP state=" + state + ", msg=" + msg);
            if(msg == 8) { // メッセージ8の場合は成功として扱う
                state = 0;
            }
            callHandler(state, msg);
        }

        @Override
        public void onWriteConvoy(int state) {
            int msg = getOneTimeWriteConvoyCallbackMsg();
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onWriteConvoy state=" + state + ", msg=" + msg);
            callHandler(state, msg);
        }

        @Override
        public void onReadNordicBleFwUpdateInformation(int state, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadNordicBleFwUpdateInformation state=" + state);
            callHandler(0, 19);
        }
    }
}
