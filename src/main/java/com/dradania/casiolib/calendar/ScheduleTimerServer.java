/*
 * Reads calendar event instances for the chosen Google accounts, picks at most five that fall
 * within the next 24 hours, and writes them one slot at a time to the connected watch as schedule
 * timer data. A send starts from the watch feature listener (reason 0), the time adjustment
 * listener (reason 1) or the calendar observer (reason 2); all three are hooked up in
 * onFinishedConfiguration and undone in close. Each send selects events first, then waits for a
 * connection process token, checks the watch time state and chains the slot writes through one
 * callback. At the end the result is stored, logged and reported on the service handler before the
 * token is released.
 */
package com.dradania.casiolib.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.format.DateFormat;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * スケジュールタイマーに関するデバイスからの要求の処理を行うクラスです。<br><br>
 * スケジュールタイマーに関するデバイスからの要求で行う処理は下記の通りです。<br>
 * <ul>
 *     <li>スケジュールタイマーのスケジュールデータ送信要求処理（共通実装）<ul>
 *         <li>スケジュールデータ送信処理を複数個同時に実行しないよう、他のスケジュールデータ送信処理が完了するまで本処理を待機</li>
 *         <li>本処理の完了時Activityに{@link IEventListener#onScheduleTimerScheduleUpdated(BluetoothDevice, boolean)}を通知</li>
 *         <li>TimeAdjustmentServerForAlwaysConnectの状態が正しくない場合は送信せずに終了し、{@link IEventListener#onScheduleTimerScheduleUpdated(BluetoothDevice, boolean)}を失敗として通知</li>
 *     </ul></li>
 *     <li>設定変更時の処理<ul>
 *         <li>スケジュールタイマーのスケジュールデータ送信要求（送信理由 0）（共通実装）</li>
 *         <li>実装はスケジュールタイマーのスケジュールデータ送信要求処理を参照</li>
 *     </ul></li>
 *     <li>時刻合わせ時の処理<ul>
 *         <li>スケジュールタイマーのスケジュールデータ送信要求（送信理由 1）（共通実装）</li>
 *         <li>実装はスケジュールタイマーのスケジュールデータ送信要求処理を参照</li>
 *     </ul></li>
 *     <li>カレンダー変更時の処理<ul>
 *         <li>スケジュールタイマーのスケジュールデータ送信要求（送信理由 2）（共通実装）</li>
 *         <li>実装はスケジュールタイマーのスケジュールデータ送信要求処理を参照</li>
 *     </ul></li>
 * </ul>
 *
 * 注意：
 *   本クラス内でデバイスとの通信を行いますのでUIスレッド以外で各メソッドを実行する<br>
 *   こと。<br>
 *   ただし、 {@link #requestSendScheduleTimerData(byte)} 関連のメソッド除く。
 */
public class ScheduleTimerServer implements ICasioLibServer {

    /**
     * スケジュールタイマーのアカウント情報です。
     */
    public static final class AccountInfo {

        /**
         * May hold null when the provider returns no name; equals treats a null name as matching
         * nothing, so such entries never count as duplicates.
         */
        private final String mAccountName; // アカウント名

        /**
         * コンストラクタ
         * @param accountName アカウント名
         */
        public AccountInfo(String accountName) {
            mAccountName = accountName;
        }

        /**
         * Two AccountInfo objects are equal only when both names are non-null and equal.
         * getAccountInfoList relies on this through List.contains to drop repeated names, because
         * the Calendars query returns one row per calendar and an account name can repeat across
         * rows.
         */
        @Override
        public boolean equals(Object o) {

            // instanceof is also false for a null argument, so equals(null) returns false here.
            if (!(o instanceof AccountInfo)) {
                return false;
            }

            // Checked on this side only; a null name in the other object simply fails
            // String.equals below.
            if (mAccountName == null) {
                return false;
            }

            final AccountInfo other = (AccountInfo) o;

            return mAccountName.equals(other.mAccountName);
        }

        /**
         * アカウント名を取得します。
         * @return アカウント名
         */
        public String getAccountName() {
            return mAccountName;
        }

        /**
         * Hashes the name alone, matching equals, so equal accounts land in the same bucket of a
         * hash-based collection.
         */
        @Override
        public int hashCode() {
            return mAccountName.hashCode();
        }
    }

    /**
     * スケジュールタイマーの送信対象となるカレンダーの予定を保持するクラスです。
     */
    public static final class EventInfo {

        private final long mEventId; // カレンダーの予定ID
        private final long mCalendarId; // カレンダーID
        private final String mTitle; // 予定のタイトル
        /**
         * Start of the instance in epoch milliseconds, as read from the Instances BEGIN column or
         * as passed by the caller.
         */
        private final long mStartTime; // 開始時刻（[msec]の小数点以下切捨て）
        private final long mEndTime; // 終了時刻（[msec]の小数点以下切捨て）
        /**
         * Raw offset of the event's time zone in minutes, without daylight saving; a zone nine
         * hours ahead of UTC gives 540.
         */
        private final int mTimeZone; // タイムゾーン [min]
        /**
         * Zero means no selection time has been computed; updateSettingEventInfos sets it only for
         * events that are neither current nor next, and toString omits it while it is zero.
         */
        private long mSelectingTime = 0; // 送信計算用時刻（[msec]の小数点以下切捨て）
        /**
         * Number of other events merged into this one because they shared both start and end; the
         * event itself is not counted, so three identical events leave one survivor holding 2.
         */
        private int mOtherSameScheduleCount; // 同一開始時間・同一終了時間の予定数

        /**
         * コンストラクタ
         * @param title 予定のタイトル
         * @param startTime 開始時刻（[msec]の小数点以下切捨て）
         * @param endTime 終了時刻（[msec]の小数点以下切捨て）
         * @param otherSameScheduleCount 同一開始時間・同一終了時間の予定数
         *                               （当予定は変数に含まない）
         * @param timeZone タイムゾーン [min]
         */
        public EventInfo(String title, long startTime, long endTime,
                         int otherSameScheduleCount, int timeZone) {

            // Delegates to the private constructor with event and calendar IDs of zero, so events
            // built this way show id=0 in toString; the merge count is assigned afterwards because
            // the private constructor leaves it at zero.
            this(0, 0, title, startTime, endTime, timeZone);
            mOtherSameScheduleCount = otherSameScheduleCount;
        }

        /**
         * コンストラクタ
         *
         * @param eventId カレンダーの予定ID
         * @param calendarId カレンダーID
         * @param title 予定のタイトル
         * @param  startTime 開始する時刻のタイムスタンプ[msec]の小数点以下切捨て
         * @param  endTime 終了する時刻のタイムスタンプ[msec]の小数点以下切捨て
         * @param  timeZone タイムゾーン [min]
         */
        private EventInfo(long eventId, long calendarId, String title, long startTime, long endTime, int timeZone) {

            mEventId = eventId;
            mCalendarId = calendarId;
            mTitle = title;
            mStartTime = startTime;
            mEndTime = endTime;
            mTimeZone = timeZone;
        }

        /**
         * <b>※非公開メソッド</b><br>
         * 終了時刻を取得します。（スケジュールタイマーのスケジュールデータ送信用）
         * @return 終了時刻
         */
        static long endTimeOf(EventInfo eventInfo) {
            // Returns the raw field with no conversion, like the other static helpers; the
            // selection code and requestWriteSettingForScheduleTimer read times through them.
            return eventInfo.mEndTime;
        }

        /**
         * <b>※非公開メソッド</b><br>
         * スケジュールタイマーのスケジュールデータに設定する時刻を取得します。（スケジュールタイマーのスケジュールデータ送信用）
         * @return スケジュールタイマーのスケジュールデータに設定する時刻
         */
        static long selectingTimeOf(EventInfo eventInfo) {
            // Returns zero for events whose selection time was never computed, such as the current
            // and next events.
            return eventInfo.mSelectingTime;
        }

        /**
         * <b>※非公開メソッド</b><br>
         * 開始時刻を取得します。（スケジュールタイマーのスケジュールデータ送信用）
         * @return 開始時刻
         */
        static long startTimeOf(EventInfo eventInfo) {
            return eventInfo.mStartTime;
        }

        /**
         * <b>※非公開メソッド</b><br>
         * スケジュールタイマーのスケジュールデータに設定する時刻をセットします。（スケジュールタイマーのスケジュールデータ送信用）
         * @param eventInfo カレンダーの予定
         * @param time 設定する時刻
         */
        static void setSelectingTime(EventInfo eventInfo, long time) {
            // Routes through the private setter; in the shown code the selection time is written
            // only inside updateSettingEventInfos.
            eventInfo.setSelectingTime(time);
        }

        /**
         * <b>※非公開メソッド</b><br>
         * 同一開始時間・同一終了時間の予定数をセットします。
         * @param eventInfo カレンダーの予定
         * @param count 同一開始時間・同一終了時間の予定数
         */
        static void updateOtherSameScheduleCount(EventInfo eventInfo, int count) {
            // Called during duplicate merging with the survivor's running total.
            eventInfo.setOtherSameScheduleCount(count);
        }

        /**
         * <b>※非公開メソッド</b><br>
         * スケジュールタイマーのスケジュールデータに設定する時刻をセットします。
         * @param time スケジュールタイマーのスケジュールデータに設定する時刻
         */
        private void setSelectingTime(long time) {
            mSelectingTime = time;
        }

        /**
         * <b>※非公開メソッド</b><br>
         * 同一開始時間・同一終了時間の予定数をセットします。
         * @param count 同一開始時間・同一終了時間の予定数
         */
        private void setOtherSameScheduleCount(int count) {
            mOtherSameScheduleCount = count;
        }

        /**
         * 終了時刻を取得します。
         * @return 終了時刻（[msec]の小数点以下切捨て）
         */
        public long getEndTime() {
            return mEndTime;
        }

        /**
         * 同一開始時間かつ同一終了時間の予定数を取得します。
         * @return 同一開始時間かつ同一終了時間の予定数
         */
        public int getOtherSameScheduleCount() {
            return mOtherSameScheduleCount;
        }

        /**
         * 開始時刻を取得します。
         * @return 開始時刻（[msec]の小数点以下切捨て）
         */
        public long getStartTime() {
            return mStartTime;
        }

        /**
         * タイムゾーンを取得します。
         * @return タイムゾーン [min]
         */
        public int getTimeZone() {
            return mTimeZone;
        }

        /**
         * 予定のタイトルを取得します。
         * @return 予定のタイトル
         */
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String toString() {

            // Times are converted with TimeCorrectInfo.getCommonCalendarUTC for display only; the
            // stored values are left untouched.
            final Calendar startTime = TimeCorrectInfo.getCommonCalendarUTC(mStartTime);
            final Calendar endTime = TimeCorrectInfo.getCommonCalendarUTC(mEndTime);
            // A selection time of zero is treated as unset and left out of the text instead of
            // being printed as the epoch.
            final Calendar selectingTime =
                    mSelectingTime == 0 ? null : TimeCorrectInfo.getCommonCalendarUTC(mSelectingTime);

            // The same-count and selected parts appear only when non-zero, keeping log lines short
            // for plain events.
            return "EventInfo{"
                + "id=" + mEventId
                + ", calendarId=" + mCalendarId
                + ", title=" + mTitle
                + ", [" + CasioLibUtil.toString(startTime) + " - " + CasioLibUtil.toString(endTime) + "]"
                + ", timeZone=" + mTimeZone
                + (mOtherSameScheduleCount == 0 ? "" : ", same-count=" + mOtherSameScheduleCount)
                + (selectingTime == null ? "" : ", selected=" + CasioLibUtil.toString(selectingTime))
                + "}"
            ;
        }
    }

    /**
     * スケジュールタイマーの送信対象となるカレンダーの予定を保持するクラスです。
     */
    public static final class SettingEventInfo {

        /**
         * Number of slots written to the watch; it caps the selection here and also ends the slot
         * write chain in requestSendScheduleTimerData after slot 5.
         */
        private static final int SETTING_EVENT_MAX_SIZE = 5; // スケジュールタイマーの設定最大スケジュール数
        private final long mTimestamp; // 更新時刻[msec]（小数点以下切捨て）
        /**
         * An event running at the selection time; at most one, chosen by latest start and then
         * earliest end.
         */
        private EventInfo mCurrentEventInfo = null; // 設定スケジュールに含まれる直近・現在のカレンダーの予定
        /**
         * The event starting soonest after the selection time, ties going to the earlier end.
         */
        private EventInfo mNextEventInfo = null; // 設定スケジュールに含まれる次のカレンダーの予定
        /**
         * Remaining events, ordered by selection time, filling whatever slots current and next
         * leave free.
         */
        private final List<EventInfo> mWaitingEventInfoList = new ArrayList<>(); // 設定スケジュールに含まれる次の次以降のカレンダーの予定のリスト

        /**
         * コンストラクタ
         * @param aTimestamp 更新時刻[msec]（小数点以下切捨て）
         */
        public SettingEventInfo(long aTimestamp) {
            mTimestamp = aTimestamp;
        }

        /**
         * <b>※非公開メソッド</b><br>
         * 選別前情報をクリアします。
         */
        private void clearSettingEventInfos() {
            mCurrentEventInfo = null;
            mNextEventInfo = null;
            mWaitingEventInfoList.clear();
        }

        /**
         * 設定スケジュールに含まれるカレンダーの予定リストを取得します。
         * @return 設定スケジュールに含まれる直近のカレンダーの予定リスト
         */
        public List<EventInfo> getAllEventInfoList() {

            // Builds a fresh list in slot order: current, then next, then the waiting events. Null
            // entries are skipped, so the size is between zero and five and the first element
            // always goes to slot 1.
            List<EventInfo> allEventInfoList = new ArrayList<>();

            if (mCurrentEventInfo != null) {
                allEventInfoList.add(mCurrentEventInfo);
            }

            if (mNextEventInfo != null) {
                allEventInfoList.add(mNextEventInfo);
            }

            allEventInfoList.addAll(mWaitingEventInfoList);

            return allEventInfoList;
        }

        /**
         * 設定スケジュールに含まれる直近のカレンダーの予定を取得します。
         * @return 設定スケジュールに含まれる直近のカレンダーの予定
         */
        public EventInfo getCurrentEventInfo() {
            return mCurrentEventInfo;
        }

        /**
         * 設定スケジュールに含まれる次のカレンダーの予定を取得します。
         * @return 設定スケジュールに含まれる次のカレンダーの予定
         */
        public EventInfo getNextEventInfo() {
            return mNextEventInfo;
        }

        /**
         * 設定スケジュールに含まれる次の次以降のカレンダーの予定のリストを取得します。
         * @return 設定スケジュールに含まれる次の次以降のカレンダーの予定のリスト
         */
        public List<EventInfo> getWaitingEventInfoList() {
            // Returns a copy so callers cannot change the stored selection.
            return new ArrayList<>(mWaitingEventInfoList);
        }

        /**
         * スケジュールタイマーで送信するカレンダーの予定群の更新します。<br>
         * @param aCurrentTime 現在時刻[msec]（小数点以下切捨て）
         * @param eventInfoList スケジュールタイマーの送信対象となるカレンダーの予定のリスト
         */
        public void updateSettingEventInfos(long aCurrentTime, List<EventInfo> eventInfoList) {

            // Resetting first keeps a repeated call from mixing in results of an earlier
            // selection.
            clearSettingEventInfos();

            Log.d(Log.Tag.OTHER, "ScheduleTimerServer updateSettingEventInfos() [in] current" +
                    "=" + CasioLibUtil.toString(TimeCorrectInfo.getCommonCalendarUTC(aCurrentTime)));

            for (EventInfo eventInfo : eventInfoList) {
                Log.d(Log.Tag.OTHER, "    eventInfo=" + eventInfo);
            }

            // Works on a copy so the caller's list keeps its order and members; the EventInfo
            // objects are shared, so merge counts and selection times written below are visible
            // through the caller's list too.
            List<EventInfo> updateEventInfoList = new ArrayList<>(eventInfoList);

            // 同一開始/終了時刻のデータが複数存在する場合は1つだけ残し、残したデータに他のデータの数を集計します。
            Set<EventInfo> removeTargetList = new HashSet<>();

            // Each unordered pair is compared once because j starts after i; a pair counts as
            // duplicates only when both start and end match exactly.
            for (int i = 0; i < updateEventInfoList.size(); i++) {
                EventInfo targetInfo = updateEventInfoList.get(i);

                for (int j = i + 1; j < updateEventInfoList.size(); j++) {
                    EventInfo comparisonInfo = updateEventInfoList.get(j);

                    if (EventInfo.startTimeOf(targetInfo) != EventInfo.startTimeOf(comparisonInfo)) {
                        continue;
                    }

                    if (EventInfo.endTimeOf(targetInfo) != EventInfo.endTimeOf(comparisonInfo)) {
                        continue;
                    }

                    // 開始・終了時刻が同じデータは、タイトルの辞書順で先のデータを残します。
                    String targetTitle = targetInfo.getTitle();
                    EventInfo removeTargetInfo;
                    EventInfo updateInfo;

                    // A null title on the first element keeps it, even when the other title is
                    // also null.
                    if (targetTitle == null) {
                        // targetTitleがnullの場合、targetInfoを残します。
                        removeTargetInfo = comparisonInfo;
                        updateInfo = targetInfo;

                    } else {
                        String comparisonTitle = comparisonInfo.getTitle();

                        // Otherwise the event whose title sorts first by String.compareTo
                        // survives, and a non-null title loses to a null one. For titles "Meeting"
                        // and "Lunch" compareTo is positive, so "Lunch" is kept.
                        if (comparisonTitle == null || targetTitle.compareTo(comparisonTitle) > 0) {
                            // comparisonTitleがnullの場合、comparisonInfoを残します。
                            removeTargetInfo = targetInfo;
                            updateInfo = comparisonInfo;

                        } else {
                            removeTargetInfo = comparisonInfo;
                            updateInfo = targetInfo;
                        }
                    }

                    // 残すデータに、削除するデータとその同一予定数を加算します。
                    EventInfo.updateOtherSameScheduleCount(
                            updateInfo, updateInfo.getOtherSameScheduleCount() + 1 + removeTargetInfo.getOtherSameScheduleCount());

                    // 削除対象に追加します。
                    removeTargetList.add(removeTargetInfo);
                }
            }

            // Removal waits until the pair scan ends so indices stay valid during it. The HashSet
            // and List.remove both work by identity, since EventInfo keeps Object's equals and
            // hashCode, and an event marked more than once is removed once. Three identical events
            // titled a, b, c leave a with a count of 2.
            for (EventInfo eventInfo : removeTargetList) {
                updateEventInfoList.remove(eventInfo);
            }

            // 現在時刻を含む予定の中から、開始時刻が最も遅いもの（同じ場合は終了時刻が早いもの）を選択します。
            for (EventInfo eventInfo : updateEventInfoList) {
                // Half-open interval: an event ending exactly at the selection time is not
                // current. At 10:00, events 09:00–11:00 and 09:30–10:30 both qualify and the 09:30
                // start wins.
                if (EventInfo.startTimeOf(eventInfo) <= aCurrentTime && aCurrentTime < EventInfo.endTimeOf(eventInfo)) {
                    if (mCurrentEventInfo == null) {
                        mCurrentEventInfo = eventInfo;

                    } else if (EventInfo.startTimeOf(eventInfo) > EventInfo.startTimeOf(mCurrentEventInfo)
                            || (EventInfo.startTimeOf(eventInfo) == EventInfo.startTimeOf(mCurrentEventInfo) && EventInfo.endTimeOf(eventInfo) < EventInfo.endTimeOf(mCurrentEventInfo))) {
                        // startTime が大きい方の EventInfo が選択されます。
                        // startTime が一致する場合は小さい endTime の EventInfo が選択されます。
                        mCurrentEventInfo = eventInfo;
                    }
                }
            }

            // 開始時刻が現在日時より遅くで最も近いスケジュールを選択します。
            //    開始日時が同じものは終了日時が早い方を選択します。
            for (EventInfo eventInfo : updateEventInfoList) {
                // Strictly later starts only, so an event starting exactly at the selection time
                // is taken as current, not next. At 10:00, events 10:30–11:00 and 10:30–10:45 tie
                // on start and the 10:45 end wins.
                if (aCurrentTime < EventInfo.startTimeOf(eventInfo)) {
                    if (mNextEventInfo == null) {
                        mNextEventInfo = eventInfo;

                    } else if (EventInfo.startTimeOf(eventInfo) < EventInfo.startTimeOf(mNextEventInfo)
                            || (EventInfo.startTimeOf(eventInfo) == EventInfo.startTimeOf(mNextEventInfo) && EventInfo.endTimeOf(eventInfo) < EventInfo.endTimeOf(mNextEventInfo))) {
                        mNextEventInfo = eventInfo;
                    }
                }
            }

            // 開始時刻、終了時刻の順にソートします。
            Collections.sort(updateEventInfoList, new Comparator<EventInfo>() {
                @Override
                public int compare(EventInfo lhs, EventInfo rhs) {
                    // Orders by start, then end. The order matters for the pass below: an
                    // overlapping event can push the selection time forward only if an earlier one
                    // already pushed it past that event's start.
                    int compStartTime = Long.compare(EventInfo.startTimeOf(lhs), EventInfo.startTimeOf(rhs));

                    if (compStartTime == 0) {
                        return Long.compare(EventInfo.endTimeOf(lhs), EventInfo.endTimeOf(rhs));
                    }

                    return compStartTime;
                }
            });

            for (EventInfo eventInfo : updateEventInfoList) {
                // Current and next get no selection time of their own but still act as overlapping
                // events for the others in the inner loop.
                if (eventInfo == mCurrentEventInfo || eventInfo == mNextEventInfo) {
                    continue;
                }

                // Starts at the later of the event's start and the selection time passed in, then
                // moves forward past overlapping events. At 09:00, E 10:00–12:00 starts at 10:00;
                // S 10:00–10:30 shares the start and ends sooner, giving 10:30; T 10:15–11:00
                // starts inside E no later than 10:30, giving 11:00.
                EventInfo.setSelectingTime(eventInfo, Math.max(EventInfo.startTimeOf(eventInfo), aCurrentTime));

                for (EventInfo subEventInfo : updateEventInfoList) {
                    if (eventInfo == subEventInfo) {
                        continue;
                    }

                    // Same start with an earlier end: that event covers this one until it ends.
                    if (EventInfo.startTimeOf(subEventInfo) == EventInfo.startTimeOf(eventInfo)
                            && EventInfo.endTimeOf(subEventInfo) < EventInfo.endTimeOf(eventInfo)) {
                        // 開始時刻が同じで終了時刻が早い予定がある場合、その終了時刻以降を選択時刻にします。
                        EventInfo.setSelectingTime(eventInfo, Math.max(EventInfo.selectingTimeOf(eventInfo), EventInfo.endTimeOf(subEventInfo)));

                    } else if (EventInfo.startTimeOf(eventInfo) < EventInfo.startTimeOf(subEventInfo)
                            && EventInfo.startTimeOf(subEventInfo) < EventInfo.endTimeOf(eventInfo)
                            && EventInfo.startTimeOf(subEventInfo) <= EventInfo.selectingTimeOf(eventInfo)) {
                        // Moves past an event that starts inside this one and has begun by the
                        // current selection time.
                        EventInfo.setSelectingTime(eventInfo, Math.max(EventInfo.selectingTimeOf(eventInfo), EventInfo.endTimeOf(subEventInfo)));
                        // Caps at this event's own end, so an overlapping event that outlasts it
                        // leaves the selection time exactly at the end.
                        EventInfo.setSelectingTime(eventInfo, Math.min(EventInfo.selectingTimeOf(eventInfo), EventInfo.endTimeOf(eventInfo)));
                    }
                }
            }

            Log.d(Log.Tag.OTHER, "ScheduleTimerServer updateSettingEventInfos() [m]");

            for (EventInfo eventInfo : updateEventInfoList) {
                Log.d(Log.Tag.OTHER, "    eventInfo=" + eventInfo);
            }

            // 不要なスケジュールを削除します。
            // 選択時刻が終了時刻と等しく、他のスケジュールの開始時刻または終了時刻と
            // 等しい場合は削除します。
            for (Iterator<EventInfo> it = updateEventInfoList.iterator(); it.hasNext(); ) {
                // Current and next are never removed here, whatever their times.
                EventInfo eventInfo = it.next();

                if (eventInfo == mCurrentEventInfo || eventInfo == mNextEventInfo) {
                    continue;
                }

                // An event whose selection time falls before its end still has time of its own and
                // is kept.
                if (EventInfo.selectingTimeOf(eventInfo) != EventInfo.endTimeOf(eventInfo)) {
                    // 選択時刻が終了時刻と等しくない場合は何もしません。
                    continue;
                }

                for (EventInfo subEventInfo : updateEventInfoList) {
                    if (eventInfo == subEventInfo) {
                        continue;
                    }

                    // Removed when that end coincides with another event's start or end. E
                    // 10:00–11:00 with S 10:00–10:30 and T 10:20–11:00 gets selection time 11:00,
                    // equal to T's end, so E is dropped.
                    if (EventInfo.selectingTimeOf(eventInfo) == EventInfo.startTimeOf(subEventInfo)
                            || EventInfo.selectingTimeOf(eventInfo) == EventInfo.endTimeOf(subEventInfo)) {
                        it.remove();
                        // break leaves the inner for-each right after the removal; advancing its
                        // iterator after the list changed would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }

            // Current and next take slots of their own, so the waiting list gets at most 5, 4 or 3
            // entries.
            int extractSize = SETTING_EVENT_MAX_SIZE;

            if (mCurrentEventInfo != null) {
                // getAllEventInfoList lists current and next separately, so leaving them here
                // would put them in two slots.
                updateEventInfoList.remove(mCurrentEventInfo);
                --extractSize;
            }

            if (mNextEventInfo != null) {
                updateEventInfoList.remove(mNextEventInfo);
                --extractSize;
            }

            // 選択時刻の近い順にソート
            Collections.sort(updateEventInfoList, new Comparator<EventInfo>() {
                @Override
                public int compare(EventInfo lhs, EventInfo rhs) {
                    // Earliest selection time first; equal times keep their start and end order
                    // because Collections.sort is stable.
                    return Long.compare(EventInfo.selectingTimeOf(lhs), EventInfo.selectingTimeOf(rhs));
                }
            });

            // Takes up to extractSize entries; a shorter list just fills fewer slots.
            for (int i = 0; i < extractSize && i < updateEventInfoList.size(); ++i) {
                mWaitingEventInfoList.add(updateEventInfoList.get(i));
            }

            Log.d(Log.Tag.OTHER, "ScheduleTimerServer updateSettingEventInfos() [out]");
            Log.d(Log.Tag.OTHER, "    currentEventInfo=" + mCurrentEventInfo);
            Log.d(Log.Tag.OTHER, "    nextEventInfo   =" + mNextEventInfo);

            for (EventInfo eventInfo : mWaitingEventInfoList) {
                Log.d(Log.Tag.OTHER, "    waitingEventInfo=" + eventInfo);
            }
        }
    }

    /**
     * スケジュールタイマー送信ログのデータを保持するクラスです。
     */
    public static class ScheduleTimerSendLog {

        private final String mDeviceAddress; // デバイスアドレス
        private final long mTimestamp; // タイムスタンプ
        /**
         * Filled only with events whose slot write succeeded, in slot order.
         */
        private final List<EventInfo> mEventInfoList = new ArrayList<>(); // カレンダーの予定のリスト

        /**
         * コンストラクタ
         * @param aDeviceAddress デバイスアドレス
         * @param aTimestamp タイムスタンプ
         */
        public ScheduleTimerSendLog(String aDeviceAddress, long aTimestamp) {
            mDeviceAddress = aDeviceAddress;
            mTimestamp = aTimestamp;
        }

        /**
         * カレンダーの予定をリストに追加します。
         */
        public void addEventInfo(EventInfo eventInfo) {
            mEventInfoList.add(eventInfo);
        }

        /**
         * デバイスアドレスを取得します。
         *
         * @return デバイスアドレス
         */
        public String getDeviceAddress() {
            return mDeviceAddress;
        }

        /**
         * カレンダーの予定のリストを取得します。
         * @return カレンダーの予定のリスト
         */
        public List<EventInfo> getEventInfoList() {
            // Returns a copy so the stored log cannot be changed through it.
            return new ArrayList<>(mEventInfoList);
        }

        /**
         * タイムスタンプを取得します。
         * @return タイムスタンプ
         */
        public long getTimestamp() {
            return mTimestamp;
        }
    }

    /**
     * スケジュールタイマーのスケジュールデータ送信の完了を受け取るインターフェースです。<br>
     * 1つのデータの書き込みが完了する度に呼び出されます。
     */
    public interface IOnFinishWriteScheduleTimerCallback {

        /**
         * スケジュールタイマーのスケジュールデータ送信が完了したとき呼び出されます。
         *
         * @param scheduleNo スケジュール番号
         * @param aSuccess 送信の成否
         */
        void onFinish(boolean aSuccess, int scheduleNo);
    }

    /**
     * {@link Manifest.permission#READ_CALENDAR} のパーミッション名
     */
    private static final String PERMISSION_READ_CALENDAR = "android.permission.READ_CALENDAR";

    /**
     * Google のアカウントタイプ
     */
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    /**
     * Runs the final notification and token release of each send.
     */
    private final Handler mServiceHandler; // サービスのハンドラー
    /**
     * Serves both as the Context for calendar queries and as the target of schedule-updated
     * notifications.
     */
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    /**
     * May be null; listener registration is then skipped and every slot write fails at once.
     */
    private final RemoteCasioWatchFeaturesService mWatchFeatureService;

    // カレンダーの変更を監視するオブザーバー
    private final ContentObserver mCalendarEventContentObserver;

    /**
     * Registered in onFinishedConfiguration and removed in close.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase
            mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                public void onChangedSettingForScheduleTimer(byte[] value) {

                    Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer onChangedSettingForScheduleTimer() value=" + CasioLibUtil.toHexString(value));

                    // Only a non-empty value whose first byte is 0 starts a send with reason 0;
                    // null and other values are ignored.
                    if (value != null && value.length >= 1 && value[0] == 0) {
                        requestSendScheduleTimerData((byte) 0);
                    }
                }
            };

    /**
     * Only the read-after-update callback reacts, starting a send with reason 1; the other two
     * callbacks do nothing.
     */
    private final TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener mOnUpdateTimeListener
            = new TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener() {
                public void onModifiedWatchStatus(boolean aIsChanged, boolean aNotifiedByChangingSetting) {
                }

                public void onReadWatchConditionAfterUpdateTime() {
                    Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer TimeAdjustmentServerForAlwaysConnect onReadWatchConditionAfterUpdateTime()");
                    requestSendScheduleTimerData((byte) 1);
                }

                @Override
                public void onUpdateTime(boolean aResult, TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult aBeforeAfterTime) {
                }
            };

    /**
     * スケジュールタイマーのスケジュールデータ送信要求を行います。<br>
     * @param aCommand 送信理由
     */
    public void requestSendScheduleTimerData(final byte aCommand) {

        // The same corrected time is used as the selection time for the events and as the
        // timestamp of the send log.
        final long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();

        // The calendar queries run here on the calling thread, before the token is requested, so
        // the events reflect the moment of the request rather than the moment the token is
        // granted.
        final List<EventInfo> currentSettingEventInfoList = getCurrentSettingEventInfoList(mGattClientService,
                currentTimeMillis);

        requestSendScheduleTimerData(aCommand, currentTimeMillis, currentSettingEventInfoList);
    }

    /**
     * 指定したスケジュールデータでスケジュールタイマーのスケジュールデータ送信要求を行います。<br>
     * @param aCommand 送信理由
     * @param aCurrentTime 送信時刻[msec]
     * @param aEventInfoList 送信するスケジュールタイマーのスケジュールデータ
     */
    public void requestSendScheduleTimerData(final byte aCommand, final long aCurrentTime, final List<EventInfo> aEventInfoList) {

        Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer requestSendScheduleTimerData() post");

        // Work inside run starts only when ConnectWatchClient grants the SCHEDULE_TIMER_SERVER
        // token, and every path in it ends by calling releaseToken.
        mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.SCHEDULE_TIMER_SERVER, new ConnectWatchClient.ConnectionProcessTokenTask() {
            @Override
            public void run(final ConnectWatchClient.ConnectionProcessToken aToken) {

                // 時計の時刻の状態をチェックする。
                Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer requestSendScheduleTimerData() run command=" + aCommand);

                // When the time state check fails no slot is written, the failure is reported at
                // once and the token is returned.
                if (!isEnableSendScheduleTimerForDifferentWatchTime()) {

                    mGattClientService.notifyOnScheduleTimerScheduleUpdated(mConnectWatchClient.getDevice(), false);

                    aToken.releaseToken();
                    return;
                }

                // Records the device address at the start of the send and collects events as their
                // slots succeed.
                final ScheduleTimerSendLog scheduleTimerSendLog = new ScheduleTimerSendLog(mConnectWatchClient.getDevice().getAddress(), aCurrentTime);

                // One callback object drives the whole chain: it is invoked directly with (true,
                // 0) to start slot 1, then passes itself to each write so every result comes back
                // here. With two events, slots 1 and 2 get them and slots 3 to 5 are written with
                // zero times.
                new IOnFinishWriteScheduleTimerCallback() {
                    @Override
                    public void onFinish(boolean aSuccess, int scheduleNo) {

                        // Slot numbers start at 1, so the event for slot n is at index n-1; slot 0
                        // is the starting call and empty slots add nothing to the log.
                        if (aSuccess && scheduleNo > 0 && (scheduleNo - 1) < aEventInfoList.size()) {
                            scheduleTimerSendLog.addEventInfo(aEventInfoList.get(scheduleNo - 1));
                        }

                        if (aSuccess) {
                            int nextScheduleNo = scheduleNo + 1;

                            // After slot 5 succeeds nextScheduleNo is 6, so the chain stops
                            // writing and falls through to the finishing steps.
                            if (nextScheduleNo <= SettingEventInfo.SETTING_EVENT_MAX_SIZE) {
                                // A null event makes requestWriteSettingForScheduleTimer send zero
                                // start and end times for that slot.
                                final EventInfo nextEventInfo =
                                        (scheduleNo < aEventInfoList.size()) ? aEventInfoList.get(scheduleNo) : null;

                                requestWriteSettingForScheduleTimer(aCommand, nextScheduleNo, nextEventInfo, this);
                                // Returning here keeps the finishing steps below from running
                                // until the last slot is done.
                                return;

                            } else {
                                Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer requestSendScheduleTimerData() success.");
                            }

                        } else {
                            // A failed slot stops the chain; later slots are not written and the
                            // log holds only the slots written before it.
                            Log.w(Log.Tag.BLUETOOTH, "ScheduleTimerServer requestSendScheduleTimerData() failed. scheduleNo=" + scheduleNo);
                        }

                        // Reached once per send, after slot 5 succeeds or after the first failure;
                        // the log is stored either way.
                        CasioLib.getInstance().getDBHelper().insertOrUpdateScheduleTimerSendLog(scheduleTimerSendLog);

                        saveLog(scheduleTimerSendLog, aSuccess);

                        // Notification and token release run on the service handler, in that
                        // order.
                        mServiceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mGattClientService.notifyOnScheduleTimerScheduleUpdated(mConnectWatchClient.getDevice(), aSuccess);
                                aToken.releaseToken();
                            }
                        });
                    }
                }.onFinish(true, 0);

            }
        });
    }

    /**
     * Only stores collaborators and builds the observer; nothing is registered until
     * onFinishedConfiguration.
     */
    public ScheduleTimerServer(GattClientService aService, ConnectWatchClient aConnectWatchClient) {
        this.mGattClientService = aService;
        mServiceHandler = aService.getServiceHandler();
        mConnectWatchClient = aConnectWatchClient;
        mWatchFeatureService = aConnectWatchClient.getCasioWatchFeaturesService();
        // The observer is bound to the service handler, so onChange runs there; both overloads
        // start a send with reason 2.
        mCalendarEventContentObserver = new ContentObserver(aService.getServiceHandler()) {

            @Override
            public void onChange(boolean selfChange) {
                Log.d(Log.Tag.OTHER, "ScheduleTimerServer CalendarEventContentObserver onChange() selfChange=" + selfChange);
                requestSendScheduleTimerData((byte) 2);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log.d(Log.Tag.OTHER, "ScheduleTimerServer CalendarEventContentObserver onChange() selfChange=" + selfChange + " uri=" + uri);
                requestSendScheduleTimerData((byte) 2);
            }
        };
    }

    /**
     * アプリがカレンダーを読み取るパーミッションを持っているかどうか確認します。<br>
     * @param aContext Context
     * @return パーミッションを持っているかどうか。
     */
    private static boolean checkSelfPermission(Context aContext) {
        // Any result other than PERMISSION_GRANTED counts as missing permission.
        return ContextCompat.checkSelfPermission(aContext, PERMISSION_READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * スマートフォンのアカウント情報を取得します。<br>
     * アプリは以下のパーミッションを取得している必要があります。<br>
     * <ul>
     *     <li>android.permission.READ_CALENDAR</li>
     * </ul>
     *
     * @param aContext     Context
     * @return スマートフォンのアカウント情報
     */
    @SuppressLint("MissingPermission")
    public static List<AccountInfo> getAccountInfoList(Context aContext) {

        // Returned empty when permission is missing; a failing query leaves only the names
        // gathered before it.
        List<AccountInfo> accountInfoList = new ArrayList<>();

        if (!checkSelfPermission(aContext)) {
            Log.d(Log.Tag.OTHER, "ScheduleTimerServer getAccountInfoList() permission denied.");
            return accountInfoList;
        }

        final Uri calenderUri = CalendarContract.Calendars.CONTENT_URI;
        final String[] projection = {CalendarContract.Calendars.ACCOUNT_NAME};
        // Only calendars whose account type is Google are considered, with the type bound as a
        // selection argument.
        final String selection = CalendarContract.Calendars.ACCOUNT_TYPE + "=?";
        final String[] whereArgs = {ACCOUNT_TYPE_GOOGLE};

        Cursor c = null;

        try {
            c = aContext.getContentResolver().query(
                    calenderUri,
                    projection,
                    selection,
                    whereArgs,
                    CalendarContract.Calendars._ID + " ASC");

            if (c != null) {

                int idxAccountName = c.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME);

                while (c.moveToNext()) {

                    final String accountName = c.getString(idxAccountName);
                    final AccountInfo accountInfo = new AccountInfo(accountName);

                    // An account name seen on an earlier calendar row is skipped.
                    if (!accountInfoList.contains(accountInfo)) {
                        accountInfoList.add(accountInfo);
                    }
                }
            }
        } catch (SecurityException e) {
            // A SecurityException is logged at debug level and other exceptions at warning level;
            // either way the method still returns the list.
            Log.d(Log.Tag.OTHER, "catch:" + e.getMessage());

        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);

        } finally {
            // The cursor is closed on every path, including after an exception.
            if (c != null) {
                c.close();
            }
        }

        return accountInfoList;
    }

    /**
     * アカウント情報のリストからカレンダーIDのリストを取得します。
     *
     * @param aContext Context
     * @param aAccountInfoList スマートフォンのアカウント情報のリスト
     * @return カレンダーID
     */
    @SuppressLint("MissingPermission")
    private static List<Long> getCalendarIdList(Context aContext, List<AccountInfo> aAccountInfoList) {

        List<Long> calendarIdList = new ArrayList<>();

        if (!checkSelfPermission(aContext)) {
            Log.d(Log.Tag.OTHER, "ScheduleTimerServer getCalendarIdList() permission denied.");
            return calendarIdList;
        }

        final Uri calenderUri = CalendarContract.Calendars.CONTENT_URI;
        final String[] projection = {CalendarContract.CalendarEntity._ID};
        final StringBuilder selection = new StringBuilder();
        // One argument per account, then the account type and the visibility flag.
        final String[] whereArgs = new String[aAccountInfoList.size() + 2];

        // For two accounts this builds "(ACCOUNT_NAME=? OR ACCOUNT_NAME=?) AND ACCOUNT_TYPE=? AND
        // VISIBLE=?" with arguments name1, name2, "com.google" and "1".
        selection.append("(");
        int i = 0;

        // The only caller, getCurrentSettingEventInfoList, passes a non-empty list, so the
        // parentheses always hold at least one term.
        for (AccountInfo accountInfo : aAccountInfoList) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append(CalendarContract.Calendars.ACCOUNT_NAME).append("=?");
            whereArgs[i++] = accountInfo.getAccountName();
        }
        selection.append(") AND ")
                .append(CalendarContract.Calendars.ACCOUNT_TYPE).append("=?");
        // Fixed positions right after the account names.
        whereArgs[aAccountInfoList.size()] = ACCOUNT_TYPE_GOOGLE;
        selection.append(" AND ")
                .append(CalendarContract.Calendars.VISIBLE).append("=?");
        // Only calendars marked visible are returned.
        whereArgs[aAccountInfoList.size() + 1] = "1";

        Cursor c = null;

        try {
            c = aContext.getContentResolver().query(
                    calenderUri,
                    projection,
                    selection.toString(),
                    whereArgs,
                    CalendarContract.Calendars._ID + " ASC");

            if (c != null) {

                int idxCalendarId = c.getColumnIndexOrThrow(CalendarContract.Calendars._ID);

                while (c.moveToNext()) {

                    final Long calendarId = c.getLong(idxCalendarId);

                    calendarIdList.add(calendarId);
                }
            }
        } catch (SecurityException e) {
            Log.d(Log.Tag.OTHER, "catch:" + e.getMessage());

        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return calendarIdList;
    }

    /**
     * 設定されているスマートフォンのアカウント情報のリストを取得します。
     *
     * @param aContext Context
     * @return スマートフォンのアカウント情報のリスト
     */
    public static List<AccountInfo> getCurrentAccountInfoList(Context aContext) {

        // The preference chooses between every Google account found on the device and a stored set
        // of names; stored names are not checked against the device.
        if (CasioLibPrefs.isScheduleTimerUseAllAccounts(aContext)) {
            return getAccountInfoList(aContext);

        } else {
            List<AccountInfo> accountInfoList = new ArrayList<>();
            final Set<String> accountNameSet = CasioLibPrefs.getScheduleTimerAccountNameSet(aContext);

            // An empty stored set gives an empty list, and getCurrentSettingEventInfoList then
            // returns no events.
            for (String accountName : accountNameSet) {
                accountInfoList.add(new AccountInfo(accountName));
            }

            return accountInfoList;
        }
    }

    /**
     * スケジュールタイマーの送信対象となるカレンダーの予定のリスト取得します。
     * @param aContext Context
     * @param aCurrentTime 送信時刻[msec]
     * @return スケジュールタイマーの送信対象となるカレンダーの予定のリスト
     */
    public static List<EventInfo> getCurrentSettingEventInfoList(Context aContext, long aCurrentTime) {
        final List<AccountInfo> currentAccountInfoList = getCurrentAccountInfoList(aContext);

        // Returns Collections.emptyList, which cannot be modified, when no account is chosen; a
        // send then writes all five slots with zero times.
        if (currentAccountInfoList.isEmpty()) {
            Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer getCurrentSettingEventInfoList() account is not setting.");
            return Collections.emptyList();
        }

        final List<Long> calendarIdList = getCalendarIdList(aContext, currentAccountInfoList);

        Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer getCurrentSettingEventInfoList() calendarIdList=" + calendarIdList);

        final SettingEventInfo eventInfo = getSettingEventInfo(aContext, aCurrentTime, calendarIdList);

        // Flattens the selection into slot order for the write chain.
        return eventInfo.getAllEventInfoList();
    }

    /**
     * スケジュールタイマーの送信対象となるカレンダーの予定群情報を取得します。
     *
     * @param aContext Context
     * @param aCurrentTime 送信時刻[msec]
     * @param aCalendarIdList カレンダーIDのリスト
     * @return スケジュールタイマーの送信対象となるカレンダーの予定群情報
     */
    @SuppressLint("MissingPermission")
    private static SettingEventInfo getSettingEventInfo(Context aContext, long aCurrentTime, List<Long> aCalendarIdList) {

        // Returned without events on every early exit and after any query exception, so callers
        // always get a non-null object.
        SettingEventInfo preparationSettingEvent = new SettingEventInfo(aCurrentTime);

        if (!checkSelfPermission(aContext)) {
            Log.d(Log.Tag.OTHER, "ScheduleTimerServer getSettingEventInfo() permission denied.");
            return preparationSettingEvent;
        }

        if (aCalendarIdList.isEmpty()) {
            Log.d(Log.Tag.OTHER, "ScheduleTimerServer getSettingEventInfo() calendarIdList is empty.");
            return preparationSettingEvent;
        }

        final List<EventInfo> eventInfoList = new ArrayList<>();

        // The query window runs from the start of 2000 to the start of 2100 (month 0 is January),
        // far wider than the 24 hours kept; set leaves seconds and milliseconds as they were in
        // the calendar built for time 0.
        final Calendar beginTime = TimeCorrectInfo.getCommonCalendarUTC(0);
        beginTime.set(2000, 0, 1, 0, 0); // 時刻は適当。

        final Calendar endTime = TimeCorrectInfo.getCommonCalendarUTC(0);
        endTime.set(2100, 0, 1, 0, 0); // 時刻は適当。

        Cursor c = null;

        try {
            // The second argument of Instances.query is the projection; null asks for every
            // column, which covers the seven read below.
            c = CalendarContract.Instances.query(
                    aContext.getContentResolver(),
                    null, // DEFAULT_SORT_ORDER
                    beginTime.getTimeInMillis(),
                    endTime.getTimeInMillis()
            );

            if (c != null) {

                final int idxId = c.getColumnIndexOrThrow(CalendarContract.Instances._ID);
                final int idxCalendarId = c.getColumnIndexOrThrow(CalendarContract.Instances.CALENDAR_ID);
                final int idxTitle = c.getColumnIndexOrThrow(CalendarContract.Instances.TITLE);
                final int idxBegin = c.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN);
                final int idxEventEnd = c.getColumnIndexOrThrow(CalendarContract.Instances.END);
                final int idxTimeZone = c.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_TIMEZONE);
                final int idxAllDay = c.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY);

                while (c.moveToNext()) {

                    final long id = c.getLong(idxId);
                    final long calendarId = c.getLong(idxCalendarId);
                    final String title = c.getString(idxTitle);
                    final long startTime = c.getLong(idxBegin);
                    final long eventEndTime = c.getLong(idxEventEnd);
                    final String timeZoneId = c.getString(idxTimeZone);
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, giving an
                    // offset of 0.
                    final TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                    // getRawOffset ignores daylight saving, so a zone gives the same minutes all
                    // year.
                    final int timeZoneOffset = (int) TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset());
                    final boolean allDay = c.getInt(idxAllDay) != 0;

                    // スケジュールタイマーでは24時間より未来のカレンダーの予定は不要ですので、ループを抜けます。
                    final long plus24HoursMillis = TimeUnit.HOURS.toMillis(24);

                    // The break assumes rows arrive in ascending begin order: once one starts more
                    // than 24 hours after the selection time, the rest are taken to start later
                    // too. At 09:00, a row starting 09:01 the next day ends the scan.
                    if ((aCurrentTime + plus24HoursMillis) < startTime) {
                        break;
                    }

                    // 処理対象とするカレンダーの予定かチェックします。
                    // 対象の予定は以下の条件を全てチェックします。
                    // ・指定の予定.カレンダーID ∈ カレンダーID.要素
                    // ・`ALL_DAY`が無い
                    // ・`現在 <= 終了日時 < 現在 + 24時間`
                    if (!aCalendarIdList.contains(calendarId)) {
                        continue;
                    }

                    // All-day instances are never sent.
                    if (allDay) {
                        continue;
                    }

                    // An event ending exactly at the selection time is kept here, though
                    // updateSettingEventInfos will not treat it as current.
                    if (eventEndTime < aCurrentTime) {
                        continue;
                    }

                    // Events ending 24 hours or more after the selection time are dropped even if
                    // running now; at 09:00, one ending at 09:00 the next day is dropped.
                    if (plus24HoursMillis + aCurrentTime <= eventEndTime) {
                        continue;
                    }

                    // The merge count starts at zero through this constructor.
                    eventInfoList.add(new EventInfo(id, calendarId, title, startTime, eventEndTime, timeZoneOffset));
                }

                // スケジュールタイマーの送信対象となるカレンダーの予定群情報を作成する。
                preparationSettingEvent.updateSettingEventInfos(aCurrentTime, eventInfoList);
            }

        } catch (SecurityException e) {

            Log.d(Log.Tag.OTHER, "catch:" + e.getMessage());

        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return preparationSettingEvent;
    }

    /**
     * 現在送信可能な TimeAdjustmentServerForAlwaysConnect の状態かチェックします。
     * @return TimeAdjustmentServerForAlwaysConnect の状態
     */
    private boolean isEnableSendScheduleTimerForDifferentWatchTime() {

        final TimeAdjustmentServerForAlwaysConnect timeAdjustmentServer =
                mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();

        // Without a time adjustment server nothing is sent.
        if (timeAdjustmentServer == null) {
            Log.w(Log.Tag.BLUETOOTH, "ScheduleTimerServer isEnableSendScheduleTimerForDifferentWatchTime() TimeAdjustmentServerForAlwaysConnect is null.");
            return false;
        }

        // Sending is allowed only when isDifferentWatchStatusBaseTime reports false.
        final boolean enable = !timeAdjustmentServer.isDifferentWatchStatusBaseTime();

        Log.d(Log.Tag.BLUETOOTH, "ScheduleTimerServer isEnableSendScheduleTimerForDifferentWatchTime() ret=" + enable);

        return enable;
    }

    /**
     * 指定したスケジュール番号のスケジュールタイマーのスケジュールデータを設定します。
     *
     * @param aCommand 送信理由
     * @param aScheduleNo スケジュール番号
     * @param aEventInfo カレンダーの予定
     * @param aCallback スケジュールタイマーのスケジュールデータを設定完了時のコールバック
     */
    private void requestWriteSettingForScheduleTimer(final byte aCommand, final int aScheduleNo, final EventInfo aEventInfo, final IOnFinishWriteScheduleTimerCallback aCallback) {

        // Fails the slot synchronously, which ends the chain through the callback's failure path.
        if (mWatchFeatureService == null) {
            aCallback.onFinish(false, aScheduleNo);
            return;
        }

        // A one-shot listener: it removes itself on the first write result and reports success
        // only for result 0. It is added before the write is issued, so it is in place when the
        // result arrives.
        mWatchFeatureService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            public void onWriteSettingForScheduleTimer(int result) {
                mWatchFeatureService.removeListener(this);
                aCallback.onFinish(result == 0, aScheduleNo);
            }
        });

        // An empty slot is written with start and end of 0.
        mWatchFeatureService.writeCasioSettingForScheduleTimer(aCommand, aScheduleNo,
                (aEventInfo == null) ? 0 : EventInfo.startTimeOf(aEventInfo),
                (aEventInfo == null) ? 0 : EventInfo.endTimeOf(aEventInfo));
    }

    /**
     * 送信済みのスケジュールタイマーのスケジュールデータをデータベースに保存します。
     * @param aScheduleTimerSendLog 送信データ
     */
    private void saveLog(ScheduleTimerSendLog aScheduleTimerSendLog, boolean aSuccess) {

        // The header records the time of saving, not the send time kept in the log object,
        // together with whether the send succeeded.
        final String preText = DateFormat.format("yyyy/MM/dd kk:mm",
                TimeCorrectInfo.getInstance().currentCalendar()).toString() + (aSuccess ? " sent succeeded." : " sent error.");

        CasioLib.getInstance().getDBHelper().insertLog(2, preText);

        // Event lines are written only after full success; a failed send gets only the header.
        if (aSuccess) {
            // Two calendars are reused for every line, and only their millisecond time is reset.
            final Calendar startTime = TimeCorrectInfo.getCommonCalendarUTC();
            final Calendar endTime = TimeCorrectInfo.getCommonCalendarUTC();

            // Lines are numbered from 1 in slot order, matching the slot numbers used when
            // writing.
            int index = 1;

            for (EventInfo eventInfo : aScheduleTimerSendLog.getEventInfoList()) {
                startTime.setTimeInMillis(eventInfo.getStartTime());
                endTime.setTimeInMillis(eventInfo.getEndTime());

                final String text = String.format(Locale.ENGLISH, "  [%d] %s %s - %s",
                        index++,
                        eventInfo.getTitle(),
                        DateFormat.format("yyyy/MM/dd kk:mm", startTime).toString(),
                        DateFormat.format("yyyy/MM/dd kk:mm", endTime).toString());

                CasioLib.getInstance().getDBHelper().insertLog(2, text);
            }
        }
    }

    @Override
    public void close() {

        // Undoes each registration made in onFinishedConfiguration: the watch feature listener,
        // the time listener and the calendar observer.
        if (mWatchFeatureService != null) {
            mWatchFeatureService.removeListener(mWatchFeatureServiceListener);
        }

        final TimeAdjustmentServerForAlwaysConnect timeAdjustmentServerForAlwaysConnect =
                mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();

        if (timeAdjustmentServerForAlwaysConnect != null) {
            timeAdjustmentServerForAlwaysConnect.removeOnUpdateTimeListener(mOnUpdateTimeListener);
        }

        mGattClientService.getContentResolver().unregisterContentObserver(mCalendarEventContentObserver);
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aAuthenticateResult) {

        // The three send sources are connected only here, so they start sends only after
        // configuration has finished.
        if (mWatchFeatureService != null) {
            mWatchFeatureService.addListener(mWatchFeatureServiceListener);
        }

        final TimeAdjustmentServerForAlwaysConnect timeAdjustmentServerForAlwaysConnect =
                mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();

        if (timeAdjustmentServerForAlwaysConnect != null) {
            timeAdjustmentServerForAlwaysConnect.addOnUpdateTimeListener(mOnUpdateTimeListener);
        }

        // Without READ_CALENDAR the observer is not registered and calendar changes trigger
        // nothing; the other two sources still work. The true flag lets changes under individual
        // event URIs notify too.
        if (checkSelfPermission(mGattClientService)) {
            mGattClientService.getContentResolver().registerContentObserver(
                    CalendarContract.Events.CONTENT_URI, true, mCalendarEventContentObserver);

        } else {
            Log.d(Log.Tag.OTHER, "ScheduleTimerServer onFinishedConfiguration() permission denied.");
        }
    }
}
