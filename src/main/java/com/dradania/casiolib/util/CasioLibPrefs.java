package com.dradania.casiolib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.CountryJudgmentServer;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log.Tag;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * A class that stores the settings of the library.<br>
 * The settings are stored via {@link SharedPreferences}.
 */
public final class CasioLibPrefs {
	/** key of first time boot date */
	private static final String KEY_FIRST_TIME_BOOT_DATE = "first_time_boot_date";

    /** key of app version for checking whether the app version name is changed from the last launch. */
    private static final String KEY_APP_VERSION = "app_version";

    /** key of build version for checking whether the build version is changed from the last launch. */
    private static final String KEY_BUILD_VERSION = "build_version";

    /** key of the app info app id. */
    private static final String KEY_APP_INFO_APP_ID = "app_info_app_id";

    /** the default value of build version. */
    private static final int BUILD_VERSION_DEFAULT = 0;

    /** the key of FOREGROUND_SERVICE_STOPPED_FROM_USER. */
    private static final String KEY_FOREGROUND_SERVICE_STOPPED_FROM_USER = "foreground_service_stopped_from_user";

	/** key of stopwatch unit */
	private static final String KEY_STOPWATCH_UNIT = "stopwatch_unit";

	/** key of incoming call alert notification */
	private static final String KEY_INCOMING_CALL_ALERT_NOTIFICATION = "incoming_call_alert_notification";

	/** key of incoming mail alert notification */
	private static final String KEY_INCOMING_MAIL_ALERT_NOTIFICATION = "incoming_mail_alert_notification";

	/** key of filtering by contacts for incoming mail alert notification */
	private static final String KEY_MAIL_FILTERING_CONTACTS = "mail_filtering_contacts";

	/** key of calendar notification */
	private static final String KEY_CALENDAR_NOTIFICATION = "calendar_notification";

    /** key of time adjustment status notification */
    private static final String KEY_TIME_ADJUSTMENT_NOTIFICATION_ENABLED = "time_adjustment_status_notification_enabled";

	/** file name */
	private static final String FILE_NAME = "CasioLibPrefs";

	/** key of the use auto connect */
	private static final String KEY_USE_AUTO_CONNECT = "use_auto_connect";

	/** key of the use auto update connect mode */
	private static final String KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE = "enable_auto_update_connect_mode";

	/** key of the scan mode */
	private static final String KEY_SCAN_MODE = "scan_mode";

	/** key of the use auto update scan mode */
	private static final String KEY_ENABLE_AUTO_UPDATE_SCAN_MODE = "enable_auto_update_scan_mode";

    /** SharedPreferences key of navigation name */
    public static final String KEY_APP_CONTROL_NAME = "app_control_name";

	/**
	 * getScanMode returns 0, not this value, when no scan mode is stored, so this value applies
	 * only if a caller writes it with setScanMode.
	 */
	public static final int SCAN_MODE_LEGACY = -2;

    /** UTC + 01:00 (milliseconds) */
    public static final int UTC_0100_MS = 1 * 60 * 60 * 1000;

    /** UTC + 04:00 (milliseconds) */
    public static final int UTC_0400_MS = 4 * 60 * 60 * 1000;

    /** Key for setting the mail interval. */
    public static final String KEY_MAIL_INTERVAL = "mail_interval";

    /** Key for clearing the app pairing. */
    private static final String KEY_CLEAR_APP_PAIRING = "clear_app_pairing";

    /** Key for clearing the OS pairing. */
    private static final String KEY_CLEAR_OS_PAIRING = "clear_os_pairing";

    /** Key that determines if multiple connections are restricted. */
    private static final String KEY_RESTRICT_MULTI_CONNECTION = "restrict_multi_connection";

    /** Key of the set of OS paired devices. */
    private static final String KEY_OS_PAIRING_DEVICE_SET = "os_pairing_device_set";

    private static final String KEY_AIR_DATA_USE_AWS = "air_data_use_AWS";

    private static final String KEY_AIR_DATA_FAKE_VERSION = "air_data_fake_version";

    public static int getAirDataFakeVersion(Context aContext, DeviceType aDeviceType, AirData.FakeType aFakeAirData) {
        // Returns -1 when no version is stored or after a reset.
        return getSharedPreferences(aContext).getInt(getAirDataFakeVersionKey(aDeviceType, aFakeAirData), -1);
    }

    private static String getAirDataFakeVersionKey(DeviceType aDeviceType, AirData.FakeType aFakeAirData) {
        // The key is "air_data_fake_version_", the fake type, "_" and the device type, each in its
        // string form. It never collides with the key from getAirDataFakeVersionKey(FakeType),
        // which has no device part.
        return KEY_AIR_DATA_FAKE_VERSION + "_" + aFakeAirData + "_" + aDeviceType;
    }

    public static void resetAirDataFakeVersion(Context aContext, DeviceType aDeviceType, AirData.FakeType aFakeAirData) {
        Log.d(Tag.FILE, "setAirDataFakeVersion deviceType=" + aDeviceType + " fakeAirData=" + aFakeAirData);

        SharedPreferences.Editor editor = getEditor(aContext);
        // Removing the key, rather than writing -1, makes the getter fall back to -1 while leaving
        // no entry in the file.
        editor.remove(getAirDataFakeVersionKey(aDeviceType, aFakeAirData));
        editor.commit();
    }

    public static void setAirDataFakeVersion(Context aContext, DeviceType aDeviceType, AirData.FakeType aFakeAirData, int aVersion) {
        Log.d(Tag.FILE, "setAirDataFakeVersion deviceType=" + aDeviceType + " fakeAirData=" + aFakeAirData + " version=" + aVersion);

        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(getAirDataFakeVersionKey(aDeviceType, aFakeAirData), aVersion);
        editor.commit();
    }

    public static int getAirDataFakeVersion(Context aContext, AirData.FakeType aFakeAirData) {
        // -1 means unset, the same convention as the per-device variant.
        return getSharedPreferences(aContext).getInt(getAirDataFakeVersionKey(aFakeAirData), -1);
    }

    private static String getAirDataFakeVersionKey(AirData.FakeType aFakeAirData) {
        // The key holds only the fake type, so this value and the per-device values for the same
        // type are stored independently. Resetting one does not reset the other.
        return KEY_AIR_DATA_FAKE_VERSION + "_" + aFakeAirData;
    }

    public static void resetAirDataFakeVersion(Context aContext, AirData.FakeType aFakeAirData) {
        Log.d(Tag.FILE, "setAirDataFakeVersion fakeAirData=" + aFakeAirData);

        SharedPreferences.Editor editor = getEditor(aContext);
        // Only the device-independent key is removed. Per-device keys for this type stay.
        editor.remove(getAirDataFakeVersionKey(aFakeAirData));
        editor.commit();
    }

    public static void setAirDataFakeVersion(Context aContext, AirData.FakeType aFakeAirData, int aVersion) {
        Log.d(Tag.FILE, "setAirDataFakeVersion fakeAirData=" + aFakeAirData + " version=" + aVersion);

        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(getAirDataFakeVersionKey(aFakeAirData), aVersion);
        editor.commit();
    }

    private static final String KEY_AIR_DATA_USE_TEST_SERVER = "air_data_use_test_server";

    private static final String KEY_AIR_DATA_SERVER_ACCESS_TIME = "air_data_server_access_time";

    private static final String KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT = "air_data_server_access_failed_count";

    private static final String KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME = "air_data_server_last_access_time";

    private static final String KEY_AIR_DATA_SERVER_NEXT_ACCESS_TIME = "air_data_server_next_access_time";

    private static final String KEY_AIR_DATA_AUTO_DOWNLOAD_ENABLED = "air_data_auto_download_enabled";

    private static final String KEY_AIR_DATA_USE_SAME_INTERVAL_AS_GENERAL = "air_data_use_same_interval_as_general";

    private static final int AIR_DATA_WRITE_CONVOY_DATA_INTERVAL_DEFAULT_GENERAL = 20;
    private static final int AIR_DATA_WRITE_CONVOY_DATA_INTERVAL_DEFAULT_STM = 130;
    private static final String KEY_AIR_DATA_WRITE_CONVOY_DATA_INTERVAL = "air_data_write_convoy_data_interval";
    private static final String KEY_AIR_DATA_SLEEP_AFTER_CRC_INTERVAL = "air_data_sleep_after_crc_interval";

    /**
     * The constant names are built into stored keys through toString(), so renaming a constant
     * orphans values already saved under the old name.
     */
    public enum AirDataIntervalTarget {
        General,
        SOTB,
        STM
    }
    /**
     * Passed to the interval getters and setters but never used in a key, so the two states cannot
     * hold different values.
     */
    public enum AirDataIntervalAppState {
        Foreground, Background
    }

    /**
     * Acquire the key of the data conversion parameters according to the target.
     * @param aTarget aTarget
     * @param dummy not used for the key
     * @return the key of the data conversion parameters according to the target.
     */
    private static String getAirDataSleepAfterCrcIntervalKey(AirDataIntervalTarget aTarget, AirDataIntervalAppState dummy) {
        // dummy is deliberately left out of the key, so Foreground and Background share one stored
        // value per target. With target STM the key is "air_data_sleep_after_crc_interval_STM".
        return String.join("_", KEY_AIR_DATA_SLEEP_AFTER_CRC_INTERVAL, aTarget.toString());
    }

    /**
     * Acquire the key of the "same interval as general" flag according to the target.
     * @param aTarget aTarget
     * @return the key of the "same interval as general" flag according to the target.
     */
    private static String getAirDataUseSameIntervalAsGeneralKey(AirDataIntervalTarget aTarget) {
        // Example: target SOTB gives "air_data_use_same_interval_as_general_SOTB".
        return String.join("_", KEY_AIR_DATA_USE_SAME_INTERVAL_AS_GENERAL, aTarget.toString());
    }

    /**
     * Acquire the saved conversion parameters according to the target.
     * @param aContext   aContext
     * @param aTarget    aTarget
     * @return conversion parameters
     */
    public static int getAirDataSleepAfterCrcInterval(Context aContext, AirDataIntervalTarget aTarget, AirDataIntervalAppState dummy) {
        // With nothing stored the result is 0 for every target.
        int defaultValue = 0;
        return getSharedPreferences(aContext).getInt(getAirDataSleepAfterCrcIntervalKey(aTarget, dummy), defaultValue);
    }

    /**
     * Save the conversion parameters.
     * @param aContext    aContext
     * @param aTarget     target
     * @param aInterval   conversion parameters
     */
    public static void setAirDataSleepAfterCrcInterval(Context aContext, AirDataIntervalTarget aTarget, AirDataIntervalAppState dummy, int aInterval) {
        Log.d(Tag.FILE, "setAirDataSleepAfterCrcInterval aTarget=" + aTarget+ ", aState=" + dummy+ ", interval=" + aInterval);

        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(getAirDataSleepAfterCrcIntervalKey(aTarget, dummy), aInterval);
        editor.commit();
    }


    /**
     * Acquires the key of the write interval for each logging group according to the target.
     * @param aTarget aTarget
     * @param dummy not used for the key
     * @return the key of the write interval for each logging group according to the target.
     */
    private static String getAirDataWriteConvoyDataIntervalKey(AirDataIntervalTarget aTarget, AirDataIntervalAppState dummy) {
        // As with the sleep key, the app state does not take part. Target General gives the key
        // "air_data_write_convoy_data_interval_General".
        return String.join("_", KEY_AIR_DATA_WRITE_CONVOY_DATA_INTERVAL, aTarget.toString());
    }

    /**
     * Acquire the interval stored for each logging group according to the target.
     * @param aContext   aContext
     * @param aTarget    aTarget
     * @return the interval stored for each logging group according to the target.
     */
    public static int getAirDataWriteConvoyDataInterval(Context aContext, AirDataIntervalTarget aTarget, AirDataIntervalAppState dummy) {
        // Unset values default to 20 for General and SOTB and to 130 for STM.
        int defaultValue = AIR_DATA_WRITE_CONVOY_DATA_INTERVAL_DEFAULT_GENERAL;
        if(aTarget == AirDataIntervalTarget.STM) {
            defaultValue = AIR_DATA_WRITE_CONVOY_DATA_INTERVAL_DEFAULT_STM;
        }
        // Reading with Background returns whatever was last written with Foreground, and the
        // reverse, because both map to one key.
        return getSharedPreferences(aContext).getInt(getAirDataWriteConvoyDataIntervalKey(aTarget, dummy), defaultValue);
    }

    /**
     * Save the interval for each logging group according to the target.
     * @param aContext    aContext
     * @param aTarget     target
     * @param aInterval   interval
     */
    public static void setAirDataWriteConvoyDataInterval(Context aContext, AirDataIntervalTarget aTarget, AirDataIntervalAppState dummy, int aInterval) {
        Log.d(Tag.FILE, "setAirDataWriteConvoyDataInterval aTarget=" + aTarget+ ", aState=" + dummy+ ", interval=" + aInterval);

        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(getAirDataWriteConvoyDataIntervalKey(aTarget, dummy), aInterval);
        editor.commit();
    }


    public static void setAirDataUseSameIntervalAsGeneral(Context aContext, AirDataIntervalTarget aTarget, boolean aValue) {
        Log.d(Tag.FILE, "setAirDataUseSameIntervalAsGeneral aTarget=" + aTarget+ ", aValue=" + aValue);

        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(getAirDataUseSameIntervalAsGeneralKey(aTarget), aValue);
        editor.commit();
    }

    public static boolean isAirDataUseSameIntervalAsGeneral(Context aContext, AirDataIntervalTarget aTarget) {
        // With nothing stored, no target follows the General interval.
        boolean defaultValue = false;
        return getSharedPreferences(aContext).getBoolean(getAirDataUseSameIntervalAsGeneralKey(aTarget), defaultValue);
    }


    private static final String KEY_CEP_DATA_AUTO_DOWNLOAD_ENABLED = "cep_data_auto_download_enabled";

    private static final String KEY_CEP_DATA_SERVER_ACCESS_TIME = "cep_data_server_access_time";

    private static final String KEY_CEP_DATA_SERVER_LAST_ACCESS_TIME = "cep_data_server_last_access_time";

    private static final String KEY_CEP_DATA_EXPIRATION_TIME = "cep_data_expiration_time";

    private static final String KEY_LLE_DATA_AUTO_DOWNLOAD_ENABLED = "lle_data_auto_download_enabled";

    private static final String KEY_LLE_DATA_SERVER_ACCESS_TIME = "lle_data_server_access_time";

    private static final String KEY_LLE_DATA_SERVER_LAST_ACCESS_TIME = "lle_data_server_last_access_time";

    private static final String KEY_LLE_DATA_EXPIRATION_TIME = "lle_data_expiration_time";

    private static final String KEY_LIFELOG_LAST_END_TRANSACTION_TIME_PREFIX = "lifelog_last_end_transaction_time_";

    private static final String KEY_LLE_DATA_TRANSFER_TIME_PREFIX = "lle_data_transfer_time";

    private static final String KEY_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE_PREFIX = "location_and_height_use_auto_correct_altitude_";

    private static final String KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY = "location_and_height_horizontal_accuracy";

    private static final String KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY = "location_and_height_vertical_accuracy";

    private static final String KEY_LOCATION_AND_HEIGHT_POWER_REQUIREMENT = "location_and_height_power_requirement";

    private static final String KEY_LOCATION_AND_HEIGHT_ALTITUDE_REQUIRED = "location_and_height_altitude_required";

    private static final String KEY_LOCATION_AND_HEIGHT_COST_ALLOWED = "location_and_height_cost_allowed";

    private static final String KEY_LOCATION_AND_HEIGHT_MINIMUM_TIME = "location_and_height_minimum_time";

    private static final String KEY_LOCATION_AND_HEIGHT_MINIMUM_DISTANCE = "location_and_height_minimum_distance";

    private static final String KEY_LOCATION_AND_HEIGHT_TIME_FILTER = "location_and_height_time_filter";

    private static final String KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY_FILTER = "location_and_height_vertical_accuracy_filter";

    private static final String KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER = "location_and_height_horizontal_accuracy_filter";

    private static final String KEY_LOCATION_AND_HEIGHT_KALMAN_FILTER = "location_and_height_kalman_filter";

    private static final String KEY_LOCATION_AND_HEIGHT_TIMEOUT = "location_and_height_timeout";

    private static final String KEY_LOCATION_AND_HEIGHT_USE_TEST_CORRECT_ALTITUDE = "location_and_height_use_test_correct_altitude";

    private static final String KEY_LOCATION_AND_HEIGHT_TEST_CORRECT_ALTITUDE = "location_and_height_test_correct_altitude";

    private static final String KEY_LOCATION_AND_HEIGHT_USE_TEST_PRESERVATION_LOCATION = "location_and_height_use_test_preservation_location";

    private static final String KEY_LOCATION_AND_HEIGHT_USE_TEST_CALCULATES_LOCATION = "location_and_height_use_test_calculates_location";

    private static final String KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LATITUDE = "location_and_height_test_preservation_location_latitude";

    private static final String KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LONGITUDE = "location_and_height_test_preservation_location_longitude";

    private static final String KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_AZIMUTH = "location_and_height_test_calculates_location_azimuth";

    private static final String KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_DISTANCE = "location_and_height_test_calculates_location_distance";

    private static final String KEY_LOCATION_BACKGROUND_LOCATION_LOG_ENABLED_PREFIX = "location_background_location_log_enabled_";

    private static final String KEY_WATCH_DATA_LOG_AUTO_TRANSMIT_ENABLED = "watch_data_log_auto_transmit_enabled";

    private static final String KEY_SCHEDULE_TIMER_LOG_MODE = "schedule_timer_log_mode";

    private static final String KEY_SCHEDULE_TIMER_SAVE_DOZE_LOG = "schedule_timer_save_doze_log";

    private static final String KEY_SCHEDULE_TIMER_ACCOUNT_NAME_SET = "schedule_timer_account_name_set";

    private static final String KEY_SCHEDULE_TIMER_USE_ALL_ACCOUNTS = "schedule_timer_use_all_accounts";

    private static final String KEY_WATCH_DATA_TRANSMIT_DEBUG_MODE_PREFIX = "watch_data_transmit_debug_mode_";

