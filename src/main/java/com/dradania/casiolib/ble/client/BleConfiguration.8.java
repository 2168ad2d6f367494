package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Shared state for one configuration run. The handler and the bonding tasks reach it only through
 * the static accessors. Their callbacks are posted to that one handler, so they run in sequence on
 * its looper.
 */
public class BleConfiguration {

    /**
     * Listener notified when the configuration ends.<br>
     * {@link #onFinish(boolean, FailureCause, int, String)} is called when it has ended.
     */
    public interface IOnBleConfigurationListener {
        /**
         * Notify when initial setting finish.
         * 
         * @param isSuccess true:success, false:failure.
         * @param failureCause failure cause.
         * @param responseCode code of response.
         * @param descriptionString description of response.
         */
        void onFinish(boolean isSuccess, FailureCause failureCause, int responseCode, String descriptionString);
    }

    /**
     * disconnected failure reason.
     */
    public enum FailureCause {
        /** Not set yet */
        UNKNWON,
        /** Not found service. */
        NOT_FOUND_SERVICE,
        /** No response */
        NO_RESPONSE,
        /** Mismatch AI. */
        MISMATCH_AI,
        /** Mismatch kinds of Connection. */
        MISMATCH_KINDS_OF_CONNECTION,
        /** need BT reboot */
        FORCE_BT_REBOOT,
        /** need BT reboot when disconnect */
        FORCE_BT_REBOOT_ON_DISCONNECT,
        /** finish to find watch and disconnected(not failed) */
        SUCCESS_FINDME,
        /** success, and disconnect */
        SUCCESS_AND_DISCONNECT,
        /** db insert error. */
        DB_INSERT_ERROR,
    }

