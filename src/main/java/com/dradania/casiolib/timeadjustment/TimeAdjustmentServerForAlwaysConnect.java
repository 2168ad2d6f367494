/*
 * Keeps a connected watch's clock and home-time DST state in step with the phone, driven by
 * commands the watch writes to its current-time-manager characteristic and by system time and
 * time-zone broadcasts. postRunUpdateTime takes a connection-process token, starts a 30-second
 * no-response timeout and checks the watch condition before telling the watch the app may proceed.
 * RunUpdateTimeHandler then runs the update one step per message on the main looper: leap-second
 * write, DST watch state read, DST values write, current time write, and a final watch-condition
 * read. Each remote call registers a one-shot listener that removes itself and posts the next
 * message, so steps never overlap. Results reach IOnUpdateTimeListener instances, and every final
 * (non-start) result releases the held token and cancels the timeout task.
 */
package com.dradania.casiolib.timeadjustment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.ble.client.BleConfigurationServer;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValues;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValuesReader;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 時刻合わせ（常時接続時）サーバークラス.<br>
 * アプリ⇔腕時計の時刻合わせを行う.<br>
 *
 */
public class TimeAdjustmentServerForAlwaysConnect implements ICasioLibServer {
    //#editable 自動時刻合わせ無応答時処理タイムアウト時間.
    private static final long NO_RESPONSE_TIMEOUT = 1000 * 30;

    //#editable トークンの名前 : OS側から自動更新したもの
    private static final String TOKEN_NAME_TRIGGER_OS = "Trigger_OS";

    /**
     * Source of the device, preferences, remote GATT services, value cache and configuration
     * server used throughout; kept for the object's lifetime.
     */
    private final ConnectWatchClient mConnectWatchClient;
    private final GattClientService mService;
    /**
     * Cached once at construction and passed to every time-zone and summer-time lookup, so
     * comparisons use the same device rules.
     */
    private final CasioLibUtil.DeviceType mDeviceType;
    /**
     * Fetched once; the constructor registers mWatchFeatureServiceListener on it and close()
     * removes it, and the one-shot helper listeners are also added to this instance.
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /**
     * Created in onFinishedConfiguration and cleared in close(); null means no receiver is
     * currently registered with the service.
     */
    private BroadcastReceiver mTzDstBroadcastReceiver = null;
    /**
     * Only isChangedTimeZoneOrDst locks on this, so two comparisons of watch and phone city state
     * never interleave.
     */
    private final Object mIsDaylightTimeLock = new Object();
    /**
     * False until onFinishedConfiguration or a leap-information or DST-state command sets it;
     * while false, watch-condition read results are not forwarded as status changes. Written and
     * read without a lock, so volatile makes each write visible to the other thread.
     */
    private volatile boolean mIsEnableNotifyModifiedWatchStatusOnRead = false;
    /**
     * Long-lived listener registered for the whole object lifetime; it turns watch notifications
     * into listener callbacks and feeds current-time-manager commands into
     * onReceiveCurrentTimeManagerCommand.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase
            mWatchFeatureServiceListener =
            new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onChangedWatchCondition(byte[] aWatchCondition) {
                    // Both flags are decoded from the same condition bytes, and listeners hear
                    // about the change only when at least one of them is set.
                    final boolean isModifiedBtOfTheWatch =
                            RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(
                                    aWatchCondition);
                    final boolean isModifiedHtCityDst =
                            RemoteCasioWatchFeaturesService.isWatchConditionModifiedHtCityDst(
                                    aWatchCondition);

                    Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                            + " onChangedWatchCondition()"
                            + " isModifiedBtOfTheWatch=" + isModifiedBtOfTheWatch
                            + ", isModifiedHtCityDst=" + isModifiedHtCityDst);
                    if (!isModifiedBtOfTheWatch && !isModifiedHtCityDst) {
                        return;
                    }
                    notifyOnModifiedWatchStatus(isModifiedBtOfTheWatch, isModifiedHtCityDst);
                }

                @Override
                public void onReadWatchCondition(
                        int aStatus, byte[] aWatchCondition) {
                    // A single read also reaches any one-shot listener added by
                    // requestReadCwfsWatchCondition, so this path and the caller's callback both
                    // see the same value once forwarding is enabled.
                    if (!mIsEnableNotifyModifiedWatchStatusOnRead) {
                        return;
                    }

                    final boolean isModifiedBtOfTheWatch =
                            RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(
                                    aWatchCondition);
                    final boolean isModifiedHtCityDst =
                            RemoteCasioWatchFeaturesService.isWatchConditionModifiedHtCityDst(
                                    aWatchCondition);

                    Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                            + " onReadWatchCondition()"
                            + " isModifiedBtOfTheWatch=" + isModifiedBtOfTheWatch
                            + ", isModifiedHtCityDst=" + isModifiedHtCityDst);
                    notifyOnModifiedWatchStatus(isModifiedBtOfTheWatch, isModifiedHtCityDst);
                }

                // A pushed change of the current-time-manager value is handled exactly like a
                // successful read of it.
                @Override
                public void onChangedCurrentTimeManager(byte aCommand) {
                    onReceiveCurrentTimeManagerCommand(aCommand);
                }

                @Override
                public void onReadCurrentTimeManager(int aStatus, byte aCommand) {
                    // Failed reads carry no usable command, so they are dropped instead of being
                    // treated as command 0.
                    if (aStatus != 0) {
                        return;
                    }

                    onReceiveCurrentTimeManagerCommand(aCommand);
                }

                @Override
                public void onWriteCurrentTimeManager(int aStatus) {
                    // Catches a failed write from any writeRequestCurrentTimeManager call,
                    // including those with no callback or whose one-shot callback returns on
                    // failure; FAIL is final, so the token is released and the timeout cancelled.
                    if (aStatus != 0) {
                        notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
                    }
                }
            };


    /**
     * Bound to the main looper, so every step message, and the handler's mRunning and
     * mNeedCheckOnFinish state, are handled on one thread in posting order.
     */
    private final RunUpdateTimeHandler mRunUpdateTimeHandler =
            new RunUpdateTimeHandler(Looper.getMainLooper());

