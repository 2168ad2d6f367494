/*
 * Holds everything the library keeps about one Bluetooth watch: its device identity and advertised
 * name, the device type derived from that name, the database id, per-button functions, world-time
 * cities, battery logs, Google Analytics payloads, stored times and value caches. Nested enums map
 * between stored integers and constants, ConnectionHistory is an immutable snapshot that
 * saveConnectionHistory builds from the current CTS/LTI time-zone fields, and StatusInfo is a
 * per-day record keyed by a yyyymmdd integer. Advertising is tracked as a deadline on
 * SystemClock.elapsedRealtime(): updateAdvertiseTime moves it and posts start and stop runnables
 * to the Handler given to setOnUpdateAdvertiseStateListener, and isAdvertising compares the clock
 * with it. Byte-array getters and setters hand out and keep copies, and equality and hashing
 * depend only on the BluetoothDevice.
 */
package com.dradania.casiolib.application;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseLongArray;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 接続対象となる時計の情報を格納するクラスです。
 */
public final class WatchInfo {
    /**
     * Six default world-time cities. Its size is the default mCityListSize and the fixed length
     * setWTCityList gives mWTCityList, and its entries pad short city lists in order.
     */
    private static final List<String> DEFAULT_CITY_LIST = new ArrayList<>();

    static {
        DEFAULT_CITY_LIST.add("New York, United States"); // 北米
        DEFAULT_CITY_LIST.add("London, UK"); // ヨーロッパ
        DEFAULT_CITY_LIST.add("Paris, France"); // ヨーロッパ
        DEFAULT_CITY_LIST.add("Hong Kong, Hong Kong SAR"); // アジア
        DEFAULT_CITY_LIST.add("Tokyo, Japan"); // アジア
        DEFAULT_CITY_LIST.add("Rio de Janeiro, Brazil"); // 南米
    }

    /** シリアルコード未取得の場合に使用する値 */
    public static final String SERIAL_FAILED = "NG";

    /** 接続履歴を保持する回数 */
    private static final int AUTO_CONNECT_HISTORY_SIZE = Integer.MAX_VALUE;
    /** 自動接続履歴の日付フォーマット */
    private static final String AUTO_CONNECT_HISTORY_FORMAT = "yyyy/MM/dd/HH:mm";
    /**
     * Length of mBatteryLogHistory, and also the most new entries one setBatteryLogHistory call
     * can merge in.
     */
    private static final int BATTERY_LOG_HISTORY_SIZE = 12;
    /** 一回接続した時のアドバタイズ時間 */
    private static final long ADVERTISE_DURATION_ONLY_ONCE = 1000 * 30L;
    /** 連続で接続した時のアドバタイズ時間 */
    private static final long ADVERTISE_DURATION_CONSECUTIVE = 1000 * 3L;
    /** アドバタイズ停止通知をアドバタイズ期限より遅らせる時間 */
    private static final long CALLBACK_DELAY = 10;

    /**
     * WatchInfo の状態が変わったことが通知されるリスナです。
     */
    public interface IOnAdvertiseStateChangedListener {
        /**
         * WatchInfo の状態が変わったことが通知されます。 <br>
         *
         * @param info
         */
        void onChangedAdvertiseState(WatchInfo info);
    }

    /**
     * CTS/LTI から取得する時間情報の種類です。
     */
    public enum TzProvider {
        /** 不明 */
        UNKNOWN(-1),
        /** Android端末 */
        DEVICE(0),
        /** tz lib */
        TZ_LIB(1),
        ;

        /**
         * Integer written to the database for this provider; getTzProvider maps it back.
         */
        private final int mValue;

        private TzProvider(int value) {
            mValue = value;
        }

        /**
         * DB保存時用の値を取得します。
         *
         * @return DB保存時用の値
         */
        public int getValue() {
            return mValue;
        }

        /**
         * DB保存時用の値から {@link TzProvider} を取得します。
         *
         * @param value DB保存時用の値
         * @return {@link TzProvider}
         */
        public static TzProvider getTzProvider(int value) {
            // Linear search over the three constants; any stored integer with no match, for
            // example 7, decodes as UNKNOWN instead of failing.
            for (TzProvider tzProvider : values()) {
                if (tzProvider.getValue() == value) {
                    return tzProvider;
                }
            }
            return TzProvider.UNKNOWN;
        }
    }

    /**
     * Immutable record of one connection event: the device time, an integer kind, and the time
     * zone, DST offset and provider that were current on this WatchInfo at that moment.
     * saveConnectionHistory creates it and getConnectionHistory reads the list back from the
     * database helper.
     */
    public static class ConnectionHistory {
        /** Android時計のフォーマット */
        private static final CharSequence FORMAT = "yyyy/MM/dd/HH:mm";
        /** Android時計の時刻 */
        private final TimeCorrectInfo.GtsTime mGtsTime;
        /** 種類 */
        private final int mKinds;
        /** 時刻補正情報 - タイムゾーン(min単位) */
        private final int mTimeZoneInMinute;
        /** 時刻補正情報 - DST Offset(min単位) */
        private final int mDstOffsetInMinute;
        /**
         * When UNKNOWN, toString omits the whole time-zone part, so a record saved after
         * clearCtsLtiDataOnConnect shows only date, kind and time source.
         */
        private final TzProvider mTzProvider;

        /**
         * コンストラクタ <br>
         *
         * @param gtsTime タイムゾーン補正が行われる前のAndroid時刻
         * @param kinds 種類
         * @param timeZoneInMinute タイムゾーン(min単位)
         * @param dstOffsetInMinute DST Offset(min単位)
         */
        public ConnectionHistory(TimeCorrectInfo.GtsTime gtsTime, int kinds, int timeZoneInMinute,
                int dstOffsetInMinute, TzProvider tzProvider) {
            mGtsTime = gtsTime;
            mKinds = kinds;
            mTimeZoneInMinute = timeZoneInMinute;
            mDstOffsetInMinute = dstOffsetInMinute;
            mTzProvider = tzProvider;
        }

        /**
         * DST Offsetの値(min単位)を取得します。 <br>
         *
         * @return DST Offsetの値(min単位)
         */
        public int getDstOffsetInMinute() {
            return mDstOffsetInMinute;
        }

        /**
         * Android時計の時刻を取得します。 <br>
         *
         * @return Android時計の時刻
         */
        public TimeCorrectInfo.GtsTime getGtsTime() {
            return mGtsTime;
        }

        /**
         * 種類を取得します。 <br>
         *
         * @return 種類
         */
        public int getKinds() {
            return mKinds;
        }

        /**
         * タイムゾーンの値(min単位)を取得します。 <br>
         *
         * @return タイムゾーンの値(min単位)
         */
        public int getTimeZoneInMinute() {
            return mTimeZoneInMinute;
        }

        /**
         * {@link TzProvider} を取得します。
         *
         * @return {@link TzProvider}
         */
        public TzProvider getTzProvider() {
            return mTzProvider;
        }

        @Override
        public String toString() {
            // The GTS time is rendered in the default time zone held by TimeCorrectInfo, so the
            // printed minute depends on that zone rather than on the stored offsets.
            Calendar deviceCal = TimeCorrectInfo.getCommonCalendar(TimeCorrectInfo.getInstance().getDefaultTimeZone(),
                    getGtsTime().getTime());
            TimeCorrectInfo.GtsTime gtsTime = getGtsTime();
            int kindsResId = getKinds();
            String kindsStr;
            // Maps the kind integer to a label; 0 is Pairing, 2 FindMe, 3 AutoTimeConnection, 4
            // GetTime, 1 and 5 both Reconnect, and any other value prints as a dash.
            switch (kindsResId) {
            case 3:
                kindsStr = "AutoTimeConnection";
                break;
            case 2:
                kindsStr = "FindMe";
                break;
            case 4:
                kindsStr = "GetTime";
                break;
            case 0:
                kindsStr = "Pairing";
                break;
            case 1:
            case 5:
                kindsStr = "Reconnect";
                break;
            default:
                kindsStr = "-";
                break;
            }

            // The builder appends, in order, the formatted time, the kind label, the time-source
            // part and, for a known provider, the zone part; for example a Reconnect with a DEVICE
            // time source and UNKNOWN provider ends with "Reconnect No Offset (Device Time)".
            StringBuilder builder = new StringBuilder(256);
            builder.append(DateFormat.format(FORMAT, deviceCal).toString());
            builder.append(" ");
            builder.append(kindsStr);

            // NTP and GPS sources print their offset from the GTS time; DEVICE prints a fixed
            // note; any other source adds nothing.
            switch (gtsTime.getTimeProvider()) {
            case NTP:
                builder.append(" NTP Offset:");
                builder.append(gtsTime.getOffset());
                break;
            case GPS:
                builder.append(" GPS Offset:");
                builder.append(gtsTime.getOffset());
                break;
            case DEVICE:
                builder.append(" No Offset (Device Time)");
                break;
            default:
                break;
            }

            // The zone part is appended straight after the source text with no separator, followed
            // by " GMT", the zone as formatted by CasioLibUtil.getTimeZone from minutes, and the
            // DST offset in minutes, for example " DST Offset:60min".
            if (getTzProvider() != TzProvider.UNKNOWN) {
                switch (getTzProvider()) {
                case DEVICE:
                    builder.append("TimeZone (Device)");
                    break;
                case TZ_LIB:
                    builder.append("TimeZone (Lib)");
                    break;
                default:
                    break;
                }
                builder.append(" GMT");
                builder.append(CasioLibUtil.getTimeZone(getTimeZoneInMinute()));
                builder.append(" DST Offset:");
                builder.append(getDstOffsetInMinute());
                builder.append("min");
            }

            return builder.toString();
        }
    }

