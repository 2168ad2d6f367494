/*
 * Builds and writes the two time values a Casio watch takes over GATT: a two-byte Local Time
 * Information value (standard and daylight offsets) and a ten-byte Current Time value. Both values
 * are built from the same home-time city. That city is read through the connector, with a
 * per-device-type fallback. If the city is the unsupported code and the phone's time zone is in
 * use, the phone's own calendar offsets are used instead. Write results arrive through
 * onCharacteristicWrite or from local failures, and are passed to every registered listener. A
 * successful Current Time write also records the set time and bumps today's set-time count in the
 * database.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.text.format.DateFormat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.application.WatchInfo.StatusInfo;
import com.dradania.casiolib.application.WatchInfo.TzProvider;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Current Time Serviceの操作クラス.<br>
 * Current Time Service(Local Time Information, Current Time)
 *
 */
public class RemoteCasioCurrentTimeService extends RemoteGattServiceBase {
	/**
	 * The year is written over two bytes, low byte first and each masked to 8 bits; for 2024
	 * (0x07E8) byte 0 is 0xE8 and byte 1 is 0x07.
	 */
	private static final int CT_YEAR_BIT_MASK = 0xff;
	private static final int CT_YEAR_FIRST_INDEX = 0;
	private static final int CT_YEAR_FIRST_BIT_SHIFT = 0;
	private static final int CT_YEAR_SECOND_INDEX = 1;
	private static final int CT_YEAR_SECOND_BIT_SHIFT = 8;
	private static final int CT_MONTH_INDEX = 2;
	private static final int CT_DAY_INDEX = 3;
	private static final int CT_HOURS_INDEX = 4;
	private static final int CT_MINUTES_INDEX = 5;
	private static final int CT_SECONDS_INDEX = 6;
	private static final int CT_DAY_OF_WEEK_INDEX = 7;
	/**
	 * Day-of-week codes run from Monday as 1 to Sunday as 7, unlike Calendar, which numbers Sunday
	 * as 1.
	 */
	private static final byte CT_DAY_OF_WEEK_MONDAY = 0x01;
	private static final byte CT_DAY_OF_WEEK_TUESDAY = 0x02;
	private static final byte CT_DAY_OF_WEEK_WEDNESDAY = 0x03;
	private static final byte CT_DAY_OF_WEEK_THURSDAY = 0x04;
	private static final byte CT_DAY_OF_WEEK_FRIDAY = 0x05;
	private static final byte CT_DAY_OF_WEEK_SATURDAY = 0x06;
	private static final byte CT_DAY_OF_WEEK_SUNDAY = 0x07;
	private static final int CT_FRACTIONS_INDEX = 8;
	private static final int CT_ADJUST_REASON_INDEX = 9;
	/**
	 * Divisor for the fractions byte: the sub-second part is expressed in 1/256 of a second.
	 */
	private static final int CT_FRACTIONS_DEVISION_NUMBER = 256;
	/**
	 * Offsets in Local Time Information are sent in units of 15 minutes, so minute offsets are
	 * divided by this before being cast to a byte.
	 */
	private static final int LTI_DEVISION_NUMBER = 15;
	/**
	 * Total Current Time length: 2 year bytes, month, day, hours, minutes, seconds, day of week,
	 * fractions and adjust reason.
	 */
	private static final int CT_VALUE_SIZE = 10;

	/**
	 * Values a caller may pass as the adjust reason; the chosen value is copied unchanged into the
	 * last byte of Current Time.
	 */
	public static final byte ADJUST_REASON_NONE = 0x00;
	public static final byte ADJUST_REASON_MANUAL_TIME_UPDATE = 0x01;
	public static final byte ADJUST_REASON_CHANGE_OF_TIMEZONE = 0x04;
	public static final byte ADJUST_REASON_DAYLIGHT_SAVINGS_TIME = 0x08;

	/**
	 * Android用のサービスインスタンス.
	 */
	private final GattClientService mService;

	/**
	 * シンプルなイベントリスナ.
	 */
	private final List<IRemoteCasioCurrentTimeServiceListener> mListeners = new CopyOnWriteArrayList<IRemoteCasioCurrentTimeServiceListener>();

	/**
	 * Used to read the home-time city and to decide whether the last adjustment time is stored
	 * after a write.
	 */
	private final ConnectWatchClient mConnectWatchClient;