    /**
     * base of the configuration handlers.
     */
    public static abstract class ConfigurationHandlerBase extends Handler {
        // messages.
        /** handler message to start check service/char. */
        protected static final int MSG_START_CHECK_PRIMARY_SERVICES = 1;
        /** handler message to start config. */
        protected static final int MSG_START_CONFIGURATION = 2;
        /** handler message to finish reading GAPS Device Name. */
        protected static final int MSG_FINISH_READ_GAPS_DN = 3;
        // for Immediate Alert Service.
        /** handler message to finish writing IAS Alert Level. */
        protected static final int MSG_FINISH_WRITE_IAS_AL = 4;
        // for Casio Watch Features Service.
        /** handler message to finish reading CWFS SBLE. */
        protected static final int MSG_FINISH_READ_CWFS_SBLE = 5;
        /** handler message to finish writing CWFS SBLE. */
        protected static final int MSG_FINISH_WRITE_CWFS_SBLE = 6;
        // for Link Loss Service.
        /** handler message to finish writing LLS Alert Level. */
        protected static final int MSG_FINISH_WRITE_LLS_AL = 7;
        /** handler message to finish writing CIAS Alert Level CCC. */
        protected static final int MSG_FINISH_WRITE_CIAS_AL_CCC = 8;
        /** handler message to finish writing CANS ANCP CCC. */
        protected static final int MSG_FINISH_WRITE_CANS_ANCP_CCC = 9;
        /** handler message to finish writing CPASS RCP CCC. */
        protected static final int MSG_FINISH_WRITE_CPASS_RCP_CCC = 10;
        /** handler message to finish writing CWFS SHS CCC. */
        protected static final int MSG_FINISH_WRITE_CWFS_SHS_CCC = 11;
        /** handler message to finish writing CWFS SBLE CCC. */
        protected static final int MSG_FINISH_WRITE_CWFS_SBLE_CCC = 12;
        /** handler message to finish writing CVSS A_NOT W_REQ CCC. */
        protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC = 13;
        /** handler message to finish writing CVSS A_NOT C_COM SET CCC. */
        protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC = 14;
        /** handler message to finish reading CWFS SALM. */
        protected static final int MSG_FINISH_READ_CWFS_SALM = 15;
        /** handler message to finish writing CVSS CVSF. */
        protected static final int MSG_FINISH_WRITE_CVSS_CVSF = 16;
        /** handler message to finish writing CCTS LTI. */
        protected static final int MSG_FINISH_WRITE_CCTS_LTI = 17;
        /** handler message to finish reading CWFS BLEF. */
        protected static final int MSG_FINISH_READ_CWFS_BLEF = 18;
        /** handler message to finish reading CWFS WN. */
        protected static final int MSG_FINISH_READ_CWFS_WN = 23;
        /** handler message to finish writing CWFS WN. */
        protected static final int MSG_FINISH_WRITE_CWFS_WN = 24;
        /** handler message to finish reading CWFS AI. */
        protected static final int MSG_FINISH_READ_CWFS_AI = 25;
        /** handler message to finish writing CWFS AI. */
        protected static final int MSG_FINISH_WRITE_CWFS_AI = 26;
        // for Tx Power Service.
        /** handler message to finish reading TPS TPL. */
        protected static final int MSG_FINISH_READ_TPS_TPL = 27;
        /** handler message to finish reading CWFS DF. */
        protected static final int MSG_FINISH_READ_CWFS_DF = 30;
        /** handler message to finish writing CWFS DF. */
        protected static final int MSG_FINISH_WRITE_CWFS_DF = 31;
        /** handler message to finish reading CWFS SBASIC. */
        protected static final int MSG_FINISH_READ_CWFS_SBASIC = 32;
        /** handler message to finish writing CWFS SBASIC. */
        protected static final int MSG_FINISH_WRITE_CWFS_SBASIC = 33;
        /** handler message to finish reading CWFS DWS. */
        protected static final int MSG_FINISH_READ_CWFS_DWS = 34;
        /** handler message to finish reading CWFS DWSR. */
        protected static final int MSG_FINISH_READ_CWFS_DWSR = 35;
        /** handler message to finish writing CWFS DWSV. */
        protected static final int MSG_FINISH_WRITE_CWFS_DWSV = 36;
        /** handler message to finish reading CWFS VI. */
        protected static final int MSG_FINISH_READ_CWFS_VI = 37;
        /** handler message to finish writing CWFS VI. */
        protected static final int MSG_FINISH_WRITE_CWFS_VI = 38;
        /** handler message to finish writing CWFS AF CCC. */
        protected static final int MSG_FINISH_WRITE_CWFS_AF_CCC = 39;
        /** handler message to finish writing CWFS MAF CCC. */
        protected static final int MSG_FINISH_WRITE_CWFS_MAF_CCC = 40;
        /** handler message to finish reading CWFS LI. */
        protected static final int MSG_FINISH_READ_CWFS_LI = 41;
        /** handler message to finish writing CWFS LI. */
        protected static final int MSG_FINISH_WRITE_CWFS_LI = 42;
        /** handler message to finish reading CWFS MI. */
        protected static final int MSG_FINISH_READ_CWFS_MI = 43;
        /** handler message to finish reading CWFS KDI. */
        protected static final int MSG_FINISH_READ_CWFS_KDI = 44;
        /** handler message to finish writing CWFS LSI. */
        protected static final int MSG_FINISH_WRITE_CWFS_LSI = 45;
        /** handler message to finish reading CWFS WC. */
        protected static final int MSG_FINISH_READ_CWFS_WC = 46;
        /** handler message to finish reading CWFS STWC. */
        protected static final int MSG_FINISH_READ_CWFS_STWC = 47;
        /** handler message to finish reading CWFS SSTWCP. */
        protected static final int MSG_FINISH_READ_CWFS_SSTWCP = 48;
        /** handler message to finish writing CWFS SSTWCP. */
        protected static final int MSG_FINISH_WRITE_CWFS_SSTWCP = 49;
        /** handler message to finish reading CWFS ML. */
        protected static final int MSG_FINISH_READ_CWFS_ML = 50;
        /** handler message to finish reading CWFS SMC. */
        protected static final int MSG_FINISH_READ_CWFS_SMC = 51;
        /** handler message to finish reading CWFS CPM. */
        protected static final int MSG_FINISH_READ_CWFS_CPM = 53;
        /** handler message to finish writing CWFS CPM. */
        protected static final int MSG_FINISH_WRITE_CWFS_CPM = 54;
        /** handler message to finish reading CWFS APM. */
        protected static final int MSG_FINISH_READ_CWFS_APM = 55;
        /** handler message to finish writing CWFS APM. */
        protected static final int MSG_FINISH_WRITE_CWFS_APM = 56;
        /** handler message to finish reading CWFS SMC2. */
        protected static final int MSG_FINISH_READ_CWFS_SMC2 = 57;
        /** handler message to finish reading CWFS QXCODE. */
        protected static final int MSG_FINISH_READ_CWFS_QXCODE = 58;
        /** handler message to finish reading CWFS CDKC. */
        protected static final int MSG_FINISH_READ_CWFS_CDKC = 20;
        /** handler message to finish reading CWFS SMC3. */
        protected static final int MSG_FINISH_READ_CWFS_SMC3 = 59;
        /** handler message to finish writing CWFS CDKC. */
        protected static final int MSG_FINISH_WRITE_CWFS_CDKC = 21;
        /** handler message to finish writing CWFS CDKC CCC. */
        protected static final int MSG_FINISH_WRITE_CWFS_CDKC_CCC = 22;
        /** handler message to finish correcting the altimeter. */
        protected static final int MSG_FINISH_CORRECT_ALTIMETER = 52;
        /** handler message sent when the bond state changed to bonding. */
        protected static final int MSG_BOND_STATE_CHANGED_BONDING = 60;
        /** handler message sent when the bond state changed to none. */
        protected static final int MSG_BOND_STATE_CHANGED_NONE = 61;
        /** handler message sent when the bond state changed to bonded. */
        protected static final int MSG_BOND_STATE_CHANGED_BONDED = 62;