    /**
     * 保持して置きたい時計時刻の種類です。
     */
    public enum TimeDataType {
        /**
         * Each constant's integer is the key under which setTime stores a time in mTimeData, so
         * every constant needs its own distinct value; two constants sharing one would overwrite
         * each other.
         */
        WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA(0x03),
        NOTIFY_RECONNECT_ON_AIR_DATA_FOR_NM(0x04),
        NOTIFY_RECONNECT_ON_AIR_DATA_FOR_APP(0x05),
        SET_TIME_LATEST(0x06),
        GET_GOOGLE_ANALYTICS_DATA_LATEST(0x07),
        GET_TIME_CONNECTION_LATEST_TIME(0x08),
        NOTIFY_LOG_AND_POINT_MEMORY_DATA_WARNING_FOR_APP(0x09),
        GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO(0x0a),
        GET_REWRITE_STEP_COUNT_DATA_TIME(0x0b),
        ;

        /**
         * Public so that getTime and setTime can use it directly as the SparseLongArray key.
         */
        public final int mValue;

        private TimeDataType(int value) {
            mValue = value;
        }
    }

    /**
     * Watch status for one day, identified by mDate as yyyymmdd. The set-time counters and
     * mAutoHandSetHands start at 0 and the flags at false, while the other measurements start at
     * -1, which is also the value the clear methods restore.
     */
    public static class StatusInfo {
        /** HAND_HTの時分秒ステータスフラグ */
        public static final int HAND_HT_SECOND_FLAG = 0x01;
        /**
         * The three HAND_HT flags occupy bits 0, 1 and 2 of mAutoHandSetHands; a stored value of 5
         * has the second and hour flags set and the minute flag clear.
         */
        public static final int HAND_HT_MINUTE_FLAG = 0x02;
        public static final int HAND_HT_HOUR_FLAG = 0x04;
        /** 時計セット回数 */
        private int mSetTimeCount = 0;
        /** 他から達した時計セット回数 */
        private int mSetTimeOtherBLECount = 0;
        /** 充電量 */
        private int mChargePower = -1;
        /** 日積算 充電量 */
        private int mChargePowerDa = -1;
        /** ピークパワー */
        private int mBatteryPeak = -1;
        /** スリープ時間 */
        private int mSleepTime = -1;
        /** 日積算 GPSによる時刻・位置取得回数 */
        private int mGpsTimePlaceGetCount = -1;
        /** HAND_HTの時分秒ステータス */
        private int mAutoHandSetHands = 0;
        /** 日積算 ライト点灯回数 */
        private int mLightCount = -1;
        /** 日積算 ブザー鳴動回数 */
        private int mBuzzerCount = -1;
        /** 日積算 タイドグラフ計算回数 */
        private int mTideCalcCount = -1;
        /** 秒針位置深自動検出 最大振幅値 */
        private int mSecondHandPositionAutoDetectionMaxValue = -1;
        /** 秒針位置自動検出 逆極性エラー */
        private boolean mSecondHandPositionAutoDetectionPolarityError = false;
        /** 秒針位置自動検出 内歯車規制エラー */
        private boolean mSecondHandPositionAutoDetectionGearError = false;
        /** 分針位置自動検出 最大振幅値 */
        private int mMinuteHandPositionAutoDetectionMaxValue = -1;
        /** 分針位置自動検出 内歯車規制エラー */
        private boolean mMinuteHandPositionAutoDetectionGearError = false;
        /** パルスコントローラエラー */
        private boolean mPulseControllerError = false;

        /** 日時(yyyymmdd) */
        private final int mDate;

        /**
         * コンストラクタ <br>
         *
         * @param date 日時(yyyymmdd)
         */
        public StatusInfo(int date) {
            // Only the date is fixed; every other field keeps its initial value, which is what
            // getTodayWatchStatus returns when the database has no row for today.
            mDate = date;
        }

        /**
         * コンストラクタ <br>
         *
         * @param date 日時(yyyymmdd)
         * @param setTimeCount 時計セット回数
         */
        public StatusInfo(int date, int setTimeCount) {
            // Used when a day starts with a known set-time count; all other fields keep their
            // initial values.
            mDate = date;
            mSetTimeCount = setTimeCount;
        }

        /**
         * time を yyyymmdd 形式に変換します。 <br>
         *
         * @param time 時刻 (GTS時刻)
         * @return yyyymmdd
         */
        public static int getDateFromTime(long time) {
            // Reads the calendar in UTC, so the day boundary is the UTC midnight of the GTS time,
            // not the local one.
            Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(time);
            // Calendar.MONTH counts from 0, hence the +1; month index 8 with day 5 gives 9 * 100 +
            // 5, so the last four digits are 0905, and the year times 10000 fills the leading
            // digits.
            return (cal.get(Calendar.YEAR) * 10000) + ((cal.get(Calendar.MONTH) + 1) * 100) + cal.get(Calendar.DATE);
        }

        /**
         * 当日の {@link StatusInfo} を取得します。 <br>
         * 取得できない場合にはデフォルト値を返します。 <br>
         *
         * @param device デバイス
         * @return 当日の {@link StatusInfo}
         */
        public static StatusInfo getTodayWatchStatus(BluetoothDevice device) {
            // The day is taken from TimeCorrectInfo's corrected clock, so it can differ from the
            // device's own date near midnight.
            long gtsTime = TimeCorrectInfo.getInstance().currentTimeMillis();
            CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
            int day = getDateFromTime(gtsTime);
            // 保持している情報から当日の StatusInfo 一覧を返す
            List<StatusInfo> list = dbHelper.getWatchStatusList(device, day, Integer.MAX_VALUE);
            StatusInfo todayCount = null;
            for (StatusInfo info : list) {
                if (info.getDate() == day) {
                    todayCount = info;
                    break;
                }
            }

            // With no stored row a fresh default record for today is returned; it is not written
            // to the database here.
            if (todayCount == null) {
                return new StatusInfo(day);
            } else {
                return todayCount;
            }
        }

        /**
         * 時計セット回数を加算します。 <br>
         *
         * @param count 加算する値
         */
        public void addSetTimeCount(int count) {
            // Adds to the current count; a negative argument lowers it and nothing bounds the
            // result.
            mSetTimeCount += count;
        }

        /**
         * 自動時刻合わせ連携用のマネージャから受け取った時計セット回数加算数 <br>
         *
         * @param count 加算する値
         */
        public void addSetTimeOtherBLECount(int count) {
            mSetTimeOtherBLECount += count;
        }

        /**
         * Resets the measurement fields and the HAND_HT status to their initial values while
         * leaving the date, both set-time counters and the charge power alone.
         */
        public void clearDigitalAttentionData() {
            mChargePowerDa = -1;
            mBatteryPeak = -1;
            mSleepTime = -1;
            mGpsTimePlaceGetCount = -1;
            mAutoHandSetHands = 0;
            mLightCount = -1;
            mBuzzerCount = -1;
            mTideCalcCount = -1;
            mSecondHandPositionAutoDetectionMaxValue = -1;
            mSecondHandPositionAutoDetectionPolarityError = false;
            mSecondHandPositionAutoDetectionGearError = false;
            mMinuteHandPositionAutoDetectionMaxValue = -1;
            mMinuteHandPositionAutoDetectionGearError = false;
            mPulseControllerError = false;
        }

