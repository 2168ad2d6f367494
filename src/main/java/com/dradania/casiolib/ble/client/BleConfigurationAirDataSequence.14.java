package com.dradania.casiolib.ble.client;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftData;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftSetting;
import com.dradania.casiolib.airdata.stmwatchsoft.StmWatchSoftVersion;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmData;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmSetting;
import com.dradania.casiolib.airdata.swimfirmware.SwimFirmVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is sequence for BLE configuration for Casio watch. it's for Air data.
 */
public class BleConfigurationAirDataSequence {

    /**
     * ログ種別を表す列挙型です.
     */
    public enum LogKind {
        /**
         * デバッグ用メッセージログ種別を表します。
         */
        DEBUG,
        /**
         * 警告用メッセージログ種別を表します。
         */
        WARNING
        
    }

    /**
     * 書き込み状態を表す列挙型です。
     */
    public enum WriteState {

        /**
         * 書き込み中を表します。
         */
        WRITING,
        /**
         * 書き込み完了を表します。
         */
        COMPLETED,
        /**
         * 書き込みキャンセルを表します。
         */
        CANCEL_NORMAL,
        /**
         * 書き込みキャンセルを表します。
         */
        CANCEL_ABNORMAL

    }

    public interface IOnLoadConditionDataCallback {
        void onLoad(ConditionDataInfo conditionDataInfo);
    }

    /**
     * 書き込み状態を受け取るコールバックインタフェースです。
     */
    public interface IOnWriteCallback {
        public void onWrite(WriteState state);
    }


    public class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * 待ち受け中のカテゴリを保持します。
         */
        private volatile byte mTargetDataRequestSPCategories = -1;
        /**
         * CCCの本体からの通知待ちの待ち受けメッセージを保持します。
         */
        private volatile int mOneTimeWriteCccCallbackMsg = 999;
        /**
         * 設定データの本体からの通知待ちの待ち受けメッセージをリスト形式でに保持します。
         */
        private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<Integer>();
        /**
         * 設定データの本体からの通知待ちの待ち受けメッセージをリスト形式でに保持します。
         */
        private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<Integer>();

        /**
         * Guards the read-and-reset of mOneTimeWriteCccCallbackMsg and every access to both
         * pending-message lists, so a value queued by one thread is handed out exactly once.
         */
        private final Object mCallbackMsgLock = new Object();

        /**
         * コンストラクタです。
         */
        private WatchFeatureServiceListener() {
        }

        /**
         * CCCの通知待ちのワンタイムメッセージを取得します。
         * @return handler what Value.
         */
        public int getOneTimeWriteCccCallbackMsg() {
            // Reads and resets to 999 in one locked step, so a second call before a new value is
            // stored gets 999 rather than the same message again.
            final int result;
            synchronized (mCallbackMsgLock) {
                result = mOneTimeWriteCccCallbackMsg;
                mOneTimeWriteCccCallbackMsg = 999;
            }
            return result;
        }

        /**
         * 設定データの通知待ちのワンタイムメッセージを取得します。
         * @return handler what Value.
         */
        public int getOneTimeWriteDataRequestSPCallbackMsg() {
            final int result;
            synchronized (mCallbackMsgLock) {
                // The list works as a FIFO: the oldest pending message is handed out first, and an
                // empty list yields 999.
                if (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
                    result = mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
                } else {
                    result = 999;
                }
            }
            return result;
        }

        /**
         * Convoy の通知待ちのワンタイムメッセージを取得します。
         * @return handler what Value.
         */
        public int getOneTimeWriteConvoyCallbackMsg() {
            final int result;
            synchronized (mCallbackMsgLock) {
                // Same FIFO rule as the DataRequestSP list: oldest first, and 999 when nothing is
                // pending.
                if (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
                    result = mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
                } else {
                    result = 999;
                }
            }
            return result;
        }

        private void callHandler(int status, final int msg) {
            callHandler(status, msg, null);
        }

