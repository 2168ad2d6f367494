/*
 * Polls the enabled mail accounts for new mail and reports the result either as an alert on the
 * watch or through a callback, tracking a WAIT/CHECKING/CLOSED state under mStateLock. A check
 * starts from a scheduled PollingTimerTask, from requestManualMailCheck, or, for watch-triggered
 * instances, from a read or change of the watch's BLE setting handled by
 * RemoteWatchFeatureServiceListener. executeCheckNewMail hands each enabled account to the IMAP or
 * POP3 client with one shared OnFinishedMailCheckListener, which keeps the newest mail and acts
 * once the last account reports. onFinishedConfiguration starts polling and the interval watch;
 * close stops both and leaves the state CLOSED, which changeState never leaves.
 */
package com.dradania.casiolib.email;

import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;
import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * メールサーバー連携を行います。メールチェック問い合わせや、メール着信時 のG-SHOCKへの通知を行います。
 */
public class MailServer implements ICasioLibServer {

    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------

    /**
     * GATTクライアントサービス
     */
    private final GattClientService mGattClientService;

    /**
     * GATTクライアント
     */
    private final ConnectWatchClient mConnectWatchClient;

    /**
     * データベースヘルパー
     */
    private final CasioLibDBHelper mDBHelper;

    /**
     * IMAPメールクライアント
     */
    private final ImapMailClient mImapMailClient;

    /**
     * POP3メールクライアント
     */
    private final PopMailClient mPopMailClient;

    /**
     * ポーリングがONかどうかのフラグ
     */
    private final boolean mEnablePolling;

    /**
     * トリガーが時計からかスレッドからかのフラグ
     */
    private final boolean mTriggerFromWatch;

    /**
     * ハンドラ
     */
    private final Handler mServiceHandler;

    /**
     * リスナーリスト
     */
    private final List<IOnStateChangedListener> mListeners;

    /**
     * 状態
     */
    private State mState = State.WAIT;

    /**
     * CHECKING状態の際にReadWfsBLEコールバックにて处理されているかどうかを確認 するフラグ
     */
    private boolean mIsReadWfsBleOnStateChecking = false;

    /**
     * 状態ロックオブジェクト
     */
    private final Object mStateLock = new Object();

    /**
     * 通知設定の変更を監視するリスナー
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPerfenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                String key) {
            // Only a change to the mail interval key reschedules. The work is posted so it runs on
            // the service handler's thread, and false delays the first check by a full interval
            // instead of running it at once.
            if ("mail_interval".equals(key)) {
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetPollingSchedule(false);
                    }
                });
            }
        }
    };

    /**
     * リモートCASIO拡張サービス
     */
    private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;

    /**
     * リモートCASIO拡張サービスリスナー
     */
    private final RemoteWatchFeatureServiceListener mWatchFeatureServiceListener =
            new RemoteWatchFeatureServiceListener();

    //--------------------------------------------------------------------------
    // Enum/Class
    //--------------------------------------------------------------------------

    /**
     * メールサーバー連携の状態を表すEnumクラスです。
     */
    public enum State {

        /**
         * メールチェック待機中。 まだ一度もメールチェックを行っていない状態もこの状態と同等です。
         */
        WAIT,

        /**
         * メールチェック中
         */
        CHECKING,

        /**
         * メールサーバー連携が終了後、終了した状態。 決して正常状態には復帰しません。再度アプリが処理を行いたい場合 は、
         * 再度アプリ側でメールサーバー連携インスタンスの作成が必要です。
         */
        CLOSED
    }

    /**
     * 状態変更に関して通知を行うリスナーです。
     * 
     * @see MailServer#addListener(IOnStateChangedListener)
     * @see MailServer#removeListener(IOnStateChangedListener)
     */
    public static interface IOnStateChangedListener {

        /**
         * 状態変更に関して通知を行うコールバックです。
         * 
         * @param state メールサーバー連携の状態
         */
        public void onStateChanged(State state);
    }

