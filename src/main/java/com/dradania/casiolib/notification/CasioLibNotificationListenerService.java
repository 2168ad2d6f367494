/*
 * Keeps a time-sorted copy of the phone's active notifications and forwards it to each connected
 * watch, and also relays incoming-call ringing and ringing-stop events to the watches.
 * Notification posts, removals, listener connection and the ACTION_UPDATE_WATCH_NOTIFICATIONS
 * broadcast all run updateNotifications(), which refreshes mNotifications and the
 * NotificationDataForPreAlpha singleton, and then usually updateNotificationsForWatch(), which
 * hands the list to each watch's NotificationManagerServer. Anything sent to watches needs
 * mGattClientService, which is set only once the bind started in onCreate() connects; until then,
 * watch updates and ringing events are skipped. A PhoneStateListener tracks call state in
 * mPrevCallState so that a ringing call followed by answer or hang-up sends a stop to the watches.
 */
package com.dradania.casiolib.notification;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

/**
 * 通知データ取得サービス
 */
public class CasioLibNotificationListenerService extends NotificationListenerService {

    /** 通知変更アクション */
    public static final String ACTION_UPDATE_WATCH_NOTIFICATIONS = "com.dradania.casiolib.intent.action.ACTION_UPDATE_WATCH_NOTIFICATIONS";

    /** 通知変更Ａｃｔｉｏｎを受け取るBroadcast受信  */
    private UpdateWatchNotificationsReceiver mUpdateWatchNotificationsReceiver;

