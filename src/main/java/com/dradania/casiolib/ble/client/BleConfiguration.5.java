package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Message;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

/**
 * Runs single configuration steps against the connected watch. Each step reports back only through
 * mHandler: its own message code when it is done, or 999 when it fails or its response times out.
 */
public class BleConfiguration {

    /**
     * Delay before the 999 timeout message is delivered when a write step gets no response.
     */
    private static final long TIMEOUT_TIME;

    /** 各種設定を行う際に利用するHandlerオブジェクト */
    private ConfigurationHandlerBase mHandler;

    /** ConnectWatchClient のインスタンス */
    private final ConnectWatchClient mConnectWatchClient;

    /** GattClientService のオブジェクト参照 */
    private final GattClientService mGattClientService;

    /** デバイス種別 */
    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * ログ・ポイントメモリ転送要求命令を送信します。
     * ログを獲得できた後、引数によっては日時情報を更新します。
     *
     * @param aForce true の場合、自動更新の設定を無視して実行する
     */
    public void requestTransLogAndPointMemoryData(final boolean aForce) {
        Log.d(Tag.BLUETOOTH, "configuration - requestTransLogAndPointMemoryData() start. force=" + aForce);
        // A forced request skips both the setting check and the once-per-day check.
        if (!aForce) {
            // ログ・ポイントメモリ自動獲得設定が無効なら無視
            if (!CasioLibPrefs.isWatchDataLogAutoTransmitEnabled(mGattClientService)) {
                Log.d(Tag.BLUETOOTH, "cancel requestTransLogAndPointMemoryData, setting is disable.");
                // Message 105 is sent on a skip as well as on finish, so the sequence continues
                // either way.
                this.mHandler.sendEmptyMessage(105);
                return;
            }

            // 自動要求なら、前回の自動取得日が今日でなければ取得する
            final WatchInfo w = this.getWatchInfo();
            final long previousTime = w.getTime(WatchInfo.TimeDataType.GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO);
            // Automatic requests run at most once per calendar day, judged from the time stored by
            // the last successful automatic run.
            final boolean todaySync = isToday(previousTime);
            if (todaySync) {
                Log.d(Tag.BLUETOOTH, "cancel requestTransLogAndPointMemoryData, requested on same day.");
                this.mHandler.sendEmptyMessage(105);
                return;
            }
        }
        final WatchDataForLogReceiver watchDataForLogReceiver = new WatchDataForLogReceiver(mGattClientService, this.mConnectWatchClient,
                new WatchDataForLogReceiver.IOnFinishListener() {
                    @Override
                    public void onFinish(final boolean aSuccess) {
                        Log.d(Tag.BLUETOOTH, "configuration - requestWriteConfigParameter() finish. success=" + aSuccess);
                        // Only a successful automatic run updates the stored time. A forced or
                        // failed run leaves it unchanged, so it does not block that day's
                        // automatic request.
                        if (aSuccess && !aForce) {
                            // 成功 && 自動要求なら、日時情報の更新
                            final WatchInfo w = getWatchInfo();
                            // アプリ側の時間で更新する
                            w.setTime(WatchInfo.TimeDataType.GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO, TimeCorrectInfo.getInstance().currentTimeMillis());
                            // The changed WatchInfo is stored only through the service; setTime
                            // alone does not persist it.
                            getGattClientService2(BleConfiguration.this).updateWatchInfo(w);
                        }
                        getHandler(BleConfiguration.this).sendEmptyMessage(105);
                    }
                }, true);
        watchDataForLogReceiver.loadLogAndPointMemory();
    }

    /**
     * スプリットタイムデータ受信サーバを起動し、時計からスプリットデータを転送要求します。
     *
     * @param tType スプリットデータ転送種類
     */
    public void requestTransSplitData(final ConvoyDataReceiveServer.DataType tType) {
        Log.d(Tag.BLUETOOTH, "configuration - requestTransSplitData() dataType=" + tType);

        final ConvoyDataReceiveServer server = this.mConnectWatchClient.getConvoyDataReceiveServer();
        // Without the receive server the step is skipped by sending 213 with no result object.
        if (server == null) {
            Log.d(Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            this.mHandler.sendEmptyMessage(213);
            return;
        }

        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishSplitDataTrans(final String result) {
                // The listener removes itself on the first finish, so a later transfer does not
                // call back into this request.
                server.removeListener(this);

                // The transfer result string travels to the handler as the object of message 213.
                final Message m = getHandler(BleConfiguration.this).obtainMessage(213, result);
                getHandler(BleConfiguration.this).sendMessage(m);
            }
        });