    /**
     * A concurrent-map-backed set lets listeners be added or removed while a notification loop
     * iterates, and adding the same listener twice keeps one entry.
     */
    private final Set<IOnUpdateTimeListener> mOnUpdateTimeListenerSet =
            Collections.newSetFromMap(new ConcurrentHashMap<IOnUpdateTimeListener, Boolean>());
    /**
     * Held from the moment the token task runs until the first final notification; a null value
     * means no token is owned.
     */
    private ConnectionProcessToken mConnectionProcessTokenForTimeUpdated = null;

    /**
     * Set by the timeout task and cleared when a new token task starts; late watch-condition reads
     * and leap-information commands check it and stop.
     */
    private boolean mCanceledCurrentTimeAdjust = false;
    /**
     * Becomes true after the first successful current time write and is never reset here.
     */
    private boolean mIsUpdateTimeAtOnce = false;


    /**
     * 時刻合わせ（常時接続時）リスナーインターフェース.
     */
    public interface IOnUpdateTimeListener {
        /**
         * aIsStart is true only for the start notice sent from postRunUpdateTime; every other call
         * passes false and counts as a final result.
         */
        void onUpdateTime(boolean aIsStart, UpdateTimeResult aResult);

        void onReadWatchConditionAfterUpdateTime();

        void onModifiedWatchStatus(boolean aIsModifiedBt, boolean aIsModifiedHtCityDst);
    }

    /**
     * 時刻合わせ（常時接続時）サーバークラスの列挙型.<br>
     *
     */
    public enum UpdateTimeResult {
        /**
         * 時刻合わせ成功.
         */
        SUCCESS,
        /**
         * 時刻合わせ失敗.
         */
        FAIL,
        /**
         * 時刻合わせ停止.
         */
        CANNOT_UPDATE
    }


    /**
     * コンストラクタ.
     *
     * @param aService          GattClientService
     * @param aConnectWatchClient ConnectWatchClient
     */
    public TimeAdjustmentServerForAlwaysConnect(GattClientService aService,
                                         ConnectWatchClient aConnectWatchClient) {
        // Registering the listener here means pushed watch conditions are reported from
        // construction, while read results stay gated by mIsEnableNotifyModifiedWatchStatusOnRead.
        mService = aService;
        mConnectWatchClient = aConnectWatchClient;
        mDeviceType = aConnectWatchClient.getDeviceType();
        mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
        mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
    }


    /**
     * クローズ.<br>
     * 本インスタンスに対するコールバック処理を停止させる.<br>
     */
    @Override
    public void close() {
        // The null check and reset let close() run without a prior onFinishedConfiguration and
        // keep a second close() from unregistering twice.
        mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        if (mTzDstBroadcastReceiver != null) {
            mService.unregisterReceiver(mTzDstBroadcastReceiver);
            mTzDstBroadcastReceiver = null;
        }
    }

    private String getTimeoutTaskType() {
        // schedule and cancel both call this, so they refer to the same task; the type combines
        // this fixed name with the watch's device.
        final String name = "private/time_adjustment_always_connect_timeout";
        return ScheduledTaskService.getType(name, mConnectWatchClient.getDevice());
    }

