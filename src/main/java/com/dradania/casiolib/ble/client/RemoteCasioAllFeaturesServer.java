/*
 * Multiplexes reads and writes of many watch settings, each named by a one-byte class, over the
 * single all-features channel of the watch features service, and turns the replies back into
 * per-characteristic read, write and change callbacks. readRequest and writeRequest queue work on
 * one worker thread that sends one request at a time, records the pending type and class, and
 * blocks on a condition variable for up to ten seconds. The registered listener opens that wait
 * when a matching reply arrives and reports the result, while replies that match nothing pending
 * are treated as unsolicited changes. Before dispatch, values that arrive in two parts are joined,
 * and getClassTargetInfo maps each class to the service object and UUID pair whose cache entry and
 * callbacks receive the value.
 */
package com.dradania.casiolib.ble.client;

import android.os.ConditionVariable;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class RemoteCasioAllFeaturesServer implements ICasioLibServer {
    /**
     * Class bytes sent with each request to say which setting it addresses; getClassTargetInfo
     * turns each one into a service object and a characteristic. The values are not contiguous,
     * and because the type is a signed byte, classes above 127 are written as negative numbers,
     * e.g. -124 is 0x84 in unsigned form.
     */
    public static final byte CLASS_C_ALERT_NOTIFICATION_NEW_ALERT = 7;
    public static final byte CLASS_C_FIND_ME_ALERT_LEVEL = 10;
    public static final byte CLASS_C_PHONE_ALERT_STATUS_RINGER_CP = 3;
    public static final byte CLASS_C_TIME_CURRENT_TIME = 9;
    public static final byte CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_COM_SET_NOT = 13;
    public static final byte CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_REQ_NOT = 12;
    public static final byte CLASS_C_VIRTUAL_SERVER_FEATURES_VIRTUAL_SERVER_FEATURES = 11;
    /**
     * Doubles as the idle value of mWaitingClass and as the class the listener receives for an
     * error reply; getClassTargetInfo has no case for it, so it never resolves to a target.
     */
    public static final byte CLASS_FAILED = -1;
    public static final byte CLASS_IMMEDIATE_ALERT_SERVICE_ALERT_LEVEL = 1;
    public static final byte CLASS_LINK_LOSS_SERVICE_ALERT_LEVEL = 0;
    public static final byte CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT = 14;
    public static final byte CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT_FOR_LONG = 15;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_ACTIVITY_FACE = 78;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_ACTIVITY_ITEM = 84;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_ACTIVITY_LIST = 83;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_ACTIVITY_SETTINGS = 87;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_ACTIVITY_WIDGET_LIST = 88;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_ADVERTISE_PARAMETER_MANAGER = 59;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_APP_INFORMATION = 34;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_BLE_FEATURE = 16;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_CITY_NAME = 31;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_CONNECTION_CHECK = 73;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_CONNECTION_PARAMETER_MANAGER = 58;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_CORRECT_SENSOR = 54;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_COUNT_DOWN_ALARM_NAME = 50;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_CURRENT_TIME_MANAGER = 57;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DESTINATION_OF_KEY_COMMANDER = 25;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_SETTING = 30;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_TRANSACTION = 33;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_WATCH_STATE = 29;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_FORM_ALERT = 86;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_KISYU_DATA_INFORMATION = 39;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_LEAP_SECOND_INFORMATION = 37;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_LOCATION_AND_RADIO_INFORMATION = 36;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_LOCATION_INDICATOR = 53;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_LOCATION_SERVICE_FOR_RUN_MODE = 72;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_MISSION_LOG = 55;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_MODULE_ID = 38;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_NORDIC_BLE_FW_UPDATE_INFORMATION = -124;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_NOTIFICATION_MANAGER = 61;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_OPERATION_LOG = 90;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_PHYSICAL_SETTINGS = 79;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_QX_CODE = 91;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_REMINDER_NAME = 48;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_REWRITE_STEP_COUNT_DATA = 77;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SERVICE_DISCOVERY_MANAGER = 71;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1 = 21;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2 = 22;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BASIC = 19;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE = 17;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_COUNT_DOWN_ALARM = 51;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_CUSTOM_ALERT = 63;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_EXERCISE = 45;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_FISH = 75;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HANDSET = 26;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HEART_RATE_MONITOR = 65;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HEART_RATE_ZONE = -126;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MARKING_NAVI_POINT = 70;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MODE_CUSTOMIZE = 56;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MODE_CUSTOMIZE_2 = 74;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MODE_CUSTOMIZE_3 = 89;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MT_RUN_MODE_FACE = -127;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MT_SETTING = -125;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_NOTIFICATION_METHOD = 66;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_PACE_GUIDE = Byte.MIN_VALUE;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_PROGRAM_TMR = 42;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_REMINDER = 49;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_RUN_MEASUREMENT = 64;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_RUN_MODE_FACE = 62;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_SCHEDULE_TIMER = 60;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_SENSOR = 47;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW = 28;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_CONNECTION_PARAMETER = 43;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_TARGET_LAST_TIME = 52;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_TARGET_TIME = 41;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TARGET_VALUE = 67;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TMR = 24;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_USER_PROFILE = 69;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SMART_ALARM = 80;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_STW_CONTROL = 44;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SYNCHRONOUS_BUZZER = 76;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_TIDE_DATA = 46;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_TIMER_NAME = 68;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_TRAINING_ALERT = 85;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_VERSION_INFORMATION = 32;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_WATCH_CONDITION = 40;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_WATCH_FACE = 81;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_WATCH_NAME = 35;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_WIDGET_LIST = 82;
    /**
     * Milliseconds handed to ConditionVariable.block, so each queued request waits at most 10
     * seconds for its reply before it is reported as failed with status 6 and no value.
     */
    private static final long WAITING_TIMEOUT = 10000;
    /**
     * Searched by boxed value in notifyReadWriteResultOnInternal; entries are added only by the
     * static block below and the list is not changed afterwards.
     */
    private static final List<Byte> USE_UNIT0_CACHE_CLASS = new ArrayList<>();

    // Classes whose value arrives split into unit 0 and unit 1
    static {
        // Each entry takes the unit-byte path in notifyReadWriteResultOnInternal, which strips the
        // leading unit byte of both parts before joining them.
        USE_UNIT0_CACHE_CLASS.add(CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_TARGET_TIME);
        USE_UNIT0_CACHE_CLASS.add(CLASS_WATCH_FEATURE_SERVICE_TIDE_DATA);
        USE_UNIT0_CACHE_CLASS.add(CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MARKING_NAVI_POINT);
        USE_UNIT0_CACHE_CLASS.add(CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MODE_CUSTOMIZE_2);
        USE_UNIT0_CACHE_CLASS.add(CLASS_WATCH_FEATURE_SERVICE_REWRITE_STEP_COUNT_DATA);
    }

    /**
     * Kind of request the worker is waiting on, or null when idle. It is written by the worker
     * thread and read by listener callbacks that may run on other threads, hence volatile;
     * openWaitingOfType compares against it so a callback of the other kind does not release the
     * wait.
     */
    private volatile WaitingType mWaitingType = null;
    /**
     * Class of the pending request, or -1 when idle; it starts at -1 to match the idle value the
     * worker restores after every request. A reply whose class differs from it is reported as a
     * change rather than as a result.
     */
    private volatile byte mWaitingClass = -1;
    /**
     * Holds a value that onChangedAllFeatures received for the pending write's class before
     * onWriteAllFeatures reported the write finished; onWriteAllFeatures then replays it as a
     * change. It is cleared at the start and end of every request, so a value never carries into
     * the next one.
     */
    private volatile byte[] mBufferedValue = null;
    /**
     * First four bytes of a successful ALM 1 result, held until the ALM 2 result arrives and
     * prepended to it; null when no ALM 1 part is waiting.
     */
    private byte[] mWatchFeatureServiceSettingForAlm1Cache = null;
    /**
     * Whole unit 0 value of a split activity item result, held until unit 1 arrives; null when no
     * unit 0 is waiting.
     */
    private byte[] mWatchFeatureServiceActivityItemCache = null;
    /**
     * Unit 0 payloads without their unit byte, keyed by class so parts of different classes can be
     * waiting at the same time; an entry is removed when its unit 1 arrives.
     */
    private final Map<Byte, byte[]> mCharacteristicCacheOnUnit0 = new HashMap<>();
    /**
     * Created open. Each request task closes it before sending, so a reply that opens it before
     * the worker reaches block() is not lost and block returns at once.
     */
    private final ConditionVariable mConditionVariable = new ConditionVariable(true);
    /**
     * Source of the value cache and of the service objects returned by getClassTargetInfo.
     */
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteValueCache mRemoteValueCache;
    /**
     * Single worker thread, so requests run strictly one after another in submission order and the
     * pending state is set by only one task at a time.
     */
    private final ExecutorService mQueuingExecutor;
    /**
     * Carries every request to the watch and delivers every reply through the listener below; it
     * is looked up once in the constructor.
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    /**
     * Registered with the watch features service in the constructor and removed in close. Its
     * three callbacks are the only places besides close that open the worker's wait; otherwise the
     * wait ends by timeout.
     */
    private RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onWriteReadRequestForAllFeatures(int aStatus) {
            if (aStatus != 0) {
                // Captured before opening, because once the wait opens the worker resets
                // mWaitingClass to -1 in parallel.
                byte waitingClass = RemoteCasioAllFeaturesServer.this.mWaitingClass;
                RemoteCasioAllFeaturesServer.this.openWaitingOfType(WaitingType.READ, waitingClass);
                RemoteCasioAllFeaturesServer.this.notifyReadResult(waitingClass, aStatus, null);
            }
        }

        @Override
        public void onWriteAllFeatures(int aStatus, byte[] aValue) {
            // Called when a write finishes. The class and the buffered value are read before the
            // wait opens, since the worker clears both as soon as block returns; the status and
            // value are passed on as given by the service.
            byte waitingClass = RemoteCasioAllFeaturesServer.this.mWaitingClass;
            byte[] autoPopValue = RemoteCasioAllFeaturesServer.this.mBufferedValue;
            // Matches on type alone, so any write completion releases the pending write whatever
            // class it belongs to.
            RemoteCasioAllFeaturesServer.this.openWaitingOfType(WaitingType.WRITE);
            RemoteCasioAllFeaturesServer.this.notifyWriteResult(waitingClass, aStatus, aValue);
            // A value buffered by onChangedAllFeatures is replayed only after the write result, so
            // listeners see the write completion first and then the change, and the change also
            // goes into the value cache through notifyCharacteristicChanged.
            if (autoPopValue != null) {
                RemoteCasioAllFeaturesServer.this.notifyCharacteristicChanged(waitingClass, autoPopValue);
            }
        }

        @Override
        public void onChangedAllFeatures(byte aClass, byte[] aValue) {
            byte listenerClass = aClass;
            byte waitingClass = RemoteCasioAllFeaturesServer.this.mWaitingClass;
            WaitingType waitingType = RemoteCasioAllFeaturesServer.this.mWaitingType;
            Tag tag = Tag.BLUETOOTH;
            // Logs the reply together with the pending state it will be matched against, which is
            // what decides the branch taken below.
            Log.d(tag, "onChangedAllFeatures() class=" + CasioLibUtil.toHexString(listenerClass) + ", value=" + CasioLibUtil.toHexString(aValue) + ", waitingClass=" + CasioLibUtil.toHexString(waitingClass) + ", waitingType=" + waitingType);
            // The wait is opened before the result is reported, so the executor may already be
            // resetting its state. The locals captured above are used from here on. A class of -1
            // is matched against the pending class. A pending write still waits for its write
            // completion.
            RemoteCasioAllFeaturesServer.this.openWaitingOfType(WaitingType.READ, listenerClass == -1 ? waitingClass : listenerClass);
            // A class of -1 is an error reply for whatever request is pending. It is reported as
            // a failure of that request with no value.
            if (listenerClass == -1 && waitingClass != -1) {
                // Status 6 is the same failure code the worker uses for timeouts. When the reply
                // carries a byte, it is read unsigned, e.g. a first byte of 0x81 gives status 129
                // rather than -127.
                int status = 6;
                if (aValue != null && aValue.length > 0) {
                    status = aValue[0] & 255;
                }
                // The request kind captured above decides whether the failure goes to the write
                // callback or the read callback.
                if (waitingType == WaitingType.WRITE) {
                    RemoteCasioAllFeaturesServer.this.notifyWriteResult(waitingClass, status, null);
                } else {
                    RemoteCasioAllFeaturesServer.this.notifyReadResult(waitingClass, status, null);
                }
            } else if (waitingClass == listenerClass) {
                if (waitingType == WaitingType.WRITE) {
                    Log.d(tag, "  onWriteAllFeatures and onChangedAllFeatures are reversed.");
                    // The write's own completion has not arrived yet, so the value is kept for
                    // onWriteAllFeatures to replay; the wait stays closed because the open above
                    // was asked for READ while a WRITE is pending.
                    RemoteCasioAllFeaturesServer.this.mBufferedValue = aValue;
                    return;
                }
                // A reply for the pending read's class is that read's result and is always
                // reported with status 0.
                RemoteCasioAllFeaturesServer.this.notifyReadResult(waitingClass, 0, aValue);
            } else {
                // Reached with nothing pending, with a different class pending, or when a reply
                // comes after its request timed out and the state was reset; e.g. a read of class
                // 32 that times out and answers late lands here as a change for class 32.
                RemoteCasioAllFeaturesServer.this.notifyCharacteristicChanged(listenerClass, aValue);
            }
        }
    };

    /**
     * Kind of pending request, used so the listener only releases a wait of the matching kind.
     */
    public enum WaitingType {
        READ,
        WRITE;
    }

    /**
     * Result of getClassTargetInfo: the service object that receives the callbacks and the UUID
     * pair that keys the value cache and is passed to those callbacks.
     */
    public static class ClassTargetInfo {
        public final GattUuid mCharacteristicUuid;
        public final RemoteGattServiceBase mRemoteGattService;
        public final GattUuid mServiceUuid;

        public ClassTargetInfo(RemoteGattServiceBase aRemoteGattService, GattUuid aServiceUuid, GattUuid aCharacteristicUuid) {
            this.mRemoteGattService = aRemoteGattService;
            this.mServiceUuid = aServiceUuid;
            this.mCharacteristicUuid = aCharacteristicUuid;
        }
    }

    /**
     * Opens the wait when the pending request has the given type, whatever its class; used for
     * write completions, whose callback carries no class.
     */
    private void openWaitingOfType(WaitingType aWaitingType) {
        if (this.mWaitingType == aWaitingType) {
            this.mConditionVariable.open();
        }
    }

    /**
     * Opens the wait only when both type and class match the pending request, so a change for
     * another class, or a read reply while a write is pending, does not end the wait.
     */
    private void openWaitingOfType(WaitingType aWaitingType, byte aClass) {
        if (this.mWaitingType == aWaitingType && this.mWaitingClass == aClass) {
            this.mConditionVariable.open();
        }
    }

    public RemoteCasioAllFeaturesServer(ConnectWatchClient aConnectWatchClient) {
        this.mConnectWatchClient = aConnectWatchClient;
        // The cache and the features service are taken from the client once and kept for the life
        // of this object.
        this.mRemoteValueCache = this.mConnectWatchClient.getRemoteValueCache();
        this.mWatchFeaturesService = this.mConnectWatchClient.getCasioWatchFeaturesService();
        RemoteCasioWatchFeaturesService remoteCasioWatchFeaturesService = this.mWatchFeaturesService;
        if (remoteCasioWatchFeaturesService != null) {
            // The listener is registered only when the service exists; without it no reply can
            // open a wait and every request ends by timeout.
            remoteCasioWatchFeaturesService.addListener(this.mWatchFeatureServiceListener);
        }
        // The executor is created last; readRequest and writeRequest need it, and close shuts it
        // down.
        this.mQueuingExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void close() {
        RemoteCasioWatchFeaturesService remoteCasioWatchFeaturesService = this.mWatchFeaturesService;
        if (remoteCasioWatchFeaturesService != null) {
            remoteCasioWatchFeaturesService.removeListener(this.mWatchFeatureServiceListener);
        }
        this.mQueuingExecutor.shutdownNow();
        this.mConditionVariable.open();
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aStatus) {
    }

    /**
     * Queues a read of aClass, with optional extra bytes passed to writeReadRequestForAllFeatures,
     * and returns at once; the result arrives later through the target service's
     * onCharacteristicRead, or as status 6 on timeout.
     */
    public void readRequest(byte aClass, byte[] aOptionData) {
        try {
            // Requests after close are logged and dropped rather than rejected by the executor.
            if (this.mQueuingExecutor.isShutdown()) {
                Log.d(Tag.BLUETOOTH, "readRequest() executor is shutdown. class=" + CasioLibUtil.toHexString(aClass));
                return;
            }
            // The task runs on the single worker thread, after every earlier request has finished
            // or timed out.
            this.mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The wait is closed and the pending state set before sending, because the
                    // listener may reply on another thread right after the send and compares
                    // against this state.
                    RemoteCasioAllFeaturesServer.this.mConditionVariable.close();
                    RemoteCasioAllFeaturesServer.this.mWaitingType = WaitingType.READ;
                    RemoteCasioAllFeaturesServer.this.mWaitingClass = aClass;
                    RemoteCasioAllFeaturesServer.this.mBufferedValue = null;
                    // Its outcome arrives through onWriteReadRequestForAllFeatures and then
                    // onChangedAllFeatures, both of which may open the wait.
                    RemoteCasioAllFeaturesServer.this.mWatchFeaturesService.writeReadRequestForAllFeatures(aClass, aOptionData);
                    // block returns false only when the time ran out without an open; the read is
                    // then failed with status 6 and no value.
                    if (!RemoteCasioAllFeaturesServer.this.mConditionVariable.block(RemoteCasioAllFeaturesServer.WAITING_TIMEOUT)) {
                        Log.w(Tag.BLUETOOTH, "timeout readRequest. class=" + CasioLibUtil.toHexString(aClass));
                        RemoteCasioAllFeaturesServer.this.notifyReadResult(aClass, 6, null);
                    }
                    // Reset to idle so replies arriving from here on, including late ones for this
                    // class, are treated as changes; a buffered value is dropped too.
                    RemoteCasioAllFeaturesServer.this.mWaitingType = null;
                    RemoteCasioAllFeaturesServer.this.mWaitingClass = RemoteCasioAllFeaturesServer.CLASS_FAILED;
                    RemoteCasioAllFeaturesServer.this.mBufferedValue = null;
                }
            });
        } catch (RejectedExecutionException e) {
            // Covers shutdown happening between the isShutdown check and execute; the request is
            // then only logged.
            Log.w(Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * Queues a write of aValue to aClass through writeAllFeatures and returns at once; the outcome
     * arrives through the target service's onCharacteristicWrite, or as status 6 on timeout.
     */
    public void writeRequest(byte aClass, byte[] aValue) {
        try {
            // Requests after close are logged and dropped rather than rejected by the executor.
            if (this.mQueuingExecutor.isShutdown()) {
                Log.d(Tag.BLUETOOTH, "writeRequest() executor is shutdown. class=" + CasioLibUtil.toHexString(aClass));
                return;
            }
            this.mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Same ordering as in readRequest: close and set the state before sending, so
                    // a fast completion or an early change for this class is matched correctly.
                    RemoteCasioAllFeaturesServer.this.mConditionVariable.close();
                    RemoteCasioAllFeaturesServer.this.mWaitingType = WaitingType.WRITE;
                    RemoteCasioAllFeaturesServer.this.mWaitingClass = aClass;
                    RemoteCasioAllFeaturesServer.this.mBufferedValue = null;
                    // Completion arrives through onWriteAllFeatures; a change for this class may
                    // arrive before it and is buffered.
                    RemoteCasioAllFeaturesServer.this.mWatchFeaturesService.writeAllFeatures(aClass, aValue);
                    // On timeout the write is failed with status 6 and no value.
                    if (!RemoteCasioAllFeaturesServer.this.mConditionVariable.block(RemoteCasioAllFeaturesServer.WAITING_TIMEOUT)) {
                        Log.w(Tag.BLUETOOTH, "timeout writeRequest. class=" + CasioLibUtil.toHexString(aClass));
                        RemoteCasioAllFeaturesServer.this.notifyWriteResult(aClass, 6, null);
                    }
                    // Clearing mBufferedValue here discards a change that came before a write
                    // completion that never arrived.
                    RemoteCasioAllFeaturesServer.this.mWaitingType = null;
                    RemoteCasioAllFeaturesServer.this.mWaitingClass = RemoteCasioAllFeaturesServer.CLASS_FAILED;
                    RemoteCasioAllFeaturesServer.this.mBufferedValue = null;
                }
            });
        } catch (RejectedExecutionException e) {
            // Covers shutdown happening between the isShutdown check and execute; the request is
            // then only logged.
            Log.w(Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * Maps a class to the client's service object plus service and characteristic UUIDs. Returns
     * null for classes with no case and also when the client returns null for the service, and
     * callers then drop the value; notifyReadWriteResult logs it, notifyCharacteristicChanged does
     * not.
     */
    private ClassTargetInfo getClassTargetInfo(byte aClass) {
        RemoteGattServiceBase remoteGattService;
        GattUuid serviceUuid;
        GattUuid characteristicUuid;
        switch (aClass) {
            // The link loss, immediate alert and find-me classes all use the ALERT_LEVEL
            // characteristic; only the service UUID tells their cache entries apart.
            case CLASS_LINK_LOSS_SERVICE_ALERT_LEVEL:
                remoteGattService = this.mConnectWatchClient.getLinkLossService();
                serviceUuid = GattUuid.LINK_LOSS_SERVICE;
                characteristicUuid = GattUuid.ALERT_LEVEL;
                break;
            case CLASS_IMMEDIATE_ALERT_SERVICE_ALERT_LEVEL:
                remoteGattService = this.mConnectWatchClient.getImmediateAlertService();
                serviceUuid = GattUuid.IMMEDIATE_ALERT_SERVICE;
                characteristicUuid = GattUuid.ALERT_LEVEL;
                break;
            case CLASS_C_ALERT_NOTIFICATION_NEW_ALERT:
                remoteGattService = this.mConnectWatchClient.getCasioAlertNotificationService();
                serviceUuid = GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE;
                characteristicUuid = GattUuid.NEW_ALERT;
                break;
            case CLASS_C_PHONE_ALERT_STATUS_RINGER_CP:
                remoteGattService = this.mConnectWatchClient.getCasioPhoneAlertStatusService();
                serviceUuid = GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE;
                characteristicUuid = GattUuid.RINGER_CONTROL_POINT;
                break;
            case CLASS_C_TIME_CURRENT_TIME:
                remoteGattService = this.mConnectWatchClient.getCasioCurrentTimeService();
                serviceUuid = GattUuid.CASIO_CURRENT_TIME_SERVICE;
                characteristicUuid = GattUuid.CURRENT_TIME;
                break;
            case CLASS_C_FIND_ME_ALERT_LEVEL:
                remoteGattService = this.mConnectWatchClient.getCasioImmediateAlertService();
                serviceUuid = GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE;
                characteristicUuid = GattUuid.ALERT_LEVEL;
                break;
            // The three virtual-server classes share one service object and differ only in
            // characteristic.
            case CLASS_C_VIRTUAL_SERVER_FEATURES_VIRTUAL_SERVER_FEATURES:
                remoteGattService = this.mConnectWatchClient.getCasioVirtualServerService();
                serviceUuid = GattUuid.CASIO_VIRTUAL_SERVER_SERVICE;
                characteristicUuid = GattUuid.CASIO_VIRTUAL_SERVER_FEATURE;
                break;
            case CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_REQ_NOT:
                remoteGattService = this.mConnectWatchClient.getCasioVirtualServerService();
                serviceUuid = GattUuid.CASIO_VIRTUAL_SERVER_SERVICE;
                characteristicUuid = GattUuid.CASIO_A_NOT_W_REQ_NOT;
                break;
            case CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_COM_SET_NOT:
                remoteGattService = this.mConnectWatchClient.getCasioVirtualServerService();
                serviceUuid = GattUuid.CASIO_VIRTUAL_SERVER_SERVICE;
                characteristicUuid = GattUuid.CASIO_A_NOT_COM_SET_NOT;
                break;
            // The two more-alert classes share one service object and differ only in
            // characteristic.
            case CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT:
                remoteGattService = this.mConnectWatchClient.getMoreAlertNotificationService();
                serviceUuid = GattUuid.MORE_ALERT_NOTIFICATION_SERVICE;
                characteristicUuid = GattUuid.MORE_ALERT;
                break;
            case CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT_FOR_LONG:
                remoteGattService = this.mConnectWatchClient.getMoreAlertNotificationService();
                serviceUuid = GattUuid.MORE_ALERT_NOTIFICATION_SERVICE;
                characteristicUuid = GattUuid.MORE_ALERT_FOR_LONG;
                break;
            // From here on every class goes to the watch features service and only the
            // characteristic differs.
            case CLASS_WATCH_FEATURE_SERVICE_BLE_FEATURE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_BLE_FEATURES;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_BLE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BASIC:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_BASIC;
                break;
            // Both alarm classes share one characteristic, so the joined ALM 1 and ALM 2 value is
            // cached and reported under that single UUID pair.
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1:
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_ALM;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TMR:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_TMR;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_DESTINATION_OF_KEY_COMMANDER:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HANDSET:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_HAND_SET;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_STW;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_DST_WATCH_STATE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_DST_WATCH_STATE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_DST_SETTING:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_DST_SETTING;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_CITY_NAME:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_CITY_NAME;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_VERSION_INFORMATION:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_VERSION_INFORMATION;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_DST_TRANSACTION:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_DST_TRANSACTION;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_APP_INFORMATION:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_APP_INFORMATION;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_WATCH_NAME:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_WATCH_NAME;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_LOCATION_AND_RADIO_INFORMATION:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_LEAP_SECOND_INFORMATION:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_LEAP_SECOND_INFORMATION;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_MODULE_ID:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_MODULE_ID;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_KISYU_DATA_INFORMATION:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_KISYU_DATA_INFORMATION;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_WATCH_CONDITION:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_WATCH_CONDITION;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_TARGET_TIME:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_PROGRAM_TMR:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_CONNECTION_PARAMETER:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_STW_CONTROL:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_STW_CONTROL;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_EXERCISE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_EXERCISE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_TIDE_DATA:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_TIDE_DATA;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_SENSOR:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_SENSOR;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_REMINDER_NAME:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_REMINDER_NAME;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_REMINDER:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_REMINDER;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_COUNT_DOWN_ALARM_NAME:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_COUNT_DOWN_ALARM_NAME;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_COUNT_DOWN_ALARM:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW_TARGET_LAST_TIME:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_LOCATION_INDICATOR:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_LOCATION_INDICATOR;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_CORRECT_SENSOR:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_CORRECT_SENSOR;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_MISSION_LOG:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_MISSION_LOG;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MODE_CUSTOMIZE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_CURRENT_TIME_MANAGER:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_CURRENT_TIME_MANAGER;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_CONNECTION_PARAMETER_MANAGER:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_CONNECTION_PARAMETER_MANAGER;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_ADVERTISE_PARAMETER_MANAGER:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_ADVERTISE_PARAMETER_MANAGER;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_SCHEDULE_TIMER:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_SCHEDULE_TIMER;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_NOTIFICATION_MANAGER:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_NOTIFICATION_MANAGER;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_RUN_MODE_FACE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_CUSTOM_ALERT:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_RUN_MEASUREMENT:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HEART_RATE_MONITOR:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_NOTIFICATION_METHOD:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TARGET_VALUE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_TARGET_VALUE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_TIMER_NAME:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_TIMER_NAME;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_USER_PROFILE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_USER_PROFILE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MARKING_NAVI_POINT:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SERVICE_DISCOVERY_MANAGER:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SERVICE_DISCOVERY_MANAGER;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_LOCATION_SERVICE_FOR_RUN_MODE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_CONNECTION_CHECK:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_CONNECTION_CHECK;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MODE_CUSTOMIZE_2:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_FISH:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_FISH;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SYNCHRONOUS_BUZZER:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SYNCHRONOUS_BUZZER;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_REWRITE_STEP_COUNT_DATA:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_REWRITE_STEP_COUNT_DATA;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_ACTIVITY_FACE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_ACTIVITY_FACE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_PHYSICAL_SETTINGS:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_PHYSICAL_SETTINGS;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SMART_ALARM:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SMART_ALARM;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_WATCH_FACE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_WATCH_FACE;
                break;
            // The literal 82 equals CLASS_WATCH_FEATURE_SERVICE_WIDGET_LIST; likewise 84, 87 and
            // 88 below equal the activity item, activity settings and activity widget list
            // constants.
            case 82:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_WIDGET_LIST;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_ACTIVITY_LIST:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_ACTIVITY_LIST;
                break;
            // This class is also split into units by notifyReadWriteResultOnInternal before it
            // reaches this lookup.
            case 84:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_ACTIVITY_ITEM;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_TRAINING_ALERT:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_TRAINING_ALERT;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_FORM_ALERT:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_FORM_ALERT;
                break;
            case 87:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_ACTIVITY_SETTINGS;
                break;
            case 88:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_ACTIVITY_WIDGET_LIST;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MODE_CUSTOMIZE_3:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_OPERATION_LOG:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_OPERATION_LOG;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_QX_CODE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_QX_CODE;
                break;
            // The remaining classes are negative as signed bytes; the switch compares the byte
            // directly, so they need no conversion.
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MT_SETTING:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_MT_SETTING;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_NORDIC_BLE_FW_UPDATE_INFORMATION:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_NORDIC_BLE_FW_UPDATE_INFORMATION;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_MT_RUN_MODE_FACE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_MT_RUN_MODE_FACE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HEART_RATE_ZONE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_HEART_RATE_ZONE;
                break;
            case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_PACE_GUIDE:
                remoteGattService = this.mConnectWatchClient.getCasioWatchFeaturesService();
                serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
                characteristicUuid = GattUuid.CASIO_SETTING_FOR_PACE_GUIDE;
                break;
            // Includes -1, so error replies with nothing pending never resolve to a target.
            default:
                remoteGattService = null;
                serviceUuid = null;
                characteristicUuid = null;
                break;
        }
        // Checking only the service object covers both classes with no case and services the
        // client does not provide.
        if (remoteGattService == null) {
            return null;
        }
        return new ClassTargetInfo(remoteGattService, serviceUuid, characteristicUuid);
    }

    /**
     * Used for unsolicited replies and replayed buffered values. The value cache is updated before
     * onCharacteristicChanged is called, so code reading the cache from that callback already sees
     * the new value; classes without a target are dropped without a log.
     */
    private void notifyCharacteristicChanged(byte aClass, byte[] aValue) {
        ClassTargetInfo info = getClassTargetInfo(aClass);
        if (info != null) {
            this.mRemoteValueCache.put(info.mServiceUuid, info.mCharacteristicUuid, aValue);
            info.mRemoteGattService.onCharacteristicChanged(info.mServiceUuid, info.mCharacteristicUuid, aValue);
        }
    }

    /**
     * Read-side entry into the joining step; timeouts and failed request sends also come through
     * here with a nonzero status.
     */
    private void notifyReadResult(byte aClass, int aStatus, byte[] aValue) {
        notifyReadWriteResultOnInternal(aClass, aStatus, aValue, false);
    }

    /**
     * Joins results that arrive in two parts before they reach notifyReadWriteResult; only results
     * with status 0 are examined, failures pass straight through. A first part is stored and the
     * method returns without reporting, so the caller sees one result, for the second part,
     * carrying the joined value. A second part with no stored first part is reported as status 6
     * with its own value. The three branches are exclusive: classes 21 and 22, then class 84, then
     * the unit-list classes.
     */
    private void notifyReadWriteResultOnInternal(byte aClass, int aStatus, byte[] aOriginValue, boolean aIsWrite) {
        int status = aStatus;
        byte[] value = aOriginValue;
        String operation = aIsWrite ? "write" : "read";
        if (status == 0) {
            if (aClass == 21 || aClass == 22) {
                // ALM 1 is held until ALM 2 arrives, then both are reported together
                RemoteCasioWatchFeaturesService remoteCasioWatchFeaturesService = this.mWatchFeaturesService;
                // Without ALM 2 support, ALM 1 and ALM 2 results pass through unchanged.
                if (remoteCasioWatchFeaturesService != null && remoteCasioWatchFeaturesService.isUseSettingForALM2()) {
                    if (aClass == 21) {
                        // Arrays.copyOf keeps exactly four bytes: a longer value is cut and a
                        // shorter one is padded with zero bytes, e.g. a 5-byte ALM 1 value leaves
                        // its first 4 bytes cached.
                        this.mWatchFeatureServiceSettingForAlm1Cache = Arrays.copyOf(value, 4);
                        return;
                    }
                    byte[] tmpCache = this.mWatchFeatureServiceSettingForAlm1Cache;
                    if (tmpCache != null) {
                        // Example: 4 cached bytes plus a 4-byte ALM 2 value give 8 bytes, reported
                        // under class 22 with the ALM 1 part first.
                        byte[] tmpValue = new byte[(tmpCache.length + value.length)];
                        System.arraycopy(tmpCache, 0, tmpValue, 0, tmpCache.length);
                        System.arraycopy(value, 0, tmpValue, tmpCache.length, value.length);
                        // Cleared so a second ALM 2 without a fresh ALM 1 is failed rather than
                        // joined with old data.
                        this.mWatchFeatureServiceSettingForAlm1Cache = null;
                        value = tmpValue;
                    } else {
                        Log.w(Tag.BLUETOOTH, operation + " Setting for ALM 2. ALM 1 value is null.");
                        // The value stays the ALM 2 part alone, reported with the failure status.
                        status = 6;
                    }
                }
            } else if (aClass == 84) {
                // Only values of at least three bytes whose second byte is 70 are treated as
                // split, with the third byte as the unit; other activity item values pass through
                // unchanged.
                if (value != null && value.length > 2 && value[1] == 70) {
                    byte unit = value[2];
                    if (unit == 0) {
                        // The whole unit 0 value is kept, header bytes included.
                        this.mWatchFeatureServiceActivityItemCache = Arrays.copyOf(value, value.length);
                        return;
                    } else if (unit == 1) {
                        byte[] tmpCache2 = this.mWatchFeatureServiceActivityItemCache;
                        if (tmpCache2 != null) {
                            // Unlike the unit-list path below, both parts keep all their bytes,
                            // e.g. a 10-byte unit 0 and a 6-byte unit 1 give 16 bytes.
                            byte[] tmpValue = new byte[(tmpCache2.length + value.length)];
                            System.arraycopy(tmpCache2, 0, tmpValue, 0, tmpCache2.length);
                            System.arraycopy(value, 0, tmpValue, tmpCache2.length, value.length);
                            // Cleared so the next unit 1 without a new unit 0 is failed rather
                            // than joined with old data.
                            this.mWatchFeatureServiceActivityItemCache = null;
                            value = tmpValue;
                        } else {
                            Log.w(Tag.BLUETOOTH, operation + " Activity Item(Setting for Marking Navi Point:unit 2). unit 1 value is null.");
                            // The unit 1 value is reported alone with the failure status.
                            status = 6;
                        }
                    }
                }
            } else if (USE_UNIT0_CACHE_CLASS.contains(Byte.valueOf(aClass)) && value != null && value.length > 0) {
                // First byte is the unit number; unit 0 is cached and joined with unit 1
                byte unit2 = value[0];
                if (unit2 == 0) {
                    // Stored without its unit byte; a second unit 0 for the same class replaces
                    // the first.
                    this.mCharacteristicCacheOnUnit0.put(Byte.valueOf(aClass), Arrays.copyOfRange(value, 1, value.length));
                    return;
                } else if (unit2 == 1) {
                    if (this.mCharacteristicCacheOnUnit0.containsKey(Byte.valueOf(aClass))) {
                        byte[] tmpCache3 = this.mCharacteristicCacheOnUnit0.get(Byte.valueOf(aClass));
                        // Length is the cached bytes plus unit 1 minus its unit byte: a unit 0 of
                        // {0,A,B,C} is cached as {A,B,C}, and a unit 1 of {1,D,E} then gives 3 + 3
                        // - 1 = 5 bytes, {A,B,C,D,E}.
                        byte[] tmpValue2 = new byte[(tmpCache3.length + value.length + -1)];
                        System.arraycopy(tmpCache3, 0, tmpValue2, 0, tmpCache3.length);
                        System.arraycopy(value, 1, tmpValue2, tmpCache3.length, value.length - 1);
                        // Removed so the next unit 1 without a new unit 0 is failed rather than
                        // joined with old data.
                        this.mCharacteristicCacheOnUnit0.remove(Byte.valueOf(aClass));
                        Tag tag = Tag.BLUETOOTH;
                        Log.d(tag, operation + " class:" + CasioLibUtil.toHexString(aClass) + ". completed unit 0 and 1. value=" + CasioLibUtil.toHexString(tmpValue2));
                        value = tmpValue2;
                    } else {
                        Log.w(Tag.BLUETOOTH, operation + " class:" + CasioLibUtil.toHexString(aClass) + ". unit 0 value is null.");
                        // The unit 1 value is reported as received, unit byte included, with the
                        // failure status.
                        status = 6;
                    }
                }
            }
        }
        // Reached for failures, single-part values and joined values; first parts returned earlier
        // and produce no report.
        notifyReadWriteResult(aClass, status, value, aIsWrite);
    }

    /**
     * Write-side entry into the same joining step, so a split value returned with a write
     * completion is joined exactly as a read value would be.
     */
    private void notifyWriteResult(byte aClass, int aStatus, byte[] aValue) {
        notifyReadWriteResultOnInternal(aClass, aStatus, aValue, true);
    }

    /**
     * Final dispatch: looks up the target, caches the value only on status 0 so a failure leaves
     * the cached value as it was, then calls onCharacteristicWrite or onCharacteristicRead with
     * the status and value. With no target the result is only logged. Being public, it can be
     * called directly, which skips the joining step.
     */
    public void notifyReadWriteResult(byte aClass, int aStatus, byte[] aValue, boolean aIsWrite) {
        ClassTargetInfo info = getClassTargetInfo(aClass);
        Tag tag = Tag.BLUETOOTH;
        Log.d(tag, "notifyReadWriteResult() class=" + CasioLibUtil.toHexString(aClass) + ", aStatus=" + aStatus + ", value=" + CasioLibUtil.toHexString(aValue) + ", aWrite=" + aIsWrite + ", target=" + info);
        if (info != null) {
            if (aStatus == 0) {
                // The cache is updated before the callback, so a callback reading the cache sees
                // the value it is being given.
                this.mRemoteValueCache.put(info.mServiceUuid, info.mCharacteristicUuid, aValue);
            }
            if (aIsWrite) {
                // Write and read results carry the same status and value; only the callback chosen
                // differs.
                info.mRemoteGattService.onCharacteristicWrite(info.mServiceUuid, info.mCharacteristicUuid, aStatus, aValue);
            } else {
                info.mRemoteGattService.onCharacteristicRead(info.mServiceUuid, info.mCharacteristicUuid, aStatus, aValue);
            }
        }
    }
}