	/**
	 * リモートのCurrent Time Service用のリスナ.
	 *
	 */
	public interface IRemoteCasioCurrentTimeServiceListener {
		/**
		 * Current Time書き込みレスポンスを受信した.<br>
		 *
		 * @param aStatus
		 *            ステータス
		 * @param hasWrite
		 *            書き込みを行ったかどうか
		 */
		void onWriteCurrentTime(int aStatus, boolean hasWrite);

		/**
		 * Local Time Information書き込みレスポンスを受信した.<br>
		 *
		 * @param aStatus
		 *            ステータス
		 */
		void onWriteLocalTimeInformation(int aStatus);
	}

	/**
	 * コンストラクタ.<br>
	 *
	 * @param aGatt
	 *            BluetoothGattラッパー
	 * @param aDeviceType
	 *            デバイスタイプ
	 * @param aService
	 *            Android用のサービスインスタンス
	 */
	public RemoteCasioCurrentTimeService(final BluetoothGattWrapper aGatt,
            final DeviceType aDeviceType, final GattClientService aService, ConnectWatchClient aConnector) {
		// Registers this object for the Casio Current Time service UUID, so the base class can
		// route callbacks for that service here.
		super(aGatt, aDeviceType, BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE);
		mService = aService;
		mConnectWatchClient = aConnector;
	}

	/**
	 * シンプルなイベントリスナを追加する.<br>
	 *
	 * @param aListener
	 *            シンプルなイベントリスナ
	 */
	public void addListener(final IRemoteCasioCurrentTimeServiceListener aListener) {
		this.mListeners.add(aListener);
	}

	/**
	 * パケットを受信した.<br>
	 *
	 * @param aServiceUuid
	 *            サービスUUID
	 * @param aCharacteristicUuid
	 *            キャラクタリスティックUUID
	 * @param aStatus
	 *            ステータス
	 * @param aValue
	 *            パケット
	 * @return true:受信処理を行った、false:受信内容が自分宛てでないので処理を行わなかった。
	 */
	@Override
	public boolean onCharacteristicWrite(final BleConstants.GattUuid aServiceUuid,
			final BleConstants.GattUuid aCharacteristicUuid, final int aStatus, final byte[] aValue) {
		// Only the two characteristics of this service are consumed; any other service or
		// characteristic returns false so another handler can take it.
		if (aServiceUuid == BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE
				&& aCharacteristicUuid == BleConstants.GattUuid.LOCAL_TIME_INFORMATION) {
			notifyOnWriteLocalTimeInformation(aStatus);
			return true;
		} else if (aServiceUuid == BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE
				&& aCharacteristicUuid == BleConstants.GattUuid.CURRENT_TIME) {
			// A write callback means the write really went out, so hasWrite is true whatever the
			// status.
			notifyOnWriteCurrentTime(aStatus, true);
			return true;
		}
		return false;
	}

	/**
	 * シンプルなイベントリスナを削除する.<br>
	 *
	 * @param aListener
	 *            シンプルなイベントリスナ
	 */
	public void removeListener(final IRemoteCasioCurrentTimeServiceListener aListener) {
		this.mListeners.remove(aListener);
	}

	/**
	 * Local Time Informationに日時の情報を書き込む.<br>
	 */
	public void writeLocalTimeInformation() {
		// Building the value also stores the offsets in WatchInfo as a side effect, even when the
		// write below fails.
		byte[] value = createLocalTimeInformationValue();
		boolean result = writeCharacteristic(BleConstants.GattUuid.LOCAL_TIME_INFORMATION, value,
				2);
		Log.d(Tag.BLUETOOTH, "writeLocalTimeInformation() success=" + result);
		// When the write cannot even be started, listeners get status 6 at once instead of waiting
		// for a callback.
		if (!result) {
			notifyOnWriteLocalTimeInformation(6);
		}
	}

