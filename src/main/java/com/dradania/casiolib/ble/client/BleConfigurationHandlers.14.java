package com.dradania.casiolib.ble.client;
import android.os.Looper;
import android.os.SystemClock;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class BleConfigurationHandlers  {

    /**
     * One task per phase of the connection. It receives the handler message number and its
     * payload.
     */
    public interface IHandlerTask {
        void onHandleMessage(int aWhat, Object aObj);

    }

    /**
     * 受信したメッセージを現在のタスク（前半：接続種別の判定、後半：接続種別ごとの処理）へ振り分ける.
     */
    public static abstract class UseAllFeaturesModelHandlerBase extends BleConfiguration.ConfigurationHandlerBase {

        // --------------------------------------------------------------------------------
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
        };

        // ===============================================================================
        //    *** フィールド ***
        // ===============================================================================
        /**
         * BLEFから読み出した接続種別.
         */
        protected int mKindsOfConnection = -1;

        /**
         * Set to true on the new-connection path just before the AI write.
         */
        protected boolean mIsNeedResetGoogleAnalyticsData = false;

        /**
         * 現在時刻の書き込み時に切断が必要かどうか.
         */
        protected boolean mIsNeedDisconnectOnWriteCurrentTime = false;

        /**
         * Written in the air-data callback and read in nextReadKindsOfConnection. Being volatile,
         * the callback's write is visible when it is read.
         */
        protected volatile boolean mUpdateReturnWatchSetting = false;

        // ===============================================================================
        //    *** Runnableフィールド ***
        // ===============================================================================
        private Runnable mCheckWaitForConnectionTask = new Runnable() {
            // The TPS TPL reply (message 27) reposts this runnable after 3000 ms. It keeps polling
            // until no wait is needed, then enables the CWFS AF CCC. It stops when the
            // configuration is closed.
            @Override public void run() {
                if(isClosed()) {
                    return;
                } else if(getConnectWatchClient().isNeedWaitForConnection()) {
                    // 接続待ちが必要な場合は TPS TPL を読み出す
                    getConfiguration().requestReadTpsTpl();
                } else {
                    getConfiguration().requestWriteCwfsAfCcc(true);
                }
            }
        };

        private volatile IHandlerTask mHandlerTask;

        public UseAllFeaturesModelHandlerBase(Looper aLooper, BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);

            // 登録済みの時計なら再接続、未登録なら新規接続のタスクから始める
            if(isRegisteredWatchInfo()) {
                mHandlerTask = new FirstHalfReconnectHandlerTask();
            } else {
                mHandlerTask = new FirstHalfNewConnectHandlerTask();
            }
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        /**
         * Writes the air data for the current kind. The callback records whether the watch setting
         * was updated, then continues.
         */
        public void onReadKindsOfConnection() {
            final BleConfiguration config = getConfiguration();
            config.requestWriteWatchSettingOnAirData(mKindsOfConnection, new BleConfigurationAirDataSequence.ISequenceCallback() {
                @Override
                public void onFinish(boolean aUpdateReturnWatchSetting) {
                    mUpdateReturnWatchSetting = aUpdateReturnWatchSetting;
                    nextReadKindsOfConnection();
                }
            });
        }

        /**
         * Each branch installs the second-half task before issuing its first request, so the reply
         * to that request reaches the new task, not the first-half one.
         */
        private void startSecondHalfTask() {
            // Kind 2 finishes at once with SUCCESS_FINDME and does not change the task.
            if(mKindsOfConnection == 2) {
                // Message 999 is the failure path in these tasks. Removing any queued 999 before
                // finishing keeps it from reaching the handler after settings are done.
                removeMessages(999);    // Timer解除
                setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                finishAllSettings();
                getConfiguration().notifyOnFinishIfNeeded();
                return;
            } else if(mKindsOfConnection == 11) {
                // Kind 11 only installs its task and sends nothing here; it finishes when message
                // 209 arrives.
                mHandlerTask = new SecondHalfFindMeNotParttimeTask();
            } else if(mKindsOfConnection == 6) {
                mHandlerTask = new SecondHalfReconnectSTWHandlerTask();
                getConfiguration().requestReadCwfsSSTWConnectionParameter();
            } else if(mKindsOfConnection == 7) {
                mHandlerTask = new SecondHalfReconnectLocationIndicatorHandlerTask();
                getConfiguration().requestReadCwfsLi();
            } else if(mKindsOfConnection == 8) {
                mHandlerTask = getSecondHalfConnectMissionLogHandlerTask();
                getConfiguration().requestReadCwfsSBLE();
            } else if(mKindsOfConnection == 17) {
                mHandlerTask = new SecondHalfReconnectFishLogHandlerTask();
                getConfiguration().requestTransFishData();
            } else {
                mHandlerTask = getSecondHalfConnectHandlerTask();

                // These kinds start their second half by reading SBLE. Kind 0x80 writes its air
                // data instead.
                if((mKindsOfConnection == 0) || (mKindsOfConnection == 1)
                        || (mKindsOfConnection == 5 ) || (mKindsOfConnection == 9 || (mKindsOfConnection == 10))) {
                    getConfiguration().requestReadCwfsSBLE();
                } else if(mKindsOfConnection == 0x80) {
                    getConfiguration().requestWriteAirData(mKindsOfConnection);
                } else {
                    // Kinds not listed above get no request. Message 6 is posted instead, and it
                    // is handled by the task just installed.
                    sendEmptyMessage(6);
                }
            }
        }

        /**
         * Used for kind 8. By default it matches the general second-half task, and a subclass may
         * override it.
         */
        public IHandlerTask getSecondHalfConnectMissionLogHandlerTask() {
            return  getSecondHalfConnectHandlerTask();
        }

        public abstract IHandlerTask getSecondHalfConnectHandlerTask();


        /**
         * 接続種別の読み出し後の処理.
         * 時計設定が更新された場合はBLEFを読み直し、接続種別が 0x80 なら後半の処理へ進み、
         * それ以外は時計名を書き込む.
         */
        public final void nextReadKindsOfConnection() {
            final BleConfiguration config = getConfiguration();

            // After the air-data sequence reports an updated watch setting, BLEF is read again.
            // The reconnect task's BLEF handler then sees this flag and writes the watch name
            // instead of starting the sequence a second time, which ends the loop.
            if(mUpdateReturnWatchSetting) {
                config.requestReadCwfsBLEF();
                return;
            }

            // Kind 0x80 goes straight to the second half without writing the watch name.
            if(mKindsOfConnection == 0x80) {
                startSecondHalfTask();
            } else {
                config.requestWriteCwfsWn(config.getWatchInfo().getName());
            }
        }

        // ===============================================================================
        //    *** 処理 初回接続時および再接続 ***
        // ===============================================================================
        @Override
        public final void onHandleMessage(int aWhat, Object aObj) {
            // Every message goes to whichever task is current, and startSecondHalfTask swaps that
            // task mid-flow. The field is volatile so a swap made on one thread is seen by the
            // next dispatch on another.
            mHandlerTask.onHandleMessage(aWhat, aObj);
        }

    // --------------------------------------------------------------------------------
    // 再接続時の前半の処理
    // --------------------------------------------------------------------------------
    public class FirstHalfReconnectHandlerTask implements IHandlerTask {

            private FirstHalfReconnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "FirstHalfReconnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration config = getConfiguration();
                switch (aWhat) {
                    case 2: {
                        // The sleep blocks this handler's thread for 2000 ms, so no other message
                        // is handled meanwhile.
                        if(isWaitOnFirstWrite()) {
                            SystemClock.sleep(2000);
                        }
                        mCheckWaitForConnectionTask.run();
                    } break;

                    case 18: {  // Read BLEF
                        if(!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        } else {
                            // The kind is also stored on the configuration so it is available
                            // outside this handler.
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) aObj);
                            config.setWfsBlefKindsOfConnection(mKindsOfConnection);
                            GattClientService.ConnectingContinueResult result = getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection);
                            // FAILED ends the connection with MISMATCH_KINDS_OF_CONNECTION.
                            // ONLY_TIME_ADJUST continues, but marks that the connection must be
                            // dropped when the current time is written.
                            if(result == GattClientService.ConnectingContinueResult.FAILED) {
                                Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection);
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                                sendEmptyMessage(999);
                                return;
                            } else if(result == GattClientService.ConnectingContinueResult.ONLY_TIME_ADJUST) {
                                mIsNeedDisconnectOnWriteCurrentTime = true;
                            }
                        }
                        // True only on the BLEF read that follows an updated watch setting. The
                        // air-data sequence is then skipped and the flow goes on to the name
                        // write.
                        if(mUpdateReturnWatchSetting) {
                            config.requestWriteCwfsWn(config.getWatchInfo().getName());
                        } else {
                            onReadKindsOfConnection();
                        }
                    } break;

                    case 24: {
                        startSecondHalfTask();
                    } break;

                    case 25: {
                        if(!(aObj instanceof Boolean)) {
                            sendEmptyMessage(999);
                        } else if((boolean) aObj){
                            config.requestReadCwfsBLEF();
                        } else {
                            // AIが一致しない場合は時計情報を削除して失敗とする
                            getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection(getConnectWatchClient().getDevice());
                            config.deleteWatchInfo();
                            setFailureCause(BleConfiguration.FailureCause.MISMATCH_AI);
                            sendEmptyMessage(999);
                        }
                    } break;

                    case 27: {  // TPS TPL
                        postDelayed(mCheckWaitForConnectionTask, 3000);
                    } break;

                    case 39: {
                        getConfiguration().requestWriteCwfsMafCcc(true);
                    } break;
                    case 40: {
                        config.requestReadCwfsAi();
                    } break;
                } // switch
            }
        }

        // --------------------------------------------------------------------------------
        // 新規接続時の前半の処理
        // --------------------------------------------------------------------------------
        public class FirstHalfNewConnectHandlerTask implements IHandlerTask {
            private String mReadWatchName = null;

            private FirstHalfNewConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "FirstHalfNewConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration config = getConfiguration();
                switch (aWhat) {
                    case 2: {
                        if(isWaitOnFirstWrite()) {
                            SystemClock.sleep(2000);
                        }
                        mCheckWaitForConnectionTask.run();
                    } break;

                    case 18: {  // Read BLEF
                        if(!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        } else {
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) aObj);
                            config.setWfsBlefKindsOfConnection(mKindsOfConnection);
                            if(getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection) == GattClientService.ConnectingContinueResult.FAILED) {
                                Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection);
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                                sendEmptyMessage(999);
                                return;
                            } else if((mKindsOfConnection != 0 && mKindsOfConnection != 1 && mKindsOfConnection != 9 && mKindsOfConnection != 10)) {
                                // 新規接続で許可されない接続種別
                                Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                                sendEmptyMessage(999);
                                return;
                            }

                            ConnectWatchClient client = getConnectWatchClient();
                            CasioLibUtil.DeviceType type = client.getDeviceType();
                            // Without a device type the pairing requirement is unknown, so the
                            // connection fails.
                            if(type == null) {
                                Log.e(Log.Tag.BLUETOOTH, "FirstHalfNewConnectHandlerTask#onHandleMessage() deviceType=null");
                                sendEmptyMessage(999);
                                return;
                            } else if(type.isSmpPairing()) {
                                // ペアリング済みなら次へ進み、未ペアリングならペアリングを実行する
                                boolean isBinded = client.isBonded();
                                Log.d(Log.Tag.BLUETOOTH, "FirstHalfNewConnectHandlerTask#onHandleMessage() isBonded()=" + isBinded);
                                if(isBinded) {
                                    sendEmptyMessage(62);
                                } else {
                                    // Pairing実行
                                    client.createBond();
                                }
                                return;
                            }
                        }
                        // Set on both the non-SMP path and the bonded path (message 62), so both
                        // reset the analytics data before the AI write.
                        mIsNeedResetGoogleAnalyticsData = true;
                        config.requestWriteCwfsAi();
                    } break;

                    case 23: {  // WN
                        if(!(aObj instanceof String)) {
                            sendEmptyMessage(999);
                        } else {
                            // The name read from the watch is held until message 26. There it
                            // replaces the stored name. If no name was read, the existing name is
                            // kept.
                            mReadWatchName = (String) aObj;
                            config.requestReadCwfsBLEF();
                        }
                    } break;

                    case 26: {
                        WatchInfo watchInfo = config.getWatchInfo();
                        if(mReadWatchName != null) {
                            // 時計から読み出した名前を設定する
                            watchInfo.setName(mReadWatchName);
                        }
                        // Part-time-link, always-connect devices are not saved here.
                        if(!getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                            getGattClientService().saveWatchInfo(watchInfo);
                        }

                        startSecondHalfTask();
                    } break;

                    case 27: {  // TPS TPL
                        postDelayed(mCheckWaitForConnectionTask, 3000);
                    } break;

                    case 39: {
                        config.requestWriteCwfsMafCcc(true);
                    } break;
                    case 40: {
                        config.requestReadCwfsWn();
                    } break;
                    case 61: {
                        sendEmptyMessage(999);
                    } break;
                    case 62: { // ペアリング済み
                        mIsNeedResetGoogleAnalyticsData = true;
                        config.requestWriteCwfsAi();
                    } break;
                } // switch
            }
        }
    // -----------------------------------------------------------------------------------------
        public class SecondHalfReconnectSTWHandlerTask implements IHandlerTask {
            private SecondHalfReconnectSTWHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfReconnectSTWHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration config = getConfiguration();
                switch (aWhat) {
                case 47: {
                    removeMessages(999);    // Timer解除
                    finishAllSettings();
                    getConfiguration().notifyOnFinishIfNeeded();
                } break;
                case 48: {  // SSTWコネクションパラメータ
                    if(!(aObj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }

                    // The same bytes are stored in the configuration and then written back to the
                    // watch as read.
                    byte[] requestSstw = (byte[]) aObj;
                    config.updateCwfsSTWConnectionParameter(requestSstw);

                    // Write SSTWコネクションパラメータ
                    config.requestWriteCwfsSSTWConnectionParameter(requestSstw);
                } break;
                case 49: {
                    // Read STW Control
                    config.requestReadCwfsSTWControl();
                } break;
                } // switch
            }
        }
        // -----------------------------------------------------------------------------------------
        public class SecondHalfReconnectLocationIndicatorHandlerTask implements IHandlerTask, LocationAndHeightServer.IReceiveLocationIndicatorCommandListener {

            private final LocationAndHeightServer mLocationAndHeightServer;

            public SecondHalfReconnectLocationIndicatorHandlerTask() {
                mLocationAndHeightServer = getConnectWatchClient().getLocationAndHeightServer();
                // The listener is registered when the task is created and removed when message 42
                // arrives.
                mLocationAndHeightServer.addReceiveLocationIndicatorCommandListener(this);
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfReconnectLocationIndicatorHandlerTask#onHandleMessage() aWhat=" + aWhat);

                switch (aWhat) {
                    case 41: {
                        if(!(aObj instanceof Integer)) {
                            sendEmptyMessage(999);
                            return;
                        }
                    } break;
                    case 42: {
                        // LIコマンドの受信登録を解除
                        if(mLocationAndHeightServer != null) {
                            mLocationAndHeightServer.removeReceiveLocationIndicatorCommandListener(this);
                        }

                        removeMessages(999);    // Timer解除
                        finishAllSettings();
                        getConfiguration().notifyOnFinishIfNeeded();
                    } break;
                }
            }

            @Override
            public void onReceiveLocationIndicatorCommand(int aCommand) {
                // Only command 0 changes the stored kind, and it sets it to -2, which differs from
                // the unread value -1.
                if(aCommand == 0) {
                    getConfiguration().setWfsBlefKindsOfConnection(-2);
                }
            }
        }
        // -----------------------------------------------------------------------------------------
        public class SecondHalfFindMeNotParttimeTask implements IHandlerTask {
            private SecondHalfFindMeNotParttimeTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfFindMeNotParttimeTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration config = getConfiguration();
                switch (aWhat) {
                case 209: {
                    removeMessages(999);    // Timer解除
                    finishAllSettings();
                    config.notifyOnFinishIfNeeded();
                } break;
                } // switch
            }
        }

        // -----------------------------------------------------------------------------------------
        public class SecondHalfReconnectFishLogHandlerTask implements IHandlerTask {
            private SecondHalfReconnectFishLogHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfReconnectFishLogHandlerTask#onHandleMessage() aWhat=" + aWhat);

                switch (aWhat) {
                case 301: {  // Fishデータ転送
                    removeMessages(999);    // Timer解除
                    finishAllSettings();
                    getConfiguration().notifyOnFinishIfNeeded();
                } break;
                } // switch
            }
        }
    }
}