        /**
         * Resets the three fields clearDigitalAttentionData leaves, so calling both returns the
         * record to its just-constructed state apart from the date.
         */
        public void clearWatchStatusData() {
            mSetTimeCount = 0;
            mSetTimeOtherBLECount = 0;
            mChargePower = -1;
        }

        /**
         * HAND_HTの時分秒ステータスを取得します。 <br>
         *
         * 戻り値に対し、各々のフラグと論理積演算を行い該当するステータスが送られているかを判定します <br>
         * (返却値は検索・判定し易いよう各々のbit位置に1bitずつ格納されています) <br>
         * e.g.) 時針ステータスの取得 <br>
         * int result = statusInfo.getAutoHandSetHands() & HAND_HT_HOUR_FLAG <br>
         *
         * @return HAND_HTの時分秒ステータス
         */
        public int getAutoHandSetHands() {
            // Returns all three HAND_HT bits together; callers test one with a bitwise AND against
            // HAND_HT_SECOND_FLAG, HAND_HT_MINUTE_FLAG or HAND_HT_HOUR_FLAG.
            return mAutoHandSetHands;
        }

        public int getBatteryPeak() {
            return mBatteryPeak;
        }

        public int getBuzzerCount() {
            return mBuzzerCount;
        }

        /**
         * 充電量を取得します。 <br>
         *
         * @return 充電量
         */
        public int getChargePower() {
            return mChargePower;
        }

        public int getChargePowerDa() {
            return mChargePowerDa;
        }

        /**
         * 日時(yyyymmdd)を取得します。
         *
         * @return 日時
         */
        public int getDate() {
            return mDate;
        }

        public int getGpsTimePlaceGetCount() {
            return mGpsTimePlaceGetCount;
        }

        public int getLightCount() {
            return mLightCount;
        }

        /**
         * 分針位置自動検出 最大振幅値 (0～5)
         */
        public int getMinuteHandPositionAutoDetectionMaxValue() {
            return mMinuteHandPositionAutoDetectionMaxValue;
        }

        /**
         * 秒針位置深自動検出 最大振幅値(0～5)
         */
        public int getSecondHandPositionAutoDetectionMaxValue() {
            return mSecondHandPositionAutoDetectionMaxValue;
        }

        /**
         * 時計セット回数を取得します。 <br>
         *
         * @return 時計セット回数
         */
        public int getSetTimeCount() {
            return mSetTimeCount;
        }

        /**
         * 自動時刻合わせ連携用のマネージャから受け取った時計セット回数を取得します。 <br>
         *
         * @return 時計セット回数
         */
        public int getSetTimeOtherBLECount() {
            return mSetTimeOtherBLECount;
        }

        /**
         * スリープ時間を取得します。 <br>
         *
         * @return スリープ時間
         */
        public int getSleepTime() {
            return mSleepTime;
        }

        public int getTideCalcCount() {
            return mTideCalcCount;
        }

        /**
         * 分針位置自動検出 内歯車規制エラーフラグ
         */
        public boolean isMinuteHandPositionAutoDetectionGearError() {
            return mMinuteHandPositionAutoDetectionGearError;
        }

        public boolean isPulseControllerError() {
            return mPulseControllerError;
        }

        /**
         * 秒針位置自動検出 内歯車規制エラーフラグ
         */
        public boolean isSecondHandPositionAutoDetectionGearError() {
            return mSecondHandPositionAutoDetectionGearError;
        }

        /**
         * 秒針位置自動検出 逆極性エラーフラグ
         */
        public boolean isSecondHandPositionAutoDetectionPolarityError() {
            return mSecondHandPositionAutoDetectionPolarityError;
        }

        /**
         * HAND_HTの時分秒ステータスを設定します。 <br>
         *
         * @param statusFlag HAND_HTの時分秒ステータス
         */
        public void setAutoHandSetHands(int statusFlag) {
            mAutoHandSetHands = statusFlag;
        }

        public void setBatteryPeak(int batteryPeak) {
            mBatteryPeak = batteryPeak;
        }

        public void setBuzzerCount(int buzzerCount) {
            mBuzzerCount = buzzerCount;
        }

        /**
         * 充電量を設定します。 <br>
         *
         * @param power 充電量
         */
        public void setChargePower(int power) {
            mChargePower = power;
        }

        public void setChargePowerDa(int chargePowerDa) {
            mChargePowerDa = chargePowerDa;
        }

        public void setGpsTimePlaceGetCount(int count) {
            mGpsTimePlaceGetCount = count;
        }

        public void setLightCount(int lightCount) {
            mLightCount = lightCount;
        }

        /**
         * 分針位置自動検出 内歯車規制エラーフラグ
         */
        public void setMinuteHandPositionAutoDetectionGearError(boolean minuteHandPositionAutoDetectionGearError) {
            mMinuteHandPositionAutoDetectionGearError = minuteHandPositionAutoDetectionGearError;
        }

        /**
         * 分針位置自動検出 最大振幅値 (0～5)
         */
        public void setMinuteHandPositionAutoDetectionMaxValue(int minuteHandPositionAutoDetectionMaxValue) {
            mMinuteHandPositionAutoDetectionMaxValue = minuteHandPositionAutoDetectionMaxValue;
        }

        public void setPulseControllerError(boolean pulseControllerError) {
            mPulseControllerError = pulseControllerError;
        }

        /**
         * 秒針位置自動検出 内歯車規制エラーフラグ
         */
        public void setSecondHandPositionAutoDetectionGearError(boolean secondHandPositionAutoDetectionGearError) {
            mSecondHandPositionAutoDetectionGearError = secondHandPositionAutoDetectionGearError;
        }

        /**
         * 秒針位置深自動検出 最大振幅値 (0～5)
         */
        public void setSecondHandPositionAutoDetectionMaxValue(int secondHandPositionAutoDetectionMaxValue) {
            mSecondHandPositionAutoDetectionMaxValue = secondHandPositionAutoDetectionMaxValue;
        }

        /**
         * 秒針位置自動検出 逆極性エラーフラグ
         */
        public void setSecondHandPositionAutoDetectionPolarityError(boolean secondHandPositionAutoDetectionPolarityError) {
            mSecondHandPositionAutoDetectionPolarityError = secondHandPositionAutoDetectionPolarityError;
        }

        /**
         * 時計セット回数を設定します。 <br>
         *
         * @param count 時計セット回数
         */
        public void setSetTimeCount(int count) {
            mSetTimeCount = count;
        }

        public void setSetTimeOtherBLECount(int setTimeOtherBLECount) {
            mSetTimeOtherBLECount = setTimeOtherBLECount;
        }

        /**
         * スリープ時間を設定します。 <br>
         *
         * @param sleepTime スリープ時間
         */
        public void setSleepTime(int sleepTime) {
            mSleepTime = sleepTime;
        }

        public void setTideCalcCount(int tideCalcCount) {
            mTideCalcCount = tideCalcCount;
        }

