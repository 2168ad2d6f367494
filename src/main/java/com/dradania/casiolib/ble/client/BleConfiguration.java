package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.os.PowerManager;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.dstinfo.DstSelections;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.gts.UseCommonTime;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Class BleConfiguration.
 */
public class BleConfiguration {

    /**
     * Listener notified when the BLE configuration finishes.
     */
    public interface IOnBleConfigurationListener {

        /**
         * Called when the configuration is finished.
         * @param theIsSuccess true is success. false is failure.
         * @param theCause the failure cause.
         * @param theStatus the status.
         * @param theMessage the message.
         */
        void onFinish(boolean theIsSuccess, FailureCause theCause, int theStatus, String theMessage);
    }

    /**
     * 60 000 ms, which is 60 s.
     */
    private static final long WAKE_LOCK_TIMEOUT = 60000L;
    private static final int WAIT_BONDING_INTERVAl = 300;
    private static final int WAIT_BOND_COUNT = 30;
    private static final int WAIT_PAIRING_COUNT = 3;
    public static final String CWFS_CDKC_CTRL = "CTRL";
    private static final byte IAS_AL_REQUEST_DISCOVER = -12;
    /**
     * Delay before 999 is posted when a write result does not arrive.
     */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);
    private static final long TIMEOUT_TIME_SHORT = TimeUnit.SECONDS.toMillis(10);

    /**
     * The Enum FailureCause.
     */
    public enum FailureCause {
        /** unknown. */
        UNKNWON,
        /** not found service. */
        NOT_FOUND_SERVICE,
        /** no response. */
        NO_RESPONSE,
        /** mismatch AI. */
        MISMATCH_AI,
        /** mismatch kinds of connection. */
        MISMATCH_KINDS_OF_CONNECTION,
        /** call force BT reboot. */
        FORCE_BT_REBOOT,
        /** call force BT reboot on Disconnect. */
        FORCE_BT_REBOOT_ON_DISCONNECT,
        /** find me succeeded. */
        SUCCESS_FINDME,
        /** succeeded configuration but need to disconnect. */
        SUCCESS_AND_DISCONNECT,
        /** failed to database insert. */
        DB_INSERT_ERROR
    }

    private ConfigurationHandlerBase mHandler;
    private final GattClientService mGattClientService;
    private final boolean mIsNewConnect;
    private final boolean mIsPairingConnect;
    private final boolean mIsWaitOnFirstWrite;
    private final ConnectWatchClient.ConnectType mConnectType;
    private final IOnBleConfigurationListener mListener;
    private final ConnectWatchClient mConnectWatchClient;
    private final BluetoothDevice mDevice;
    private final CasioLibUtil.DeviceType mDeviceType;
    private RemoteCasioCurrentTimeService mCasioCurrentTimeService;
    private RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
    private RemoteCasioImmediateAlertService mCasioImmediateAlertService;
    private RemoteCasioVirtualServerService mCasioVirtualServerService;
    private boolean mIsClosed;
    private boolean mIsFinishedWriteSetting;
    private boolean mIsFinishedNotifiedSetting;
    private boolean mIsRequestingGetSerial;
    /**
     * Stays -1 until a kinds-of-connection value has been stored.
     */
    private int mWfsBlefKindsOfConnection = -1;
    private PowerManager.WakeLock mWakeLock;
    private final Object mWakeLockLock = new Object();
    /**
     * Volatile because listener callbacks write it and the handler reads it.
     */
    private volatile FailureCause mFailureCause = FailureCause.UNKNWON;
    private volatile String mConnectedMessage = null;
    private final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener mCasioCurrentTimeServiceListener =
            new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
                @Override
                public void onWriteCurrentTime(final int theStatus, final boolean theIsTheLatestCurrentTimeIncluded) {
                    Log.d(Log.Tag.BLUETOOTH, "WAC-11630 " +
                            "RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener.onWriteCurrentTime() " +
                            "aStatus=" + theStatus);
                    // A successful write posts 200. Status 4097 is routed to 998 separately from
                    // other failures, which post 999.
                    if (theStatus == BluetoothGatt.GATT_SUCCESS) {
                        mHandler.sendEmptyMessage(200);
                    } else if (theStatus == 4097) {
                        mHandler.sendEmptyMessage(998);
                    } else {
                        mHandler.sendEmptyMessage(999);
                    }

                }

                @Override
                public void onWriteLocalTimeInformation(final int theStatus) {
                    // NOP
                }
            };

    private final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener =
            new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {

        @Override
        public void onWriteCasioVirtualServerFeature(final int theStatus) {
            if (theStatus == BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(202);
            } else {
                mHandler.sendEmptyMessage(999);
            }
        }

        @Override
        public void onChangedCasioANotWReqNot(final int theStatus, final byte theValue) {
            // Any notification cancels a pending 999 and resets the failure cause, whatever its
            // status or value.
            mHandler.removeMessages(999);
            mFailureCause = FailureCause.UNKNWON;
            // Only status 2 with value 1 posts 201. All other combinations only clear the pending
            // failure.
            if (theStatus != 2) {
                // NOP
            } else if (theValue != 1) {
                // NOP
            } else {
                mHandler.sendEmptyMessage(201);
            }
        }

        @Override
        public void onWriteCasioANotWReqNotCcc(final int theStatus, final boolean theIsTheLatestAlertCccIncluded) {
            // NOP
        }

        @Override
        public void onWriteCasioANotComSetNotCcc(final int theStatus, final boolean theIsTheLatestSettingCccIncluded) {
            // NOP
        }
    };

    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener =
            new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

        @Override
        public void onChangedServiceDiscoveryManager(byte theValue) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfiguration.onChangedServiceDiscoveryManager() command=" + (int) theValue);
            // Only value 1 is handled. Watch information is saved before 209 is posted, so the
            // handler sees the stored data for part-time-link-and-always-connect devices.
            if (theValue == 1) {
                // service discovered
                if (mDeviceType.isPartTimeLinkAndAlwaysConnect()) {
                    mGattClientService.saveWatchInfo(getWatchInfo());
                }
                mHandler.sendEmptyMessage(209);
            }
        }

        @Override
        public void onChangedDestinationOfKeyCommander(String aDstCommanderDestination) {
            // The destination string is passed as the message obj.
            Message msg = mHandler.obtainMessage(206, aDstCommanderDestination);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onChangedSettingForBLE(byte[] aData) {
            mHandler.sendEmptyMessage(207);
        }

        @Override
        public void onWriteLocationIndicator(int aStatus) {
            mHandler.sendEmptyMessage(42);
        }
    };

    private final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener mCasioImmediateAlertServiceListener =
            new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {

        @Override
        public void onWriteAlertLevelCcc(int theStatus, boolean theIsTheLatestAlertCccIncluded) {
            // NOP
        }

        @Override
        public void onChangedAlertLevel(BleConstants.AlertLevel theLevel) {
            mHandler.sendEmptyMessage(208);
        }
    };

    /**
     * Instantiates a new ble configuration.
     *
     * @param theService the gatt client service
     * @param theIsNewConnect whether it new connection
     * @param theIsPairingConnect whether pairing connection
     * @param theIsWaitOnFirstWrite the is wait on first write
     * @param theConnectType the connect type, see {@link ConnectWatchClient.ConnectType}
     * @param theClient the connect watch client
     * @param theListener the listener
     */
    public BleConfiguration(final GattClientService theService,
                            final boolean theIsNewConnect,
                            final boolean theIsPairingConnect,
                            final boolean theIsWaitOnFirstWrite,
                            final ConnectWatchClient.ConnectType theConnectType,
                            final ConnectWatchClient theClient,
                            final IOnBleConfigurationListener theListener) {
        this.mGattClientService = theService;
        this.mIsNewConnect = theIsNewConnect;
        this.mIsPairingConnect = theIsPairingConnect;
        this.mIsWaitOnFirstWrite = theIsWaitOnFirstWrite;
        this.mConnectType = theConnectType;
        this.mListener = theListener;
        this.mConnectWatchClient = theClient;
        // theClient must be non-null, because the device and device type are read from it here.
        this.mDevice = mConnectWatchClient.getDevice();
        mDeviceType = theClient.getDeviceType();
    }

    private void checkPrimaryServices() {
        // Stops at the first missing primary service. The cause is set before 999 is posted so the
        // handler reads NOT_FOUND_SERVICE. An empty UUID list goes straight to 2.
        for (BleConstants.GattUuid uuid : mHandler.getPrimaryServiceUuids()) {
            if (!mConnectWatchClient.hasService(uuid)) {
                Log.w(Log.Tag.BLUETOOTH, "config is failed. not found service:" + uuid.getUuid());
                mFailureCause = FailureCause.NOT_FOUND_SERVICE;
                mHandler.sendEmptyMessage(999);
                return;
            }
        }
        mHandler.sendEmptyMessage(2);
    }

    /**
     * Gets the watch information.
     *
     * @return the watch information
     */
    public WatchInfo getWatchInfo() {
        return mGattClientService.getWatchInfo(mDevice);
    }

    /**
     * Gets the kinds of connection by CWFS WFS BLEF.
     * @return the kinds of connection
     */
    public int getWfsBlefKindsOfConnection() {
        return mWfsBlefKindsOfConnection;
    }

    public void notifyAnalyticsDEXDataReceived() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - notifyAnalyticsDEXDataReceived()");
        mGattClientService.notifyAnalyticsDEXDataReceived(mDevice);
    }

    /**
     * Builds the DST payload list. Every rule entry is sent as its own item. When
     * theIsReduceLength is true, consecutive selection entries are packed into chunks of at most
     * 20 bytes. For example, selections of 8, 8 and 8 bytes give a 16-byte chunk followed by an
     * 8-byte chunk.
     */
    private List<byte[]> getDstData(final boolean theIsReduceLength) {
        final List<byte[]> result = new ArrayList<byte[]>();
        final DstRules aRules = CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
        for (int aCount = 0, aSize = aRules.getSize(); aCount < aSize; aCount++) {
            result.add(aRules.getData(aCount));
        }
        if (theIsReduceLength) {
            byte[] aTmpData = new byte[0];
            final DstSelections aSelections = CasioLib.getInstance().getAirData().getDstInfo().getDstSelections();
            final int aSize = aSelections.getSize();
            for (int aCount = 0; aCount < aSize; aCount++) {
                final byte[] aData = aSelections.getData(aCount);
                // A selection that does not fit starts a new chunk by itself. A single selection
                // longer than 20 bytes is therefore kept whole rather than split.
                if (aTmpData.length + aData.length <= 20) {
                    int length = aTmpData.length;
                    aTmpData = Arrays.copyOf(aTmpData, aTmpData.length + aData.length);
                    System.arraycopy(aData, 0, aTmpData, length, aData.length);
                } else {
                    result.add(aTmpData);
                    aTmpData = aData;
                }
                // The last chunk is flushed only after the last selection and only if it holds
                // data. With no selections, nothing is added after the rules.
                if (aCount == aSize - 1 && aTmpData.length > 0) {
                    result.add(aTmpData);
                }
            }
        }
        return result;
    }

    private static boolean isToday(@UseCommonTime final long aMillis) {
        final Calendar aBaseCal = TimeCorrectInfo.getCommonCalendarUTC(aMillis);
        final Calendar aTodayCal = TimeCorrectInfo.getInstance().currentCalendarUTC();
        // Both day of year and year are compared in UTC. Day of year alone would also match the
        // same date in a different year.
        return aBaseCal.get(Calendar.DAY_OF_YEAR) == aTodayCal.get(Calendar.DAY_OF_YEAR)
                && aBaseCal.get(Calendar.YEAR) == aTodayCal.get(Calendar.YEAR);
    }

    private boolean isMoreThanAndroid12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Resets the per-connection flags and cached CTS/LTI data before the listeners can deliver
     * events. Listeners are added only for services the client actually has. Always returns true.
     */
    private boolean init() {
        mIsClosed = false;
        mIsFinishedWriteSetting = false;
        mIsFinishedNotifiedSetting = false;
        mIsRequestingGetSerial = false;
        getWatchInfo().clearCtsLtiDataOnConnect();

        mCasioVirtualServerService = mConnectWatchClient.getCasioVirtualServerService();
        mCasioCurrentTimeService = mConnectWatchClient.getCasioCurrentTimeService();
        mCasioWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
        mCasioImmediateAlertService = mConnectWatchClient.getCasioImmediateAlertService();

        if (mCasioVirtualServerService != null) {
            mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);
        }
        if (mCasioCurrentTimeService != null) {
            mCasioCurrentTimeService.addListener(mCasioCurrentTimeServiceListener);
        }
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
        if (mCasioImmediateAlertService != null) {
            mCasioImmediateAlertService.addListener(mCasioImmediateAlertServiceListener);
        }

        final String aTag = BleConfiguration.class.getSimpleName();
        final PowerManager aPowerManager = (PowerManager) mGattClientService.getSystemService(Context.POWER_SERVICE);
        // The timeout releases the wake lock after 60 s even if nothing releases it explicitly.
        // mWakeLockLock guards creation and replacement of mWakeLock.
        synchronized (mWakeLockLock) {
            mWakeLock = aPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, aTag);
            mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }
        CasioLibPrefs.setNameOfApplication(mGattClientService, null);
        return true;
    }

    private boolean isBonded(final int theState) {
        return theState == BluetoothDevice.BOND_BONDED;
    }

    /**
     * New connect, bonding.
     * @param theOldState state
     * @param theNewState state
     */
    public void bondStateChanged(final int theOldState, final int theNewState) {
        // Only these three transitions are forwarded. Other transitions, such as BONDING to
        // BONDED, post nothing.
        if (theNewState == BluetoothDevice.BOND_NONE && theOldState == BluetoothDevice.BOND_BONDING) {
            mHandler.sendEmptyMessage(60);
        } else if (theNewState == BluetoothDevice.BOND_BONDING && theOldState == BluetoothDevice.BOND_NONE) {
            mHandler.sendEmptyMessage(61);
        } else if (theNewState == BluetoothDevice.BOND_BONDING && theOldState == BluetoothDevice.BOND_BONDED) {
            mHandler.sendEmptyMessage(62);
        }
    }

    /**
     * Request write version information to CWFS VSVF.
     * @param theOffset the DST version to write
     */
    public void requestWriteCwfsVersionInformation(final int theOffset) {
        // One-byte buffer that DST_VERSION.setVersion fills from theOffset.
        final byte[] value = new byte[1];
        RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.setVersion(value, theOffset);
        requestWriteCwfsVersionInformation(value);
    }

    /**
     * Request write version information to CWFS VSVF.
     * @param value the version information to write
     */
    public void requestWriteCwfsVersionInformation(final byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsVersionInformation() value=" + Arrays.toString(value));
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            // A missing service still posts 38, so the sequence continues without writing version
            // information.
            mHandler.sendEmptyMessage(38);
            return;
        }

        // This listener removes itself on its first write result, so each request is answered
        // once.
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

            @Override
            public void onWriteVersionInformation(int aStatus) {
                service.removeListener(this);
                // Cancels the timeout armed below before either outcome is posted.
                mHandler.removeMessages(999);
                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mHandler.sendEmptyMessage(38);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsVersionInformation()");
                    mHandler.sendEmptyMessage(999);
                }
            }

        });

        service.writeCasioVersionInformation(value);
        // The timeout is armed only if 38 is not already queued, for example when the write result
        // arrived during the write call.
        if (!mHandler.hasMessages(38)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Check and update Cwfs data .
     * @param theCwfsData Cwfs data
     * @return true if theCwfsData is updated
     */
    public boolean checkAndUpdateCwfsDf(final byte[] theCwfsData) {
        // Edits theCwfsData in place and needs at least 17 bytes. A null or shorter array is left
        // untouched and reported as unchanged.
        if (theCwfsData == null || theCwfsData.length < 17) {
            Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf invalid value:" + Arrays.toString(theCwfsData));
            return false;
        }
        // The copy is taken before any edit so the final comparison can tell whether the watch
        // value must be rewritten.
        final byte[] cwfsDf = Arrays.copyOf(theCwfsData, theCwfsData.length);
        final List<CityInfo> cityInfoList = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
        // Read from the incoming bytes before they are modified. The extra city is considered only
        // when this code is "APP".
        final boolean isAppDstFlagCityCode = "APP".equals(RemoteCasioWatchFeaturesService.getDstFlagCityCode(theCwfsData));
        CityInfo extraCity = null;
        final String cwfsExtraCityStr = getWatchInfo().getWTExtraCity();
        for (CityInfo cityInfo : cityInfoList) {
            // Non-extra cities always get their summer-time bit set. An extra city is only
            // remembered, and only when it matches the extra city stored for the watch.
            if (!cityInfo.isExtra(mDeviceType)) {
                RemoteCasioWatchFeaturesService.setDstFlagSummerTime(theCwfsData, cityInfo.getCityNoOnDstFlag(mDeviceType), cityInfo.isSummerTime(mDeviceType));
            } else if (isAppDstFlagCityCode && cityInfo.toString().equals(cwfsExtraCityStr)) {
                // save extraCity info from apData of Cwfs data
                extraCity = cityInfo;
            }
        }
        
        if (isAppDstFlagCityCode) {
            final CityInfo utcCityInfo = CasioLib.getInstance().getAirData().getDstInfo().getUtcCityInfo();
            // The extra city's DST state is used only if its time zone equals the one in the flag
            // data. Otherwise the UTC city's state is written to the same place.
            if (extraCity != null && RemoteCasioWatchFeaturesService.getDstFlagTimeZone(theCwfsData)
                    == RemoteCasioWatchFeaturesService.getTimeZone(extraCity.getTimeZoneString(mDeviceType))) {
                // write DST info of extraCity info to DST of DstFlag
            } else {
                // write DST info of utcCityInfo to DST of DstFlag
                extraCity = utcCityInfo;
            }
            RemoteCasioWatchFeaturesService.setDstFlagSummerTime(theCwfsData, extraCity.getCityNoOnDstFlag(mDeviceType), extraCity.isSummerTime(mDeviceType));
        }
        Log.d(Log.Tag.BLUETOOTH,  "checkAndUpdateCwfsDf before value:" + Arrays.toString(cwfsDf));
        Log.d(Log.Tag.BLUETOOTH,  "checkAndUpdateCwfsDf after  value:" + Arrays.toString(theCwfsData));
        
        // True only when at least one byte actually changed.
        return !Arrays.equals(theCwfsData, cwfsDf);
    }

    /**
     * Check and update Cwfs second basic city info .
     * @param theCwfsSBasic Cwfs second basic city info
     * @return true if theCwfsSBasic is updated
     */
    public boolean checkAndUpdateCwfsSBasic(final byte[] theCwfsSBasic) {
        // Edits theCwfsSBasic in place. Only null is rejected here, and no length check is done.
        if (theCwfsSBasic == null) {
            Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic invalid value:null");
            return false;
        }
        final byte[] cwfsSBasic = Arrays.copyOf(theCwfsSBasic, theCwfsSBasic.length);
        final List<CityInfo> cityInfoList = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
        final int sBasicCityCode = RemoteCasioWatchFeaturesService.getBasic2ndCityCode(theCwfsSBasic);
        CityInfo basicCity = null;
        // Uses the first city whose number matches. With no match, the data stays as is and the
        // method returns false.
        for (CityInfo cityInfo : cityInfoList) {
            if (cityInfo.getCityNo() == sBasicCityCode) {
                basicCity = cityInfo;
                break;
            }
        }
        if (basicCity != null) {
            int sBasic2ndCityDstOffset = 0x00;
            if (basicCity.isSummerTime(mDeviceType)) {
                // The DST offset is 0x01 << 2 = 4 in summer time and 0 otherwise.
                sBasic2ndCityDstOffset = 0x01 << 2;
            }
            int sBasicCityTimeZone = RemoteCasioWatchFeaturesService.getTimeZone(basicCity.getTimeZoneString(mDeviceType));
            RemoteCasioWatchFeaturesService.setBasic2ndCityDstOffset(theCwfsSBasic, sBasic2ndCityDstOffset);
            RemoteCasioWatchFeaturesService.setBasic2ndCityTimeZone(theCwfsSBasic, sBasicCityTimeZone);
        }
        
        Log.d(Log.Tag.BLUETOOTH,  "checkAndUpdateCwfsSBasic before value:" + Arrays.toString(cwfsSBasic));
        Log.d(Log.Tag.BLUETOOTH,  "checkAndUpdateCwfsSBasic after  value:" + Arrays.toString(theCwfsSBasic));

        return !Arrays.equals(theCwfsSBasic, cwfsSBasic);
    }

    /**
     * Delete Watch information.
     */
    public void deleteWatchInfo() {
        mGattClientService.deleteWatchInfo(getWatchInfo());
    }

}