    private static final String KEY_PHONE_FINDER_SOUND_NAME = "phone_finder_sound_name";

    private static final String KEY_PHONE_FINDER_VOLUME = "phone_finder_volume";

    private static final String KEY_SYNCHRONOUS_BUZZER_ENABLED_PREFIX = "synchronous_buzzer_enabled_";

    private static final String KEY_SYNCHRONOUS_BUZZER_SOUND_NAME_PREFIX = "synchronous_buzzer_sound_name_";

    private static final String KEY_SYNCHRONOUS_BUZZER_VOLUME_PREFIX = "synchronous_buzzer_volume_";

    private static final String KEY_USE_TEST_COUNTRY_CODE = "key_use_test_country_code";

    private static final String KEY_TEST_COUNTRY_CODE = "key_test_country_code";

    private static final String KEY_USE_TEST_LOCATION_FOR_HT_CITY = "use_test_location_for_ht_city";

    private static final String KEY_LATITUDE_FOR_HT_LOCATION_AND_RADIO_INFORMATION = "latitude_for_ht_location_and_radio_information";

    private static final String KEY_LONGITUDE_FOR_HT_LOCATION_AND_RADIO_INFORMATION = "longitude_for_ht_location_and_radio_information";

    private static final String KEY_TIMESTAMP_FOR_HT_LOCATION_AND_RADIO_INFORMATION = "timestamp_for_ht_location_and_radio_information";

    private static final String KEY_TEST_LATITUDE_FOR_HT_CITY = "test_latitude_for_ht_city";

    private static final String KEY_TEST_LONGITUDE_FOR_HT_CITY = "test_longitude_for_ht_city";

    /** Key of the flag for the location demo run. */
    private static final String KEY_RUN_LOCATION_DEMO = "run_location_demo";

    /** It is used as a power requirement (PowerRequirement * Criteria) to get the location.
     * it also changes the frequency of location updates.<br>
     * Note that the magnitude relationship of the power requirement is as follows. <br>
     * {@link Criteria#POWER_LOW} < {@link Criteria#POWER_MEDIUM} < {@link Criteria#POWER_HIGH}<br> <br>
     *
     * see also {@link #getLocationAndHeightPowerRequirement(Context)}
     */
    private static final int POWER_HIGH = Criteria.POWER_HIGH;

    /** Expects the location information of accuracy up to (m). <br><br>
     *
     * see also {@link #getLocationAndHeightHorizontalAccuracy(Context)}
     */
    private static final int ACCURACY_HIGH = Criteria.ACCURACY_HIGH;

    /** Key for setting the BLE connection parameter */
    private static final String KEY_CONNECTION_PARAM_COMMAND = "connection_param_command";
    private static final String KEY_CONNECTION_PARAM_USE_COMMAND = "connection_param_use_command";

    /** Key for minimum connection interval setting */
    private static final String KEY_CONNECTION_PARAM_MINIMUM_CONNECTION_INTERVAL = "connection_param_minimum_connection_interval";
    private static final String KEY_CONNECTION_PARAM_USE_MINIMUM_CONNECTION_INTERVAL = "connection_param_use_minimum_connection_interval";

    /** Key for max connection interval setting */
    private static final String KEY_CONNECTION_PARAM_MAX_CONNECTION_INTERVAL = "connection_param_max_connection_interval";
    private static final String KEY_CONNECTION_PARAM_USE_MAX_CONNECTION_INTERVAL = "connection_param_use_max_connection_interval";

    /** Key for connection latency setting */
    private static final String KEY_CONNECTION_PARAM_CONN_LATENCY = "connection_param_conn_latency";
    private static final String KEY_CONNECTION_PARAM_USE_CONN_LATENCY = "connection_param_use_conn_latency";

    /** Key for supervision timeout setting */
    private static final String KEY_CONNECTION_PARAM_SUPERVISION_TIMEOUT = "connection_param_supervision_timeout";
    private static final String KEY_CONNECTION_PARAM_USE_SUPERVISION_TIMEOUT = "connection_param_use_supervision_timeout";

    /** Keys for the advertise parameters */
    private static final String KEY_ADVERTISE_PARAM_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISING_TIME = "advertise_param_advertise_immediately_after_link_loss_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_USE_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISING_TIME = "advertise_param_use_advertise_immediately_after_link_loss_advertising_time";

    private static final String KEY_ADVERTISE_PARAM_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISE_INTERVAL = "advertise_param_advertise_immediately_after_link_loss_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_USE_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISE_INTERVAL = "advertise_param_use_advertise_immediately_after_link_loss_advertise_interval";

    private static final String KEY_ADVERTISE_PARAM_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISING_TIME = "advertise_param_after_sleep_reset_or_key_function_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_USE_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISING_TIME = "advertise_param_use_after_sleep_reset_or_key_function_advertising_time";

    private static final String KEY_ADVERTISE_PARAM_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISE_INTERVAL = "advertise_param_after_sleep_reset_or_key_function_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_USE_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISE_INTERVAL = "advertise_param_use_after_sleep_reset_or_key_function_advertise_interval";

    private static final String KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME = "advertise_param_high_interval_advertisement_after_link_loss_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME = "advertise_param_use_high_interval_advertisement_after_link_loss_advertising_time";

    private static final String KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL = "advertise_param_high_interval_advertisement_after_link_loss_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL = "advertise_param_use_high_interval_advertisement_after_link_loss_advertise_interval";

    private static final String KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE = "advertise_param_high_interval_advertisement_after_link_loss_frequency_to_advertise";
    private static final String KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE = "advertise_param_use_high_interval_advertisement_after_link_loss_frequency_to_advertise";

    private static final String KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME = "advertise_param_low_interval_advertisement_after_link_loss_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME = "advertise_param_use_low_interval_advertisement_after_link_loss_advertising_time";

    private static final String KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL = "advertise_param_low_interval_advertisement_after_link_loss_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL = "advertise_param_use_low_interval_advertisement_after_link_loss_advertise_interval";

    private static final String KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE = "advertise_param_low_interval_advertisement_after_link_loss_frequency_to_advertise";
    private static final String KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE = "advertise_param_use_low_interval_advertisement_after_link_loss_frequency_to_advertise";

    private static final String KEY_ADVERTISE_PARAM_PERIOD_UNTIL_SUSPENSION_OF_AUTO_ADVERTISE = "advertise_param_period_until_suspension_of_auto_advertise";
    private static final String KEY_ADVERTISE_PARAM_USE_PERIOD_UNTIL_SUSPENSION_OF_AUTO_ADVERTISE = "advertise_param_use_period_until_suspension_of_auto_advertise";

    private static final String KEY_ADVERTISE_PARAM_REGULAR_BEACON_ADVERTISEMENT_ADVERTISING_TIME = "advertise_param_regular_beacon_advertisement_advertising_time";
    private static final String KEY_ADVERTISE_PARAM_USE_REGULAR_BEACON_ADVERTISEMENT_ADVERTISING_TIME = "advertise_param_use_regular_beacon_advertisement_advertising_time";

    private static final String KEY_ADVERTISE_PARAM_REGULAR_BEACON_ADVERTISEMENT_ADVERTISE_INTERVAL = "advertise_param_regular_beacon_advertisement_advertise_interval";
    private static final String KEY_ADVERTISE_PARAM_USE_REGULAR_BEACON_ADVERTISEMENT_ADVERTISE_INTERVAL = "advertise_param_use_regular_beacon_advertisement_advertise_interval";

    /** Region of use set by the user. */
    private static final String KEY_USAGE_AREA = "usage_area";

    /**
     * Notification filter. All application filter
     */
    private static final String KEY_NOTIFICATION_FILTER_ALL_APPS_ON = "notification_filter_all_apps_on";

    /**
     * Notification filter. Telephone / SMS filter
     */
    private static final String KEY_NOTIFICATION_FILTER_TELEPHONY_ON = "notification_filter_telephony_on";

    /** Name of application specified by user */
    private static final String KEY_NAME_OF_APPLICATION = "name_of_application";

    /** Setting if sending the AWS area is enabled */
    private static final String KEY_IS_SEND_AWS_AREA = "is_send_aws_area";

    private static final String KEY_NOTIFICATION_WRITE_DATA_INTERVAL = "notification_write_data_interval";

    /**
     * The key is the base key, an underscore and the string form of DeviceType.GBD_H2000. Renaming
     * that constant changes the key and strands any value already stored.
     */
    private static final String KEY_NOTIFICATION_WRITE_DATA_INTERVAL_3515 = KEY_NOTIFICATION_WRITE_DATA_INTERVAL + "_" + DeviceType.GBD_H2000;

    private static final String KEY_RECEIVED_WATCH_DATA_NO_PREFIX = "received_watch_data_no_";

    private static final String KEY_PRIVACY_SETTING_VERSION = "privacy_setting_version";

    private static final String KEY_PRIVACY_SETTING_ANSWERED = "privacy_setting_answered";

    private static final String KEY_PRIVACY_SETTING_OPTION_GOOGLE_ANALYTICS = "privacy_setting_option_google_analytics";

    private static final String KEY_PRIVACY_SETTING_OPTION_ADOBE_ANALYTICS = "privacy_setting_option_adobe_analytics";

    private static final String KEY_PRIVACY_SETTING_MANDATORY = "privacy_setting_mandatory";

    /**
     * The key of forcing a reconnect by the DST setting.
     */
    public static final String KEY_FORCE_RECONNECT_BY_DST_SETTING = "force_reconnect_by_dst_setting";

    private static final String KEY_FORCE_DISABLE_HT_WT_MULTIPLE_MODE = "force_disable_ht_wt_multiple_mode";

    /**
     * The key of starting the foreground service when the app is launched next time.
     */
    @Deprecated
    private static final String KEY_START_FOREGROUND_SERVICE_WHEN_LAUNCH_NEXT_TIME = "start_foreground_service_when_launch_next_time";

    /**
     * The key of Global Time Synchronization's enable setting.
     */
    private static final String KEY_GLOBAL_TIME_SYNC_ENABLED = "global_time_sync_enabled";

    /**
     * The key to set whether Global Time Synchronization should enable the server access for the test.
     */
    private static final String KEY_GLOBAL_TIME_SYNC_TEST_ENABLED = "global_time_sync_test_enabled";

    /**
     * The key of the link loss alert level.
     */
    private static final String KEY_LINK_LOSS_ALERT = "link_loss_alert";

    /**
     * The default link loss alert level
     */
    private static final BleConstants.AlertLevel DEFAULT_LINK_LOSS_ALERT = BleConstants.AlertLevel.MILD_ALERT;

    /**
     * Gets the setting value of Air Data Server Access Failed Count.
     *
     * @param aContext context
     * @return the setting value of Air Data Server Access Failed Count.
     */
    public static int getAirDataServerAccessFailedCount(Context aContext) {
        // Unset reads as 0 failures. The setter stores any int, including negatives.
        int   defaultCount = 0;
        // SharedPreferences:Get from the default key.
        return getSharedPreferences(aContext).getInt(KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT, defaultCount);
    }

    /**
     * Gets the setting value of Air Data Server Access Time.
     *
     * @param aContext context
     * @return the setting value of Air Data Server Access Time.
     */
    public static int getAirDataServerAccessTime(Context aContext) {
        // Uses the one-argument getInt, so unset reads as -1.
        return getInt(aContext, KEY_AIR_DATA_SERVER_ACCESS_TIME);
    }

    /**
     * Gets the setting value of Air Data Server Last Access Time.
     *
     * @param aContext context
     * @return the setting value of Air Data Server Last Access Time
     */
    public static long getAirDataServerLastAccessTime(Context aContext) {
        // -1 means no access has been recorded.
        long defaultCount = -1;
        // SharedPreferences:Get from the default key.
        return getSharedPreferences(aContext).getLong(KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME, defaultCount);
    }

    /**
     * Gets the setting value of Air Data Server Next Access Time.
     *
     * @param aContext context
     * @return the setting value of Air Data Server Next Access Time.
     */
    public static long getAirDataServerNextAccessTime(Context aContext) {
        // -1 means no next access time has been stored.
        long defaultCount = -1;
        // SharedPreferences:Get from the default key.
        return getSharedPreferences(aContext).getLong(KEY_AIR_DATA_SERVER_NEXT_ACCESS_TIME, defaultCount);
    }

    /**
     * Sets the setting value of Air Data Server Access Failed Count.
     *
     * @param aContext context
     * @param aCount Accessed failure count
     */
    public static void setAirDataServerAccessFailedCount(Context aContext, int aCount) {
        Log.d(Tag.FILE, "setAirDataServerAccessFailedCount count=" + aCount);
        putInt(aContext, KEY_AIR_DATA_SERVER_ACCESS_FAILED_COUNT, aCount);
    }

    /**
     * Sets the setting value of Air Data Server Access Time.
     *
     * @param aContext context
     * @param aTime accessed time
     */
    public static void setAirDataServerAccessTime(Context aContext, int aTime) {
        Log.d(Tag.FILE, "setAirDataServerAccessTime time=" + aTime);
        putInt(aContext, KEY_AIR_DATA_SERVER_ACCESS_TIME, aTime);
    }

    /**
     * Sets the setting value of Air Data Server Last Access Time.
     *
     * @param aContext Environment information(Context)
     * @param aTime Last accessed time
     */
    public static void setAirDataServerLastAccessTime(Context aContext, long aTime) {
        Log.d(Tag.FILE, "setAirDataServerLastAccessTime time=" + aTime);
        SharedPreferences.Editor editor = getEditor(aContext);
        // SharedPreferences set value
        editor.putLong(KEY_AIR_DATA_SERVER_LAST_ACCESS_TIME, aTime);
        // SharedPreferences Commit
        editor.commit();
    }

    /**
     * Sets the setting value of Air Data Server Next Access Time.
     *
     * @param aContext Environment information(Context)
     * @param aTime Next accessed time
     */
    public static void setAirDataServerNextAccessTime(Context aContext, long aTime) {
        Log.d(Tag.FILE, "setAirDataServerNextAccessTime time=" + aTime);
        SharedPreferences.Editor editor = getEditor(aContext);
        // SharedPreferences set value
        editor.putLong(KEY_AIR_DATA_SERVER_NEXT_ACCESS_TIME, aTime);
        // SharedPreferences Commit
        editor.commit();
    }

    /**
     * Gets the setting value of auto air data download.
     * The default value comes from the library configuration.
     * @param aContext context
     * @return the setting value of auto air data download
     */
    public static boolean isAirDataAutoDownloadEnabled(Context aContext) {
        // The default is read from the configuration on every call and is never written, so a
        // changed configuration default changes the result until a value is stored.
        boolean defaultValue = CasioLib.getInstance().getConfig().mEnableAutoAirDataDownloadDefault;
        return getSharedPreferences(aContext).getBoolean(KEY_AIR_DATA_AUTO_DOWNLOAD_ENABLED, defaultValue);
    }

    /**
     * Sets the setting value of auto air data download.
     *
     * @param aContext Environment information(Context)
     * @param aEnabled Enabled download
     */
    public static void setAirDataAutoDownloadEnabled(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setAirDataAutoDownloadEnabled enabled=" + aEnabled);
        SharedPreferences.Editor editor = getEditor(aContext);
        // SharedPreferences set value
        editor.putBoolean(KEY_AIR_DATA_AUTO_DOWNLOAD_ENABLED, aEnabled);
        // SharedPreferences Commit
        editor.commit();
    }

    /**
     * Gets whether the AWS Air Data Server is used.
     * The default value comes from the library configuration.
     *
     * @param aContext context
     * @return whether the AWS Air Data Server is used
     */
    public static boolean isUseAirDataAWSServer(Context aContext) {
        // Same rule: the configuration default applies only while the key is absent.
        boolean defaultValue = CasioLib.getInstance().getConfig().mUseAirDataServerDefaultAWS;
        return getSharedPreferences(aContext).getBoolean(KEY_AIR_DATA_USE_AWS, defaultValue);
    }

    /**
     * Sets the setting value of Air Data Server.
     *
     * @param aContext Environment information(Context)
     * @param aUse Use AWS
     */
    public static void setUseAirDataAWSServer(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAirDataAWSServer use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        // SharedPreferences set value
        editor.putBoolean(KEY_AIR_DATA_USE_AWS, aUse);
        // SharedPreferences Commit
        editor.commit();
    }

    /**
     * Gets the setting of test Air Data Server.
     * Always false when the test server is not enabled in the configuration.
     *
     * @param aContext context
     * @return the setting value of test Air Data Server.
     */
    public static boolean isUseAirDataTestServer(Context aContext) {
        // The default applies only when the configuration allows the test server and nothing has
        // been stored.
        boolean defaultValue = CasioLib.getInstance().getConfig().mUseTestAirDataServerDefault;
        // The configuration flag is checked first. When it is false the stored preference is never
        // read, so a true saved earlier has no effect and the result is false.
        return CasioLib.getInstance().getConfig().mEnableTestAirDataServer
                && getSharedPreferences(aContext).getBoolean(KEY_AIR_DATA_USE_TEST_SERVER, defaultValue);
    }

    /**
     * Sets the setting of test Air Data Server.
     *
     * @param aContext Environment information(Context)
     * @param aUse Use test server
     */
    public static void setUseAirDataTestServer(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAirDataTestServer use=" + aUse);
        // The value is stored even when the configuration disables the test server. It takes
        // effect only once that flag is on.
        SharedPreferences.Editor editor = getEditor(aContext);
        // SharedPreferences set value
        editor.putBoolean(KEY_AIR_DATA_USE_TEST_SERVER, aUse);
        // SharedPreferences Commit
        editor.commit();
    }

    /**
     * Gets the setting value of auto cep data download.
     * @param aContext context
     * @return the setting value of auto cep data download
     */
    public static boolean isCEPDataAutoDownloadEnabled(Context aContext) {
        // Unlike the air data setting, this default is fixed at true and does not come from the
        // configuration.
        boolean defaultValue = true;
        return getSharedPreferences(aContext).getBoolean(KEY_CEP_DATA_AUTO_DOWNLOAD_ENABLED, defaultValue);
    }