    /**
     * リモートCASIO拡張サービスリスナークラス
     *
     */
    public class RemoteWatchFeatureServiceListener
        extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * 次のBLE設定読み込み時にメールチェックを行うかどうかの種別です
         */
        private ExeCheckNextReadType mExeCheckNextReadType = ExeCheckNextReadType.NONE;

        /**
         * A change pushed by the watch starts a check only when the availability-confirmation flag
         * in the value is set. True is passed so the value is written back even when the result is
         * DISABLE_ALERT.
         */
        @Override
        public void onChangedSettingForBLE(byte[] aBleValue) {
            if(RemoteCasioWatchFeaturesService.isBLEAvailabilityConfirmationEnable(aBleValue)) {
                executeCheckNewMailAtWfsBle(aBleValue, true);
            }
        }

        @Override
        public void onReadSettingForBLE(int aResultCode, byte[] aBleValue, boolean aNotifyAtDisable) {
            // Reads are acted on only after setExeCheckNextReadType requested a check, so reads
            // started for other reasons are ignored; the type is reset below so each request
            // consumes exactly one read.
            if (mExeCheckNextReadType != ExeCheckNextReadType.NONE) {
                if(aResultCode == BluetoothGatt.GATT_SUCCESS) {
                    // IN_MANUAL writes the value back even for DISABLE_ALERT, while IN_CONNECT
                    // skips the write in that case.
                    executeCheckNewMailAtWfsBle(aBleValue, mExeCheckNextReadType == ExeCheckNextReadType.IN_MANUAL);
                }
                else {
                    // A failed read ends the CHECKING state that requestManualMailCheck set before
                    // the read; from WAIT this call changes nothing.
                    synchronized (mStateLock) {
                        changeState(State.WAIT, false);
                    }
                }
                mExeCheckNextReadType = ExeCheckNextReadType.NONE;
            }
        }

        /**
         * 次のBLE設定読み込み時のメールチェック種別を設定します。
         *
         * @param aExeCheckNextReadType 次にReadWfsBle を行った時にメールチェックを行うかど
         *                  うかのフラグです。
         */
        public void setExeCheckNextReadType(ExeCheckNextReadType aExeCheckNextReadType) {
            mExeCheckNextReadType = aExeCheckNextReadType;
        }

