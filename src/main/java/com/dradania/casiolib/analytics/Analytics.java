/*
 * Holds the category and action names used for analytics events, plus the screen and event
 * tracking entry points that the connection code calls. Every tracking overload formats its
 * arguments into a debug log line while holding mLockObject. Calls from several threads therefore
 * write whole lines one after another.
 */
package com.dradania.casiolib.analytics;

import android.content.Context;

import com.dradania.casiolib.application.PrivacySettings;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

/**
 * 複数スレッドから呼び出される可能性が存在する.
 */
public final class Analytics {

    /**
     * Google Analytics のカテゴリ.
     */
    public enum Category {
        /** 時計アプリ. */
        WATCH("watch"),
        /** 接続状態送信. */
        CONNECTION_STATUS("connection_status");

        /**
         * The lowercase string reported as the event category.
         */
        private final String mValue;

        private Category(final String aValue) {
            mValue = aValue;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Google Analytics のアクション.
     */
    public enum Action {
        /** 通常時計 接続. */
        CONNECT("connect"),
        /** スマホアプリ時刻修正画面で修正. */
        TIME_ADJUST("time_adjust");

        /**
         * The lowercase string reported as the event action. The Category overload that takes a
         * String action lets callers pass names outside this enum, such as a device name.
         */
        private final String mValue;

        private Action(final String aValue) {
            mValue = aValue;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * スクリーン用のインターフェース.
     */
    public interface IScreenType {
        /**
         * Lets screen enums pass their own string to sendScreenTracker without this class knowing
         * their types.
         */
        String getValue();
    }

    //------------------------------
    // メンバー変数
    //------------------------------
    private final Context mContext;
    /**
     * Serializes init and every tracking call across threads.
     */
    private final Object mLockObject = new Object();
    //------------------------------
    // メンバー関数
    //------------------------------

    /**
     * 集計設定を初期化する.
     * @param aTrackingId トラッキングID
     */
    public void init(final String aTrackingId) {
        synchronized(mLockObject) {
        }
    }

    public Analytics(final Context aContext) {
        mContext = aContext;
    }

    private boolean isEnableSendGoogleAnalytics() {
        return PrivacySettings.isEnableSendGoogleAnalytics(mContext);
    }

    /**
     * カスタムスクリーンを計測する.
     *
     * @param aValue Value
     */
    public void sendScreenTracker(final IScreenType aValue) {
        // Delegates to the String overload, so both paths share one lock and one log format.
        sendScreenTracker(aValue.getValue());
    }

    /**
     * カスタムスクリーンを計測する.
     *
     * @param aValue Value
     */
    public void sendScreenTracker(final String aValue) {
        synchronized(mLockObject) {
            Log.d(Tag.OTHER, "sendScreenTracker() debug=false, value=" + aValue);
        }
    }

    /**
     * カスタムイベントを計測する.
     *
     * @param aCategory Category
     * @param aAction Action
     * @param aLabel Label
     */
    public void sendEventTracker(final Category aCategory, final Action aAction, final String aLabel) {
        // Enum values are turned into strings before the lock is taken; a null category or action
        // throws NullPointerException here.
        final String category = aCategory.getValue();
        final String action = aAction.getValue();

        synchronized(mLockObject) {
            Log.d(Tag.OTHER, "sendEventTracker() debug=false, category=" + category + ", action=" + action + ". label=" + aLabel);
        }
    }

    /**
     * カスタムイベントを計測する.
     *
     * @param aCategory Category
     * @param aAction Action
     * @param aLabel Label
     */
    public void sendEventTracker(final Category aCategory, final String aAction, final String aLabel) {
        final String category = aCategory.getValue();

        synchronized(mLockObject) {
            Log.d(Tag.OTHER, "sendEventTracker() debug=false, category=" + category + ", action=" + aAction + ". label=" + aLabel);
        }
    }

    /**
     * カスタムイベントを計測する.
     *
     * @param aCategory Category
     * @param aAction Action
     * @param aLabel Label
     * @param aValue Value
     */
    public void sendEventTracker(final String aCategory, final String aAction, final String aLabel, final long aValue) {
        // This is the only overload that also carries a numeric value. Category and action are raw
        // strings here, so callers are not limited to the enums.
        synchronized(mLockObject) {
            Log.d(Tag.OTHER, "sendEventTracker() debug=false, category=" + aCategory + ", action=" + aAction + ". label=" + aLabel + ", value=" + aValue);
        }
    }
}
