/*
 * Exposes the Remote Config key names and default values that the collection features rely on,
 * while its service methods do no work. The constructor only stores the context, init ignores its
 * parameter map, the two log-key getters return an empty string, and the Analytics, Remote Config
 * and Database calls throw UnsupportedOperationException. No state is shared between calls, so no
 * call order is required. Callers that need a config value must fall back to the public DEFAULT
 * constants, since getLong and getBoolean cannot supply one.
 */
package com.dradania.casiolib.firebase;

import android.content.Context;

import com.dradania.casiolib.util.IOnResultCallback;

import java.util.Map;

/**
 * Default durations are products in minutes: 3 * 60 gives 180 (three hours) for the delay and the
 * period, 2 * 7 * 24 * 60 gives 20160 (two weeks) for the hold, 7 * 24 * 60 gives 10080 (one week)
 * for the send period, and 2 * 24 * 60 gives 2880 for the watch-connection hold; both enabled
 * defaults are true.
 */
public final class Firebase {
    private final Context mContext;
    private final Object mLockObject = new Object();

    ///////////////////////////////////////
    // Firebase Remote Config の設定
    ///////////////////////////////////////
    // Key: 財布時計情報データ取得後ダミーアドバタイズ停止までの時間[分]
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_KEY =
            "accurate_time_collect_delay";

    // Key: 財布時計情報データ取得間隔[分]
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_KEY =
            "accurate_time_collect_period";

    // Key: 財布時計情報データフリーズ期間[分]
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_KEY =
            "accurate_time_collect_hold";

    // Key: 財布時計情報データ送信期間[分]
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_KEY =
            "accurate_time_collect_send";

    // Key: 財布時計情報データ取得機能のON/OFF
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_KEY =
            "accurate_time_collect_enabled";

    // Key: ウォッチ接続データ収集の間隔（時間）
    public static final String FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_KEY =
            "watch_connection_collect_send";

    // Key: ウォッチ接続データ収集後経過時間（分）
    public static final String FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_KEY =
            "watch_connection_collect_hold";

    // Key: ウォッチ接続データ収集の機能のON/OFF
    public static final String FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_KEY =
            "watch_connection_collect_enabled";

    // デフォルト値: 財布時計情報データ取得後ダミーアドバタイズ停止までの時間[分]
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_DEFAULT = 3 * 60;

    // デフォルト値: 財布時計情報データ取得間隔[分]
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_DEFAULT = 3 * 60;

    // デフォルト値: 財布時計情報データフリーズ期間[分]
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_DEFAULT = 2 * 7 * 24 * 60;

    // デフォルト値: 財布時計情報データ送信期間[分]
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_DEFAULT = 7 * 24 * 60;

    // デフォルト値: 財布時計情報データ取得機能のON/OFF
    public static final boolean FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_DEFAULT = true;

    // デフォルト値: ウォッチ接続データ収集間隔（時間）
    public static final long FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_SEND_DEFAULT = 1 * 24 * 60;

    // デフォルト値: ウォッチ接続データ収集後経過時間（分）
    public static final long FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_HOLD_DEFAULT = 2 * 24 * 60;

    // デフォルト値: ウォッチ接続データ収集の機能のON/OFF
    public static final boolean FIREBASE_REMOTE_CONFIG_WATCH_CONNECTION_COLLECT_ENABLED_DEFAULT = true;

    /**
     * Only stores the context and opens no service connection.
     */
    public Firebase(Context context) {
        mContext = context;
    }

    /**
     * Accepts the initialization map and does nothing with it, so calling it or skipping it
     * changes no later behaviour.
     */
    public void init(Map<String, Object> initParams) {
    }

    public void setAnalyticsCollectionEnabled(boolean enable) {
        // Throws whatever the flag is, so callers that toggle analytics must catch
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Firebase Analytics is not supported.");
    }

    public void fetchRemoteConfig() {
        // No fetch happens, so code expecting refreshed values has to use the defaults above.
        throw new UnsupportedOperationException("Firebase Remote Config is not supported.");
    }

    public long getLong(String key) {
        // Throws for any key, including the keys declared above, instead of returning its default.
        throw new UnsupportedOperationException("Firebase Remote Config is not supported.");
    }

    public boolean getBoolean(String key) {
        // Same as getLong: no default is returned for the enabled keys.
        throw new UnsupportedOperationException("Firebase Remote Config is not supported.");
    }

    public void requestDeleteWatchidData(String watchId, IOnResultCallback onResultListener) {
        // Throws before the callback is reached, so onResultListener is never invoked.
        throw new UnsupportedOperationException("Firebase Database is not supported.");
    }

    public String getAccurateTimeCollectLogKey(String appVersionName) {
        // Returns an empty string for any version name, including null.
        return "";
    }

    public void putAccurateTimeCollectLog(final String watchId,
                                          final String appVersionName,
                                          final Object log,
                                          final long expiryTime,
                                          Runnable onResultListener) {
        // Throws without reading the log, watchId or expiryTime and without running
        // onResultListener.
        throw new UnsupportedOperationException("Firebase Database is not supported.");
    }

    public String getWatchConnectionCollectLogKey(String appVersionName) {
        // Gives the same empty string as the accurate-time key getter, so the two log keys cannot
        // be told apart.
        return "";
    }

    public void putWatchConnectionCollectLog(final String watchId,
                                             final String appVersionName,
                                             final Object log,
                                             final long expiryTime,
                                             Runnable onResultListener) {
        // Throws like putAccurateTimeCollectLog; onResultListener is not run.
        throw new UnsupportedOperationException("Firebase Database is not supported.");
    }
}