	/**
	 * Local Time Informationの値をクライアントのタイムゾーンから作成する.<br>
	 *
	 * @return Local Time Informationの値
	 */
	private byte[] createLocalTimeInformationValue() {

	    // The offsets come from one of two sources. If the home city is the unsupported code, the
	    // OS time zone is selected and no test location is set, they are taken from the phone's
	    // calendar. Otherwise they are taken from the city's own time-zone data.
	    DeviceType aDeviceType = getDeviceType();

	    TimeCorrectInfo timeInfo = TimeCorrectInfo.getInstance();

        // A null from the connector means no city is held there, so the city is derived from the
        // service and device type instead.
        DSTCityInfo cityInfo = CityReaderWriter.getHTCity(mConnectWatchClient);
        CityInfo selectCity;
        if (cityInfo == null) {
            selectCity = DstWatchStateValuesCreator.getHTCityInfo(mService, aDeviceType);
        } else {
            selectCity = cityInfo.getCityInfo();
        }

        boolean cityInfoByOsTimezone = timeInfo.isCityInfoByOsTimezone();
        boolean isUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(mService);

        final int watchOffset;
        final int watchDstOffset;
        // 65533: 未対応都市
	    if (selectCity.getCityNo() == 65533 && cityInfoByOsTimezone && !isUseTestLocation) {
	        Calendar cal = timeInfo.currentCalendar();
	        // The write delay from getCurrentTimeWriteDiff is added first, so DST_OFFSET is read
	        // for the moment the watch will hold the time.
	        cal.add(Calendar.MILLISECOND, getCurrentTimeWriteDiff());

            // Calendar gives offsets in milliseconds; they are turned into whole minutes to match
            // the city-based branch.
            watchOffset = (int)TimeUnit.MILLISECONDS.toMinutes(cal.get(Calendar.ZONE_OFFSET));
            watchDstOffset = (int)TimeUnit.MILLISECONDS.toMinutes(cal.get(Calendar.DST_OFFSET));
	    } else {
	        watchOffset = selectCity.getTimeZone(aDeviceType);
	        // Daylight saving is checked at the shifted time; outside summer time the DST offset
	        // is zero.
	        if (selectCity.isSummerTime(timeInfo.currentTimeMillis() + getCurrentTimeWriteDiff(), aDeviceType)) {
	            watchDstOffset = selectCity.getDstDiff(aDeviceType);
	        } else {
	            watchDstOffset = 0;
	        }
	    }
		// For a +540-minute zone with 60 minutes of DST the bytes are 36 and 4.
		byte[] value = new byte[] {
				(byte)(watchOffset / LTI_DEVISION_NUMBER),
				(byte)(watchDstOffset / LTI_DEVISION_NUMBER)
		};

		BluetoothDevice deivce = getDevice();
		// The provider tag follows only the OS-time-zone flag, not which branch set the offsets.
		mService.getWatchInfo(deivce).setCtsLtiDataOnConnect(watchOffset, watchDstOffset,
				cityInfoByOsTimezone ? TzProvider.DEVICE : TzProvider.TZ_LIB);

		return value;
	}

	/**
	 * Current Timeに日時の情報を書き込む.<br>
	 *
	 * @param aAdjustReason
	 *            書き込む原因
	 * @param writeTimeout
	 *            書き込みタイムアウト
	 */
	public void writeCurrentTime(final byte aAdjustReason, final int writeTimeout) {
	    // Shorthand for AUTO, with the home-time DST state given as false.
	    writeCurrentTime(aAdjustReason, writeTimeout, CurrentTimeType.AUTO, false);
	}

	public void writeCurrentTime(final byte aAdjustReason, final int writeTimeout,
	        CurrentTimeType dst_type, boolean isHTDstOn) {

	    /*
	     * DST状態が変化した場合はエラーとして書き込みを行わない.
	     */
		CurrentTimeValue value = createCurrentTimeValue(aAdjustReason, dst_type, isHTDstOn);
		// A state-change result holds no bytes. Listeners get status 4097 with hasWrite false,
		// which the log labels as needing a reconnect, and nothing is written.
		if (CurrentTimeValue.isDstWatchStateChanged(value)) {
		    Log.w(Tag.BLUETOOTH, "WAC-11630 writeCurrentTime() => STATUS_ERR_NEED_RECONNECT");
		    notifyOnWriteCurrentTime(4097, false);
		    return;
		}
		// Unlike Local Time Information, the timeout here comes from the caller.
		boolean result = writeCharacteristic(BleConstants.GattUuid.CURRENT_TIME, CurrentTimeValue.getValue(value),
			writeTimeout, (byte) 9);
		Log.d(Tag.BLUETOOTH, "writeCurrentTime() success=" + result + ", dst_type=" + dst_type);
		// Watch info and statistics are only updated once the write has been started without
		// failure.
		if (!result) {
			notifyOnWriteCurrentTime(6, false);
		} else {
		    // Stores the values of current time and set time count.
		    updateWatchInfoOnWriteCurrentTime();
		}
	}

