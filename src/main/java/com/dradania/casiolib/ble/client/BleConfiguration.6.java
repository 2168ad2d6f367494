package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;

/**
 * Casio Watch に対する BLE の configuration<br>
 * 時刻や日付にかかわる情報の設定、制御情報の設定、ユーザ指定設定を行う。<br>
 * 各コマンドの実行は非同期処理で行われる。
 */
public class BleConfiguration {
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final CasioLibUtil.DeviceType mDeviceType;
    /**
     * All results reach callers as messages on this handler. Each request has its own completion
     * code, and 999 is the shared code for failure and timeout. Because the timeout code is
     * shared, any completion that removes 999 also cancels a timeout armed by another request
     * still in flight.
     */
    private ConfigurationHandlerBase mHandler;
    /**
     * タイムアウトのタイミング
     */
    private static final long TIMEOUT_TIME;

    /**
     * ADV_CFG_MNGの設定
     *
     * @param value 書き込む値
     */
    public void requestWriteCwfsAdvertiseParameterManager(byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAdvertiseParameterManager() "
                + "value=" + Arrays.toString(value));

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            // A missing service is reported with the same code as a completed write. Callers
            // cannot tell the two apart.
            mHandler.sendEmptyMessage(56);
            return;
        }

        // リスナを登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase()  {
            @Override
            public void onWriteAdvertiseParameterManager(final int status) {
                // リスナを削除
                service.removeListener(this);
                // The pending timeout is cancelled before any result is posted. Otherwise it could
                // still deliver 999 after completion.
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == 0) {
                    // The watch info cache is refreshed before 56 is posted, so handlers of 56
                    // already see the new remote values. This happens only on success.
                    getWatchInfo().setRemoteValueCache(getConnectWatchClient2(BleConfiguration.this).getRemoteValueCache());
                    // サービスの監視をする為のイベントリスナに通知する
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(56);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAdvertiseParameterManager()");
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeCasioAdvertiseParameterManager(value);

        // The timeout is armed only if the completion message is not already queued, for example
        // when the callback ran during the write call. Otherwise a late 999 would follow a success
        // that was already reported.
        if (!mHandler.hasMessages(
                56)) {
            mHandler.sendEmptyMessageDelayed(
                    999, TIMEOUT_TIME);
        }
    }

    /**
     * All Features の通知指示 (CCC) の設定
     *
     * @param enable true;有効
     */
    public void requestWriteCwfsAfCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAfCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(39);
            return;
        }

        // Listenerを登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            // The listener removes itself on the first callback, so each request handles exactly
            // one result.
            @Override
            public void onWriteAllFeaturesCcc(final int status) {
                // リスナを削除
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);

                if (status == 0) {
                    // サービスの監視をする為のイベントリスナに通知する
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(39);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAfCcc()");
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(999);
                }
            }
        });
        final int state;
        // From API 31, reading the bond state needs BLUETOOTH_CONNECT. Without that permission the
        // device is treated as BOND_NONE.
        if (Build.VERSION.SDK_INT >= 31) {
            if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                state = BluetoothDevice.BOND_NONE;
            } else {
                state = mConnectWatchClient.getDevice().getBondState();
            }
        } else {
            state = mConnectWatchClient.getDevice().getBondState();
        }
        // On Android 12 and later, with Nordic firmware devices, the notification CCC is written
        // only when the device is bonded. If the write is skipped, no write result arrives, and
        // the armed 999 timeout is what ends the request.
        if (isMoreThanAndroid12() &&
                service.getDeviceType().isUseNordicBleFirmAirData()) {
            if (isBonded(state)) {
                // The value of enable is passed on unchanged. Whether to write is decided only by
                // the bond state and the device type.
                service.writeEnabledAllFeaturesNotification(enable);
            }
        } else {
            service.writeEnabledAllFeaturesNotification(enable);
        }

        if (!mHandler.hasMessages(
                39)) {
            mHandler.sendEmptyMessageDelayed(
                    999, TIMEOUT_TIME);
        }
    }

    /**
     * Writes the app information characteristic. The result is reported as 26 or 999.
     */
    public void requestWriteCwfsAi() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAi()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(26);
            return;
        }

        // Listenerを登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteAppInformation(final int status) {
                // リスナを削除
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);

                if (status == 0) {
                    // サービスの監視をする為のイベントリスナに通知する
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(26);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAi()");
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeCasioAppInformation();

        if (!mHandler.hasMessages(
                26)) {
            mHandler.sendEmptyMessageDelayed(
                    999, TIMEOUT_TIME);
        }
    }

    /**
     * Destination of Key Commander の設定
     *
     * @param key 転送先
     * @return CASIO Watch Features Service が無い場合は false
     */
    public boolean requestWriteCwfsCdkc(String key) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWtiteCwfsCdkc()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(
                    21);
            // False only when the service is missing. True means the write was started, not that
            // it succeeded. The outcome arrives later as 21 or 999.
            return false;
        }

        // Listenerの登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDestinationOfKeyCommander(final int status, final boolean enabled) {
                // リスナを削除
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);

                // When the callback reports indication as disabled, the request counts as complete
                // whatever the status. A non-zero status is a failure only while enabled.
                if (status == 0 || !enabled) {
                    // サービスの監視をする為のイベントリスナに通知する
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(
                                    21);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(999);
                }
            }
        });

        // The second argument is always false here.
        service.writeCasioDestinationOfKeyCommander(key, false);

        if (!mHandler.hasMessages(
                21)) {
            mHandler.sendEmptyMessageDelayed(
                    999, TIMEOUT_TIME);
        }
        return true;
    }

    /**
     * Destination of Key Commander の通知指示 (CCC) の設定
     *
     * @param enable true;有効
     */
    public void requestWriteCwfsCdkcCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsCdkcCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(
                    22);
            return;
        }

        // Listenerの登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDestinationOfKeyCommanderCcc(
                    final int status, final boolean enabled) {
                // リスナを削除
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(999);

                // As with the key commander write, a disabled indication completes with 22 even on
                // a non-zero status.
                if (status == 0 || !enabled) {
                    // サービスの監視をする為のイベントリスナに通知する
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(
                                    22);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkcCcc()");
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeEnabledCasioDestinationOfKeyCommanderIndication(enable);

        if (!mHandler.hasMessages(
                22)) {
            mHandler.sendEmptyMessageDelayed(
                    999, TIMEOUT_TIME);
        }
    }

    /**
     * Writes the connection parameter manager value. On success the remote value cache is copied
     * into the watch info before 54 is posted.
     */
    public void requestWriteCwfsConnectionParameterManager(byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsConnectionParameterManager()"
                + " value=" + Arrays.toString(value));

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(
                    54);
            return;
        }

        // Listenerの登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteConnectionParameterManager(int status) {
                // リスナを削除
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(
                        999);

                if (status == 0) {
                    // The cache is copied before 54 is posted so that handlers see the new values.
                    getWatchInfo().setRemoteValueCache(getConnectWatchClient2(BleConfiguration.this).getRemoteValueCache());
                    // サービスの監視をする為のイベントリスナに通知する
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(
                                    54);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsConnectionParameterManager()");
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeCasioConnectionParameterManager(value);

        if (!mHandler.hasMessages(
                54)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Writes the DST flag value. The result is reported as 31 or 999.
     */
    public void requestWriteCwfsDf(byte[] value) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDf()");

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(
                    31);
            return;
        }

        // Listenerの登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDstFlag(int status) {
                // リスナを削除
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(
                        999);

                if (status == 0) {
                    // サービスの監視をする為のイベントリスナに通知する
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(
                                    31);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDf()");
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(999);
                }
            }
        });
        // The listener is registered before the write so that a result delivered during the write
        // call is not lost.
        service.writeCasioDstFlag(value);

        if (!mHandler.hasMessages(31)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * 指定のDSTフラグの設定(DST_WT_STATE)
     * See {@link DstWatchStateValuesCreator}
     * @param values DST Wt状態
     */
    public void requestWriteCwfsDstWatchStateValues(final DstWatchStateValuesCreator.DstWatchStateValues values) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDstWatchStateValues()");

        // Unlike the other requests, a missing argument or server is reported as failure 999, not
        // as completion.
        if (values == null) {
            Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValues is null.");
            mHandler.sendEmptyMessage(999);
            return;
        }

        BleConfigurationServer service =
                mConnectWatchClient.getBleConfigurationServer();
        if (service == null) {
            Log.w(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
            mHandler.sendEmptyMessage(999);
            return;
        }

        // The current-time DST flag is changed only when the watch DST state is not automatic. The
        // DST-on state is recorded in both cases.
        if (!values.isDstStateHTAuto()) {
            service.setCurrentTimeDst(values.isDstStateHTDstOn());
        }
        service.setDstStateHTDstOn(values.isDstStateHTDstOn());
        // This listener is handed to the values object instead of being added to the service, so
        // it is not removed here.
        values.requestWriteWfs(mConnectWatchClient, new DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener() {
            @Override
            public void onWriteDstWatchStateValues(int status) {
                getHandler(BleConfiguration.this).removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The message object carries the DST-on flag as a Boolean for the handler of
                    // 36.
                    Message msg = getHandler(BleConfiguration.this).obtainMessage(
                            36, values.isDstStateHTDstOn());
                    getHandler(BleConfiguration.this).sendMessage(msg);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDstWatchStateValues()");
                    getHandler(BleConfiguration.this).sendEmptyMessage(999);
                }

            }
        });

        // ここではタイムアウトを設定しない
        mHandler.hasMessages(36);
    }

    /**
     * Writes the current and next leap second and the date of the next update, taken from the DST
     * information in the air data.
     */
    public void requestWriteCwfsLeapSecondInformation() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsLeapSecondInformation()");

        // A null device type does not skip the write. Only a known type without leap second
        // support completes at once with 45.
        if (mDeviceType != null && !mDeviceType.isUseLeapSecond()) {
            // 閏秒が未対応のデバイスの場合は、書き込みを行わずに完了とする
            Log.d(Log.Tag.BLUETOOTH, "setting of leap second is unnecessary on this device.");
            mHandler.sendEmptyMessage(45);
            return;
        }

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(
                    45);
            return;
        }

        // The leap second values are read when the request is made, not when the write completes.
        LeapSecond leapSecond =
                CasioLib.getInstance().getAirData().getDstInfo().getLeapSecond();

        // Listenerの登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteLeapSecondInformation(int status) {
                // リスナを削除
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(
                        999);

                if (status == 0) {
                    // The cache is refreshed before 45 is posted, as in the other parameter
                    // writes.
                    getWatchInfo().setRemoteValueCache(getConnectWatchClient2(BleConfiguration.this).getRemoteValueCache());
                    // サービスの監視をする為のイベントリスナに通知する
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(
                                    45);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsLeapSecondInformation()");
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(999);
                }
            }
        });
        // All five leap second fields are sent in one write. A single callback reports the result
        // for all of them.
        service.writeLeapSecondInformation(
                leapSecond.getCurrentLeapSecond(),
                leapSecond.getNextLeapSecond(),
                leapSecond.getNextUpdateYear(),
                leapSecond.getNextUpdateMonth(),
                leapSecond.getNextUpdateDay());

        if (!mHandler.hasMessages(
                45)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Sets the notification CCC of Multiple All Features.
     */
    public void requestWriteCwfsMafCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsMafCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service =
                mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(
                    40);
            return;
        }

        // Multiple All Features 非対応の場合は、書き込みを行わずに完了とする
        if (mConnectWatchClient.getCasioMultipleAllFeaturesServer() == null) {
            Log.d(Log.Tag.BLUETOOTH, "cancel requestWriteCwfsMafCcc() Multiple All Features is not supported.");
            mHandler.sendEmptyMessage(
                    40);
            return;
        }

        // Listenerの登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteMultipleAllFeaturesCcc(int status) {
                // リスナを削除
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(
                        999);

                if (status == 0) {
                    // サービスの監視をする為のイベントリスナに通知する
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(
                                    40);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsMafCcc()");
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(999);
                }
            }
        });
        // This write is reached only when both the service and the Multiple All Features server
        // exist.
        service.writeEnabledMultipleAllFeaturesNotification(enable);

        if (!mHandler.hasMessages(
                40)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Writes Setting for BLE. Unlike the other requests, this one arms no 999 timeout.
     */
    public void requestWriteCwfsSBLE(byte[] conValue) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBLE() aValue=" + CasioLibUtil.toHexString(conValue));

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(6);
            return;
        }

        // One listener object receives the write result and also serves as the delayed Runnable,
        // so both paths share its state.
        WriteCwfsSBLEListener listener = new WriteCwfsSBLEListener(service, conValue);
        service.addListener(listener);
        service.writeCasioSettingForBLE(conValue);
        // If 6 is already queued, the listener is not posted. Otherwise it runs 300 ms after the
        // write, whether or not a result has arrived.
        if (!mHandler.hasMessages(6)) {
            // リスナを Runnable として遅延実行する
            mHandler.postDelayed(listener, 300L);
        }
    }

    /**
     * Setting for Basic の書き込み
     * @param aValue 書き込む値
     */
    public void requestWriteCwfsSBasic(byte[] aValue) {
        // Writes Setting for Basic. The result is reported as 33 or 999.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBasic()");
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(33);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBasic(final int status) {
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(
                        999);

                if (status == 0) {
                    // サービスの監視をする為のイベントリスナに通知する
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(33);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(999);
                }
            }
        });

        // Here a missing service completes with 33, the same code as a successful write.
        service.writeCasioSettingForBasic(aValue);
        if (!mHandler.hasMessages(33)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Setting for HandSet の通知指示 (CCC) の設定
     *
     * @param enable true:enable にする
     */
    public void requestWriteCwfsSHSCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSHSCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(11);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWfsSettingForHandSetCcc(final int status, final boolean enabled) {
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(
                        999);

                // A disabled indication completes with 11 regardless of status.
                if (status == 0 || !enabled) {
                    // サービスの監視をする為のイベントリスナに通知する
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(11);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSHSCcc()");
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeEnabledCasioSettingForHandSetIndication(enable);
        if (!mHandler.hasMessages(11)) {

            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }

    }

    /**
     * Setting for BLE の通知指示 (CCC) の設定
     *
     * @param enable true:enable にする
     */
    public void requestWriteCwfsSBleCcc(boolean enable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBleCcc() enable=" + enable);

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(12);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWfsSettingForBLECcc(final int status, final boolean enabled) {
                service.removeListener(this);
                getHandler(BleConfiguration.this).removeMessages(
                        999);

                // A disabled indication completes with 12 regardless of status.
                if (status == 0 || !enabled) {
                    // サービスの監視をする為のイベントリスナに通知する
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(12);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBleCcc()");
                    getHandler(BleConfiguration.this).
                            sendEmptyMessage(999);
                }
            }
        });
        service.writeEnabledCasioSettingForBLEIndication(enable);
        if (!mHandler.hasMessages(12)) {

            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }
}