    /**
     * サービス接続監視
     */
    private final ServiceConnection mGattClientServiceConnection = new ServiceConnection() {

        // Runs once the bind from onCreate() succeeds; it stores the bound service before calling
        // onGattClientServiceConnected(), because that method and every watch send read
        // mGattClientService.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            CasioLibNotificationListenerService.this.mGattClientService = ((GattClientService.LocalBinder)service).
                    getService();
            CasioLibNotificationListenerService.this.onGattClientServiceConnected();
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Clearing the reference makes later watch updates and ringing sends do nothing until
            // the service is bound again.
            CasioLibNotificationListenerService.this.mGattClientService = null;
        }
    };

    /** 接続状態保持する為のサービスのインスタンス */
    private GattClientService mGattClientService = null;

    /** OS から通知された通知情報一覧のコピー情報 */
    private final List<StatusBarNotification> mNotifications = new ArrayList<>();

    /**
     * WhatsAppのCall通知のPostTime。<br>
     * WhatsAppから「call」カテゴリの通知を受信した際に、PostTimeを記録する。
     */
    private long mLastWhatsappCallPostTime = 0;

    /** PhoneState listener */
    private PhoneStateListener mPhoneListener = null;

    /** PhoneNumberUtil */
    private final PhoneNumberUtil mPhoneNumberUtil = PhoneNumberUtil.getInstance();

    /** 前回電話着信時の通話状態を表す値 */
    private int mPrevCallState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * コンストラクタ
     */
    public CasioLibNotificationListenerService() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        // Fills the notification list first, while mGattClientService is still null, so nothing is
        // sent to watches yet; the list goes out later, when the bind connects.
        super.onCreate();

        Log.d(Log.Tag.OTHER, "CasioLibNotificationListenerService - " + "onCreate()");

        // 通知更新
        this.updateNotifications();

        // サービス接続状態の監視
        // 接続確定後に「onGattClientServiceConnected()」を呼び出す
        GattClientService.bindService(this, this.mGattClientServiceConnection);
        // 現在のアクティビティを更新
        CasioLib.getInstance().getActivityLifecycleCallbacks().setNotificationListenerService(this);
        // 電話利用の有無をPhoneState監視登録
        this.registerPhoneStateListener();

        // 通知変更Broadcast受信
        this.mUpdateWatchNotificationsReceiver = new UpdateWatchNotificationsReceiver(this);
        var intentFilter = new IntentFilter(ACTION_UPDATE_WATCH_NOTIFICATIONS);
        // Only the library sends this action, so the receiver is not exported. onDestroy()
        // unregisters it, so the two calls must stay paired.
        ContextCompat.registerReceiver(this, this.mUpdateWatchNotificationsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Undoes each registration made in onCreate(): it clears the shared notification data,
        // unbinds the service, stops call-state listening and unregisters the receiver.
        super.onDestroy();
        Log.d(Log.Tag.OTHER, "CasioLibNotificationListenerService - " + "onDestroy()");
        // 通知全件破棄
        NotificationDataForPreAlpha.getInstance().clearAllData();
        // サービス接続状態解除
        this.unbindService(this.mGattClientServiceConnection);
        // Phone State登録削除
        if (this.mPhoneListener != null) {
            // Listening with LISTEN_NONE stops the call-state callbacks. The listener is then set
            // to null, so a later registerPhoneStateListener() builds a new one.
            var tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
            tm.listen(this.mPhoneListener, PhoneStateListener.LISTEN_NONE);
            this.mPhoneListener = null;
        }
        // 通知変更Broadcast受信解除
        this.unregisterReceiver(this.mUpdateWatchNotificationsReceiver);
        this.mUpdateWatchNotificationsReceiver = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListenerConnected() {
        // The active-notification list can only be read once the listener is connected, so it is
        // read again here. updateNotifications() also tells the bound service that the list
        // changed.
        super.onListenerConnected();
        Log.d(Log.Tag.OTHER, "CasioLibNotificationListenerService - " + "onListenerConnected()");
        // 接続確定のコールバックで現在の通知の一覧を取得する
        this.updateNotifications();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.d(Log.Tag.OTHER, "CasioLibNotificationListenerService - " + "onListenerDisconnected()");
    }

    /**
     * Gattクライアントサービスと接続されたタイミングで呼び出される
     */
    private void onGattClientServiceConnected() {
        // Moves the bound service into the foreground, logs the current list, then pushes that
        // list to the watches that are already connected.
        Log.d(Log.Tag.OTHER, "CasioLibNotificationListenerService - " + "onGattClientServiceConnected()");

        // サービスをフォアグラウンドで開始する
        Log.d(Log.Tag.OTHER, "WAC-11062 Case=F startForegroundService()");
        // The flag is true only when the SDK level is UPSIDE_DOWN_CAKE or later. It is passed as
        // the last argument of startForegroundService.
        var isAndroid13useLowPriority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        CasioLibUtil.startForegroundService(this.mGattClientService, "com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND", true, false, false, isAndroid13useLowPriority);
        this.dumpCurrentNotification();

        // 接続済みの時計へ現在の通知を送る
        this.updateNotificationsForWatch();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNotificationPosted(final StatusBarNotification pSbn) {
        // Every post rebuilds the whole list from the OS instead of adding pSbn, so the copy
        // always matches the current active set.
        Log.d(Log.Tag.OTHER, "CasioLibNotificationListenerService - " + "onNotificationPosted() notification=" + pSbn);
        // 通知情報更新
        this.updateNotifications();
        this.updateNotificationsForWatch();
        // Records when the com.whatsapp package last posted a notification in the "call" category.
        // The phone listener uses that time to ignore a ringing event with no number that comes
        // soon after such a call.
        if (pSbn.getPackageName().equals("com.whatsapp")) {
            final var notification = pSbn.getNotification();
            if ("call".equals(notification.category)) {
                this.mLastWhatsappCallPostTime = pSbn.getPostTime();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNotificationRemoved(final StatusBarNotification pSbn) {
        // A removal also rebuilds the whole list. The removed notification then drops out of
        // mNotifications, and NotificationDataForPreAlpha stamps it with a removal time.
        Log.d(Log.Tag.OTHER, "CasioLibNotificationListenerService - " + "onNotificationRemoved() notification=" + pSbn);
        // 通知情報削除
        this.updateNotifications();
        this.updateNotificationsForWatch();
    }

    /**
     * PhoneState listener登録<br>
     * 着信時に時計へ着信情報を通知するための実装
     */
    public void registerPhoneStateListener() {
        // Without READ_PHONE_STATE no listener is registered, so no ringing or ringing-stop events
        // reach the watches.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.w(Tag.GTS, "Need READ_PHONE_STATE permission.");
            return;
        }

        // The listener is created only once and kept for reuse, so calling this method again just
        // registers the same instance again.
        if (this.mPhoneListener == null) {
            this.mPhoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(final int state, final String incomingNumber) {
                    // If the telephony filter preference is off, it returns at once, before
                    // mPrevCallState is updated at the end of the callback.
                    final boolean isOn = CasioLibPrefs.getNotificationFilterTelephonyOn(CasioLibNotificationListenerService.this);
                    Log.d(Tag.BLUETOOTH, "onCallStateChanged: state=" + getCallStateString(state) + ", getNotificationFilterTelephonyOn=" + isOn);
                    if (!isOn) {
                        return;
                    }

                    // On RINGING it stamps the current time, works out a caller name, then sends
                    // the number, name and time to the watches.
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        final Date date = new Date();
                        final long postTime = date.getTime();
                        Log.d(Log.Tag.BLUETOOTH, "Ringing call: " + incomingNumber + ", PostTime=" + postTime);

                        // 番号が無く、直前にWhatsAppの着信通知を受けている場合は通知しない
                        if (TextUtils.isEmpty(incomingNumber) && mLastWhatsappCallPostTime + 1000 * 10 > postTime) {
                            // Ringing with an empty number is dropped while a com.whatsapp call
                            // notification is under 10 seconds old. Example: a WhatsApp call
                            // posted at 50,000 ms and ringing at 55,000 ms gives 60,000 > 55,000,
                            // so nothing is sent. At 61,000 ms it would be sent. This return also
                            // skips the mPrevCallState update.
                            return;
                        }

                        // The name is left null when there is a number but no matching contact, or
                        // no READ_CONTACTS permission. It becomes a fixed string when the number
                        // is hidden.
                        String callerName = null;
                        if (TextUtils.isEmpty(incomingNumber)) {
                            // For a hidden number, the localized "anonymous" label is used only if
                            // READ_CALL_LOG is granted; otherwise the literal "----" is used.
                            if (hasPermission(CasioLibNotificationListenerService.this, CasioLibNotificationListenerService.this, "android.permission.READ_CALL_LOG")) {
                                callerName = getString(R.string.lib_notification_ringing_call_anonymous);
                            } else {
                                callerName = "----";
                            }
                        } else {
                            // 連絡先から着信番号に一致する名前を探す
                            if (hasPermission(CasioLibNotificationListenerService.this, CasioLibNotificationListenerService.this, "android.permission.READ_CONTACTS")) {
                                final ContentResolver resolver = getContentResolver();
                                final String columns[] = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
                                final String selectionArgs[] = { "1" };
                                // Queries every phone entry that has a number, ordered by display
                                // name, so the first matching entry in name order gives the caller
                                // name.
                                final Cursor cursor =  resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = ?", selectionArgs, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                                // The loop reads from the first row, moving one row forward per
                                // pass. It runs recordCount times, so an empty result skips the
                                // loop.
                                cursor.moveToFirst();
                                final int recordCount = cursor.getCount();
                                Log.d(Log.Tag.OTHER, "Record Count=" + recordCount);
                                final int indexDisplayName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                                final int indexPhoneNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                int i;
                                // The loop leaves i below recordCount only when it breaks on a
                                // match. If it runs to the end, i equals recordCount.
                                for (i = 0; i < recordCount; i++, cursor.moveToNext()) {
                                    callerName = cursor.getString(indexDisplayName);
                                    final String phoneNumber = cursor.getString(indexPhoneNumber);
                                    // Rows with an empty number or name are skipped. callerName
                                    // still holds that row's name, but it is reset to null after
                                    // the loop if no later row matches.
                                    if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(callerName)) {
                                        continue;
                                    }
                                    Log.d(Log.Tag.OTHER, "Record Index " + i + "(" + cursor.getColumnName(indexDisplayName) + "):" + callerName);
                                    Log.d(Log.Tag.OTHER, "Record Index " + i + "(" + cursor.getColumnName(indexPhoneNumber) + "):" + phoneNumber);

                                    // Matching uses libphonenumber through isPhoneNumberEquals, so
                                    // stored and incoming numbers written in different formats can
                                    // still match.
                                    final boolean isPhoneNumberEquals = comparePhoneNumbers(CasioLibNotificationListenerService.this, phoneNumber, incomingNumber);
                                    Log.d(Log.Tag.OTHER, "isPhoneNumberEquals=" + isPhoneNumberEquals);
                                    if (isPhoneNumberEquals) {
                                        // 電話番号が一致した
                                        break;
                                    }
                                }
                                // When no row matched, this discards the name of the last row
                                // read, so the watch gets no name rather than a wrong one.
                                if (i >= recordCount) {
                                    // 一致する連絡先が無い
                                    callerName = null;
                                }
                                cursor.close();
                            } else {
                                callerName = null;
                            }
                        }

                        // The number is sent even when the name is null. When the number is empty,
                        // the name is the anonymous label or "----".
                        sendRingingNotification(CasioLibNotificationListenerService.this, incomingNumber, callerName, postTime);
                    } else if (mPrevCallState == TelephonyManager.CALL_STATE_RINGING
                            && (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_IDLE)) {
                        /* 着信後に電話に出た、もしくは着信は終了した */
                        Log.d(Log.Tag.BLUETOOTH, "WAC-8539 changed RINGING -> OFFHOOK or IDLE state=" + state);
                        // Sent only when the previous state was RINGING and the call was then
                        // answered (OFFHOOK) or ended (IDLE). An OFFHOOK reached from IDLE, such
                        // as an outgoing call, sends nothing.
                        sendRingingStopNotification(CasioLibNotificationListenerService.this);
                    }

                    // Saved so the next callback can detect the move from RINGING. It is not
                    // updated on the early returns above.
                    mPrevCallState = state;
                }
            };
        }
        // LISTEN_CALL_STATE makes the telephony service call onCallStateChanged for each
        // call-state change.
        final var tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        tm.listen(this.mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        Log.d(Log.Tag.BLUETOOTH, "  Telephony set listener");
    }

    /**
     * Watchの通知変更通知(intent)を受け取るBroadcast受信用クラス
     */
    public static final class UpdateWatchNotificationsReceiver extends BroadcastReceiver {

        /** サービスインスタンスへ参照 */
        private final CasioLibNotificationListenerService mService;

        /**
         * コンストラクタ
         *
         * @param service サービスインスタンスへ参照
         */
        public UpdateWatchNotificationsReceiver(final CasioLibNotificationListenerService service) {
            // Holds the service so onReceive() can call its private update methods through the
            // static wrappers.
            this.mService = service;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(Log.Tag.OTHER, "UpdateWatchNotificationsReceiver - " + "onReceive()");
            // Rebuilds the list from the OS first, so the watches get the fresh list.
            refreshNotifications(this.mService);
            refreshNotificationsForWatch(this.mService);
        }
    }

    /**
     * OSに登録されている通知一覧のリストを更新する
     */
    private void updateNotifications() {
        // 通知のリストをコピー取得
        this.mNotifications.clear();
        {
            // Clearing first means that if getActiveNotifications() fails, the list stays empty
            // and an empty set goes on to the shared data and the watches.
            StatusBarNotification[] list = null;
            try {
                // OS から通知を取得する
                list = this.getActiveNotifications();
                Log.d(Log.Tag.OTHER, "CasioLibNotificationListenerService - " + "updateNotifications() list=" + Arrays.toString(list));
            } catch (final Exception e) {
                // A failure is only logged. list stays null, so nothing is added.
                Log.w(Log.Tag.OTHER, "CasioLibNotificationListenerService - " + "updateNotifications() getActiveNotifications catch ", e);
            }
            if (list != null) {
                this.mNotifications.addAll(Arrays.asList(list));
            }
        }
        // 通知時刻で昇順にソートする
        Collections.sort(this.mNotifications, new Comparator<StatusBarNotification>() {
            @Override
            public int compare(final StatusBarNotification pSbn1, final StatusBarNotification pSbn2) {
                // Sorts oldest first by post time. It returns the sign of the difference rather
                // than casting the long difference to int, which could overflow. Example: post
                // times 100 and 300 give -200, so -1, and 100 goes first.
                final long dateDiff = pSbn1.getPostTime() - pSbn2.getPostTime();

                int retInt = 0;

                if (dateDiff != 0) {
                    retInt = ((dateDiff < 0) ? -1 : 1);
                }

                return retInt;
            }
        });

        this.dumpCurrentNotification();

        // Passes the sorted list to the singleton, which merges it into its own records.
        NotificationDataForPreAlpha.getInstance().setCurrentOSNotifications(this.mNotifications);

        // Only tells the service about the change when it is bound; otherwise the change is not
        // reported to it.
        if (this.mGattClientService != null) {
            this.mGattClientService.notifyOnNotificationChanged();
        }
    }

    /**
     * 現、通知をデバック出力する
     */
    private void dumpCurrentNotification() {
        Log.d(Log.Tag.OTHER, "CasioLibNotificationListenerService - " + "dumpCurrentNotification() this=" + this.hashCode());
        // Logs each notification with its package, post time, flags, category and the title and
        // text extras, for debugging only.
        for (final StatusBarNotification statusBarNotification : this.mNotifications) {
            final Notification n = statusBarNotification.getNotification();
            final Log.Tag tag = Log.Tag.OTHER;
            Log.d(tag,
                  "    pkg=" + statusBarNotification.getPackageName() +
                  ", postTime=" + CasioLibUtil.toString(TimeCorrectInfo.getDeviceCalendar(statusBarNotification.getPostTime())) +
                  ", flag=" + n.flags +
                  ", cat=" + n.category +
                  ", title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE) +
                  ", text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT) +
                  ", sub_text=" + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) +
                  ", big_text=" + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        }
    }

    /**
     * 電話番号が一致判定をする
     * @param phoneNumber1 電話番号
     * @param phoneNumber2 電話番号
     * @return 電話番号が一致した場合 true
     */
    private boolean isPhoneNumberEquals(String phoneNumber1, String phoneNumber2) {
        // isNumberMatch parses both strings. Only NSN_MATCH and EXACT_MATCH count as equal, so
        // SHORT_NSN_MATCH, NO_MATCH and NOT_A_NUMBER all give false.
        final PhoneNumberUtil.MatchType matchType = this.mPhoneNumberUtil.isNumberMatch(phoneNumber1,phoneNumber2);
        return switch (matchType) {
            case NSN_MATCH, EXACT_MATCH -> true;
            default -> false;
        };
    }

    /**
     * 着信通知をする
     * @param phoneNumber 着信通知する電話番号
     * @param title 着信者名
     * @param postTime 着信時刻（ミリ秒）
     */
    private void sendRingingNotificationForWatch(final String phoneNumber, final String title, final long postTime) {
        Log.d(Tag.BLUETOOTH, "sendRingingNotificationForWatch: mGattClientService " + (this.mGattClientService == null ? "is null." : "is not null."));

        // With no bound service, the ringing event is dropped. Otherwise every connected watch
        // that has a NotificationManagerServer gets it.
        if (this.mGattClientService != null) {
            final List<ConnectWatchClient> connectWatchClients = this.mGattClientService.getConnectWatchClientList();
            for (final ConnectWatchClient connectWatchClient : connectWatchClients) {
                final NotificationManagerServer server = connectWatchClient.getNotificationManagerServer();

                if (server != null) {
                    server.sendRingingNotifications(phoneNumber, title, postTime);
                }
            }
        }
    }

    /**
     * 着信通知をやめる
     */
    private void sendRingingStopNotificationForWatch() {
        // Sends the stop to every connected watch that has a server, the same way as the ringing
        // send.
        if (this.mGattClientService == null) {
            return;
        }
        final List<ConnectWatchClient> connectWatchClients = this.mGattClientService.getConnectWatchClientList();
        for (final ConnectWatchClient connectWatchClient : connectWatchClients) {
            final NotificationManagerServer server = connectWatchClient.getNotificationManagerServer();
            Log.d(Tag.BLUETOOTH, "WAC-8539 sendRingingStopNotificationForWatch server=" + server);

            if (server != null) {
                server.sendRingingStopNotifications();
            }
        }
    }

    /**
     * 時計と接続している場合、時計へ現在の通知一覧を送る
     */
    private void updateNotificationsForWatch() {
        final Tag tag = Tag.BLUETOOTH;
        // Sends the full current mNotifications list to the server of each connected watch.
        Log.d(tag, "CasioLibNotificationListenerService - updateNotificationsForWatch() mGattClientService " + (this.mGattClientService == null ? "is null." : "is not null.") + " mNotifications.size=" + this.mNotifications.size());

        if (this.mGattClientService != null) {
            final List<ConnectWatchClient> connectWatchClients = this.mGattClientService.getConnectWatchClientList();
            for (final ConnectWatchClient connectWatchClient : connectWatchClients) {
                // If any watch reached in the loop is in LLE, the method returns at once. That
                // watch and every watch after it in the list get nothing on this call; watches
                // earlier in the list have already been sent the list.
                if (connectWatchClient.isDuringLLE()) {
                    // LLE中は通知の送信を行わない
                    Log.d(tag, "  connectWatchClient PendingNotification");
                    return;
                }

                final NotificationManagerServer server = connectWatchClient.getNotificationManagerServer();

                Log.d(tag, "  connectWatchClient DeviceType=" + connectWatchClient.getDeviceType());
                Log.d(tag, "                     ConnectionState=" + connectWatchClient.getConnectionState());
                Log.d(tag, "                     NotificationManagerServer " + (server == null ? "is null." : "is not null."));

                // Watches without a NotificationManagerServer are skipped without ending the loop.
                if (server != null) {
                    server.updateNotifications(this.mNotifications);
                }
            }
        }
    }

    /**
     * 着信時に時計へ着信情報を通知する
     * @param phoneNumber 着信通知する電話番号
     * @param title 着信者名
     * @param postTime 着信時刻（ミリ秒）
     */
    public static void sendRingingNotification(final CasioLibNotificationListenerService service, final String phoneNumber, final String title, final long postTime) {
        // Public static entry point for the private send, so the anonymous phone listener and
        // other callers go through one method.
        service.sendRingingNotificationForWatch(phoneNumber, title, postTime);
    }

    /**
     * 現在の通話状態の数値を文字列化して返す
     * @param state 　TelephonyManager.CALL_STATE_*
     * @return 対応する文字列
     */
    private static String callStateString(final int state) {
        // Chooses a lambda by state and then applies it to the state, so only the default case
        // uses the number. Example: 7 gives "Unknown(7)".
        Function<Integer, String> handler = switch(state)
        {
            case TelephonyManager.CALL_STATE_IDLE -> (st) -> "CALL_STATE_IDLE";
            case TelephonyManager.CALL_STATE_OFFHOOK -> (st) -> "CALL_STATE_OFFHOOK";
            case TelephonyManager.CALL_STATE_RINGING -> (st) -> "CALL_STATE_RINGING";
            default -> (st) -> "Unknown(" + st + ")";
        };
        return handler.apply(state);
    }

    /**
     * 着信通知をやめる
     * @see CasioLibNotificationListenerService#sendRingingStopNotificationForWatch
     */
    public static void sendRingingStopNotification(final CasioLibNotificationListenerService service) {
        // Static wrapper used by the phone listener when ringing ends.
        service.sendRingingStopNotificationForWatch();
    }

    /**
     * Service インスタンスの mLastWhatsappCallPostTime を返す
     * @param service サービスインスタンス
     */
    public static long getLastWhatsappCallPostTime(final CasioLibNotificationListenerService service) {
        // Lets other code read the WhatsApp call time that the ringing check compares against.
        return service.mLastWhatsappCallPostTime;
    }

    /**
     * Public static wrappers from here down give outside code access to the service's private
     * fields and methods.
     */
    public static boolean comparePhoneNumbers(final CasioLibNotificationListenerService service, final String phoneNumber1, final String phoneNumber2) {
        return service.isPhoneNumberEquals(phoneNumber1, phoneNumber2);
    }

    /**
     * Runs the same foreground start and watch push as a real bind connection, so
     * mGattClientService must already be set, for example with setGattClientService().
     */
    public static void handleGattClientServiceConnected(final CasioLibNotificationListenerService service){
        service.onGattClientServiceConnected();
    }

    /**
     * Rebuilds the list from the OS, as a post or removal does.
     */
    public static void refreshNotifications(final CasioLibNotificationListenerService service) {
        service.updateNotifications();
    }

    public static void refreshNotificationsForWatch(final CasioLibNotificationListenerService service) {
        service.updateNotificationsForWatch();
    }

    /**
     * Exposes the state that decides whether the next OFFHOOK or IDLE sends a ringing stop.
     */
    public static int getPrevCallState(final CasioLibNotificationListenerService service) {
        return service.mPrevCallState;
    }

    /**
     * Setting this to RINGING makes the next OFFHOOK or IDLE callback send a stop.
     */
    public static void setPrevCallState(final CasioLibNotificationListenerService service, final int state) {
        service.mPrevCallState = state;
    }

    public static String getCallStateString(final int state){
        return callStateString(state);
    }

    /**
     * Sets the bound service directly, without a bind, and so decides whether watch sends happen.
     */
    public static void setGattClientService(final CasioLibNotificationListenerService service, final GattClientService gattClientService) {
        service.mGattClientService = gattClientService;
    }

    /**
     * Checks the permission against the given context, not against this service.
     */
    private boolean checkSelfPermission(final Context context, final String permission){
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Static wrapper used by the phone listener to check READ_CALL_LOG and READ_CONTACTS.
     */
    public static boolean hasPermission(final CasioLibNotificationListenerService service, final Context context, final String permission){
        return service.checkSelfPermission(context, permission);
    }
}
