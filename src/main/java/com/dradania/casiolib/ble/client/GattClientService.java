/*
 * Runs the Android service that owns the BLE links to watches. It keeps a list of WatchInfo
 * records, rebuilt from the pairing database plus watches seen advertising, and one
 * ConnectWatchClient per device; each collection has its own lock object. A ScanConnectorBase,
 * rebuilt as a manual or an auto connector by reloadScanConnector, reports advertisements and
 * makes reconnect attempts. setEnabledScanConnector and
 * updateEnabledScanConnectorForCurrentConnection choose its target devices from connection order,
 * model type and a 24-hour time-adjust interval. Receivers for adapter state, airplane mode and
 * bonding feed the clients, the connector and companion-device observing, and named tasks from the
 * base class handle timeouts and a Bluetooth off/on reboot.
 */
package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.companion.DeviceNotAssociatedException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.PendingIntentCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.analytics.AWSWatchGoogleAnalyticsDataSender;
import com.dradania.casiolib.analytics.AnalyticsServer;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionState;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.ble.common.OnScanCallBackResultListenerBase;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.gts.GTSClock;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.CountryJudgmentServer;
import com.dradania.casiolib.location.LocationAndHeightManager;
import com.dradania.casiolib.location.LocationBackground;
import com.dradania.casiolib.location.LocationSettings;
import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.WatchSerialGetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * ウォッチとの通信をつかさどります.
 */
public class GattClientService extends ScheduledTaskService {

    /** Intent のアクション名。フォアグランドで動作をする */
    public static final String ACTION_START_FOREGROUND = "com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND";
    /** Intent のアクション名。フォアグランドを停止する */
    public static final String ACTION_STOP_FOREGROUND = "com.dradania.casiolib.intent.action.ACTION_STOP_FOREGROUND";
    /** Intent のアクション名。ユーザーの操作でフォアグランドを停止する */
    public static final String ACTION_STOP_FOREGROUND_FROM_USER = "com.dradania.casiolib.intent.action.ACTION_STOP_FOREGROUND_FROM_USER";
    /** Intent のアクション名。フォアグランドを再適用する */
    public static final String ACTION_RESTART_FOREGROUND = "com.dradania.casiolib.intent.action.ACTION_RESTART_FOREGROUND";
    /**
     * Foreground Service の通知IDです
     */
    private static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 999;
    /** Intent の extra 名。フォアグラウンドサービス種別 location を抑制するか否か */
    public static final String EXTRA_SUPPRESS_FOREGROUND_SERVICE_TYPE_LOCATION = "foregroundServiceTypeLocation";
    /** Intent のアクション名。GTS関連のコマンド処理をする */
    public static final String ACTION_GTS_COMMAND = "com.dradania.casiolib.intent.action.GTS_COMMAND";
    /** Intent のアクション名。手動メールチェック要求(未サポート) */
    public static final String INTENT_ACTION_REQUEST_MANUAL_MAIL_CHECK = "com.dradania.casiolib.intent.action.REQUEST_MANUAL_MAIL_CHECK";
    /** ブロードキャストのアクション名。スキャン待受を有効にする */
    public static final String ACTION_UPDATE_PERMISSION = "com.dradania.casiolib.action.UPDATE_PERMISSION";
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_ACTION = "action";

    /**
     * コンパニオンデバイス選択画面のリクエストコードです
     */
    private static final int SELECT_DEVICE_REQUEST_CODE = 42;

    /**
     * 常時接続モデルの時刻合わせ接続間隔
     */
    private static final long ALWAYS_CONNECT_MODEL_AUTO_TIME_CONNECT_INTERVAL = TimeUnit.HOURS.toMillis(24);

    /**
     * バックグラウンドスキャンのタイムアウト時間
     */
    private static final long BACKGROUND_SCAN_TIMEOUT = TimeUnit.HOURS.toMillis(48);
    /**
     * 自動接続を有効にするまでの遅延時間
     */
    private static final long ENABLE_AUTO_CONNECTION_DELAY = 1000;

    /**
     * ログ廃棄処理の遅延時間
     */
    private static final long CLEANUP_COLLECTION_LOG_DELAY = TimeUnit.HOURS.toMillis(12);

    /**
     * ログ廃棄処理の周期
     */
    private static final long CLEANUP_COLLECTION_LOG_PERIOD = TimeUnit.HOURS.toMillis(12);

    /**
     * Foreground を動かしているか否か
     */
    public static volatile boolean mIsForeground = false;

    public static HashMap<String, Long> mLastAppearedTime = new HashMap<>();

    /**
     * アドレス(大文字)ごとの監視予定の有無
     */
    public static HashMap<String, Boolean> mScheduledObserving = new HashMap<>();

    /**
     * Bluetooth 再起動の状態
     */
    private static volatile BluetoothRebootState sBluetoothRebootState = BluetoothRebootState.NONE;

    /**
     * FINDME 接続を示すアドバタイズパケットの先頭部分
     */
    private static final byte[] FINDME_PACKET_PREFIX = {0x02, 0x01, 0x06, 0x03, 0x03, 0x02, 0x18, 0x0e, 0x09};

    /**
     * onBind hands this same binder to every bind request, and LocalBinder.getService returns this
     * instance, so a bound caller in the same process calls the service directly.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * サービス生存期間 コールバックセット
     */
    private final Set<IServiceLifecycleCallbacks> mLifecycleCallbacksSet = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Created, with its onCreate called, near the end of onCreate. It stays null if onCreate
     * returned early because there was no adapter, which is why onDestroy checks it before use.
     */
    private GattServerService mGattServerService = null;

    /**
     * Obtained in onCreate. When it is null, onCreate stops before the handlers, the scan
     * connector and the receivers exist, so code that reaches those parts works with a non-null
     * adapter.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Main-looper handler created in onCreate. Advertise-state listeners, the overlay calls and
     * the default network callback all run through it, and it is passed to the location
     * components.
     */
    private Handler mServiceHandler;

    /**
     * Bluetooth 有効化処理の前回呼び出し時刻
     */
    private long bluetoothSafeLastCallTime = 0;
    /**
     * Bluetooth 有効化処理の連続呼び出し回数
     */
    private int bluetoothSafeCallCounter = 0;
    /**
     * ウォッチ情報の排他制御オブジェクト
     */
    private final Object mWatchInfoListLock = new Object();

    /**
     * ウォッチ情報の広告状態の変更を通知するリスナー
     */
    private final WatchInfo.IOnAdvertiseStateChangedListener mOnAdvertiseStateChangedListener = new WatchInfo.IOnAdvertiseStateChangedListener() {
        // Attached to WatchInfo objects by onLeScan and by getAndUpdateWatchInfoList, together
        // with mServiceHandler. It forwards each advertise-state change to the connection-state
        // listeners.
        @Override
        public void onChangedAdvertiseState(final WatchInfo aWatchInfo) {
            notifyOnChangedAdvertiseState(aWatchInfo);
        }
    };

    /**
     * ウォッチとの接続オブジェクトリスト用の排他制御オブジェクト
     */
    private final Object mConnectWatchClientListLock = new Object();

    /**
     * 起動後(または機内モード後)にまだ接続していないペアリング済みデバイス
     */
    private final Set<BluetoothDevice> mNotConnectedAfterBootCompletedDevices = new HashSet<>();

    /**
     * Bluetooth スキャン接続オブジェクト
     */
    private ScanConnectorBase mScanConnector = null;

    /**
     * Mode last requested through the public scan API; it starts as RECONNECT.
     * setEnabledScanConnector(true) applies it again, so a request made while scanning is
     * internally off takes effect once scanning is switched back on.
     */
    private ScanConnectorBase.Mode mRequestingScanConnectorMode = ScanConnectorBase.Mode.RECONNECT;

    /**
     * Single device set by setScanConnectorReconnectMode. While it is non-null, enabling scanning
     * targets only this device instead of the passed list. setScanConnectorMode clears it.
     */
    private BluetoothDevice mRequestingScanConnectorReconnectDevice = null;

    /**
     * Internal on/off switch kept by setEnabledScanConnector. While it is false,
     * setScanConnectorMode and setScanConnectorReconnectMode only record the request and leave the
     * connector stopped.
     */
    private boolean mEnabledScanConnectorOnInternal = true;

    /**
     * Device list last passed to setEnabledScanConnector; null means the connector gets no device
     * restriction. deleteWatchInfo removes a deleted watch from it, and the one-argument
     * setEnabledScanConnector reuses it.
     */
    private List<BluetoothDevice> mEnableReconnectDeviceList = null;
    /**
     * ウォッチの接続待機中であるか否かです
     */
    private volatile boolean mIsEnabledWaitForConnection = false;

    /**
     * Created in onCreate. Its listener cancels notification 9 once location is enabled;
     * notifyAlertAboutPhoneAndAppSettings posts the location prompt under the same id.
     */
    private LocationSettings mLocationSettings = null;
    /**
     * 位置情報設定の状態の変化を受け取るリスナーです
     */
    private final LocationSettings.IOnStateChangeListener mLocationSettingsStateChangeListener = new LocationSettings.IOnStateChangeListener() {
        @Override
        public void onSettingsStateChange(final boolean aEnabled) {
            if (aEnabled) {
                CasioLibUtil.cancelNotifyMessage(GattClientService.this, 9);
            }
        }
    };

    private LocationAndHeightManager mLocationAndHeightManager = null;

    /**
     * Receives every bond-state change from mBondStateChangedReceiver. It is created in onCreate
     * before that receiver is registered.
     */
    private LocationBackground mLocationBackground = null;

    /**
     * バックグラウンドスキャンがタイムアウトした場合にtrueです
     */
    private volatile boolean mIsBackgroundScanTimeout = false;