        /** handler message to send DST data. */
        protected static final int MSG_FINISH_SEND_DST_DATA = 100;
        /** handler message to finish writing DST data character. */
        protected static final int MSG_FINISH_WRITE_DST_DATA = 101;
        /** handler message to finish writing Google analytics character. */
        protected static final int MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA = 102;
        /** handler message to finish writing Exercise character. */
        protected static final int MSG_FINISH_TRANS_EXERCISE_DATA = 103;
        /** handler message to finish writing CEP character. */
        protected static final int MSG_FINISH_TRANS_CEP_DATA = 104;
        /** handler message to finish writing LogDataAndPointMemory character. */
        protected static final int MSG_FINISH_TRANS_LOG_AND_POINT_MEMORY_DATA = 105;
        /** handler message to finish transferring altitude data. */
        protected static final int MSG_FINISH_TRANS_ALTITUDE_DATA = 106;
        /** handler message to finish writing AIR character. */
        protected static final int MSG_FINISH_WRITE_AIR_DATA = 108;
        /** handler message to finish writing watch RAM data. */
        protected static final int MSG_FINISH_WRITE_WATCH_RAM_DATA = 109;

        /** handler message to finish send FISH character. */
        protected static final int MSG_FINISH_TRANS_FISH_DATA = 301;
        /** handler message to finish send DiveV2 character. */
        protected static final int MSG_FINISH_TRANS_DIVE_V2_DATA = 302;
        /** handler message to finish send config parameters. */
        protected static final int MSG_FINISH_WRITE_CONFIG_PARAMETER = 303;

        /** handler message to finish returning rewritten step count data. */
        protected static final int MSG_FINISH_RETURN_REWRITE_STEP_COUNT_DATA = 204;

        /** handler message to finish returning TdAppSetting. */
        protected static final int MSG_FINISH_RETURN_TD_APP_SETTING = 205;

        /** handler message to finish updating the current time. */
        protected static final int MSG_FINISH_CTM_TIME_UPDATE = 203;

        /** handler message for write setting is finished. */
        protected static final int MSG_FINISH_NOTIFIED_SETTING = 200;
        /** handler message for write setting is finished, without CCTS CT. */
        protected static final int MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT = 201;
        /** handler message for write VSF is finished. */
        protected static final int MSG_FINISH_WRITE_CWFS_VSF = 202;

        // For SDM Connect
        /** handler message for SDM connect start setting. */
        protected static final int MSG_FINISH_SDM_SETTING = 209;
        /** handler message for SDM request dex data. */
        protected static final int MSG_FINISH_REQUEST_DEX_DATA = 210;
        /** handler message for write dex data to watch is finished. */
        protected static final int MSG_FINISH_WRITE_DEX_DATA = 212;
        /** handler message for watch response received dex data from smartphone. */
        protected static final int MSG_FINISH_RECEIVED_DEX_DATA = 211;
        /** handler message for write split data to watch is finished. */
        protected static final int MSG_FINISH_TRANS_SPLIT_DATA = 213;

        // Failure Messages.
        /** handler message for failure write setting. */
        protected static final int MSG_FAILED = 999;
        /** handler message for failure write setting and reconnect requested. */
        protected static final int MSG_FAILED_NEED_RECONNECT = 998;
        /** handler message for CWFS CDKC changed. */
        protected static final int MSG_CHANGED_CWFS_CDKC = 206;
        /** handler message for CWFS SBLE changed. */
        protected static final int MSG_CHANGED_CWFS_SBLE = 207;
        /** handler message for IAS Alert Level changed. */
        protected static final int MSG_CHANGED_IAS_AL = 208;
        /** injected configuration. */
        private final BleConfiguration mConfiguration;