        /**
         * Posts the outcome of a watch notification to the sequence handler. Any non-success
         * status is turned into 999, whatever msg was. If no handler exists yet, the outcome is
         * dropped.
         */
        private void callHandler(int status, final int msg, Object obj) {
            // 999 は異常（対応するメッセージなし）を表します。
            if (msg == 999) {
                logAirUpdateMessage(LogKind.WARNING, null, null, "callHandler interrupt abnormal.");
            }
            Handler handler = getCurrentHandler(BleConfigurationAirDataSequence.this);
            if (handler != null) {
                // Clears any queued 999 before posting, so an earlier failure message cannot be
                // handled after this newer result.
                handler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (obj == null) {
                        handler.sendEmptyMessage(msg);
                    } else {
                        handler.sendMessage(handler.obtainMessage(msg, obj));
                    }
                } else {
                    logAirUpdateMessage(LogKind.WARNING, null, null, "AirDataSequence is failed. what=" + msg);
                    handler.sendEmptyMessage(999);
                }
            }
        }

        @Override
        public void onReadDstWatchState(int status, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadDstWatchState state=" + status + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(status, 30);
        }

        @Override
        public void onReadCityName(int status, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadCityName state=" + status + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(status, 34);
        }

        @Override
        public void onReadDstSetting(int status, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadDstSetting state=" + status + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(status, 32);
        }

        @Override
        public void onReadLocationAndRadioInformation(int status, byte[] value) {
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onReadLocationAndRadioInformation state=" + status + ", value=" + CasioLibUtil.toHexString(value));
            callHandler(status, 36);
        }

        /**
         * Maps the convoy data kind to a handler message and passes the parsed ConvoyData along as
         * obj. Kinds 0, 6, 2, 3 and 4 map to 107, 109, 108, 110 and 111. Any other kind becomes
         * 999.
         */
        @Override
        public void onChangedConvoy(byte[] value) {
            final int what;
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onChangedConvoy value=" + CasioLibUtil.toHexString(value));
            final RemoteCasioWatchFeaturesService.ConvoyData convoyData = new RemoteCasioWatchFeaturesService.ConvoyData(value);
            switch (convoyData.getKindOfData()) {
                case 0:
                    what = 107;
                    break;
                case 6:
                    what = 109;
                    break;
                case 2:
                    what = 108;
                    break;
                case 3:
                    what = 110;
                    break;
                case 4:
                    what = 111;
                    break;
                default:
                    what = 999;
                    break;
            }
            // Status is always GATT_SUCCESS here, so an unknown kind reaches the handler as a 999
            // message that still carries its ConvoyData.
            callHandler(BluetoothGatt.GATT_SUCCESS, what, convoyData);
        }

        @Override
        public void onChangedDataRequestSP(byte commands, byte categories, int user, int pass) {
            final int what;
            logAirUpdateMessage(LogKind.DEBUG, null, null, "onChangedDataRequestSP commands=" + commands + ", categories=" + CasioLibUtil.toHexString(categories) + ", target-categories=" + mTargetDataRequestSPCategories);
            final DataRequestSPData data =
                    new DataRequestSPData(commands, categories);
            // A notification counts only when its category equals the one being waited for. Any
            // other category becomes 999 even if its command is known.
            if (data.getCategories() == mTargetDataRequestSPCategories) {
                switch (data.getCommands()) {
                    case 0x00:
                        what = 120;
                        break;
                    case 0x02:
                        what = 101;
                        break;
                    case 0x09:
                        what = 106;
                        break;
                    case 0x04:
                        what = 102;
                        break;
                    case 0x05:
                        what = 103;
                        break;
                    case 0x06:
                        what = 104;
                        break;
                    case 0x07:
                        what = 105;
                        break;
                    default:
                        what = 999;
                }
            } else {
                what = 999;
            }
            callHandler(BluetoothGatt.GATT_SUCCESS, what, data);
        }

    }

    /**
     * Collects everything one air-data write needs. It is filled in by writeSwimFirm,
     * writeWatchSoft and writeStmWatchSoft before being handed to writeData.
     */
    public static class WriteDataInfo {
        public WriteAirDataType mDataType;
        public ConditionDataInfo mConditionDataInfo;
        public byte[] mVersionInformation;
        public long mTotalDataLength;
        public int mAcceptor1;
        public int mAcceptor2;
        public byte[] mData;

        private WriteDataInfo() {
        }
        
    }

    /**
     * DateRequest通知のデータを管理するクラスです。
     */
    public static class DataRequestSPData {

        /**
         * コマンドです。
         */
        private final byte mCommands;

        /**
         * カテゴリです。
         */
        private final byte mCategories;

        /**
         * コンストラクタです。
         * @param commands コマンド
         * @param categories カテゴリ
         */
        public DataRequestSPData(byte commands, byte categories) {
            mCommands = commands;
            mCategories = categories;
        }

        /**
         * コマンドを取得します。
         * @return コマンド
         */
        public byte getCommands() {
            return mCommands;
        }

        /**
         * カテゴリを取得します。
         * @return カテゴリ
         */
        public byte getCategories() {
            return mCategories;
        }
    }

	static final boolean DEBUG = false;

    public static final long DIFF_SOTB_AND_STM_TIME;
    /**
     * CASIO Watch Features Service のインスタンスです。
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    
    private final GattClientService mGattClientService;
    /**
     * コールバックインスタンスです。
     */
    private final ISequenceCallback mCallback;
    /**
     * 機種系統を表します。
     */
    private final CasioLibUtil.DeviceType mDeviceType;
    /**
     * ConnectWatchClient のインスタンスです。
     */
    private final ConnectWatchClient mConnectWatchClient;
    /**
     * WatchInfo のインスタンスです。
     */
    private final WatchInfo mWatchInfo;

	private WatchSoftVersion mWatchSoftVersion = null;
	private WatchSoftSetting mWatchSoftSetting = null;
	private WatchSoftData mWatchSoftData = null;

	private StmWatchSoftVersion mStmWatchSoftVersion = null;
	private StmWatchSoftSetting mStmWatchSoftSetting = null;
	private StmWatchSoftData mStmWatchSoftData = null;

	private SwimFirmVersion mSwimFirmVersion = null;
	private SwimFirmSetting mSwimFirmSetting = null;
	private SwimFirmData mSwimFirmData = null;

    /**
     * Swim Firmを更新します。
     * @param conditionDataInfo ConditionData(watch-featureサービス)から取得したデータ内容。
     */
    private void writeSwimFirm(final ConditionDataInfo conditionDataInfo) {
        // The battery level is narrowed to a byte before logging and before the comparison with
        // getBatteryM1Level().
        final byte level = (byte) conditionDataInfo.getBatteryLevel();
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.SWIM_FIRM, "writeSwimFirm() battery level=" + CasioLibUtil.toHexString(level));

        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.SWIM_FIRM;
        writeDataInfo.mConditionDataInfo = conditionDataInfo;

        // The battery gate applies only to device types that ask for it. Other types go straight
        // to the write.
        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            if (level < mDeviceType.getBatteryM1Level()) {
                // 1: バッテリーレベル不足
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), 1);
                finish(false);
                return;
            }
        }

        // setVersion is given a fresh copy, so whatever it changes does not land in the array
        // returned by getVersionInformation().
        final byte[] providedVersionInformation = Arrays.copyOf(conditionDataInfo.getVersionInformation(), conditionDataInfo.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.SWIM_FIRM.setVersion(providedVersionInformation, mSwimFirmVersion.getAppVersion());
        writeDataInfo.mVersionInformation = providedVersionInformation;
        writeDataInfo.mTotalDataLength = mSwimFirmSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mSwimFirmSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mSwimFirmSetting.getAcceptor2();
        writeDataInfo.mData = mSwimFirmData.getData();
        
        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(final WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-8", writeDataInfo.mDataType.getGlobalType(), 
                        		"writeData#writeSwimFirm() state=" + state);
                        // On completion the watch info takes the client's current remote value
                        // cache and is pushed to GattClientService. This happens before the
                        // sequence continues, so later steps see the new cache.
                        if (state == WriteState.COMPLETED) {
                        	getWatchInfo(BleConfigurationAirDataSequence.this).setRemoteValueCache(getConnectWatchClient(BleConfigurationAirDataSequence.this).getRemoteValueCache());
                            getGattClientService(BleConfigurationAirDataSequence.this).updateWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
                        }
                        // Only COMPLETED moves on to the next step. Every other state, WRITING
                        // included, ends the sequence as failed.
                        if (state == WriteState.COMPLETED) {
                            invokeContinueFromSwimFirm(BleConfigurationAirDataSequence.this, null);
                        } else {
                            // 他処理はこの後実行しない
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                }
        );
    }

    /**
     * Watch Softを更新します。
     * @param conditionDataInfo ConditionData(watch-featureサービス)から取得したデータ内容。
     */
    private void writeWatchSoft(final ConditionDataInfo conditionDataInfo) {
        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.WATCH_SOFT;
        writeDataInfo.mConditionDataInfo = conditionDataInfo;

        // Same copy rule as writeSwimFirm: the version is stamped into a new array. Watch soft has
        // no battery gate in this method.
        final byte[] providedVersionInformation = Arrays.copyOf(conditionDataInfo.getVersionInformation(), conditionDataInfo.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.setVersion(providedVersionInformation, mWatchSoftVersion.getAppVersion());
        writeDataInfo.mVersionInformation = providedVersionInformation;
        writeDataInfo.mTotalDataLength = mWatchSoftSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mWatchSoftSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mWatchSoftSetting.getAcceptor2();
        writeDataInfo.mData = mWatchSoftData.getData();
        
        writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(final WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-3", writeDataInfo.mDataType.getGlobalType(), 
                        		"writeData#writeWatchSoft() state=" + state);
                        if (state == WriteState.COMPLETED) {
                        	getWatchInfo(BleConfigurationAirDataSequence.this).setRemoteValueCache(getConnectWatchClient(BleConfigurationAirDataSequence.this).getRemoteValueCache());
                            getGattClientService(BleConfigurationAirDataSequence.this).updateWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
                        }
                        // Only COMPLETED moves on. Any other state ends the sequence as failed and
                        // no further air data is written.
                        if (state == WriteState.COMPLETED) {
                            invokeContinueFromWatchSoft(BleConfigurationAirDataSequence.this, null);
                        } else {
                            // 他処理はこの後実行しない
                            finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                }
        );
    }

    /**
     * STM watch-soft を更新する処理です。
     * @param conditionDataInfo ConditionData(watch-featureサービス)から取得したデータ内容。
     */
    private void writeStmWatchSoft(final ConditionDataInfo conditionDataInfo) {
        final byte level = (byte) conditionDataInfo.getBatteryLevel();
        logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.STM_WATCH_SOFT, "writeStmWatchSoft() battery level=" + CasioLibUtil.toHexString(level));
        
        final WriteDataInfo writeDataInfo = new WriteDataInfo();
        writeDataInfo.mDataType = WriteAirDataType.STM_WATCH_SOFT;
        writeDataInfo.mConditionDataInfo = conditionDataInfo;
        
        // バッテリーチェック
        if (mDeviceType.isNeedCheckBatteryLevelBeforeUpdate()) {
            final long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
            final long airDataWriteSucceedTime = mWatchInfo.getAirDataWriteSucceedTime(AirData.Type.SOTB_WATCH_SOFT);
            logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.STM_WATCH_SOFT, "writeStmWatchSoft() airDataWriteSucceedTime=" + airDataWriteSucceedTime);
            final long elapsedTime = currentTimeMillis - airDataWriteSucceedTime;
            logAirUpdate(LogKind.DEBUG, "3-3", AirData.Type.STM_WATCH_SOFT, "writeStmWatchSoft() currentTime - airDataWriteSucceedTime=" + elapsedTime);
            // SOTB watch-soft が未書き込み、または書き込みから一定時間経過している場合のみバッテリーレベルを判定します。
            if ((airDataWriteSucceedTime == 0L || elapsedTime >= DIFF_SOTB_AND_STM_TIME) && level < mDeviceType.getBatteryM1Level()) {
                // 1: バッテリーレベル不足
                mGattClientService.notifyAirDataCannotUpdated(mWatchInfo.getDevice(), writeDataInfo.mDataType.getGlobalType(), 1);
                finish(false);
                return;
            }
        }
        
        // Copied for the same reason as in writeSwimFirm, so the sub watch soft version is stamped
        // into a new array.
        final byte[] providedVersionInformation = Arrays.copyOf(
                conditionDataInfo.getVersionInformation(), conditionDataInfo.getVersionInformation().length);
        RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_SUB_WATCH_SOFT.setVersion(
                providedVersionInformation, mStmWatchSoftVersion.getAppVersion());
        writeDataInfo.mVersionInformation = providedVersionInformation;
        writeDataInfo.mTotalDataLength = mStmWatchSoftSetting.getDataLength();
        writeDataInfo.mAcceptor1 = mStmWatchSoftSetting.getAcceptor1();
        writeDataInfo.mAcceptor2 = mStmWatchSoftSetting.getAcceptor2();
        writeDataInfo.mData = mStmWatchSoftData.getData();

        
    	writeData(writeDataInfo,
                new IOnWriteCallback() {
                    @Override
                    public void onWrite(final WriteState state) {
                        logAirUpdateMessage(LogKind.DEBUG, "2-1-4", writeDataInfo.mDataType.getGlobalType(), 
                        		"writeData#writeStmWatchSoft() state=" + state);   
                        if (state == WriteState.COMPLETED) {
                            // target-data が更新されたので、WatchInfo を更新して GattClientService へ通知します。
                    		getWatchInfo(BleConfigurationAirDataSequence.this).setRemoteValueCache(getConnectWatchClient(BleConfigurationAirDataSequence.this).getRemoteValueCache());
                            getGattClientService(BleConfigurationAirDataSequence.this).updateWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
                        }
                        // Only COMPLETED moves on. Any other state ends the sequence as failed.
                        if (state == WriteState.COMPLETED) {
                            invokeContinueFromSubWatchSoft(BleConfigurationAirDataSequence.this, null);
                    	} else {
                    		// 他処理はこの後実行しない
                        	finishSequence(BleConfigurationAirDataSequence.this, false);
                        }
                    }
                }
        );
    }

	/**
	 * Static entry point that lets callers outside this instance start the TMR setting read.
	 */
	static public void readTmrSetting(BleConfigurationAirDataSequence bleConfigurationAirDataSequence) {
		bleConfigurationAirDataSequence.requestReadSettingForTMR();
	}
	
	/**
	 * The array is passed to the service as given. The version is not stamped here.
	 */
	public void requestWriteVersionInformation(final byte[] paramArray) {
        logAirUpdate(LogKind.DEBUG, "7-1", null, "requestWriteVersionInformation() value=" + CasioLibUtil.toHexString(paramArray));
        mWatchFeaturesService.writeCasioVersionInformation(paramArray);
    }

    /**
     * .air の処理を実行します。
     */
    public void updateAirData() {
        // Without the features service the sequence fails at once. No connection token is
        // requested and no handler thread is started.
        if (mWatchFeaturesService == null) {
            logAirUpdate(LogKind.WARNING, null, null, "updateAirData() not found CASIO Watch Features Service.");
            mCallback.onFinish(false);
        } else {

            logAirUpdate(LogKind.DEBUG, null, null, "updateAirData() post");
            // The steps below run only once the connection process token is granted, not at the
            // time of this call.
            mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE, new ConnectWatchClient.ConnectionProcessTokenTask() {
                @Override
                public void run(final ConnectWatchClient.ConnectionProcessToken token) {
                    logAirUpdateMessage(LogKind.DEBUG, null, null, "updateAirData() run");
                    setConnectionProcessToken(BleConfigurationAirDataSequence.this, token);
                    // The overall result starts out as succeeded. Later failure paths go through
                    // finishSequence(false).
                    invokeSetAirDataUpdateCompletedAllResultSucceed(BleConfigurationAirDataSequence.this);
                    // The handler thread must be running and its looper stored before the listener
                    // is registered. Until then callHandler finds no handler and drops watch
                    // results.
                    final HandlerThread handlerThread = new HandlerThread("configuration-airdata-handler");
                    handlerThread.start();
                    setHandlerThreadLooper(BleConfigurationAirDataSequence.this, handlerThread.getLooper());

                    // Both listeners are registered before any request is sent, so the first
                    // replies from the watch are not missed.
                    getGattClientService(BleConfigurationAirDataSequence.this).addAirDataUserInterface(getAirDataUserInterface(BleConfigurationAirDataSequence.this));
                    getWatchFeaturesService(BleConfigurationAirDataSequence.this).addListener(getWatchFeatureServiceListener(BleConfigurationAirDataSequence.this));

                    // 128: BLE ファームウェア更新後の再接続
                    if (getKindsOfConnection(BleConfigurationAirDataSequence.this) == 128) {
                        logAirUpdateMessage(LogKind.DEBUG, "24-2", AirData.Type.NORDIC_BLE_FIRM, "Reconnect after ble update");
                        invokeRunReconnectAfterBleUpdateFinishProcess(BleConfigurationAirDataSequence.this, new IOnWriteCallback() {
                            @Override
                            public void onWrite(final WriteState state) {
                                if (state == WriteState.COMPLETED) {
                                    triggerConditionDataLoad(BleConfigurationAirDataSequence.this,
                                            new IOnLoadConditionDataCallback() {
                                                @Override
                                                public void onLoad(final ConditionDataInfo conditionDataInfo) {
                                                    // A null result counts as failure. DST data is
                                                    // applied only when the device type skips the
                                                    // not-erase check, or when the watch soft flash
                                                    // status is not "not erase".
                                                    if (conditionDataInfo != null) {
                                                        if (!getDeviceType(BleConfigurationAirDataSequence.this).isNeedCheckWatchSoftNotEraseBeforeUpdate() ||
                                                                !conditionDataInfo.isFlashStatusNotErase(
                                                                        WriteAirDataType.WATCH_SOFT)) {
                                                            applyDstData(BleConfigurationAirDataSequence.this);
                                                            return;
                                                        }
                                                    }
                                                    finishSequence(BleConfigurationAirDataSequence.this, false);
                                                }
                                            });
                                } else {
                                    // Any state other than COMPLETED from the reconnect process
                                    // ends the sequence without loading condition data.
                                    finishSequence(BleConfigurationAirDataSequence.this, false);
                                }
                            }
                        });
                    } else {
                        triggerConditionDataLoad(BleConfigurationAirDataSequence.this,
                                new IOnLoadConditionDataCallback() {
                                    @Override
                                    public void onLoad(final ConditionDataInfo conditionDataInfo) {
                                        // Same rule as in the reconnect branch. Both copies must
                                        // be kept alike.
                                        if (conditionDataInfo != null) {
                                            if (!getDeviceType(BleConfigurationAirDataSequence.this).isNeedCheckWatchSoftNotEraseBeforeUpdate() ||
                                                    !conditionDataInfo.isFlashStatusNotErase(
                                                            WriteAirDataType.WATCH_SOFT)) {
                                                applyDstData(BleConfigurationAirDataSequence.this);
                                                return;
                                            }
                                        }
                                        finishSequence(BleConfigurationAirDataSequence.this, false);
                                    }
                                });
                    }
                }
            });
        }
    }

	/**
	 * Static wrappers like this one only delegate to the instance method. They let code outside
	 * the instance drive each step.
	 */
	public static void finishSequence(BleConfigurationAirDataSequence bleConfigurationAirDataSequence, boolean b) {
		bleConfigurationAirDataSequence.finish(b);
	}

	public static void writeSwimFirmData(BleConfigurationAirDataSequence bleConfigurationAirDataSequence, ConditionDataInfo conditionDataInfo) {
		bleConfigurationAirDataSequence.writeSwimFirm(conditionDataInfo);
	}

	public static void readSensorSetting(BleConfigurationAirDataSequence bleConfigurationAirDataSequence) {
		bleConfigurationAirDataSequence.requestReadSettingForSensor();
	}

	public static void writeSotbWatchSoftData(BleConfigurationAirDataSequence bleConfigurationAirDataSequence, ConditionDataInfo conditionDataInfo) {
		bleConfigurationAirDataSequence.writeSotbWatchSoft(conditionDataInfo);
	}

	public static void readStwTargetTimeSetting(BleConfigurationAirDataSequence bleConfigurationAirDataSequence) {
		bleConfigurationAirDataSequence.requestReadSettingForSTWTargetTime();
	}

	public static void writeStmWatchSoftData(BleConfigurationAirDataSequence bleConfigurationAirDataSequence, ConditionDataInfo conditionDataInfo) {
		bleConfigurationAirDataSequence.writeStmWatchSoft(conditionDataInfo);
	}

	/**
	 * Returns whatever checkUpdateWatchSoft decides for this condition data. No state is changed
	 * here.
	 */
	public static boolean canUpdateWatchSoft(BleConfigurationAirDataSequence bleConfigurationAirDataSequence, ConditionDataInfo conditionDataInfo) {
		return bleConfigurationAirDataSequence.checkUpdateWatchSoft(conditionDataInfo);
	}
	
	public static boolean canUpdateSwimFirm(BleConfigurationAirDataSequence bleConfigurationAirDataSequence, ConditionDataInfo conditionDataInfo) {
		return bleConfigurationAirDataSequence.checkUpdateSwimFirm(conditionDataInfo);
	}

}