        @Override
        public String toString() {
            // Produces the date followed by every field as name=value inside brackets, with -1
            // visible for measurements not yet received.
            StringBuilder sb = new StringBuilder();
            sb.append(mDate);
            sb.append(" [");
            sb.append("setTimeCount=");
            sb.append(mSetTimeCount);
            sb.append(", ");
            sb.append("setTimeOtherBLECount=");
            sb.append(mSetTimeOtherBLECount);
            sb.append(", ");
            sb.append("chargePower=");
            sb.append(mChargePower);
            sb.append(", ");
            sb.append("chargePowerDa=");
            sb.append(mChargePowerDa);
            sb.append(", ");
            sb.append("batteryPeak=");
            sb.append(mBatteryPeak);
            sb.append(", ");
            sb.append("sleepTime=");
            sb.append(mSleepTime);
            sb.append(", ");
            sb.append("gpsTimePlaceGetCount=");
            sb.append(mGpsTimePlaceGetCount);
            sb.append(", ");
            sb.append("autoHandSetHands=");
            sb.append(mAutoHandSetHands);
            sb.append(", ");
            sb.append("lightCount=");
            sb.append(mLightCount);
            sb.append(", ");
            sb.append("buzzerCount=");
            sb.append(mBuzzerCount);
            sb.append(", ");
            sb.append("tideCalcCount=");
            sb.append(mTideCalcCount);
            sb.append(", ");
            sb.append("secondHandPositionAutoDetectionMaxValue=");
            sb.append(mSecondHandPositionAutoDetectionMaxValue);
            sb.append(", ");
            sb.append("secondHandPositionAutoDetectionPolarityError=");
            sb.append(mSecondHandPositionAutoDetectionPolarityError);
            sb.append(", ");
            sb.append("secondHandPositionAutoDetectionGearError=");
            sb.append(mSecondHandPositionAutoDetectionGearError);
            sb.append(", ");
            sb.append("minuteHandPositionAutoDetectionMaxValue=");
            sb.append(mMinuteHandPositionAutoDetectionMaxValue);
            sb.append(", ");
            sb.append("minuteHandPositionAutoDetectionGearError=");
            sb.append(mMinuteHandPositionAutoDetectionGearError);
            sb.append(", ");
            sb.append("pulseControllerError=");
            sb.append(mPulseControllerError);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * 時計側のボタン機能
     */
    public enum ButtonFunction {
        /** 00/無し */
        NONE(0x00),
        /** 01/再生・一時停止 */
        PLAY_PAUSE(0x01),
        /** 02/次へ（次のトラックに進む） */
        NEXT(0x02),
        /** 03/戻る（前のトラックに戻る） */
        BACK(0x03),
        /** 04/音量+ */
        VOLUME_PLUS(0x04),
        /** 05/音量- */
        VOLUME_MINUS(0x05),
        /** 06/オプション表示 */
        OPTIONS_DISPLAY(0x06),
        ;

        /**
         * Integer code of this function, as returned by getValue and searched by
         * getButtonFunction.
         */
        private final int mValue;

        private ButtonFunction(int value) {
            mValue = value;
        }

        /**
         * {@link ButtonFunction} に対応するインデックス値を取得します。 <br>
         *
         * @return {@link ButtonFunction} に対応するインデックス値
         */
        public int getValue() {
            return mValue;
        }

        /**
         * インデックス値から {@link ButtonFunction} を取得します。
         *
         * @param value インデックス値
         * @return {@link ButtonFunction}
         */
        public static ButtonFunction getButtonFunction(int value) {
            // Linear search; a code with no matching constant, for example 7, yields NONE rather
            // than null.
            for (ButtonFunction function : ButtonFunction.values()) {
                if (function.getValue() == value) {
                    return function;
                }
            }
            return ButtonFunction.NONE;
        }
    }

    /**
     * Physical buttons whose mValue, 0 to 4, is the index into WatchInfo's button-function array.
     */
    public enum Button {
        BUTTON1(0x00), BUTTON2(0x01), BUTTON3(0x02), BUTTON4(0x03), BUTTON5(0x04),
        ;

        private final int mValue;

        private Button(int value) {
            mValue = value;
        }

        /**
         * {@link Button} が配列で管理されている場合に参照するための値を取得します。 <br>
         *
         * @param button チェックする {@link Button}
         * @return 配列におけるインデックス値
         */
        public static int getValue2(Button button) {
            // Static accessor used by getButtonFunction and setButtonFunction to turn a button
            // into its array index.
            return button.mValue;
        }

        /**
         * KeyCommanderServiceのボタン識別値から {@link Button} を取得します。
         *
         * @param buttonValue KeyCommanderServiceのボタン識別値
         * @return {@link Button}、該当するボタンがない場合は null
         */
        public static Button getButtonFromKeyCommanderServiceButtonValue(
                int buttonValue) {
            // KeyCommanderServiceのボタン識別値は1始まり
            // → 内部インデックスへの変換 Button#getValue2() が 0～と0始まりのため、1引き算し変換する
            buttonValue -= 1;
            // After the shift, input 1 finds BUTTON1 and input 5 finds BUTTON5, while input 0 or 6
            // matches no constant and returns null, so callers must handle null.
            for (Button button : Button.values()) {
                if (button.mValue == buttonValue) {
                    return button;
                }
            }
            return null;
        }
    }

    /** Bluetoothデバイス */
    private final BluetoothDevice mDevice;
    /** 時計名 */
    private String mName = "";
    /** BLEアドバタイズの時計名 */
    private String mDeviceName;
    /** 機種情報 */
    private CasioLibUtil.DeviceType mDeviceType;
    /** ID(Database内で一意にするためのID) */
    private long mId = -1;
    /** デフォルトタイムゾーン(min単位) */
    private int mTimeZoneInMinute = 0;
    /** デフォルトDST Offset(min単位) */
    private int mDstOffsetInMinute = 0;
    /**
     * Set together with the two fields above by setCtsLtiDataOnConnect, reset by
     * clearCtsLtiDataOnConnect, and copied into each ConnectionHistory by saveConnectionHistory.
     */
    private TzProvider mTzProvider = TzProvider.UNKNOWN;
    /** ペアリング済みとなった時刻 */
    private long mPairingTime = -1;
    /** ModuleID */
    private String mModuleId = null;
    /** QX Code */
    private byte[] mQxCode = null;
    // 作成元となったmanufacturerData内容を保持
    private byte[] mManufacturerData = new byte[0];
    /** シリアルコード */
    private String mSerial = null;
    /** Global ModelName */
    private String mModelNameGlobal = null;
    /** 保証書開始日 ( yyyy/MM/dd ) */
    private String mWarrantyStartDate = null;
    /** 保証期間 (年) */
    private String mWarrantyPeriod = null;
    /** 時計側のボタン機能 index:ボタン(0/1等)  value: 再生、次へ等  */
    private ButtonFunction[] mButtonFunctions = new ButtonFunction[0];
    /** 世界時リスト */
    private final List<String> mWTCityList = new ArrayList<>();
    /** お気に入り世界時リスト */
    private final Set<String> mFavoriteWTCityList = new HashSet<>();
    /** 都市リスト（お気に入り含む）の保存個数 */
    private int mCityListSize = DEFAULT_CITY_LIST.size();
    /** 世界時エクストラ都市 */
    private String mWTExtraCity = null;
    /** 時計にログ収集用に送信するID */
    private String mWatchIdForCollectLog = null;

    /** 最後に接続した時刻 */
    private long mConnectedTime = 0;
    /** 最後に接続した順 */
    private int mConnectedOrder = 0;
    /** 自動接続が完了した順 */
    private int mAutoConnectTime = -1;
    /** 自動接続完了した時刻 */
    private final List<String> mAutoConnectHistory = new ArrayList<>();
    /** GoogleAnalyticsトランザクション送信データ */
    private byte[] mTransGoogleAnalyticsData = null;
    /** GoogleAnalyticsトランザクション送信時刻(一日一回) */
    private long mTransGoogleAnalyticsTimeForOnceADay = 0;

    /**
     * Battery log entries with the newest at index 0; it always holds exactly
     * BATTERY_LOG_HISTORY_SIZE bytes, and unfilled slots stay 0, which isEnableBatteryLogData
     * treats as invalid.
     */
    private final byte[] mBatteryLogHistory = new byte[BATTERY_LOG_HISTORY_SIZE];

    /**
     * Only the first byte of the latest battery log from the analytics info is kept here.
     */
    private byte mBatteryLogLatest = 0x00;

    /** Digital Attention 情報更新を可能とするか */
    private boolean mEnableUpdateDigitalAttentionData = true;

    /** 時計時刻を保持するクラス */
    private final SparseLongArray mTimeData = new SparseLongArray();

    /** 時計から取得した値をキャッシュするクラス */
    private final RemoteValueCache mRemoteValueCache = new RemoteValueCache();
    /** 時計から取得した値をキャッシュするクラス(画面表示用) */
    private final RemoteValueCache mRemoteValueCacheForDisplay = new RemoteValueCache();

    /** アドバタイズ種別 */
    private ConnectWatchClient.ConnectType mConnectType = null;
    /** アドバタイズ期限 */
    private long mAdvertiseTime = 0;
    /** {@link #ADVERTISE_DURATION_ONLY_ONCE} を使用しているか */
    private boolean mUseAdvertiseDurationOnlyOnce = false;

    /** アドバタイズ状態が変更された際に通知するリスナ */
    private IOnAdvertiseStateChangedListener mOnAdvertiseStateChangedListener = null;
    /**
     * Handler on which the advertise start and stop tasks run; while it is null
     * updateAdvertiseTime and setAdvertiseTime still move the deadline but post no notification.
     */
    private Handler mHandler = null;

    /**
     * アドバタイズ開始状態が変更された際に呼び出すタスク
     */
    private final Runnable mCallOnAdvertiseStateStartListenerTask = new Runnable() {
        @Override
        public void run() {
            // Posted by updateAdvertiseTime only when a new advertising window opens after the
            // previous deadline has passed.
            Log.d(Log.Tag.BLUETOOTH, "onChangedAdvertiseState Start - " + mDevice.toString());

            // The field is read once into a local so that a listener cleared between the null
            // check and the call does not cause a NullPointerException.
            IOnAdvertiseStateChangedListener listener = mOnAdvertiseStateChangedListener;
            if (listener != null) {
                listener.onChangedAdvertiseState(WatchInfo.this);
            }
        }
    };

    /**
     * アドバタイズ停止状態が変更された際に呼び出すタスク
     */
    private final Runnable mCallOnAdvertiseStateStopListenerTask = new Runnable() {
        @Override
        public void run() {
            // Posted for the current deadline plus a 10 ms margin, so by the time it runs
            // isAdvertising already returns false for that deadline.
            Log.d(Log.Tag.BLUETOOTH, "onChangedAdvertiseState Stop - " + mDevice.toString());

            IOnAdvertiseStateChangedListener listener = mOnAdvertiseStateChangedListener;
            if (listener != null) {
                listener.onChangedAdvertiseState(WatchInfo.this);
            }
        }
    };

    /** AirDataをGATT書き込みに成功した時刻 */
    private final HashMap<AirData.Type, Long> mAirDataWriteSucceedTime = new HashMap<>();

    /** DB挿入が成功しているか */
    private boolean isSuccessDBInsert = true;

    /**
     * コンストラクタ <br>
     *
     * @param device 目的のデバイスを示す {@link BluetoothDevice}
     * @param deviceName BLEアドバタイズの時計名
     */
    public WatchInfo(BluetoothDevice device, String deviceName) {
        // setDeviceName runs first so that mCityListSize and the default button functions come
        // from the device type; if the name maps to no type, those keep their field defaults.
        mDevice = device;
        setDeviceName(deviceName);
        // The display name is always initialised from the advertised name, even when setDeviceName
        // rejected it; a null name becomes the empty string.
        setName(deviceName);
        // Fills the world-time list with the six default cities so getWTCityList has entries
        // before any saved list is loaded.
        setWTCityList(DEFAULT_CITY_LIST);
        Arrays.fill(mBatteryLogHistory, (byte)0x00);
    }

    /**
     * Google Analyticsトランザクション送信データを設定します。 <br>
     *
     * @param info Google Analyticsトランザクション送信データ
     * @hide
     */
    public void setTransGoogleAnalyticsData(WatchGoogleAnalyticsInfo info) {
        // A null info clears the stored payload but leaves both battery log fields unchanged.
        setTransGoogleAnalyticsData(info == null ? null: info.getData());

        if (info != null) {
            // Only element 0 of the latest battery log is used; a null or empty array leaves
            // mBatteryLogLatest as it was.
            byte[] batteryLogLatest = info.getBatteryLogLatest();
            if (batteryLogLatest != null && batteryLogLatest.length > 0) {
                setBatteryLogLatest(batteryLogLatest[0]);
            }
            // Merges the info's history in front of the existing entries rather than replacing
            // them.
            setBatteryLogHistory(info.getBatteryLogHistory());
        }
    }

    /**
     * Google Analytics への送信データを設定するメソッド<br>
     *
     * @param data Google Analytics への送信データ
     * @hide
     */
    public void setTransGoogleAnalyticsData(byte[] data) {
        // Stores a copy, so later changes to the caller's array do not reach this object.
        mTransGoogleAnalyticsData = null == data ? null : Arrays.copyOf(data, data.length);
    }

    /**
     * バッテリーログが有効なデータか否か調べます <br>
     *
     * @param value 比較対象データ
     * @return データが有効 ( 0 < value < 255 ) の場合はtrue、そうでない場合はfalse
     */
    private static boolean isEnableBatteryLogData(byte value) {
        // Masking with 0xff reads the signed byte as 0 to 255; only 1 to 254 count, so a byte of
        // -1 (255) or 0 is invalid.
        return (value & 0xff) > 0 && (value & 0xff) < 255;
    }

    /**
     * 自動接続完了履歴を追加します。 <br>
     *
     * @return 完了履歴を追加した時刻
     */
    public long addAutoConnectHistory() {
        // The time comes from TimeCorrectInfo's corrected clock, not the raw system clock.
        Calendar AutoConnectCompleteCal = TimeCorrectInfo.getInstance().currentCalendar();
        String AutoConnectCompleteTime =
                DateFormat.format(AUTO_CONNECT_HISTORY_FORMAT, AutoConnectCompleteCal).toString();
        // New entries go to index 0, so the list runs newest first.
        mAutoConnectHistory.add(0, AutoConnectCompleteTime);
        // With a cap of Integer.MAX_VALUE the trimming step runs only if the list grows past that
        // size.
        if (mAutoConnectHistory.size() > AUTO_CONNECT_HISTORY_SIZE) {
            mAutoConnectHistory.remove(AUTO_CONNECT_HISTORY_SIZE);
        }

        // Returns the millis of the same calendar that was formatted, so the returned time and the
        // stored string agree to the minute.
        return AutoConnectCompleteCal.getTimeInMillis();
    }

    /**
     * 時計からCTS/LTIで取得した時間情報をクリアします。
     */
    public void clearCtsLtiDataOnConnect() {
        // Restores the values a fresh WatchInfo has, so connection history saved afterwards
        // carries zero offsets and an UNKNOWN provider.
        mTimeZoneInMinute = 0;
        mDstOffsetInMinute = 0;
        mTzProvider = TzProvider.UNKNOWN;
    }

    /**
     * WatchInfoが等価か比較します。
     */
    @Override
    public boolean equals(Object o) {
        // Two WatchInfo objects are equal whenever they wrap equal BluetoothDevice objects,
        // regardless of names, id or any other state.
        if (o instanceof WatchInfo) {
            WatchInfo other = (WatchInfo) o;
            return mDevice.equals(other.mDevice);
        }
        return false;
    }

    /**
     * GATT書き込みに成功した時刻を取得します <br>
     * 永続化はされません <br>
     * @param type AirDataの種別
     * @return GATT書き込みに成功した時刻(ミリ秒)
     */
    public long getAirDataWriteSucceedTime(AirData.Type type) {
        // Times live only in memory; a type that was never written returns 0.
        Long time = mAirDataWriteSucceedTime.getOrDefault(type, (long)0);
        return null == time ? 0 : time;
    }

    /**
     * 自動接続完了履歴を取得します。 <br>
     *
     * @return 自動接続完了履歴
     */
    public List<String> getAutoConnectHistory() {
        // Returns a copy, so callers cannot change the stored history through it.
        return new ArrayList<>(mAutoConnectHistory);
    }

    /**
     * 自動接続の完了順を取得します。 <br>
     *
     * @return 自動接続の完了順
     */
    public int getAutoConnectTime() {
        return mAutoConnectTime;
    }

    /**
     * バッテリー消費ログ一覧を取得します <br>
     *
     * @return バッテリー消費ログ一覧
     */
    public byte[] getBatteryLogHistory() {
        // Always returns a fresh array of BATTERY_LOG_HISTORY_SIZE bytes.
        return Arrays.copyOf(mBatteryLogHistory, BATTERY_LOG_HISTORY_SIZE);
    }

    /**
     * 最新のバッテリー消費ログを取得します <br>
     *
     * @return どの程度のバッテリーを使用しているか表す値 (0～255)
     */
    public byte getBatteryLogLatest() {
        return mBatteryLogLatest;
    }

    /**
     * 時計側のボタン機能を取得します。 <br>
     *
     * @param button 取得するボタン情報
     * @return 時計側のボタン機能
     */
    public ButtonFunction getButtonFunction(Button button) {
        // Device types may define fewer functions than there are buttons; an index past the array
        // yields NONE, for example BUTTON4 (index 3) on a type with three defaults.
        int index = Button.getValue2(button);
        if (index < mButtonFunctions.length) {
            return mButtonFunctions[index];
        }
        return ButtonFunction.NONE;
    }

    /**
     * 接続種別を取得します。 <br>
     *
     * @return 接続種別
     */
    public ConnectWatchClient.ConnectType getConnectType() {
        return mConnectType;
    }

    /**
     * 最後に接続した順を取得します。 <br>
     *
     * @return 最後に接続した順
     */
    public int getConnectedOrder() {
        return mConnectedOrder;
    }

    /**
     * 最後に接続した時刻を取得します。 <br>
     *
     * @return 最後に接続した時刻
     */
    public long getConnectedTime() {
        return mConnectedTime;
    }

    /**
     * 接続履歴を取得します。 <br>
     *
     * @return 接続履歴一覧
     */
    public List<ConnectionHistory> getConnectionHistory() {
        // Each call queries the database; this object keeps no copy of the list.
        return CasioLib.getInstance().getDBHelper().getConnectionHistoryList(this);
    }

    /**
     * BluetoothDeviceオブジェクトを取得します。 <br>
     *
     * @return Bluetoothデバイス
     */
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * BLEアドバタイズの時計名を取得します。<br>
     *
     * @return BLEアドバタイズの時計名
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * 機種情報を取得します。
     *
     * @return 機種 {@link CasioLibUtil.DeviceType}
     */
    public CasioLibUtil.DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * ID(Database内で一意にするためのID)を取得します。 <br>
     *
     * @return ID
     */
    public long getId() {
        return mId;
    }

    /**
     * DB挿入が成功しているかを取得します。 <br>
     *
     * @return true: DBへ挿入成功
     * @hide
     */
    public boolean getIsSuccessDBInsert() {
        return isSuccessDBInsert;
    }

    /**
     * 作成元となったmanufacturerDataを取得します。 <br>
     *
     * @return manufacturerData
     */
    public byte[] getManufacturerData() {
        // Never returns null, because setManufacturerData stores an empty array in place of null.
        return mManufacturerData.clone();
    }

    /**
     * Global ModelNameを取得します。 <br>
     *
     * @return Global ModelName
     */
    public String getModelNameGlobal() {
        return mModelNameGlobal;
    }

    /**
     * ModuleIDを取得します。 <br>
     *
     * @return ModuleID
     */
    public String getModuleId() {
        return mModuleId;
    }

    /**
     * 時計名を取得します。 <br>
     *
     * @return 時計名
     */
    public String getName() {
        return mName;
    }

    /**
     * ペアリング済みとなった時刻を取得します。
     *
     * @return ペアリング済みとなった時刻
     */
    public long getPairingTime() {
        return mPairingTime;
    }

    /**
     * QX Codeを取得します。 <br>
     *
     * @return QX Code
     */
    public byte[] getQxCode() {
        return mQxCode != null ? mQxCode.clone() : null;
    }

    /**
     * Remote Value Cache を取得します。 <br>
     *
     * @return Remote Value Cache
     */
    public RemoteValueCache getRemoteValueCache() {
        // Always returns the same instance; setRemoteValueCache refills this instance's contents,
        // so references taken earlier stay current.
        return mRemoteValueCache;
    }

    /**
     * 画面表示用 Remote Value Cache を取得します。 <br>
     * @return 画面表示用 Remote Value Cache
     */
    public RemoteValueCache getRemoteValueCacheForDisplay() {
        return mRemoteValueCacheForDisplay;
    }

    /**
     * シリアルコードを取得します。 <br>
     *
     * @return シリアルコード
     */
    public String getSerial() {
        return mSerial;
    }

    /**
     * 時計時刻を取得するメソッド <br>
     *
     * @param type 取得する時計時刻の種類
     * @return 時刻(ミリ秒)
     */
    public long getTime(TimeDataType type) {
        // SparseLongArray.get returns 0 for a missing key, so 0 means the time was never set for
        // this type.
        return mTimeData.get(type.mValue);
    }

    /**
     * 時計時刻一式をコピーした値を取得するメソッド <br>
     *
     * @return 時計時刻一式をコピーした値
     * @hide
     */
    public SparseLongArray getTimeData() {
        // Returns a clone so callers can neither see nor make later changes through the returned
        // array.
        return mTimeData.clone();
    }

    /**
     * Google Analyticsトランザクション送信データを取得します。 <br>
     *
     * @return Google Analyticsトランザクション送信データ
     */
    public byte[] getTransGoogleAnalyticsData() {
        if (null == mTransGoogleAnalyticsData) {
            return null;
        }
        return Arrays.copyOf(mTransGoogleAnalyticsData, mTransGoogleAnalyticsData.length);
    }

    /**
     * Google Analyticsトランザクション送信時刻(一日一回)を取得します。 <br>
     *
     * @return Google Analyticsトランザクション送信時刻(一日一回)
     */
    public long getTransGoogleAnalyticsTimeForOnceADay() {
        return mTransGoogleAnalyticsTimeForOnceADay;
    }

    /** @hide */
    public List<String> getWTCityList() {
        // subList needs mCityListSize to be at most the stored list's length, which setWTCityList
        // holds at the default list's size of six; the result is a copy.
        return new ArrayList<>(mWTCityList.subList(0, mCityListSize));
    }

    public String getWTExtraCity() {
        return mWTExtraCity;
    }

    /**
     * 保証期間を取得します。 <br>
     *
     * @return 保証期間
     */
    public String getWarrantyPeriod() {
        return mWarrantyPeriod;
    }

    /**
     * 保証書開始日 ( yyyy/MM/dd ) を取得します。 <br>
     *
     * @return 保証書開始日
     */
    public String getWarrantyStartDate() {
        return mWarrantyStartDate;
    }

    /**
     * 時計にログ収集用に送信するIDを取得します。
     *
     * @return 時計にログ収集用に送信するID
     */
    public String getWatchIdForCollectLog() {
        // The ID is created on first use and then kept in memory; with no Bluetooth address none
        // is created and null is returned.
        if (null == mWatchIdForCollectLog) {
            String address = mDevice.getAddress();
            if (null == address) {
                return null;
            }

            // The address loses its colons, so a 17-character address becomes 12 characters, of
            // which the last 4 are used.
            address = address.replace(":", "");
            String deviceId = UUID.randomUUID().toString();
            deviceId = deviceId.replace("-", "");
            // Takes the last 8 hex characters of a random UUID with dashes removed plus the last 4
            // address characters and upper-cases them, giving a 12-character ID whose random part
            // differs on each creation.
            mWatchIdForCollectLog = CasioLibUtil.toUpperCase(deviceId.substring(deviceId.length() - 8) +
                    address.substring(address.length() - 4));
            Log.d(Log.Tag.OTHER, "set watch-id for collect log. device=" + mDevice + ", watch-id="
                    + mWatchIdForCollectLog);
        }

        return mWatchIdForCollectLog;
    }

    /**
     * WatchInfoのハッシュコードを取得します。
     */
    @Override
    public int hashCode() {
        // Hashes the device alone, matching equals, so WatchInfo works as a HashMap key or HashSet
        // member by device.
        return mDevice.hashCode();
    }

    /**
     * アドバタイズ中か否か調べます。
     * @return アドバタイズ中ならtrue、そうでなければfalse
     */
    public boolean isAdvertising() {
        // The deadline is on elapsedRealtime, which counts from boot and ignores wall-clock
        // changes; with the initial value of 0 this is false until updateAdvertiseTime runs.
        return SystemClock.elapsedRealtime() < mAdvertiseTime;
    }

    /**
     * Digital Attention 情報更新を可能とするか取得します。 <br>
     *
     * @return 更新可能な場合にtrue、そうでない場合にfalse
     */
    public boolean isEnableUpdateDigitalAttentionData() {
        return mEnableUpdateDigitalAttentionData;
    }

    /**
     * 世界時リスト上でお気に入りとなっているか否かを取得します。
     *
     * @param cityName 都市名
     * @return お気に入りに設定されている場合はtrue、そうでない場合はfalse
     */
    public boolean isFavoriteWTCity(String cityName) {
        return mFavoriteWTCityList.contains(cityName);
    }

    /**
     * ペアリング済みか否かを取得します。
     *
     * @return ペアリング済みの場合はtrue、そうでない場合はfalse
     */
    public boolean isPaired() {
        // mId starts at -1, so a WatchInfo counts as paired only once setId has given it a
        // non-negative database id.
        return mId >= 0;
    }

    /**
     * 接続履歴を保存します。 <br>
     *
     * @param kinds 種類
     */
    public void saveConnectionHistory(int kinds) {
        Log.d(Log.Tag.BLUETOOTH, "saveConnectionHistory() kinds=" + kinds);
        // Snapshots the current time-zone, DST and provider fields, so setCtsLtiDataOnConnect must
        // run before this call for a connection's values to be recorded.
        ConnectionHistory history = new ConnectionHistory(TimeCorrectInfo.getInstance().currentTime(), kinds,
                mTimeZoneInMinute, mDstOffsetInMinute, mTzProvider);
        CasioLib casio = CasioLib.getInstance();
        casio.getDBHelper().insertConnectionHistory(this, history);
    }

    /**
     * アドバタイズ期限を設定します <br>
     *
     * @param info 保存済みのWatchInfo
     * @hide
     */
    public void setAdvertiseTime(WatchInfo info) {
        // Takes over the connect type and deadline of a saved instance; the flag for the 30-second
        // window is not copied, so it keeps this instance's own value.
        mConnectType = info.mConnectType;
        mAdvertiseTime = info.mAdvertiseTime;
        long now = SystemClock.elapsedRealtime();
        Log.d(Log.Tag.OTHER, "setAdvertiseTime now=" + now + ", mAdvertiseTime=" + mAdvertiseTime);
        Handler handler = mHandler;
        // A stop notification is scheduled only when the inherited deadline is still in the future
        // and a handler is set; no start notification is posted here.
        if (now < mAdvertiseTime && handler != null) {
            handler.postDelayed(mCallOnAdvertiseStateStopListenerTask, mAdvertiseTime - now + CALLBACK_DELAY);
        }
    }

    /**
     * GATT書き込みに成功した時刻を保存します <br>
     * 永続化はされません <br>
     * @param type AirDataの種別
     * @param time 書き込みに成功した時刻(ミリ秒)
     */
    public void setAirDataWriteSucceedTime(AirData.Type type, long time) {
        // Kept only in memory; a second write for the same type overwrites the first.
        mAirDataWriteSucceedTime.put(type, time);
    }

    /**
     * 自動接続完了履歴を設定します。 <br>
     *
     * @param AutoConnectHistory 自動接続完了履歴
     */
    public void setAutoConnectHistory(List<String> AutoConnectHistory) {
        // Replaces rather than merges: the old history is cleared and at most
        // AUTO_CONNECT_HISTORY_SIZE entries from the front of the new list are kept.
        mAutoConnectHistory.clear();
        if (AutoConnectHistory.size() <= AUTO_CONNECT_HISTORY_SIZE) {
            mAutoConnectHistory.addAll(AutoConnectHistory);
        } else {
            mAutoConnectHistory.addAll(AutoConnectHistory.subList(0, AUTO_CONNECT_HISTORY_SIZE));
        }
    }

    /**
     * 自動接続完了順を設定します。 <br>
     *
     * @param AutoConnectTime 自動接続完了順
     */
    public void setAutoConnectTime(int AutoConnectTime) {
        mAutoConnectTime = AutoConnectTime;
    }

    /**
     * バッテリー消費ログ履歴を設定します <br>
     *
     * @param value 入力されたバッテリー消費ログ履歴
     */
    public void setBatteryLogHistory(byte[] value) {
        // A null history leaves the stored entries unchanged.
        if (value == null) {
            return;
        }

        // Counts the leading valid bytes, at most 12, and stops at the first invalid one. With
        // stored entries a to l and input {5, 7, 0, 9}, count is 2: the old entries move right by
        // two, so k and l drop off, and the array becomes 5, 7, a to j, while the 9 after the 0 is
        // ignored.
        int count = 0;
        for (byte element : value) {
            if (isEnableBatteryLogData(element) && count < BATTERY_LOG_HISTORY_SIZE) {
                ++count;
            } else {
                // 格納すべきログデータがなくなったら処理打ち切り
                break;
            }
        }
        // 新しいデータをindex:0から入力するのでシフトする数j
        int j = count;
        // 既存データを後ろ方向へシフト
        System.arraycopy(mBatteryLogHistory, 0, mBatteryLogHistory, j, BATTERY_LOG_HISTORY_SIZE - j);
        // 新しいデータを先頭に格納
        System.arraycopy(value, 0, mBatteryLogHistory, 0, count);
    }

    /**
     * 最新のバッテリー消費ログを入力します <br>
     *
     * @param value 入力されたバッテリー消費ログ
     */
    public void setBatteryLogLatest(byte value) {
        mBatteryLogLatest = value;
    }

    /**
     * 時計側のボタン機能を設定します。 <br>
     *
     * @param button カスタマイズした {@link Button}
     * @param function 設定する機能
     */
    public void setButtonFunction(Button button, ButtonFunction function) {
        // An index past the device type's array is silently ignored, so the button keeps reporting
        // NONE.
        int index = Button.getValue2(button);
        if (index < mButtonFunctions.length) {
            mButtonFunctions[index] = function;
        }
    }

    /**
     * 最後に接続した順を設定します。 <br>
     *
     * @param ConnectedOrder 最後に接続した順
     */
    public void setConnectedOrder(int ConnectedOrder) {
        mConnectedOrder = ConnectedOrder;
    }

    /**
     * 最後に接続した時刻を設定します。 <br>
     *
     * @param ConnectedTime 最後に接続した時刻
     */
    public void setConnectedTime(long ConnectedTime) {
        mConnectedTime = ConnectedTime;
    }

    /**
     * 時計からCTS/LTIで取得した時間情報を設定します。<br>
     *
     * @param timeZoneInMinute タイムゾーンの値(min単位)
     * @param dstOffsetInMinute DST Offsetの値(min単位)
     * @param tzProvider  {@link TzProvider}
     */
    public void setCtsLtiDataOnConnect(int timeZoneInMinute, int dstOffsetInMinute, TzProvider tzProvider) {
        Log.d(Log.Tag.BLUETOOTH, "setCtsLtiDataOnConnect(" + ") "
                + "tz=" + timeZoneInMinute
                + ", dst-offset=" + dstOffsetInMinute
                + ", provider=" + tzProvider);
        mTimeZoneInMinute = timeZoneInMinute;
        mDstOffsetInMinute = dstOffsetInMinute;
        mTzProvider = tzProvider;
    }

    /**
     * スキャン時のBLEアドバタイズ名を設定します。
     *
     * @param deviceName BLEアドバタイズの時計名
     */
    public void setDeviceName(String deviceName) {
        // The device type is derived from the advertised name; a name that maps to no type leaves
        // this object unchanged.
        CasioLibUtil.DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(deviceName);
        if (deviceType == null) {
            Log.w(Log.Tag.BLUETOOTH, "WatchInfo setDeviceName() unknown type from device name. device=" + mDevice + ", name=" + deviceName + ", m-name=" + mDeviceName);
            return;
        }

        // Name and type are only ever set together, so mDeviceType is null exactly while
        // mDeviceName has never been accepted.
        mDeviceName = deviceName;
        mDeviceType = deviceType;
        // 機種ごとに持つデフォルト値を上書き設定します
        ButtonFunction[] buttonFunctions =  mDeviceType.getDefaultWatchButtonFunctions();
        // Copies the type's defaults so setButtonFunction cannot alter them; calling setDeviceName
        // again discards any functions set since.
        mButtonFunctions = Arrays.copyOf(buttonFunctions, buttonFunctions.length);
        // 機種ごとに持つ都市リスト長さを設定します
        mCityListSize = mDeviceType.getCityListHistorySize();
    }

    /**
     * Digital Attention情報の更新を可能とするか設定します <br>
     *
     * @param enable 更新を可能とするか
     */
    public void setEnableUpdateDigitalAttentionData(boolean enable) {
        mEnableUpdateDigitalAttentionData = enable;
    }

    /**
     * 世界時リスト上のお気に入り都市を設定します。
     *
     * @param cityName 都市名
     * @param isFavorite お気に入りに設定するか否か
     */
    public void setFavoriteWTCity(String cityName, boolean isFavorite) {
        // Favourites are a set separate from mWTCityList; adding a city twice or removing one that
        // is absent has no effect.
        if (isFavorite) {
            mFavoriteWTCityList.add(cityName);
        } else {
            mFavoriteWTCityList.remove(cityName);
        }
    }

    /**
     * ID(Database内で一意にするためのID)を設定します。 <br>
     *
     * @param id ID
     */
    public void setId(long id) {
        mId = id;
    }

    /**
     * DB挿入が成功しているかを設定します。 <br>
     *
     * @param isSuccess true: DBへ挿入成功
     * @hide
     */
    public void setIsSuccessDBInsert(boolean isSuccess) {
        isSuccessDBInsert = isSuccess;
    }

    /**
     * manufacturerDataを設定します。<br>
     *
     * @param value manufacturerData
     * @hide
     */
    public void setManufacturerData(byte[] value) {
        // nullであるならば長さ0のbyte[]を設定しNPEを回避する
        if (value != null) {
            // Keeps a copy, and stores an empty array for null so getManufacturerData can always
            // clone it.
            mManufacturerData = value.clone();
        } else {
            mManufacturerData = new byte[0];
        }
    }

    /**
     * Global ModelNameを設定します。<br>
     *
     * @param modelNameGlobal Global ModelName
     */
    public void setModelNameGlobal(String modelNameGlobal) {
        mModelNameGlobal = modelNameGlobal;
    }

    /**
     * ModuleIDを設定します。<br>
     *
     * @param moduleId ModuleID
     */
    public void setModuleId(String moduleId) {
        mModuleId = moduleId;
    }

    /**
     * 時計名を設定します。
     *
     * @param name 時計名
     */
    public void setName(String name) {
        // Null becomes the empty string, so getName never returns null.
        mName = name != null ? name: "";
    }

    /**
     * {@link IOnAdvertiseStateChangedListener} を設定します。
     *
     * @param listener リスナ
     * @param handler {@link Handler}
     */
    public void setOnUpdateAdvertiseStateListener(IOnAdvertiseStateChangedListener listener, Handler handler) {
        // Removes a stop notification still pending on the previous handler; because the task
        // reads the listener field when it runs, leaving it queued would deliver it to the new
        // listener.
        Handler lastHandler = mHandler;
        if (lastHandler != null) {
            lastHandler.removeCallbacks(mCallOnAdvertiseStateStopListenerTask);
        }
        mOnAdvertiseStateChangedListener = listener;
        mHandler = handler;
    }

    /**
     * ペアリング済みとなった時刻を設定します。
     *
     * @param pairingTime ペアリング済みとなった時刻
     */
    public void setPairingTime(long pairingTime) {
        mPairingTime = pairingTime;
    }

    /**
     * QX Codeを設定します。 <br>
     *
     * @param qxCode QX Code
     */
    public void setQxCode(byte[] qxCode) {
        // A null argument is ignored, so once set the code cannot be cleared through this setter.
        if (qxCode != null) {
            mQxCode = qxCode.clone();
        }
    }

    /**
     * Remote Value Cache を設定します。 <br>
     *
     * @param remoteValueCache Remote Value Cache
     */
    public void setRemoteValueCache(RemoteValueCache remoteValueCache) {
        // The incoming cache is first given this object's cache through copyDstDataIfEmpty, and
        // only then is this cache's content replaced with the incoming cache's data; the final
        // field keeps the same object, so existing references see the change.
        remoteValueCache.copyDstDataIfEmpty(mRemoteValueCache);

        // Cacheの内容を置換する
        mRemoteValueCache.replaceData(remoteValueCache.getData());
    }

    /**
     * シリアルコードを設定します。 <br>
     *
     * @param serial シリアルコード
     */
    public void setSerial(String serial) {
        mSerial = serial;
    }

    /**
     * 時計時刻を設定します。 <br>
     *
     * @param type 設定する時計時刻の種類
     * @param time 保持しておくべき時刻(ミリ秒)
     */
    public void setTime(TimeDataType type, long time) {
        // A later call for the same type overwrites the earlier time.
        mTimeData.put(type.mValue, time);
    }

    /**
     * 時計時刻を一式設定します。 <br>
     *
     * @param timeData 時計時刻一式
     * @hide
     */
    public void setTimeData(SparseLongArray timeData) {
        // Entries are copied one by one, so the caller's array is not shared and any key not in it
        // is removed.
        mTimeData.clear();
        for (int index = 0; index < timeData.size(); ++index) {
            mTimeData.put(timeData.keyAt(index), timeData.valueAt(index));
        }
    }

    /**
     * Google Analyticsトランザクション送信時刻(一日一回)を設定します。 <br>
     *
     * @param timeForOnceADay Google Analyticsトランザクション送信時刻(一日一回)
     */
    public void setTransGoogleAnalyticsTimeForOnceADay(long timeForOnceADay) {
        mTransGoogleAnalyticsTimeForOnceADay = timeForOnceADay;
    }

    /** @hide */
    public void setWTCityList(List<String> cityList) {
        // The stored list always ends up with exactly DEFAULT_CITY_LIST.size() entries, six,
        // whatever the input length.
        mWTCityList.clear();

        int inputSize = cityList.size();
        int cityListHistorySize = DEFAULT_CITY_LIST.size();
        if (inputSize == cityListHistorySize) {
            mWTCityList.addAll(cityList);
        } else if (inputSize < cityListHistorySize) {
            // 不足分をデフォルトの都市で補う
            mWTCityList.addAll(cityList);
            // Padding appends default cities from the start of the default list until six are
            // stored; with two input cities, New York, London, Paris and Hong Kong are added, even
            // if one of them is already in the input.
            Iterator<String> it =  DEFAULT_CITY_LIST.iterator();
            while (it.hasNext()) {
                String city = it.next();
                mWTCityList.add(city);
                if (mWTCityList.size() == cityListHistorySize) {
                    break;
                }
            }
        } else {
            // Longer input keeps only its first six cities.
            mWTCityList.addAll(cityList.subList(0, cityListHistorySize));
        }
    }

    /**
     * 世界時エクストラ都市を設定します。
     * @hide
     */
    public void setWTExtraCity(String city) {
        mWTExtraCity = city;
    }

    /**
     * 保証期間を設定します。 <br>
     *
     * @param warrantyPeriod 保証期間
     * @hide
     */
    public void setWarrantyPeriod(String warrantyPeriod) {
        mWarrantyPeriod = warrantyPeriod;
    }

    /**
     * 保証書開始日 ( yyyy/MM/dd ) を設定します。 <br>
     *
     * @param warrantyStartDate  保証書開始日
     * @hide
     */
    public void setWarrantyStartDate(String warrantyStartDate) {
        mWarrantyStartDate = warrantyStartDate;
    }

    /**
     * ログ収集用の時計に送信するIDを設定します。
     *
     * @param watchId ログ収集用の時計に送信するID
     */
    public void setWatchIdForCollectLog(String watchId) {
        // Null or empty input is ignored, so an existing ID is never replaced by an empty one.
        if (!TextUtils.isEmpty(watchId)) {
            mWatchIdForCollectLog = watchId;
        }
    }

    /**
     * {@link WatchInfo} の文字列を取得します
     */
    @Override
    public String toString() {
        // Shows only the device and paired state, nothing else held here.
        return "[device=" + mDevice + ", isPaired=" + isPaired() + "]";
    }

    /**
     * 時計のアドバタイズ期限を更新します。<br>
     *
     * @param connectType 時計の状態
     * @hide
     */
    public void updateAdvertiseTime(ConnectWatchClient.ConnectType connectType) {
        // Called on each advertisement received; the connect type is always replaced, and the
        // deadline is then set to 30 s or 3 s past now depending on how soon this call follows the
        // opening of the current window.
        mConnectType = connectType;
        long now = SystemClock.elapsedRealtime();
        Handler handler = mHandler;
        Log.d(Log.Tag.OTHER, "updateAdvertiseTime now=" + now + ", mAdvertiseTime=" + mAdvertiseTime);
        // If the deadline has passed, a new window opens for 30 s and the start notification is
        // posted. For example, a call at 100000 ms sets the deadline to 130000 and marks the
        // window as 30-second.
        if (mAdvertiseTime < now) {
            // 最後にreceiveした時間から30秒後までアドバタイズが続くようにする
            mAdvertiseTime = now + ADVERTISE_DURATION_ONLY_ONCE;
            mUseAdvertiseDurationOnlyOnce = true;
            // アドバタイズ開始をリスナに通知
            if (handler != null) {
                handler.post(mCallOnAdvertiseStateStartListenerTask);
            }
        } else {
            // アドバタイズ間隔は3秒
            if (!mUseAdvertiseDurationOnlyOnce) {
                // Once in 3-second mode, every call while the deadline holds pushes it to now plus
                // 3000; a call at 103000 gives 106000.
                mAdvertiseTime = now + ADVERTISE_DURATION_CONSECUTIVE;
            } else {
                // dt is the time since the current 30-second window was opened, since that
                // window's deadline minus 30000 is its opening time.
                long dt = now - (mAdvertiseTime - ADVERTISE_DURATION_ONLY_ONCE);
                // A second call within 3 s of the opening switches to 3-second mode: a call at
                // 101500 after an opening at 100000 has dt 1500, so the deadline becomes 104500. A
                // call at 110000 has dt 10000 and instead extends the deadline to 140000.
                if (dt < ADVERTISE_DURATION_CONSECUTIVE) {
                    // アドバタイズ間隔は3秒
                    mAdvertiseTime = now + ADVERTISE_DURATION_CONSECUTIVE;
                    mUseAdvertiseDurationOnlyOnce = false;
                } else {
                    // アドバタイズ間隔は30秒
                    mAdvertiseTime = now + ADVERTISE_DURATION_ONLY_ONCE;
                }
            }
            // Drops the stop notification posted for the old deadline so that only the one for the
            // new deadline fires.
            if (handler != null) {
                handler.removeCallbacks(mCallOnAdvertiseStateStopListenerTask);
            }
        }
        if (handler != null) {
            // The stop notification runs 10 ms after the deadline, so a listener that calls
            // isAdvertising sees false.
            handler.postDelayed(mCallOnAdvertiseStateStopListenerTask, mAdvertiseTime - now + CALLBACK_DELAY);
        }
    }
}
