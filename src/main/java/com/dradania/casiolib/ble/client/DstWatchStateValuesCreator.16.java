package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DstWatchStateValuesCreator {

    public static abstract class OnReadDstSettingsListenerBase<T extends DstWatchStateValues> {
        /**
         * The private constructor means subclasses can only be declared inside
         * DstWatchStateValuesCreator.
         */
        private OnReadDstSettingsListenerBase() {
        }

        /**
         * Packs the home-time offset and the rules into a list, in that order, and passes them to
         * the list-based overload.
         */
        public void onReadDstSettings(T result, byte[] hourOffsetHomeTime, byte[] dstRulesHomeTime, List<byte[]> divingDstWatchStateList, Runnable continueRunnable) {
            List<byte[]> dstSettings = new ArrayList<>();
            dstSettings.add(hourOffsetHomeTime);
            dstSettings.add(dstRulesHomeTime);
            onReadDstSettings(result, dstSettings, continueRunnable);
        }
        /**
         * By default this continues at once. An override takes over the job of running
         * continueRunnable.
         */
        public void onReadDstSettings(T result, List<byte[]> dstSettingList, Runnable continueRunnable) {
            continueRunnable.run();
        }

        public void onReadCityName(T result, byte[] cityNameDataHomeTime, byte[] threeLetterCodeHomeTime) {
        }

        public void onReadCityName(T result, List<byte[]> cityNameList) {
        }

        public void onReadDstWatchStateAndRadioInformation(T result, List<byte[]> dstWatchStateList, List<byte[]> radioInformationLocationList) {
        }

        public void onReadSettingForSensor(T result, byte[] settingForSensor) {
        }

        public void onReadSettingForUserProfile(T result, byte[] settingForUserProfile) {
        }

        public void onReadTideData(T result, byte[] tideData) {
        }

        public void onWriteDstSettings(T result, List<byte[]> dstSettings, Runnable continueRunnable) {
            continueRunnable.run();
        }

        public void onWriteDstWatchStates(T result, List<byte[]> dstWatchStates, Runnable continueRunnable) {
            continueRunnable.run();
        }
    }

    public static class DstWatchStateSettings {
        public final boolean mUseAutoRep;
        public final boolean mSetLocationAndRadioInformation;
        public final boolean mSetLocationAndRadioInformationOnHighAccuracy;
        public final boolean mIsReadLocationAndRadioInformationBeforeWriteDstWatchState;
        public final boolean mReadAndWriteCityName;
        public final boolean mReadAndWriteSettingForSensor;
        public final boolean mReadAndWriteSettingForUserProfile;
        public final boolean mReadAndWriteTideData;
        public final boolean mForRead;

        /**
         * Settings with every option turned off.
         */
        public DstWatchStateSettings() {
            mUseAutoRep = false;
            mSetLocationAndRadioInformation = false;
            mSetLocationAndRadioInformationOnHighAccuracy = false;
            mIsReadLocationAndRadioInformationBeforeWriteDstWatchState = false;
            mReadAndWriteCityName = false;
            mReadAndWriteSettingForSensor = false;
            mReadAndWriteSettingForUserProfile = false;
            mReadAndWriteTideData = false;
            mForRead = false;
        }

        public DstWatchStateSettings(CasioLibUtil.DeviceType deviceType) {
            this(deviceType, false);
        }

        public DstWatchStateSettings(CasioLibUtil.DeviceType deviceType, boolean forRead) {
            mUseAutoRep = deviceType.isUseDstWatchStateAutoDstRep();
            mSetLocationAndRadioInformation = deviceType.isUseLocationAndRadioInformation();
            mSetLocationAndRadioInformationOnHighAccuracy = deviceType.isUseLocationAndRadioInformationOnHighAccuracy();
            mIsReadLocationAndRadioInformationBeforeWriteDstWatchState = deviceType.isReadLocationAndRadioInformationBeforeWriteDstWatchState();
            mReadAndWriteCityName = deviceType.isUseReadAndWriteCityName();
            mReadAndWriteSettingForSensor = deviceType.isUseReadAndWriteSettingForSensor();
            mReadAndWriteSettingForUserProfile = deviceType.isUseReadAndWriteSettingForUserProfile();
            mReadAndWriteTideData = deviceType.isUseReadAndWriteTideData();
            mForRead = forRead;
        }
    }

    public static abstract class DstWatchStateValues {
        protected static final int WATCH_NO_WT = 1;
        protected static final int WATCH_NO_HT = 0;

        public abstract void requestWriteWfs(ConnectWatchClient connectWatchClient, IOnWriteDstWatchStateValuesListener listener);

        public abstract boolean isDstStateHTAuto();

        public abstract boolean isDstStateHTDstOn();
    }

    public interface IOnWriteDstWatchStateValuesListener {
        /**
         * Called when writing the DST watch state to the watch has finished.
         *
         * @param result result code
         */
        void onWriteDstWatchStateValues(int result);
    }

    public static final class DstWatchStateValuesOnSingleValue extends DstWatchStateValues {
        private final byte[] mDstWatchStateValue;
        private final List<byte[]> mDstSettingValueList;
        private final List<byte[]> mCityNameValueList;
        private final List<byte[]> mLocationAndRadioInformationValueList;
        private final DstWatchStateSettings mSettings;
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue> mReadDstSettingsListener;

        private DstWatchStateValuesOnSingleValue(byte[] dstWatchStateValue, DstWatchStateSettings settings, OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue> readDstSettingsListener) {
            mDstWatchStateValue = dstWatchStateValue;
            // These are copy-on-write lists, so dump iterates a snapshot and concurrent adds do
            // not throw ConcurrentModificationException.
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
            mSettings = settings;
            mReadDstSettingsListener = readDstSettingsListener;
        }

        private void addDstSettingValue(byte[] dstSettingValue) {
            mDstSettingValueList.add(dstSettingValue);
        }

        private void addCityNameValue(byte[] cityNameValue) {
            mCityNameValueList.add(cityNameValue);
        }

        private void addLocationAndRadioInformationValue(byte[] locationAndRadioInformationValue) {
            mLocationAndRadioInformationValueList.add(locationAndRadioInformationValue);
        }

        private void clear() {
            mDstSettingValueList.clear();
            mCityNameValueList.clear();
            mLocationAndRadioInformationValueList.clear();
        }

        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues ---");
            Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValue));

            for (int i = 0, size = mDstSettingValueList.size(); i < size; ++i) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
                // City names are logged next to DST settings only when both lists have the same
                // length, because they are paired by index.
                if (mCityNameValueList.size() == size) {
                    Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
                }
            }

            for (byte[] locationAndRadioInformationValue : mLocationAndRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(locationAndRadioInformationValue));
            }
        }

        /**
         * Offset 2 is the home-time DST state byte and offset 3 is the world-time one.
         */
        private boolean isDstStateWTDstOn() {
            return isDstWatchStateDstStateDstOn(mDstWatchStateValue, 3);
        }

        @Override
        public boolean isDstStateHTAuto() {
            return isDstWatchStateDstStateAuto(mDstWatchStateValue, 2, mSettings.mUseAutoRep);
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstWatchStateDstStateDstOn(mDstWatchStateValue, 2);
        }

        @Override
        public void requestWriteWfs(ConnectWatchClient connectWatchClient, IOnWriteDstWatchStateValuesListener listener) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnSingleValue.requestWriteWfs()");

            RemoteCasioWatchFeaturesService casioWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
            if (casioWatchFeaturesService == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                listener.onWriteDstWatchStateValues(6);
                return;
            }

            // The first discovery, error, DST setting or DST watch state result removes this
            // listener before it forwards the result. This way the caller hears exactly one result
            // per request. Results for the other write types are ignored.
            RemoteCasioWatchFeaturesService.ICasioWatchFeaturesServiceListener internalListener = new RemoteCasioWatchFeaturesService.ICasioWatchFeaturesServiceListener() {
                @Override
                public void onServiceDiscovered(int result) {
                    Log.d(Log.Tag.BLUETOOTH, "onServiceDiscovered(" + result + ")");
                    casioWatchFeaturesService.removeListener(this);
                    listener.onWriteDstWatchStateValues(result);
                }

                @Override
                public void onError(int result) {
                    Log.d(Log.Tag.BLUETOOTH, "onError(" + result + ")");
                    casioWatchFeaturesService.removeListener(this);
                    listener.onWriteDstWatchStateValues(result);
                }

                @Override
                public void onResultWriteCasioSettingFromAdvertise(int result) {
                    // not use.
                }

                @Override
                public void onResultWriteJWLSettingFromAdvertise(int result) {
                    // not use.
                }

                @Override
                public void onResultWriteCasioDstSetting(int result) {
                    Log.d(Log.Tag.BLUETOOTH, "onResultWriteCasioDstSetting(" + result + ")");
                    casioWatchFeaturesService.removeListener(this);
                    listener.onWriteDstWatchStateValues(result);
                }

                @Override
                public void onResultWriteCasioDstWatchState(int dstWatchStateType, int result) {
                    Log.d(Log.Tag.BLUETOOTH, "onResultWriteCasioDstWatchState(" + dstWatchStateType + ", " + result + ")");
                    casioWatchFeaturesService.removeListener(this);
                    listener.onWriteDstWatchStateValues(result);
                }

                @Override
                @Deprecated
                public void onResultWriteCasioFishingInterval(int result) {
                    // not use.
                }

                @Override
                public void onResultWriteCasioVisualClock(int result) {
                    // not use.
                }

                @Override
                public void onResultWriteCasioModularSettings(int result) {
                    // NOP
                }

                @Override
                public void onResultWriteSettingForSensor(int result) {
                    // NOP
                }

                @Override
                public void onResultWriteSettingForUserProfile(int result) {
                    // NOP
                }

                @Override
                public void onResultWriteTideData(int result) {
                    // NOP
                }
            };

            // The listener is registered before the request is issued so that a fast reply is not
            // missed.
            casioWatchFeaturesService.addListener(internalListener);

            if (mSettings.mForRead) {
                casioWatchFeaturesService.readCasioDstSetting();
            } else {
                // When the device needs location and radio information before the write and none
                // has been collected yet, that read happens first. In that case the DST watch
                // state is not written on this call.
                if (mSettings.mIsReadLocationAndRadioInformationBeforeWriteDstWatchState && mLocationAndRadioInformationValueList.isEmpty()) {
                    casioWatchFeaturesService.readLocationAndRadioInformation((byte) 0);
                } else {
                    casioWatchFeaturesService.writeCasioDstWatchState(mDstWatchStateValue);
                }
            }
        }
    }

    /**
     * Only the low 8 bits are kept, so watch no 256 is stored as 0.
     */
    private static void setDstWatchStateWatchNo(byte[] value, int position, int watchNo) {
        value[position + 0] = (byte)(watchNo & 0xff);
    }

    /**
     * City no is stored as 16-bit little endian, for example 0x1234 gives 0x34 then 0x12. Any bits
     * above 16 are dropped.
     */
    private static void setDstWatchStateCityNo(byte[] value, int position, int cityNo) {
        value[position + 0] = (byte)(cityNo & 0xff);
        value[position + 1] = (byte)((cityNo >>> 8) & 0xff);
    }

    private static void setDstWatchStateDstState(byte[] value, int position, int cityNo, boolean useAutoRep, boolean dstOn, boolean autoDstOn) {
        // For city 65532 with auto DST requested, the DST-on bit is forced off whatever dstOn
        // says. The auto bit is then handled by setDstWatchStateDstStateAuto, which also keeps bit
        // 0x02 clear for this city.
        if (cityNo == 65532 && autoDstOn) {
            setDstWatchStateDstStateDstOn(value, position, false);
        } else {
            setDstWatchStateDstStateDstOn(value, position, dstOn);
        }
        setDstWatchStateDstStateAuto(value, position, cityNo, useAutoRep, autoDstOn);
    }

    /**
     * Bit 0x02 is the auto flag and bit 0x01 (set elsewhere) is DST on. Bit 0x04 is touched only
     * when useAutoRep is true; otherwise it keeps whatever value the byte already had.
     */
    private static void setDstWatchStateDstStateAuto(byte[] value, int position, int cityNo, boolean useAutoRep, boolean autoDstOn) {
        // The auto flag stays off for city no 65532.
        if (autoDstOn && cityNo != 65532) {
            value[position] |= 0x02;
        } else {
            value[position] &= ~0x02;
        }

        if (useAutoRep) {
            if (autoDstOn) {
                value[position] |= 0x04;
            } else {
                value[position] &= ~0x04;
            }
        }
    }

    private static void setDstWatchStateDstStateDstOn(byte[] value, int position, boolean dstOn) {
        if (dstOn) {
            value[position] |= 0x01;
        } else {
            value[position] &= ~0x01;
        }
    }

    /**
     * City numbers 65531 to 65534 never get a DST rule.
     */
    public static boolean isEnableDstRule(int cityNo) {
        // special city numbers that carry no DST rule
        return (cityNo != 65533 &&
                cityNo != 65534 &&
                cityNo != 65531 &&
                cityNo != 65532);
    }

    /**
     * A null or empty value is left as is.
     */
    private static void setLocationAndRadioInformationWatchNo(byte[] value, int watchNo) {
        if (value != null && value.length >= 1) {
            value[0] = (byte)(watchNo & 0xff);
        }
    }

    /**
     * The array is changed in place and the same array is returned. An empty array comes back
     * unchanged, and a null one throws NullPointerException.
     */
    private static byte[] setWatchNoOnCityNameValue(int watchNo, byte[] value) {
        if (value.length > 0) {
            value[0] = (byte)(watchNo & 0xff);
        }
        return value;
    }

    /**
     * Swaps home-time data between two DST watch state arrays, and both arrays are changed in
     * place. The state byte base[2] trades with other[2] when onWT1 is true, or with other[3]
     * otherwise. The city at base offset 4 trades with other offset 4 or 6. Both city numbers are
     * read before either is written, so the swap cannot overwrite a value it still needs.
     */
    private static void replaceCityDataOnDstWatchStateOnWT2City(byte[] base, byte[] other, boolean onWT1) {
        // read city no.
        int dstWatchStateCityNoOther2 = getDstWatchStateCityNo(other, onWT1 ? 4 : 6);
        int dstWatchStateCityNoSelf1 = getDstWatchStateCityNo(base, 4);

        // swap DST state.
        byte dstStateSelf = base[2];
        base[2] = other[onWT1 ? 2 : 3];
        other[onWT1 ? 2 : 3] = dstStateSelf;

        // replace city no.
        setDstWatchStateCityNo(base, 4, dstWatchStateCityNoOther2);
        setDstWatchStateCityNo(other, onWT1 ? 4 : 6, dstWatchStateCityNoSelf1);
    }

    /**
     * When no exchange is required, world-time city 0 is passed instead of cityNoWorldTime. The
     * device time zone is used only if city info comes from the OS time zone and the test-location
     * preference is off.
     */
    private static void setCtsLtiDataOnConnectForWatchInfo(GattClientService gattClientService, BluetoothDevice device, int cityNoHomeTime, int cityNoWorldTime, boolean exchangeRequired) {
        boolean useTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(gattClientService);
        WatchInfo watchInfo = gattClientService.getWatchInfo(device);

        watchInfo.setCtsLtiDataOnConnect(
                cityNoHomeTime,
                exchangeRequired ? cityNoWorldTime : 0,
                TimeCorrectInfo.getInstance().isCityInfoByOsTimezone() && !useTestLocationForHTCity ? WatchInfo.TzProvider.DEVICE : WatchInfo.TzProvider.TZ_LIB);
    }

    /**
     * Recomputes the DST-on bit only for slots whose auto flag is set. Home time uses state byte 2
     * and watch no at byte 0. Its city is at offset 4 when that watch no is 40 or less, else at
     * offset 6. World time uses state byte 3 and watch no at byte 1. Its city is at offset 8 when
     * that watch no is 40 or less, at 10 when it is 42, and at 12 for anything else.
     */
    private static void updateDstStateIfAutoOn5427(byte[] value, boolean useAutoRep) {
        boolean autoHomeTime = isDstWatchStateDstStateAuto(value, 2, useAutoRep);
        if (autoHomeTime) {
            int wtNo = getDstWatchStateWatchNo(value, 0);

            int cityNoHomeTime;
            if (wtNo <= 40) {
                cityNoHomeTime = getDstWatchStateCityNo(value, 4);

            } else {
                cityNoHomeTime = getDstWatchStateCityNo(value, 6);
            }

            // City 65532 always gets DST off. Other cities rejected by isEnableDstRule are left
            // untouched, so their state byte stays as read.
            if (cityNoHomeTime == 65532) {
                setDstWatchStateDstState(value, 2, cityNoHomeTime, useAutoRep, false, autoHomeTime);

            } else if (isEnableDstRule(cityNoHomeTime)) {
                CityInfo cityInfoHomeTime = getCityInfo(cityNoHomeTime);
                boolean isSummerTime = getDstRules().isSummerTime(cityInfoHomeTime, null);
                setDstWatchStateDstState(value, 2, cityNoHomeTime, useAutoRep, isSummerTime, autoHomeTime);
            }
        }

        boolean autoWorldTime = isDstWatchStateDstStateAuto(value, 3, useAutoRep);
        if (autoWorldTime) {
            int cityNoWorldTime;
            int wtNo = getDstWatchStateWatchNo(value, 1);
            if (wtNo <= 40) {
                cityNoWorldTime = getDstWatchStateCityNo(value, 8);

            } else if (wtNo == 42) {
                cityNoWorldTime = getDstWatchStateCityNo(value, 10);

            } else {
                cityNoWorldTime = getDstWatchStateCityNo(value, 12);
            }

            if (cityNoWorldTime == 65532) {
                setDstWatchStateDstState(value, 3, cityNoWorldTime, useAutoRep, false, autoWorldTime);

            } else if (isEnableDstRule(cityNoWorldTime)) {
                CityInfo cityInfoWorldTime = getCityInfo(cityNoWorldTime);
                boolean isSummerTime = getDstRules().isSummerTime(cityInfoWorldTime, null);
                setDstWatchStateDstState(value, 3, cityNoWorldTime, useAutoRep, isSummerTime, autoWorldTime);
            }
        }
    }
}