	/**
	 * Pattern used only to log the time being written.
	 */
	private static final CharSequence FORMAT = "yyyy年MM月dd日 E曜日 HH:mm z";

	/**
	 * Returns either a packet to write or a marker that the watch's DST state no longer matches.
	 * The marker is returned when a forced reconnect was requested, or when the requested DST
	 * state differs from the home-time DST state passed in, on device types that track both.
	 */
	private CurrentTimeValue createCurrentTimeValue(final byte aAdjustReason,
	        CurrentTimeType aType, boolean aHtDstStateAtDstWatchState) {

	    DeviceType deviceType = getDeviceType();

	    boolean isAlsoHTDSTWatchStateChanged = deviceType.isHTDSTWatchStateAndDSTSettingWatch();
        Log.d(Tag.BLUETOOTH, "WAC-11630 RemoteCasioCurrentTimeService.createCurrentTimeValue()"
                + " aAdjustReason=" + CasioLibUtil.toHexString(aAdjustReason)
                + ", " + "aType=" + aType
                + ", " + "aHtDstStateAtDstWatchState=" + aHtDstStateAtDstWatchState 
                + ", " + "deviceType.isHTDSTWatchStateAndDSTSettingWatch()=" + isAlsoHTDSTWatchStateChanged
                + ", " + "CasioLibPrefs.isForceReconnectByDSTSetting(mService)=" + CasioLibPrefs.isForceReconnectByDSTSetting(mService));
        // The force-reconnect flag is cleared before returning, so only the first write after it
        // is set is refused.
        if (isAlsoHTDSTWatchStateChanged && CasioLibPrefs.isForceReconnectByDSTSetting(mService)) {
            // DST設定による再接続が要求されている → 再接続が必要。
            CasioLibPrefs.clearForceReconnectByDSTSetting(mService);
            return CurrentTimeValue.newDstWatchStateChangedValue();
        }

        TimeCorrectInfo timeInfo = TimeCorrectInfo.getInstance();

        DSTCityInfo cityInfo = CityReaderWriter.getHTCity(mConnectWatchClient);
        CityInfo selectCity;
        if (cityInfo == null) {
            selectCity = DstWatchStateValuesCreator.getHTCityInfo(mService, deviceType);
        } else {
            selectCity = cityInfo.getCityInfo();
        }

        boolean cityInfoByOsTimezone = timeInfo.isCityInfoByOsTimezone();
        boolean isUseTestLocation = CasioLibPrefs.isUseTestLocationForHTCity(mService);

		// Starts from the corrected current time and is then moved into the watch's local time by
		// one of the branches below.
		Calendar timeCal = timeInfo.currentCalendar();
		// 65533: 未対応都市. 端末のタイムゾーンの夏時間状態で判断する
		if (selectCity.getCityNo() == 65533 && cityInfoByOsTimezone && !isUseTestLocation){
		    timeCal.add(Calendar.MILLISECOND, getCurrentTimeWriteDiff());
		    int diffed = timeCal.get(Calendar.DST_OFFSET);
		    Log.d(Tag.BLUETOOTH, "WAC-11630 RemoteCasioCurrentTimeService.createCurrentTimeValue() CITY_NO_UNSUPPORT offset=" + diffed);

		    // Only a requested DST change that disagrees with the phone's current state moves the
		    // time. AUTO, or a request that matches, leaves the phone time as it is.
		    if (diffed == 0 && aType == CurrentTimeType.DST_ON) {
		    	// ST => Daylight
		    	if (isAlsoHTDSTWatchStateChanged && !aHtDstStateAtDstWatchState) {
		    	    return CurrentTimeValue.newDstWatchStateChangedValue();
		    	}
		    	// Forcing DST on adds the city's DST difference in minutes, for example 60 minutes
		    	// shifts 10:00 to 11:00.
		    	timeCal.setTimeInMillis(timeCal.getTimeInMillis() + TimeUnit.MINUTES.toMillis(
		    	        selectCity.getDstDiff(deviceType)));

		    } else if (diffed != 0 && aType == CurrentTimeType.DST_OFF) {
		    	// Daylight => ST
		    	if (isAlsoHTDSTWatchStateChanged && aHtDstStateAtDstWatchState) {
		    	       return CurrentTimeValue.newDstWatchStateChangedValue();
		    	}
		    	// Forcing DST off removes the phone's current DST offset, which is already in
		    	// milliseconds.
		    	timeCal.setTimeInMillis(timeCal.getTimeInMillis() - diffed);
		    }
		} else {
            // The city's zone string selects a GMT-based zone, so fields are read in the city's
            // standard time and DST is added by hand below.
            timeCal.setTimeZone(TimeCorrectInfo
                    .getCommonTimeZoneGMT(selectCity.getTimeZoneString(deviceType)));
            // DST_ON forces summer time, DST_OFF never uses it, and AUTO asks the city whether
            // summer time applies at the shifted time.
            final boolean summerTime = aType == CurrentTimeType.DST_ON
                    || (aType == CurrentTimeType.AUTO
                    && selectCity.isSummerTime(timeInfo.currentTimeMillis() + getCurrentTimeWriteDiff(), deviceType));

            // On devices that track the home-time DST state, a mismatch between the computed and
            // the reported state stops the write.
            if (isAlsoHTDSTWatchStateChanged && summerTime != aHtDstStateAtDstWatchState) {
                return CurrentTimeValue.newDstWatchStateChangedValue();
            }

            if (summerTime) {
                timeCal.setTimeInMillis(timeCal.getTimeInMillis() + TimeUnit.MINUTES.toMillis(
                        selectCity.getDstDiff(deviceType)));
            }

            // In this branch the write delay is added last, after the DST shift.
            timeCal.add(Calendar.MILLISECOND, getCurrentTimeWriteDiff());
		}

		return CurrentTimeValue.newValue(createCurrentTimeValue(aAdjustReason, timeCal));
	}