        server.startDataTransfer(tType, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * エアデータの更新を行います。
     *
     * @param currentMode 接続の種類
     */
    public void requestWriteAirData(final int currentMode) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteAirData() kindsOfConnection=" + currentMode);
        final BleConfigurationAirDataSequence impl = new BleConfigurationAirDataSequence(mGattClientService, this.mConnectWatchClient, this.mDeviceType, currentMode,
                new BleConfigurationAirDataSequence.ISequenceCallback() {
                    @Override
                    public void onFinish(boolean success) {
                        // 成功フラグは無視して、次の処理を呼び出す
                        getHandler(BleConfiguration.this).sendEmptyMessage(108);
                    }
                });
        // Message 108 is sent whatever the outcome of the sequence.
        impl.updateAirData();
    }

    /**
     * CASIO Alert Notification Service の Control Pointディスクリプタへの書き込み
     *
     * @param enable trueなら有効化(Indication)
     */
    public void requestWriteCansAncpCcc(final boolean enable) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCansAncpCcc() enable=" + enable);
        final RemoteCasioAlertNotificationService service = this.mConnectWatchClient.getCasioAlertNotificationService();
        // Without the service the step is skipped with its own code 9, not failed with 999.
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Alert Notification Service.");
            this.mHandler.sendEmptyMessage(9);
            return;
        }

        final RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener listener = new RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener() {
            @Override
            public void onWriteAlertNotificationControlPointCcc(final int aStatus, final boolean aIsDone) {
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                // A bad status fails the step only when aIsDone is true. A bad status with aIsDone
                // false still falls through to message 9.
                if (aStatus != BluetoothGatt.GATT_SUCCESS && aIsDone) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCansAncpCcc()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                    return;
                }

                getHandler(BleConfiguration.this).sendEmptyMessage(9);
            }
        };
        service.addListener(listener);

        service.writeEnabledAlertNotificationControlPointIndication(enable);
        // The response may already have queued message 9 while the write was being issued, so the
        // 999 timeout is armed only when it has not. The listener removes a pending 999 when the
        // response comes.
        if (!this.mHandler.hasMessages(9)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * 現在時刻を書き込みます。
     */
    public void requestWriteCctsCt() {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCctsCt()");
        final RemoteCasioCurrentTimeService service = this.mConnectWatchClient.getCasioCurrentTimeService();
        // A missing service or a missing configuration server both skip the step by sending 200.
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            this.mHandler.sendEmptyMessage(200);
            return;
        }

        final BleConfigurationServer bleConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
        if (bleConfigurationServer == null) {
            Log.d(Tag.BLUETOOTH, "not found BleConfigurationServer.");
            this.mHandler.sendEmptyMessage(200);
            return;
        }

        final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener listener = new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
            @Override
            public void onWriteCurrentTime(final int aStatus, final boolean aIsDone) {
                Log.d(Tag.BLUETOOTH, "WAC-11630 RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener.onWriteCurrentTime() aStatus="
                        + aStatus);
                // For either status, this callback only removes the listener and the pending 999.
                // It sends no completion message to mHandler.
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
                }
            }

            @Override
            public void onWriteLocalTimeInformation(final int aStatus) {
                // ここにくる想定はない
            }
        };
        service.addListener(listener);

        bleConfigurationServer.requestWriteCctsCt();
        // As in the other write steps, the 999 timeout is armed only if message 200 is not already
        // queued.
        if (!this.mHandler.hasMessages(200)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * 現在時刻を書き込みます。<br>
     * 応答が来なければ、1秒後に書き込み完了として扱います。
     */
    public void requestWriteCctsCtNoWaitResponse() {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCctsCtNoWaitResponse()");
        final RemoteCasioCurrentTimeService service = this.mConnectWatchClient.getCasioCurrentTimeService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            this.mHandler.sendEmptyMessage(200);
            return;
        }

        final BleConfigurationServer bleConfigurationServer = mConnectWatchClient.getBleConfigurationServer();
        if (bleConfigurationServer == null) {
            Log.d(Tag.BLUETOOTH, "not found BleConfigurationServer.");
            this.mHandler.sendEmptyMessage(200);
            return;
        }

        // 応答が来なければ1秒後に書き込み完了として次の処理に移行する
        final WriteCctsCtNoWaitResponseCallbackTask task = new WriteCctsCtNoWaitResponseCallbackTask() {
            @Override
            public void onWriteCurrentTime(final int aStatus, final boolean aIsDone) {
                Log.d(Tag.BLUETOOTH,
                        "WAC-11630 BleConfiguration.WriteCctsCtNoWaitResponseCallbackTask#onWriteCurrentTime() aStatus=" + aStatus);
                service.removeListener(this);
                // A real response arrived, so the pending fallback run is cancelled. This works
                // because this same object was posted to mHandler.
                getHandler(BleConfiguration.this).removeCallbacks(this);
            }

            @Override
            public void onWriteLocalTimeInformation(final int aStatus) {
                // ここにくる想定はない
            }

            @Override
            public void run() {
                // Fallback path, taken when no write response arrived within the delay. The
                // listener is removed first, so a late response cannot run this object's callback
                // afterwards.
                service.removeListener(this);

                final BluetoothGattWrapper gatt = getConnectWatchClient2(BleConfiguration.this).getBluetoothGatt();
                if (gatt != null) {
                    gatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC);
                }

                // Reports the write as successful and done to the shared current-time listener, so
                // the sequence moves on as if the watch had answered.
                getCasioCurrentTimeServiceListener(BleConfiguration.this).onWriteCurrentTime(BluetoothGatt.GATT_SUCCESS, true);
            }
        };

        service.addListener(task);

        bleConfigurationServer.requestWriteCctsCt();
        if (!this.mHandler.hasMessages(200)) {
            // The fallback is posted only if message 200 is not already queued. After 1000 ms
            // without a response, the write counts as complete.
            this.mHandler.postDelayed(task, 1000);
        }
    }

    /**
     * Local Time Informationの設定を書き込みます。
     */
    public void requestWriteCctsLti() {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");
        final RemoteCasioCurrentTimeService service = this.mConnectWatchClient.getCasioCurrentTimeService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            this.mHandler.sendEmptyMessage(17);
            return;
        }

        // Only the Local Time Information response ends this step. Current-time responses are
        // ignored and leave this listener registered.
        final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener listener = new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
            @Override
            public void onWriteCurrentTime(final int aStatus, final boolean aIsDone) {
                // 何もしない
            }

            @Override
            public void onWriteLocalTimeInformation(final int aStatus) {
                service.removeListener(this);

                getHandler(BleConfiguration.this).removeMessages(999);

                // Here any non-success status fails the step; there is no aIsDone check.
                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    getHandler(BleConfiguration.this).sendEmptyMessage(17);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCctsLti()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        };
        service.addListener(listener);

        service.writeLocalTimeInformation();
        // The timeout is armed only when message 17 was not already queued during the write.
        if (!this.mHandler.hasMessages(17)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * CASIO Immediate Alert Service の Alert Levelのnotificationディスクリプタへの書き込み
     *
     * @param enable trueなら有効化(Notification)
     */
    public void requestWriteCiasAlCcc(final boolean enable) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCiasAlCcc() enable=" + enable);
        final RemoteCasioImmediateAlertService service = this.mConnectWatchClient.getCasioImmediateAlertService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Find Me Service.");
            this.mHandler.sendEmptyMessage(8);
            return;
        }

        final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener listener = new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {
            @Override
            public void onChangedAlertLevel(final BleConstants.AlertLevel aLevel) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteAlertLevelCcc(final int aStatus, final boolean aIsDone) {
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                // As with the alert notification write, only a bad status with aIsDone true fails;
                // otherwise message 8 follows.
                if (aStatus != BluetoothGatt.GATT_SUCCESS && aIsDone) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                    return;
                }

                getHandler(BleConfiguration.this).sendEmptyMessage(8);
            }
        };
        service.addListener(listener);

        service.writeEnabledAlertLevelNotification(enable);
        // The timeout is armed only when message 8 was not already queued during the write.
        if (!this.mHandler.hasMessages(8)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * コンフィグレーションパラメータの書き込み処理を呼び出します。
     */
    public void requestWriteConfigParameter() {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteConfigParameter()");
        // Message 303 follows whether or not the convoy data was written.
        ConfigParameterWriter.write(mGattClientService, mConnectWatchClient, new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
            @Override
            public void onWriteConvoyData(final boolean aIsWritten) {
                // 成功フラグは無視して、次の処理を呼び出す
                getHandler(BleConfiguration.this).sendEmptyMessage(303);
            }
        });
    }

    /**
     * CASIO Phone Alert Status Service の Ringer Control Pointディスクリプタへの書き込み
     *
     * @param enable trueなら有効化(Notification)
     */
    public void requestWriteCpassRcpCcc(final boolean enable) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCpassRcpCcc() enable=" + enable);
        final RemoteCasioPhoneAlertStatusService service = this.mConnectWatchClient.getCasioPhoneAlertStatusService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Phone Alert Status Service.");
            this.mHandler.sendEmptyMessage(10);
            return;
        }

        final RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener listener = new RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener() {
            @Override
            public void onChangedRingerControlPoint(final byte aValue) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteRingerControlPointCcc(final int aStatus, final boolean aIsDone) {
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                // Failure needs both a bad status and aIsDone; otherwise message 10 follows.
                if (aStatus != BluetoothGatt.GATT_SUCCESS && aIsDone) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCpassRcpCcc()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                    return;
                }

                getHandler(BleConfiguration.this).sendEmptyMessage(10);
            }
        };
        service.addListener(listener);

        service.writeEnabledRingerControlPointNotification(enable);
        // The timeout is armed only when message 10 was not already queued during the write.
        if (!this.mHandler.hasMessages(10)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Current Time Manager を読み込み、時刻合わせの結果を待ちます。
     *
     * @param aUpdateSetTimeOnCannotUpdate 時刻合わせ不可だった場合に、最終時刻設定日時を更新するかどうか<br>
     * false = 更新しない<br>
     * true = 更新する
     */
    public void requestWriteCurrentTimeManagerTimeUpdate(final boolean aUpdateSetTimeOnCannotUpdate) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCurrentTimeManagerTimeUpdate()");
        final RemoteCasioWatchFeaturesService service = this.mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            this.mHandler.sendEmptyMessage(203);
            return;
        }

        final TimeAdjustmentServerForAlwaysConnect server = this.mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
        if (server == null) {
            Log.d(Tag.BLUETOOTH, "not found TimeAdjustmentServerForAlwaysConnect.");
            // A missing service skips the step with 203, but a missing time adjustment server
            // fails it with 999.
            this.mHandler.sendEmptyMessage(999);
            return;
        }

        final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadCurrentTimeManager(final int aStatus, final byte aCurrent) {
                Log.d(Tag.BLUETOOTH, "onReadCurrentTimeManager command=" + aCurrent);
                service.removeListener(this);
                // The read only reports failure here. On success, completion comes from the update
                // listener through 203. This method arms no 999 timeout.
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCurrentTimeManagerTimeUpdate()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                    return;
                }
            }
        };

        final TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener updateTimeListener = new TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener() {

            @Override
            public void onUpdateTime(final boolean aIsTimeout, final UpdateTimeResult aResult) {
                // Timeout callbacks are ignored and the listener stays registered, so only a final
                // result ends this step.
                if (aIsTimeout) {
                    return;
                }
                Log.d(Tag.BLUETOOTH, "requestWriteCurrentTimeManagerTimeUpdate() onUpdateTime result=" + aResult +
                        ", updateSetTimeOnCannotUpdate=" + aUpdateSetTimeOnCannotUpdate);
                server.removeOnUpdateTimeListener(this);
                // With the flag set, a CANNOT_UPDATE result still records the latest set-time,
                // taken from the corrected app-side clock.
                if (aUpdateSetTimeOnCannotUpdate &&
                        aResult == UpdateTimeResult.CANNOT_UPDATE) {
                    // 時刻合わせ試行の結果、時刻合わせ不可だった場合の処理
                    final WatchInfo w = getWatchInfo();
                    w.setTime(WatchInfo.TimeDataType.SET_TIME_LATEST, TimeCorrectInfo.getInstance().currentTimeMillis());
                    getGattClientService2(BleConfiguration.this).updateWatchInfo(w);
                }

                // SUCCESS and CANNOT_UPDATE both complete the step with 203. Any other result
                // sends 999.
                if (aResult != UpdateTimeResult.SUCCESS &&
                        aResult != UpdateTimeResult.CANNOT_UPDATE) {
                    // 成功・時刻合わせ不可以外は失敗扱い
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCurrentTimeManagerTimeUpdate()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                    return;
                }

                getHandler(BleConfiguration.this).sendEmptyMessage(203);
            }

            @Override
            public void onModifiedWatchStatus(final boolean aChanged, final boolean aConnectionRequired) {
                // 何もしない
            }

            @Override
            public void onReadWatchConditionAfterUpdateTime() {
                // 何もしない
            }
        };

        // Both listeners are registered before the read, so neither the read result nor the update
        // result can arrive unheard.
        server.addOnUpdateTimeListener(updateTimeListener);
        service.addListener(listener);

        service.readCasioCurrentTimeManager();
        this.mHandler.hasMessages(203);
    }

    /**
     * CASIO Virtual Server Service の CASIO_A_NOT_COMPLETE_SETTING_NOTIFY ディスクリプタへの書き込み
     *
     * @param enable trueなら有効化(Notification)
     */
    public void requestWriteCvssANotComSetNotCcc(final boolean enable) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCvssANotComSetNotCcc() enable=" + enable);
        final RemoteCasioVirtualServerService service = this.mConnectWatchClient.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            this.mHandler.sendEmptyMessage(14);
            return;
        }

        // This listener reacts only to the complete-setting CCC write; the other callbacks are
        // ignored and leave it registered.
        final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener listener = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onChangedCasioANotWReqNot(final int aStatus, final byte aValue) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioVirtualServerFeature(final int aStatus) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioANotWReqNotCcc(final int aStatus, final boolean aIsDone) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioANotComSetNotCcc(final int aStatus, final boolean aIsDone) {
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                // Failure needs both a bad status and aIsDone; otherwise message 14 follows.
                if (aStatus != BluetoothGatt.GATT_SUCCESS && aIsDone) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotComSetNotCcc()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                    return;
                }

                getHandler(BleConfiguration.this).sendEmptyMessage(14);
            }
        };
        service.addListener(listener);

        service.writeEnabledCasioANotComSetNotNotification(enable);
        if (!this.mHandler.hasMessages(14)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * CASIO Virtual Server Service の CASIO_A_NOT_WATCH_REQUEST_NOTIFICATION ディスクリプタへの書き込み
     *
     * @param enable trueなら有効化(Notification)
     */
    public void requestWriteCvssANotWReqNotCcc(final boolean enable) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCvssANotWReqNotCcc() enable=" + enable);
        final RemoteCasioVirtualServerService service = this.mConnectWatchClient.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            this.mHandler.sendEmptyMessage(13);
            return;
        }

        // This listener reacts only to the watch-request CCC write; the other callbacks are
        // ignored and leave it registered.
        final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener listener = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onChangedCasioANotWReqNot(final int aStatus, final byte aValue) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioVirtualServerFeature(final int aStatus) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioANotComSetNotCcc(final int aStatus, final boolean aIsDone) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioANotWReqNotCcc(final int aStatus, final boolean aIsDone) {
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                // Failure needs both a bad status and aIsDone; otherwise message 13 follows.
                if (aStatus != BluetoothGatt.GATT_SUCCESS && aIsDone) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotWReqNotCcc()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                    return;
                }

                getHandler(BleConfiguration.this).sendEmptyMessage(13);
            }
        };
        service.addListener(listener);

        service.writeEnabledCasioANotWReqNotNotification(enable);
        if (!this.mHandler.hasMessages(13)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * CASIO Virtual Server Service の Virtual Server Featureへの書き込み
     */
    public void requestWriteCvssCvsf() {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");
        final RemoteCasioVirtualServerService service = this.mConnectWatchClient.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            this.mHandler.sendEmptyMessage(16);
            return;
        }

        final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener listener = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onChangedCasioANotWReqNot(final int aStatus, final byte aValue) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioANotComSetNotCcc(final int aStatus, final boolean aIsDone) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioANotWReqNotCcc(final int aStatus, final boolean aIsDone) {
                // 受け取る予定なし
            }

            @Override
            public void onWriteCasioVirtualServerFeature(final int aStatus) {
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);
                // Here any non-success status fails the step; there is no aIsDone check.
                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    getHandler(BleConfiguration.this).sendEmptyMessage(16);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCvssCvsf()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }
            }
        };
        service.addListener(listener);

        service.writeCasioVirtualServerFeature();
        // The timeout is armed only when message 16 was not already queued during the write.
        if (!this.mHandler.hasMessages(16)) {
            this.mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * One object acts as both the service listener and the Runnable posted to mHandler. This lets
     * the response callback cancel the fallback with removeCallbacks(this).
     */
    public interface WriteCctsCtNoWaitResponseCallbackTask extends
            RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener, Runnable {
    }

}