        /**
         * BLE可用性確認を書き込みメールをチェックします。
         *
         * @param aBleValue      元々のデータ配列
         * @param aNotifyAtDisable 通知が無効な場合にも書き込みを行う場合はtrue
         */
        private void executeCheckNewMailAtWfsBle(final byte[] aBleValue, final boolean aNotifyAtDisable) {
            executeCheckNewMail(new IOnFinishedMailCheckListener() {
                @Override
                public void onFinishedMailCheck(NewMailInfo aInfo, ResultCode aResultCode) {
                    // BEFORE_RUNNING means another check holds the CHECKING state, so nothing is
                    // written. DISABLE_ALERT is written only when aNotifyAtDisable is true; every
                    // other result is always written.
                    if(aResultCode != ResultCode.BEFORE_RUNNING
                            && (aNotifyAtDisable || aResultCode != ResultCode.DISABLE_ALERT)) {
                        // The write goes to a copy, so the array handed in by the read or change
                        // callback is never modified.
                        byte[] copyVal = Arrays.copyOf(aBleValue, aBleValue.length);
                        // DISABLE_ALERT clears the confirmation-enable flag; any other result sets
                        // it and sets the data flag to whether a new mail was found, for example
                        // true when aInfo is non-null.
                        if(aResultCode == ResultCode.DISABLE_ALERT) {
                            RemoteCasioWatchFeaturesService
                                    .setBLEAvailabilityConfirmationEnable(copyVal, false);
                        } else {
                            RemoteCasioWatchFeaturesService
                                    .setBLEAvailabilityConfirmationEnable(copyVal, true);
                            if(aInfo == null) {
                                RemoteCasioWatchFeaturesService
                                .setBLEAvailabilityConfirmationData(copyVal, false);
                            }
                            else {
                                RemoteCasioWatchFeaturesService
                                .setBLEAvailabilityConfirmationData(copyVal, true);
                            }
                        }

                        // close can clear mWatchFeaturesService while a check is still running, so
                        // the write is skipped in that case.
                        if (mWatchFeaturesService != null) {
                            mWatchFeaturesService.writeCasioSettingForBLE(copyVal);
                        }
                    }
                }
            });
        }
    }

    /**
     * 次のBLE設定読み込み時にメールチェックを行う種別
     */
    public enum ExeCheckNextReadType {
        /** 実行しない */
        NONE,
        /** 接続完了時に呼ばれた場合に実行 */
        IN_CONNECT,
        /** メール受信リクエストが呼ばれた場合に実行*/
        IN_MANUAL
    }

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------

    /**
     * コンストラクタ
     * 
     * @param gattClientService GATTクライアントサービス
     * @param connectWatchClient GATTクライアント
     * @param enablePolling ポーリングを有効にするかどうか。true：ポーリングを有効化、false：ポーリングを無効化しま す。
     * @param triggerFromWatch トリガーが時計から発生したかどうか。true：時計から発生、false：スレッド トリガーから発生
     * @param serviceHandler 処理実行用のハンドラ。serviceHandlerのスレッドで全ての処理を実行します。
     */
    public MailServer(final GattClientService gattClientService,
            final ConnectWatchClient connectWatchClient, final boolean enablePolling,
            final boolean triggerFromWatch, final Handler serviceHandler) {

        mGattClientService = gattClientService;
        mConnectWatchClient = connectWatchClient;
        // The database helper comes from the CasioLib singleton, so it must be set up before this
        // constructor runs.
        mDBHelper = CasioLib.getInstance().getDBHelper();

        mEnablePolling = enablePolling;
        mTriggerFromWatch = triggerFromWatch;
        mServiceHandler = serviceHandler;

        mImapMailClient = new ImapMailClient(gattClientService);
        mPopMailClient = new PopMailClient(gattClientService);

        // A copy-on-write list lets listeners be added or removed from other threads while a
        // notification iterates over them.
        mListeners = new CopyOnWriteArrayList<IOnStateChangedListener>();

        // Only watch-triggered instances get mWatchFeaturesService; whether it is non-null later
        // picks the BLE-read path in requestManualMailCheck and onFinishedConfiguration.
        if (mTriggerFromWatch) {
            // 時計からトリガーの場合はCASIO拡張サービスのリスナーを登録する
            mWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
            if (mWatchFeaturesService != null) {
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
            }
        }
    }

    //--------------------------------------------------------------------------
    // MailServer Methods
    //--------------------------------------------------------------------------

    /**
     * 状態変更に関して関心のあるリスナーを追加します。
     * 
     * @param listener 状態変更を受けるリスナー
     */
    public void addListener(IOnStateChangedListener listener) {

        mListeners.add(listener);
    }

    @Override
    public void close() {

        // CLOSED is set first, so client reports still arriving see a non-CHECKING state and end
        // without alerting the watch.
        synchronized (mStateLock) {
            mState = State.CLOSED;
        }

        // 通知設定の変更監視を解除します。
        CasioLibPrefs.getSharedPreferences(mGattClientService)
                .unregisterOnSharedPreferenceChangeListener(mSharedPerfenceListener);

        mImapMailClient.close();
        mPopMailClient.close();

        // ポーリングを停止します。
        String tag = ScheduledTaskService.getType("private/mail_polling",
                mConnectWatchClient.getDevice());
        // The tag is built exactly as in resetPollingSchedule, so this cancels the same polling
        // schedule.
        mGattClientService.cancel(tag);

        if (mWatchFeaturesService != null) {
            // Removing the listener stops further BLE callbacks; clearing the field makes the
            // pending write in executeCheckNewMailAtWfsBle a no-op.
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
            mWatchFeaturesService = null;
        }
    }

    /**
     * メールサーバー連携の状態を取得します。
     * 
     * @return メールサーバー連携の状態
     */
    public State getState() {

        synchronized (mStateLock) {
            return mState;
        }
    }

    public boolean isEnabledPolling() {

        return mEnablePolling;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType connectType, int errorNum) {

        // 通知設定の変更を監視します。
        CasioLibPrefs.getSharedPreferences(mGattClientService)
                .registerOnSharedPreferenceChangeListener(mSharedPerfenceListener);

        // Registration comes first so interval changes are seen from here on; force starts the
        // first poll at once.
        resetPollingSchedule(true);

        // When the watch triggers checks, nothing is checked directly here: a BLE read is
        // requested only if an account is enabled, and the check runs from onReadSettingForBLE.
        if (mWatchFeaturesService != null) {

            // 時計からトリガーの場合は、BLE可用性確認から読み込みを行い、更新後に出力する。
            if(isEnabledIncomingMailAlert()
                    && getEnableMailAccountInfoList().size() > 0) {
                mWatchFeatureServiceListener.setExeCheckNextReadType(ExeCheckNextReadType.IN_CONNECT);
                mWatchFeaturesService.readCasioSettingForBLE();
            }
        }
    }

    /**
     * 状態変更に関して関心のあるリスナーを削除します。
     * 
     * @param listener 状態変更を受けるリスナー
     */
    public void removeListener(IOnStateChangedListener listener) {

        mListeners.remove(listener);
    }

    /**
     * メールチェックを行います。
     */
    public void requestManualMailCheck() {

        // Requests are dropped unless the state is WAIT, so nothing runs while a check is in
        // progress or after close.
        synchronized (mStateLock) {
            if (mState != State.WAIT) {
                return;
            }
        }

        // Without the watch service, the check runs once with zero delay under its own tag, so the
        // polling schedule is left in place.
        if (mWatchFeaturesService == null) {
            String tag = ScheduledTaskService.getType("private/mail_manual",
                    mConnectWatchClient.getDevice());
            mGattClientService
                    .schedule(tag, new PollingTimerTask(), 0L);
        } else {
            // Entering CHECKING with aCheckBLE true reserves the state for the pending read, so
            // executeCheckNewMail called from that read proceeds instead of reporting
            // BEFORE_RUNNING.
            synchronized (mStateLock) {
                // BLE可用性確認の読み込みを行う間は状態をCHECKING状態にする
                changeState(State.CHECKING, true);
            }
            mWatchFeatureServiceListener.setExeCheckNextReadType(ExeCheckNextReadType.IN_MANUAL);
            mWatchFeaturesService.readCasioSettingForBLE();
        }
    }

    //--------------------------------------------------------------------------
    // Utilities
    //--------------------------------------------------------------------------

    /**
     * 状態を変更します。
     * 
     * @param state 変更後の状態
     * @param aCheckBLE CHECKING状態でBLE設定の読み込みを行う場合はtrue
     */
    private void changeState(State state, boolean aCheckBLE) {

        // Only WAIT to CHECKING and CHECKING to WAIT are applied; any other pair, including a
        // repeat or anything from CLOSED, is ignored without notifying. Callers hold mStateLock.
        if (mState == State.WAIT && state == State.CHECKING) {
            mState = state;
            mIsReadWfsBleOnStateChecking = aCheckBLE;
            notifyOnStateChanged();

        } else if (mState == State.CHECKING && state == State.WAIT) {
            mState = state;
            mIsReadWfsBleOnStateChecking = false;
            notifyOnStateChanged();
        }
    }

    /**
     * 新着メールのチェックを実行します。実際のチェック処理は、メールクライア ントによって実行され、全てのメールのチェックが完了すると、
     * MailServer経由でコールバックが返されます。
     * 
     * @param callback コールバックを受け取るリスナー
     */
    private void executeCheckNewMail(IOnFinishedMailCheckListener callback) {

        // With alerts disabled the callback receives DISABLE_ALERT before the state returns to
        // WAIT, which ends a CHECKING state set by requestManualMailCheck.
        if (!isEnabledIncomingMailAlert()) {

            if (callback != null) {
                callback.onFinishedMailCheck(null, ResultCode.DISABLE_ALERT);
            }

            synchronized (mStateLock) {
                changeState(State.WAIT, false);
            }
            
            return;
        }

        // 通知有効なアカウントを取得します。
        List<MailAccountInfo> mailAccountInfoList = getEnableMailAccountInfoList();
        final int listSize = mailAccountInfoList.size();
        // Zero enabled accounts is handled like disabled alerts, since no client report would ever
        // complete the check.
        if (listSize == 0) {

            if (callback != null) {
                callback.onFinishedMailCheck(null, ResultCode.DISABLE_ALERT);
            }

            synchronized (mStateLock) {
                changeState(State.WAIT, false);
            }
            
            return;
        }

        // 状態がこのメソッド処理前に CHECKING状態の場合、何か別処理が走っている
        // 状態と考えられるので、この処理は行わない
        synchronized (mStateLock) {
            // From WAIT this call starts the check. Otherwise it proceeds only if the CHECKING
            // state was reserved for a BLE read, and reports BEFORE_RUNNING in any other case.
            if (mState == State.WAIT) {
                changeState(State.CHECKING, false);
            }
            // 既にCHECKING状態でreadSettingCallを行わない場合は実行しない
            else if (!mIsReadWfsBleOnStateChecking) {
                Log.d(Log.Tag.MAIL, "don't run mail check schedule because before task is running.");
                if(callback != null) {
                    callback.onFinishedMailCheck(null, ResultCode.BEFORE_RUNNING);
                }
                return;
            }
            // Clearing the flag consumes the reservation, so a second call during the same check
            // reports BEFORE_RUNNING.
            mIsReadWfsBleOnStateChecking = false;
        }

        // 連絡先によるフィルタリングが有効かどうかを取得します。
        final boolean mailFilteringContacts = CasioLibPrefs
                .isEnabledMailFilteringContacts(mGattClientService);

        // メール取得期間の取得をします
        long mailInterval = CasioLibPrefs.getInterval(mGattClientService,
                "mail_interval");
        // The target time is the corrected current time plus one interval; for example a 15-minute
        // interval adds 900000 ms. It is passed to each client unchanged.
        long mailIntervalMillis = TimeUnit.MINUTES.toMillis(mailInterval);
        long targetTime = TimeCorrectInfo.getInstance().currentTimeMillis() +
                                    mailIntervalMillis;

        // One aggregator is shared by all accounts and counts down from listSize; with two
        // accounts, the second report completes the check.
        final OnFinishedMailCheckListener listener =
                new OnFinishedMailCheckListener(listSize, callback);

        // 各メールアカウントのチェック処理を実行します。
        CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
        for (final MailAccountInfo mailAccountInfo : mailAccountInfoList) {

            // isImap selects the IMAP client; every other account goes to the POP3 client.
            if (mailAccountInfo.isImap()) {

                // IMAPクライアントの場合
                mImapMailClient.checkNewMail(deviceType, mailAccountInfo, mailFilteringContacts,
                        targetTime, mTriggerFromWatch, listener);

            } else {

                // POP3クライアントの場合
                mPopMailClient.checkNewMail(deviceType, mailAccountInfo, mailFilteringContacts,
                        targetTime, mTriggerFromWatch, listener);
            }
        }
    }

    /**
     * 通知が有効なメールアカウントを取得します。
     * 
     * @return 通知が有効なメールアカウント
     */
    private List<MailAccountInfo> getEnableMailAccountInfoList() {

        // The list from the DB helper is filtered in place; an empty result means no enabled
        // account and no check.
        List<MailAccountInfo> mailAccountInfoList = mDBHelper.getMailAccountInfoList();

        for (Iterator<MailAccountInfo> it = mailAccountInfoList.iterator(); it.hasNext();) {

            MailAccountInfo mailAccountInfo = it.next();
            if (!mailAccountInfo.isEnabled()) {
                it.remove();
            }
        }

        return mailAccountInfoList;
    }

    /**
     * 新着メール通知設定が有効かどうかを取得します。
     * 
     * @return trueの場合、新着メール通知設定が有効です。
     */
    private boolean isEnabledIncomingMailAlert() {

        // When the watch triggers checks, the preference is ignored: the check always runs and the
        // watch is told whether mail was found.
        if (mTriggerFromWatch) {

            // MailServerが時計のボタン操作でトリガーされる場合、メールチェックは常に実行する。
            // 常にメールチェックを実行し、メールが有った場合に通知を行う。
            return true;
        }

        return CasioLibPrefs.isEnabledIncomingMailAlertNotification(mGattClientService);
    }

    /**
     * 新着メール情報をG-SHOCKへ通知します。
     * 
     * @param newMailInfo 新着メール情報
     */
    private void notifyNewMailToGshock(NewMailInfo newMailInfo) {

        // If the alert service is not available, the new mail is silently not sent.
        RemoteCasioAlertNotificationService alertNotificationService = mConnectWatchClient
                .getCasioAlertNotificationService();
        if (alertNotificationService != null) {

            alertNotificationService.writeNewAlert(
                    (byte) 0x01,
                    (byte) 0x01, newMailInfo.getDisplayString());
        }
    }

    /**
     * 登録された状態変更リスナーに対して、状態が変更された通知を送信します。この処理は、mServiceHandlerのスレッドで 実行されます。
     */
    private void notifyOnStateChanged() {

        // Listeners run on the handler thread. The state is read when the runnable runs, not when
        // it was posted, so two quick changes can both deliver the later state.
        mServiceHandler.post(new Runnable() {

            @Override
            public void run() {

                State state;
                synchronized (mStateLock) {
                    state = MailServer.this.mState;
                }
                // Listeners are copied before iterating, so one added or removed during the loop
                // does not affect this round.
                List<IOnStateChangedListener> listeners = new ArrayList<IOnStateChangedListener>(
                        MailServer.this.mListeners);
                for (IOnStateChangedListener listener : listeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    /**
     * 現在の設定に応じてポーリングスケジュールをリセットします。
     * 
     * @param force trueの場合、初回のチェックを即座に実行します。
     */
    private void resetPollingSchedule(boolean force) {

        // Without polling nothing is scheduled, and interval changes have no effect.
        if (mEnablePolling) {

            String tag = ScheduledTaskService.getType("private/mail_polling",
                    mConnectWatchClient.getDevice());
            // Cancelling first makes this a replacement of the previous schedule rather than a
            // second one.
            mGattClientService.cancel(tag);

            // The interval is converted to milliseconds; for example 30 minutes gives 1800000.
            int interval = (int) TimeUnit.MINUTES.toMillis(
                    CasioLibPrefs.getInterval(mGattClientService, "mail_interval"));

            // With force the first check runs at once and then every interval; without it the
            // first check waits one interval.
            mGattClientService.schedule(tag, new PollingTimerTask(), force ? 0L : interval,
                    interval);
        }
    }
    
    //--------------------------------------------------------------------------
    // Inner Classes
    //--------------------------------------------------------------------------

    /**
     * 各アカウントのメールチェック完了を集約するコールバック
     * 
     */
    public class OnFinishedMailCheckListener implements IOnFinishedMailCheckListener {

        /**
         * 受信コールバック側の処理を行うIfクラスのインスタンス
         */
        private IOnFinishedMailCheckListener mOnFinishedMailCheckListener = null;

        /**
         * 最新のメールのキャッシュ用変数
         */
        private NewMailInfo mNewestMailInfo = null;

        /**
         * メール情報ロックオブジェクト
         */
        private final Object mNewestMailInfoLock = new Object();

        /**
         * コールバック待ち数
         */
        private final AtomicInteger mCallbackCountdown;

        /**
         * コンストラクタ
         * 
         * @param listSize         ここで登録したリスト数
         * @param onFinishedMailCheckListener コールバック
         */
        public OnFinishedMailCheckListener(int listSize,
                IOnFinishedMailCheckListener onFinishedMailCheckListener) {
            // The countdown starts at the number of accounts; each client report takes one off.
            mCallbackCountdown = new AtomicInteger(listSize);
            mOnFinishedMailCheckListener = onFinishedMailCheckListener;
        }

        @Override
        public void onFinishedMailCheck(NewMailInfo newMailInfo, ResultCode resultCode) {

            Log.d(Log.Tag.MAIL, "onFinishedMailCheck() NewMailInfo=" + newMailInfo);

            // If the check is no longer CHECKING, for example after close, the outer callback
            // receives DISABLE_ALERT once and is dropped, so later reports do not repeat it.
            synchronized (mStateLock) {
                if (mState != State.CHECKING) {
                    // CHECKING状態でない場合は、DISABLE_ALERTを通知して終了する。
                    if (mOnFinishedMailCheckListener != null) {
                        mOnFinishedMailCheckListener.onFinishedMailCheck(null,
                                ResultCode.DISABLE_ALERT);
                        mOnFinishedMailCheckListener = null;
                    }
                    return;
                }

            }
            // Keeps the mail with the latest date, with ties going to the later report. A report
            // with no mail, or an older one, is replaced by the cached newest, so the final report
            // carries the newest mail from any account. For example, dates 100, none, 90 leave the
            // mail dated 100.
            synchronized (mNewestMailInfoLock) {
                // 最新メールかどうかを判定して、最新メールを更新します。
                if ((newMailInfo != null)
                        && ((mNewestMailInfo == null)
                                || (mNewestMailInfo.getDate() <= newMailInfo.getDate()))) {
                    mNewestMailInfo = newMailInfo;
                } else {
                    newMailInfo = mNewestMailInfo;
                }
            }

            // コールバック待ち数をカウントダウンします。
            if (mCallbackCountdown.decrementAndGet() <= 0) {

                // The state is checked again because it may have changed while the clients were
                // running.
                synchronized (mStateLock) {
                    if (mState != State.CHECKING) {
                        return;
                    }
                    changeState(State.WAIT, false);
                }

                // The alert setting is read again here, since it may have changed during the
                // check.
                if (isEnabledIncomingMailAlert()) {

                    // With a callback, the newest mail and the last report's result code go to the
                    // caller. Polling checks have no callback, so the watch is alerted directly,
                    // and only when mail was found.
                    if (mOnFinishedMailCheckListener != null) {
                        // アプリケーション側での処理を行う

                        mOnFinishedMailCheckListener.onFinishedMailCheck(newMailInfo,
                                resultCode);
                    } else if (newMailInfo != null) {
                        // メール着信をG-SHOCKに通知します。
                        notifyNewMailToGshock(newMailInfo);
                    }
                } else {
                    // 通知が無効な場合はfail処理を行う
                    if (mOnFinishedMailCheckListener != null) {
                        // fail処理をアプリに連絡しキャンセル処理を促す

                        mOnFinishedMailCheckListener
                                .onFinishedMailCheck(null, ResultCode.DISABLE_ALERT);
                    }

                }

            }
        }
    }

    /**
     * メールチェック用定期実行タイマータスク
     */
    public class PollingTimerTask implements Runnable {

        @Override
        public void run() {

            Log.d(Log.Tag.MAIL, "PollingTimerTask run()");
            // A null callback means the result goes straight to the watch through
            // notifyNewMailToGshock.
            executeCheckNewMail(null);
        }
    }
}