	/**
	 * 指定した日時をもとにCurrent Timeの値を生成する.<br>
	 *
	 * @return Current Time値
	 */
	private static byte[] createCurrentTimeValue(final byte adjustReason, final Calendar cal) {

		// Bytes are filled in order and every index up to CT_VALUE_SIZE minus one is written.
		byte[] value = new byte[CT_VALUE_SIZE];

		Log.d(Tag.BLUETOOTH, "createCurrentTimeValue() time=" + DateFormat.format(FORMAT, cal));

		int year = cal.get(Calendar.YEAR);
		value[CT_YEAR_FIRST_INDEX] = (byte)((year >>> CT_YEAR_FIRST_BIT_SHIFT) & CT_YEAR_BIT_MASK);
		value[CT_YEAR_SECOND_INDEX] = (byte)((year >>> CT_YEAR_SECOND_BIT_SHIFT) & CT_YEAR_BIT_MASK);

		// Calendar months start at 0, so January is sent as 1.
		value[CT_MONTH_INDEX] = (byte)(cal.get(Calendar.MONTH) + 1);
		value[CT_DAY_INDEX] = (byte)(cal.get(Calendar.DATE));
		value[CT_HOURS_INDEX] = (byte)(cal.get(Calendar.HOUR_OF_DAY));
		value[CT_MINUTES_INDEX] = (byte)(cal.get(Calendar.MINUTE));
		value[CT_SECONDS_INDEX] = (byte)(cal.get(Calendar.SECOND));

		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_MONDAY;
			break;
		case Calendar.TUESDAY:
			value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_TUESDAY;
			break;
		case Calendar.WEDNESDAY:
			value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_WEDNESDAY;
			break;
		case Calendar.THURSDAY:
			value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_THURSDAY;
			break;
		case Calendar.FRIDAY:
			value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_FRIDAY;
			break;
		case Calendar.SATURDAY:
			value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_SATURDAY;
			break;
		case Calendar.SUNDAY:
			value[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_SUNDAY;
			break;
		// Not reached for the seven Calendar day constants; an unknown value is sent as 0.
		default:
		    value[CT_DAY_OF_WEEK_INDEX] = 0;
		    break;
		}

		// 1/256秒単位の端数
		int milliseconds = (int) (TimeUnit.MILLISECONDS.toSeconds(
				cal.get(Calendar.MILLISECOND) * CT_FRACTIONS_DEVISION_NUMBER));
		// The fraction is milliseconds × 256 / 1000, truncated: 500 ms gives 128 and 999 ms gives
		// 255, so it always fits in a byte.
		value[CT_FRACTIONS_INDEX] = (byte)(milliseconds);
		value[CT_ADJUST_REASON_INDEX] = adjustReason;

		return value;
	}

	/**
	 * Returns a fixed 301 milliseconds for device types that need a current-time difference, and 0
	 * otherwise. Both value builders add it to the time they encode.
	 */
	private int getCurrentTimeWriteDiff() {
        int result = 0;
        DeviceType type = getDeviceType();
        if(type.isNeedCurrentTimeDiff()) {
            result = 301;
        }

        Log.d(Tag.BLUETOOTH, "getCurrentTimeWriteDiff() ret=" + result);
        return result;
    }