    /**
     * Sets the setting value of auto cep data download.
     *
     * @param aContext Environment information(Context)
     * @param aEnabled Enabled download
     */
    public static void setCEPDataAutoDownloadEnabled(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setCEPDataAutoDownloadEnabled enabled=" + aEnabled);
        SharedPreferences.Editor editor = getEditor(aContext);
        // SharedPreferences set value
        editor.putBoolean(KEY_CEP_DATA_AUTO_DOWNLOAD_ENABLED, aEnabled);
        // SharedPreferences Commit
        editor.commit();
    }

    /**
     * Gets the setting value of CEP Data Server Access Time.
     * Values outside of 1 to 4 hours fall back to 4 hours.
     * @param aContext context
     * @return the setting value of cep data server access time(milliseconds).
     */
    public static int getCEPDataServerAccessTime(Context aContext) {
        int defaultTime = UTC_0400_MS;
        // The stored default is 14,400,000 ms, so an unset key and an out-of-range value give the
        // same result.
        int accessTime = getInt(aContext, KEY_CEP_DATA_SERVER_ACCESS_TIME, defaultTime);
        // Both bounds are inclusive, from 3,600,000 to 14,400,000 ms. For example, a stored
        // 1,800,000 is returned as 14,400,000, while 7,200,000 is returned unchanged.
        if(accessTime < UTC_0100_MS || UTC_0400_MS < accessTime) {
            accessTime = defaultTime;
        }
        return accessTime;
    }

    /**
     * Sets the setting value of cep data server access time.
     * @param aContext context
     * @param aTime cep data server access time
     */
    public static void setCEPDataServerAccessTime(Context aContext, int aTime) {
        Log.d(Tag.FILE, "setCEPDataServerAccessTime time=" + CasioLibUtil.msecToHHMMSSmsString(aTime));
        // No range check on write. An out-of-range value is stored as given and only replaced by
        // the getter when read.
        putInt(aContext, KEY_CEP_DATA_SERVER_ACCESS_TIME, aTime);
    }

    /**
     * Gets the setting value of Cep Data Server Last Access Time.
     *
     * @param aContext context
     * @return the setting value of cep data server last access time
     */
    public static long getCEPDataServerLastAccessTime(Context aContext) {
        // -1 means no access has been recorded.
        long defaultCount = -1;
        // SharedPreferences:Get from the default key.
        return getSharedPreferences(aContext).getLong(KEY_CEP_DATA_SERVER_LAST_ACCESS_TIME, defaultCount);
    }