    /**
     * 腕時計のホームタイム都市情報と現在の都市情報を比較し、
     * タイムゾーン・夏時間・都市に変化があるかを判定する.
     *
     * @return isChangedTZ TimeZoneに変化があった場合はtrue
     */
    private boolean isChangedTimeZoneOrDst() {
        // Returns false when no home-time city is known for the watch, so a broadcast-driven check
        // then never reads the watch or starts an update.
        synchronized (mIsDaylightTimeLock) {
            final DSTCityInfo watchHTDSTCityInfo = getWatchHTDSTCityInfo();
            if (watchHTDSTCityInfo == null) {
                return false;
            }

            final CityInfo watchHTCityInfo = watchHTDSTCityInfo.getCityInfo();
            // The watch side's DST state is the last value written to the watch, as stored in
            // preferences, not a fresh read.
            final boolean isDaylightTime =
                    mConnectWatchClient.getWatchPrefs().isWriteWatchHTDstOn();
            final CityInfo currentInfo =
                    DstWatchStateValuesCreator.getHTCityInfo(mService, mConnectWatchClient.getDeviceType());
            final boolean currentIsDaylightTime =
                    currentInfo.isSummerTime(
                            TimeCorrectInfo.getInstance().currentTimeMillis(), mDeviceType);

            // Example: same time zone, DST setting AUTO, stored DST on, but the current city is no
            // longer in summer time, gives changed true; with a non-AUTO setting the DST mismatch
            // is ignored and only the time zone (and city) count.
            boolean changed =
                    watchHTCityInfo.getTimeZone(mDeviceType) != currentInfo.getTimeZone(mDeviceType)
                            || (watchHTDSTCityInfo.getDSTSetting() == DSTCityInfo.DSTSetting.AUTO
                            && isDaylightTime != currentIsDaylightTime);
            // Cities are compared only when both are known; a null on either side leaves the
            // result to the time-zone and DST test.
            if (watchHTCityInfo.getCity() != null && currentInfo.getCity() != null) {
                changed |= !(watchHTCityInfo.getCity().equals(currentInfo.getCity()));
            }

            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                    + " isChangedTimeZoneOrDst()"
                    + " watchIsDaylightTime=" + isDaylightTime
                    + ", currentIsDaylightTime=" + currentIsDaylightTime
                    + ", changed=" + changed);
            return changed;
        }
    }

    private void notifyOnModifiedWatchStatus(boolean aIsModifiedBt, boolean aIsModifiedHtCityDst) {
        // Listeners run synchronously on the caller's thread, which may be a BLE callback thread
        // or the handler's main thread.
        for (final IOnUpdateTimeListener listener : mOnUpdateTimeListenerSet) {
            listener.onModifiedWatchStatus(aIsModifiedBt, aIsModifiedHtCityDst);
        }
    }

    private void notifyOnReadWatchConditionAfterUpdateTime() {
        for (final IOnUpdateTimeListener listener : mOnUpdateTimeListenerSet) {
            listener.onReadWatchConditionAfterUpdateTime();
        }
    }

    /**
     * Listeners are told first, then for a final result the token is released and the timeout
     * cancelled. Because the token is nulled after release, a second final result, for example a
     * timeout followed by a late write failure, does not release it again.
     */
    private void notifyOnUpdateTime(boolean aIsStart, final UpdateTimeResult aResult) {
        for (final IOnUpdateTimeListener listener : mOnUpdateTimeListenerSet) {
            listener.onUpdateTime(aIsStart, aResult);
        }
        if (!aIsStart && mConnectionProcessTokenForTimeUpdated != null) {
            mConnectionProcessTokenForTimeUpdated.releaseToken();
            mConnectionProcessTokenForTimeUpdated = null;
        }
        if (!aIsStart) {
            mService.cancel(getTimeoutTaskType());
        }
    }

    /**
     * Dispatches on the command byte: the value in cwfsCmdUpdateTime starts a new app-triggered
     * update, the leap-information request runs the handler chain, the DST-state request decides
     * between running the chain and declining, and 5 posts MSG_FAILED. Any other value is only
     * logged.
     */
    private void onReceiveCurrentTimeManagerCommand(byte aCommand) {
        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                + " onReceiveCurrentTimeManagerCommand() command=" + aCommand);
        final byte cwfsCmdUpdateTime = 0;
        final byte cwfsCmdRequestLeapInformation = 2;
        final byte cwfsCmdRequestDstWatchState = 4;

        if (aCommand == cwfsCmdUpdateTime) {
            postRunUpdateTime(false);
        } else if (aCommand == cwfsCmdRequestLeapInformation) {
            // From here on, watch-condition reads are forwarded to listeners as status changes.
            mIsEnableNotifyModifiedWatchStatusOnRead = true;
            final ScheduledTaskService service = mService;
            // The watch has answered, so the no-response timeout is cancelled before deciding
            // anything else.
            service.cancel(getTimeoutTaskType());
            // If the timeout already fired, CANNOT_UPDATE was reported and the token released, so
            // the chain is not started for that attempt.
            if (mCanceledCurrentTimeAdjust) {
                Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                        + " onReceiveCurrentTimeManagerCommand()"
                        + " receive write command after canceled.");
                return;
            }
            requestRunUpdateTime();
        } else if (aCommand == cwfsCmdRequestDstWatchState) {
            mIsEnableNotifyModifiedWatchStatusOnRead = true;
            // Uses the cached watch condition rather than a fresh read, so the decision reflects
            // the last value the cache received.
            final boolean isChangedTimeZoneOrDst = isChangedTimeZoneOrDst();
            final byte[] watchCondition = mConnectWatchClient.getRemoteValueCache().get(
                    GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    GattUuid.CASIO_WATCH_CONDITION);
            final boolean isModifiedWatchStatus =
                    RemoteCasioWatchFeaturesService.isWatchConditionModifiedWatchStatusNotPermitted(
                            watchCondition);
            final boolean isModifiedBtOfTheWatch =
                    RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(watchCondition);
            final boolean isModifiedHtCityDst =
                    RemoteCasioWatchFeaturesService.isWatchConditionModifiedHtCityDst(
                            watchCondition);
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                    + " onReceiveCurrentTimeManagerCommand() not need change."
                    + " isChangedTimeZoneOrDst=" + isChangedTimeZoneOrDst
                    + ", isModifiedWatchStatus=" + isModifiedWatchStatus
                    + ", isModifiedBtOfTheWatch=" + isModifiedBtOfTheWatch
                    + ", isModifiedHtCityDst=" + isModifiedHtCityDst);

            // Decision: changed but not permitted reports the BT and home-city flags, then writes
            // 7 and reports CANNOT_UPDATE once that write succeeds; changed and permitted runs the
            // chain; unchanged reports the flags and writes 4, again reporting CANNOT_UPDATE only
            // on success. A failed write is reported as FAIL by the long-lived listener.
            if (isChangedTimeZoneOrDst) {
                if (isModifiedWatchStatus) {
                    if (isModifiedBtOfTheWatch || isModifiedHtCityDst) {
                        notifyOnModifiedWatchStatus(isModifiedBtOfTheWatch, isModifiedHtCityDst);
                    }
                    final byte cmdFinishFail = 7;
                    writeRequestCurrentTimeManager(cmdFinishFail,
                            new RemoteWatchFeatureServiceListenerBase() {
                                @Override
                                public void onWriteCurrentTimeManager(int aStatus) {
                                    if (aStatus != 0) {
                                        return;
                                    }
                                    notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                                }
                            }
                    );
                    return;
                }

                requestRunUpdateTime();
            } else {
                if (isModifiedBtOfTheWatch || isModifiedHtCityDst) {
                    notifyOnModifiedWatchStatus(isModifiedBtOfTheWatch, isModifiedHtCityDst);
                }
                final byte cwfsCmdFinishFail = 4;
                writeRequestCurrentTimeManager(cwfsCmdFinishFail,
                        new RemoteWatchFeatureServiceListenerBase() {
                            @Override
                            public void onWriteCurrentTimeManager(int aStatus) {
                                if (aStatus != 0) {
                                    return;
                                }
                                notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                            }
                        }
                );
            }

        } else if (aCommand == 5) {
            // Handled as a failure without writing back to the watch; the handler drops it when no
            // chain is running.
            mRunUpdateTimeHandler.sendEmptyMessage(RunUpdateTimeHandler.MSG_FAILED);
            // 中断処理
        }
    }

    /**
     * The token task runs when ConnectWatchClient grants the token, not necessarily during this
     * call; OS-triggered runs pass the name in TOKEN_NAME_TRIGGER_OS and app-triggered runs pass
     * null. The handler chain itself is started later by the watch's leap-information or DST-state
     * command.
     */
    private void postRunUpdateTime(final boolean aTriggerOs) {
        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                + " postRunUpdateTime() post triggerOs=" + aTriggerOs);
        mConnectWatchClient.requestConnectionProcessToken(
                ConnectionProcessTokenType.TIME_ADJUSTMENT_SERVER_FOR_ALWAYS_CONNECT,
                aTriggerOs ? TOKEN_NAME_TRIGGER_OS : null,
                new ConnectionProcessTokenTask() {
                    @Override
                    public void run(ConnectionProcessToken aConnectionProcessToken) {
                        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                                + " postRunUpdateTime() run triggerOs=" + aTriggerOs);
                        // Storing the token here lets whichever final notification comes first
                        // release it.
                        mConnectionProcessTokenForTimeUpdated = aConnectionProcessToken;
                        mCanceledCurrentTimeAdjust = false;
                        final ScheduledTaskService service = mService;
                        final String type = getTimeoutTaskType();
                        // After NO_RESPONSE_TIMEOUT (1000 * 30 = 30 000 ms) without a cancel, the
                        // attempt is marked cancelled and CANNOT_UPDATE is reported, which also
                        // releases the token.
                        service.schedule(type, new Runnable() {
                            @Override
                            public void run() {
                                Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                                        + " postRunUpdateTime() on canceled.");
                                mCanceledCurrentTimeAdjust = true;
                                notifyOnUpdateTime(false, UpdateTimeResult.CANNOT_UPDATE);
                            }
                        }, NO_RESPONSE_TIMEOUT);
                        requestReadCwfsWatchCondition(new RemoteWatchFeatureServiceListenerBase() {
                            @Override
                            public void onReadWatchCondition(int aStatus, byte[] aWatchCondition) {
                                // A read finishing after the timeout has nothing left to report,
                                // since the final result was already sent.
                                if (mCanceledCurrentTimeAdjust) {
                                    Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                                            + " postRunUpdateTime()"
                                            + " read watch condition after canceled.");
                                    return;
                                }
                                // A failed read ends the attempt with FAIL, which releases the
                                // token and cancels the timeout.
                                if (aStatus != 0) {
                                    Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                                            + " postRunUpdateTime()"
                                            + " read watch condition is failed.");
                                    notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
                                    return;
                                }
                                final boolean isModifiedWatchStatus =
                                        RemoteCasioWatchFeaturesService.isWatchConditionModifiedWatchStatusNotPermitted(
                                                aWatchCondition);

                                Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                                        + " postRunUpdateTime()"
                                        + " isModifiedWatchStatus=" + isModifiedWatchStatus);

                                // When the watch status does not permit the update, the
                                // finish-fail value depends on the trigger: 7 for OS-triggered
                                // runs and 5 for app-triggered ones; CANNOT_UPDATE follows only a
                                // successful write.
                                if (isModifiedWatchStatus) {
                                    if (aTriggerOs) {
                                        final byte cwfsCmdFinishFail = 7;
                                        writeRequestCurrentTimeManager(cwfsCmdFinishFail,
                                                new RemoteWatchFeatureServiceListenerBase() {
                                                    @Override
                                                    public void onWriteCurrentTimeManager(
                                                            int aStatus) {
                                                        if (aStatus != 0) {
                                                            return;
                                                        }
                                                        notifyOnUpdateTime(false,
                                                                UpdateTimeResult.CANNOT_UPDATE);
                                                    }
                                                }
                                        );
                                    } else {
                                        final byte cwfsCmdAppFinishFail = 5;
                                        writeRequestCurrentTimeManager(cwfsCmdAppFinishFail,
                                                new RemoteWatchFeatureServiceListenerBase() {
                                                    @Override
                                                    public void onWriteCurrentTimeManager(
                                                            int aStatus) {
                                                        if (aStatus != 0) {
                                                            return;
                                                        }
                                                        notifyOnUpdateTime(false,
                                                                UpdateTimeResult.CANNOT_UPDATE);
                                                    }
                                                }
                                        );
                                    }
                                } else {
                                    // The start notice goes out before writing 3, and the write
                                    // has no callback, so a failure there is seen only by the
                                    // long-lived listener as FAIL.
                                    notifyOnUpdateTime(true, UpdateTimeResult.SUCCESS);
                                    final byte cwfsCmdAppFinishSuccess = 3;
                                    writeRequestCurrentTimeManager(cwfsCmdAppFinishSuccess, null);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The helper listener removes itself on the first watch-condition read result delivered after
     * it is added, then passes status and bytes to the callback.
     */
    private void requestReadCwfsWatchCondition(
            final RemoteWatchFeatureServiceListenerBase aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                + " requestReadCwfsWatchCondition()");
        mWatchFeaturesService.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWatchCondition(int aStatus, byte[] aWatchCondition) {
                Log.d(Log.Tag.BLUETOOTH, "onReadWatchCondition value="
                        + Arrays.toString(aWatchCondition));
                mWatchFeaturesService.removeListener(this);
                aCallback.onReadWatchCondition(aStatus, aWatchCondition);
            }
        });
        // Registration comes before the read request, so a result cannot arrive before a listener
        // is in place.
        mWatchFeaturesService.readCasioWatchCondition();
    }

    /**
     * Posted rather than run directly so the start goes through the handler's mRunning check; a
     * start while a chain is running is dropped.
     */
    private void requestRunUpdateTime() {
        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                + " requestRunUpdateTime()");
        mRunUpdateTimeHandler.sendEmptyMessage(RunUpdateTimeHandler.MSG_START);
    }

    /**
     * With a null callback no per-call listener is added, so the only reaction to the write result
     * is the long-lived listener's FAIL on non-zero status.
     */
    private void writeRequestCurrentTimeManager(
            byte aCommand, final RemoteWatchFeatureServiceListenerBase aCallback) {
        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                + " writeRequestCurrentTimeManager()"
                + " command=" + aCommand);
        if (aCallback != null) {
            mWatchFeaturesService.addListener(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteCurrentTimeManager(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "onWriteCurrentTimeManager status=" + aStatus);
                    mWatchFeaturesService.removeListener(this);
                    aCallback.onWriteCurrentTimeManager(aStatus);
                }
            });
        }
        mWatchFeaturesService.writeCasioCurrentTimeManager(aCommand);
    }

    private DSTCityInfo getWatchHTDSTCityInfo() {
        // Prefers the home-time city known to the client and falls back to the one stored in the
        // device's watch info; null only when both lookups give null.
        DSTCityInfo ret = CityReaderWriter.getHTCity(mConnectWatchClient);
        if (ret == null) {
            ret = CityReaderWriter.getHTCity(mService.getWatchInfo(mConnectWatchClient.getDevice()));
        }
        return ret;
    }

    public boolean isUpdateTimeAtOnce() {
        // True once any update in this object's lifetime finished its current time write.
        return mIsUpdateTimeAtOnce;
    }

    /**
     * 腕時計の現在の基準時刻以下の値と、アプリが算出した値が異なるかの判定.
     */
    public boolean isDifferentWatchStatusBaseTime() {
        // Reads the cached condition without a GATT request and returns only the BT-modified flag.
        final byte[] watchCondition = mConnectWatchClient.getRemoteValueCache().get(
                GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                GattUuid.CASIO_WATCH_CONDITION);

        final boolean isModifiedWatchStatus =
                RemoteCasioWatchFeaturesService.isWatchConditionModifiedBt(watchCondition);
        return isModifiedWatchStatus;
    }

    /**
     * 時刻合わせ情報リスナーの追加.<br>
     *
     * @param  aListener リスナー
     */
    public void addOnUpdateTimeListener(final IOnUpdateTimeListener aListener) {
        // Adding an already present listener has no effect, since the backing collection is a set.
        mOnUpdateTimeListenerSet.add(aListener);
    }

    /**
     * 時刻合わせ情報リスナーの削除.<br>
     *
     * @param  aListener リスナー
     */
    public void removeOnUpdateTimeListener(final IOnUpdateTimeListener aListener) {
        mOnUpdateTimeListenerSet.remove(aListener);
    }

    /**
     * Writes 6 first and starts an app-triggered update only after that write succeeds; a failed
     * write is reported as FAIL by the long-lived listener.
     */
    public void runUpdateTimeForced() {
        // まず、強制的にエラー設定を行う。
        final byte cwfsCmdForceFailed = 6;
        writeRequestCurrentTimeManager(cwfsCmdForceFailed, new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteCurrentTimeManager(int aStatus) {
                if (aStatus == 0) {
                    // 再度、更新を開始する
                    postRunUpdateTime(false);
                }
            }
        });
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aReason) {
        // ACTION_TIME_TICK fires every minute, so a check is posted each minute in addition to
        // manual time and time-zone changes; each check reads the watch only when
        // isChangedTimeZoneOrDst returns true.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mTzDstBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(Log.Tag.OTHER, "TimeAdjustmentServerForAlwaysConnect"
                        + " TzDstBroadcastReceiver onReceive()");
                mRunUpdateTimeHandler.sendEmptyMessage(RunUpdateTimeHandler.MSG_CHECK_TASK);
            }
        };
        // Registered on the service context, which is also where close() unregisters it.
        ContextCompat.registerReceiver(mService, mTzDstBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);

        // From the end of configuration on, watch-condition reads are forwarded to listeners.
        mIsEnableNotifyModifiedWatchStatusOnRead = true;
    }

    /**
     * State machine for one update: each request method starts a GATT operation, and its one-shot
     * listener posts the next message or a failure. mRunning is true from MSG_START until
     * MSG_FINISH_READ_CWFS_WC, MSG_FAILED or MSG_FINISH_WRITE_CWFS_CTM_FAIL.
     */
    public final class RunUpdateTimeHandler extends Handler {
        private static final int MSG_START = 1;
        private static final int MSG_FINISH_WRITE_CWFS_LSI = 2;
        private static final int MSG_FINISH_READ_CWFS_DWS = 3;
        private static final int MSG_FINISH_READ_CWFS_DWSR = 4;
        private static final int MSG_FINISH_WRITE_CWFS_DWSV = 5;
        private static final int MSG_FINISH_WRITE_CTS_CT = 6;
        private static final int MSG_FINISH_READ_CWFS_WC = 7;
        private static final int MSG_FINISH_WRITE_CWFS_CTM_FAIL = 8;
        /**
         * MSG_FAILED ends the chain at once, while MSG_FAILED_FROM_APP first writes the
         * app-failure value to the watch and then ends with MSG_FINISH_WRITE_CWFS_CTM_FAIL or
         * MSG_FAILED.
         */
        private static final int MSG_FAILED = 999;
        private static final int MSG_FAILED_FROM_APP = 998;
        private static final int MSG_CHECK_TASK = 1000;
        private static final int MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK = 1001;

        /**
         * Read and written only in handleMessage on the main looper.
         */
        private boolean mRunning = false;
        /**
         * Set when a check arrives mid-chain so that a check is re-posted once the chain ends.
         */
        private boolean mNeedCheckOnFinish = false ;


        public RunUpdateTimeHandler(Looper aLooper) {
            super(aLooper);
        }

        private void requestWriteCwfsLeapSecondInformation() {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                    + " RunUpdateTimeHandler requestWriteCwfsLeapSecondInformation()");
            final RemoteCasioWatchFeaturesService service =
                    mConnectWatchClient
                            .getCasioWatchFeaturesService();
            // A missing service posts MSG_FAILED_FROM_APP, whose write step then finds the same
            // null service and posts MSG_FAILED, so the chain still ends with FAIL.
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            // Current and next leap second plus the next update date come from the library's
            // air-data DST information.
            final LeapSecond leapSecond = CasioLib.getInstance().getAirData().getDstInfo()
                    .getLeapSecond();
            service.addListener(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteLeapSecondInformation(int aStatus) {
                    service.removeListener(this);
                    if (aStatus == 0) {
                        sendEmptyMessage(MSG_FINISH_WRITE_CWFS_LSI);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                                + " RunUpdateTimeHandler is failed."
                                + " in requestWriteCwfsLeapSecondInformation()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }
            });
            service.writeLeapSecondInformation(
                    leapSecond.getCurrentLeapSecond(), leapSecond.getNextLeapSecond(),
                    leapSecond.getNextUpdateYear(), leapSecond.getNextUpdateMonth(),
                    leapSecond.getNextUpdateDay()
            );
        }

        private void requestReadCwfsDstWatchState() {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                    + " RunUpdateTimeHandler requestReadCwfsDstWatchState()");
            final RemoteCasioWatchFeaturesService service =
                    mConnectWatchClient
                            .getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            service.addListener(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadDstWatchState(int aStatus, byte[] aDstWatchState) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchState value="
                            + Arrays.toString(aDstWatchState));
                    service.removeListener(this);
                    if (aStatus == 0) {
                        // The bytes are copied so the posted message holds its own array,
                        // independent of later changes to the callback's array.
                        Message message = obtainMessage(MSG_FINISH_READ_CWFS_DWS,
                                Arrays.copyOf(aDstWatchState, aDstWatchState.length));
                        sendMessage(message);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                                + " RunUpdateTimeHandler is failed."
                                + " in requestReadCwfsDstWatchState()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }
            });
            service.readCasioDstWatchState();
        }

        private void requestReadCwfsWatchCondition(final int aFinishMsg) {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                    + " RunUpdateTimeHandler requestReadCwfsWatchCondition()");
            TimeAdjustmentServerForAlwaysConnect.this.requestReadCwfsWatchCondition(
                    new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadWatchCondition(int aStatus, byte[] aWatchCondition) {
                    if (aStatus == 0) {
                        final byte[] value =
                                Arrays.copyOf(aWatchCondition, aWatchCondition.length);
                        final Message message = obtainMessage(aFinishMsg, value);
                        sendMessage(message);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                                + " RunUpdateTimeHandler is failed."
                                + " in requestReadCwfsWatchCondition()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }
            });
        }

        /**
         * Used when the client is in multiple mode; the reader itself is passed in the message so
         * the next step can build the values from what it read.
         */
        private void requestReadCwfsDstWatchStateReader() {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                    + " RunUpdateTimeHandler requestReadCwfsDstWatchStateReader()");
            final DstWatchStateValuesReader reader
                    = new DstWatchStateValuesReader(mConnectWatchClient);
            reader.requestReadWfs(
                    new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
                        @Override
                        public void onReadDstWatchStateValues(int aStatus) {
                            Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateValues status=" + aStatus);
                            if (aStatus == 0) {
                                final Message message = obtainMessage(
                                        MSG_FINISH_READ_CWFS_DWSR, reader);
                                sendMessage(message);
                            } else {
                                Log.w(Log.Tag.BLUETOOTH,
                                        "TimeAdjustmentServerForAlwaysConnect"
                                                + " RunUpdateTimeHandler is failed."
                                                + " in requestReadCwfsDstWatchStateReader()");
                                sendEmptyMessage(MSG_FAILED_FROM_APP);
                            }
                        }
                    }
            );
        }

        private void requestWriteCwfsDstWatchStateValues(
                final DstWatchStateValuesCreator.DstWatchStateValues aValues) {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                    + " RunUpdateTimeHandler - requestWriteCwfsDstWatchStateValues()");
            // A null value, for example when no values could be built from the read state, ends
            // the chain through the app-failure path.
            if (aValues == null) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValues is null.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }

            // When home-time DST is not automatic, the manual on/off is passed to the
            // configuration server before the current time write that follows.
            if (!aValues.isDstStateHTAuto()) {
                final BleConfigurationServer server = mConnectWatchClient.getBleConfigurationServer();
                if (server != null) {
                    server.setCurrentTimeDst(aValues.isDstStateHTDstOn());
                }
            }

            aValues.requestWriteWfs(mConnectWatchClient,
                    new DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener() {
                        @Override
                        public void onWriteDstWatchStateValues(int aStatus) {
                            if (aStatus == 0) {
                                final Message message = obtainMessage(
                                        MSG_FINISH_WRITE_CWFS_DWSV, aValues.isDstStateHTDstOn()
                                );
                                sendMessage(message);
                            } else {
                                Log.w(Log.Tag.BLUETOOTH,
                                        "TimeAdjustmentServerForAlwaysConnect"
                                                + " RunUpdateTimeHandler is failed."
                                                + " in requestWriteCwfsDstWatchStateValues()");
                                sendEmptyMessage(MSG_FAILED_FROM_APP);
                            }
                        }
                    }
            );
        }

        /**
         * The write itself is issued by the configuration server, while its result arrives through
         * the current time service listener added here.
         */
        private void requestWriteCctsCt() {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                    + " RunUpdateTimeHandler requestWriteCctsCt()");
            final RemoteCasioCurrentTimeService service =
                    mConnectWatchClient
                            .getCasioCurrentTimeService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }
            // Both the current time service and the configuration server must exist; if either is
            // missing no write is attempted and the app-failure path runs.
            final BleConfigurationServer server =
                    mConnectWatchClient.getBleConfigurationServer();
            if (server == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
                sendEmptyMessage(MSG_FAILED_FROM_APP);
                return;
            }
            service.addListener(new IRemoteCasioCurrentTimeServiceListener() {
                @Override
                public void onWriteCurrentTime(int aStatus, boolean isDst) {
                    Log.d(Log.Tag.BLUETOOTH,
                            "WAC-11630 RemoteCasioCurrentTimeService"
                                    + ".IRemoteCasioCurrentTimeServiceListener"
                                    + ".onWriteCurrentTime()"
                                    + " aStatus=" + aStatus);
                    service.removeListener(this);
                    if (aStatus == 0) {
                        sendEmptyMessage(MSG_FINISH_WRITE_CTS_CT);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                                + " RunUpdateTimeHandler is failed."
                                + " in requestWriteCctsCt()");
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                    }
                }

                /**
                 * {@inheritDoc}.
                 */
                @Override
                public void onWriteLocalTimeInformation(int aStatus) {
                    // 現時点で未使用
                }
            });
            server.requestWriteCctsCt();
        }

        /**
         * Posts MSG_FAILED on a missing service or failed write instead of MSG_FAILED_FROM_APP, so
         * this failure step cannot trigger itself again.
         */
        private void requestWriteCwfsCurrentTimeManagerFail() {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                    + " RunUpdateTimeHandler requestWriteCwfsCurrentTimeManagerFail()");
            final RemoteCasioWatchFeaturesService service =
                    mConnectWatchClient
                            .getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                sendEmptyMessage(MSG_FAILED);
                return;
            }

            service.addListener(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteCurrentTimeManager(int aStatus) {
                    service.removeListener(this);
                    if (aStatus == 0) {
                        sendEmptyMessage(MSG_FINISH_WRITE_CWFS_CTM_FAIL);
                    } else {
                        Log.w(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                                + " RunUpdateTimeHandler is failed."
                                + " in requestWriteCwfsCurrentTimeManagerFail()");
                        sendEmptyMessage(MSG_FAILED);
                    }
                }
            });
            // Same value that the app-triggered path in postRunUpdateTime writes when the watch
            // status does not permit an update.
            final byte cwfsCmdFinishFailedFromApp = 5;
            service.writeCasioCurrentTimeManager(cwfsCmdFinishFailedFromApp);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message aMessage) {
            Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                    + " RunUpdateTimeHandler handleMessage() what=" + aMessage.what);
            // Step results arriving after the chain ended are dropped; only starts and the check
            // messages are handled while idle.
            if (!mRunning
                    && aMessage.what != MSG_START
                    && aMessage.what != MSG_CHECK_TASK
                    && aMessage.what != MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK) {
                Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                        + " RunUpdateTimeHandler handler is stopping."
                        + " cancel request what=" + aMessage.what);
                return;
            }
            final Object obj = aMessage.obj;
            switch (aMessage.what) {
                case MSG_START:
                    // A second start while running is ignored, so concurrent triggers never run
                    // two chains at once.
                    if (mRunning) {
                        Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                                + " RunUpdateTimeHandler cancel second start request.");
                        return;
                    }
                    mRunning = true;
                    requestWriteCwfsLeapSecondInformation();
                    break;
                case MSG_FINISH_WRITE_CWFS_LSI:
                    final ConnectWatchClient client = mConnectWatchClient;
                    // Multiple mode reads DST state through a reader object, and the other mode
                    // reads the raw DST watch state bytes; both paths meet again at
                    // requestWriteCwfsDstWatchStateValues.
                    if (client.isEnableMultiple()) {
                        requestReadCwfsDstWatchStateReader();
                    } else {
                        requestReadCwfsDstWatchState();
                    }
                    break;
                case MSG_FINISH_READ_CWFS_DWS:
                    // A payload of the wrong type is treated as an app-side failure rather than
                    // passed on.
                    if (!(obj instanceof byte[])) {
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                        return;
                    }
                    final DstWatchStateValues dstWatchState =
                            DstWatchStateValuesCreator.getDstWatchStateValues(
                                    mService, mConnectWatchClient, (byte[])obj);
                    requestWriteCwfsDstWatchStateValues(dstWatchState);
                    break;
                case MSG_FINISH_READ_CWFS_DWSR:
                    if (!(obj instanceof DstWatchStateValuesReader)) {
                        sendEmptyMessage(MSG_FAILED_FROM_APP);
                        return;
                    }
                    final DstWatchStateValuesReader reader =
                            (DstWatchStateValuesReader)obj;
                    requestWriteCwfsDstWatchStateValues(
                            DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(
                                    mService, mConnectWatchClient, reader));
                    break;
                case MSG_FINISH_WRITE_CWFS_DWSV:
                    requestWriteCctsCt();
                    break;
                case MSG_FINISH_WRITE_CTS_CT:
                    // The updated value cache is saved into the device's watch info, and SUCCESS
                    // is final, which releases the token and cancels the timeout; mRunning stays
                    // true until the following condition read finishes.
                    mService.getWatchInfo(mConnectWatchClient.getDevice())
                            .setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mIsUpdateTimeAtOnce = true;
                    notifyOnUpdateTime(false, UpdateTimeResult.SUCCESS);
                    requestReadCwfsWatchCondition(MSG_FINISH_READ_CWFS_WC);
                    break;
                case MSG_FINISH_READ_CWFS_WC:
                    // Example: a TIME_TICK arrives mid-chain and sets mNeedCheckOnFinish; here the
                    // chain ends and one MSG_CHECK_TASK is re-posted.
                    mRunning = false;
                    notifyOnReadWatchConditionAfterUpdateTime();
                    if (mNeedCheckOnFinish) {
                        sendEmptyMessage(MSG_CHECK_TASK);
                    }
                    break;
                case MSG_FAILED:
                    mRunning = false;
                    // Reaches listeners as a final FAIL without any further write to the watch.
                    notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
                    if (mNeedCheckOnFinish) {
                        sendEmptyMessage(MSG_CHECK_TASK);
                    }
                    break;
                case MSG_FAILED_FROM_APP:
                    requestWriteCwfsCurrentTimeManagerFail();
                    break;
                case MSG_FINISH_WRITE_CWFS_CTM_FAIL:
                    mRunning = false;
                    notifyOnUpdateTime(false, UpdateTimeResult.FAIL);
                    if (mNeedCheckOnFinish) {
                        sendEmptyMessage(MSG_CHECK_TASK);
                    }
                    break;

                // While a chain runs, the check is deferred instead of queued, so several ticks
                // during one chain lead to a single re-check.
                case MSG_CHECK_TASK:
                    if (mRunning) {
                        // 終了時にフラグを見てもう一度送るようにする。
                        mNeedCheckOnFinish = true;
                        return;
                    }
                    mNeedCheckOnFinish = false;
                    // 変化がない可能性もあるので
                    if (isChangedTimeZoneOrDst()) {
                        requestReadCwfsWatchCondition(MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK);
                    }
                    break;
                // Handled even when idle, because checks run outside a chain. If the read fails,
                // the helper posts MSG_FAILED_FROM_APP, which is then dropped because mRunning is
                // false.
                case MSG_FINISH_READ_CWFS_WC_AFTER_CHECK_TASK:
                    if (!(obj instanceof byte[])) {
                        break;
                    }
                    final boolean isModifiedWatchStatus =
                            RemoteCasioWatchFeaturesService
                                    .isWatchConditionModifiedWatchStatusNotPermitted((byte[])obj);
                    Log.d(Log.Tag.BLUETOOTH, "TimeAdjustmentServerForAlwaysConnect"
                            + " RunUpdateTimeHandler"
                            + " isModifiedWatchStatus=" + isModifiedWatchStatus);

                    // A watch that does not permit the change is only sent 7 with no callback;
                    // otherwise an OS-triggered update starts with a new token request.
                    if (isModifiedWatchStatus) {
                        final byte cmdFinishFail = 7;
                        writeRequestCurrentTimeManager(cmdFinishFail, null);
                    } else {
                        postRunUpdateTime(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