	/**
	 * Current Time Serviceのリモートイベントリスナにイベントを通知する.<br>
	 *
	 * @param aStatus
	 *            ステータス
	 */
	private void notifyOnWriteCurrentTime(final int aStatus, final boolean hasWrite) {
		// The snapshot means a listener added or removed during a callback does not change this
		// round of calls.
		final List<IRemoteCasioCurrentTimeServiceListener> listeners = new ArrayList<IRemoteCasioCurrentTimeServiceListener>(
						this.mListeners);
		for (IRemoteCasioCurrentTimeServiceListener listener : listeners) {
			listener.onWriteCurrentTime(aStatus, hasWrite);
		}
	}

	/**
	 * Current Time Serviceのリモートイベントリスナにイベントを通知する.<br>
	 *
	 * @param aStatus
	 *            ステータス
	 */
	private void notifyOnWriteLocalTimeInformation(final int aStatus) {
		final List<IRemoteCasioCurrentTimeServiceListener> listeners = new ArrayList<IRemoteCasioCurrentTimeServiceListener>(this.mListeners);
		for (IRemoteCasioCurrentTimeServiceListener listener : listeners) {
			listener.onWriteLocalTimeInformation(aStatus);
		}
	}
	/**
	 * Saves the latest set time. For part-time-link always-connect devices, the auto-connect
	 * history entry's time is used as the last adjustment time. The WatchInfo is then pushed back
	 * to the service.
	 */
	private void updateWatchInfoOnWriteCurrentTime() {
        final WatchInfo watchInfo = mService.getWatchInfo(getDevice());
        long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
        watchInfo.setTime(WatchInfo.TimeDataType.SET_TIME_LATEST, currentTimeMillis);

        DeviceType deviceType = watchInfo.getDeviceType();
        long latesttime = currentTimeMillis;
        if (deviceType.isPartTimeLinkAndAlwaysConnect()) {
            latesttime = watchInfo.addAutoConnectHistory();
        }

        mService.updateWatchInfo(watchInfo);
        // The last adjustment time is not stored for an automatic part-time-link time connection,
        // but the set-time count below still is.
        if(!mConnectWatchClient.isAutoTimeConnectionForPartTimeLink()) {
            CasioLib.getInstance().getDBHelper().insertOrUpdateLastAdjustmentTimeMillisecond(watchInfo, latesttime);
        }
        List<StatusInfo> statuses = new ArrayList<StatusInfo>(1);

        StatusInfo todayWatchStatus = StatusInfo.getTodayWatchStatus(watchInfo.getDevice());
        // Each successful write adds exactly one to today's set-time count.
        todayWatchStatus.addSetTimeCount(1);
        statuses.add(todayWatchStatus);

        CasioLib.getInstance().getDBHelper()
            .insertOrUpdateWatchStatusList(watchInfo.getDevice(), statuses);
	}

	// Helper class.
	public static final class CurrentTimeValue {
	    /**
	     * True marks a value that must not be written; its byte array is then null.
	     */
	    public static boolean isDstWatchStateChanged(CurrentTimeValue value) {
	        return value.mIsHTDSTWatchStateAndDSTSettingWatch;
	    }

	    public static byte[] getValue(CurrentTimeValue value) {
	        return value.mValue;
	    }

	    /**
	     * Marker result with no payload, used whenever the DST state check fails.
	     */
	    public static CurrentTimeValue newDstWatchStateChangedValue() {
	        return new CurrentTimeValue(null, true);
	    }

	    public static CurrentTimeValue newValue(byte[] value) {
	        return new CurrentTimeValue(value, false);
	    }

	    private final byte[] mValue;
        private final boolean mIsHTDSTWatchStateAndDSTSettingWatch;

        private CurrentTimeValue(byte[] value, boolean isHTDSTWatchStateAndDSTSettingWatch) {
            mValue = value;
            mIsHTDSTWatchStateAndDSTSettingWatch = isHTDSTWatchStateAndDSTSettingWatch;
        }
	}

	/**
	 * AUTO lets the city's rules decide daylight saving; DST_ON and DST_OFF force it.
	 */
	public static enum CurrentTimeType {
	    AUTO,
	    DST_ON,
	    DST_OFF;
	}
}