    /**
     * Sets the setting value of Cep Data Server Last Access Time.
     *
     * @param aContext Environment information(Context)
     * @param aTime Last accessed time
     */
    public static void setCEPDataServerLastAccessTime(Context aContext, long aTime) {
        Log.d(Tag.FILE, "setCEPDataServerLastAccessTime time=" + aTime);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_CEP_DATA_SERVER_LAST_ACCESS_TIME, aTime);
        editor.commit();
    }

    /**
     * Gets the setting value of Cep Data Expiration Time.
     *
     * @param aContext context
     * @return the setting value of cep data expiration time
     */
    public static long getCEPDataExpirationTime(Context aContext) {
        // -1 means no expiration time has been stored.
        long defaultCount = -1;
        return getSharedPreferences(aContext).getLong(KEY_CEP_DATA_EXPIRATION_TIME, defaultCount);
    }

    /**
     * Sets the setting value of Cep Data Expiration Time.
     *
     * @param aContext Environment information(Context)
     * @param aTime Expiration time
     */
    public static void setCEPDataExpirationTime(Context aContext, long aTime) {
        Log.d(Tag.FILE, "setCEPDataExpirationTime time=" + aTime);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_CEP_DATA_EXPIRATION_TIME, aTime);
        editor.commit();
    }

    /**
     * Gets the setting value of auto lle data download.
     * @param aContext context
     * @return the setting value of auto lle data download
     */
    public static boolean isLLEDataAutoDownloadEnabled(Context aContext) {
        // Fixed default of true, as with CEP data.
        boolean defaultValue = true;
        return getSharedPreferences(aContext).getBoolean(KEY_LLE_DATA_AUTO_DOWNLOAD_ENABLED, defaultValue);
    }

    /**
     * Sets the setting value of auto lle data download.
     *
     * @param aContext Environment information(Context)
     * @param aEnabled Enabled download
     */
    public static void setLLEDataAutoDownloadEnabled(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setLLEDataAutoDownloadEnabled enabled=" + aEnabled);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LLE_DATA_AUTO_DOWNLOAD_ENABLED, aEnabled);
        editor.commit();
    }

    /**
     * Gets the setting value of LLE Data Server Access Time.
     * Values outside of 1 to 4 hours fall back to 4 hours.
     *
     * @param aContext context
     * @return the setting value of LLE data server access time(milliseconds).
     */
    public static int getLLEDataServerAccessTime(Context aContext) {
        int defaultTime = UTC_0400_MS;
        int accessTime = getInt(aContext, KEY_LLE_DATA_SERVER_ACCESS_TIME, defaultTime);
        // Same inclusive range as the CEP getter: 3,600,000 to 14,400,000 ms. A stored 20,000,000
        // reads back as 14,400,000.
        if(accessTime < UTC_0100_MS || UTC_0400_MS < accessTime) {
            accessTime = defaultTime;
        }
        return accessTime;
    }

    /**
     * Sets the setting value of LLE data server access time.
     * @param aContext context
     * @param aTime LLE data server access time
     */
    public static void setLLEDataServerAccessTime(Context aContext, int aTime) {
        Log.d(Tag.FILE, "setLLEDataServerAccessTime time=" + CasioLibUtil.msecToHHMMSSmsString(aTime));
        // Stored unchecked. The range is applied in getLLEDataServerAccessTime.
        putInt(aContext, KEY_LLE_DATA_SERVER_ACCESS_TIME, aTime);
    }

    /**
     * Gets the setting value of LLE Data Server Last Access Time.
     *
     * @param aContext context
     * @return the setting value of LLE data server last access time
     */
    public static long getLLEDataServerLastAccessTime(Context aContext) {
        // -1 means no access has been recorded.
        long defaultCount = -1;
        return getSharedPreferences(aContext).getLong(KEY_LLE_DATA_SERVER_LAST_ACCESS_TIME, defaultCount);
    }

    /**
     * Sets the setting value of LLE Data Server Last Access Time.
     *
     * @param aContext context
     * @param aTime Last accessed time
     */
    public static void setLLEDataServerLastAccessTime(Context aContext, long aTime) {
        Log.d(Tag.FILE, "setLLEDataServerLastAccessTime time=" + aTime);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LLE_DATA_SERVER_LAST_ACCESS_TIME, aTime);
        editor.commit();
    }

    /**
     * Gets the setting value of LLE Data Expiration Time.
     *
     * @param aContext context
     * @return the setting value of lle data expiration time
     */
    public static long getLLEDataExpirationTime(Context aContext) {
        long defaultCount = -1;
        // -1 means no expiration time has been stored.
        return getSharedPreferences(aContext).getLong(KEY_LLE_DATA_EXPIRATION_TIME, defaultCount);
    }

    /**
     * Sets the setting value of LLE Data Expiration Time.
     *
     * @param aContext context
     * @param aTime Expiration time
     */
    public static void setLLEDataExpirationTime(Context aContext, long aTime) {
        Log.d(Tag.FILE, "setLLEDataExpirationTime time=" + aTime);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LLE_DATA_EXPIRATION_TIME, aTime);
        editor.commit();
    }

    /**
     * Gets the setting value of LLE data transfer time.
     * @param aContext context
     * @param aDeviceAddress Device address
     * @return lle data transfer time
     */
    public static String getLLEDataTransferTime(Context aContext, String aDeviceAddress) {
        String defaultValue = "";
        // The prefix has no trailing separator, so the address is appended directly. With no
        // stored value this returns an empty string, not null.
        String key = KEY_LLE_DATA_TRANSFER_TIME_PREFIX + aDeviceAddress;
        return getSharedPreferences(aContext).getString(key, defaultValue);
    }

    /**
     * Sets the setting value of lle data transfer time.
     * @param aContext context
     * @param aDeviceAddress Device address
     * @param aTime lle data transfer time
     */
    public static void setLLEDataTransferTime(Context aContext, String aDeviceAddress, String aTime) {
        Log.d(Tag.FILE, "setLLEDataTransmitTime aDeviceAddress="+aDeviceAddress+", aTime="+aTime);
        SharedPreferences.Editor editor = getEditor(aContext);
        // Must match the key built in getLLEDataTransferTime.
        String key = KEY_LLE_DATA_TRANSFER_TIME_PREFIX + aDeviceAddress;
        editor.putString(key, aTime);
        editor.commit();
    }

    /**
     * Gets the setting value of lifelog End Transaction Time.
     * @param aContext context
     * @param aDeviceAddress Device address
     * @return lifelog previous end transaction time
     */
    public static long getLifelogLastEndTransactionTime(Context aContext, String aDeviceAddress) {
        long defaultValue = 0;
        // A null address becomes the text "null" in the key, so it maps to one shared entry rather
        // than failing. Unset entries read as 0.
        String key = KEY_LIFELOG_LAST_END_TRANSACTION_TIME_PREFIX + aDeviceAddress;
        return getSharedPreferences(aContext).getLong(key, defaultValue);
    }

    /**
     * Sets the setting value of lifelog last end transaction time.
     * @param aContext context
     * @param aDeviceAddress Device address
     * @param aTime lifelog last end transaction time
     */
    public static void setLifelogLastEndTransactionTime(Context aContext, String aDeviceAddress, long aTime) {
        Log.d(Tag.FILE, "setLocationAndHeightUseAutoCorrectAltitude aDeviceAddress="+aDeviceAddress+", aTime="+aTime);
        SharedPreferences.Editor editor = getEditor(aContext);
        // Must match the key in getLifelogLastEndTransactionTime.
        String key = KEY_LIFELOG_LAST_END_TRANSACTION_TIME_PREFIX + aDeviceAddress;
        editor.putLong(key, aTime);
        editor.commit();
    }

    /**
     * Gets the setting value of LocationAndHeightAutoCorrectAltitude.
     * @param aContext context
     * @param aDeviceAddress device address
     * @return auto correct altitude use or unuse flag.
     */
    public static boolean getLocationAndHeightUseAutoCorrectAltitude(Context aContext, String aDeviceAddress) {
        // Stored per device address. An address with no entry reads as true.
        String key = KEY_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE_PREFIX + aDeviceAddress;
        boolean defaultValue = true;
        return getSharedPreferences(aContext).getBoolean(key, defaultValue);
    }

    /**
     * Sets the setting value of LocationAndHeightAutoCorrectAltitude.
     * @param aContext context
     * @param aDeviceAddress device address
     * @param aUse auto correct altitude use or unuse flag
     */
    public static void setLocationAndHeightUseAutoCorrectAltitude(Context aContext, String aDeviceAddress,
                                                                  boolean aUse) {
        Log.d(Tag.FILE, "setLocationAndHeightUseAutoCorrectAltitude deviceAddress="+aDeviceAddress+", use="+aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        // Must build the key the same way as the getter and the clear method.
        String key = KEY_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE_PREFIX + aDeviceAddress;
        editor.putBoolean(key, aUse);
        editor.commit();
    }

    /**
     * Clears the setting value of LocationAndHeightAutoCorrectAltitude.
     * @param aContext context
     * @param aDeviceAddress device address
     */
    public static void clearLocationAndHeightUseAutoCorrectAltitude(Context aContext, String aDeviceAddress) {
        Log.d(Tag.FILE, "clearLocationAndHeightUseAutoCorrectAltitude deviceAddress="+aDeviceAddress);
        SharedPreferences.Editor editor = getEditor(aContext);
        String key = KEY_LOCATION_AND_HEIGHT_USE_AUTO_CORRECT_ALTITUDE_PREFIX + aDeviceAddress;
        // After removal the getter returns its default, true, for this device, which is not the
        // same as storing false.
        editor.remove(key);
        editor.commit();
    }

    /**
     * Gets the horizontal accuracy to request from the location service.
     *
     * @param aContext context
     * @return the value of horizontal accuracy to request from the location service.(default {@link Criteria#ACCURACY_HIGH})
     */
    public static int getLocationAndHeightHorizontalAccuracy(Context aContext) {
        // Defaults to Criteria.ACCURACY_HIGH. Any int can be stored, with no check against the
        // Criteria constants.
        int defaultValue = ACCURACY_HIGH;
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY, defaultValue);
    }

    /**
     * Sets the horizontal accuracy to request from the location service.
     *
     * @param aContext context
     * @param aAccuracy horizontal accuracy
     */
    public static void setLocationAndHeightHorizontalAccuracy(Context aContext, int aAccuracy) {
        Log.d(Tag.FILE, "setLocationAndHeightHorizontalAccuracy accuracy="+aAccuracy);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY, aAccuracy);
        editor.commit();
    }

    /**
     * Gets the vertical accuracy to request from the location service.
     *
     * @param aContext context
     * @return the value of vertical accuracy to request from the location service.(default {@link Criteria#ACCURACY_HIGH})
     */
    public static int getLocationAndHeightVerticalAccuracy(Context aContext) {
        // Same default and same lack of a check as the horizontal accuracy.
        int defaultValue = ACCURACY_HIGH;
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY, defaultValue);
    }

    /**
     * Sets the vertical accuracy to request from the location service.
     *
     * @param aContext context
     * @param aAccuracy vertical accuracy
     */
    public static void setLocationAndHeightVerticalAccuracy(Context aContext, int aAccuracy) {
        Log.d(Tag.FILE, "setLocationAndHeightVerticalAccuracy accuracy="+aAccuracy);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY, aAccuracy);
        editor.commit();
    }


    /**
     * Gets the altitude required to request from the location service.
     *
     * @param aContext context
     * @return the value of altitude required to request from the location service.(default true)
     */
    public static boolean getLocationAndHeightAltitudeRequired(Context aContext) {
        boolean defaultValue = true;
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_ALTITUDE_REQUIRED, defaultValue);
    }

    /**
     * Sets the altitude required to request from the location service.
     *
     * @param aContext context
     * @param aRequired whether or not the altitude is required
     */
    public static void setLocationAndHeightAltitudeRequired(Context aContext, boolean aRequired) {
        Log.d(Tag.FILE, "setLocationAndHeightAltitudeRequired required="+aRequired);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_ALTITUDE_REQUIRED, aRequired);
        editor.commit();
    }


    /**
     * Gets the cost allowed to request from the location service.
     *
     * @param aContext context
     * @return the value of cost allowed to request from the location service.(default true)
     */
    public static boolean getLocationAndHeightCostAllowed(Context aContext) {
        boolean defaultValue = true;
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_COST_ALLOWED, defaultValue);
    }

    /**
     * Sets the cost allowed to request from the location service.
     *
     * @param aContext context
     * @param aAllowed whether or not the cost is allowed
     */
    public static void setLocationAndHeightCostAllowed(Context aContext, boolean aAllowed) {
        Log.d(Tag.FILE, "setLocationAndHeightCostAllowed required="+aAllowed);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_COST_ALLOWED, aAllowed);
        editor.commit();
    }

    /**
     * Gets the power required to request from the location service.
     *
     * @param aContext context
     * @return the value of power required to request from the location service.(default {@link Criteria#POWER_HIGH})
     */
    public static int getLocationAndHeightPowerRequirement(Context aContext) {
        int defaultValue = POWER_HIGH;
        // Defaults to Criteria.POWER_HIGH. Any int can be stored.
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_POWER_REQUIREMENT, defaultValue);
    }

    /**
     * Sets the power required to request from the location service.
     *
     * @param aContext context
     * @param aLevel power level
     */
    public static void setLocationAndHeightPowerRequirement(Context aContext, int aLevel) {
        Log.d(Tag.FILE, "setLocationAndHeightPowerRequirement level="+aLevel);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_POWER_REQUIREMENT, aLevel);
        editor.commit();
    }

    /**
     * Gets the location acquisition interval from the location service.
     *
     * @param aContext context
     * @return the value of the location acquisition interval from the location service.(default 5000)
     */
    public static long getLocationAndHeightMinimumTime(Context aContext) {
        long defaultValue = 5000;
        // Unset reads as 5000.
        return getSharedPreferences(aContext).getLong(KEY_LOCATION_AND_HEIGHT_MINIMUM_TIME, defaultValue);
    }

    /**
     * Sets the location acquisition interval from the location service.
     *
     * @param aContext context
     * @param aTime location acquisition interval
     */
    public static void setLocationAndHeightMinimumTime(Context aContext, long aTime) {
        Log.d(Tag.FILE, "setLocationAndHeightMinimumTime time="+aTime);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LOCATION_AND_HEIGHT_MINIMUM_TIME, aTime);
        editor.commit();
    }

    /**
     * Gets the positional change distance to acquire from the location service.
     *
     * @param aContext context
     * @return the value of positional change distance to acquire from the location service.(default 5)
     */
    public static int getLocationAndHeightMinimumDistance(Context aContext) {
        int defaultValue = 5;
        // Unset reads as 5.
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_MINIMUM_DISTANCE, defaultValue);
    }

    /**
     * Sets the position changes distance to get from the location service.
     *
     * @param aContext context
     * @param aDistance position changes distance
     */
    public static void setLocationAndHeightMinimumDistance(Context aContext, int aDistance) {
        Log.d(Tag.FILE, "setLocationAndHeightMinimumDistance distance="+aDistance);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_MINIMUM_DISTANCE, aDistance);
        editor.commit();
    }

    /**
     * Gets the acquisition time of the location service to be preferred as location information.
     *
     * @param aContext context
     * @return the acquisition time of the location service to be preferred as location information.(default 5000)
     */
    public static long getLocationAndHeightTimeFilter(Context aContext) {
        long defaultValue = 5000;
        // Unset reads as 5000, the same as the minimum time default.
        return getSharedPreferences(aContext).getLong(KEY_LOCATION_AND_HEIGHT_TIME_FILTER, defaultValue);
    }

    /**
     * Sets the acquisition time of the location service to be preferred as location information.
     *
     * @param aContext context
     * @param aTime acquisition time
     */
    public static void setLocationAndHeightTimeFilter(Context aContext, long aTime) {
        Log.d(Tag.FILE, "setLocationAndHeightTimeFilter time="+aTime);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LOCATION_AND_HEIGHT_TIME_FILTER, aTime);
        editor.commit();
    }

    /**
     * Gets the vertical accuracy of the location service to be preferred as location information.
     *
     * @param aContext context
     * @return the value of vertical accuracy to request from the location service.(default 30(m))
     */
    public static int getLocationAndHeightVerticalAccuracyFilter(Context aContext) {
        int defaultValue = 30;
        // Unset reads as 30.
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY_FILTER, defaultValue);
    }

    /**
     * Set the vertical accuracy of location service to be preferred as position information.
     *
     * @param aContext context
     * @param aRadius vertical accuracy
     */
    public static void setLocationAndHeightVerticalAccuracyFilter(Context aContext, int aRadius) {
        Log.d(Tag.FILE, "setLocationAndHeightVerticalAccuracyFilter radius="+aRadius);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_VERTICAL_ACCURACY_FILTER, aRadius);
        editor.commit();
    }

    /**
     * Gets the horizontal accuracy of the location service to be preferred as location information.
     *
     * @param aContext context
     * @return the value of horizontal accuracy of the location service to be preferred as location information.(default 50(m))
     */
    public static int getLocationAndHeightHorizontalAccuracyFilter(Context aContext) {
        int defaultValue = 50;
        // Unset reads as 50.
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER, defaultValue);
    }

    /**
     * Set the horizontal accuracy of the location service to be preferred as location information.
     *
     * @param aContext context
     * @param aRadius horizontal accuracy
     */
    public static void setLocationAndHeightHorizontalAccuracyFilter(Context aContext, int aRadius) {
        Log.d(Tag.FILE, "setLocationAndHeightHorizontalAccuracyFilter radius="+aRadius);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_HORIZONTAL_ACCURACY_FILTER, aRadius);
        editor.commit();
    }

    /**
     * Gets the Kalman filter validity of the location service to be preferred as position information.
     *
     * @param aContext context
     * @return the value of the Kalman filter applicability of location service to be preferred as location information.(default true)
     */
    public static boolean getLocationAndHeightKalmanFilter(Context aContext) {
        boolean defaultValue = true;
        // Unset reads as true.
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_KALMAN_FILTER, defaultValue);
    }

    /**
     * Set the Kalman filter validity of the location service to be preferred as position information.
     *
     * @param aContext context
     * @param aUse Kalman filter validity
     */
    public static void setLocationAndHeightKalmanFilter(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setLocationAndHeightKalmanFilter required="+aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_KALMAN_FILTER, aUse);
        editor.commit();
    }

    /**
     * Gets the location service acquisition timeout.
     *
     * @param aContext context
     * @return the value of the location service acquisition timeout.(default 10000)
     */
    public static long getLocationAndHeightTimeout(Context aContext) {
        long defaultValue = 10000;
        // Unset reads as 10000.
        return getSharedPreferences(aContext).getLong(KEY_LOCATION_AND_HEIGHT_TIMEOUT, defaultValue);
    }

    /**
     * Set the timeout for location service acquisition.
     *
     * @param aContext context
     * @param aTime the timeout for location service acquisition
     */
    public static void setLocationAndHeightTimeout(Context aContext, long aTime) {
        Log.d(Tag.FILE, "setLocationAndHeightTimeout time="+aTime);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LOCATION_AND_HEIGHT_TIMEOUT, aTime);
        editor.commit();
    }

    public static boolean getLocationAndHeightUseTestCorrectAltitude(Context aContext) {
        boolean defaultValue = false;
        // The test overrides below all default to off, or zero for their values, until set.
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_USE_TEST_CORRECT_ALTITUDE, defaultValue);
    }

    public static void setLocationAndHeightUseTestCorrectAltitude(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setLocationAndHeightUseTestAltitude use="+aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_USE_TEST_CORRECT_ALTITUDE, aUse);
        editor.commit();
    }

    public static int getLocationAndHeightTestCorrectAltitude(Context aContext) {
        int defaultValue = 0;
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_TEST_CORRECT_ALTITUDE, defaultValue);
    }

    public static void setLocationAndHeightTestCorrectAltitude(Context aContext, int aAltitude) {
        Log.d(Tag.FILE, "setLocationAndHeightTestAltitude altitude="+aAltitude);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_TEST_CORRECT_ALTITUDE, aAltitude);
        editor.commit();
    }

    // Calculates location for test
    public static boolean getLocationAndHeightUseTestCalculatesLocation(Context aContext) {
        boolean defaultValue = false;
        // False until set. The azimuth and distance below are stored whether or not this flag is
        // on.
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_USE_TEST_CALCULATES_LOCATION, defaultValue);
    }

    public static void setLocationAndHeightUseTestCalculatesLocation(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setLocationAndHeightUseTestPreservationLocation use="+aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_USE_TEST_CALCULATES_LOCATION, aUse);
        editor.commit();
    }

    public static int getLocationAndHeightTestCalculatesLocationAzimuth(Context aContext) {
        int defaultValue = 0;
        // Unset azimuth reads as 0.
        return getSharedPreferences(aContext).getInt(KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_AZIMUTH, defaultValue);
    }

    public static void setLocationAndHeightTestCalculatesLocationAzimuth(Context aContext, int aAzimuth) {
        Log.d(Tag.FILE, "setLocationAndHeightTestCalculatesLocationAzimuth azimuth="+aAzimuth);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_AZIMUTH, aAzimuth);
        editor.commit();
    }

    public static long getLocationAndHeightTestCalculatesLocationDistance(Context aContext) {
        long defaultValue = 0;
        // Unset distance reads as 0.
        return getSharedPreferences(aContext).getLong(KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_DISTANCE, defaultValue);
    }

    public static void setLocationAndHeightTestCalculatesLocationDistance(Context aContext, long aDistance) {
        Log.d(Tag.FILE, "setLocationAndHeightTestCalculatesLocationDistance distance="+aDistance);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_LOCATION_AND_HEIGHT_TEST_CALCULATES_LOCATION_DISTANCE, aDistance);
        editor.commit();
    }

    public static boolean getLocationAndHeightUseTestPreservationLocation(Context aContext) {
        boolean defaultValue = false;
        // False until set. The latitude and longitude are stored separately from this flag.
        return getSharedPreferences(aContext).getBoolean(KEY_LOCATION_AND_HEIGHT_USE_TEST_PRESERVATION_LOCATION, defaultValue);
    }

    public static void setLocationAndHeightUseTestPreservationLocation(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setLocationAndHeightUseTestPreservationLocation use="+aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_LOCATION_AND_HEIGHT_USE_TEST_PRESERVATION_LOCATION, aUse);
        editor.commit();
    }

    public static double getLocationAndHeightTestPreservationLocationLatitude(Context aContext) {
        long defaultValue = 0;
        // SharedPreferences has no double type, so the double is kept as its 64-bit pattern in a
        // long. With no stored bits the default 0 reads as 0.0, so an unset latitude cannot be
        // told apart from a stored 0.0.
        long longBits = getSharedPreferences(aContext).getLong(KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LATITUDE, defaultValue);
        return Double.longBitsToDouble(longBits);
    }

    public static void setLocationAndHeightTestPreservationLocationLatitude(Context aContext, double aLatitude) {
        Log.d(Tag.FILE, "setLocationAndHeightUseTestPreservationLocation latitude="+aLatitude);
        SharedPreferences.Editor editor = getEditor(aContext);
        // doubleToRawLongBits keeps the exact bit pattern, NaN payload included, so
        // longBitsToDouble in the getter returns the same double.
        editor.putLong(KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LATITUDE, Double.doubleToRawLongBits(aLatitude));
        editor.commit();
    }

    public static double getLocationAndHeightTestPreservationLocationLongitude(Context aContext) {
        long defaultValue = 0;
        // Same encoding as the latitude. Unset reads as 0.0.
        long longBits = getSharedPreferences(aContext).getLong(KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LONGITUDE, defaultValue);
        return Double.longBitsToDouble(longBits);
    }

    public static void setLocationAndHeightTestPreservationLocationLongitude(Context aContext, double aLongitude) {
        Log.d(Tag.FILE, "setLocationAndHeightTestPreservationLocationLongitude longitude="+aLongitude);
        SharedPreferences.Editor editor = getEditor(aContext);
        // Stored as raw bits. Only the matching getter, through longBitsToDouble, gives back the
        // original double.
        editor.putLong(KEY_LOCATION_AND_HEIGHT_TEST_PRESERVATION_LOCATION_LONGITUDE, Double.doubleToRawLongBits(aLongitude));
        editor.commit();
    }

    /**
     * Gets whether the background location log is enabled for the device.
     *
     * @param aContext Application environment information(Context)
     * @param aDeviceAddress Device address
     * @return true: enabled (default true)
     */
    public static boolean getLocationLogEnabled(Context aContext, String aDeviceAddress) {
        boolean defaultFlag = true;
        String key = KEY_LOCATION_BACKGROUND_LOCATION_LOG_ENABLED_PREFIX + aDeviceAddress;
        // Kept per device address and true until set otherwise.
        return getBoolean(aContext, key, defaultFlag);
    }

    /**
     * Sets whether the background location log is enabled for the device.
     * @param aContext Application environment information(Context)
     * @param aDeviceAddress Device address
     * @param aSave true: enabled
     */
    public static void setLocationLogEnabled(Context aContext, String aDeviceAddress, boolean aSave) {
        Log.d(Tag.FILE, "setLocationLogEnabled deviceAddress="+aDeviceAddress+", enabled="+aSave);
        String key = KEY_LOCATION_BACKGROUND_LOCATION_LOG_ENABLED_PREFIX + aDeviceAddress;
        // Must use the same key as getLocationLogEnabled.
        putBoolean(aContext, key, aSave);
    }

    /**
     * Gets the notification filtering flag for all application.
     *
     * @param aContext Application environment information(Context)
     * @return the notification filtering flag for all application (default true)
     */
    public static boolean getNotificationFilterAllAppsOn(Context aContext) {
        boolean defaultFlag = true;
        // True until set.
        return getBoolean(aContext, KEY_NOTIFICATION_FILTER_ALL_APPS_ON, defaultFlag);
    }

    /**
     * Sets the notification filtering flag for all application.
     *
     * @param aContext Application environment information(Context)
     * @param aOn
     */
    public static void setNotificationFilterAllAppsOn(Context aContext, boolean aOn) {
        Log.d(Tag.FILE, "setNotificationFilterAllAppsOn value=" + aOn);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_NOTIFICATION_FILTER_ALL_APPS_ON, aOn);
        editor.commit();
    }

    /**
     * Gets the notification filtering flag for telephony.
     *
     * @param aContext Application environment information(Context)
     * @return the notification filtering flag for telephony (default true)
     */
    public static boolean getNotificationFilterTelephonyOn(Context aContext) {
        boolean defaultFlag = true;
        // True until set.
        return getBoolean(aContext, KEY_NOTIFICATION_FILTER_TELEPHONY_ON, defaultFlag);
    }

    /**
     * Sets the notification filtering flag for telephony.
     *
     * @param aContext Application environment information(Context)
     * @param aOn
     */
    public static void setNotificationFilterTelephonyOn(Context aContext, boolean aOn) {
        Log.d(Tag.FILE, "setNotificationFilterTelephonyOn value=" + aOn);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_NOTIFICATION_FILTER_TELEPHONY_ON, aOn);
        editor.commit();
    }


    /**
     * Gets the notification write data interval for the device type.
     *
     * @param aContext Application environment information(Context)
     * @param deviceType device type
     * @return Notification write interval time
     */
    public static int getNotificationWriteDataInterval(Context aContext, DeviceType deviceType) {

        // These device types share a dedicated key.
        int defaultValue = 500;
        // deviceType must not be null, because a switch on a null enum throws
        // NullPointerException. The six listed types all read the same key and default to 2000.
        // Every other type shares the plain key with default 500.
        switch (deviceType) {
            case GBD_H2000:
            case DW_H5600:
            case GM_H5600:
            case GPR_H1000:
            case GBX_H5600:
            case DW_GH5600:
                // Writing the interval for any one of these six types changes it for all six,
                // because they share KEY_NOTIFICATION_WRITE_DATA_INTERVAL_3515.
                return getSharedPreferences(aContext).getInt(KEY_NOTIFICATION_WRITE_DATA_INTERVAL_3515, 2000);
            default:
                return getSharedPreferences(aContext).getInt(KEY_NOTIFICATION_WRITE_DATA_INTERVAL, defaultValue);

        }
    }

    /**
     * Sets the notification write data interval for the device type.
     *
     * @param aContext Application environment information(Context)
     * @param deviceType device type
     * @param aInterval
     */
    public static void setNotificationWriteDataInterval(Context aContext, DeviceType deviceType, int aInterval) {
        Log.d(Tag.FILE, "setNotificationWriteDataInterval deviceType=" + deviceType + ", value=" + aInterval);
        SharedPreferences.Editor editor = getEditor(aContext);
        // These device types share a dedicated key.
        switch (deviceType) {
            case GBD_H2000:
            case DW_H5600:
            case GM_H5600:
            case GPR_H1000:
            case GBX_H5600:
            case DW_GH5600:
                editor.putInt(KEY_NOTIFICATION_WRITE_DATA_INTERVAL_3515, aInterval);
                break;
            default:
                // Every type not listed above shares this key, so setting it for one such type
                // changes the interval for all of them.
                editor.putInt(KEY_NOTIFICATION_WRITE_DATA_INTERVAL, aInterval);
        }
        editor.commit();
    }

    /**
     * Gets the number of the received watch data.
     *
     * @param aContext      Application environment information(Context)
     * @param aWatchDataType Watch data type
     * @return The number of the received watch data
     */
    public static long getReceivedWatchDataNo(Context aContext, WatchDataType aWatchDataType) {
        // Returns 0 when no number has been stored for this data type.
        String key = getKey(KEY_RECEIVED_WATCH_DATA_NO_PREFIX, aWatchDataType);
        return getSharedPreferences(aContext).getLong(key, 0L);
    }

    /**
     * Sets the number of the received watch data.
     *
     * @param aContext      Application environment information(Context)
     * @param aWatchDataType Watch data type
     * @param aDataNo       The number of the received watch data
     */
    public static void setReceivedWatchDataNo(Context aContext, WatchDataType aWatchDataType, long aDataNo) {
        Log.d(Tag.FILE, "setReceivedWatchDataNo watchDataType=" + aWatchDataType + ", dataNo=" + aDataNo);
        // Must build the key the same way as getReceivedWatchDataNo.
        String key = getKey(KEY_RECEIVED_WATCH_DATA_NO_PREFIX, aWatchDataType);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(key, aDataNo);
        editor.commit();
    }

    /**
     * Gets the boolean value that determine if the watch data log is auto transmitted.
     *
     * @param aContext Application environment information(Context)
     * @return The boolean value that determine if the watch data log is auto transmitted
     */
    public static boolean isWatchDataLogAutoTransmitEnabled(Context aContext) {
        boolean defaultFlag = false;
        // False until set.
        return getSharedPreferences(aContext).getBoolean(KEY_WATCH_DATA_LOG_AUTO_TRANSMIT_ENABLED, defaultFlag);
    }

    /**
     * Sets the boolean value that determine if the watch data log is auto transmitted.
     *
     * @param aContext Application environment information(Context)
     * @param aEnabled
     */
    public static void setWatchDataLogAutoTransmitEnabled(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setWatchDataLogAutoTransmitEnabled enabled=" + aEnabled);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_WATCH_DATA_LOG_AUTO_TRANSMIT_ENABLED, aEnabled);
        editor.commit();
    }

    /**
     * Gets the boolean value that determine the schedule timer log mode.
     *
     * @param aContext Application environment information(Context)
     * @return The boolean value that determine the schedule timer log mode
     */
    public static boolean isScheduleTimerLogMode(Context aContext) {
        boolean defaultFlag = false;
        // False until set.
        return getSharedPreferences(aContext).getBoolean(KEY_SCHEDULE_TIMER_LOG_MODE, defaultFlag);
    }

    /**
     * Sets the boolean value that determine the schedule timer log mode.
     *
     * @param aContext Application environment information(Context)
     * @param aUse
     */
    public static void setScheduleTimerLogMode(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setScheduleTimerLogMode use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_SCHEDULE_TIMER_LOG_MODE, aUse);
        editor.commit();
    }

    /**
     * Gets the boolean value that determine if the schedule timer doze log is saved.
     *
     * @param aContext Application environment information(Context)
     * @return The boolean value that determine if the schedule timer doze log is saved
     */
    public static boolean isScheduleTimerSaveDozeLog(Context aContext) {
        boolean defaultFlag = false;
        // False until set.
        return getSharedPreferences(aContext).getBoolean(KEY_SCHEDULE_TIMER_SAVE_DOZE_LOG, defaultFlag);
    }

    /**
     * Sets the boolean value that determine if the schedule timer doze log is saved.
     *
     * @param aContext Application environment information(Context)
     * @param aUse
     */
    public static void setScheduleTimerSaveDozeLog(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setScheduleTimerSaveDozeLog use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_SCHEDULE_TIMER_SAVE_DOZE_LOG, aUse);
        editor.commit();
    }

    /**
     * Gets the schedule timer account name set.
     *
     * @param aContext Application environment information(Context)
     * @return The schedule timer account name set.
     */
    public static Set<String> getScheduleTimerAccountNameSet(Context aContext) {
        Set<String> defaultSet = Collections.emptySet();
        // Collections.emptySet() is immutable, so a caller that adds to the result of an unset key
        // gets UnsupportedOperationException. A set returned by getStringSet must not be modified
        // either, so callers should copy it before changing it.
        return getSharedPreferences(aContext).getStringSet(KEY_SCHEDULE_TIMER_ACCOUNT_NAME_SET, defaultSet);
    }

    /**
     * Sets the schedule timer account name set.
     *
     * @param aContext Application environment information(Context)
     * @param aAccountNameSet Schedule timer account name set
     */
    public static void setScheduleTimerAccountNameSet(Context aContext, Set<String> aAccountNameSet) {
        Log.d(Tag.FILE, "setScheduleTimerAccountName accountNameSet=" + aAccountNameSet);
        SharedPreferences.Editor editor = getEditor(aContext);
        // The caller should not change aAccountNameSet after this call, because the preferences
        // may keep the instance. Pass a new set to update it.
        editor.putStringSet(KEY_SCHEDULE_TIMER_ACCOUNT_NAME_SET, aAccountNameSet);
        editor.commit();
    }

    /**
     * Gets the set of OS paired device addresses. Copy it before changing it.
     */
    public static Set<String> getOsPairingDeviceSet(Context aContext) {
        return getSharedPreferences(aContext).getStringSet(KEY_OS_PAIRING_DEVICE_SET, Collections.<String>emptySet());
    }

    public static void setOsPairingDeviceSet(Context aContext, Set<String> aDeviceSet) {
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putStringSet(KEY_OS_PAIRING_DEVICE_SET, aDeviceSet);
        editor.commit();
    }

    public static boolean isClearOsPairing(Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_CLEAR_OS_PAIRING, false);
    }

    public static void setClearOsPairing(Context aContext, boolean aClear) {
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CLEAR_OS_PAIRING, aClear);
        editor.commit();
    }

    public static boolean isClearAppPairing(Context aContext) {
        return getSharedPreferences(aContext).getBoolean(KEY_CLEAR_APP_PAIRING, false);
    }

    public static void setClearAppPairing(Context aContext, boolean aClear) {
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CLEAR_APP_PAIRING, aClear);
        editor.commit();
    }

    /**
     * Gets the boolean value that determine if all accounts are used as schedule timer account name.
     *
     * @param aContext Application environment information(Context)
     * @return The boolean value that determine if all accounts are used as schedule timer account name
     */
    public static boolean isScheduleTimerUseAllAccounts(Context aContext) {
        boolean defaultFlag = true;
        // Defaults to true, so all accounts are used until this is turned off, whatever the
        // account name set contains.
        return getSharedPreferences(aContext).getBoolean(KEY_SCHEDULE_TIMER_USE_ALL_ACCOUNTS, defaultFlag);
    }

    /**
     * Sets the boolean value that determine if all accounts are used as schedule timer account name.
     *
     * @param aContext Application environment information(Context)
     * @param aUse
     */
    public static void setScheduleTimerUseAllAccounts(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setScheduleTimerUseAllAccounts use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_SCHEDULE_TIMER_USE_ALL_ACCOUNTS, aUse);
        editor.commit();
    }

    /**
     * Gets a Watch data transmit debug mode.
     *
     * @param aContext      Application environment information(Context)
     * @param aWatchDataType Watch data type
     * @return debug mode (default true)
     */
    public static boolean isWatchDataTransmitDebugMode(Context aContext, WatchDataType aWatchDataType) {
        String key = getKey(KEY_WATCH_DATA_TRANSMIT_DEBUG_MODE_PREFIX, aWatchDataType);
        // Unlike most flags here, this one is true until set otherwise, and it is kept separately
        // for each watch data type.
        return getSharedPreferences(aContext).getBoolean(key, true);
    }

    /**
     * Sets a Watch data transmit debug mode.
     *
     * @param aContext      Application environment information(Context)
     * @param aWatchDataType Watch data type
     * @param aDebugMode    debug mode
     */
    public static void setWatchDataTransmitDebugMode(Context aContext, WatchDataType aWatchDataType, boolean aDebugMode) {
        Log.d(Tag.FILE, "setWatchDataTransmitDebugMode watchDataType=" + aWatchDataType + ", debug=" + aDebugMode);
        // Must build the key the same way as isWatchDataTransmitDebugMode.
        String key = getKey(KEY_WATCH_DATA_TRANSMIT_DEBUG_MODE_PREFIX, aWatchDataType);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(key, aDebugMode);
        editor.commit();
    }

    /**
     * Gets a phone finder sound name.
     *
     * @param aContext Application environment information(Context)
     * @return phone finder sound name
     */
    public static String getPhoneFinderSoundName(Context aContext) {
        // Returns null when no sound name is stored.
        return getString(aContext, KEY_PHONE_FINDER_SOUND_NAME);
    }

    /**
     * Sets a phone finder sound name.
     *
     * @param aContext Application environment information(Context)
     * @param aSoundName
     */
    public static void setPhoneFinderSoundName(Context aContext, String aSoundName) {
        Log.d(Tag.FILE, "setPhoneFinderSoundName sound=" + aSoundName);
        putString(aContext, KEY_PHONE_FINDER_SOUND_NAME, aSoundName);
    }

    /**
     * Gets a phone finder volume.
     *
     * @param aContext Application environment information(Context)
     * @return phone finder volume
     */
    public static int getPhoneFinderVolume(Context aContext) {
        // Returns -1 when no volume is stored. No fallback is applied, unlike the synchronous
        // buzzer volume.
        return getInt(aContext, KEY_PHONE_FINDER_VOLUME);
    }

    /**
     * Sets a phone finder volume.
     *
     * @param aContext Application environment information(Context)
     * @param aVolume
     */
    public static void setPhoneFinderVolume(Context aContext, int aVolume) {
        Log.d(Tag.FILE, "setPhoneFinderVolume volume=" + aVolume);
        putInt(aContext, KEY_PHONE_FINDER_VOLUME, aVolume);
    }

    /**
     * Gets a boolean value that determines a synchronous buzzer timer.
     * A key is generated by a synchronous buzzer ID, and used to store the value.
     * @param aContext Application environment information(Context)
     * @param aSynchronousTimerBuzzerId
     * @return Synchronous buzzer timer
     */
    public static boolean isSynchronousBuzzerEnabled(Context aContext, byte aSynchronousTimerBuzzerId) {
    	// A byte concatenates as a signed decimal. ID 3 gives "synchronous_buzzer_enabled_3" and
    	// ID -1 gives "synchronous_buzzer_enabled_-1", so each byte value has its own key.
    	String key = KEY_SYNCHRONOUS_BUZZER_ENABLED_PREFIX + aSynchronousTimerBuzzerId;
        return getSharedPreferences(aContext).getBoolean(key, false);
    }

    /**
     * Sets a boolean value that determines a synchronous buzzer timer.
     * A key is generated by a synchronous buzzer ID, and used to store the value.
     * @param aContext Application environment information(Context)
     * @param aSynchronousTimerBuzzerId
     * @param aEnabled
     */
    public static void setSynchronousBuzzerEnabled(Context aContext, byte aSynchronousTimerBuzzerId, boolean aEnabled) {
        Log.d(Tag.FILE, "setSynchronousBuzzerEnabled type=" + aSynchronousTimerBuzzerId + ", enabled=" + aEnabled);
        // Must build the key exactly as isSynchronousBuzzerEnabled does, or the flag would be
        // written where it is never read.
        String key = KEY_SYNCHRONOUS_BUZZER_ENABLED_PREFIX + aSynchronousTimerBuzzerId;
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(key, aEnabled);
        editor.commit();
    }

    /**
     * Gets the name of the synchronous buzzer timer sound.
     * A key is generated by a synchronous buzzer ID, and used to store the sound.
     * @param aContext Application environment information(Context)
     * @param aSynchronousTimerBuzzerId
     * @return Sound name
     */
    public static String getSynchronousBuzzerSoundName(Context aContext, byte aSynchronousTimerBuzzerId) {
    	// Returns null when no sound name is stored for this ID.
    	String key = KEY_SYNCHRONOUS_BUZZER_SOUND_NAME_PREFIX + aSynchronousTimerBuzzerId;
        return getString(aContext, key);
    }

    /**
     * Sets the name of the synchronous buzzer timer sound.
     * A key is generated by a synchronous buzzer ID, and used to store the sound.
     * @param aContext Application environment information(Context)
     * @param aSynchronousTimerBuzzerId
     * @param aSoundName
     */
    public static void setSynchronousBuzzerSoundName(Context aContext, byte aSynchronousTimerBuzzerId, String aSoundName) {
        Log.d(Tag.FILE, "setSynchronousBuzzerSoundName type=" + aSynchronousTimerBuzzerId + ", sound=" + aSoundName);
    	String key = KEY_SYNCHRONOUS_BUZZER_SOUND_NAME_PREFIX + aSynchronousTimerBuzzerId;
        // Must build the key the same way as getSynchronousBuzzerSoundName.
        putString(aContext, key, aSoundName);
    }

    /**
     * Gets the volume of the synchronous buzzer timer.
     * A key is generated by a synchronous buzzer ID, and used to store the volume.
     * @param aContext Application environment information(Context)
     * @param aSynchronousTimerBuzzerId
     * @return Volume (500 if unset)
     */
    public static int getSynchronousBuzzerVolume(Context aContext, byte aSynchronousTimerBuzzerId) {
    	String key = KEY_SYNCHRONOUS_BUZZER_VOLUME_PREFIX + aSynchronousTimerBuzzerId;
    	// The one-argument getInt uses -1 as its default. The check below relies on that.
    	int volume = getInt(aContext, key);
    	// getInt returns -1 for an unset key, so unset and any stored negative value both come
    	// back as 500. A stored 0 is returned as 0.
    	if(volume < 0) {
    		volume = 500;
    	}
    	return volume;
    }

    /**
     * Sets the volume of the synchronous buzzer timer.
     * A key is generated by a synchronous buzzer ID, and used to store the volume.
     * @param aContext Application environment information(Context)
     * @param aSynchronousTimerBuzzerId
     * @param aVolume Volume
     */
    public static void setSynchronousBuzzerVolume(Context aContext, byte aSynchronousTimerBuzzerId, int aVolume) {
        Log.d(Tag.FILE, "setSynchronousBuzzerVolume type=" + aSynchronousTimerBuzzerId + ", volume=" + aVolume);
    	// Negative volumes are stored as given but read back as 500.
    	String key = KEY_SYNCHRONOUS_BUZZER_VOLUME_PREFIX + aSynchronousTimerBuzzerId;
    	// Must build the key the same way as getSynchronousBuzzerVolume.
    	putInt(aContext, key, aVolume);
    }

    /**
     * Gets the key.
     * <br>
     * <pre>
     * KeySample:
     *  KEY_PREFIX.[watchDataTypeValue]
     * </pre>
     */
    private static String getKey(String keyPrefix, WatchDataType aWatchDataType) {
        // The prefix is followed by a dot and the type's value. The prefix
        // "received_watch_data_no_" therefore gives "received_watch_data_no_." plus the value.
        return keyPrefix + "." + aWatchDataType.getValue();
    }

    /**
     * Gets a boolean value.
     *
     * @param aContext Application environment information(Context)
     * @param aKey
     * @return a boolean value
     */
    private static boolean getBoolean(Context aContext, String aKey, boolean defaultValue) {
        return getSharedPreferences(aContext).getBoolean(aKey, defaultValue);
    }

    /**
     * Sets a boolean value.
     *
     * @param aContext Application environment information(Context)
     * @param aKey
     * @param aValue
     */
    private static void putBoolean(Context aContext, String aKey, boolean aValue) {
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(aKey, aValue);
        // Same synchronous commit as putInt.
        editor.commit();
    }

    /**
     * Gets a String value.
     *
     * @param aContext Application environment information(Context)
     * @param aKey
     * @return a String value
     */
    public static String getString(Context aContext, String aKey) {
        // Returns null when the key is absent. Getters built on this, such as getStopwatchUnit,
        // getUsageArea and getPhoneFinderSoundName, inherit that.
        return getSharedPreferences(aContext).getString(aKey, null);
    }

    /**
     * Sets a String value.
     *
     * @param aContext Application environment information(Context)
     * @param aKey
     * @param aValue
     */
    private static void putString(Context aContext, String aKey, String aValue) {
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putString(aKey, aValue);
        // A null aValue removes the key, so the next getString returns null.
        editor.commit();
    }

    /**
     * Gets a int value.
     *
     * @param aContext Application environment information(Context)
     * @param aKey
     * @return a int value (-1 if unset)
     */
    private static int getInt(Context aContext, String aKey) {
        // The one-argument form means unset reads as -1. getSynchronousBuzzerVolume,
        // getLinkLossAlertLevel and getPrivacySettingVersion rely on that.
        return getInt(aContext, aKey, -1);
    }

    /**
     * Gets a int value.
     *
     * @param aContext Application environment information(Context)
     * @param aKey
     * @return a int value
     */
    private static int getInt(Context aContext, String aKey, int defaultValue) {
        return getSharedPreferences(aContext).getInt(aKey, defaultValue);
    }

    /**
     * Sets a int value.
     *
     * @param aContext Application environment information(Context)
     * @param aKey
     * @param aValue
     */
    private static void putInt(Context aContext, String aKey, int aValue) {
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(aKey, aValue);
        // commit() writes to disk before it returns, so calls made on the main thread wait for the
        // write.
        editor.commit();
    }

	/**
     * Get stopwatch unit
     *
     * @param aContext Environment information(Context)
     * @return Stopwatch unit (null if unset)
     */
    public static String getStopwatchUnit(Context aContext){
		// Returns null when no unit is stored.
		return getString(aContext,KEY_STOPWATCH_UNIT);
    }

    /**
     * Store stopwatch unit
     *
     * @param aContext Environment information(Context)
     * @param aUnit Stopwatch unit
     */
    public static void setStopwatchUnit(Context aContext, String aUnit) {
        Log.d(Tag.FILE, "setStopwatchUnit unit=" + aUnit);
        putString(aContext,KEY_STOPWATCH_UNIT,aUnit);
    }

    /**
     * Store the first time boot date
     *
     * Only stored if no date has been saved yet.
     *
     * @param aContext Environment information(Context)
     */
    public static void setFirstTimeBootDate(Context aContext){
        // Write-once. After the first successful commit every later call sees a non-null value and
        // stores nothing, so the date keeps the first boot until deleteAllData removes it.
        if(getFirstTimeBootDate(aContext)==null){       // Only when nothing has been stored yet
            Calendar calendar = TimeCorrectInfo.getDeviceCalendar();
            // A new SimpleDateFormat is built per call because instances are not thread-safe.
            // Locale.ENGLISH keeps the month abbreviation the same whatever the device language,
            // so the stored string does not depend on locale.
            DateFormat bootFormatDate = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z",Locale.ENGLISH);      // In English format to display
            // The zone comes from the calendar, not from the JVM default. The pattern letter Z
            // writes the offset as sign plus four digits, such as +0100, so the string records
            // which offset was in use.
            bootFormatDate.setTimeZone(calendar.getTimeZone());     // Output to the time zone of device

            String firstTimeBootDate = bootFormatDate.format(calendar.getTime());   // Output the time display as a character string
            SharedPreferences.Editor editor = getEditor(aContext);
            editor.putString(KEY_FIRST_TIME_BOOT_DATE,firstTimeBootDate);
            editor.commit();
            // Logged after commit, so the message only appears once the value has been written.
            Log.d(Tag.FILE, "setFirstTimeBootDate value=" + firstTimeBootDate);
        }
    }

    /**
     * Obtained from the first time boot date has been saved
     * Return the string of the first time boot date
     * @param aContext Environment information(Context)
     * @return First time boot date information(saved,return null if unsaved)
     */
    public static String getFirstTimeBootDate(Context aContext){
        return getSharedPreferences(aContext).getString(KEY_FIRST_TIME_BOOT_DATE,null);
    }

    /**
     * Get the region of application
     * @param aContext Environment information(Context)
     * @return the region of application
     */
    public static String getUsageArea(Context aContext) {
        // Returns null when no area is stored.
        return getString(aContext,KEY_USAGE_AREA);
    }

    /**
     * Set the region of application
     * @param aContext Environment information(Context)
     */
    public static void setUsageArea(Context aContext,String aUsageArea) {
        Log.d(Tag.FILE, "setUsageArea usageArea=" + aUsageArea);
        putString(aContext,KEY_USAGE_AREA,aUsageArea);
    }

    /**
     * Get the name of application
     * @param aContext Environment information(Context)
     * @return The name of application
     */
    public static String getNameOfApplication(Context aContext){
        String name = getSharedPreferences(aContext).getString(KEY_NAME_OF_APPLICATION,null);
        if(name==null){
            // Only a missing value, where getString returns null, triggers the fallback. The
            // configured resource string is read each time and never written back.
            name=aContext.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
        }
        return name;
    }

    /**
     * Store the name of application
     * @param aContext Environment information(Context)
     * @param aName Name of application
     */
    public static void setNameOfApplication(Context aContext,String aName) {
        Log.d(Tag.FILE, "setNameOfApplication name=" + aName);
        SharedPreferences.Editor editor = getEditor(aContext);
        // Storing null removes the entry, so the getter returns to the configured resource name.
        editor.putString(KEY_NAME_OF_APPLICATION,aName);
        editor.commit();
    }

    /**
     * Acquires the availability of the send AWS area
     * Not saved, it is assumed to be "true"
     * @param aContext Environment information(Context)
     * @return Send flag of a section of AWS saved
     */
    public static boolean isSendAWSArea(Context aContext){
        boolean defaultFlag = true;
        // True until set.
        return getBoolean(aContext, KEY_IS_SEND_AWS_AREA, defaultFlag);
    }

    /**
     * Set the availability of the send AWS area
     * @param aContext Environment information(Context)
     * @param aFlag Send flag to AWS section to be saved
     */
    public static void setSendAWSArea(Context aContext,boolean aFlag){
        Log.d(Tag.FILE, "setSendAWSArea aFlag="+aFlag);
        putBoolean(aContext,KEY_IS_SEND_AWS_AREA,aFlag);
    }

    /**
     * Gets the interval stored under the given key.
     * Falls back to the default_interval resource value.
     * @param aContext Environment information(Context)
     * @param aKey
     * @return the interval
     */
    public static int getInterval(Context aContext, String aKey){
        // The resource default is looked up on every call, even when a value is stored, because
        // Java evaluates the argument before getInt runs. The key comes from the caller, so any
        // key can be passed, including public ones such as KEY_MAIL_INTERVAL.
        return getSharedPreferences(aContext).getInt(aKey,aContext.getResources().getInteger(R.integer.default_interval));
    }

    /**
     * Stores the interval under the given key.
     * @param aContext Environment information(Context)
     * @param aKey
     * @param aInterval Process interval
     */
    public static void setInterval(Context aContext,String aKey,int aInterval){
        Log.d(Tag.FILE, "setInterval key="+aKey+", interval="+aInterval);
        SharedPreferences.Editor editor = getEditor(aContext);
        // No range check. Whatever is stored here is returned by getInterval in place of the
        // resource default.
        editor.putInt(aKey,aInterval);
        editor.commit();
    }


    /**
     * Bluetooth connection setting determination whether you want to automatic connection
     * @param aContext Environment information(Context)
     * @return Is used automatically connect flag
     */
    public static boolean isUseAutoConnect(Context aContext){
        boolean defaultFlag = false;
        // False until set, and false again after resetBluetoothApiSettings.
        return getBoolean(aContext,KEY_USE_AUTO_CONNECT,defaultFlag);
    }

    /**
     * Bluetooth connection setting whether you want to automatic connection settings
     * @param aContext Environment information(Context)
     * @param aUse If you want to automatic connection
     */
    public static void setUseAutoConnect(Context aContext,boolean aUse){
        Log.d(Tag.FILE, "setUseAutoConnect use="+aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_USE_AUTO_CONNECT, aUse);
        editor.commit();
    }

    /**
     * Bluetooth connection setting whether you want to automatic update connect mode
     * @param aContext Environment information(Context)
     * @return If you want to automatic update connect mode
     */
    public static boolean isEnableAutoUpdateConnectMode(Context aContext){
        // The default is computed on each call until a value is stored. After
        // resetBluetoothApiSettings it is computed again.
        boolean defaultFlag = CasioLibUtil.isNeedCorrectQualcommBT5_0();
        return getBoolean(aContext,KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE,defaultFlag);
    }

    /**
     * Bluetooth connection setting whether you want to automatic update connect mode
     * @param aContext Environment information(Context)
     * @param aUse If you want to automatic update connect mode
     */
    public static void setEnableAutoUpdateConnectMode(Context aContext,boolean aUse){
        Log.d(Tag.FILE, "setEnableAutoUpdateConnectMode enable="+aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE, aUse);
        editor.commit();
    }


    /**
     * Acquires the Bluetooth scan mode settings
     * @param aContext Environment information(Context)
     * @return Is used scan mode setting value
     */
    public static int getScanMode(Context aContext){
        // Returns 0 when unset or after resetBluetoothApiSettings.
        return getSharedPreferences(aContext).getInt(KEY_SCAN_MODE,0);
    }

    /**
     * Bluetooth scan setting, if the scan mode setting is used
     * @param aContext Environment information(Context)
     * @param aMode Scan mode settings
     */
    public static void setScanMode(Context aContext, int aMode){
        Log.d(Tag.FILE, "setScanMode mode="+aMode);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_SCAN_MODE, aMode);
        editor.commit();
    }

    /**
     * Bluetooth connection setting whether you want to automatic update scan mode
     * @param aContext Environment information(Context)
     * @return If you want to automatic update scan mode
     */
    public static boolean isEnableAutoUpdateScanMode(Context aContext){
        boolean defaultFlag = true;
        // True until set, and true again after resetBluetoothApiSettings.
        return getBoolean(aContext,KEY_ENABLE_AUTO_UPDATE_SCAN_MODE,defaultFlag);
    }

    /**
     * Bluetooth connection setting whether you want to automatic update scan mode
     * @param aContext Environment information(Context)
     * @param aUse If you want to automatic update scan mode
     */
    public static void setEnableAutoUpdateScanMode(Context aContext,boolean aUse){
        Log.d(Tag.FILE, "setEnableAutoUpdateScanMode enable="+aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ENABLE_AUTO_UPDATE_SCAN_MODE, aUse);
        editor.commit();
    }

    /**
     * Reset the API value of Bluetooth-related settings
     * Bluetooth scan mode
     * Auto update connection/scan mode
     * Delete the automatic connection setting
     * @param aContext Environment information(Context)
     */
    public static void resetBluetoothApiSettings(Context aContext){
        Log.d(Tag.FILE, "resetBluetoothApiSettings");
        SharedPreferences.Editor editor = getEditor(aContext);
        // All four removals share one commit, so they take effect together. Afterwards the getters
        // return their defaults: false, 0, the computed connect-mode default, and true.
        editor.remove(KEY_USE_AUTO_CONNECT);
        editor.remove(KEY_SCAN_MODE);
        editor.remove(KEY_ENABLE_AUTO_UPDATE_CONNECT_MODE);
        editor.remove(KEY_ENABLE_AUTO_UPDATE_SCAN_MODE);
        editor.commit();
    }

    /**
     * Set to the navigation name
     *
     * @param     aContext Environment information(Context)
     * @param     aName    Navigation name
     */
    public static void setAppControlName(Context aContext, String aName){
        SharedPreferences.Editor editor = getEditor(aContext);
        Log.d(Tag.FILE, "setAppControlName name=" + aName);
        editor.putString(KEY_APP_CONTROL_NAME, aName);
        editor.commit();
    }

    /**
     * Get the navigation name
     *
     * @param aContext Environment information(Context)
     * @return Navigation name
     */
    public static String getAppControlName(Context aContext) {
        // Returns null when unset. The key is public, so it can also be written outside this class
        // through getSharedPreferences().
        return getSharedPreferences(aContext).getString(KEY_APP_CONTROL_NAME, null);
    }

    /**
     * Gets the Global Time Synchronization enable setting value of the application.
     *
     * @param aContext Application environment information(Context)
     * @return the Global Time Synchronization enable setting value of the application
     */
    public static boolean isGlobalTimeSyncEnabled(Context aContext) {
        boolean defaultFlag = true;
        // True until set.
        return getSharedPreferences(aContext).getBoolean(KEY_GLOBAL_TIME_SYNC_ENABLED, defaultFlag);
    }
    /**
     * Set to the Global Time Synchronization enable setting value of the application.
     *
     * @param aEnabled Global Time Synchronization processing enable setting values
     */
    public static void setGlobalTimeSyncEnabled(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setGlobalTimeSyncEnabled enabled=" + aEnabled);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_GLOBAL_TIME_SYNC_ENABLED, aEnabled);
        editor.commit();
    }

    /**
     * Gets the setting value of Global Time Synchronization for test, whether to enable the server access.
     *
     * @param aContext Application environment information(Context)
     * @return the setting value of whether to enable Server access for test
     */
    public static boolean isGlobalTimeSyncTestEnabled(Context aContext) {
        boolean defaultFlag = false;
        // False until set.
        return getSharedPreferences(aContext).getBoolean(KEY_GLOBAL_TIME_SYNC_TEST_ENABLED, defaultFlag);
    }
    /**
     * Set to the Global Time Synchronization setting value of server access control flag for the test.
     *
     * @param aEnabled Global Time Synchronization server access control flag.
     */
    public static void setGlobalTimeSyncTestEnabled(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setGlobalTimeSyncTestEnabled enabled=" + aEnabled);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_GLOBAL_TIME_SYNC_TEST_ENABLED, aEnabled);
        editor.commit();
    }

    /**
     * Get whether notification received call
     *
     * @param aContext Environment information(Context)
     * @return true:Notification enabled / false:Notification disabled
     */
    public static boolean isEnabledIncomingCallAlertNotification(Context aContext){
        boolean defaultFlag = true;
        // True until set.
        return getSharedPreferences(aContext).getBoolean(KEY_INCOMING_CALL_ALERT_NOTIFICATION,defaultFlag);
    }

    /**
     * Set whether notification received call
     *
     * @param aContext Environment information(Context)
     * @param aEnabled true:Notification enabled / false:Notification disabled
     */
    public static void setEnabledIncomingCallAlertNotification(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setEnabledIncomingCallAlertNotification enabled=" + aEnabled);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_INCOMING_CALL_ALERT_NOTIFICATION, aEnabled);
        editor.commit();
    }

    /**
     * Get whether notification received mail
     *
     * @param aContext Environment information(Context)
     * @return true:Notification enabled / false:Notification disabled
     */
    public static boolean isEnabledIncomingMailAlertNotification(Context aContext){
        boolean defaultFlag = true;
        // True until set.
        return getSharedPreferences(aContext).getBoolean(KEY_INCOMING_MAIL_ALERT_NOTIFICATION,defaultFlag);
    }

    /**
     * Set whether notification received mail
     *
     * @param aContext Environment information(Context)
     * @param aEnabled true:Notification enabled / false:Notification disabled
     */
    public static void setEnabledIncomingMailAlertNotification(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setEnabledIncomingMailAlertNotification enabled=" + aEnabled);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_INCOMING_MAIL_ALERT_NOTIFICATION, aEnabled);
        editor.commit();
    }

    /**
     * Get whether filtering by contacts for incoming mail alert notification
     *
     * @param aContext Environment information(Context)
     * @return true:Filtering enabled / false:Filtering disabled
     */
    public static boolean isEnabledMailFilteringContacts(Context aContext){
        boolean defaultFlag = false;
        // False until set.
        return getSharedPreferences(aContext).getBoolean(KEY_MAIL_FILTERING_CONTACTS,defaultFlag);
    }

    /**
     * Set to filtering by contacts for incoming mail alert notification
     *
     * @param aContext Environment information(Context)
     * @param aEnabled true:Filtering enabled / false:Filtering disabled
     */
    public static void setEnabledMailFilteringContacts(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setEnabledMailFilteringContacts enabled=" + aEnabled);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_MAIL_FILTERING_CONTACTS, aEnabled);
        editor.commit();
    }

    /**
     * Get whether calendar notification received
     *
     * @param aContext Environment information(Context)
     * @return true:Notification enabled / false:Notification disabled
     */
    public static boolean isEnabledCalendarNotification(Context aContext){
        boolean defaultFlag = false;
        // False until set.
        return getSharedPreferences(aContext).getBoolean(KEY_CALENDAR_NOTIFICATION,defaultFlag);
    }

    /**
     * Set whether calendar notification received
     *
     * @param aContext Environment information(Context)
     * @param aEnabled true:Notification enabled / false:Notification disabled
     */
    public static void setEnabledCalendarNotification(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setEnabledCalendarNotification enabled=" + aEnabled);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CALENDAR_NOTIFICATION, aEnabled);
        editor.commit();
    }


    /**
     * Gets the app info app id
     *
     * @param     aContext Environment information(Context)
     * @return app info app id
     */
    public static String getAppInfoAppId(Context aContext) {
        // Returns null when no ID is stored. The value is logged on every read.
        String APP_ID = getSharedPreferences(aContext).getString(KEY_APP_INFO_APP_ID, null);
        Log.d(Tag.FILE, "getAppInfoAppId value=" + APP_ID);
        return APP_ID;
    }


    /**
     * Sets the app info app id
     *
     * @param     aContext Environment information(Context)
     */
    public static void setAppInfoAppId(Context aContext, String aAppId) {
        Log.d(Tag.FILE, "setAppInfoAppId value=" + aAppId);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putString(KEY_APP_INFO_APP_ID, aAppId);
        editor.commit();
    }

    /**
     * Checks whether the application version name differs from the recorded one, and records the current one if so.
     *
     * @param     aContext Environment information(Context)
     * @return true if the version name has changed
     */
    public static boolean isNewAppVersion(Context aContext) {
        boolean isUpgrade = false;

        String appVersion      = CasioLibUtil.getApplicationVersionName(aContext);

        String recordedVersion = getSharedPreferences(aContext).getString(KEY_APP_VERSION, null);

        // On first launch recordedVersion is null, equals() returns false and this reports a
        // change. appVersion itself must be non-null or this line throws NullPointerException.
        if(!appVersion.equals(recordedVersion)) {
            isUpgrade = true;
            // The current name is recorded as a side effect of the check, so only the first call
            // after a change returns true. Any later call in the same run returns false.
            setAppVersion(aContext, appVersion);        // Record the latest version
        }

        return isUpgrade;
    }

    /**
     * Sets for recording version information that has been updated
     *
     * @param     aContext Environment information(Context)
     */
    private static void setAppVersion(Context aContext, String aVersion) {
        Log.d(Tag.FILE, "setAppVersion version=" + aVersion);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putString(KEY_APP_VERSION, aVersion);
        editor.commit();
    }

    /**
     * Checks whether the build number is newer than the recorded one, and records it if so.
     *
     *
     * @param     aContext Environment information(Context)
     * @return true means if the build version is the latest
     */
    public static boolean isNewBuildVersion(Context aContext) {
        boolean isUpgrade          = false;
        int     appBuildVersion    = CasioLibUtil.getApplicationBuildNumber(aContext);
        // With nothing recorded the default 0 is used, so any positive build number reports an
        // upgrade on first launch.
        int     recordedAppVersion = getSharedPreferences(aContext)
                                                        .getInt(KEY_BUILD_VERSION, (int)BUILD_VERSION_DEFAULT);

        // Only a strictly larger build number counts. An equal number or a downgrade returns false
        // and leaves the recorded number unchanged, so after a downgrade the higher number stays
        // until a build exceeds it. Example: recorded 120, app 118 gives false and 120 stays; app
        // 121 gives true and 121 is stored.
        if(appBuildVersion > recordedAppVersion) {
            isUpgrade = true;
            setBuildVersion(aContext, appBuildVersion);     // Record the latest version
        }

        return isUpgrade;
    }

    /**
     * Sets the build version.
     *
     *
     * @param     aContext Environment information(Context)
     */
    private static void setBuildVersion(Context aContext, int aVersion) {
        Log.d(Tag.FILE, "setBuildVersion version=" + aVersion);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_BUILD_VERSION, aVersion); // SharedPreferences set value
        editor.commit();    // SharedPreferences Commit
    }

    /**
     * Gets the value indicating whether the service has been stopped by the user
     * @param aContext Environment information(Context)
     * @return true:It has been stopped / false:Running or other state
     */
    public static boolean isForegroundServiceStoppedFromUser(Context aContext) {
        // False until set, and false again after deleteAllData.
        return getBoolean(aContext,KEY_FOREGROUND_SERVICE_STOPPED_FROM_USER,false);
    }
    /**
     * Recording the value indicating whether the service has been stopped by the user
     * @param aContext Environment information(Context)
     * @param aStopped  true:Stoppage / false:Running or other state
     */
    public static void setForegroundServiceStoppedFromUser(Context aContext, boolean aStopped) {
        Log.d(Tag.FILE, "setForegroundServiceStoppedFromUser enabled=" + aStopped);
        putBoolean(aContext,KEY_FOREGROUND_SERVICE_STOPPED_FROM_USER,aStopped);
    }

    /*-------------------------------------------------*
     * Methods related to the internal file
     *-------------------------------------------------*/

    /**
     * Gets the SharedPreferences instance.
     *
     * @return a SharedPreferences instance
     */
    public static SharedPreferences getSharedPreferences(Context aContext) {
        // Every key in this class lives in the one private file "CasioLibPrefs". Anything written
        // through this public accessor shares that file and is removed by deleteAllData.
        return aContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gets the Editor instance
     *
     * @return a Editor instance
     */
    private static SharedPreferences.Editor getEditor(Context aContext) {
        // Each call returns a new editor, so changes made through different calls are committed
        // separately and not as a batch.
        return getSharedPreferences(aContext).edit();
    }

    /*-------------------------------------------------*
     * Private constructor: this class is not instantiated.
     *-------------------------------------------------*/
    private CasioLibPrefs() {
    }

    /**
     * Deletes all data stored in these preferences.
     *
     * @param aContext Environment information(Context)
     */
    public static void deleteAllData(Context aContext) {
        Log.d(Tag.OTHER, "CasioLibPrefs.deleteAllData()");

        // Retain the privacy setting version and restore it after deleting all information.
        int privacySettingVersion = getPrivacySettingVersion(aContext);

        SharedPreferences.Editor editor = getEditor(aContext);
        // clear() removes every key in this file, including keys written through the public
        // getSharedPreferences() or under public key names such as KEY_APP_CONTROL_NAME. It also
        // removes the recorded app and build versions, so the next isNewAppVersion and
        // isNewBuildVersion calls return true.
        editor.clear();
        editor.commit();

        // The version is read before clear() and written back after it. Reversing the order would
        // lose it. If it was never set, -1 is read and -1 is written back, so the getter still
        // returns -1 afterwards.
        setPrivacySettingVersion(aContext, privacySettingVersion);
    }

    public static void setEnablePrivacySettingOptionGoogleAnalytics(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setEnablePrivacySettingOptionGoogleAnalytics enable=" + aEnabled);

        putBoolean(aContext, KEY_PRIVACY_SETTING_OPTION_GOOGLE_ANALYTICS, aEnabled);
    }

    /**
     * The caller supplies the default, so different callers can see different results while the
     * key is unset.
     */
    public static boolean isEnablePrivacySettingOptionGoogleAnalytics(Context aContext, boolean aDefaultValue) {
        return getBoolean(aContext, KEY_PRIVACY_SETTING_OPTION_GOOGLE_ANALYTICS, aDefaultValue);
    }

    public static void setEnablePrivacySettingOptionAdobeAnalytics(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setEnablePrivacySettingOptionAdobeAnalytics enable=" + aEnabled);

        putBoolean(aContext, KEY_PRIVACY_SETTING_OPTION_ADOBE_ANALYTICS, aEnabled);
    }

    /**
     * Like the other privacy options, the default comes from the caller.
     */
    public static boolean isEnablePrivacySettingOptionAdobeAnalytics(Context aContext, boolean aDefaultValue) {
        return getBoolean(aContext, KEY_PRIVACY_SETTING_OPTION_ADOBE_ANALYTICS, aDefaultValue);
    }

    public static void setEnablePrivacySettingMandatory(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setEnablePrivacySettingMandatory enable=" + aEnabled);

        putBoolean(aContext, KEY_PRIVACY_SETTING_MANDATORY, aEnabled);
    }

    /**
     * Caller-supplied default, as with the analytics options.
     */
    public static boolean isEnablePrivacySettingMandatory(Context aContext, boolean aDefaultValue) {
        return getBoolean(aContext, KEY_PRIVACY_SETTING_MANDATORY, aDefaultValue);
    }

    public static boolean isPrivacySettingAnswered(Context aContext) {
        boolean defaultValue = false;
        // False until answered. deleteAllData removes this flag but keeps the privacy setting
        // version.
        return getBoolean(aContext, KEY_PRIVACY_SETTING_ANSWERED, defaultValue);
    }

    public static void setPrivacySettingAnswered(Context aContext, boolean aAnswered) {
        Log.d(Tag.FILE, "setPrivacySettingAnswered answered=" + aAnswered);

        putBoolean(aContext, KEY_PRIVACY_SETTING_ANSWERED, aAnswered);
    }

    /**
     * Returns -1 when no version has ever been stored. deleteAllData keeps this value.
     */
    public static int getPrivacySettingVersion(Context aContext) {
        return getInt(aContext, KEY_PRIVACY_SETTING_VERSION);
    }

    public static void setPrivacySettingVersion(Context aContext, int aVersion) {
        Log.d(Tag.FILE, "setPrivacySettingVersion version=" + aVersion);

        putInt(aContext, KEY_PRIVACY_SETTING_VERSION, aVersion);
    }

    /**
     * Gets the value of the watch force to reconnect the setting process.
     * @param aContext Context
     * @return The value of the watch force to reconnect the setting process.
     */
    public static boolean isForceReconnectByDSTSetting(Context aContext){
        // A cleared flag and a stored false both read as false.
        return getBoolean(aContext,KEY_FORCE_RECONNECT_BY_DST_SETTING,false);
    }

    /**
     * Sets the value of the watch force to reconnect the setting process.
     * @param aContext Context
     * @param aValue set to value
     */
    public static void setForceReconnectByDSTSetting(Context aContext, boolean aValue) {
        Log.d(Tag.FILE, "setForceReconnectByDSTSetting aValue=" + aValue);
        putBoolean(aContext, KEY_FORCE_RECONNECT_BY_DST_SETTING, aValue);
    }

    /**
     * Clear the value of the watch force to reconnect the setting process.
     * @param aContext Context
     */
    public static void clearForceReconnectByDSTSetting(Context aContext) {
        Log.d(Tag.FILE, "clearForceReconnectByDSTSetting");
        SharedPreferences.Editor editor = getEditor(aContext);
        // Removing the key and storing false give the same getter result.
        editor.remove(KEY_FORCE_RECONNECT_BY_DST_SETTING);
        editor.commit();
    }

    /**
     * Gets the value to forcibly disable the HT-WT multiple mode.
     * @param aContext Context
     */
    public static boolean getForceDisableHTWTMultipleMode(Context aContext) {
        boolean defaultValue = false;
        // False until set.
        return getBoolean(aContext, KEY_FORCE_DISABLE_HT_WT_MULTIPLE_MODE, defaultValue);
    }

    /**
     * Sets the value to forcibly disable the HT-WT multiple mode.
     * @param aContext Context
     * @param aEnabled whether forcibly disable the HT-WT multiple mode
     */
    public static void setForceDisableHTWTMultipleMode(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setForceDisableHTWTMultipleMode enabled=" + aEnabled);
        putBoolean(aContext, KEY_FORCE_DISABLE_HT_WT_MULTIPLE_MODE, aEnabled);
    }

    /**
     * Gets whether multiple connections are restricted.
     * The default value comes from the library configuration.
     * @param aContext Context
     * @return true: restricted
     */
    public static boolean isRestrictMultiConnection(Context aContext) {
        // The default follows the configuration on each call until setRestrictMultiConnection
        // stores a value.
        boolean defaultValue = CasioLib.getInstance().getConfig().mRestrictMultiConnection;
        return getBoolean(aContext, KEY_RESTRICT_MULTI_CONNECTION, defaultValue);
    }

    /**
     * Sets whether multiple connections are restricted.
     * @param aContext Context
     * @param aRestrict true: restricted
     */
    public static void setRestrictMultiConnection(Context aContext, boolean aRestrict) {
        Log.d(Tag.FILE, "setRestrictMultiConnection restrict=" + aRestrict);
        putBoolean(aContext, KEY_RESTRICT_MULTI_CONNECTION, aRestrict);
    }

    /**
     * Gets the link loss alert level.
     * Unknown stored values fall back to the default level.
     * @param aContext Context
     * @return the link loss alert level
     */
    public static BleConstants.AlertLevel getLinkLossAlertLevel(Context aContext) {
        int value = getInt(aContext, KEY_LINK_LOSS_ALERT);
        // The stored value is -1 when unset. Only 0, 1 and 2 map to a level, and any other value,
        // -1 included, gives DEFAULT_LINK_LOSS_ALERT.
        switch (value) {
            case 0:
                return BleConstants.AlertLevel.NO_ALERT;
            case 1:
                return BleConstants.AlertLevel.MILD_ALERT;
            case 2:
                return BleConstants.AlertLevel.HIGH_ALERT;
            default:
                return DEFAULT_LINK_LOSS_ALERT;
        }
    }

    /**
     * Sets the link loss alert level.
     * @param aContext Context
     * @param aLevel the link loss alert level
     */
    public static void setLinkLossAlertLevel(Context aContext, BleConstants.AlertLevel aLevel) {
        Log.d(Tag.FILE, "setLinkLossAlertLevel level=" + aLevel);
        // Stores getValue() of the level. It reads back as the same level only if that value is 0,
        // 1 or 2.
        putInt(aContext, KEY_LINK_LOSS_ALERT, aLevel.getValue());
    }

    /**
     * Gets whether the foreground service is started when the app is launched next time.
     * @param aContext
     * @return true: start it
     */
    @Deprecated
    public static boolean isStartForegroundServiceWhenLaunchNextTime(Context aContext) {
        // False when unset. The key is kept so that values stored earlier can still be read.
        return getBoolean(aContext, KEY_START_FOREGROUND_SERVICE_WHEN_LAUNCH_NEXT_TIME, false);
    }

    @Deprecated
    public static void setStartForegroundServiceWhenLaunchNextTime(Context aContext, boolean aValue) {
        Log.d(Tag.FILE, "setStartForegroundServiceWhenLaunchNextTime aValue=" + aValue);
        putBoolean(aContext, KEY_START_FOREGROUND_SERVICE_WHEN_LAUNCH_NEXT_TIME, aValue);
    }

    public static boolean getTimeAdjustmentNotificationEnabled(Context aContext) {
        boolean defaultFlag = true;
        // True until set.
        return getBoolean(aContext, KEY_TIME_ADJUSTMENT_NOTIFICATION_ENABLED, defaultFlag);
    }

    public static void setTimeAdjustmentNotificationEnabled(Context aContext, boolean aEnabled) {
        Log.d(Tag.FILE, "setTimeAdjustmentNotificationEnabled enabled=" + aEnabled);
        putBoolean(aContext, KEY_TIME_ADJUSTMENT_NOTIFICATION_ENABLED, aEnabled);
    }

    /**
     * A method for getting a Connection Param Command
     * @param aContext Environment information(Context)
     * @return Connection Param Command
     */
    public static int getConnectionParamCommand(Context aContext) {
        // Unset command reads as 0, and the matching use flag reads as false.
        int defaultValue = 0;
        return getSharedPreferences(aContext).getInt(KEY_CONNECTION_PARAM_COMMAND, defaultValue);
    }

    /**
     * A method for setting a Connection Param Command
     * @param aContext Environment information(Context)
     * @param aValue Connection Param Command
     */
    public static void setConnectionParamCommand(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setConnectionParamCommand value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_CONNECTION_PARAM_COMMAND, aValue);
        editor.commit();
    }

    /**
     * A method that determines if the Connection Param Command is used
     * @param aContext Environment information(Context)
     * @return If it is used, it returns true.
     */
    public static boolean isUseConnectionParamCommand(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_CONNECTION_PARAM_USE_COMMAND, defaultFlag);
    }

    /**
     * A method that sets if the Connection Param Command is used
     * @param aContext Environment information(Context)
     * @param aUse true: used, false: not used
     */
    public static void setUseConnectionParamCommand(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseConnectionParamCommand use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CONNECTION_PARAM_USE_COMMAND, aUse);
        editor.commit();
    }

    /**
     * A method for getting a Minimum Connection Interval
     * @param aContext Environment information(Context)
     * @return Minimum Connection Interval
     */
    public static int getConnectionParamMinimumConnectionInterval(Context aContext) {
        // Each connection parameter has a value key and a separate use flag. The flag defaults to
        // false while the value has its own default (6 here), and each is read on its own.
        int defaultValue = 6;
        return getSharedPreferences(aContext).getInt(KEY_CONNECTION_PARAM_MINIMUM_CONNECTION_INTERVAL, defaultValue);
    }

    /**
     * A method for setting a Minimum Connection Interval
     * @param aContext Environment information(Context)
     * @param aValue Minimum Connection Interval
     */
    public static void setConnectionParamMinimumConnectionInterval(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setConnectionParamMinimumConnectionInterval value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_CONNECTION_PARAM_MINIMUM_CONNECTION_INTERVAL, aValue);
        editor.commit();
    }

    /**
     * A method that determines if the minimum connection interval is used
     * @param aContext Environment information(Context)
     * @return If it is used, it returns true.
     */
    public static boolean isUseConnectionParamMinimumConnectionInterval(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_CONNECTION_PARAM_USE_MINIMUM_CONNECTION_INTERVAL, defaultFlag);
    }

    /**
     * A method that sets if the minimum connection interval is used
     * @param aContext Environment information(Context)
     * @param aUse true: used, false: not used
     */
    public static void setUseConnectionParamMinimumConnectionInterval(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseConnectionParamMinimumConnectionInterval use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CONNECTION_PARAM_USE_MINIMUM_CONNECTION_INTERVAL, aUse);
        editor.commit();
    }

    /**
     * A method for getting a Maximum Connection Interval
     * @param aContext Environment information(Context)
     * @return Maximum Connection Interval
     */
    public static int getConnectionParamMaxConnectionInterval(Context aContext) {
        // The default is 6, the same as the minimum interval, so with nothing stored the two
        // getters agree.
        int defaultValue = 6;
        return getSharedPreferences(aContext).getInt(KEY_CONNECTION_PARAM_MAX_CONNECTION_INTERVAL, defaultValue);
    }

    /**
     * A method for setting a Maximum Connection Interval
     * @param aContext Environment information(Context)
     * @param aValue Maximum Connection Interval
     */
    public static void setConnectionParamMaxConnectionInterval(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setConnectionParamMaxConnectionInterval value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_CONNECTION_PARAM_MAX_CONNECTION_INTERVAL, aValue);
        editor.commit();
    }

    /**
     * A method that determines if the Maximum connection interval is used
     * @param aContext Environment information(Context)
     * @return If it is used, it returns true.
     */
    public static boolean isUseConnectionParamMaxConnectionInterval(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_CONNECTION_PARAM_USE_MAX_CONNECTION_INTERVAL, defaultFlag);
    }

    /**
     * A method that sets if the Maximum connection interval is used
     * @param aContext Environment information(Context)
     * @param aUse true: used, false: not used
     */
    public static void setUseConnectionParamMaxConnectionInterval(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseConnectionParamMaxConnectionInterval use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CONNECTION_PARAM_USE_MAX_CONNECTION_INTERVAL, aUse);
        editor.commit();
    }

    /**
     * A method for getting a Connection Latency
     * @param aContext Environment information(Context)
     * @return Connection Latency
     */
    public static int getConnectionParamConnLatency(Context aContext) {
        // Unset latency reads as 0.
        int defaultValue = 0;
        return getSharedPreferences(aContext).getInt(KEY_CONNECTION_PARAM_CONN_LATENCY, defaultValue);
    }

    /**
     * A method for setting a Connection Latency
     * @param aContext Environment information(Context)
     * @param aValue Connection Latency
     */
    public static void setConnectionParamConnLatency(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setConnectionParamConnLatency value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_CONNECTION_PARAM_CONN_LATENCY, aValue);
        editor.commit();
    }

    /**
     * A method that determines if the Connection Latency is used
     * @param aContext Environment information(Context)
     * @return If it is used, it returns true.
     */
    public static boolean isUseConnectionParamConnLatency(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_CONNECTION_PARAM_USE_CONN_LATENCY, defaultFlag);
    }

    /**
     * A method that sets if the Connection Latency is used
     * @param aContext Environment information(Context)
     * @param aUse true: used, false: not used
     */
    public static void setUseConnectionParamConnLatency(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseConnectionParamConnLatency use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CONNECTION_PARAM_USE_CONN_LATENCY, aUse);
        editor.commit();
    }

    /**
     * A method for getting a Supervision Timeout
     * @param aContext Environment information(Context)
     * @return Supervision Timeout
     */
    public static int getConnectionParamSupervisionTimeout(Context aContext) {
        // Unset supervision timeout reads as 10.
        int defaultValue = 10;
        return getSharedPreferences(aContext).getInt(KEY_CONNECTION_PARAM_SUPERVISION_TIMEOUT, defaultValue);
    }

    /**
     * A method for setting a Supervision Timeout
     * @param aContext Environment information(Context)
     * @param aValue Supervision Timeout
     */
    public static void setConnectionParamSupervisionTimeout(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setConnectionParamSupervisionTimeout value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_CONNECTION_PARAM_SUPERVISION_TIMEOUT, aValue);
        editor.commit();
    }

    /**
     * A method that determines if the Supervision Timeout is used
     * @param aContext Environment information(Context)
     * @return If it is used, it returns true.
     */
    public static boolean isUseConnectionParamSupervisionTimeout(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_CONNECTION_PARAM_USE_SUPERVISION_TIMEOUT, defaultFlag);
    }

    /**
     * A method that sets if the Supervision Timeout is used
     * @param aContext Environment information(Context)
     * @param aUse true: used, false: not used
     */
    public static void setUseConnectionParamSupervisionTimeout(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseConnectionParamSupervisionTimeout use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_CONNECTION_PARAM_USE_SUPERVISION_TIMEOUT, aUse);
        editor.commit();
    }

    /**
     * Get immediately after link loss advertise timer
     * @param aContext Environment information(Context)
     * @return Immediately after link loss advertise timer
     */
    public static int getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(Context aContext) {
        // The advertise parameters follow one pattern. Timers, frequencies and the regular beacon
        // timer default to 1, intervals to 32, and every use flag to false.
        int defaultValue = 1;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISING_TIME, defaultValue);
    }

    /**
     * Set immediately after link loss advertise timer
     * @param aContext Environment information(Context)
     * @param aValue Immediately after link loss advertise timer
     */
    public static void setAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISING_TIME, aValue);
        editor.commit();
    }

    /**
     * Determine if the use of immediately after link loss advertise timer
     * @param aContext Environment information(Context)
     * @return Use of immediately after link loss advertise timer
     */
    public static boolean isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISING_TIME, defaultFlag);
    }

    /**
     * Set to use immediately after link loss advertise timer
     * @param aContext Environment information(Context)
     * @param aUse Use of immediately after link loss advertise timer
     */
    public static void setUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertisingTime use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISING_TIME, aUse);
        editor.commit();
    }

    /**
     * Get immediately after link loss advertise interval
     * @param aContext Environment information(Context)
     * @return Immediately after link loss advertise interval
     */
    public static int getAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(Context aContext) {
        int defaultValue = 32;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, defaultValue);
    }

    /**
     * Set immediately after link loss advertise interval
     * @param aContext Environment information(Context)
     * @param aValue Immediately after link loss advertise interval
     */
    public static void setAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, aValue);
        editor.commit();
    }

    /**
     * Determine the use of immediately after link loss advertise interval
     * @param aContext Environment information(Context)
     * @return Use of immediately after link loss advertise interval
     */
    public static boolean isUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, defaultFlag);
    }

    /**
     * Set to use immediately after link loss advertise interval
     * @param aContext Environment information(Context)
     * @param aUse Use of immediately after link loss advertise interval
     */
    public static void setUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamAdvertiseImmediatelyAfterLinkLossAdvertiseInterval use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_ADVERTISE_IMMEDIATELY_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, aUse);
        editor.commit();
    }

    /**
     * Get advertise timer by key operation after sleep or reset
     * @param aContext Environment information(Context)
     * @return Advertise timer by key operation after sleep or reset
     */
    public static int getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(Context aContext) {
        int defaultValue = 1;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISING_TIME, defaultValue);
    }

    /**
     * Set to advertise timer by key operation after sleep or reset
     * @param aContext Environment information(Context)
     * @param aValue Advertise timer by key operation after sleep or reset
     */
    public static void setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISING_TIME, aValue);
        editor.commit();
    }

    /**
     * Determine if the use of advertise timer by key operation after sleep or reset
     * @param aContext Environment information(Context)
     * @return Use of advertise timer by key operation after sleep or reset
     */
    public static boolean isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISING_TIME, defaultFlag);
    }

    /**
     * Set to use advertise timer by key operation after sleep or reset
     * @param aContext Environment information(Context)
     * @param aUse Use of advertise timer by key operation after sleep or reset
     */
    public static void setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertisingTime use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISING_TIME, aUse);
        editor.commit();
    }

    /**
     * Get advertise interval by key operation after sleep or reset
     * @param aContext Environment information(Context)
     * @return Advertise interval by key operation after sleep or reset
     */
    public static int getAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(Context aContext) {
        int defaultValue = 32;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISE_INTERVAL, defaultValue);
    }

    /**
     * Set to advertise interval by key operation after sleep or reset
     * @param aContext Environment information(Context)
     * @param aValue Advertise interval by key operation after sleep or reset
     */
    public static void setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISE_INTERVAL, aValue);
        editor.commit();
    }

    /**
     * Determine if the use of advertise interval by key operation after sleep or reset
     * @param aContext Environment information(Context)
     * @return Use of advertise interval by key operation after sleep or reset
     */
    public static boolean isUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISE_INTERVAL, defaultFlag);
    }

    /**
     * Set to use advertise interval by key operation after sleep or reset
     * @param aContext Environment information(Context)
     * @param aUse Use of advertise interval by key operation after sleep or reset
     */
    public static void setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_AFTER_SLEEP_RESET_OR_KEY_FUNCTION_ADVERTISE_INTERVAL, aUse);
        editor.commit();
    }

    /**
     * Get high interval advertisement after link loss advertise timer
     * @param aContext Environment information(Context)
     * @return High interval advertisement after link loss advertise timer
     */
    public static int getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(Context aContext) {
        int defaultValue = 1;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, defaultValue);
    }

    /**
     * Set to high interval advertisement after link loss advertise timer
     * @param aContext Environment information(Context)
     * @param aValue High interval advertisement after link loss advertise timer
     */
    public static void setAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, aValue);
        editor.commit();
    }

    /**
     * Determine if the use of high interval advertisement after link loss advertise timer
     * @param aContext Environment information(Context)
     * @return Use of high interval advertisement after link loss advertise timer
     */
    public static boolean isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, defaultFlag);
    }

    /**
     * Set to use high interval advertisement after link loss advertise timer
     * @param aContext Environment information(Context)
     * @param aUse Use of high interval advertisement after link loss advertise timer
     */
    public static void setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertisingTime use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, aUse);
        editor.commit();
    }

    /**
     * Get high interval advertisement after link loss advertise interval
     * @param aContext Environment information(Context)
     * @return High interval advertisement after link loss advertise interval
     */
    public static int getAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(Context aContext) {
        int defaultValue = 32;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, defaultValue);
    }

    /**
     * Set to high interval advertisement after link loss advertise interval
     * @param aContext Environment information(Context)
     * @param aValue High interval advertisement after link loss advertise interval
     */
    public static void setAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, aValue);
        editor.commit();
    }

    /**
     * Determine if the use of high interval advertisement after link loss advertise interval
     * @param aContext Environment information(Context)
     * @return Use of high interval advertisement after link loss advertise interval
     */
    public static boolean isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, defaultFlag);
    }

    /**
     * Set to use high interval advertisement after link loss advertise interval
     * @param aContext Environment information(Context)
     * @param aUse Use of high interval advertisement after link loss advertise interval
     */
    public static void setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossAdvertiseInterval use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, aUse);
        editor.commit();
    }

    /**
     * Get high interval advertisement frequency to advertise after link loss
     * @param aContext Environment information(Context)
     * @return High interval advertisement frequency to advertise after link loss
     */
    public static int getAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(Context aContext) {
        int defaultValue = 1;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, defaultValue);
    }

    /**
     * Set to high interval advertisement frequency to advertise after link loss
     * @param aContext Environment information(Context)
     * @param aValue High interval advertisement frequency to advertise after link loss
     */
    public static void setAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, aValue);
        editor.commit();
    }

    /**
     * Determine if the use of high interval advertisement frequency to advertise after link loss
     * @param aContext Environment information(Context)
     * @return Use of high interval advertisement frequency to advertise after link loss
     */
    public static boolean isUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, defaultFlag);
    }

    /**
     * Set to use high interval advertisement frequency to advertise after link loss
     * @param aContext Environment information(Context)
     * @param aUse Use of high interval advertisement frequency to advertise after link loss
     */
    public static void setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamHighIntervalAdvertisementAfterLinkLossFrequencyToAdvertise use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_HIGH_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, aUse);
        editor.commit();
    }

    /**
     * Get low interval advertisement after link loss advertise timer
     * @param aContext Environment information(Context)
     * @return Low interval advertisement after link loss advertise timer
     */
    public static int getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(Context aContext) {
        int defaultValue = 1;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, defaultValue);
    }

    /**
     * Set to low interval advertisement after link loss advertise timer
     * @param aContext Environment information(Context)
     * @param aValue Low interval advertisement after link loss advertise timer
     */
    public static void setAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, aValue);
        editor.commit();
    }

    /**
     * Determine if the use of low interval advertisement after link loss advertise timer
     * @param aContext Environment information(Context)
     * @return Use of low interval advertisement after link loss advertise timer
     */
    public static boolean isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, defaultFlag);
    }

    /**
     * Set to use low interval advertisement after link loss advertise timer
     * @param aContext Environment information(Context)
     * @param aUse Use of low interval advertisement after link loss advertise timer
     */
    public static void setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertisingTime use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISING_TIME, aUse);
        editor.commit();
    }

    /**
     * Get low interval advertisement after link loss advertise interval
     * @param aContext Environment information(Context)
     * @return Low interval advertisement after link loss advertise interval
     */
    public static int getAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(Context aContext) {
        int defaultValue = 32;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, defaultValue);
    }

    /**
     * Set to low interval advertisement after link loss advertise interval
     * @param aContext Environment information(Context)
     * @param aValue Low interval advertisement after link loss advertise interval
     */
    public static void setAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, aValue);
        editor.commit();
    }

    /**
     * Determine if the use of low interval advertisement after link loss advertise interval
     * @param aContext Environment information(Context)
     * @return Use of low interval advertisement after link loss advertise interval
     */
    public static boolean isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, defaultFlag);
    }

    /**
     * Set to use low interval advertisement after link loss advertise interval
     * @param aContext Environment information(Context)
     * @param aUse Use of low interval advertisement after link loss advertise interval
     */
    public static void setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossAdvertiseInterval use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_ADVERTISE_INTERVAL, aUse);
        editor.commit();
    }

    /**
     * Get low interval advertisement frequency to advertise after link loss
     * @param aContext Environment information(Context)
     * @return Low interval advertisement frequency to advertise after link loss
     */
    public static int getAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(Context aContext) {
        int defaultValue = 1;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, defaultValue);
    }

    /**
     * Set to low interval advertisement frequency to advertise after link loss
     * @param aContext Environment information(Context)
     * @param aValue Low interval advertisement frequency to advertise after link loss
     */
    public static void setAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, aValue);
        editor.commit();
    }

    /**
     * Determine if the use of low interval advertisement frequency to advertise after link loss
     * @param aContext Environment information(Context)
     * @return Use of low interval advertisement frequency to advertise after link loss
     */
    public static boolean isUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, defaultFlag);
    }

    /**
     * Set to use low interval advertisement frequency to advertise after link loss
     * @param aContext Environment information(Context)
     * @param aUse Use of low interval advertisement frequency to advertise after link loss
     */
    public static void setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamLowIntervalAdvertisementAfterLinkLossFrequencyToAdvertise use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_LOW_INTERVAL_ADVERTISEMENT_AFTER_LINK_LOSS_FREQUENCY_TO_ADVERTISE, aUse);
        editor.commit();
    }

    /**
     * Get period until suspension of auto advertise
     * @param aContext Environment information(Context)
     * @return Period until suspension of auto advertise
     */
    public static int getAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(Context aContext) {
        // Unlike the other advertise parameters, this period defaults to 0.
        int defaultValue = 0;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_PERIOD_UNTIL_SUSPENSION_OF_AUTO_ADVERTISE, defaultValue);
    }

    /**
     * Set to period until suspension of auto advertise
     * @param aContext Environment information(Context)
     * @param aValue Period until suspension of auto advertise
     */
    public static void setAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_PERIOD_UNTIL_SUSPENSION_OF_AUTO_ADVERTISE, aValue);
        editor.commit();
    }

    /**
     * Determine if the use of period until suspension of auto advertise
     * @param aContext Environment information(Context)
     * @return Use of period until suspension of auto advertise
     */
    public static boolean isUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_PERIOD_UNTIL_SUSPENSION_OF_AUTO_ADVERTISE, defaultFlag);
    }

    /**
     * Set to use period until suspension of auto advertise
     * @param aContext Environment information(Context)
     * @param aUse Use of period until suspension of auto advertise
     */
    public static void setUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_PERIOD_UNTIL_SUSPENSION_OF_AUTO_ADVERTISE, aUse);
        editor.commit();
    }

    /**
     * Get regular beacon advertisement advertise timer
     * @param aContext Environment information(Context)
     * @return Regular beacon advertisement advertise timer
     */
    public static int getAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(Context aContext) {
        int defaultValue = 1;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_REGULAR_BEACON_ADVERTISEMENT_ADVERTISING_TIME, defaultValue);
    }

    /**
     * Set to regular beacon advertisement advertise timer
     * @param aContext Environment information(Context)
     * @param aValue Regular beacon advertisement advertise timer
     */
    public static void setAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamRegularBeaconAdvertisementAdvertisingTime value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_REGULAR_BEACON_ADVERTISEMENT_ADVERTISING_TIME, aValue);
        editor.commit();
    }

    /**
     * Determine if the use of regular beacon advertisement advertise timer
     * @param aContext Environment information(Context)
     * @return Use of regular beacon advertisement advertise timer
     */
    public static boolean isUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_REGULAR_BEACON_ADVERTISEMENT_ADVERTISING_TIME, defaultFlag);
    }

    /**
     * Set to use regular beacon advertisement advertise timer
     * @param aContext Environment information(Context)
     * @param aUse Use of regular beacon advertisement advertise timer
     */
    public static void setUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_REGULAR_BEACON_ADVERTISEMENT_ADVERTISING_TIME, aUse);
        editor.commit();
    }

    /**
     * Get regular beacon advertisement advertise interval
     * @param aContext Environment information(Context)
     * @return Regular beacon advertisement advertise interval
     */
    public static int getAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(Context aContext) {
        int defaultValue = 32;
        return getSharedPreferences(aContext).getInt(KEY_ADVERTISE_PARAM_REGULAR_BEACON_ADVERTISEMENT_ADVERTISE_INTERVAL, defaultValue);
    }

    /**
     * Set to regular beacon advertisement advertise interval
     * @param aContext Environment information(Context)
     * @param aValue Regular beacon advertisement advertise interval
     */
    public static void setAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(Context aContext, int aValue) {
        Log.d(Tag.FILE, "setAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putInt(KEY_ADVERTISE_PARAM_REGULAR_BEACON_ADVERTISEMENT_ADVERTISE_INTERVAL, aValue);
        editor.commit();
    }

    /**
     * Determine if the use of regular beacon advertisement advertise interval
     * @param aContext Environment information(Context)
     * @return Use of regular beacon advertisement advertise interval
     */
    public static boolean isUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(Context aContext) {
        boolean defaultFlag = false;
        return getSharedPreferences(aContext).getBoolean(KEY_ADVERTISE_PARAM_USE_REGULAR_BEACON_ADVERTISEMENT_ADVERTISE_INTERVAL, defaultFlag);
    }

    /**
     * Set to use regular beacon advertisement advertise interval
     * @param aContext Environment information(Context)
     * @param aUse Use of regular beacon advertisement advertise interval
     */
    public static void setUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseAdvertiseParamRegularBeaconAdvertisementAdvertiseInterval use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_ADVERTISE_PARAM_USE_REGULAR_BEACON_ADVERTISEMENT_ADVERTISE_INTERVAL, aUse);
        editor.commit();
    }

    /**
     * A method that determines if a test country code is used
     * @param aContext Environment information(Context)
     * @return If it is used, it returns true.
     */
    public static boolean isUseTestCountryCode(Context aContext) {
        boolean defaultFlag = false;
        // False until set.
        return getSharedPreferences(aContext).getBoolean(KEY_USE_TEST_COUNTRY_CODE, defaultFlag);
    }

    /**
     * A method that sets if a test country code is used
     * @param aContext Environment information(Context)
     * @param aUse true: used, false: not used
     */
    public static void setUseTestCountryCode(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "setUseTestCountryCode use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_USE_TEST_COUNTRY_CODE, aUse);
        editor.commit();
    }

    /**
     * A method for getting the test country type
     * @param aContext Environment information(Context)
     * @return test country type (UNKNOWN if unset)
     */
    public static CountryJudgmentServer.CountryType getTestCountryCode(Context aContext) {
        String countryCode = getSharedPreferences(aContext).getString(KEY_TEST_COUNTRY_CODE, null);
        // An unset key passes null, and UNKNOWN is supplied as the fallback type.
        return CountryJudgmentServer.CountryType.getCountryTypeFromCountryCode(countryCode, CountryJudgmentServer.CountryType.UNKNOWN);
    }

    /**
     * A method for setting the test country type
     * @param aContext Environment information(Context)
     * @param aCountryType
     */
    public static void setTestCountryCode(Context aContext, CountryJudgmentServer.CountryType aCountryType) {
        // aCountryType must not be null, because both the log line and the write call
        // getCountryCode() on it.
        Log.d(Tag.FILE, "setTestCountryCode code=" + aCountryType.getCountryCode());
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putString(KEY_TEST_COUNTRY_CODE, aCountryType.getCountryCode());
        editor.commit();
    }

    /**
     * A method that determines if a test location for the HT city is used
     * @param aContext Environment information(Context)
     * @return If it is used, it returns true.
     */
    public static boolean isUseTestLocationForHTCity(Context aContext) {
        boolean defaultFlag = false;
        // False until set.
        return getSharedPreferences(aContext).getBoolean(KEY_USE_TEST_LOCATION_FOR_HT_CITY, defaultFlag);
    }

    /**
     * A method that sets if a test location for the HT city is used
     * @param aContext Environment information(Context)
     * @param aUse true: used, false: not used
     */
    public static void setUseTestLocationForHTCity(Context aContext, boolean aUse) {
        Log.d(Tag.FILE, "isUseTestLocationForHTCity use=" + aUse);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_USE_TEST_LOCATION_FOR_HT_CITY, aUse);
        editor.commit();
    }

    /**
     * Only latitude and longitude are kept. Altitude, accuracy, provider and fix time are dropped,
     * and the timestamp has its own key and setter, written in a separate commit.
     */
    public static void setLocationForHTLocationAndRadioInformation(Context aContext, Location aLocation) {
        Log.d(Tag.FILE, "setLocationForHTLocationAndRadioInformation location=" + aLocation);
        SharedPreferences.Editor editor = getEditor(aContext);
        // Latitude and longitude go into one editor and one commit, so the getter never sees one
        // updated without the other. aLocation must not be null.
        editor.putLong(KEY_LATITUDE_FOR_HT_LOCATION_AND_RADIO_INFORMATION, Double.doubleToRawLongBits(aLocation.getLatitude()));
        editor.putLong(KEY_LONGITUDE_FOR_HT_LOCATION_AND_RADIO_INFORMATION, Double.doubleToRawLongBits(aLocation.getLongitude()));
        editor.commit();
    }

    public static Location getLocationForHTLocationAndRadioInformation(Context aContext) {
        // Both coordinates fall back to Long.MIN_VALUE, which no stored coordinate normally has.
        // One exception: the raw bit pattern of -0.0 is exactly Long.MIN_VALUE, so a coordinate
        // stored as -0.0 reads back as unset and the method returns null.
        long latitudeBits = getSharedPreferences(aContext).getLong(KEY_LATITUDE_FOR_HT_LOCATION_AND_RADIO_INFORMATION, Long.MIN_VALUE);
        long longitudeBits = getSharedPreferences(aContext).getLong(KEY_LONGITUDE_FOR_HT_LOCATION_AND_RADIO_INFORMATION, Long.MIN_VALUE);
        // Long.MIN_VALUE marks an unset coordinate
        if(latitudeBits == Long.MIN_VALUE || longitudeBits == Long.MIN_VALUE) {
            // If either key is missing the whole location counts as unset. The pair is written in
            // one commit by the setter, so normally both exist or neither does.
            return null;
        }
        Location location = new Location("");
        location.setLatitude(Double.longBitsToDouble(latitudeBits));
        location.setLongitude(Double.longBitsToDouble(longitudeBits));
        // The rebuilt Location carries only the two coordinates. Every other field keeps the value
        // a new Location starts with.
        return location;
    }

    public static long getTimestampForHTLocationAndRadioInformation(Context aContext) {
        // Returns 0 when no timestamp is stored. It is kept apart from the coordinates and can
        // exist without them.
        return getSharedPreferences(aContext).getLong(KEY_TIMESTAMP_FOR_HT_LOCATION_AND_RADIO_INFORMATION, 0);
    }

    public static void setTimestampForHTLocationAndRadioInformation(Context aContext, long aTimestamp) {
        Log.d(Tag.FILE, "setTimestampForHTLocationAndRadioInformation time=" + aTimestamp);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putLong(KEY_TIMESTAMP_FOR_HT_LOCATION_AND_RADIO_INFORMATION, aTimestamp);
        editor.commit();
    }

    public static boolean isUseDemoRunLocation(Context aContext) {
        // False until a value is stored.
        return getSharedPreferences(aContext).getBoolean(KEY_RUN_LOCATION_DEMO, false);
    }

    public static void setUseDemoRunLocation(Context aContext, boolean aValue) {
        Log.d(Tag.FILE, "setUseDemoRunLocation value=" + aValue);
        SharedPreferences.Editor editor = getEditor(aContext);
        editor.putBoolean(KEY_RUN_LOCATION_DEMO, aValue);
        editor.commit();
    }

    public static double getTestLatitudeForHTCity(Context aContext) {
        long defaultValue = 0;
        // Raw-bit encoding as in the test preservation location. An unset value reads as 0.0.
        long longBits = getSharedPreferences(aContext).getLong(KEY_TEST_LATITUDE_FOR_HT_CITY, defaultValue);
        return Double.longBitsToDouble(longBits);
    }

    public static void setTestLatitudeForHTCity(Context aContext, double aLatitude) {
        Log.d(Tag.FILE, "setTestLatitudeForHTCity latitude=" + aLatitude);
        SharedPreferences.Editor editor = getEditor(aContext);
        // Must be read back with longBitsToDouble. Reading this key as an ordinary long gives the
        // bit pattern, not the latitude.
        editor.putLong(KEY_TEST_LATITUDE_FOR_HT_CITY, Double.doubleToRawLongBits(aLatitude));
        editor.commit();
    }

    public static double getTestLongitudeForHTCity(Context aContext) {
        long defaultValue = 0;
        // Unset reads as 0.0, the same as a stored zero longitude.
        long longBits = getSharedPreferences(aContext).getLong(KEY_TEST_LONGITUDE_FOR_HT_CITY, defaultValue);
        return Double.longBitsToDouble(longBits);
    }

    public static void setTestLongitudeForHTCity(Context aContext, double aLongitude) {
        Log.d(Tag.FILE, "setTestLongitudeForHTCity longitude=" + aLongitude);
        SharedPreferences.Editor editor = getEditor(aContext);
        // Stored as raw bits, like the other coordinates in this class.
        editor.putLong(KEY_TEST_LONGITUDE_FOR_HT_CITY, Double.doubleToRawLongBits(aLongitude));
        editor.commit();
    }
}