    /**
     * Raised by the background-scan timeout logic. It is cleared, together with notification 6,
     * when no paired watch is left waiting for its first connection after boot or airplane mode.
     */
    private volatile boolean mIsNeedCannotConnectBackgroundNotification = false;
    /**
     * このサービスが管理するウォッチ情報のリスト
     */
    private final List<WatchInfo> mWatchInfoList;
    /**
     * ウォッチとの接続オブジェクトのリスト
     */
    private final List<ConnectWatchClient> mConnectWatchClientList;
    /**
     * Plain flag with a setter and a getter; this class only stores it for callers to read.
     */
    private volatile boolean mIsEnabledDataTransmitOnConnection = false;
    /**
     * サービスのコンテキストに保持する外部オブジェクトの集まりです
     */
    private HashMap<String, Object> mExternalObjects = new HashMap<>();
    /**
     * BluetoothAdapter ステート変化ブロードキャストレシーバ
     */
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {

        // Wait in milliseconds between seeing STATE_OFF during a Bluetooth reboot and running the
        // task that switches the adapter back on.
        private static final int BLUETOOTH_ON_AT_OFF_DELAY = 5000;

        // Last state seen by this receiver; it starts at -1. STATE_OFF runs onBluetoothStateOff
        // only when the previous broadcast was STATE_ON. In the usual ON, TURNING_OFF, OFF
        // sequence the teardown therefore runs once, at TURNING_OFF.
        private int mBeforeState = -1;

        // A single runnable is reused for every reboot; setContext is called on it right before
        // each scheduling.
        private final BluetoothOnRunnable mBluetoothOnTask = new BluetoothOnRunnable();

        @Override
        public void onReceive(final Context aContext, final Intent aIntent) {
            // A missing extra gives -1, which falls through to the default branch and is still
            // recorded as the previous state.
            int state = aIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Log.d(Log.Tag.BLUETOOTH, "onReceive BluetoothState state=" + GattClientService.getBluetoothAdapterState(state) + ", mBeforeState=" + GattClientService.getBluetoothAdapterState(this.mBeforeState) + ", sBluetoothRebootState=" + sBluetoothRebootState);

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    if (this.mBeforeState == BluetoothAdapter.STATE_ON) {
                        GattClientService.this.onBluetoothStateOff();
                    }
                    // Second step of a reboot: requestResetBluetooth disabled the adapter and set
                    // REBOOTING. The enable task is scheduled under a fixed name so that a later
                    // STATE_ON can cancel it.
                    if (sBluetoothRebootState == BluetoothRebootState.REBOOTING) {
                        this.mBluetoothOnTask.setContext(aContext);
                        GattClientService.this.schedule("private/reboot_bt", this.mBluetoothOnTask, BLUETOOTH_ON_AT_OFF_DELAY);
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    // Any STATE_ON ends a reboot, whether the scheduled task or the user turned
                    // the adapter on, and drops an enable task that is still pending.
                    if (sBluetoothRebootState != BluetoothRebootState.NONE) {
                        sBluetoothRebootState = BluetoothRebootState.NONE;
                        GattClientService.this.cancel("private/reboot_bt");
                    }
                    GattClientService.this.onBluetoothStateOn();
                    // Observing is stopped and then started again for disconnected paired watches.
                    // The restart does nothing while the app is in the foreground.
                    GattClientService.this.stopObservingAllAssociations();
                    GattClientService.this.startObservingAllAssociations();
                    break;
                // Clients are torn down while the adapter is still turning off, before STATE_OFF
                // arrives.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    GattClientService.this.onBluetoothStateOff();
                    GattClientService.this.stopObservingAllAssociations();
                    break;
                default:
                    break;
            }
            this.mBeforeState = state;
        }
    };
    /**
     * 機内モードステート変化ブロードキャストレシーバ
     */
    private final BroadcastReceiver mAirPlaneModeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context aContext, final Intent aIntent) {
            // Only the switch to airplane mode on is handled; turning it off does nothing in this
            // receiver.
            boolean airPlaneModeOn = aIntent.getBooleanExtra("state", false);
            Log.d(Log.Tag.BLUETOOTH, "onReceive AirPlane state=" + airPlaneModeOn);
            if (airPlaneModeOn) {
                onAirPlaneModeEnabled();
            }
        }
    };
    /**
     * ペアリングステート変化ブロードキャストレシーバ
     */
    private final BroadcastReceiver mBondStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context aContext, final Intent aIntent) {
            // Without the device nothing can be matched, so the event is dropped after a warning.
            final BluetoothDevice device = IntentCompat.getParcelableExtra(aIntent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
            if (device == null) {
                Log.w(Log.Tag.BLUETOOTH, "BondStateChanged BluetoothDevice is null.");
                return;
            }
            final int bondState = aIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            final int prevBondState = aIntent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
            final String address = device.getAddress();
            Log.d(Log.Tag.BLUETOOTH, "BondStateChanged BluetoothDevice=" + address + ", state=" + bondStateString(prevBondState) + " => " + bondStateString(bondState));

            // Each client whose address string equals the bonded device's address gets the old and
            // new bond states. getConnectWatchClientListAll returns a copy, so no lock is held
            // while the clients react.
            for (final ConnectWatchClient client : GattClientService.this.getConnectWatchClientListAll()) {
                final String connectWatchClientDeviceAddress = client.getDevice().getAddress();
                Log.d(Log.Tag.BLUETOOTH, "  connectWatchClientDeviceAddress=" + connectWatchClientDeviceAddress);
                if (connectWatchClientDeviceAddress.compareTo(address) == 0) {
                    client.bondStateChanged(bondState, prevBondState);
                }
            }

            // getWatchInfo adds a WatchInfo if the device is unknown, so a bond event for a new
            // device creates an entry.
            GattClientService.this.mLocationBackground.bondStateChanged(GattClientService.this.getWatchInfo(device), bondState, prevBondState);

        }
    };
    /**
     * スキャン待受を有効にする要求のブロードキャストレシーバ
     */
    private final BroadcastReceiver mPermissionChkRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context aContext, final Intent aIntent) {
            // Any ACTION_UPDATE_PERMISSION broadcast switches scanning on again with the last
            // stored reconnect device list.
            GattClientService.this.setEnabledScanConnector(true);
        }
    };
    /**
     * この時刻(uptime)を過ぎるまで自動接続を無効にします
     */
    private long mDisableAutoConnectionTime = 0;

    /**
     * スキャン結果を受け取るコールバックです
     */
    private final ScanConnectorBase.IScanCallback mScanCallback = new ScanConnectorBase.IScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final String deviceName, final int rssi, final byte[] aScanRecord) {
            // Runs for each advertisement the scan connector reports. The device type comes from
            // the advertised name and decides whether the FINDME prefix check applies; an unknown
            // name gives null and counts as not part-time link.
            CasioLibUtil.DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(deviceName);
            boolean isPartTimeLink = deviceType != null && deviceType.isPartTimeLink();

            // Raw packets are logged only while the aggregate state is DISCONNECTED, which means
            // no watch is connected or connecting.
            if (getConnectionState() == ConnectionState.DISCONNECTED) {
                Log.d(Log.Tag.BLUETOOTH, "onLeScan - client device=" + device + ", name=" + deviceName + ", packet=" + Arrays.toString(aScanRecord));
            }

            ConnectWatchClient.ConnectType setConnectType = ConnectWatchClient.ConnectType.NORMAL;
            // Arrays.copyOf pads a record shorter than the prefix with zeros instead of throwing,
            // so any record length can be compared byte by byte.
            if (isPartTimeLink && Arrays.equals(FINDME_PACKET_PREFIX,
                    Arrays.copyOf(aScanRecord, FINDME_PACKET_PREFIX.length))) {
                setConnectType = ConnectWatchClient.ConnectType.FINDME;
            }

            // Finds or adds the WatchInfo, then stores the manufacturer data and stamps the
            // advertise time with the connect type. The advertise listener is attached again on
            // every packet.
            WatchInfo watchInfo = GattClientService.this.getWatchInfo(device, deviceName);
            watchInfo.setOnUpdateAdvertiseStateListener(
                    GattClientService.this.mOnAdvertiseStateChangedListener, GattClientService.this.mServiceHandler);
            final byte[] manufacturerData = GattClientService.this.retrieveManufacturerSpecificData(aScanRecord);
            watchInfo.setManufacturerData(manufacturerData);
            watchInfo.updateAdvertiseTime(setConnectType);
        }

    };

    /**
     * 自動接続時の BluetoothGattCallback
     * 対象デバイスの接続オブジェクトのコールバックへ振り分けます
     */
    private final BluetoothGattCallback mGattCallbackOnAutoConnect = new BluetoothGattCallback() {

        // Each override looks up the ConnectWatchClient for the callback's device and forwards the
        // call unchanged. Callbacks for a device without a client are dropped.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null) {
                targetGattCallback.onCharacteristicChanged(gatt, characteristic, value);
            }
        }

        // Both the byte-array overloads and the older overloads without a value array are
        // forwarded, so the client's callback receives the call in the same form.
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null) {
                targetGattCallback.onCharacteristicRead(gatt, characteristic, value, status);
            }
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status, byte[] value) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null) {
                targetGattCallback.onDescriptorRead(gatt, descriptor, status, value);
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null) {
                targetGattCallback.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null) {
                targetGattCallback.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null) {
                targetGattCallback.onDescriptorRead(gatt, descriptor, status);
            }
        }

        // Linear search under the client-list lock, matching by BluetoothDevice.equals. It returns
        // the first match's callback, or null when the GATT has no device or no client exists for
        // it.
        private BluetoothGattCallback getTargetGattCallback(BluetoothGatt aGatt) {
            BluetoothDevice device = aGatt.getDevice();
            if (device != null) {
                synchronized (mConnectWatchClientListLock) {
                    for (final ConnectWatchClient client : mConnectWatchClientList) {
                        if (device.equals(client.getDevice())) {
                            return client.getGattCallback();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null) {
                targetGattCallback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null) {
                targetGattCallback.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null) {
                targetGattCallback.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null)
                targetGattCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onPhyRead(final BluetoothGatt gatt, final int txPhy, final int rxPhy, final int status) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null)
                targetGattCallback.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyUpdate(final BluetoothGatt gatt, final int txPhy, final int rxPhy, final int status) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null)
                targetGattCallback.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null)
                targetGattCallback.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null)
                targetGattCallback.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            BluetoothGattCallback targetGattCallback = getTargetGattCallback(gatt);
            if (targetGattCallback != null)
                targetGattCallback.onServicesDiscovered(gatt, status);
        }
    };
    /**
     * 大気データ UI コンポーネントのコールバックセットです
     */
    private final Set<AirDataUserInterfaceBase> mAirDataUserInterfaceSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * ウォッチデータ UI コンポーネントのコールバックセットです
     */
    private final Set<WatchDataUserInterfaceBase> mWatchDataUserInterfaceSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Calls to isBluetoothSafe spaced more than this many milliseconds apart reset its burst
     * counter.
     */
    private final long bluetoothSafeIntervalTime = 7000;
    /**
     * isBluetoothSafe refuses a call once the counter has gone past this value; the trace is in
     * that method.
     */
    private final int bluetoothSafeMaxConter = 2;
    /**
     * GTS
     */
    private GTSClock mGTSClock;
    public OnScanCallBackResultListenerBase mOnScanCallBackResultListener;
    /**
     * アナリティクスサーバーオブジェクトです
     */
    private AnalyticsServer mAnalyticsServer;
    /**
     * AWS Watch Google Analytics Data Sender
     */
    private AWSWatchGoogleAnalyticsDataSender mAWSWatchGoogleAnalyticsDataSender;
    private WatchSerialGetter mWatchSerialGetter;
    /**
     * Started in onCreate, closed in onDestroy and exposed through getCountryJudgmentServer.
     */
    private CountryJudgmentServer mCountryJudgmentServer;
    /**
     * 接続状態の変化を受け取るリスナーです
     */
    private final Set<IOnConnectionStateChangeListener> mOnConnectionStateChangeListeners;
    /**
     * BLE の拡張イベントを受け取るリスナーです
     */
    private final Set<IOnExtraBleEventListener> mOnExtraBleEventListeners;
    /**
     * スキャン接続処理をメインスレッドとは別のスレッドで行うためのハンドラ
     */
    private Handler mCallScanConnectHandler;
    /**
     * Set by registerDefaultNetworkCallback and cleared on unregister; isEnableDefaultNetwork
     * treats null as no network.
     */
    private MyNetworkCallback mDefaultNetworkCallback;

    /**
     * Constructor
     */
    public GattClientService() {
        // mWatchInfoList is a plain ArrayList and is only touched while mWatchInfoListLock is
        // held. The client list is copy-on-write, but it is still iterated and changed under
        // mConnectWatchClientListLock.
        mWatchInfoList = new ArrayList<>();
        mConnectWatchClientList = new CopyOnWriteArrayList<>();
        mOnConnectionStateChangeListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
        mOnExtraBleEventListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
        mOnScanCallBackResultListener = new OnScanCallBackResultListenerBase();
    }

    /**
     * このサービスにバインドします
     *
     * @param aContext コンテクストです
     * @param aConn     callback for monitoring the state of a service's client connection
     */
    public static void bindService(final Context aContext, final ServiceConnection aConn) {
        // BIND_AUTO_CREATE creates the service if it is not running. The result of bindService is
        // only logged, so a failed bind shows up only in the log.
        final Intent intent = new Intent(aContext, GattClientService.class);
        final boolean succ = aContext.bindService(intent, aConn, Context.BIND_AUTO_CREATE);
        Log.d(Log.Tag.OTHER, "GattClientService.bindService() bindService()=" + succ);
    }

    /**
     * ログ廃棄処理の予定をキャンセルします
     */
    private void cancelCleanupCollectionLog() {
        this.cancel("private/cleanup_collection_log");
    }

    /**
     * ログ廃棄処理を予定します
     */
    private void scheduleCleanupCollectionLog() {
        // Any earlier schedule is cancelled first, so repeated calls leave a single periodic task.
        // It first runs after the delay and then once every period.
        this.cancel("private/cleanup_collection_log");
        this.schedule("private/cleanup_collection_log", new Runnable() {

            @Override
            public void run() {
            }
        }, CLEANUP_COLLECTION_LOG_DELAY, CLEANUP_COLLECTION_LOG_PERIOD);
    }

    /**
     * Bluetooth アダプターを無効にします
     * API33以降は何もしません
     */
    private boolean disableBluetoothAdapter() {
        // From API 33 the adapter is left alone and false is returned, so requestResetBluetooth
        // never enters the REBOOTING state there.
        if (Build.VERSION.SDK_INT >= 33) {
            return false;
        }
        return this.disableBluetoothAdapterBefore32();
    }

    /**
     * Bluetooth アダプターを無効にします
     */
    private boolean disableBluetoothAdapterBefore32() {
        // From API 31, disabling needs BLUETOOTH_CONNECT; without it the call is skipped and false
        // is returned.
        if (Build.VERSION.SDK_INT >= 31 && this.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
            return false;
        }

        // The value returned by disable() decides whether requestResetBluetooth records REBOOTING.
        boolean result = this.mBluetoothAdapter.disable();

        return result;
    }

    /**
     * すべてのウォッチとの接続を切ります
     */
    private void disconnectAll() {
        // Disconnects and closes every client under the list lock, then empties the list. Later
        // lookups through getConnectWatchClient therefore create fresh clients.
        synchronized (mConnectWatchClientListLock) {
            for (final ConnectWatchClient client : mConnectWatchClientList) {
                client.disconnect();
                client.close();
            }
            mConnectWatchClientList.clear();
        }
    }

    /**
     * AD タイプを文字列にします
     */
    private String getAdTypeName(final int aType) {
        // Maps the AD type byte of an advertising structure to its standard Bluetooth name, for
        // log output only; types not listed give Unknown.
        switch (aType) {
            case 0x01:
                return "Flags";
            case 0x02:
                return "Incomplete List of 16-bit Service UUIDs";
            case 0x03:
                return "Complete List of 16-bit Service UUIDs";
            case 0x06:
                return "Incomplete List of 128-bit Service UUIDs";
            case 0x07:
                return "Complete List of 128-bit Service UUIDs";
            case 0x08:
                return "Shortened Local Name";
            case 0x09:
                return "Complete Local Name";
            case 0x0A:
                return "Tx Power Level";
            case 0xFF:
                return "Manufacturer Specific Data";
            default:
                break;
        }
        return "Unknown";
    }

    /**
     * Bluetooth アダプターの状態を文字列で返します
     *
     * @param aState 状態
     * @return 文字列
     */
    private static String getBluetoothAdapterState(final int aState) {
        // Used only in log lines. Values outside the four adapter states print as Unknown with the
        // raw number, for example the receiver's initial -1.
        switch (aState) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            default:
                return "Unknown(" + aState + ")";
        }
    }

    /**
     * ペアリング状態を文字列で返します
     *
     * @param aState 状態
     * @return 文字列
     */
    private static String bondStateString(final int aState) {
        // Log-only; an unknown bond state prints as the bare number.
        switch (aState) {
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            default:
                return String.valueOf(aState);
        }
    }

    /**
     * ウォッチ情報のうち接続順序が最大のBluetoothDeviceを返す
     * ウォッチ情報がなければnullを返す
     *
     * @return 接続順序先頭のBluetoothDevice
     */
    private BluetoothDevice getTopConnectedOrderDevice() {
        // Reloads the list through getAndUpdateWatchInfoList and keeps the entry with the largest
        // connected order. The strict comparison keeps the earlier entry on a tie: with orders 2,
        // 5, 5 the first entry with 5 wins. An empty list gives null.
        BluetoothDevice topConnectedOrderDevice = null;
        synchronized (this.mWatchInfoListLock) {
            WatchInfo topOrderDevice = null;
            for (WatchInfo info : this.getAndUpdateWatchInfoList()) {
                if ((topOrderDevice == null) || (topOrderDevice.getConnectedOrder() < info.getConnectedOrder())) {
                    topOrderDevice = info;
                }
            }
            if (topOrderDevice != null) {
                topConnectedOrderDevice = topOrderDevice.getDevice();
            }
        }

        return topConnectedOrderDevice;
    }

    /**
     * メモリトリムレベルを文字列で返します
     *
     * @param aLevel トリムレベル
     * @return 文字列
     */
    private static String getTrimMemoryLevelString(final int aLevel) {
        // On VANILLA_ICE_CREAM and later only these two levels get names here; every other level
        // prints as Unknown with its number.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            switch (aLevel) {
                case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                    return "TRIM_MEMORY_UI_HIDDEN";
                case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                    return "TRIM_MEMORY_BACKGROUND";
                default:
                    return "Unknown(" + aLevel + ")";
            }
        }
        return getTrimMemoryLevelStringBefore34(aLevel);
    }

    private static String getTrimMemoryLevelStringBefore34(final int aLevel) {
        switch (aLevel) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                return "TRIM_MEMORY_RUNNING_LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                return "TRIM_MEMORY_RUNNING_CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                return "TRIM_MEMORY_RUNNING_MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                return "TRIM_MEMORY_UI_HIDDEN";
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                return "TRIM_MEMORY_BACKGROUND";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                return "TRIM_MEMORY_MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                return "TRIM_MEMORY_COMPLETE";
            default:
                return "Unknown(" + aLevel + ")";
        }
    }

    /**
     * 待受設定有効 / 無効状態フラグに従って、Bluetooth スキャンを実行します
     *
     * @param aEnabled 待受設定有効、無効
     */
    private void setEnabledScanConnector(final boolean aEnabled) {
        // Reuses the stored reconnect device list, so switching scanning on or off does not change
        // its targets.
        this.setEnabledScanConnector(aEnabled, this.mEnableReconnectDeviceList);
    }

    /**
     * 待受設定有効 / 無効状態フラグに従って、Bluetooth スキャンを実行します
     *
     * @param aEnabled                   待受設定有効、無効
     * @param aSpecifyDeviceListOnStart  再接続対象デバイスリスト
     */
    private void setEnabledScanConnector(final boolean aEnabled, final List<BluetoothDevice> aSpecifyDeviceListOnStart) {
        Log.d(Log.Tag.BLUETOOTH, "called private scan api. setEnabledScanConnector() requestingMode=" + this.mRequestingScanConnectorMode + ", requestingDevice=" + this.mRequestingScanConnectorReconnectDevice + ", enable=" + aEnabled + ", enableReconnectDeviceList=" + aSpecifyDeviceListOnStart);
        // The flag and the list are stored before the connector is touched, so a later
        // setScanConnectorMode call applies to the same state.
        this.mEnabledScanConnectorOnInternal = aEnabled;
        this.mEnableReconnectDeviceList = aSpecifyDeviceListOnStart;
        if (aEnabled) {
            // A device requested through setScanConnectorReconnectMode overrides the passed list:
            // the connector gets a one-element list with only that device.
            if (this.mRequestingScanConnectorReconnectDevice == null) {
                this.mScanConnector.setMode(this.mRequestingScanConnectorMode, aSpecifyDeviceListOnStart);
            } else {
                List<BluetoothDevice> deviceList = new ArrayList<>();
                deviceList.add(this.mRequestingScanConnectorReconnectDevice);
                this.mScanConnector.setMode(this.mRequestingScanConnectorMode, deviceList);
            }
        } else {
            // Stopping still passes the list along, and mEnableReconnectDeviceList keeps it for
            // the next enable.
            this.mScanConnector.setMode(ScanConnectorBase.Mode.STOP, aSpecifyDeviceListOnStart);
        }

    }

    /**
     * 大気データの一括更新完了を通知します
     *
     * @param aDevice ターゲットデバイス
     */
    public void notifyAirDataUpdateCompletedAll(final BluetoothDevice aDevice) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateCompletedAll() aDevice=" + aDevice);
        // Calls every registered air-data component. The set is backed by a concurrent map, so
        // components may register or unregister during delivery without breaking the loop.
        for (final AirDataUserInterfaceBase component : this.mAirDataUserInterfaceSet) {
            component.onAirDataUpdateCompletedAll(aDevice);
        }
    }

    /**
     * 大気データの一括更新完了を通知します
     *
     * @param aDevice  ターゲットデバイス
     * @param aSuccess 成功したか否か
     */
    public void notifyAirDataUpdateCompletedAll(final BluetoothDevice aDevice, final boolean aSuccess) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateCompletedAll() aDevice=" + aDevice + ", aSuccess=" + aSuccess);
        for (final AirDataUserInterfaceBase component : this.mAirDataUserInterfaceSet) {
            component.onAirDataUpdateCompletedAll(aDevice, aSuccess);
        }
    }

    /**
     * ウォッチデータの転送完了を通知するメソッドです
     *
     * @param aDevice      転送したデバイス
     * @param aWatchDataType 転送完了したデータの種類
     * @param aSuccess     成功
     * @param aCanceled    キャンセル
     * @param aReason      理由
     * @param aEndMessage  完了メッセージ
     */
    public void notifyWatchDataTransmitCompleted(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType,
                                                 final boolean aSuccess, final boolean aCanceled, final int aReason,
                                                 final byte[] aEndMessage) {
        // Iterates the concurrent set directly, as the other watch-data notifiers do, so a
        // component added during delivery may or may not receive this event.
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onWatchDataTransmitCompleted(aDevice, aWatchDataType, aSuccess, aCanceled, aReason, aEndMessage);
        }
    }

    /**
     * ウォッチデータの転送完了を通知するメソッドです
     */
    public void notifyWatchDataTransmitCompleted(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType,
                                                 final boolean aSuccess, final boolean aCanceled, final int aReason,
                                                 final byte[] aEndMessage, final int aOptinReason) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onWatchDataTransmitCompleted(aDevice, aWatchDataType, aSuccess, aCanceled, aReason, aEndMessage,
                    aOptinReason);
        }
    }

    /**
     * ウォッチデータの転送進捗を通知するメソッドです
     *
     * @param aDevice      転送したデバイス
     * @param aWatchDataType 転送中のデータの種類
     * @param aProgress    進捗
     * @param aCanceled    キャンセルフラグ
     */
    public void notifyWatchDataTransmitProgressUpdated(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType,
                                                       final int aProgress, final boolean aCanceled) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onWatchDataTransmitProgressUpdated(aDevice, aWatchDataType, aProgress, aCanceled);
        }
    }

    /**
     * ウォッチデータの転送進捗を通知するメソッドです
     */
    public void notifyWatchDataTransmitProgressUpdated(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType,
                                                       final int aProgress, final boolean aCanceled, final int aOptinReason) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onWatchDataTransmitProgressUpdated(aDevice, aWatchDataType, aProgress, aCanceled, aOptinReason);
        }
    }

    /**
     * ウォッチデータの転送が開始されたことを通知するメソッドです
     *
     * @param aDevice        対象デバイス
     * @param aWatchDataType 転送が開始されたデータの種類
     */
    public void notifyWatchDataTransmitStarted(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onWatchDataTransmitStarted(aDevice, aWatchDataType);
        }
    }

    /**
     * ウォッチデータの転送が開始されたことを通知するメソッドです
     *
     * @param aDevice        対象デバイス
     * @param aWatchDataType 転送が開始されたデータの種類
     * @param aReason        理由
     */
    public void notifyWatchDataTransmitStarted(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType, final int aReason) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onWatchDataTransmitStarted(aDevice, aWatchDataType, aReason);
        }
    }

    /**
     * ウォッチデータの転送進捗を通知するメソッドです
     *
     * @param aDevice        対象デバイス
     * @param aWatchDataType 転送中のデータの種類
     * @param aProgress      進捗
     * @param aCanceled      キャンセルフラグ
     * @param aLLEType       LLEType
     */
    public void notifyWatchDataTransmitProgressUpdated(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType,
                                                       final int aProgress, final boolean aCanceled, final WatchDataManager.LLEType aLLEType) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onWatchDataTransmitProgressUpdated(aDevice, aWatchDataType, aProgress, aCanceled, aLLEType);
        }
    }

    @Override
    public void onTimeout(int startId) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService.onTimeout() startId=" + startId);
        super.onTimeout(startId);
    }

    /**
     * フォアグラウンドサービスのタイムアウト時にサービスを停止します
     *
     * @param startId
     * @param fgsType
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        // Each mask shows whether that foreground-service type is part of the timed-out types; a
        // non-zero value means it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(Log.Tag.OTHER, "GattClientService.onTimeout() startId=" + startId
                    + ", fgsType=" + fgsType
                    + ", dataSync=" + (fgsType & ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                    + ", connectedDevice=" + (fgsType & ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
                    + ", location=" + (fgsType & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            );
        } else {
            Log.d(Log.Tag.BLUETOOTH, "GattClientService.onTimeout() startId=" + startId + ", fgsType=" + fgsType);
        }
        Log.d(Log.Tag.BLUETOOTH, "GattClientService.onTimeout() call stopSelf() startId=" + startId);
        // stopSelf(startId) stops the service only when startId is the most recent start request;
        // the superclass is called afterwards.
        stopSelf(startId);
        super.onTimeout(startId, fgsType);
    }

    /**
     * 大気データ更新の進捗を通知します
     *
     * @param aDevice      ターゲットデバイス
     * @param aAirDataType 大気データの種類
     * @param aProgress    進捗
     * @param aCanceled    キャンセルフラグ
     */
    public void notifyAirDataProgressUpdated(final BluetoothDevice aDevice, final AirData.Type aAirDataType, final int aProgress, final boolean aCanceled) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataProgressUpdated() aDevice=" + aDevice + ", aAirDataType=" + aAirDataType
                + ", aProgress=" + aProgress + ", aCanceled=" + aCanceled);
        for (final AirDataUserInterfaceBase component : this.mAirDataUserInterfaceSet) {
            component.onAirDataProgressUpdated(aDevice, aAirDataType, aProgress, aCanceled);
        }
    }

    /**
     * 大気データ更新ができなかった場合に通知されます
     *
     * @param aDevice            ターゲットデバイス
     * @param aAirDataType       大気データの種類
     * @param aReasonOnConvoy    更新できない理由 (AirDataUserInterfaceBase.CANNOT_UPDATED_REASON_XXX)
     */
    public void notifyAirDataCannotUpdated(final BluetoothDevice aDevice, final AirData.Type aAirDataType, final int aReasonOnConvoy) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataCannotUpdated() aDevice=" + aDevice + ", aAirDataType=" + aAirDataType
                + ", aReasonOnConvoy=" + aReasonOnConvoy);
        for (final AirDataUserInterfaceBase component : this.mAirDataUserInterfaceSet) {
            component.onAirDataCannotUpdated(aDevice, aAirDataType, aReasonOnConvoy);
        }
    }

    public void notifyAirDataUpdateAskResult(final BluetoothDevice aDevice, final AirData.Type aAirDataType, final boolean aUpdate) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateAskResult() aDevice=" + aDevice + ", aAirDataType=" + aAirDataType
                + ", aUpdate=" + aUpdate);
        for (final AirDataUserInterfaceBase component : this.mAirDataUserInterfaceSet) {
            component.onAirDataUpdateAskResult(aDevice, aAirDataType, aUpdate);
        }
    }

    public void notifyAirDataUpdateAsked(final BluetoothDevice aDevice, final AirData.Type aAirDataType) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateAsked() aDevice=" + aDevice + ", aAirDataType=" + aAirDataType);
        for (final AirDataUserInterfaceBase component : this.mAirDataUserInterfaceSet) {
            component.onAirDataUpdateAsked(aDevice, aAirDataType);
        }
    }

    public void notifyAirDataUpdateCancelRequest(final BluetoothDevice aDevice, final AirData.Type aAirDataType) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateCancelRequest() aDevice=" + aDevice + ", aAirDataType=" + aAirDataType);
        for (final AirDataUserInterfaceBase component : this.mAirDataUserInterfaceSet) {
            component.onAirDataUpdateCancelRequest(aDevice, aAirDataType);
        }
    }

    public void notifyAirDataUpdateCompleted(final BluetoothDevice aDevice, final AirData.Type aAirDataType, final boolean aSuccess) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateCompleted() aDevice=" + aDevice + ", aAirDataType=" + aAirDataType
                + ", aSuccess=" + aSuccess);
        for (final AirDataUserInterfaceBase component : this.mAirDataUserInterfaceSet) {
            component.onAirDataUpdateCompleted(aDevice, aAirDataType, aSuccess);
        }
    }

    public void notifyAirDataUpdateForSTMAskResult(final BluetoothDevice aDevice, final boolean aUpdate) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateForSTMAskResult() aDevice=" + aDevice + ", aUpdate=" + aUpdate);
        for (final AirDataUserInterfaceBase component : this.mAirDataUserInterfaceSet) {
            component.onAirDataUpdateForSTMAskResult(aDevice, aUpdate);
        }
    }

    public void notifyAirDataUpdateForSTMAsked(final BluetoothDevice aDevice) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateForSTMAsked() aDevice=" + aDevice);
        for (final AirDataUserInterfaceBase component : this.mAirDataUserInterfaceSet) {
            component.onAirDataUpdateForSTMAsked(aDevice);
        }
    }

    /**
     * 対象ウォッチ情報をペアリングの一覧から削除します
     *
     * @param aDevice ウォッチ情報
     */
    public void deleteWatchInfo(final BluetoothDevice aDevice) {
        // Resolves the device through getWatchInfo, which adds an entry if the device is unknown,
        // and then runs the full delete on that entry.
        deleteWatchInfo(this.getWatchInfo(aDevice));
    }

    /**
     * 対象ウォッチ情報をペアリングの一覧から削除し、コンパニオンデバイスの関連付けも解除します
     *
     * @param aWatchInfo ウォッチ情報
     */
    public void deleteWatchInfo(final WatchInfo aWatchInfo) {
        // The whole delete runs under mWatchInfoListLock, so no lookup sees a watch that is gone
        // from the database but still in the list.
        synchronized (this.mWatchInfoListLock) {
            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            // The pairing row and the last adjustment time are both removed from the database
            // before the in-memory entry.
            dbHelper.deletePairedWatch(aWatchInfo);
            dbHelper.deleteLastAdjustmentTime(aWatchInfo);
            this.mWatchInfoList.remove(aWatchInfo);
            // Pending reconnects for the device are cancelled in the connector, and the device
            // leaves the stored reconnect list, so switching scanning on again will not target it.
            this.mScanConnector.cancelReconnect(aWatchInfo.getDevice());
            List<BluetoothDevice> reconnectDeviceList = this.mEnableReconnectDeviceList;
            if (reconnectDeviceList != null) {
                reconnectDeviceList.remove(aWatchInfo.getDevice());
            }
            // May empty the set of watches waiting for their first connection. In that case
            // notification 6 is cancelled, the background-scan timeout is cancelled and the scan
            // connector is rebuilt.
            this.removeNotConnectedAfterBootCompletedDevice(aWatchInfo.getDevice());
            // Companion-device cleanup needs API 31. Presence observing is stopped first, with a
            // DeviceNotAssociatedException logged and ignored, and then the association is
            // removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                CompanionDeviceManager deviceManager = getSystemService(CompanionDeviceManager.class);
                String address = aWatchInfo.getDevice().getAddress();
                try {
                    deviceManager.stopObservingDevicePresence(address);
                    Log.d(Log.Tag.BLUETOOTH, "stopObservingDevicePresence address : " + address);
                } catch (DeviceNotAssociatedException e) {
                    Log.e(Log.Tag.BLUETOOTH, "stopObservingDevicePresence error : " + e);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 associations are matched by MAC address, compared
                    // case-insensitively, and only the first match is removed.
                    for (AssociationInfo info : deviceManager.getMyAssociations()) {
                        MacAddress mac = info.getDeviceMacAddress();
                        if (mac != null && address.toUpperCase().equals(mac.toString().toUpperCase())) {
                            deviceManager.disassociate(info.getId());
                            break;
                        }
                    }
                } else {
                    // Below API 33 the association is removed using the address string directly.
                    deviceManager.disassociate(address);
                }
            }
        }
    }

    /**
     * 識別子からウォッチ情報を取得します
     *
     * @param aDevice 対象のBluetoothDevice
     * @return ウォッチ情報
     */
    public WatchInfo getWatchInfo(final BluetoothDevice aDevice) {
        String deviceName = null;
        // The name is read from the device below API 31, or from API 31 with BLUETOOTH_CONNECT.
        // Otherwise a null name is passed, and the stored name stays as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            deviceName = aDevice.getName();
        } else {
            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
        }
        WatchInfo watchInfo = GattClientService.this.getWatchInfo(aDevice, deviceName);
        return watchInfo;
    }

    /**
     * ウォッチ情報を取得します。一覧になければ追加します。
     * デバイス名が変わっていれば更新します。
     *
     * @param aDevice     対象のBluetoothDevice
     * @param aDeviceName デバイス名
     * @return ウォッチ情報
     */
    private WatchInfo getWatchInfo(final BluetoothDevice aDevice, final String aDeviceName) {
        synchronized (this.mWatchInfoListLock) {
            // Builds a probe WatchInfo and looks it up with indexOf, so matching follows
            // WatchInfo.equals. A found entry is returned with its identity kept, and a non-null
            // name that differs replaces its device name. An unknown device is appended and stays
            // until getAndUpdateWatchInfoList prunes it.
            WatchInfo watchInfo = new WatchInfo(aDevice, aDeviceName);
            int index = this.mWatchInfoList.indexOf(watchInfo);
            if (index >= 0) {
                WatchInfo existInfo = this.mWatchInfoList.get(index);
                if (aDeviceName != null && !aDeviceName.equals(existInfo.getDeviceName())) {
                    Log.d(Log.Tag.BLUETOOTH, "WatchInfo replace deviceName. before=" + existInfo.getDeviceName() + ", after=" + aDeviceName);
                    existInfo.setDeviceName(aDeviceName);
                }
                return existInfo;
            }
            this.mWatchInfoList.add(watchInfo);
            return watchInfo;
        }
    }

    /**
     * Bluetooth アダプタが有効か
     *
     * @return 有効ならtrue
     */
    public boolean isBluetoothAdapterEnabled() {
        return this.isBluetoothAdapterEnabled(this.mBluetoothAdapter);
    }

    /**
     * Bluetooth アダプタが有効か
     * Bluetooth 再起動中は無効とみなします
     *
     * @return 有効ならtrue
     */
    public boolean isBluetoothAdapterEnabled(BluetoothAdapter aBluetoothAdapter) {
        boolean rtn = false;
        // During a reboot the adapter counts as disabled even if it reports enabled; a null
        // adapter also gives false.
        if (sBluetoothRebootState != BluetoothRebootState.NONE) {
            rtn = false;
        } else if (aBluetoothAdapter != null) {
            rtn = aBluetoothAdapter.isEnabled();
        }
        return rtn;
    }

    /**
     * Bluetooth の有効化処理が短時間に繰り返し呼ばれていないかを調べます
     *
     * @return 実行してよければtrue
     */
    private boolean isBluetoothSafe() {
        // Limits bursts of scan re-enabling after STATE_ON. A call more than 7000 ms after the
        // previous one resets the counter and passes. Inside a burst, each call moves the
        // timestamp forward: counters 0, 1 and 2 still pass and become 1, 2 and 3, and the next
        // call sees 3 > 2 and is refused. Five calls each under 7 s apart give true, true, true,
        // true, false. Refusals go on until a gap longer than 7 s.
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.bluetoothSafeLastCallTime > this.bluetoothSafeIntervalTime) {
            this.bluetoothSafeCallCounter = 0;
            this.bluetoothSafeLastCallTime = currentTime;
            return true;
        }
        this.bluetoothSafeLastCallTime = currentTime;
        if (this.bluetoothSafeCallCounter > this.bluetoothSafeMaxConter) {
            return false;
        }
        this.bluetoothSafeCallCounter++;
        return true;
    }

    /**
     * フォアグラウンドサービスを開始します
     *
     * @param aSuppressLocation    true の場合、すでに付与されていなければ foregroundServiceType に location を含めない
     * @param aSuppressDataSync    true の場合、Android 15 以降で foregroundServiceType に dataSync を含めない
     */
    public void myStartForeground(final boolean aSuppressLocation, final boolean aSuppressDataSync) {
        Log.d(Log.Tag.OTHER, "GattClientService.myStartForeground() aSuppressLocation=" + aSuppressLocation + ", aSuppressDataSync=" + aSuppressDataSync);

        // Whether the app is in the foreground is one of the conditions for the dataSync type from
        // API 35.
        boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        Log.d(Log.Tag.OTHER, "GattClientService.myStartForeground() isForeground=" + isForeground);

        // The connect permission is BLUETOOTH_CONNECT from API 31 and ACCESS_FINE_LOCATION below.
        // It decides the connectedDevice type and the matching notification line.
        boolean isConnectedDevice = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isConnectedDevice = (this.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
        } else {
            isConnectedDevice = (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }

        Context context = GattClientService.this.getApplicationContext();

        Intent intent = new Intent(context, CasioLib.getInstance().getConfig().mTopClass);
        // Tapping the notification opens the configured top activity.
        PendingIntent openAppIntent = PendingIntentCompat.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT, false);

        Intent stopIntent = new Intent(this, getClass());
        stopIntent.setAction(ACTION_STOP_FOREGROUND_FROM_USER);
        // The stop action sends ACTION_STOP_FOREGROUND_FROM_USER back to this service;
        // FLAG_ONE_SHOT lets this PendingIntent be used once.
        PendingIntent stopForegroundIntent = PendingIntentCompat.getService(this, 0, stopIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT, false);

        int drawableId = CasioLib.getInstance().getConfig().mNotificationSmallIconResId;

        // The channel named foreground must exist before the notification is built, so the
        // channels are created only when it is missing.
        if (NotificationManagerCompat.from(context).getNotificationChannel("foreground") == null) {
            CasioLibUtil.createNotificationChannels(context);
        }

        // Collects the base text plus one line per claimed type, so from API 29 the expanded
        // notification lists exactly the types passed to startForeground.
        StringBuilder content = new StringBuilder(
                Html.fromHtml(GattClientService.this.getString(R.string.lib_notification_fgs_content_big_text), Html.FROM_HTML_MODE_LEGACY));

        // Stays 0 below API 29, where startForeground is called without any service type.
        int grantedFGSType = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            int currentFGSType = getForegroundServiceType();
            // すでに location が付与済み、または抑制しない場合
            boolean isPermittedForegroundLocationAccess = ((currentFGSType & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) != 0) || !aSuppressLocation;
            // fine または coarse のいずれかがあればよい
            boolean isAllowedLocation = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            // Example: with aSuppressLocation true and a current type without location, no
            // location type is claimed, even when a location permission is granted.
            if (isPermittedForegroundLocationAccess && isAllowedLocation) {
                content.append(Html.fromHtml("<br/>・" + GattClientService.this.getString(R.string.lib_notification_fgs_content_big_text_location), Html.FROM_HTML_MODE_LEGACY));
                grantedFGSType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            }

            // dataSync is always claimed below API 35. From 35 it needs aSuppressDataSync false
            // plus either the connect permission or the app in the foreground. On API 35,
            // myStartForeground(true, true) from boot never claims dataSync.
            // myStartForeground(false, false) with BLUETOOTH_CONNECT claims dataSync and
            // connectedDevice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
                    || (!aSuppressDataSync && (isConnectedDevice || isForeground))) {
                grantedFGSType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                content.append(Html.fromHtml("<br/>・" + GattClientService.this.getString(R.string.lib_notification_fgs_content_big_text_data_sync), Html.FROM_HTML_MODE_LEGACY));
            }

            if (isConnectedDevice) {
                content.append(Html.fromHtml("<br/>・" + GattClientService.this.getString(R.string.lib_notification_fgs_content_big_text_connected_device), Html.FROM_HTML_MODE_LEGACY));
                grantedFGSType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
            }

        } else {
            // Below API 29 no types are passed, so these checks only shape the notification text.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                content.append(Html.fromHtml("<br/>・" + GattClientService.this.getString(R.string.lib_notification_fgs_content_big_text_location), Html.FROM_HTML_MODE_LEGACY));
            }

            content.append(Html.fromHtml("<br/>・" + GattClientService.this.getString(R.string.lib_notification_fgs_content_big_text_data_sync), Html.FROM_HTML_MODE_LEGACY));
            if (isConnectedDevice) {
                content.append(Html.fromHtml("<br/>・" + GattClientService.this.getString(R.string.lib_notification_fgs_content_big_text_connected_device), Html.FROM_HTML_MODE_LEGACY));
            }
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(content);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "foreground")
                .setSmallIcon(drawableId)
                .setContentIntent(openAppIntent)
                .setSubText(null)
                .setContentTitle(GattClientService.this.getString(R.string.lib_notification_fgs_content_title))
                .setContentText(GattClientService.this.getString(R.string.lib_notification_fgs_content_text))
                .setStyle(bigTextStyle);

        // The stop action appears only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_delete, getText(R.string.lib_notification_fgs_action_stop), stopForegroundIntent));
        }

        Log.d(Log.Tag.OTHER, "GattClientService.myStartForeground() call ServiceCompat.startForeground() / mIsForeground=>true");
        // Always uses the same notification id, so each call replaces the previous foreground
        // notification and its types. mIsForeground is set only after the call returns.
        ServiceCompat.startForeground(this, FOREGROUND_SERVICE_NOTIFICATION_ID, builder.build(), grantedFGSType);
        mIsForeground = true;

        CasioLibUtil.logForegroundServiceType(this);
    }

    /**
     * アクティビティログと GPS ログの受信を通知します
     */
    public void notifyActivityAndGpsLogReceived(final BluetoothDevice aDevice, final byte[] aActivityLog, final byte[] aActivityHash, final byte[] aSpecificInfoLog, final byte[] aSpecificInfoHash, final byte[] aActivityHabitLog, final byte[] aActivityHabitHash) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onActivityAndGpsLogReceived(aDevice, aActivityLog, aActivityHash, aSpecificInfoLog, aSpecificInfoHash, aActivityHabitLog, aActivityHabitHash);
        }
    }

    /**
     * Analytics DEXデータ受信を通知します
     *
     * @param aDevice
     */
    public void notifyAnalyticsDEXDataReceived(final BluetoothDevice aDevice) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onAnalyticsDEXDataReceived(aDevice);
        }
    }

    /**
     * DEXデータのリクエストがあったことを通知します
     */
    public void notifyDEXDataRequested(final BluetoothDevice aDevice) {
        for (WatchDataUserInterfaceBase component : mWatchDataUserInterfaceSet) {
            component.onDEXDataRequested(aDevice);
        }
    }

    /**
     * Lifelog データ受信を通知します
     *
     * @param aDevice
     * @param aActivityLog
     * @param aSpecificInfoLog
     * @param aActivityTemp
     */
    public void notifyLifelogReceived(final BluetoothDevice aDevice, final byte[] aActivityLog, final byte[] aSpecificInfoLog, final byte[] aActivityTemp) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onLifeLogReceived(aDevice, aActivityLog, aSpecificInfoLog, aActivityTemp);
        }
    }

    public void notifyLocationBackgroundStateUpdated() {

    }

    /**
     * ログと地点データを通知します
     *
     * @param aDevice
     * @param aLogInfo
     * @param aPointMemoryInfo
     */
    public void notifyLogAndPointMemoryDataReceived(final BluetoothDevice aDevice, final List<WatchDataUserInterfaceBase.LogDataInfo> aLogInfo, final List<WatchDataUserInterfaceBase.PointMemoryDataInfo> aPointMemoryInfo) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onLogAndPointMemoryDataReceived(aDevice, aLogInfo, aPointMemoryInfo);
        }
    }

    /**
     * ログヘッダー受信を通知します
     *
     * @param aDevice
     * @param aLogHeaderInfo
     */
    public void notifyLogHeaderDataReceived(final BluetoothDevice aDevice, final List<WatchDataUserInterfaceBase.LogHeaderDataInfo> aLogHeaderInfo) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onLogHeaderDataReceived(aDevice, aLogHeaderInfo);
        }
    }

    /**
     * ミッションログ受信を通知します
     *
     * @param aDevice
     * @param aData
     */
    public void notifyMissionLogReceived(final BluetoothDevice aDevice, final byte[] aData) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            // Each component gets the command id and the end time parsed from aData; the parsing
            // is repeated for every component.
            component.onMissionLogReceived(aDevice, RemoteCasioWatchFeaturesService.getMissionLogCommandId(aData), RemoteCasioWatchFeaturesService.getMissionLogEndDateAndTime(aData));
        }
    }

    public void notifyOnAppTimeZoneChanged(final IOnExtraBleEventListener.ChangeTimeZoneType aChangeTimeZoneType, final CityInfo aCityInfo) {
        // Listeners are copied into a new list first, so a listener that adds or removes listeners
        // during the callback does not change who receives this event.
        for (final IOnExtraBleEventListener component : new ArrayList<>(this.mOnExtraBleEventListeners)) {
            component.onAppTimeZoneChanged(aChangeTimeZoneType, aCityInfo);
        }
    }

    private void notifyOnBluetoothStateChange(final int aState) {
        for (final IOnConnectionStateChangeListener component : new ArrayList<>(this.mOnConnectionStateChangeListeners)) {
            component.onBluetoothStateChange(aState);
        }
    }

    private void notifyOnChangedAdvertiseState(final WatchInfo aWatchInfo) {
        for (final IOnConnectionStateChangeListener component : new ArrayList<>(this.mOnConnectionStateChangeListeners)) {
            component.onChangedAdvertiseState(aWatchInfo);
        }
    }

    private void notifyOnServiceDestroyLifecycleCallbacks() {
        // onDestroy calls this after closing the components and before the base class is
        // destroyed.
        for (final IServiceLifecycleCallbacks callbacks : this.mLifecycleCallbacksSet) {
            callbacks.onServiceDestroy(this);
        }
    }

    public void notifyOnFinishedReadAirVersion(final boolean aSuccess) {
        for (final IOnConnectionStateChangeListener component : new ArrayList<>(this.mOnConnectionStateChangeListeners)) {
            component.onFinishedReadAirVersion(aSuccess);
        }
    }

    public void notifyOnFixedKindsOfConnection(final BluetoothDevice aDevice, final Calendar aCalendar, final int aWfsBlefKindsOfConnection, final boolean aHasTimeAdjustment) {
        for (final IOnExtraBleEventListener component : new ArrayList<>(this.mOnExtraBleEventListeners)) {
            component.onFixedKindsOfConnection(aDevice, aCalendar, aWfsBlefKindsOfConnection, aHasTimeAdjustment);
        }
    }

    public void notifyOnGtsUpdated(final boolean aNeedWatchTimeAdjust) {
        for (final IOnExtraBleEventListener component : new ArrayList<>(this.mOnExtraBleEventListeners)) {
            component.onGtsUpdated(aNeedWatchTimeAdjust);
        }
    }

    /**
     * 生存確認要求を通知します。
     * 受信データ保存が有効ならすぐに生存とし、そうでなければ 1000ms 以内に応答がなければ非生存とします。
     */
    public void notifyOnLiveCheckRequest() {
        boolean useSaveReceivedWatchData = CasioLib.getInstance().getConfig().mSaveReceivedWatchData;
        Log.d(Log.Tag.OTHER, "GattClientService notifyOnLiveCheckRequest() useSaveReceivedWatchData=" + useSaveReceivedWatchData);
        // With received-data saving on, listeners are told at once that the app is alive, and no
        // timeout is set.
        if (useSaveReceivedWatchData) {
            for (final IOnExtraBleEventListener component : new ArrayList<>(this.mOnExtraBleEventListeners)) {
                component.onSetLiveCheckResult(true);
            }
        } else {
            // Otherwise a one-second timeout that reports not alive is scheduled before the
            // listeners are asked. A listener that replies synchronously through
            // notifyOnSetLiveCheckResult therefore already finds the task to cancel.
            this.schedule("private/live_check_timeout", new Runnable() {

                @Override
                public void run() {
                    GattClientService.this.notifyOnSetLiveCheckResult(false);
                }
            }, 1000);

            for (final IOnExtraBleEventListener component : new ArrayList<>(this.mOnExtraBleEventListeners)) {
                component.onLiveCheckRequest();
            }
        }
    }

    /**
     * 通知設定の変化を通知します
     */
    public void notifyOnNotificationChanged() {
        for (final IOnExtraBleEventListener component : new ArrayList<>(this.mOnExtraBleEventListeners)) {
            component.onNotificationChanged();
        }
    }

    /**
     * 歩数データ書き換え要求を通知します。
     * 3000ms 以内に応答がなければ空のデータを設定します。
     */
    public void notifyOnRewriteStepCountDataRequest() {
        Log.d(Log.Tag.OTHER, "GattClientService notifyOnRewriteStepCountDataRequest()");
        // Same pattern: the three-second fallback, which sends sequence 0 with an empty list, is
        // scheduled before the listeners are asked. notifyOnSetRewriteStepCountData cancels it
        // when a listener answers.
        this.schedule("private/rewrite_step_count_data_request_timeout", new Runnable() {

            @Override
            public void run() {
                GattClientService.this.notifyOnSetRewriteStepCountData(0, Collections.emptyList());
            }
        }, 3000);
        for (final IOnExtraBleEventListener component : new ArrayList<>(this.mOnExtraBleEventListeners)) {
            component.onRewriteStepCountDataRequest();
        }
    }

    public void notifyOnScanCallBackFailed() {
        for (final IOnConnectionStateChangeListener component : new ArrayList<>(this.mOnConnectionStateChangeListeners)) {
            component.onScanCallBackFailed();
        }
    }

    public void notifyOnScheduleTimerScheduleUpdated(final BluetoothDevice aDevice, final boolean aHasAutonomousProcessRequest) {
        for (final IOnExtraBleEventListener component : new ArrayList<>(this.mOnExtraBleEventListeners)) {
            component.onScheduleTimerScheduleUpdated(aDevice, aHasAutonomousProcessRequest);
        }
    }

    /**
     * 生存確認の結果を通知します
     *
     * @param aAlive 生存しているか否か
     */
    public void notifyOnSetLiveCheckResult(final boolean aAlive) {
        Log.d(Log.Tag.OTHER, "GattClientService notifyOnSetLiveCheckResult() alive=" + aAlive);
        // A reply that comes before the timeout fires removes the scheduled false result. The
        // timeout itself also passes through here, where its cancel call has nothing left to
        // remove.
        this.cancel("private/live_check_timeout");

        for (final IOnExtraBleEventListener component : new ArrayList<>(this.mOnExtraBleEventListeners)) {
            component.onSetLiveCheckResult(aAlive);
        }
    }

    /**
     * 書き換える歩数データを通知します
     *
     * @param aSequence          番号
     * @param aCorrectionReserve 歩数データ
     */
    public void notifyOnSetRewriteStepCountData(final long aSequence, final List<Integer> aCorrectionReserve) {
        Log.d(Log.Tag.OTHER, "GattClientService notifyOnSetRewriteStepCountData() stepCountData=" + aCorrectionReserve);
        this.cancel("private/rewrite_step_count_data_request_timeout");

        for (final IOnExtraBleEventListener component : new ArrayList<>(this.mOnExtraBleEventListeners)) {
            component.onSetRewriteStepCountData(aSequence, aCorrectionReserve);
        }
    }

    public void notifyOnSynchronousBuzzerStateChanged(final BluetoothDevice aDevice, final boolean aState, final byte aBuzzerKinds) {
        for (final IOnExtraBleEventListener component : new ArrayList<>(this.mOnExtraBleEventListeners)) {
            component.onSynchronousBuzzerStateChanged(aDevice, aState, aBuzzerKinds);
        }
    }

    public void notifyOnUpdateTimeConnectionLogHistory(final BluetoothDevice aDevice, final List<Calendar> aRequestCalendar, final int aSaveKinds, final boolean aSuccess) {
        for (final IOnExtraBleEventListener component : new ArrayList<>(this.mOnExtraBleEventListeners)) {
            component.onUpdateTimeConnectionLogHistory(aDevice, aRequestCalendar, aSaveKinds, aSuccess);
        }
    }

    /**
     * 通知設定の復元を通知します
     */
    public void notifyRestoreNotificationSetting(final BluetoothDevice aDevice) {
        for (final AirDataUserInterfaceBase component : this.mAirDataUserInterfaceSet) {
            component.onRestoreNotificationSetting(aDevice);
        }
    }

    public void notifyRunModeLocationServerStateUpdated(final BluetoothDevice aDevice, final RunModeLocationServer.State aState) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onRunModeLocationServerStateUpdated(aDevice, aState);
        }
    }

    public void notifyRunModeLocationServerWriteRunningDistance(final BluetoothDevice aDevice, final boolean aSuccess) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onRunModeLocationServerWriteRunningDistance(aDevice, aSuccess);
        }
    }

    /**
     * 転送するログヘッダーの選択を通知します
     *
     * @param aCalendar
     */
    public void notifySelectLogHeaderAndTransmit(final BluetoothDevice aDevice, final List<Calendar> aCalendar) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onSelectLogHeaderAndTransmit(aDevice, aCalendar);
        }
    }

    /**
     * ウォッチデータの削除完了を通知するメソッドです
     *
     * @param aDevice        対象デバイス
     * @param aWatchDataType 削除したデータの種類
     * @param aSuccess       成功
     * @param aReason        理由
     */
    public void notifyWatchDataDeleteCompleted(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType,
                                               final boolean aSuccess, final int aReason) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onWatchDataDeleteCompleted(aDevice, aWatchDataType, aSuccess, aReason);
        }
    }

    /**
     * 転送確認の結果を通知します
     *
     * @param aDevice        対象デバイス
     * @param aWatchDataType データの種類
     * @param aUpdate        転送結果 (true:転送する  false:転送しない)
     */
    public void notifyWatchDataTransmitAskResult(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType, final boolean aUpdate) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onWatchDataTransmitAskResult(aDevice, aWatchDataType, aUpdate);
        }
    }

    /**
     * 転送確認が発生したことを通知するメソッドです
     *
     * @param aDevice        対象デバイス
     * @param aWatchDataType 対象データの種類
     */
    public void notifyWatchDataTransmitAsked(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onWatchDataTransmitAsked(aDevice, aWatchDataType);
        }
    }

    /**
     * 転送のキャンセル要求を通知するメソッドです
     *
     * @param aDevice        対象デバイス
     * @param aWatchDataType 対象データの種類
     */
    public void notifyWatchDataTransmitCancelRequest(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onWatchDataTransmitCancelRequest(aDevice, aWatchDataType);
        }
    }

    /**
     * 転送するデータがないことを通知するメソッドです
     *
     * @param aDevice        対象デバイス
     * @param aWatchDataType 対象データの種類
     */
    public void notifyWatchDataTransmitNoData(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType) {
        for (final WatchDataUserInterfaceBase component : this.mWatchDataUserInterfaceSet) {
            component.onWatchDataTransmitNoData(aDevice, aWatchDataType);
        }
    }

    /**
     * 機内モードが有効になった際に呼ばれます
     */
    public void onAirPlaneModeEnabled() {
        // 既にペアリング済みのデバイスを記録しておく
        if (CasioLibUtil.isNeedInvalidForConnectAutoAfterAirPlaneModeChanged()) {
            // Runs only when the airplane-mode check requires auto-connect to be held back. Every
            // paired watch is recorded as waiting, and a non-empty set starts the 48-hour
            // background-scan timeout. The connector is then rebuilt; with watches waiting,
            // isEnableUseConnectAuto returns false and reloadScanConnector builds the manual
            // connector.
            for (WatchInfo watchInfo : this.getAndUpdateWatchInfoList()) {
                if (watchInfo.isPaired()) {
                    mNotConnectedAfterBootCompletedDevices.add(watchInfo.getDevice());
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "GattClientService onAirPlaneModeEnabled() set not connected devices=" + mNotConnectedAfterBootCompletedDevices);
            if (!mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                this.scheduleStopServiceOnBackgroundScanTask();
            }

            this.reloadScanConnector();
        }
    }

    @Override
    public IBinder onBind(final Intent aIntent) {
        // Every bind, whatever the intent, gets the same LocalBinder.
        Log.d(Log.Tag.BLUETOOTH, "GattClientService.onBind() aIntent=" + aIntent);
        return this.mBinder;
    }

    /**
     * ウォッチとの接続状態の変化を受け取ります
     */
    public void onConnectionStateChange(BluetoothDevice aDevice, int aStatus,
                                        ConnectionState aConnectState, boolean aNotify, int aWfsBlefKindsOfConnection,
                                        boolean aIsNewConnect, boolean aIsDisconnectedForUpdateWatchSoft,
                                        String mConnectedMessage, boolean mWaitForConnection) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService onConnectionStateChange device=" +
                aDevice + ", connectState=" + aConnectState + ", kinds=" +
                aWfsBlefKindsOfConnection + ", notify=" + aNotify + ", updateWatchSoft=" +
                aIsDisconnectedForUpdateWatchSoft);

        // 接続ログの SD カード出力
        if (CasioLib.getInstance().getConfig().mOutputSdcardConnectionLog && aNotify) {
            if (aConnectState == ConnectionState.CONNECTING) {
                Log.startSdcardOutput(this, "connect_");
            } else {
                Log.stopSdcardOutput(this);
            }
        }

        // Scan targets are recomputed on every change, notified or not, because a client entering
        // or leaving CONNECTING or CONNECTED changes which watches may be scanned.
        this.updateEnabledScanConnectorForCurrentConnection();

        if (aNotify) {
            IOnConnectionStateChangeListener.ConnectionStateChangeArgs args = new IOnConnectionStateChangeListener.ConnectionStateChangeArgs();
            args.mDevice = aDevice;
            args.mStatus = aStatus;
            args.mConnectionState = aConnectState;
            args.mWfsBlefKindsOfConnection = aWfsBlefKindsOfConnection;
            args.mIsNewConnect = aIsNewConnect;
            args.mIsDisconnectedForUpdateWatchSoft = aIsDisconnectedForUpdateWatchSoft;
            args.mConnectedMessage = mConnectedMessage;
            args.mWaitForConnection = mWaitForConnection;
            for (final IOnConnectionStateChangeListener component : new ArrayList<>(this.mOnConnectionStateChangeListeners)) {
                component.onConnectionStateChange(args);
            }

            // A disconnected client is removed only after the listeners have seen the DISCONNECTED
            // state. A disconnect that is not notified keeps its client.
            if (aConnectState == ConnectionState.DISCONNECTED) {
                this.removeConnectWatchClient(aDevice);
            }
        }

    }

    @Override
    public int onStartCommand(final Intent aIntent, final int aFlags, final int aStartId) {
        Log.d(Log.Tag.OTHER, "GattClientService.onStartCommand() start aIntent=" + aIntent + ", aFlags=" + aFlags + ", aStartId=" + aStartId);

        CasioLibUtil.logForegroundServiceType(this);

        // A null intent skips every action. The value returned by the base class is passed on
        // unchanged.
        if (aIntent != null) {
            final String action = aIntent.getAction();
            if (INTENT_ACTION_REQUEST_MANUAL_MAIL_CHECK.equals(action)) {
                Log.w(Log.Tag.OTHER, "Unsupported manual mail check action.");
            } else if (AppControlServer.getActionRegisterAppControl(this).equals(action)) {
                synchronized (this.mConnectWatchClientListLock) {
                    for (final ConnectWatchClient client : this.mConnectWatchClientList) {
                        AppControlServer server = client.getAppControlServer();
                        if (server != null) {
                            server.onReceiveActionRegisterAppControl(aIntent);
                        }
                    }
                }
            } else if (ACTION_GTS_COMMAND.equals(action)) {
                // GTS commands are given the aggregate connection state.
                this.mGTSClock.onCommand(aIntent, this.getConnectionState());
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // After boot, the set of waiting watches is filled before the service goes
                // foreground, with location and dataSync suppressed.
                this.onBootCompleted();
                this.myStartForeground(true, true);
            } else if (ACTION_START_FOREGROUND.equals(action)) {
                boolean suppressLocation = aIntent.getBooleanExtra(EXTRA_SUPPRESS_FOREGROUND_SERVICE_TYPE_LOCATION, false);
                this.myStartForeground(suppressLocation, false);
            } else if (ACTION_STOP_FOREGROUND.equals(action)) {
                // Foreground is dropped together with its notification. The user variant also
                // stores a preference, which onCreate reads from API 31 to set mIsForeground.
                stopForeground(STOP_FOREGROUND_REMOVE);
                mIsForeground = false;
                Log.d(Log.Tag.OTHER, "GattClientService.onStartCommand() mIsForeground=>false");
            } else if (ACTION_STOP_FOREGROUND_FROM_USER.equals(action)) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                CasioLibPrefs.setForegroundServiceStoppedFromUser(this, true);
                mIsForeground = false;
                Log.d(Log.Tag.OTHER, "GattClientService.onStartCommand() mIsForeground=>false");
            } else if (ACTION_RESTART_FOREGROUND.equals(action)) {
                // A restart claims every type that the permissions allow, with nothing suppressed.
                myStartForeground(false, false);
            }

        }

        Log.d(Log.Tag.OTHER, "GattClientService.onStartCommand() end");

        return super.onStartCommand(aIntent, aFlags, aStartId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Log.Tag.BLUETOOTH, "GattClientService.onCreate() start / mIsForeground=" + mIsForeground);
        TimeCorrectInfo.getInstance().addLog("GattClientService#onCreate()");

        // GTSClock is created and registered as a listener before the adapter check, so it exists
        // even when onCreate returns early; onDestroy uses it without a null check.
        this.mGTSClock = new GTSClock(this);
        this.addOnConnectionStateChangeListener(this.mGTSClock);
        boolean useGlobalTimeSyncTest = CasioLibPrefs.isGlobalTimeSyncTestEnabled(this);
        TimeCorrectInfo.getInstance().addLog("CasioLibPrefs.isGlobalTimeSyncTestEnabled()=" + useGlobalTimeSyncTest);
        this.mGTSClock.setGlobalTimeSyncTestEnabled(useGlobalTimeSyncTest);
        boolean useGlobalTimeSync = CasioLibPrefs.isGlobalTimeSyncEnabled(this);
        TimeCorrectInfo.getInstance().addLog("CasioLibPrefs.isGlobalTimeSyncEnabled()=" + useGlobalTimeSync);
        // Only switches global time sync on; a false preference leaves GTSClock with whatever
        // setting it started with.
        if (useGlobalTimeSync) {
            this.mGTSClock.setGlobalTimeSyncEnabled(true);
        }

        mBluetoothAdapter = CasioLibUtil.getBluetoothAdapter(this);
        // Without an adapter, setup ends here: no handlers, scan connector, receivers or location
        // components are created.
        if (mBluetoothAdapter == null) {
            Log.w(Log.Tag.BLUETOOTH, "BluetoothAdapter is null.");
            Log.d(Log.Tag.BLUETOOTH, "GattClientService.onCreate() end");
            return;
        }

        this.mServiceHandler = new Handler(Looper.getMainLooper());

        // スキャン接続処理用のスレッド
        HandlerThread callScanConnectHandlerThread = new HandlerThread(GattClientService.class.getSimpleName() + ":ble-handler-thread");
        // Scan-connection work runs on this dedicated HandlerThread. Its handler must exist before
        // reloadScanConnector, which hands the handler to the connector.
        callScanConnectHandlerThread.start();
        this.mCallScanConnectHandler = new Handler(callScanConnectHandlerThread.getLooper());

        // Lets activity lifecycle code reach this service; onDestroy clears it again.
        CasioLib.getInstance().getActivityLifecycleCallbacks().setGattClientService(this);

        // The first connector starts from STOP with no device list, and
        // updateEnabledScanConnectorForCurrentConnection then gives it its targets.
        this.reloadScanConnector();
        this.updateEnabledScanConnectorForCurrentConnection();

        this.mAnalyticsServer = new AnalyticsServer(this);
        this.mAWSWatchGoogleAnalyticsDataSender = new AWSWatchGoogleAnalyticsDataSender(this);
        this.mWatchSerialGetter = new WatchSerialGetter(this);

        this.mLocationSettings = new LocationSettings(this);
        this.mLocationSettings.addListener(this.mLocationSettingsStateChangeListener);
        this.mLocationAndHeightManager = new LocationAndHeightManager(this, mServiceHandler);
        this.mCountryJudgmentServer = new CountryJudgmentServer(this, mServiceHandler);
        this.mCountryJudgmentServer.start();
        this.mLocationBackground = new LocationBackground(this);
        this.mGattServerService = new GattServerService(this);
        this.mGattServerService.onCreate();


        // Loads the paired watches from the database into mWatchInfoList.
        this.getAndUpdateWatchInfoList();

        // Adapter-state and airplane-mode receivers are registered non-exported. The bond-state
        // receiver and the permission-update action receiver are registered exported.
        ContextCompat.registerReceiver(this, this.mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.mAirPlaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.mBondStateChangedReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(this, this.mPermissionChkRequestReceiver, new IntentFilter(ACTION_UPDATE_PERMISSION),
                ContextCompat.RECEIVER_EXPORTED);

        // Tracks the default network from here on, with callbacks on mServiceHandler.
        this.registerDefaultNetworkCallback();

        // アプリまたはビルドが更新されたか
        boolean isCurrentBuild = CasioLibPrefs.isNewAppVersion(this) || CasioLibPrefs.isNewBuildVersion(this);

        // With the adapter on, a new app or build version below API 33 restarts Bluetooth through
        // requestResetBluetooth. Otherwise the clients are told the adapter is enabled and
        // scanning is switched on.
        if (mBluetoothAdapter.isEnabled()) {
            if (isCurrentBuild && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                this.requestResetBluetooth();
            } else {
                synchronized (this.mConnectWatchClientListLock) {
                    for (final ConnectWatchClient client : this.mConnectWatchClientList) {
                        client.onBluetoothStateEnabled();
                    }
                }
                this.setEnabledScanConnector(true);
            }
        }

        // if update application and paired watch devices exist, forcible to update all air data
        if (isCurrentBuild && this.hasPairingPairedWatch()) {
            Log.d(Log.Tag.OTHER, "Application is updated and has pairing watch data. Run to update air-data");
            ServerCheckService.startCheckAccess(this);
        }

        scheduleCleanupCollectionLog();

        CasioLibUtil.createNotificationChannels(this);

        CasioLibUtil.logForegroundServiceType(this);

        // Up to API 30 the service asks to be started in the foreground with
        // ACTION_START_FOREGROUND. From API 31 it does not go foreground here and only sets
        // mIsForeground from the stored user choice.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            Log.d(Log.Tag.OTHER, "WAC-11062 Case=all SDK_INT<=R startForegroundService()");
            CasioLibUtil.startForegroundService(this, ACTION_START_FOREGROUND, true, false, false, false);
        } else {
            // ユーザーが手動で停止していなければフォアグラウンド扱いとする
            mIsForeground = !CasioLibPrefs.isForegroundServiceStoppedFromUser(this);
            Log.d(Log.Tag.OTHER, "GattClientService.onCreate() WAC-11034 / WAC-11407 / WAC-12343 mIsForeground=>" + mIsForeground);
        }

        // Runs last, once Bluetooth, location settings and the clients are set up, so its checks
        // see the finished start-up state.
        notifyAlertAboutPhoneAndAppSettings();

        Log.d(Log.Tag.BLUETOOTH, "GattClientService.onCreate() end");
    }

    @Override
    public void onDestroy() {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService.onDestroy() start");

        // Scanning is stopped first, before the clients and the handler thread used by the
        // connector are shut down.
        this.setEnabledScanConnector(false);

        this.removeOnConnectionStateChangeListener(this.mGTSClock);
        this.mGTSClock.terminate();

        this.unregisterDefaultNetworkCallback();

        this.unregisterReceiver(this.mBluetoothStateReceiver);
        this.unregisterReceiver(this.mAirPlaneModeReceiver);
        this.unregisterReceiver(this.mBondStateChangedReceiver);
        this.unregisterReceiver(this.mPermissionChkRequestReceiver);

        this.cancelCleanupCollectionLog();

        if (this.mGattServerService != null) {
            this.mGattServerService.onDestroy();
        }

        // Here clients are closed without disconnect, unlike in disconnectAll.
        synchronized (this.mConnectWatchClientListLock) {
            for (final ConnectWatchClient client : this.mConnectWatchClientList) {
                client.close();
            }
            this.mConnectWatchClientList.clear();
        }

        if (this.mAnalyticsServer != null) {
            this.mAnalyticsServer.close();
        }
        if (this.mAWSWatchGoogleAnalyticsDataSender != null) {
            this.mAWSWatchGoogleAnalyticsDataSender.close();
        }
        if (this.mWatchSerialGetter != null) {
            this.mWatchSerialGetter.close();
        }
        if (this.mLocationSettings != null) {
            this.mLocationSettings.removeListener(this.mLocationSettingsStateChangeListener);
            this.mLocationSettings.close();
        }
        if (this.mLocationAndHeightManager != null) {
            this.mLocationAndHeightManager.close();
        }
        if (this.mCountryJudgmentServer != null) {
            this.mCountryJudgmentServer.close();
        }

        if (this.mLocationBackground != null) {
            this.mLocationBackground.close();
        }

        // Quitting the looper ends the scan-connection thread; messages still queued on it are
        // discarded.
        this.mCallScanConnectHandler.getLooper().quit();
        this.mCallScanConnectHandler = null;

        CasioLib.getInstance().getActivityLifecycleCallbacks().setGattClientService(null);

        // External objects are dropped before the lifecycle callbacks learn about the destroy.
        this.mExternalObjects.clear();

        notifyOnServiceDestroyLifecycleCallbacks();

        CasioLibUtil.cancelNotifyMessage(this, 6);

        Log.d(Log.Tag.BLUETOOTH, "GattClientService.onDestroy() end");

        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public void onLowMemory() {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService.onLowMemory()");
        super.onLowMemory();
    }

    public void onReadNameOfApplication() {
        // Disconnects, without closing, each client that is in service discovery; other clients
        // are left alone.
        synchronized (mConnectWatchClientListLock) {
            for (final ConnectWatchClient client : mConnectWatchClientList) {
                if (client.isServiceDiscovering()) {
                    client.disconnect();
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onTrimMemory(final int aLevel) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService.onTrimMemory() level=" + getTrimMemoryLevelString(aLevel));
        super.onTrimMemory(aLevel);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onUnbind(final Intent aIntent) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService.onUnbind() intent=" + aIntent);
        return super.onUnbind(aIntent);
    }

    /**
     * 自動接続の設定に従ってスキャン接続オブジェクトを作り直します
     * 直前のモードと再接続リストは引き継ぎます
     */
    public void reloadScanConnector() {
        Log.d(Log.Tag.BLUETOOTH, "called public scan api. reloadScanConnector()");

        // The old connector's mode and reconnect list are captured before it is stopped, so the
        // new connector resumes the same work. With no earlier connector, the new one starts in
        // STOP with no list.
        ScanConnectorBase.Mode modeBefore = ScanConnectorBase.Mode.STOP;
        List<BluetoothDevice> deviceList = null;
        if (this.mScanConnector != null) {
            modeBefore = this.mScanConnector.getMode();
            deviceList = this.mScanConnector.getReconnectDeviceList();
            this.mScanConnector.setMode(ScanConnectorBase.Mode.STOP, this.mEnableReconnectDeviceList);
        }

        // The manual connector is used when the preference turns auto-connect off, or while paired
        // watches still wait for their first connection. Because of short-circuit evaluation,
        // isEnableUseConnectAuto and its pruning run only when the preference is on. The auto
        // connector gets mGattCallbackOnAutoConnect to route its GATT callbacks to the clients.
        if (!CasioLibPrefs.isUseAutoConnect(this) || !this.isEnableUseConnectAuto()) {
            this.mScanConnector = new ManualScanConnector(this, this.mScanCallback, this.mCallScanConnectHandler);
        } else {
            this.mScanConnector = new AutoScanConnector(this, this.mScanCallback, this.mCallScanConnectHandler, this.mGattCallbackOnAutoConnect);
        }
        this.mScanConnector.setMode(modeBefore, deviceList);
    }

    public void addAirDataUserInterface(final AirDataUserInterfaceBase aComponent) {
        // A set, so registering the same component twice has no extra effect.
        this.mAirDataUserInterfaceSet.add(aComponent);
    }

    /**
     * 大気データ UI コンポーネントを除去します
     *
     * @param aComponent
     */
    public void removeAirDataUserInterface(final AirDataUserInterfaceBase aComponent) {
        this.mAirDataUserInterfaceSet.remove(aComponent);
    }

    /**
     * サービスのコンテキストに外部オブジェクトを保持します
     *
     * @param aKey    キー
     * @param aObject オブジェクト
     */
    public void addExternalObject(final String aKey, final Object aObject) {
        // Plain HashMap: putting a second object under the same key replaces the earlier one.
        this.mExternalObjects.put(aKey, aObject);
    }

    public Object getExternalObject(final String aKey) {
        // An absent key and a key stored with null both give null.
        if (this.mExternalObjects.containsKey(aKey)) {
            return this.mExternalObjects.get(aKey);
        }
        return null;
    }

    public Set<String> getExternalObjectNames() {
        // Returns the map's live key view, so later add and remove calls show through it.
        return this.mExternalObjects.keySet();
    }

    public boolean hasExternalObject(final String aKey) {
        return this.mExternalObjects.containsKey(aKey);
    }

    /**
     * サービスのコンテキストに保持する外部オブジェクトを削除します
     *
     * @param aKey キー
     */
    public void removeExternalObject(final String aKey) {
        if (this.mExternalObjects.containsKey(aKey)) {
            this.mExternalObjects.remove(aKey);
        }
    }

    public void removeNotConnectedAfterBootCompletedDevice(BluetoothDevice aDevice) {
        // Acts only when this removal empties the set. The notification flag, notification 6 and
        // the 48-hour timeout are dropped, and the connector is rebuilt; it may now be the auto
        // connector.
        if (this.mNotConnectedAfterBootCompletedDevices.remove(aDevice)) {
            if (this.mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                this.mIsNeedCannotConnectBackgroundNotification = false;
                CasioLibUtil.cancelNotifyMessage(this, 6);
                this.cancel("private/background_scan_timeout");
                this.reloadScanConnector();
            }
        }
    }

    public void addOnConnectionStateChangeListener(final IOnConnectionStateChangeListener aListener) {
        // Backed by a concurrent set, so adding the same listener twice keeps one entry, and each
        // event reaches it once.
        this.mOnConnectionStateChangeListeners.add(aListener);
    }

    /**
     * 接続状態の変化を受け取るリスナーを破棄します
     *
     * @param aListener リスナー
     */
    public void removeOnConnectionStateChangeListener(final IOnConnectionStateChangeListener aListener) {
        this.mOnConnectionStateChangeListeners.remove(aListener);
    }

    public void addOnExtraBleEventListener(final IOnExtraBleEventListener aListener) {
        this.mOnExtraBleEventListeners.add(aListener);
    }

    /**
     * BLE の拡張イベントを受け取るリスナーを削除します
     *
     * @param aListener リスナー
     */
    public void removeOnExtraBleEventListener(final IOnExtraBleEventListener aListener) {
        this.mOnExtraBleEventListeners.remove(aListener);
    }

    public void addServiceLifecycleCallbacks(final IServiceLifecycleCallbacks aCallbacks) {
        this.mLifecycleCallbacksSet.add(aCallbacks);
    }

    /**
     * サービス生存期間イベントを通知するリスナーを破棄します
     *
     * @param aCallbacks リスナー
     */
    public void removeServiceLifecycleCallbacks(final IServiceLifecycleCallbacks aCallbacks) {
        this.mLifecycleCallbacksSet.remove(aCallbacks);
    }

    public void addWatchDataUserInterface(final WatchDataUserInterfaceBase aComponent) {
        this.mWatchDataUserInterfaceSet.add(aComponent);
    }

    /**
     * ウォッチデータ UI コンポーネントを除去します
     *
     * @param aComponent UI コンポーネント
     */
    public void removeWatchDataUserInterface(final WatchDataUserInterfaceBase aComponent) {
        this.mWatchDataUserInterfaceSet.remove(aComponent);
    }

    /**
     * 名前が "CASIO" で始まる BLE デバイスとのコンパニオンデバイスの関連付けを要求します
     */
    public void associateDevelopMode() {
        // Expects a current activity and takes the companion manager from it. The filter accepts
        // BLE devices whose name starts with the fixed prefix in the pattern.
        CompanionDeviceManager deviceManager = CasioLib.getInstance().getActivityLifecycleCallbacks()
                .getCurrentActivity().getSystemService(CompanionDeviceManager.class);
        BluetoothLeDeviceFilter deviceFilter = new BluetoothLeDeviceFilter.Builder().setNamePattern(Pattern.compile("^CASIO"))
                .build();
        AssociationRequest request = new AssociationRequest.Builder().addDeviceFilter(deviceFilter).build();
        deviceManager.associate(request, new CompanionDeviceManager.Callback() {

            @Override
            public void onAssociationCreated(final AssociationInfo aAssociationInfo) {
                Log.d(Log.Tag.BLUETOOTH, "[Companion] onAssociationCreated");
                String message = "onAssociationCreated: ID=" + aAssociationInfo.getId() + " / " + aAssociationInfo.getDisplayName() + " - " + aAssociationInfo.getDeviceMacAddress();
                Log.d(Log.Tag.BLUETOOTH, "[Companion] : " + message);
            }

            @Override
            public void onAssociationPending(final IntentSender aIntentSender) {
                Log.d(Log.Tag.BLUETOOTH, "[Companion] onAssociationPending");
                // The selection dialog is launched from the current activity with request code 42,
                // so the result goes back to that activity.
                try {
                    CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity()
                            .startIntentSenderForResult(aIntentSender, SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Log.d(Log.Tag.BLUETOOTH, "[Companion] error : " + e);
                }
            }

            @Override
            public void onDeviceFound(final IntentSender aIntentSender) {
                Log.d(Log.Tag.BLUETOOTH, "[Companion] onDeviceFound");
                // Below API 33 the found-device sender is launched as well; from API 33 only
                // onAssociationPending launches one.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    try {
                        CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity()
                                .startIntentSenderForResult(aIntentSender, SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        Log.d(Log.Tag.BLUETOOTH, "[Companion] error : " + e);
                    }
                }
            }

            @Override
            public void onFailure(final CharSequence aError) {
                Log.d(Log.Tag.BLUETOOTH, "[Companion] onFailure");
            }
        }, null);
    }

    public void closeOverlay() {
        // Posted to mServiceHandler, so the overlay is handled on the main thread whatever thread
        // calls this.
        mServiceHandler.post(new Runnable() {

            @Override
            public void run() {
                CasioLib.getInstance().closeOverlay();
            }
        });
    }

    /**
     * BluetoothAdapterをリセット(無効化→有効化)します
     */
    public void requestResetBluetooth() {
        // A reset starts only when the adapter is fully on; any other state returns unchanged. The
        // reset disables the adapter now. STATE_OFF in mBluetoothStateReceiver then schedules
        // BluetoothOnRunnable 5 s later to turn it back on.
        int state = this.mBluetoothAdapter.getState();
        Log.d(Log.Tag.BLUETOOTH, "post requestResetBluetooth() state=" + state);

        if (state == BluetoothAdapter.STATE_ON) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && this.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
            }
            else{
                sBluetoothRebootState = this.disableBluetoothAdapter() ? BluetoothRebootState.REBOOTING : BluetoothRebootState.NONE;
            }

            // When the state stays NONE (API 33 and later, a missing permission or a failed
            // disable), listeners get STATE_OFF from here rather than from the receiver.
            if (sBluetoothRebootState == BluetoothRebootState.NONE) {
                notifyOnBluetoothStateChange(BluetoothAdapter.STATE_OFF);
            }
        } else {
            Log.d(Log.Tag.BLUETOOTH, "cancel requestResetBluetooth state=" + state);
            return;
        }


        Log.d(Log.Tag.OTHER, "requestResetBluetooth state=" + state + ", changed=" + (sBluetoothRebootState != BluetoothRebootState.NONE));
    }

    public void requestUpdateTimeCorrectInfoForDemoMode() {
        this.mGTSClock.requestUpdateTimeCorrectInfoForDemoMode();
    }

    public void restartScanIfNeeded() {
        Log.d(Log.Tag.BLUETOOTH, "called private scan api. restartScanIfNeeded()");
        this.mScanConnector.restartScanIfNeeded();
    }

    /**
     * 対象ウォッチ情報をペアリングの一覧に保存します
     *
     * @param aWatchInfo ウォッチ情報
     */
    public void saveWatchInfo(final WatchInfo aWatchInfo) {
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();

        // The name is settled before the insert, so the stored row carries the de-duplicated name.
        // The list is then reloaded to match the database.
        this.updateWatchInfoName(aWatchInfo);

        aWatchInfo.setIsSuccessDBInsert(dbHelper.insertOrUpdatePairedWatchInfo(aWatchInfo));

        this.getAndUpdateWatchInfoList();
    }

    /**
     * 未ペアリングのウォッチ情報に、ペアリング済みのウォッチと重複しない名前を付けます
     *
     * @param aWatchInfo ウォッチ情報
     */
    private void updateWatchInfoName(final WatchInfo aWatchInfo) {
        synchronized (this.mWatchInfoListLock) {
            String deviceName = aWatchInfo.getDeviceName();
            CasioLibUtil.DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(deviceName);
            // Paired watches keep their name, and a device name with no known type is left
            // unchanged.
            if (aWatchInfo.isPaired() || deviceType == null) {
                return;
            }
            if (deviceType.isLimitedWatchName()) {
                aWatchInfo.setName(this.updateLimitedWatchName(deviceType, aWatchInfo.getName()));
                return;
            }
            // Other models get the device name, then Name(2), Name(3) and so on, whichever comes
            // first that no paired watch uses. With paired watches named A and A(2), an unpaired A
            // becomes A(3).
            int number = 1;
            while (true) {
                String name = (number == 1) ? deviceName : deviceName + "(" + number + ")";
                if (!this.isUsedPairedWatchName(name)) {
                    aWatchInfo.setName(name);
                    return;
                }
                number++;
            }
        }
    }

    /**
     * 名前の長さに制限のあるモデルについて、ペアリング済みのウォッチと重複しない名前を返します
     * 連番は9までとします
     *
     * @param aDeviceType デバイス種別
     * @param aName       元の名前
     * @return 名前
     */
    private String updateLimitedWatchName(final CasioLibUtil.DeviceType aDeviceType, final String aName) {
        if (aName == null) {
            return null;
        }
        // Two characters are kept free for an underscore and one digit. Example with a limit of 8:
        // ABCDEFGH is cut to ABCDEF. The candidates are ABCDEFGH itself, then ABCDEF_2 to
        // ABCDEF_8, and ABCDEF_9 is returned without a check. A null name stays null.
        int maxLength = CasioLibUtil.getLimitedWatchNameLength(aDeviceType) - 2;
        String baseName = aName.length() <= maxLength ? aName : aName.substring(0, maxLength);
        synchronized (this.mWatchInfoListLock) {
            int number = 1;
            while (true) {
                String name = (number == 1) ? aName : baseName + "_" + number;
                if (number >= 9) {
                    return name;
                }
                if (!this.isUsedPairedWatchName(name)) {
                    return name;
                }
                number++;
            }
        }
    }

    /**
     * ペアリング済みのウォッチで指定の名前が使われているか調べます
     */
    private boolean isUsedPairedWatchName(final String aName) {
        // Both naming methods call this while holding mWatchInfoListLock. It compares against
        // getName, not the device name, and only for paired entries.
        for (WatchInfo watchInfo : this.mWatchInfoList) {
            if (watchInfo.isPaired() && aName.equals(watchInfo.getName())) {
                return true;
            }
        }
        return false;
    }

    public void setDEXData(String aAddress, final byte[] aDEXData) {
        // Clients are matched by the exact address string, and every match receives the data.
        synchronized (this.mConnectWatchClientListLock) {
            for (final ConnectWatchClient client : this.mConnectWatchClientList) {
                if (client.getDevice().getAddress().equals(aAddress)) {
                    client.setDEXData(aDEXData);
                }
            }
        }
    }

    public void setEnabledAutoConnection(final boolean aEnabled) {
        Log.d(Log.Tag.BLUETOOTH, "setEnabledAutoConnection enable=" + aEnabled);
        // Enabling takes effect after 1000 ms of uptime; disabling uses Long.MAX_VALUE, which no
        // uptime can pass. Example: enabling at uptime 50000 stores 51000, so
        // isEnabledAutoConnection stays false until the uptime passes 51000. The initial 0 leaves
        // auto-connection enabled from the start.
        this.mDisableAutoConnectionTime = aEnabled ? SystemClock.uptimeMillis() + ENABLE_AUTO_CONNECTION_DELAY : Long.MAX_VALUE;
    }

    /**
     * 自動接続が可能かを返します
     * 接続中のウォッチがある場合や、無効化期間中は false です
     */
    public boolean isEnabledAutoConnection() {
        // A client still in CONNECTING blocks auto-connection whatever the time.
        for (ConnectWatchClient client : this.getConnectWatchClientList()) {
            if (client.getConnectionState() == ConnectionState.CONNECTING) {
                return false;
            }
        }
        return SystemClock.uptimeMillis() > this.mDisableAutoConnectionTime;
    }

    /**
     * @param aEnabled 接続時のデータ転送を有効にするか否か
     */
    public void setEnabledDataTransmitOnConnection(final boolean aEnabled) {
        this.mIsEnabledDataTransmitOnConnection = aEnabled;
    }

    public boolean isEnabledDataTransmitOnConnection() {
        return this.mIsEnabledDataTransmitOnConnection;
    }

    /**
     * @param aEnabled 接続待機を有効にするか否か
     */
    public void setEnabledWaitForConnection(final boolean aEnabled) {
        Log.d(Log.Tag.BLUETOOTH, "setEnabledWaitForConnection enabled=" + aEnabled);
        this.mIsEnabledWaitForConnection = aEnabled;
    }

    public boolean isEnabledWaitForConnection() {
        return this.mIsEnabledWaitForConnection;
    }

    /**
     * GTS の時刻同期処理の有効 / 無効を設定します.
     *
     * @param aEnabled 状態
     */
    public void setGlobalTimeSyncEnabled(final boolean aEnabled) {
        // Forwards to the GTSClock built in onCreate.
        this.mGTSClock.setGlobalTimeSyncEnabled(aEnabled);
    }

    /**
     * GTS のテストモードの有効 / 無効を設定します.
     *
     * @param aEnabled 状態
     */
    public void setGlobalTimeSyncTestEnabled(final boolean aEnabled) {
        this.mGTSClock.setGlobalTimeSyncTestEnabled(aEnabled);
    }

    /**
     * スキャン接続のモードを設定します
     *
     * @param aMode 設定モード
     */
    public void setScanConnectorMode(final ScanConnectorBase.Mode aMode) {
        Log.d(Log.Tag.BLUETOOTH, "called public scan api. setScanConnectorMode() mode=" + aMode + ", enabledInternal=" + this.mEnabledScanConnectorOnInternal + ", enableReconnectDeviceList=" + this.mEnableReconnectDeviceList);
        // Clears any single-device reconnect request, so the next enable uses the stored list
        // again.
        this.mRequestingScanConnectorMode = aMode;
        this.mRequestingScanConnectorReconnectDevice = null;
        if (this.mEnabledScanConnectorOnInternal) {
            this.mScanConnector.setMode(aMode, this.mEnableReconnectDeviceList);
        }
    }

    /**
     * 指定のデバイスを再接続対象としてスキャン接続を再接続モードにします
     *
     * @param aDevice
     */
    public void setScanConnectorReconnectMode(BluetoothDevice aDevice) {
        Log.d(Log.Tag.BLUETOOTH, "called public scan api. setScanConnectorReconnectMode() device=" + aDevice + ", enabledInternal=" + this.mEnabledScanConnectorOnInternal + ", enableReconnectDeviceList=" + this.mEnableReconnectDeviceList);
        this.mRequestingScanConnectorMode = ScanConnectorBase.Mode.RECONNECT;
        this.mRequestingScanConnectorReconnectDevice = aDevice;
        if (this.mEnabledScanConnectorOnInternal) {
            // Scanning is redirected now only when it is internally enabled. Otherwise the request
            // waits for setEnabledScanConnector(true), which builds the same one-device list.
            List<BluetoothDevice> deviceList = new ArrayList<>();
            deviceList.add(aDevice);
            this.mScanConnector.setMode(this.mRequestingScanConnectorMode, deviceList);
        }
    }

    /**
     * 接続待機中のウォッチについて、接続を続けるか切断するかを設定します
     *
     * @param aDevice
     * @param aIsConnected
     */
    public void setWaitForConnectionResult(BluetoothDevice aDevice, boolean aIsConnected) {
        Log.d(Log.Tag.BLUETOOTH, "setWaitForConnectionResult device=" + aDevice + ", connect=" + aIsConnected);
        // A null device is ignored. For an unknown device, getConnectWatchClient creates a new
        // client, which is not CONNECTING, so the method returns right after.
        if (aDevice == null) {
            return;
        }

        ConnectWatchClient client = this.getConnectWatchClient(aDevice);
        if (client.getConnectionState() != ConnectionState.CONNECTING) {
            return;
        }
        // true lets the client go on with its connection; false disconnects it through
        // disconnectCompatible.
        if (aIsConnected) {
            client.setWaitForConnectionResult();
        } else {
            client.disconnectCompatible();
        }
    }

    /**
     * 指定のウォッチ情報の接続順序を最新にする
     *
     * @param aWatchInfo ウォッチ情報
     */
    public void setWatchInfoConnectedOrderToLatest(WatchInfo aWatchInfo) {
        synchronized (this.mWatchInfoListLock) {
            // The watch gets one more than the highest order among the others, or 0 when there are
            // none, and the others are not changed. Example: others at 3 and 7 give 8. The watch
            // is then saved if paired, and the scan targets are recomputed, because the top-order
            // device is always a scan target.
            int topOrder = 0;
            for (WatchInfo pairedWatchInfo : this.mWatchInfoList) {
                if (!pairedWatchInfo.equals(aWatchInfo)) {
                    if (topOrder <= pairedWatchInfo.getConnectedOrder()) {
                        topOrder = pairedWatchInfo.getConnectedOrder() + 1;
                    }
                }
            }
            aWatchInfo.setConnectedOrder(topOrder);
        }
        this.updateWatchInfo(aWatchInfo);
        this.updateEnabledScanConnectorForCurrentConnection();
    }

    public void showOverlay() {
        mServiceHandler.post(new Runnable() {

            @Override
            public void run() {
                CasioLib.getInstance().showOverlay();
            }
        });
    }

    /**
     * 指定のウォッチへの接続を開始します
     *
     * @param aDevice 対象デバイス
     */
    public void connect(final BluetoothDevice aDevice) {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService - connect() device=" + aDevice);
        // Internal scanning is switched off first. updateEnabledScanConnectorForCurrentConnection
        // switches it back on when the connection state later changes to anything but CONNECTING.
        this.setEnabledScanConnector(false);
        ConnectWatchClient client = this.getConnectWatchClient(aDevice);
        client.connect();
    }

    public AWSWatchGoogleAnalyticsDataSender getAWSWatchGoogleAnalyticsDataSender() {
        return this.mAWSWatchGoogleAnalyticsDataSender;
    }

    public AnalyticsServer getAnalyticsServer() {
        return this.mAnalyticsServer;
    }

    /**
     * DB からペアリング済みのウォッチ情報を読み直し、
     * 広告中または接続中の未ペアリングのウォッチ情報を残した一覧を返します
     *
     * @return ウォッチ情報の一覧のコピー
     */
    public List<WatchInfo> getAndUpdateWatchInfoList() {
        synchronized (this.mWatchInfoListLock) {
            // The list is rebuilt from the database, and the previous entries are merged back in;
            // each old entry first loses its advertise listener. A copy is returned, so callers
            // can iterate it without the lock.
            List<WatchInfo> beforeList = new ArrayList<>(this.mWatchInfoList);
            this.mWatchInfoList.clear();
            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            this.mWatchInfoList.addAll(dbHelper.getPairedWatchInfoList());
            for (WatchInfo watchInfo : beforeList) {
                watchInfo.setOnUpdateAdvertiseStateListener(null, null);
                int index = this.mWatchInfoList.indexOf(watchInfo);
                // An entry no longer in the database survives only while it is advertising or its
                // client is not DISCONNECTED. The client lookup creates a client if none exists.
                if (index < 0) {
                    if (!watchInfo.isAdvertising() && this.getConnectWatchClient(watchInfo.getDevice()).getConnectionState() == ConnectionState.DISCONNECTED) {
                        continue;
                    }
                    watchInfo.setOnUpdateAdvertiseStateListener(this.mOnAdvertiseStateChangedListener, this.mServiceHandler);
                    watchInfo.setAdvertiseTime(watchInfo);
                    this.mWatchInfoList.add(watchInfo);
                } else {
                    // An entry still in the database replaces the fresh copy at the same index, so
                    // its object identity and advertise state survive the reload, and it gets the
                    // listener back.
                    this.mWatchInfoList.remove(index);
                    this.mWatchInfoList.add(index, watchInfo);
                    watchInfo.setOnUpdateAdvertiseStateListener(this.mOnAdvertiseStateChangedListener, this.mServiceHandler);
                    watchInfo.setAdvertiseTime(watchInfo);
                }
            }
            return new ArrayList<>(this.mWatchInfoList);
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return this.mBluetoothAdapter;
    }

    public BluetoothGatt getBluetoothGattFromScanConnector(final BluetoothDevice aDevice) {
        // Delegates to the connector that reloadScanConnector built last.
        return this.mScanConnector.getNewConnection(aDevice);
    }

    public Handler getCallScanConnectHandler() {
        return this.mCallScanConnectHandler;
    }

    /**
     * 指定デバイスの接続オブジェクトを返します。なければ作成します。
     *
     * @param aDevice 対象デバイス
     * @return 接続オブジェクト
     */
    public ConnectWatchClient getConnectWatchClient(final BluetoothDevice aDevice) {
        synchronized (this.mConnectWatchClientListLock) {
            // Finds the client by BluetoothDevice.equals, or creates and appends one, all under
            // the lock, so two threads asking for the same device get the same client. Callers
            // that only want a state check therefore still add a client for a device seen for the
            // first time.
            for (final ConnectWatchClient client : this.mConnectWatchClientList) {
                if (client.getDevice().equals(aDevice)) {
                    return client;
                }
            }
            ConnectWatchClient newClient = new ConnectWatchClient(this, aDevice);
            this.mConnectWatchClientList.add(newClient);
            return newClient;
        }
    }

    /**
     * 切断状態でない接続オブジェクトの一覧を返します
     */
    public List<ConnectWatchClient> getConnectWatchClientList() {
        // Snapshot of the clients that are CONNECTING or CONNECTED. It is taken under the lock and
        // returned as a new list, so callers iterate without holding the lock.
        List<ConnectWatchClient> clientList = new ArrayList<>();
        synchronized (this.mConnectWatchClientListLock) {
            for (final ConnectWatchClient client : this.mConnectWatchClientList) {
                if (client.getConnectionState() != ConnectionState.DISCONNECTED) {
                    clientList.add(client);
                }
            }
        }
        return clientList;
    }

    /**
     * すべての接続オブジェクトの一覧を返します
     */
    public List<ConnectWatchClient> getConnectWatchClientListAll() {
        List<ConnectWatchClient> clientList = new ArrayList<>();
        synchronized (this.mConnectWatchClientListLock) {
            for (final ConnectWatchClient client : this.mConnectWatchClientList) {
                clientList.add(client);
            }
        }
        return clientList;
    }

    /**
     * OS 上で GATT 接続されているデバイスのうち、対応するウォッチのものを返します
     */
    public List<BluetoothDevice> getConnectedDeicesOnFW() {
        // With the adapter off or rebooting, or BLUETOOTH_CONNECT missing from API 31, the result
        // is an empty list.
        if (!this.isBluetoothAdapterEnabled()) {
            return Collections.emptyList();
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> connectedDevices;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
            connectedDevices = null;
        } else {
            connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        }
        if (connectedDevices == null) {
            return Collections.emptyList();
        }
        List<BluetoothDevice> deviceList = new ArrayList<>();
        // Keeps only GATT-connected devices whose name passes isEnabledDeviceName. The name comes
        // through getWatchInfo, which also adds a WatchInfo for each device checked.
        for (BluetoothDevice device : connectedDevices) {
            if (this.isEnabledDeviceName(this.getWatchInfo(device).getDeviceName())) {
                deviceList.add(device);
            }
        }
        return deviceList;
    }

    /**
     * 複数接続制限が有効な場合に、接続処理を続けてよいかを判定します
     *
     * @param aClient            接続中のクライアント
     * @param aKindsOfConnection 接続の種類
     * @return 判定結果
     */
    public ConnectingContinueResult getConnectingContinueResultForRestrictMultiConnection(final ConnectWatchClient aClient, final int aKindsOfConnection) {
        // Without the multi-connection restriction, every connection continues.
        boolean isRestrictMultiConnection = CasioLibPrefs.isRestrictMultiConnection(this);
        Log.d(Log.Tag.BLUETOOTH, "GattClientService getConnectingContinueResultForRestrictMultiConnection() device=" + aClient.getDevice() + ", kindsOfConnection=" + aKindsOfConnection + ", isRestrictMultiConnection=" + isRestrictMultiConnection);
        if (!isRestrictMultiConnection) {
            return ConnectingContinueResult.CONTINUE;
        }
        boolean hasConnectedAlwaysConnectModel = false;
        boolean hasConnectedPartTimeModel = false;
        // Only CONNECTED clients are counted, split into models where
        // isPartTimeLinkAndAlwaysConnect holds (always-connect) and all others (part-time).
        for (ConnectWatchClient client : this.getConnectWatchClientList()) {
            if (client.getConnectionState() == ConnectionState.CONNECTED) {
                if (client.getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                    hasConnectedAlwaysConnectModel = true;
                } else {
                    hasConnectedPartTimeModel = true;
                }
            }
        }
        // An unpaired watch may continue only when no watch of either kind is connected.
        if (!this.getWatchInfo(aClient.getDevice()).isPaired()) {
            if (!hasConnectedAlwaysConnectModel && !hasConnectedPartTimeModel) {
                return ConnectingContinueResult.CONTINUE;
            }
            return ConnectingContinueResult.FAILED;
        }
        boolean isAlwaysConnectModel = aClient.getDeviceType().isPartTimeLinkAndAlwaysConnect();
        BluetoothDevice topOrderDevice = this.getTopConnectedOrderDevice();
        Log.d(Log.Tag.BLUETOOTH, "GattClientService getConnectingContinueResultForRestrictMultiConnection() isAlwaysConnectModel=" + isAlwaysConnectModel + ", hasConnectedAlwaysConnectModel=" + hasConnectedAlwaysConnectModel + ", hasConnectedPartTimeModel=" + hasConnectedPartTimeModel + ", topConnectedOrderDevice=" + topOrderDevice);
        ConnectingContinueResult result;
        // A paired always-connect model continues fully when it has the top connected order.
        // Otherwise kind 11 fails and every other kind is limited to ONLY_TIME_ADJUST.
        if (isAlwaysConnectModel) {
            if (aClient.getDevice().equals(topOrderDevice)) {
                result = ConnectingContinueResult.CONTINUE;
            } else if (aKindsOfConnection == 11) {
                result = ConnectingContinueResult.FAILED;
            } else {
                result = ConnectingContinueResult.ONLY_TIME_ADJUST;
            }
        } else if (hasConnectedPartTimeModel) {
            result = ConnectingContinueResult.FAILED;
        } else if (hasConnectedAlwaysConnectModel) {
            if (aKindsOfConnection == 3 || aKindsOfConnection == 4 || aKindsOfConnection == 2) {
                result = ConnectingContinueResult.CONTINUE;
            } else {
                result = ConnectingContinueResult.FAILED;
            }
        } else {
            result = ConnectingContinueResult.CONTINUE;
        }
        Log.d(Log.Tag.BLUETOOTH, "GattClientService getConnectingContinueResultForRestrictMultiConnection() ret=" + result);
        return result;
    }

    /**
     * 全体の接続状態を返します
     * 接続済みがあれば CONNECTED、接続中があれば CONNECTING、それ以外は DISCONNECTED
     */
    public ConnectionState getConnectionState() {
        // CONNECTED from any client wins; CONNECTING is kept only while nothing CONNECTED has been
        // seen. Clients in DISCONNECTED, CONNECTING and CONNECTED give CONNECTED, and no clients
        // at all give DISCONNECTED.
        ConnectionState state = ConnectionState.DISCONNECTED;
        synchronized (this.mConnectWatchClientListLock) {
            for (final ConnectWatchClient client : this.mConnectWatchClientList) {
                ConnectionState clientState = client.getConnectionState();
                if (clientState == ConnectionState.CONNECTED) {
                    state = ConnectionState.CONNECTED;
                } else if (clientState == ConnectionState.CONNECTING && state == ConnectionState.DISCONNECTED) {
                    state = ConnectionState.CONNECTING;
                }
            }
        }
        return state;
    }

    public CountryJudgmentServer getCountryJudgmentServer() {
        return this.mCountryJudgmentServer;
    }

    public GattServerService getGattServerService() {
        return this.mGattServerService;
    }

    public LocationAndHeightManager getLocationAndHeightManager() {
        return this.mLocationAndHeightManager;
    }

    public LocationBackground getLocationBackground() {
        return this.mLocationBackground;
    }

    public LocationSettings getLocationSettings() {
        return this.mLocationSettings;
    }

    public Handler getServiceHandler() {
        return this.mServiceHandler;
    }

    public WatchSerialGetter getWatchSerialGetter() {
        return this.mWatchSerialGetter;
    }

    public boolean hasPairingPairedWatch() {
        // Reads the database directly, not mWatchInfoList.
        synchronized (this.mWatchInfoListLock) {
            return !CasioLib.getInstance().getDBHelper().getPairedWatchInfoList().isEmpty();
        }
    }

    /**
     * ペアリング済みのすべてのウォッチと接続済みかを返します
     */
    public boolean isConnectedAllPairedWatch() {
        // Every paired watch in the database must have a CONNECTED client; with no paired watches
        // the result is true. The lookups create clients for paired watches that had none.
        synchronized (this.mWatchInfoListLock) {
            for (WatchInfo watchInfo : CasioLib.getInstance().getDBHelper().getPairedWatchInfoList()) {
                if (this.getConnectWatchClient(watchInfo.getDevice()).getConnectionState() != ConnectionState.CONNECTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isEnableDefaultNetwork() {
        // The field is read once into a local, so an unregister that sets it to null cannot slip
        // in between the null check and the use.
        MyNetworkCallback networkCallback = this.mDefaultNetworkCallback;
        boolean isAvailable;
        if (networkCallback == null) {
            isAvailable = false;
        } else {
            isAvailable = networkCallback.isAvailable();
        }
        Log.d(Log.Tag.OTHER, "isEnableDefaultNetwork() mDefaultNetworkCallback=" + this.mDefaultNetworkCallback + ", ret=" + isAvailable);
        return isAvailable;
    }

    /**
     * 自動接続を使用してよいかを返します
     * 起動後にまだ接続していないペアリング済みデバイスがある間は false です
     */
    public boolean isEnableUseConnectAuto() {
        Log.d(Log.Tag.BLUETOOTH, "CasioLibBluetoothGattCallback isEnableUseConnectAuto() isBackgroundScanTimeout=" + this.mIsBackgroundScanTimeout + ", not connected devices=" + this.mNotConnectedAfterBootCompletedDevices);
        // Once the 48-hour background-scan timeout has fired, auto-connect is allowed even with
        // watches still waiting.
        if (this.mIsBackgroundScanTimeout) {
            return true;
        }
        if (this.mNotConnectedAfterBootCompletedDevices.isEmpty()) {
            return true;
        }
        // Watches that are no longer paired leave the waiting set. If that empties it, the
        // notification flag, notification 6 and the timeout are cleared, but the connector is not
        // rebuilt here.
        this.mNotConnectedAfterBootCompletedDevices.removeIf(device -> !this.getWatchInfo(device).isPaired());
        if (this.mNotConnectedAfterBootCompletedDevices.isEmpty()) {
            this.mIsNeedCannotConnectBackgroundNotification = false;
            CasioLibUtil.cancelNotifyMessage(this, 6);
            this.cancel("private/background_scan_timeout");
            return true;
        }
        Log.d(Log.Tag.BLUETOOTH, "GattClientService isEnableUseConnectAuto() return false. not connected devices=" + this.mNotConnectedAfterBootCompletedDevices);
        return false;
    }

    /**
     * 対応するウォッチのデバイス名かを返します
     *
     * @param aDeviceName デバイス名
     */
    public boolean isEnabledDeviceName(final String aDeviceName) {
        if (aDeviceName == null) {
            return false;
        }
        // NUL characters are removed before the comparison. The whole cleaned name must equal,
        // ignoring case, the fixed prefix, a space and one configured filter entry. A match whose
        // raw name has no known device type is still rejected, and a null name never matches.
        String name = aDeviceName.replace("\0", "");
        String[] enableDeviceNameFilter = CasioLib.getInstance().getConfig().mEnableDeviceNameFilter;
        for (String filter : enableDeviceNameFilter) {
            if (name.compareToIgnoreCase("CASIO " + filter) == 0) {
                if (CasioLibUtil.DeviceType.getDeviceType(aDeviceName) == null) {
                    Log.w(Log.Tag.BLUETOOTH, "GattClientService isEnabledDeviceName() enable device name, but unsupported device type. name=" + aDeviceName);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 位置情報へのアクセスが許されているかを返します
     * アプリがフォアグラウンドか、location 種別付きのフォアグラウンドサービス動作中の場合に true です
     */
    public boolean isLocationAccessPermitted() {
        // Below API 29 the type check is skipped and counts as met. Example on API 29 and later:
        // with the app in the background and mIsForeground true, but no location type claimed, the
        // result is false.
        boolean isApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        boolean hasLocationType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) == 0) {
            hasLocationType = false;
        } else {
            hasLocationType = true;
        }
        Log.d(Log.Tag.OTHER, "GattClientService.isLocationAccessPermitted() isApplicationInForeground=" + isApplicationInForeground + ", mIsForeground=" + mIsForeground + ", isForegroundServiceHasLocationType=" + hasLocationType);
        return isApplicationInForeground || (mIsForeground && hasLocationType);
    }

    public boolean isPaired() {
        // Reloads the list and reports whether any entry is paired.
        for (WatchInfo watchInfo : this.getAndUpdateWatchInfoList()) {
            if (watchInfo.isPaired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 監視を開始する
     *
     * @param address 指定のウォッチのBluetoothAddress
     */
    public void startObserving(String address) {
        // Acts only when the companion approach is in use and the device has companion device
        // setup; an address without an association is logged and ignored.
        if (CasioLibUtil.isUseCompanion()) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
                Log.e(Log.Tag.BLUETOOTH, "GattClientService#startObserving() has not FEATURE_COMPANION_DEVICE_SETUP");
                return;
            }
            try {
                CompanionDeviceManager deviceManager = getSystemService(CompanionDeviceManager.class);
                deviceManager.startObservingDevicePresence(address);
                Log.d(Log.Tag.BLUETOOTH, "GattClientService#startObserving() address : " + address);
            } catch (DeviceNotAssociatedException e) {
                Log.e(Log.Tag.BLUETOOTH, "GattClientService#startObserving() error : " + e);
            }
        }
    }

    /**
     * 関連付け済みで未接続のペアリング済みウォッチの監視を開始する
     * 監視予定のアドレスは対象外とする
     */
    public void startObservingAllAssociations() {
        if (CasioLibUtil.isUseCompanion()) {
            boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
            // Observing is started only while the app is in the background.
            if (isForeground) {
                Log.w(Log.Tag.BLUETOOTH, "GattClientService#startObservingAllAssociations() application is in foreground");
                return;
            }
            List<String> deviceList;
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
                Log.e(Log.Tag.BLUETOOTH, "GattClientService#startObservingAllAssociations() has not FEATURE_COMPANION_DEVICE_SETUP");
                return;
            }
            try {
                CompanionDeviceManager deviceManager = getSystemService(CompanionDeviceManager.class);
                List<WatchInfo> list = CasioLib.getInstance().getDBHelper().getPairedWatchInfoList();
                // From API 33 each association carries a MacAddress, skipped when null; below,
                // associations are plain address strings. In both cases an address is matched
                // case-insensitively against the paired watches from the database.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    List<AssociationInfo> deviceList1 = deviceManager.getMyAssociations();
                    for (AssociationInfo info : deviceList1) {
                        MacAddress mac = info.getDeviceMacAddress();
                        if (mac == null) {
                            continue;
                        }
                        String address = mac.toString();
                        for (WatchInfo watchInfo : list) {
                            if (watchInfo.getDevice().getAddress().toUpperCase().equals(address.toUpperCase())) {
                                if (this.getConnectWatchClient(watchInfo.getDevice()).getConnectionState() == ConnectionState.DISCONNECTED) {
                                    // Observing starts only for a disconnected watch whose
                                    // upper-case address is absent from mScheduledObserving or
                                    // mapped to false.
                                    if (!mScheduledObserving.containsKey(address.toUpperCase()) || !mScheduledObserving.get(address.toUpperCase())) {
                                        deviceManager.startObservingDevicePresence(address);
                                        Log.d(Log.Tag.BLUETOOTH, "GattClientService#startObservingAllAssociations() address : " + address);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    deviceList = deviceManager.getAssociations();
                    for (String deviceAddress : deviceList) {
                        if (deviceAddress == null) {
                            continue;
                        }
                        for (WatchInfo watchInfo : list) {
                            if (watchInfo.getDevice().getAddress().toUpperCase().equals(deviceAddress.toUpperCase())) {
                                if (this.getConnectWatchClient(watchInfo.getDevice()).getConnectionState() == ConnectionState.DISCONNECTED) {
                                    if (!mScheduledObserving.containsKey(deviceAddress.toUpperCase()) || !mScheduledObserving.get(deviceAddress.toUpperCase())) {
                                        deviceManager.startObservingDevicePresence(deviceAddress);
                                        Log.d(Log.Tag.BLUETOOTH, "GattClientService#startObservingAllAssociations() address : " + deviceAddress);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (DeviceNotAssociatedException e) {
                // A DeviceNotAssociatedException ends the whole loop, so associations after the
                // failing one are not observed in this call.
                Log.e(Log.Tag.BLUETOOTH, "GattClientService#startObservingAllAssociations() error : " + e);
            }
        }
    }

    /**
     * 監視を停止する
     *
     * @param address 指定のウォッチのBluetoothAddress
     */
    public void stopObserving(String address) {
        if (CasioLibUtil.isUseCompanion()) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
                Log.e(Log.Tag.BLUETOOTH, "GattClientService#stopObserving() has not FEATURE_COMPANION_DEVICE_SETUP");
                return;
            }
            try {
                CompanionDeviceManager deviceManager = getSystemService(CompanionDeviceManager.class);
                deviceManager.stopObservingDevicePresence(address);
                Log.d(Log.Tag.BLUETOOTH, "GattClientService#stopObserving() address : " + address);
            } catch (DeviceNotAssociatedException e) {
                Log.e(Log.Tag.BLUETOOTH, "GattClientService#stopObserving() error : " + e);
            }
        }
    }

    /**
     * 関連付け済みで未接続のペアリング済みウォッチの監視を停止する
     */
    public void stopObservingAllAssociations() {
        // Stops observing only for paired watches whose client is DISCONNECTED, so connected
        // watches keep their presence observing. Foreground state and mScheduledObserving are not
        // checked here.
        if (CasioLibUtil.isUseCompanion()) {
            List<String> deviceList;
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
                Log.e(Log.Tag.BLUETOOTH, "GattClientService#stopObservingAllAssociations() has not FEATURE_COMPANION_DEVICE_SETUP");
                return;
            }
            try {
                CompanionDeviceManager deviceManager = getSystemService(CompanionDeviceManager.class);
                List<WatchInfo> list = CasioLib.getInstance().getDBHelper().getPairedWatchInfoList();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    List<AssociationInfo> deviceList1 = deviceManager.getMyAssociations();
                    for (AssociationInfo info : deviceList1) {
                        MacAddress mac = info.getDeviceMacAddress();
                        if (mac == null) {
                            continue;
                        }
                        String address = mac.toString();

                        for (WatchInfo watchInfo : list) {
                            if (watchInfo.getDevice().getAddress().toUpperCase().equals(address.toUpperCase())) {
                                if (this.getConnectWatchClient(watchInfo.getDevice()).getConnectionState() == ConnectionState.DISCONNECTED) {
                                    deviceManager.stopObservingDevicePresence(address);
                                    Log.d(Log.Tag.BLUETOOTH, "GattClientService#stopObservingAllAssociations() stop : " + address);
                                }
                            }
                        }
                    }
                } else {
                    deviceList = deviceManager.getAssociations();
                    for (String deviceAddress : deviceList) {
                        if (deviceAddress == null) {
                            continue;
                        }
                        for (WatchInfo watchInfo : list) {
                            if (watchInfo.getDevice().getAddress().toUpperCase().equals(deviceAddress.toUpperCase())) {
                                if (this.getConnectWatchClient(watchInfo.getDevice()).getConnectionState() == ConnectionState.DISCONNECTED) {
                                    deviceManager.stopObservingDevicePresence(deviceAddress);
                                    Log.d(Log.Tag.BLUETOOTH, "GattClientService#stopObservingAllAssociations() stop : " + deviceAddress);
                                }
                            }
                        }
                    }
                }
            } catch (DeviceNotAssociatedException e) {
                Log.e(Log.Tag.BLUETOOTH, "GattClientService#stopObservingAllAssociations() error : " + e);
            }
        }
    }

    /**
     * 現在の接続状況に基づき、スキャン対象のウォッチを再設定します
     */
    public void updateEnabledScanConnectorForCurrentConnection() {
        boolean isMulti = CasioLibPrefs.isRestrictMultiConnection(this);

        // isMulti holds the multi-connection restriction preference.
        boolean isConnecting = false;
        boolean hasConnectedPartTimeModel = false;
        for (ConnectWatchClient client : this.getConnectWatchClientList()) {
            if (client.getConnectionState() == ConnectionState.CONNECTING) {
                isConnecting = true;
            }
            if (client.getConnectionState() == ConnectionState.CONNECTED) {
                if (!client.getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                    hasConnectedPartTimeModel = true;
                }
            }
        }

        Log.d(Log.Tag.BLUETOOTH, "GattClientService updateEnabledScanConnectorForCurrentConnection() isRestrictMultiConnection=" + isMulti + ", hasConnectingModel=" + isConnecting + ", hasConnectedPartTimeModel=" + hasConnectedPartTimeModel);

        // Any earlier re-evaluation timer is dropped; the always-connect branch below may schedule
        // a new one.
        this.cancel("private/reset_update_enabled_scan_connector");
        // While any watch is connecting, scanning is switched off entirely.
        if (isConnecting) {
            this.setEnabledScanConnector(false);
        } else {
            if (isMulti) {
                BluetoothDevice topOrderDevice = this.getTopConnectedOrderDevice();

                List<BluetoothDevice> deviceList = new ArrayList<>();
                long nextProgressRemainTime = -1;
                // Under the restriction, a paired watch that is not connected is scanned for in
                // three cases: it has the top connected order; it is an always-connect model last
                // set 24 hours or more ago; or it is a part-time model while no part-time model is
                // connected.
                for (final WatchInfo watchInfo : this.getAndUpdateWatchInfoList()) {
                    final BluetoothDevice device = watchInfo.getDevice();
                    if (watchInfo.isPaired() && !this.isConnected(device)) {
                        boolean isAlwaysConnectModel = watchInfo.getDeviceType().isPartTimeLinkAndAlwaysConnect();
                        boolean isOver24hour = GattClientService.isOver24HourFromLastTimeUpdated(watchInfo);
                        Log.d(Log.Tag.OTHER, "updateEnabledScanConnectorForCurrentConnection() isAlwaysConnectModel=" + isAlwaysConnectModel + ", isOver24HourFromLastTimeUpdated=" + isOver24hour + ", topConnectedOrderDevice=" + topOrderDevice);
                        if (device.equals(topOrderDevice) || (isAlwaysConnectModel && isOver24hour) || (!isAlwaysConnectModel && !hasConnectedPartTimeModel)) {
                            deviceList.add(device);
                        } else {
                            if (isAlwaysConnectModel) {
                                // Each always-connect model left out schedules a re-evaluation for
                                // when its 24 hours run out; the earliest of these wins.
                                nextProgressRemainTime = this.resetUpdateEnabledScanConnectorForCurrentConnectionTask(watchInfo, nextProgressRemainTime);
                            }
                        }
                    }
                }
                // The list may be empty; it is still passed on and stored as
                // mEnableReconnectDeviceList.
                this.setEnabledScanConnector(true, deviceList);
            } else {
                // Without the restriction, no device list limits the connector.
                this.setEnabledScanConnector(true, null);
            }
        }
    }

    /**
     * 常時接続モデルが時刻合わせ間隔を超える時刻に、スキャン対象の再設定を予定します
     * より早い時刻が既に予定されている場合は何もしません
     *
     * @param aWatchInfo  ウォッチ情報
     * @param aResetTime  現在予定されている残り時間 (未予定なら負の値)
     * @return 予定した残り時間
     */
    private long resetUpdateEnabledScanConnectorForCurrentConnectionTask(final WatchInfo aWatchInfo, final long aResetTime) {
        // remainTime is what is left of the 24-hour interval since the watch's last time set. A
        // watch set 20 hours ago gives 4 hours, so a run is scheduled 4 h 10 s from now. A second
        // watch set 22 hours ago gives 2 hours, which is smaller, so it replaces the task. A
        // remaining time of zero or less, or a later one, keeps aResetTime.
        long currentTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        long lastTime = aWatchInfo.getTime(WatchInfo.TimeDataType.SET_TIME_LATEST);
        long remainTime = ALWAYS_CONNECT_MODEL_AUTO_TIME_CONNECT_INTERVAL - (currentTime - lastTime);
        Log.d(Log.Tag.BLUETOOTH, "GattClientService resetUpdateEnabledScanConnectorForCurrentConnectionTask() resetTime=" + aResetTime + ", " + remainTime);
        if (0 < remainTime && (aResetTime < 0 || remainTime < aResetTime)) {
            this.cancel("private/reset_update_enabled_scan_connector");
            this.schedule("private/reset_update_enabled_scan_connector", new Runnable() {

                @Override
                public void run() {
                    GattClientService.this.updateEnabledScanConnectorForCurrentConnection();
                }
            }, TimeUnit.SECONDS.toMillis(10) + remainTime);
            return remainTime;
        }
        return aResetTime;
    }

    public void updateOverlayCloseTime() {
        mServiceHandler.post(new Runnable() {

            @Override
            public void run() {
                CasioLib.getInstance().updateOverlayCloseTime();
            }
        });
    }

    /**
     * 対象ウォッチ情報がペアリング済みなら保存します
     *
     * @param aWatchInfo ウォッチ情報
     */
    public void updateWatchInfo(final WatchInfo aWatchInfo) {
        // Unpaired watches are never written; only paired ones go through saveWatchInfo.
        if (aWatchInfo.isPaired()) {
            this.saveWatchInfo(aWatchInfo);
        }
    }

    /**
     * 対象ウォッチの接続日時を記録し、理由によっては接続順序を更新します
     *
     * @param aWatchInfo ウオッチ情報
     * @param aReason    理由
     */
    public void updateWatchInfoConnectedTime(WatchInfo aWatchInfo, final int aReason) {
        synchronized (this.mWatchInfoListLock) {
            // The connected time is always updated, but reasons 3, -3 and -1 skip the reordering.
            aWatchInfo.setConnectedTime(TimeCorrectInfo.getInstance().currentTimeMillis());

            if ((aReason != 3) && (aReason != -3) && (aReason != -1)) {
                // 対象ウォッチの接続順序を他のウォッチより後にする
                int topOrder = 0;
                // Example: target at 0, others at 2 and 5, and the one at 2 connected. The target
                // gets 6 and the connected watch gets 7, so connected watches end above the target
                // in their previous relative order.
                for (WatchInfo pairedWatchInfo : this.mWatchInfoList) {
                    if (!pairedWatchInfo.equals(aWatchInfo)) {
                        if (topOrder <= pairedWatchInfo.getConnectedOrder()) {
                            topOrder = pairedWatchInfo.getConnectedOrder() + 1;
                        }
                    }
                }
                aWatchInfo.setConnectedOrder(topOrder);

                // 接続中の他のウォッチの接続順序をさらに後ろへ繰り上げる
                List<WatchInfo> connectedWatchInfoList = new ArrayList<>();
                for (ConnectWatchClient client : this.getConnectWatchClientList()) {
                    if (client.getConnectionState() == ConnectionState.CONNECTED && !client.getDevice().equals(aWatchInfo.getDevice())) {
                        connectedWatchInfoList.add(this.getWatchInfo(client.getDevice()));
                    }
                }

                // Sorting by current order keeps the relative order of the connected watches when
                // they are renumbered.
                Collections.sort(connectedWatchInfoList, new Comparator<WatchInfo>() {

                    @Override
                    public int compare(final WatchInfo aInfo1, final WatchInfo aInfo2) {
                        return aInfo1.getConnectedOrder() - aInfo2.getConnectedOrder();
                    }
                });

                for (int i = 0; i < connectedWatchInfoList.size(); i++) {
                    connectedWatchInfoList.get(i).setConnectedOrder(topOrder + 1 + i);
                    this.updateWatchInfo(connectedWatchInfoList.get(i));
                }
            }

            // The target is saved last, still under the list lock. Each updateWatchInfo on a
            // paired watch reloads the list through saveWatchInfo.
            this.updateWatchInfo(aWatchInfo);
        }
    }

    /**
     * 端末起動完了時に呼ばれます
     * ペアリング済みのデバイスを未接続として記録し、スキャン接続を作り直します
     */
    private void onBootCompleted() {
        // Unlike the airplane-mode path, mIsBackgroundScanTimeout is reset here even when no watch
        // is paired.
        if (CasioLibUtil.isNeedInvalidForConnectAutoAfterBootCompleted()) {
            for (WatchInfo watchInfo : this.getAndUpdateWatchInfoList()) {
                if (watchInfo.isPaired()) {
                    mNotConnectedAfterBootCompletedDevices.add(watchInfo.getDevice());
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "GattClientService onBootCompleted() set not connected devices=" + mNotConnectedAfterBootCompletedDevices);
            mIsBackgroundScanTimeout = false;
            if (!mNotConnectedAfterBootCompletedDevices.isEmpty()) {
                this.scheduleStopServiceOnBackgroundScanTask();
            }
            this.reloadScanConnector();
        }
    }

    /**
     * バックグラウンドスキャンのタイムアウトを予定します
     * タイムアウト時に自動接続が使えなければ、自動接続を使うようにスキャン接続を作り直します
     */
    private void scheduleStopServiceOnBackgroundScanTask() {
        // Each call clears the timeout flag, so isEnableUseConnectAuto again depends on the
        // waiting set.
        this.mIsBackgroundScanTimeout = false;
        // With immediate notification the flag is raised now. Otherwise the flag and notification
        // 6 are cleared, and the flag is raised only when the timeout fires.
        final boolean isImmediatelyNotification = CasioLibUtil.isNeedCannotConnectBackgroundNotificationImmediately();
        if (isImmediatelyNotification) {
            this.mIsNeedCannotConnectBackgroundNotification = true;
            this.isBluetoothAdapterEnabled();
        } else {
            this.mIsNeedCannotConnectBackgroundNotification = false;
            CasioLibUtil.cancelNotifyMessage(this, 6);
        }
        // A task that is already pending is kept, so repeated boot or airplane events do not push
        // the 48-hour deadline back.
        if (!this.hasTask("private/background_scan_timeout")) {
            this.schedule("private/background_scan_timeout", new Runnable() {

                @Override
                public void run() {
                    boolean isEnableUseConnectAuto = GattClientService.this.isEnableUseConnectAuto();
                    boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
                    Log.d(Log.Tag.BLUETOOTH, "CasioLibBluetoothGattCallback scheduleStopServiceOnBackgroundScanTask() run() isEnableUseConnectAuto=" + isEnableUseConnectAuto + ", isForeground=" + isForeground);
                    // After 48 hours with watches still waiting, the timeout flag makes
                    // isEnableUseConnectAuto true, so the reload can build the auto connector if
                    // the preference allows it.
                    if (!isEnableUseConnectAuto) {
                        GattClientService.this.mIsBackgroundScanTimeout = true;
                        if (!isImmediatelyNotification) {
                            GattClientService.this.mIsNeedCannotConnectBackgroundNotification = true;
                            GattClientService.this.isBluetoothAdapterEnabled();
                        }
                        GattClientService.this.reloadScanConnector();
                    }
                }
            }, BACKGROUND_SCAN_TIMEOUT);
        }
    }

    private void stopService() {
        Log.d(Log.Tag.BLUETOOTH, "GattClientService.stopService()");
        this.stopService(new Intent(this, GattClientService.class));
    }

    /**
     * 端末やアプリの設定に問題があれば通知で知らせます
     */
    private void notifyAlertAboutPhoneAndAppSettings() {
        // The checks run in order and stop at the first problem, so each call posts at most one
        // alert. No paired watch: nothing. Bluetooth off outside a reboot: notification 10. A
        // watch connected or connecting: nothing. Location off: notification 9. Then the
        // nearby-devices permission from API 31 (12) or fine location below it (11).
        if (!this.isPaired()) {
            return;
        }
        if (!this.isBluetoothAdapterEnabled() && sBluetoothRebootState != BluetoothRebootState.REBOOTING) {
            CasioLibUtil.notifyMessage(this, this.getString(R.string.lib_please_activate_bluetooth), 10);
            return;
        }
        ConnectionState connectionState = this.getConnectionState();
        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.CONNECTING) {
            return;
        }
        LocationSettings locationSettings = this.mLocationSettings;
        if (locationSettings != null && !locationSettings.isEnabled()) {
            CasioLibUtil.notifyMessage(this, this.getString(R.string.lib_please_activate_location), 9);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            CasioLibUtil.notifyMessage(this, this.getString(R.string.lib_service_msg_nearby_device), 12);
        } else {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            CasioLibUtil.notifyMessage(this, this.getString(R.string.lib_service_msg_location), 11);
        }
    }

    private void registerDefaultNetworkCallback() {
        Log.d(Log.Tag.OTHER, "GattClientService.registerDefaultNetworkCallback()");
        this.mDefaultNetworkCallback = new MyNetworkCallback();
        // The callback's availability flag is updated on mServiceHandler.
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(this.mDefaultNetworkCallback, this.mServiceHandler);
    }

    private void unregisterDefaultNetworkCallback() {
        Log.d(Log.Tag.OTHER, "GattClientService.unregisterDefaultNetworkCallback()");
        // The field is set to null afterwards, so isEnableDefaultNetwork reports false from then
        // on.
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(this.mDefaultNetworkCallback);
        this.mDefaultNetworkCallback = null;
    }

    /**
     * 指定デバイスの接続オブジェクトを切断して一覧から除去します
     */
    private void removeConnectWatchClient(final BluetoothDevice aDevice) {
        ConnectWatchClient target = null;
        synchronized (this.mConnectWatchClientListLock) {
            for (final ConnectWatchClient client : this.mConnectWatchClientList) {
                if (client.getDevice().equals(aDevice)) {
                    target = client;
                    break;
                }
            }
        }
        // Disconnects and closes before removing, outside the lock: disconnecting takes the client's
        // configuration lock, which a watch callback may hold while it waits for this list.
        if (target != null) {
            target.disconnect();
            target.close();
            synchronized (this.mConnectWatchClientListLock) {
                this.mConnectWatchClientList.remove(target);
            }
        }
    }

    /**
     * スキャンレコードを AD 構造ごとに解析してログに出し、Manufacturer Specific Data を返します
     *
     * @param aScanRecord スキャンレコード
     * @return Manufacturer Specific Data (なければ空配列)
     */
    private byte[] retrieveManufacturerSpecificData(final byte[] aScanRecord) {
        // Walks the record as length-prefixed AD structures: a length byte that counts the type
        // byte and the data, then the type, then length minus one data bytes. Example: 03 FF 34 12
        // is one structure of type 0xFF with data 34 12.
        byte[] manufacturerData = new byte[0];
        int offset = 0;
        while (offset < aScanRecord.length) {
            int length = aScanRecord[offset] & 0xff;
            // Parsing stops at a zero length, which ends a zero-padded record, or at a structure
            // that would run past the end.
            if (length == 0 || offset + 1 + length > aScanRecord.length) {
                break;
            }
            int type = aScanRecord[offset + 1] & 0xff;
            byte[] data = Arrays.copyOfRange(aScanRecord, offset + 2, offset + 1 + length);
            String typeName = this.getAdTypeName(type);
            if (type != 0xFF) {
                Log.d(Log.Tag.BLUETOOTH, String.format("Type: 0x%02X (%s), Raw Data: %s", type, typeName, CasioLibUtil.toHexString(data)));
            } else if (data.length >= 2) {
                // The manufacturer id is the first two data bytes in little-endian order, so 34 12
                // gives 0x1234.
                int manufacturerId = (data[1] & 0xff) << 8 | (data[0] & 0xff);
                String dataString = CasioLibUtil.toString(Arrays.copyOfRange(data, 2, data.length));
                Log.d(Log.Tag.BLUETOOTH, String.format("Type: 0x%02X (%s), Manufacturer ID: 0x%04X, Data: %s", type, typeName, manufacturerId, dataString));
                // The returned array keeps the id bytes at the front. A later 0xFF structure
                // replaces an earlier one, and without any the empty array is returned.
                manufacturerData = Arrays.copyOf(data, data.length);
            } else {
                Log.w(Log.Tag.BLUETOOTH, String.format("Type: 0x%02X (%s), Data: %s", type, typeName, CasioLibUtil.toHexString(data)));
            }
            offset += 1 + length;
        }
        return manufacturerData;
    }

    /**
     * BluetoothAdapterが無効になった際に呼ばれる
     */
    private void onBluetoothStateOff() {
        // Clients are disconnected, closed and dropped before scanning stops and listeners hear
        // STATE_OFF. The turn-on-Bluetooth prompt is skipped during a reboot, because the
        // scheduled task turns the adapter back on.
        CasioLibUtil.cancelNotifyMessage(this, 6);

        this.disconnectAll();

        this.setEnabledScanConnector(false);

        this.notifyOnBluetoothStateChange(BluetoothAdapter.STATE_OFF);

        if (sBluetoothRebootState != BluetoothRebootState.REBOOTING) {
            CasioLibUtil.notifyMessage(this, this.getString(R.string.lib_please_activate_bluetooth), 10);
        }
    }

    /**
     * BluetoothAdapterが有効になった際に呼ばれる
     */
    private void onBluetoothStateOn() {
        // Existing clients are told first, then the list is refreshed and listeners hear STATE_ON.
        // Scanning is switched on again only if isBluetoothSafe allows this call in the burst, and
        // notification 10 is cleared in every case.
        synchronized (this.mConnectWatchClientListLock) {
            for (final ConnectWatchClient client : this.mConnectWatchClientList) {
                client.onBluetoothStateEnabled();
            }
        }

        //情報を最新状態にする
        this.getAndUpdateWatchInfoList();

        this.notifyOnBluetoothStateChange(BluetoothAdapter.STATE_ON);

        if (this.isBluetoothSafe()) {
            this.setEnabledScanConnector(true);
        }

        CasioLibUtil.cancelNotifyMessage(this, 10);

    }

    private static boolean isOver24HourFromLastTimeUpdated(final WatchInfo aWatchInfo) {
        // True at exactly 24 hours after the last time set; uses the corrected clock from
        // TimeCorrectInfo.
        return TimeCorrectInfo.getInstance().currentTimeMillis() - aWatchInfo.getTime(WatchInfo.TimeDataType.SET_TIME_LATEST)
                >= ALWAYS_CONNECT_MODEL_AUTO_TIME_CONNECT_INTERVAL;
    }

    /**
     * Bluetooth が有効(または有効化中)かを返します
     * Bluetooth 再起動中は有効とみなします
     */
    public static boolean isBluetoothEnabled(Context aContext) {
        Log.d(Log.Tag.BLUETOOTH, "isBluetoothEnabled() state=" + sBluetoothRebootState);
        // Counts a reboot in progress as enabled, the opposite of isBluetoothAdapterEnabled, and
        // treats TURNING_ON like ON.
        if (sBluetoothRebootState != BluetoothRebootState.NONE) {
            return true;
        }
        int state = CasioLibUtil.getBluetoothAdapter(aContext).getState();
        return state == BluetoothAdapter.STATE_TURNING_ON || state == BluetoothAdapter.STATE_ON;
    }

    private boolean isConnected(final BluetoothDevice aDevice) {
        // A device without a client counts as not connected, and no client is created here.
        synchronized (this.mConnectWatchClientListLock) {
            for (final ConnectWatchClient client : this.mConnectWatchClientList) {
                if (client.getDevice().equals(aDevice)) {
                    return (client.getConnectionState() != ConnectionState.DISCONNECTED);
                }
            }
        }
        return false;
    }

    /**
     * サービス破棄を通知するコールバックです
     */
    public interface IServiceLifecycleCallbacks {
        /**
         * Called from onDestroy after the components are closed and before the base class's
         * onDestroy.
         */
        void onServiceDestroy(final Service aService);
    }

    /**
     * 大気データを扱う UI コンポーネントの基底クラスです
     */
    public static abstract class AirDataUserInterfaceBase {

        /** 更新できない理由: 電池残量低下 */
        public static final int CANNOT_UPDATED_REASON_LOW_BATTERY = 1;
        /** 更新できない理由: 温度 */
        public static final int CANNOT_UPDATED_REASON_LOW_TEMPERATURE = 2;
        public static final int CANNOT_UPDATED_REASON_LOW_FLASH_IS_NOT_ERASE = 3;
        public static final int CANNOT_UPDATED_REASON_LOW_BUSY = 4;
        /** 更新できない理由: ユーザーによるキャンセル */
        public static final int CANNOT_UPDATED_REASON_USER_CANCELED = -2;
        /** 更新できない理由: 更新確認のタイムアウト */
        public static final int CANNOT_UPDATED_REASON_UPDATE_ASK_TIMEOUT = -1;

        /**
         * Every callback has an empty body, so a component overrides only the events it needs.
         */
        public void onRestoreNotificationSetting(final BluetoothDevice aDevice) {
        }

        public void onAirDataUpdateCompletedAll(final BluetoothDevice aDevice) {
        }

        public void onAirDataUpdateCompletedAll(final BluetoothDevice aDevice, final boolean aSuccess) {
        }

        public void onAirDataCannotUpdated(final BluetoothDevice aDevice, final AirData.Type aAirDataType, final int aReasonOnConvoy) {
        }

        public void onAirDataProgressUpdated(final BluetoothDevice aDevice, final AirData.Type aAirDataType, final int aProgress, final boolean aCanceled) {
        }

        public void onAirDataUpdateAskResult(final BluetoothDevice aDevice, final AirData.Type aAirDataType, final boolean aUpdate) {
        }

        public void onAirDataUpdateAsked(final BluetoothDevice aDevice, final AirData.Type aAirDataType) {
        }

        public void onAirDataUpdateCancelRequest(final BluetoothDevice aDevice, final AirData.Type aAirDataType) {
        }

        public void onAirDataUpdateCompleted(final BluetoothDevice aDevice, final AirData.Type aAirDataType, final boolean aSuccess) {
        }

        public void onAirDataUpdateForSTMAskResult(final BluetoothDevice aDevice, final boolean aUpdate) {
        }

        public void onAirDataUpdateForSTMAsked(final BluetoothDevice aDevice) {
        }
    }

    /**
     * ウォッチデータを扱う UI コンポーネントの基底クラスです
     */
    public static abstract class WatchDataUserInterfaceBase {

        /** 中断した理由: ユーザーによるキャンセル */
        public static final int CANNOT_UPDATED_REASON_USER_CANCELED = -2;
        /** 中断した理由: データなし */
        public static final int CANNOT_UPDATED_REASON_NO_DATA = -3;
        /** 中断した理由: 不明 */
        public static final int CANNOT_UPDATED_REASON_UNKNOWN = -1;

        /**
         * As in the air-data base class, each callback is empty by default.
         */
        public void onActivityAndGpsLogReceived(BluetoothDevice aDevice, byte[] aActivityLog, byte[] aActivityHash, byte[] aSpecificInfoLog, byte[] aSpecificInfoHash, byte[] aActivityHabitLog, byte[] aActivityHabitHash) {
        }

        public void onAnalyticsDEXDataReceived(final BluetoothDevice aDevice) {
        }

        /**
         * DEXデータのリクエストがあった場合に呼び出されます
         */
        public void onDEXDataRequested(final BluetoothDevice aDevice) {
        }

        public void onLifeLogReceived(BluetoothDevice aDevice, byte[] aActivityLog,
                                      byte[] aSpecificActivityLog, byte[] aActivityTemp) {
        }

        public void onLogAndPointMemoryDataReceived(final BluetoothDevice aDevice, final List<LogDataInfo> aLogInfo, final List<PointMemoryDataInfo> aPointMemoryInfo) {
        }

        public void onLogHeaderDataReceived(final BluetoothDevice aDevice, final List<LogHeaderDataInfo> aLogHeaderInfo) {
        }

        public void onMissionLogReceived(final BluetoothDevice aDevice, final byte aCommandId, final Calendar aEndDateAndTime) {
        }

        public void onRunModeLocationServerStateUpdated(final BluetoothDevice aDevice, final RunModeLocationServer.State aState) {
        }

        public void onRunModeLocationServerWriteRunningDistance(final BluetoothDevice aDevice, final boolean aSuccess) {
        }

        public void onSelectLogHeaderAndTransmit(final BluetoothDevice aDevice, final List<Calendar> aCalendar) {
        }

        public void onWatchDataDeleteCompleted(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType, final boolean aSuccess, final int aReason) {
        }

        public void onWatchDataTransmitAskResult(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType, final boolean aUpdate) {
        }

        public void onWatchDataTransmitAsked(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType) {
        }

        public void onWatchDataTransmitCancelRequest(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType) {
        }

        public void onWatchDataTransmitNoData(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType) {
        }

        public void onWatchDataTransmitCompleted(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType, final boolean aSuccess,
                                                 final boolean aCanceled, final int aReason, final byte[] aEndMessage, final int aOptinReason) {
        }

        public void onWatchDataTransmitCompleted(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType, final boolean aSuccess,
                                                 final boolean aCanceled, final int aReason, final byte[] aEndMessage) {
        }

        public void onWatchDataTransmitProgressUpdated(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType, final int aProgress, final boolean aCanceled, final int aOptinReason) {
        }

        public void onWatchDataTransmitProgressUpdated(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType, final int aProgress, final boolean aCanceled) {
        }

        public void onWatchDataTransmitStarted(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType, final int aReason) {
        }

        public void onWatchDataTransmitStarted(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType) {
        }

        /**
         * notifyWatchDataTransmitProgressUpdated with an LLEType passes its progress into
         * aTransferredSize and its cancel flag into aOptinReason.
         */
        public void onWatchDataTransmitProgressUpdated(final BluetoothDevice aDevice, final WatchDataManager.WatchDataType aWatchDataType, final int aTransferredSize, final boolean aOptinReason, final WatchDataManager.LLEType aLLEType) {
        }

        /**
         * toString prints the count and the date but not mDataSize.
         */
        public static class LogHeaderDataInfo {
            public Calendar mDate;
            public int mDataCount;
            public int mDataSize;

            @Override
            public String toString() {
                return "LogHeaderDataInfo{DataCount=" + this.mDataCount + ", Date=" + CasioLibUtil.toString(this.mDate) + '}';
            }
        }

        public static class LogDataInfo {
            public Calendar mLogHeaderDate;
            public Calendar mDate;
            public double mLatitude;
            public double mLongitude;
            public float mAltitude;
            public long mPressure;
            public long mTemperature;

            @Override
            public String toString() {
                return "LogDataInfo{HeaderDate=" + CasioLibUtil.toString(this.mLogHeaderDate) + ", Date=" + CasioLibUtil.toString(this.mDate) + ", latitude=" + this.mLatitude + ", longitude=" + this.mLongitude + ", altitude=" + this.mAltitude + ", pressure=" + this.mPressure + ", temperature=" + this.mTemperature + '}';
            }
        }

        public static class PointMemoryDataInfo {
            public Calendar mDate;
            public double mLatitude;
            public double mLongitude;
            public float mAltitude;
            public long mPressure;
            public long mTemperature;
            public long mIconID;

            @Override
            public String toString() {
                return "LogDataInfo{Date=" + CasioLibUtil.toString(this.mDate) + ", latitude=" + this.mLatitude + ", longitude=" + this.mLongitude + ", altitude=" + this.mAltitude + ", pressure=" + this.mPressure + ", temperature=" + this.mTemperature + ", icon-id=" + this.mIconID + '}';
            }
        }
    }

    /**
     * デフォルトネットワークの利用可否を保持するコールバックです
     */
    public static final class MyNetworkCallback extends ConnectivityManager.NetworkCallback {

        /**
         * Starts false, so isEnableDefaultNetwork reports no network until the first onAvailable.
         */
        private boolean mIsAvailable;

        /**
         * Private, so only this class creates it, in registerDefaultNetworkCallback.
         */
        private MyNetworkCallback() {
        }

        public boolean isAvailable() {
            Log.d(Log.Tag.OTHER, "GattClientService.MyNetworkCallback.isAvailable() ret=" + this.mIsAvailable);
            return this.mIsAvailable;
        }

        @Override
        public void onAvailable(Network network) {
            Log.d(Log.Tag.OTHER, "GattClientService.MyNetworkCallback#onAvailable() network=" + network);
            this.mIsAvailable = true;
        }

        @Override
        public void onLost(Network network) {
            Log.d(Log.Tag.OTHER, "GattClientService.MyNetworkCallback#onLost() network=" + network);
            this.mIsAvailable = false;
        }
    }

    /**
     * このサービスを取得するためのバインダーです
     */
    public class LocalBinder extends Binder {

        /**
         * Valid only for callers in the same process, since it returns the service object itself.
         */
        public GattClientService getService() {
            return GattClientService.this;
        }
    }

    /**
     * NONE outside a reset. REBOOTING from a successful disable in requestResetBluetooth until the
     * next STATE_ON or the enable task clears it.
     */
    public enum BluetoothRebootState {

        NONE,
        REBOOTING
    }

    /**
     * 複数接続制限時に接続を続けるかの判定結果です
     */
    public enum ConnectingContinueResult {

        CONTINUE,

        /**
         * Returned for a paired always-connect model that is not the top-order device, for any
         * connection kind other than 11.
         */
        ONLY_TIME_ADJUST,

        FAILED
    }

    /**
     * Bluetooth 再起動時に BluetoothAdapter を再度有効にする処理です
     */
    public static class BluetoothOnRunnable implements Runnable {

        private Context mContext;

        private BluetoothOnRunnable() {
        }

        /**
         * API33以降は何もしません
         */
        private boolean enableBluetoothAdapter() {
            // From API 33 enabling is skipped and false is returned; disableBluetoothAdapter never
            // starts a reboot there either.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return false;
            } else {
                return this.enableBluetoothAdapterBefore32();
            }
        }

        private boolean enableBluetoothAdapterBefore32() {
            if (this.mContext == null) {
                return false;
            }
            BluetoothAdapter bluetoothAdapter = CasioLibUtil.getBluetoothAdapter(this.mContext);
            if (bluetoothAdapter != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && this.mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                    return false;
                }

                return bluetoothAdapter.enable();
            } else {
                Log.w(Log.Tag.BLUETOOTH, "BluetoothAdapter is null.");
            }

            return false;
        }

        @Override
        public void run() {
            // The reboot state is cleared before enabling, so a run after STATE_ON has already
            // cleared it does nothing. The result of the enable call is ignored.
            if (sBluetoothRebootState != BluetoothRebootState.NONE) {
                sBluetoothRebootState = BluetoothRebootState.NONE;

                if (this.mContext == null) {
                    Log.e(Log.Tag.BLUETOOTH, "mContext is null.");
                    return;
                }
                this.enableBluetoothAdapter();
            }
        }

        public void setContext(final Context aContext) {
            this.mContext = aContext;
        }
    }
}