        /**
         * constructor.
         * 
         * @param looper looper.
         * @param configuration configuration
         */
        public ConfigurationHandlerBase(final Looper looper, final BleConfiguration configuration) {
            super(looper);
            this.mConfiguration = configuration;
            // Only a paired watch has cached display values. The version information and module ID
            // entries are cleared so they are not shown again before this connection reads them
            // anew, and the cleared WatchInfo is then pushed to the service.
            if (this.isRegisteredWatchInfo()) {
                final WatchInfo watchInfo = configuration.getWatchInfo();
                final RemoteValueCache remoteValueCacheForDisplay = watchInfo.getRemoteValueCacheForDisplay();
                remoteValueCacheForDisplay.put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_VERSION_INFORMATION, null);
                remoteValueCacheForDisplay.put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_MODULE_ID, null);
                this.getGattClientService().updateWatchInfo(watchInfo);
            }
        }

        /**
         * handle message.
         * {@inheritDoc}
         */
        @Override
        public final void handleMessage(final Message aMsg) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfiguration.ConfigurationHandlerBase.handleMessage() aMsg.what=" + aMsg.what);

            // Once the configuration is closed, every message is dropped, including late GATT
            // results and pending timeouts. MSG_FAILED therefore notifies at most once.
            if (this.isClosed()) {
                return;
            }
            switch (aMsg.what) {
            case MSG_START_CHECK_PRIMARY_SERVICES:
                BleConfiguration.runCheckPrimaryServices(this.mConfiguration);
                break;
            case MSG_FAILED_NEED_RECONNECT:
                Log.w(Log.Tag.BLUETOOTH, "config is failed and reconnect requested.");
                // A reconnect request only disconnects. It neither closes the configuration nor
                // notifies the listener.
                this.getConnectWatchClient().disconnectCompatibleForReconnect();
                break;
            case MSG_FAILED:
                Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                // The closed flag is set before the listener is notified. Any message handled
                // during or after notification is then ignored by the check above.
                BleConfiguration.setIsClosed(this.mConfiguration, true);
                this.mConfiguration.notifyOnFinishIfNeeded();
                break;
            default:
                // Every message not handled above goes to the subclass, so subclass message codes
                // must not reuse 1, 998 or 999.
                this.onHandleMessage(aMsg.what, aMsg.obj);
                break;
            }
        }

        /**
         * handle the messages not handled by the base.
         * 
         * @param aMsg message.
         * @param aProperty property.
         */
        public abstract void onHandleMessage(int aMsg, Object aProperty);

        /**
         * get primary service uuid.
         * 
         * @return primary service uuid(s).
         */
        public abstract BleConstants.GattUuid[] getPrimaryServiceUuids();

        /**
         * @return is closed.
         */
        public boolean isClosed() {
            // This reads the same closed flag that MSG_FAILED sets, so subclasses can stop work
            // once a failure has been handled.
            return BleConfiguration.isClosed2(this.mConfiguration);
        }

        /**
         * @return is newly connect.
         */
        public boolean isNewConnect() {
            Log.d(Log.Tag.BLUETOOTH, "isNewConnect() ret=" + BleConfiguration.isNewConnect2(this.mConfiguration));
            return BleConfiguration.isNewConnect2(this.mConfiguration);
        }

        /**
         * mark write setting as finished.
         */
        public void finishWriteSetting() {
            BleConfiguration.setIsFinishedWriteSetting(this.mConfiguration, true);
        }

        /**
         * mark notified setting as finished.
         */
        public void finishWriteNotifiedSetting() {
            BleConfiguration.setIsFinishedNotifiedSetting(this.mConfiguration, true);
        }

        /**
         * mark write setting and notified setting as finished.
         */
        public void finishAllSettings() {
            // This sets both flags in one call. It is the same as calling finishWriteSetting() and
            // then finishWriteNotifiedSetting().
            BleConfiguration.setIsFinishedWriteSetting(this.mConfiguration, true);
            BleConfiguration.setIsFinishedNotifiedSetting(this.mConfiguration, true);
        }

        /**
         * @return is notify finished.
         */
        public boolean isFinishedNotifiedSetting() {
            return BleConfiguration.isFinishedNotifiedSetting2(this.mConfiguration);
        }

        /**
         * @return is wait on first write.
         */
        public boolean isWaitOnFirstWrite() {
            Log.d(Log.Tag.BLUETOOTH, "isWaitOnFirstWrite() ret=" + BleConfiguration.isWaitOnFirstWrite2(this.mConfiguration));
            return BleConfiguration.isWaitOnFirstWrite2(this.mConfiguration);
        }

        /**
         * is registered or not.
         * 
         * @return is registered or not.
         */
        public boolean isRegisteredWatchInfo() {
            // Registration is decided only by the paired flag of the stored WatchInfo.
            final boolean ret = this.mConfiguration.getWatchInfo().isPaired();
            Log.d(Log.Tag.BLUETOOTH, "isRegisteredWatchInfo() ret=" + ret);
            return ret;
        }

        /**
         * is pairing connection or not.
         * 
         * @return is pairing connection or not.
         */
        public boolean isPairingConnect() {
            Log.d(Log.Tag.BLUETOOTH, "isPairingConnect() ret=" + BleConfiguration.isPairingConnect2(this.mConfiguration));
            return BleConfiguration.isPairingConnect2(this.mConfiguration);
        }

        /**
         * get ConnectWatchClient.
         * 
         * @return ConnectWatchClient.
         */
        public ConnectWatchClient getConnectWatchClient() {
            return BleConfiguration.getConnectWatchClient2(this.mConfiguration);
        }

        /**
         * get GattClientService.
         * 
         * @return GattClientService.
         */
        public GattClientService getGattClientService() {
            return BleConfiguration.getGattClientService2(this.mConfiguration);
        }

        /**
         * get BleConfiguration.
         * 
         * @return BleConfiguration.
         */
        public BleConfiguration getConfiguration() {
            return this.mConfiguration;
        }

        /**
         * get DeviceType.
         * 
         * @return DeviceType.
         */
        public CasioLibUtil.DeviceType getDeviceType() {
            return BleConfiguration.getDeviceType2(this.mConfiguration);
        }

        /**
         * @return this handler.
         */
        public ConfigurationHandlerBase getBaseHandler() {
            return this;
        }

        /**
         * set connected message to use response.
         * 
         * @param aConnectedMessage connected message.
         */
        public void setConnectedMessage(final String aConnectedMessage) {
            BleConfiguration.setConnectedMessage2(this.mConfiguration, aConnectedMessage);
        }

        /**
         * set disconnected failure cause.
         * 
         * @param aFailureCause failure cause.
         */
        public void setFailureCause(final FailureCause aFailureCause) {
            BleConfiguration.setFailureCause2(this.mConfiguration, aFailureCause);
        }

        /**
         * set no response failure message.
         * 
         * @param aDelayed delayed millis.
         */
        public void setNoResponseFailedMessage(final long aDelayed) {
            // MSG_FAILED fires after aDelayed milliseconds unless some path removes it first. The
            // cause is recorded as NO_RESPONSE immediately, not when the message fires.
            this.sendEmptyMessageDelayed(MSG_FAILED, aDelayed);
            this.setFailureCause(FailureCause.NO_RESPONSE);
        }

        /**
         * get result of try restrict multi connection.
         * 
         * @param aBleVersion ble version.
         * 
         * @return result.
         */
        public GattClientService.ConnectingContinueResult getConnectingContinueResultForRestrictMultiConnection(final int aBleVersion) {
            // The connect client of this configuration is passed along, so the result is judged
            // for this connection only.
            return BleConfiguration.getGattClientService2(this.mConfiguration).getConnectingContinueResultForRestrictMultiConnection(BleConfiguration.getConnectWatchClient2(this.mConfiguration), aBleVersion);
        }
    }

    /**
     * listener to write CWFS SBLE.
     */
    public class WriteCwfsSBLEListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase implements Runnable {
        /** service to write to. */
        private final RemoteCasioWatchFeaturesService mService;
        /** for set to BLE. */
        private final byte[] mBLEValue;
        /** first bondstate */
        private final int mFirstBondState;
        /** whether the bond state changed since creation. */
        private boolean mDoPairing;
        /** count of waits. */
        private int mWaitCount;

        /**
         * constructor.
         * 
         * @param aService service.
         * @param aBLEValue for set to BLE.
         */
        public WriteCwfsSBLEListener(final RemoteCasioWatchFeaturesService aService, final byte[] aBLEValue) {
            this.mWaitCount = 0;
            this.mService = aService;
            this.mBLEValue = aBLEValue;

            // Without BLUETOOTH_CONNECT on API 31 and higher, the starting bond state is taken as
            // BOND_NONE. Every poll then also reads BOND_NONE, so no change is ever seen and the
            // listener ends by timeout.
            if (Build.VERSION.SDK_INT >= 31) {
                int pCheckBond = BleConfiguration.getGattClientService2(BleConfiguration.this).checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    this.mFirstBondState = BluetoothDevice.BOND_NONE;
                }
                else {
                    this.mFirstBondState = BleConfiguration.getDevice(BleConfiguration.this).getBondState();
                }
            } else {
                this.mFirstBondState = BleConfiguration.getDevice(BleConfiguration.this).getBondState();
            }
            this.mDoPairing = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // Polling is meaningful only while the connection is still being set up. Any other
            // connection state ends configuration through MSG_FAILED.
            if (BleConfiguration.getConnectWatchClient2(BleConfiguration.this).getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTING) {
                // already disconnected.
                BleConfiguration.getHandler(BleConfiguration.this).sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                return;
            }

            // BOND_NONE is the fallback whenever the permission check fails, so a missing
            // permission looks the same as an unbonded device.
            int bondState = BluetoothDevice.BOND_NONE;
            if (Build.VERSION.SDK_INT >= 31) {
                int pCheckBond = BleConfiguration.getGattClientService2(BleConfiguration.this).checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                }
                else {
                    bondState = BleConfiguration.getDevice(BleConfiguration.this).getBondState();
                }
            } else {
                bondState = BleConfiguration.getDevice(BleConfiguration.this).getBondState();
            }

            // The flag latches. Once any poll sees a bond state different from the one captured in
            // the constructor, it stays true even if the state later returns to BOND_NONE. A write
            // is requested only after such a change has been seen and the device reads
            // BOND_BONDED. A state that stays BOND_BONDED from construction onward is handled like
            // waiting.
            if (!this.mDoPairing) {
                this.mDoPairing = this.mFirstBondState != bondState;
            }
            Log.d(Log.Tag.BLUETOOTH, "device bond state = " + bondState + ", doPairing=" + this.mDoPairing);

            boolean isRetryNeeded = false;
            // createBond() is attempted only on the fourth run (mWaitCount 3), about 900 ms after
            // the first poll, and only if still BOND_NONE. On later runs with BOND_NONE the count
            // is past 3, so control falls to the timeout branch below. PairingTask instead tries
            // on its very first run.
            if (bondState == BluetoothDevice.BOND_NONE && this.mWaitCount == 3) {
                if (CasioLibUtil.isEnableCallCreateBondApi()) {
                    // still not bonded, so call createBond().
                    if (Build.VERSION.SDK_INT >= 31) {
                        int pCheckBond = BleConfiguration.getGattClientService2(BleConfiguration.this).checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                        if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                        }
                        else {
                            Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                            BleConfiguration.getDevice(BleConfiguration.this).createBond();
                        }
                    } else {
                        Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                        BleConfiguration.getDevice(BleConfiguration.this).createBond();
                    }
                }
                isRetryNeeded = true;
            } else if (bondState == BluetoothDevice.BOND_BONDED && this.mDoPairing) {
                final long wait_time = CasioLibUtil.getWaitTimeForRewriteSettingForBLE(BleConfiguration.getGattClientService2(BleConfiguration.this));
                if (wait_time > 0) {
                    Log.d(Log.Tag.BLUETOOTH, "waiting before write WFS/Setting for BLE...");
                    // This sleep runs on the handler's looper thread, because run() is posted to
                    // that handler. Every queued message, including a due MSG_FAILED timeout,
                    // waits until it returns.
                    SystemClock.sleep(wait_time);
                }

                // already bonded.
                this.requestWriteCwfsSBLE();
            } else {
                // BOND_BONDING retries with no limit. Only a non-bonding state with mWaitCount at
                // 30 or more gives up. With 300 ms between runs, that is about 30 × 300 ms = 9 s
                // after the first poll.
                if (bondState == BluetoothDevice.BOND_BONDING || this.mWaitCount < 30) {
                    // bonding or still waiting.
                    isRetryNeeded = true;
                } else {
                    // failed because of time out.
                    this.mService.removeListener(this);
                    BleConfiguration.getHandler(BleConfiguration.this).sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }

            // The count advances on every run, including the ones that end polling. A retry
            // therefore always sees the incremented value.
            this.mWaitCount++;
            if (isRetryNeeded) {
                Log.d(Log.Tag.BLUETOOTH, "wait for bonding...");
                // Polls repeat every 300 ms on the configuration handler, so they are serialized
                // with all other configuration messages.
                BleConfiguration.getHandler(BleConfiguration.this).postDelayed(this, 300);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onWriteSettingForBLE(final int aStatus, final boolean aValue) {
            // The listener stays registered and the polling Runnable stays posted. A later
            // callback, after bonding completes, is the one that decides the outcome.
            if (aStatus == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // insufficient authentication is ignored.
                return;
            }
            // Unregistering, cancelling the polling Runnable and dropping pending MSG_FAILED
            // timeouts come first. After this point exactly one outcome message is sent. Removing
            // MSG_FAILED clears every pending timeout, since they all share the same what value.
            this.mService.removeListener(this);
            BleConfiguration.getHandler(BleConfiguration.this).removeCallbacks(this);
            BleConfiguration.getHandler(BleConfiguration.this).removeMessages(ConfigurationHandlerBase.MSG_FAILED);
            
            // On API 31 and higher, reading the bond state needs the BLUETOOTH_CONNECT runtime
            // permission. Without it the write result cannot be judged, so configuration fails
            // before getBondState() is called.
            if (Build.VERSION.SDK_INT >= 31) {
                int pCheckBond = BleConfiguration.getGattClientService2(BleConfiguration.this).checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBLE()");
                    BleConfiguration.getHandler(BleConfiguration.this).sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    return; // failed
                }
                else if (aStatus != BluetoothGatt.GATT_SUCCESS && aValue) {
                    // unexpected status, but value is true.
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBLE()");
                    BleConfiguration.getHandler(BleConfiguration.this).sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    return; // failed
                } else if ((BleConfiguration.getDeviceType2(BleConfiguration.this) != null && BleConfiguration.getDeviceType2(BleConfiguration.this).isNoPairing()) || BleConfiguration.getDevice(
                        BleConfiguration.this).getBondState() != BluetoothDevice.BOND_NONE) {
                    // disable pairing or already bonded.
                    BleConfiguration.getHandler(BleConfiguration.this).sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE);
                    return;
                }
            } else if (aStatus != BluetoothGatt.GATT_SUCCESS && aValue) {
                // unexpected status, but value is true.
                Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBLE()");
                BleConfiguration.getHandler(BleConfiguration.this).sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                return; // failed
            } else if ((BleConfiguration.getDeviceType2(BleConfiguration.this) != null && BleConfiguration.getDeviceType2(BleConfiguration.this).isNoPairing())
                    || BleConfiguration.getDevice(BleConfiguration.this).getBondState() != BluetoothDevice.BOND_NONE) {
                // disable pairing or already bonded.
                BleConfiguration.getHandler(BleConfiguration.this).sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE);
                return;
            }

            // not bonded yet, so wait for bonding.
            BleConfiguration.getHandler(BleConfiguration.this).postDelayed(new PairingTask(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE), 300);
        }

        /**
         * request to write SBLE.
         */
        private void requestWriteCwfsSBLE() {
            // The write is still requested when no GATT wrapper is held. Only the wait setup is
            // skipped.
            final BluetoothGattWrapper gatt = BleConfiguration.getConnectWatchClient2(BleConfiguration.this).getBluetoothGatt();
            if (gatt != null) {
                gatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC);
            }
            this.mService.writeCasioSettingForBLE(this.mBLEValue);
            // The timeout is armed only when the finish message is not already queued. This keeps
            // a stale MSG_FAILED from firing after success was already signalled.
            if (!BleConfiguration.getHandler(BleConfiguration.this).hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE)) {
                // set timeout.
                BleConfiguration.getHandler(BleConfiguration.this).sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, BleConfiguration.getTimeoutTimeShort());
            }
        }
    }

    /**
     * current time service listener that is also run as a task.
     */
    public interface WriteCctsCtNoWaitResponseCallbackTask
            extends RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener, Runnable {}

    /**
     * task to wait to bonding.
     */
    public class PairingTask implements Runnable {
        /** message for success. */
        private final int mFinishMsg;
        /** first bondstate */
        private final int mFirstBondState;
        /** whether the bond state changed since creation. */
        private boolean mDoPairing;
        /** count of waits. */
        private int mWaitCount;

        /**
         * constructor.
         * 
         * @param aFinishMsg message for success.
         */
        public PairingTask(final int aFinishMsg) {
            this.mWaitCount = 0;
            this.mFinishMsg = aFinishMsg;

            // Without BLUETOOTH_CONNECT on API 31 and higher, the starting state is taken as
            // BOND_NONE, matching what each poll will then read.
            if (Build.VERSION.SDK_INT >= 31) {
                int pCheckBond = BleConfiguration.getGattClientService2(BleConfiguration.this).checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    this.mFirstBondState = BluetoothDevice.BOND_NONE;
                }
                else {
                    this.mFirstBondState = BleConfiguration.getDevice(BleConfiguration.this).getBondState();
                }
            } else {
                this.mFirstBondState = BleConfiguration.getDevice(BleConfiguration.this).getBondState();
            }
            this.mDoPairing = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // Any connection state other than CONNECTING ends the wait with MSG_FAILED instead of
            // polling a link that is gone.
            if (BleConfiguration.getConnectWatchClient2(BleConfiguration.this).getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTING) {
                // already disconnected.
                BleConfiguration.getHandler(BleConfiguration.this).sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                return;
            }

            int bondState = BluetoothDevice.BOND_NONE;
            if (Build.VERSION.SDK_INT >= 31) {
                int pCheckBond = BleConfiguration.getGattClientService2(BleConfiguration.this).checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                }
                else {
                    bondState = BleConfiguration.getDevice(BleConfiguration.this).getBondState();
                }
            } else {
                bondState = BleConfiguration.getDevice(BleConfiguration.this).getBondState();
            }

            // Same latching rule as the SBLE listener: success needs a bond state change since
            // construction followed by BOND_BONDED.
            if (!this.mDoPairing) {
                this.mDoPairing = this.mFirstBondState != bondState;
            }
            Log.d(Log.Tag.BLUETOOTH, "device bond state = " + bondState);

            boolean isRetryNeeded = false;
            // Unlike the SBLE listener, bonding is requested right away on the first run
            // (mWaitCount 0), and only when the device is unbonded.
            if (bondState == BluetoothDevice.BOND_NONE && this.mWaitCount == 0) {
                if (CasioLibUtil.isEnableCallCreateBondApi()) {
                    // not bonded, so call createBond().
                    if (Build.VERSION.SDK_INT >= 31) {
                        int pCheckBond = BleConfiguration.getGattClientService2(BleConfiguration.this).checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                        if (pCheckBond != PackageManager.PERMISSION_GRANTED) {
                            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                        }
                        else {
                            Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                            BleConfiguration.getDevice(BleConfiguration.this).createBond();
                        }
                    } else {
                        Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                        BleConfiguration.getDevice(BleConfiguration.this).createBond();
                    }
                }
                isRetryNeeded = true;
            } else if (bondState == BluetoothDevice.BOND_BONDED && this.mDoPairing) {
                final long wait_time = CasioLibUtil.getWaitTimeForRewriteSettingForBLE(BleConfiguration.getGattClientService2(BleConfiguration.this));
                if (wait_time > 0) {
                    Log.d(Log.Tag.BLUETOOTH, "waiting before write WFS/Setting for BLE...");
                    // This sleep blocks the handler's looper thread for the whole wait, delaying
                    // every other configuration message.
                    SystemClock.sleep(wait_time);
                }

                // already bonded.
                BleConfiguration.getHandler(BleConfiguration.this).removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                BleConfiguration.getHandler(BleConfiguration.this).sendEmptyMessage(this.mFinishMsg);
            } else {
                // BOND_BONDING retries without limit. Otherwise polling stops at the 30th
                // increment, about 9 s at 300 ms intervals, and ends with MSG_FAILED.
                if (bondState == BluetoothDevice.BOND_BONDING || this.mWaitCount < 30) {
                    // bonding or still waiting.
                    isRetryNeeded = true;
                } else {
                    // failed because of time out.
                    BleConfiguration.getHandler(BleConfiguration.this).sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }

            this.mWaitCount++;
            if (isRetryNeeded) {
                Log.d(Log.Tag.BLUETOOTH, "wait for bonding...");
                BleConfiguration.getHandler(BleConfiguration.this).postDelayed(this, 300);
            }
        }
    }
}
