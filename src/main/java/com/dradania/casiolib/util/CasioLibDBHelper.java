/*
 * Owns the app's single SQLite database file and maps stored rows to and from the library's domain
 * objects: paired watches and their history and status, received and stored watch data, lap times
 * and photos, mail accounts, location caches and results, and schedule and task logs. The nested
 * classes with a TABLE_NAME field name each table's columns. The create* helpers and onUpgrade
 * build or migrate the schema, and onCreate reuses onUpgrade from version 0, so a new file and an
 * upgraded file go through one sequence of steps. The data methods open the database on demand
 * through getReadableDatabase or getWritableDatabase and close their cursors in finally blocks or
 * try-with-resources. Several lists and maps are packed into single text columns using the
 * separators held in PairedWatch and LocationResultHistoryColumns, and a few tables mark rows with
 * a DELETE_FLAG column instead of removing them.
 */
package com.dradania.casiolib.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.SparseLongArray;

import com.dradania.casiolib.analytics.WatchConnectionCollectLogInfo;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.AppControlInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.LaptimeInfo;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.application.SoundListInfo;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataInfo;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.application.WatchInfo.Button;
import com.dradania.casiolib.application.WatchInfo.ButtonFunction;
import com.dradania.casiolib.application.WatchInfo.ConnectionHistory;
import com.dradania.casiolib.application.WatchInfo.StatusInfo;
import com.dradania.casiolib.application.WatchInfo.TzProvider;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.calendar.ScheduleTimerServer.EventInfo;
import com.dradania.casiolib.calendar.ScheduleTimerServer.ScheduleTimerSendLog;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo.GtsTime;
import com.dradania.casiolib.gts.TimeCorrectInfo.GtsTime.TimeProvider;
import com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log.Tag;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate for a missing file and onUpgrade when
 * the stored version is lower than VERSION. One instance holds the Context that the data methods
 * need for Bluetooth lookups, preferences, encryption and deleting the file.
 */
public final class CasioLibDBHelper extends SQLiteOpenHelper {

    /**
     * Column names for the paired_watch table, one row per device address. Besides plain columns
     * it defines the separators used to pack lists into text: LIST_SEPARATOR goes between items,
     * KEY_VALUE_SEPARATOR goes inside each time-data item, and WT_CITY_LIST_FAVORITE_SUFFIX is
     * appended to favorite cities.
     */
    public static final class PairedWatch implements BaseColumns {
        public static final String TABLE_NAME = "paired_watch";
        /**
         * Bluetooth address used as the lookup key by every paired_watch update in this class. The
         * schema puts no UNIQUE constraint on it, so one row per address depends on the
         * update-then-insert pattern in insertOrUpdatePairedWatchInfo.
         */
        public static final String DEVICE_ADDRESS = "device_address";
        public static final String DEVICE_NAME = "device_name";
        public static final String NAME = "name";
        public static final String CONNECTED_TIME = "connected_time";
        public static final String CONNECTED_ORDER = "connected_order";
        public static final String AUTO_CONNECT_TIME = "auto_connect_time";
        /**
         * Stored as text: the items of WatchInfo.getAutoConnectHistory joined with LIST_SEPARATOR,
         * and split back into an array on read.
         */
        public static final String AUTO_CONNECT_HISTORY = "auto_connect_history";
        /**
         * Item separator for WT_CITY_LIST, AUTO_CONNECT_HISTORY and TIME_DATA. TextUtils.split
         * treats it as a regular expression, and in one ';' has no special meaning, so it splits
         * literally.
         */
        public static final String LIST_SEPARATOR = ";";
        public static final String BUTTON_1_FUNCTION = "button_1_function";
        public static final String BUTTON_2_FUNCTION = "button_2_function";
        public static final String BUTTON_3_FUNCTION = "button_3_function";
        public static final String BUTTON_4_FUNCTION = "button_4_function";
        public static final String BUTTON_5_FUNCTION = "button_5_function";
        public static final String WT_CITY_LIST = "wt_city_list";
        /**
         * Appended to a city in WT_CITY_LIST when WatchInfo marks it as a favorite. For example,
         * cities A and B with B marked favorite are stored as "A;B*". getPairedWatchInfoList
         * strips one trailing '*' and restores the flag.
         */
        public static final String WT_CITY_LIST_FAVORITE_SUFFIX = "*";
        public static final String WT_EXTRA_CITY = "wt_extra_city";
        public static final String TRANS_GOOGLE_ANALYTICS_DATA = "trans_google_analytics_data";
        public static final String TRANS_GOOGLE_ANALYTICS_TIME = "trans_google_analytics_time";
        /**
         * Blob whose first byte is the latest battery log value and whose remaining bytes are the
         * older history, in the layout written by insertOrUpdatePairedWatchInfo.
         */
        public static final String BATTERY_LOG_HISTORY = "battery_log_history";
        /**
         * Text made of key/value items. For example, "1/500;2/700" stands for a SparseLongArray
         * holding 1→500 and 2→700.
         */
        public static final String TIME_DATA = "time_data";
        /**
         * Separates the int key from the long value inside one TIME_DATA item. '/' is also literal
         * when used as a regular expression.
         */
        public static final String KEY_VALUE_SEPARATOR = "/";
        /**
         * Blob passed to the RemoteValueCache constructor on read and taken from
         * RemoteValueCache.getData on write.
         */
        public static final String REMOTE_VALUE_CACHE = "remote_value_cache";
        public static final String REMOTE_VALUE_CACHE_FOR_DISPLAY = "remote_value_cache_for_display";
        public static final String ENABLE_UPDATE_DIGITAL_ATTENTION_DATA = "enable_update_digital_attention_data";
        public static final String MODULE_ID = "module_id";
        public static final String QX_CODE = "qx_code";
        public static final String SERIAL = "serial";
        public static final String MODEL_NAME_GLOBAL = "model_name_global";
        public static final String WARRANTY_START_DATE = "warranty_start_date";
        public static final String WARRANTY_PERIOD = "warranty_period";
        public static final String WATCH_ID_FOR_COLLECT_LOG = "watch_id_for_collect_log";
        /**
         * Soft-delete marker. deletePairedWatch sets it to 1, getPairedWatchInfoList returns only
         * rows where it is 0, and insertOrUpdatePairedWatchInfo clears it when the same address is
         * saved again.
         */
        public static final String DELETE_FLAG = "delete_flag";
        /**
         * Time of the first insert, taken from TimeCorrectInfo. A value of 0 marks a row that
         * existed before the column was added (the ALTER default); the next save fills it in.
         */
        public static final String PAIRING_TIME = "pairing_time";
    }

    /**
     * Column names for app_control. APP_NAME is the key in every query, update and delete, and
     * REGISTED_TIME is set only on insert and orders getAppControlInfoList.
     */
    public static final class AppControl implements BaseColumns {
        public static final String TABLE_NAME = "app_control";
        public static final String PACKAGE_NAME = "package_name";
        public static final String APP_NAME = "app_name";
        public static final String OWNER = "owner";
        public static final String REGISTED_TIME = "registed_time";

        private AppControl() {}
    }

    /**
     * Column names for mail_account. ADDRESS is UNIQUE in the schema and is the key for all reads,
     * updates and deletes.
     */
    public static final class MailAccount implements BaseColumns {
        public static final String TABLE_NAME = "mail_account";
        public static final String ADDRESS = "address";
        public static final String ACCOUNT_NAME = "account_name";
        /**
         * Holds the bytes returned by CasioLibUtil.encrypt. Only getMailAccountInfo and
         * getMailAccountInfoList decrypt it.
         */
        public static final String ACCOUNT_PASSWORD = "account_password";
        public static final String DESCRIPTION = "description";
        public static final String SERVER_NAME = "server_name";
        public static final String USE_SSL = "use_ssl";
        public static final String SERVER_PORT = "server_port";
        public static final String IS_IMAP = "is_imap";
        public static final String IS_ENABLED = "is_enabled";
        /**
         * insertOrUpdateMailAccountInfo leaves this column untouched when the caller's value is
         * -1. On insert it defaults to 0.
         */
        public static final String NEWEST_DATA = "newest_data";

        private MailAccount() {}
    }

    /**
     * Column names for laptime. A record is identified by the pair DEVICE_TYPE and TIME; the table
     * has no unique constraint, so insertLaptimeInfo checks that pair for duplicates itself.
     */
    public static final class Laptime implements BaseColumns {
        public static final String TABLE_NAME = "laptime";
        public static final String DEVICE_TYPE = "device_type";
        public static final String TIME = "time";
        public static final String TITLE = "title";
        public static final String DATA = "data";
        public static final String LENGTH = "length";
        public static final String LENGTH_UNIT = "length_unit";
        /**
         * Row id in the photo table. deleteLaptimeInfo deletes the photo only for ids of 0 or
         * more, so a negative value means no photo.
         */
        public static final String PHOTO_ID = "photo_id";

        private Laptime() {}
    }

    /**
     * Column names for watch_data. DATA may be null when the bytes are kept in the file named by
     * FILE_PATH; getWatchDataInfo then loads them from that file.
     */
    public static final class WatchData implements BaseColumns {
        public static final String TABLE_NAME = "watch_data";
        public static final String NAME = "name";
        public static final String FILE_PATH = "file_path";
        public static final String DATA = "data";
        public static final String DEVICE_TYPE = "device_type";
        public static final String DATA_TYPE = "data_type";

        private WatchData() {}
    }

    /**
     * Column names for watch_data_for_interruption. Rows are grouped by MODULE_ID: they are
     * inserted one at a time and read or deleted together for a module.
     */
    public static final class WatchDataForInterruption implements BaseColumns {
        public static final String TABLE_NAME = "watch_data_for_interruption";
        public static final String MODULE_ID = "module_id";
        public static final String DATA_TYPE = "data_type";
        public static final String DATA_NUM = "data_num";
        public static final String DATA = "data";

        private WatchDataForInterruption() {}
    }

    /**
     * Column names for received_watch_data. A row may point through LINKED_DATA_ID at another row
     * of the same table. Linked rows are stored with DATA_TYPE and DATA_NO of -1, so queries that
     * filter on DATA_NO >= 0 see only top-level rows.
     */
    public static final class ReceivedWatchData implements BaseColumns {
        public static final String TABLE_NAME = "received_watch_data";
        public static final String DEVICE_ADDRESS = "device_address";
        public static final String DATA_TYPE = "data_type";
        /**
         * Per-type running number, taken from CasioLibPrefs plus one at insert time. List queries
         * order by it, and the delete methods remove every row up to a given number.
         */
        public static final String DATA_NO = "data_no";
        public static final String DATA = "data";
        public static final String UNIT = "unit";
        public static final String USER_PROFILE = "user_profile";
        public static final String PHYSICAL_SETTINGS = "physical_settings";
        /**
         * _ID of the linked row, or -1 when the row has no link.
         */
        public static final String LINKED_DATA_ID = "linked_data_id";

        private ReceivedWatchData() {}
    }

    /**
     * Column names for photo: an id and a required blob, referenced from laptime.PHOTO_ID.
     */
    public static final class Photo implements BaseColumns {
        public static final String TABLE_NAME = "photo";
        public static final String DATA = "data";

        private Photo() {}
    }

    /**
     * Column names for connection_history, one row per inserted ConnectionHistory. TIME_PROVIDER,
     * TIME and OFFSET rebuild a GtsTime; TZ_OFFSET and DST_OFFSET store minutes; TZ_PROVIDER
     * stores a TzProvider value.
     */
    public static final class ConnectionHistoryColumns implements BaseColumns {
        public static final String TABLE_NAME = "connection_history";
        public static final String DEVICE_ADDRESS = "device_address";
        public static final String TIME_PROVIDER = "time_provider";
        public static final String TIME = "time";
        public static final String OFFSET = "offset";
        public static final String KINDS = "kinds";
        public static final String TZ_OFFSET = "tz_offset";
        public static final String DST_OFFSET = "dst_offset";
        /**
         * Defaults to TzProvider.UNKNOWN's value in the schema.
         */
        public static final String TZ_PROVIDER = "tz_provider";

        private ConnectionHistoryColumns() {}
    }

    /**
     * Column names for watch_connection_collect_log. In the schema every value except
     * COLLECT_TIME_MILLIS is declared as text.
     */
    public static final class WatchConnectionCollectLogColumns implements BaseColumns {
        public static final String TABLE_NAME = "watch_connection_collect_log";
        public static final String WATCH_ID = "watch_id";
        public static final String COLLECT_TIME_MILLIS = "collect_time_millis";
        public static final String CITY_NO = "city_no";
        public static final String DEVICE_BRAND = "device_brand";
        public static final String DEVICE_MANUFACTURER = "device_manufacturer";
        public static final String DEVICE_MODEL = "device_model";
        public static final String OS_VERSION = "os_version";
        public static final String APP_NAME = "app_name";
        public static final String APP_VERSION = "app_version";
        public static final String SIM_OPERATOR = "sim_operator";
        public static final String NETWORK_TYPE = "network_type";
        public static final String CONNECTION_TYPE = "connection_type";
        public static final String WIFI_LINK_SPEED = "wifi_link_speed";
        public static final String AIRPLANE_MODE = "airplane_mode";
        public static final String WIFI_STATE = "wifi_state";
        public static final String LOG_TYPE = "log_type";
        public static final String CLEAR_OS_PAIRING_FLAG = "clear_os_pairing_flag";
        public static final String CLEAR_APP_PAIRING_FLAG = "clear_app_pairing_flag";
        public static final String APP_STATE = "app_state";
        public static final String BATTERY_LEVEL = "battery_level";
        public static final String IS_BATTERY_CHARGING = "is_battery_charging";
        public static final String BLE_WATCH_MODEL = "ble_watch_model";
        public static final String BLE_CONNECT_TYPE = "ble_connect_type";
        public static final String BLE_DISCONNECTED_STATE = "ble_disconnected_state";
        public static final String BLE_CONNECTION_TIME = "ble_connection_time";
        public static final String BLE_DISCONNECTED_REASON = "ble_disconnected_reason";
        public static final String BLE_RSSI0 = "ble_rssi0";
        public static final String BLE_RSSI1 = "ble_rssi1";
        public static final String BLE_RSSI2 = "ble_rssi2";
        public static final String BLE_RSSI3 = "ble_rssi3";
        public static final String AIR_DATA_RESULT = "air_data_result";
        public static final String AIR_DATA_WATCH_VERSION = "air_data_watch_version";
        public static final String AIR_DATA_APP_VERSION = "air_data_app_version";
        public static final String AIR_DATA_CATEGORIES = "air_data_categories";
        public static final String AIR_DATA_BATTERY_LEVEL = "air_data_battery_level";
        public static final String AIR_DATA_TEMPERATURE = "air_data_temperature";
        public static final String AIR_DATA_FLASH_STATUS = "air_data_flash_status";
        public static final String AIR_DATA_START_STATE_REASON = "air_data_start_state_reason";
        public static final String AIR_DATA_MTU_SIZE = "air_data_mtu_size";
        public static final String AIR_DATA_RESTART_SECTOR_COUNT = "air_data_restart_sector_count";

        private WatchConnectionCollectLogColumns() {}
    }

    /**
     * Column names for accurate_time_collect_log. The four NTP RTT and stratum pairs are separate
     * columns rather than a packed list.
     */
    public static final class AccurateTimeCollectLogColumns implements BaseColumns {
        public static final String TABLE_NAME = "accurate_time_collect_log";
        public static final String GTS_CURRENT_TIME = "gts_current_time";
        public static final String GTS_CURRENT_TIME_MILLIS = "gts_current_time_millis";
        public static final String DEVICE_BRAND = "device_brand";
        public static final String DEVICE_MANUFACTURER = "device_manufacturer";
        public static final String DEVICE_MODEL = "device_model";
        public static final String OS_VERSION = "os_version";
        public static final String APP_NAME = "app_name";
        public static final String APP_VERSION = "app_version";
        public static final String GTS_UPDATE_REASON = "gts_update_reason";
        public static final String SIM_OPERATOR = "sim_operator";
        public static final String NETWORK_TYPE = "network_type";
        public static final String CONNECTION_TYPE = "connection_type";
        public static final String WIFI_LINK_SPEED = "wifi_link_speed";
        public static final String IS_AUTO_TIME = "is_auto_time";
        public static final String IS_AUTO_TIME_ZONE = "is_auto_time_zone";
        public static final String TIME_ZONE_ID = "time_zone_id";
        public static final String CITY_NO = "city_no";
        public static final String OS_DIFF = "os_diff";
        public static final String LOCATION_PROVIDER = "location_provider";
        public static final String LOC_PAST_MINUTES = "loc_past_minutes";
        public static final String LOC_DIFF = "loc_diff";
        public static final String GTS_UPDATE_RESULT = "gts_update_result";
        public static final String OFFSET_PAST_MINUTES = "offset_past_minutes";
        public static final String NTP_DATA_LIST_NUM = "ntp_data_list_num";
        public static final String NTP1_RTT = "ntp1_rtt";
        public static final String NTP1_STRATUM = "ntp1_stratum";
        public static final String NTP2_RTT = "ntp2_rtt";
        public static final String NTP2_STRATUM = "ntp2_stratum";
        public static final String NTP3_RTT = "ntp3_rtt";
        public static final String NTP3_STRATUM = "ntp3_stratum";
        public static final String NTP4_RTT = "ntp4_rtt";
        public static final String NTP4_STRATUM = "ntp4_stratum";
        public static final String HAS_GPS_TIME = "has_gps_time";
        public static final String OS_TIME_OFFSET = "os_time_offset";
        public static final String CACHE_LOC_DIFF = "cache_loc_diff";
        public static final String IS_GTS_CURRENT_SUMMER_TIME = "is_gts_current_summer_time";
        public static final String BATTERY_LEVEL = "battery_level";
        public static final String IS_BATTERY_CHARGING = "is_battery_charging";

        private AccurateTimeCollectLogColumns() {}
    }

    /**
     * Column names for watch_status, one row per device address and DATE.
     * insertOrUpdateWatchStatusList uses that pair as its update key.
     */
    public static final class WatchStatusColumns implements BaseColumns {
        public static final String TABLE_NAME = "watch_status";
        public static final String DEVICE_ADDRESS = "device_address";
        public static final String DATE = "date";
        public static final String SET_TIME_COUNT = "set_time_count";
        public static final String SET_TIME_OTHER_BLE_COUNT = "set_time_other_ble_count";
        public static final String CHARGE_POWER = "charge_power";
        /**
         * Columns added by onUpgrade after the first watch_status schema carry defaults: -1 for
         * measured values, and 0 for error flags and a few counts. Rows written before a column
         * existed therefore read back a defined value.
         */
        public static final String CHARGE_POWER_DA = "charge_power_da";
        public static final String BATTERY_PEAK = "battery_peak";
        public static final String SLEEP_TIME = "sleep_time";
        public static final String GPS_TIME_PLACE_GET_COUNT = "gps_time_place_get_count";
        public static final String AUTO_HAND_SET_HANDS = "auto_hand_set_hands";
        public static final String LIGHT_COUNT = "light_count";
        public static final String BUZZER_COUNT = "buzzer_count";
        public static final String TIDE_CALC_COUNT = "tide_calc_count";
        public static final String SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE = "second_hand_position_auto_detection_max_value";
        public static final String SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR = "second_hand_position_auto_detection_polarity_error";
        public static final String SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR = "second_hand_position_auto_detection_gear_error";
        public static final String MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE = "minute_hand_position_auto_detection_max_value";
        public static final String MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR = "minute_hand_position_auto_detection_gear_error";
        public static final String PULSE_CONTROLLER_ERROR = "pulse_controller_error";

        private WatchStatusColumns() {}
    }

    /**
     * Column names for location_result_history, a log that can hold many rows per device address
     * and event. LIST_SEPARATOR joins REQUEST_TIME_LIST.
     */
    public static final class LocationResultHistoryColumns implements BaseColumns {
        public static final String TABLE_NAME = "location_result_history";
        public static final String DEVICE_ADDRESS = "device_address";
        public static final String TIMESTAMP = "timestamp";
        public static final String EVENT = "event";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String ALTITUDE = "altitude";
        public static final String GEOID_HEIGHT = "geoid_height";
        public static final String ACCURACY = "accuracy";
        public static final String VERTICAL_ACCURACY = "vertical_accuracy";
        public static final String PROVIDER = "provider";
        public static final String REQUEST_TIME_LIST = "request_time_list";
        public static final String SEQUENCE_PATH = "sequence_path";
        public static final String ERROR_MESSAGE = "error_message";
        /**
         * Joins the long request times in REQUEST_TIME_LIST. For example, times 100 and 200 are
         * stored as "100,200".
         */
        public static final String LIST_SEPARATOR = ",";
        public static final String WATCH_RESULT = "watch_result";

        private LocationResultHistoryColumns() {}
    }

    /**
     * Same columns as LocationResultHistoryColumns, but for
     * location_result_history_on_write_watch, where insertOrUpdateLocationResultInfoOnWriteWatch
     * keeps one row per device address and event.
     */
    public static final class LocationResultHistoryOnWriteWatchColumns implements BaseColumns {
        public static final String TABLE_NAME = "location_result_history_on_write_watch";
        public static final String DEVICE_ADDRESS = "device_address";
        public static final String TIMESTAMP = "timestamp";
        public static final String EVENT = "event";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String ALTITUDE = "altitude";
        public static final String GEOID_HEIGHT = "geoid_height";
        public static final String ACCURACY = "accuracy";
        public static final String VERTICAL_ACCURACY = "vertical_accuracy";
        public static final String PROVIDER = "provider";
        public static final String REQUEST_TIME_LIST = "request_time_list";
        public static final String SEQUENCE_PATH = "sequence_path";
        public static final String ERROR_MESSAGE = "error_message";
        public static final String LIST_SEPARATOR = ",";
        public static final String WATCH_RESULT = "watch_result";

        private LocationResultHistoryOnWriteWatchColumns() {}
    }

    /**
     * Column names for log_history: an int TYPE, an optional IDENTIFIER and a message. getLogList
     * reads the newest 100 rows that match.
     */
    public static final class LogHistoryColumns implements BaseColumns {
        public static final String TABLE_NAME = "log_history";
        public static final String TYPE = "type";
        public static final String IDENTIFIER = "identifier";
        public static final String MESSAGE = "message";

        private LogHistoryColumns() {}
    }

    /**
     * Column names for schedule_timer_send_log. One device's log is several rows sharing
     * DEVICE_ADDRESS and TIMESTAMP, one row per event. A log with no events is stored as a single
     * row whose START_TIME is NULL.
     */
    public static final class ScheduleTimerSendLogColumns implements BaseColumns {
        public static final String TABLE_NAME = "schedule_timer_send_log";
        public static final String DEVICE_ADDRESS = "device_address";
        public static final String TIMESTAMP = "timestamp";
        public static final String TITLE = "title";
        public static final String START_TIME = "start_time";
        public static final String END_TIME = "end_time";
        public static final String OTHER_SAME_SCHEDULE_COUNT = "other_same_schedule_count";
        public static final String TIME_ZONE = "time_zone";

        private ScheduleTimerSendLogColumns() {}
    }

    /**
     * Column names for notification_filter_app. The whole table is the set of enabled package
     * names and is replaced as a unit.
     */
    public static final class NotificationFilterApplicationColumns implements BaseColumns {
        public static final String TABLE_NAME = "notification_filter_app";
        public static final String APP_ID = "app_id";
        public static final String IS_ON = "is_on";

        private NotificationFilterApplicationColumns() {}
    }

    /**
     * Column names for location_cache. COORDINATE_TYPE and AGE_OF_GPS come from the Location
     * extras bundle rather than from Location fields.
     */
    public static final class LocationCacheColumns implements BaseColumns {
        public static final String TABLE_NAME = "location_cache";
        public static final String TIME = "time";
        public static final String PROVIDER = "provider";
        public static final String COORDINATE_TYPE = "coordinate_type";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String ALTITUDE = "altitude";
        public static final String ACCURACY = "accuracy";
        public static final String AGE_OF_GPS = "age_of_gps";

        private LocationCacheColumns() {}
    }

    /**
     * Column names for last_adjust_time: one row per device address, with a soft-delete
     * DELETE_FLAG like the one in paired_watch.
     */
    public static final class LastAdjustmentTimeColumns implements BaseColumns {
        public static final String TABLE_NAME = "last_adjust_time";
        public static final String DEVICE_ADDRESS = "device_address";
        public static final String TIME = "time";
        public static final String DELETE_FLAG = "delete_flag";

        private LastAdjustmentTimeColumns() {}
    }

    /**
     * Column names for scheduled_task_log. Apart from _ID and TIMESTAMP, every value is stored as
     * text.
     */
    public static final class ScheduledTaskLogColumns implements BaseColumns {
        public static final String TABLE_NAME = "scheduled_task_log";
        public static final String TIMESTAMP = "timestamp";
        public static final String DATA_TYPE = "data_type";
        public static final String OPERATION = "operation";
        public static final String PERIODIC_TYPE = "periodic_type";
        public static final String WATCH_MODEL = "watch_model";
        public static final String WATCH_ID = "watch_id";
        public static final String RESULT = "result";
        public static final String DETAIL = "detail";
        public static final String CLASS_NAME = "class_name";
    }

    /**
     * In-memory form of one scheduled_task_log row. All fields are final and set once by the
     * constructor, which both getScheduledTaskLogList and callers of insertScheduledTaskLog use.
     */
    public static final class ScheduledTaskLog {

        /**
         * Names for the kind of data a scheduled task handled. The log itself stores mDataType as
         * a free string, so these values are not checked here.
         */
        public enum DataType {
            LLE,
            CEP,
            AIR_DATA,
        }

        /**
         * Names for the direction of a scheduled task. As with DataType, the stored mOperation is
         * a plain string.
         */
        public enum Operation {
            DOWNLOAD, // DL
            TRANS_TO_WATCH, // W転
            TRANS_FROM_WATCH, // R転
        }

        /**
         * Compared by deleteOldScheduledTaskLog with values from Calendar.getTimeInMillis, so it
         * is on the same millisecond scale.
         */
        public final long mTimeStamp;
        public final String mDataType;
        public final String mOperation;
        public final String mPeriodicType;
        public final String mWatchModel;
        public final String mWatchId;
        public final String mResult;
        public final String mDetail;
        public final String mClassName;

        /**
         * Stores each argument as given. Every string may be null except aDataType, because
         * DATA_TYPE is NOT NULL in scheduled_task_log and an insert without it fails.
         */
        public ScheduledTaskLog(long aTimeStamp, String aDataType, String aOperation, String aPeriodicType,
                String aWatchModel, String aWatchId, String aResult, String aDetail, String aClassName) {
            mTimeStamp = aTimeStamp;
            mDataType = aDataType;
            mOperation = aOperation;
            mPeriodicType = aPeriodicType;
            mWatchModel = aWatchModel;
            mWatchId = aWatchId;
            mResult = aResult;
            mDetail = aDetail;
            mClassName = aClassName;
        }

        /**
         * Shows the timestamp twice, once through AirDataConfig.toTimeString with TIMEZONE_UTC and
         * once through its one-argument form, followed by every string field in quotes.
         */
        @Override
        public String toString() {
            return "ScheduledTaskLog{" +
                    "mTimeStamp=" + AirDataConfig.toTimeString(mTimeStamp, AirDataConfig.TIMEZONE_UTC) + " / " + AirDataConfig.toTimeString(mTimeStamp) +
                    ", mDataType='" + mDataType + '\'' +
                    ", mOperation='" + mOperation + '\'' +
                    ", mPeriodicType='" + mPeriodicType + '\'' +
                    ", mWatchModel='" + mWatchModel + '\'' +
                    ", mWatchId='" + mWatchId + '\'' +
                    ", mResult='" + mResult + '\'' +
                    ", mDetail='" + mDetail + '\'' +
                    ", mClassName='" + mClassName + '\'' +
                    '}';
        }
    }

    /**
     * Plain holder for one watch_data_for_interruption row. Its fields are public and mutable.
     */
    public static final class WatchDataForInterruptionInfo {
        public byte[] mData;
        public int mDataNum;
        public int mDataType;
        public String mModuleId;

        /**
         * Used in log lines. It reports only the data length, and a null mData counts as length 0.
         */
        @Override
        public String toString() {
            return "WatchDataForInterruptionInfo[module-id=" + mModuleId
                    + ", type=" + mDataType
                    + ", num=" + mDataNum
                    + ", data-len=" + (mData == null ? 0 : mData.length)
                    + "]";
        }
    }

    /**
     * Holder for one received_watch_data row and, through mLinkedDataInfo, the row it links to.
     * All fields are public and are filled either by the caller before an insert or by the read
     * methods.
     */
    public static final class ReceivedWatchDataInfo {
        public byte[] mData;
        public WatchDataType mDataType;
        public String mDeviceAddress;
        /**
         * Stored before this record and referenced by its id. insertReceivedWatchDataInfoInternal
         * clears this object's mDataType before inserting it.
         */
        public ReceivedWatchDataInfo mLinkedDataInfo;
        public byte[] mPhysicalSettings;
        public byte[] mUserProfile;
        /**
         * Stays -1 until insertReceivedWatchDataInfoInternal assigns the new row id.
         */
        public long mId = -1;
        /**
         * Stays -1 for linked records, which never get a sequence number.
         */
        public long mDataNo = -1;
        /**
         * -1 means no unit and matches the column default.
         */
        public long mUnit = -1;

        /**
         * Prints blob sizes instead of their contents, and only the id of a linked record, so a
         * chain of links does not make the output recurse.
         */
        @Override
        public String toString() {
            return "ReceivedWatchDataInfo[id=" + mId
                    + ", mDeviceAddress=" + mDeviceAddress
                    + ", dataType=" + mDataType
                    + ", dataNo=" + mDataNo
                    + ", mData=" + (mData == null ? "null" : "(" + mData.length + " bytes.)")
                    + ", mUnit=" + mUnit
                    + ", mUserProfile=" + (mUserProfile == null ? "null" : "(" + mUserProfile.length + " bytes.)")
                    + ", mPhysicalSettings=" + (mPhysicalSettings == null ? "null" : "(" + mPhysicalSettings.length + " bytes.)")
                    + ", mLinkedDataInfo=" + (mLinkedDataInfo != null ? "[mId=" + mLinkedDataInfo.mId + "]" : "null")
                    + "]";
        }
    }

    /**
     * Column names for paired_watch_history, which records every address saved with a device name.
     * Unlike paired_watch it has no delete flag, and deletePairedWatch does not touch it.
     */
    public static final class PairedWatchHistory implements BaseColumns {
        public static final String TABLE_NAME = "paired_watch_history";
        public static final String DEVICE_ADDRESS = "device_address";
        public static final String DEVICE_NAME = "device_name";
        public static final String WATCH_ID_FOR_COLLECT_LOG = "watch_id_for_collect_log";
        public static final String MODULE_ID = "module_id";

        private PairedWatchHistory() {}
    }

    public static final int LOG_TYPE_CEP_ACCESS = 1;
    public static final int LOG_TYPE_SCHEDULE_TIMER = 2;
    public static final int LOG_TYPE_CEP_TRANSFER = 3;
    public static final int LOG_TYPE_LLE_ACCESS = 4;
    public static final int LOG_TYPE_LLE_TRANSFER = 5;

    /**
     * Column names for music_list. TYPE_ID holds a MusicType id so several lists can share one
     * table, and URI stores SoundListInfo's file name.
     */
    public static final class MusicList implements BaseColumns {
        public static final String TABLE_NAME = "music_list";
        public static final String URI = "uri";
        public static final String TITLE = "title";
        public static final String TYPE_ID = "type_id";
    }

    /**
     * Kind of sound list stored in music_list. Each constant carries the int id written to
     * TYPE_ID.
     */
    public enum MusicType {
        /** 単独ブザー音(遺失保護の報知音) */
        PHONE_FINDER(0),
        /** 連動ブザー音(タイマーの報知音) */
        SYNCHRONOUS_BUZZER_TIMER(1),
        /** 連動ブザー音(アラームの報知音) */
        SYNCHRONOUS_BUZZER_ALARM(2),
        /** 連動ブザー音(オートラップの音) */
        SYNCHRONOUS_BUZZER_AUTO_LAP(3),
        ;

        private MusicType(final int aId) {
            mId = aId;
        }

        /**
         * Searches values() in order. An id with no match, such as 7, falls back to PHONE_FINDER
         * instead of returning null.
         */
        public static MusicType getMusicType(final int aId) {
            for (final MusicType value : values()) {
                if (value.mId == aId) {
                    return value;
                }
            }
            return PHONE_FINDER;
        }

        /**
         * Value stored in MusicList.TYPE_ID. PHONE_FINDER's id is also the column default used by
         * createMusicListTable and by the ALTER in onUpgrade.
         */
        final int mId;
    }

    /**
     * File name in the app's database directory. deleteAllData removes it through
     * Context.deleteDatabase.
     */
    private static final String FILENAME = "casiolib.db";
    /**
     * Schema version passed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade
     * with the old number, so every schema change needs a new value here plus a matching
     * oldVersion guard in onUpgrade.
     */
    private static final int VERSION = 39;

    /**
     * ReceivedWatchDataInfo を格納する最大量
     */
    private static final int CURSOR_SIZE = 16 * 1024 * 1024;

    /**
     * Kept for deleteDatabase, the Bluetooth adapter lookup, the CasioLibPrefs data numbers and
     * mail password encryption.
     */
    private final Context mContext;

    /**
     * Only records the context. SQLiteOpenHelper does not open or create the file until the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public CasioLibDBHelper(final Context context) {
        super(context, FILENAME, null, VERSION);
        mContext = context;
    }

    /**
     * Treats a new database as an upgrade from version 0. The create branch of every step in
     * onUpgrade then runs, so one code path builds the whole schema.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        Log.d(Tag.FILE, "CasioLibDBHelper onCreate()");
        onUpgrade(db, 0, VERSION);
    }

    /**
     * Each table has its own guard on oldVersion. At 0 the create branch runs; otherwise the
     * ALTERs for every version after oldVersion run in order. For example, upgrading from 30 adds
     * music_list.type_id, paired_watch.qx_code, received_watch_data's user_profile,
     * physical_settings and unit, and log_history.identifier, then creates
     * notification_filter_app, location_cache, last_adjust_time and scheduled_task_log.
     * SQLiteOpenHelper runs this inside a transaction, so a failing statement leaves the file at
     * its old version.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d(Tag.FILE, "CasioLibDBHelper onUpgrade() oldVersion=" + oldVersion + ", newVersion=" + newVersion);

        // music_list gets TYPE_ID when it is created. Older files gain the column with
        // PHONE_FINDER's id as its default, so their existing rows read back as that type.
        if (oldVersion <= 0) {
            createMusicListTable(db);
        } else {
            if (oldVersion <= 31) {
                // SQLite only allows ADD COLUMN with NOT NULL when a non-null default is given.
                // That is why every NOT NULL column added in this method carries one.
                db.execSQL("ALTER TABLE " + MusicList.TABLE_NAME + " add " + MusicList.TYPE_ID + " integer not null default '" + MusicType.PHONE_FINDER.mId + "';");
            }
        }

        // mail_account has kept its first schema, so it is only ever created, never altered.
        if (oldVersion <= 0) {
            db.execSQL("CREATE TABLE " + MailAccount.TABLE_NAME + "("
                    + MailAccount._ID + " INTEGER primary key,"
                    + MailAccount.ADDRESS + " text not null,"
                    + MailAccount.ACCOUNT_NAME + " text not null,"
                    + MailAccount.ACCOUNT_PASSWORD + " blob not null,"
                    + MailAccount.DESCRIPTION + " text,"
                    + MailAccount.SERVER_NAME + " text not null,"
                    + MailAccount.USE_SSL + " integer not null,"
                    + MailAccount.SERVER_PORT + " integer not null,"
                    + MailAccount.IS_IMAP + " integer not null,"
                    + MailAccount.IS_ENABLED + " integer not null,"
                    + MailAccount.NEWEST_DATA + " integer default 0, "
                    + "UNIQUE (" + MailAccount.ADDRESS + ")"
                    + ");");
        }

        // app_control is likewise created once and never altered.
        if (oldVersion <= 0) {
            createAppControlTable(db);
        }

        // New files get every paired_watch column from createPairedWatchTable. Existing files gain
        // each column added after their version, in version order.
        if (oldVersion <= 0) {
            createPairedWatchTable(db);
        } else {
            // Each guard names the last version without the column. For example, a file at version
            // 9 adds module_id, serial and every later column, but not connected_order,
            // remote_value_cache or watch_id_for_collect_log.
            if (oldVersion <= 1) {
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.CONNECTED_ORDER + " integer not null default '0';");
            }
            if (oldVersion <= 3) {
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.REMOTE_VALUE_CACHE + " blob;");
            }
            if (oldVersion <= 6) {
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.WATCH_ID_FOR_COLLECT_LOG + " text;");
            }
            if (oldVersion <= 8) {
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.ENABLE_UPDATE_DIGITAL_ATTENTION_DATA + " integer not null default '1';");
            }
            if (oldVersion <= 9) {
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.MODULE_ID + " text;");
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.SERIAL + " text;");
            }
            if (oldVersion <= 12) {
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.TRANS_GOOGLE_ANALYTICS_DATA + " blob;");
            }
            if (oldVersion <= 13) {
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.MODEL_NAME_GLOBAL + " text;");
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.WARRANTY_START_DATE + " text;");
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.WARRANTY_PERIOD + " text;");
            }
            if (oldVersion <= 15) {
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.REMOTE_VALUE_CACHE_FOR_DISPLAY + " blob;");
            }
            // Rows that existed before DELETE_FLAG start out as not deleted.
            if (oldVersion <= 26) {
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.DELETE_FLAG + " integer not null default '0';");
            }
            // Existing rows get 0, which insertOrUpdatePairedWatchInfo treats as an unknown
            // pairing time and replaces on the next save.
            if (oldVersion <= 28) {
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.PAIRING_TIME + " integer not null default '0';");
            }
            if (oldVersion <= 34) {
                db.execSQL("ALTER TABLE " + PairedWatch.TABLE_NAME + " add " + PairedWatch.QX_CODE + " blob;");
            }
        }

        if (oldVersion <= 0) {
            createLaptimeTable(db);
        }

        // watch_data first appeared after version 16, so only files at 16 or lower create it. It
        // has never been altered.
        if (oldVersion <= 16) {
            createWatchDataTable(db);
        }

        // watch_data_for_interruption first appeared after version 25 and has not changed since.
        if (oldVersion <= 25) {
            createWatchDataForInterruptionTable(db);
        }

        // Files at 29 or lower create received_watch_data with its full current schema. Later
        // files add only the profile, settings and unit columns they lack.
        if (oldVersion <= 29) {
            createReceivedWatchDataTable(db);
        } else {
            if (oldVersion <= 33) {
                db.execSQL("ALTER TABLE " + ReceivedWatchData.TABLE_NAME + " add " + ReceivedWatchData.USER_PROFILE + " blob;");
                db.execSQL("ALTER TABLE " + ReceivedWatchData.TABLE_NAME + " add " + ReceivedWatchData.PHYSICAL_SETTINGS + " blob;");
            }
            if (oldVersion <= 36) {
                // Existing rows get -1, the same value ReceivedWatchDataInfo.mUnit holds before it
                // is set.
                db.execSQL("ALTER TABLE " + ReceivedWatchData.TABLE_NAME + " add " + ReceivedWatchData.UNIT + " integer not null default '-1';");
            }
        }

        if (oldVersion <= 0) {
            createPhotoTable(db);
        }

        if (oldVersion <= 0) {
            createConnectionHistoryTable(db);
        }

        if (oldVersion <= 4) {
            createAccurateTimeCollectLogTable(db);
        }

        // Same create-or-alter pattern for watch_status. Rows written before a column existed get
        // its default: -1 for the measured values, and 0 for the error flags,
        // set_time_other_ble_count and auto_hand_set_hands.
        if (oldVersion <= 5) {
            createWatchStatusTable(db);
        } else {
            if (oldVersion <= 7) {
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.CHARGE_POWER_DA + " integer not null default '-1';");
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.BATTERY_PEAK + " integer not null default '-1';");
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.SLEEP_TIME + " integer not null default '-1';");
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.GPS_TIME_PLACE_GET_COUNT + " integer not null default '-1';");
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.AUTO_HAND_SET_HANDS + " integer not null default '0';");
            }
            if (oldVersion <= 11) {
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.SET_TIME_OTHER_BLE_COUNT + " integer not null default '0';");
            }
            if (oldVersion <= 27) {
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.LIGHT_COUNT + " integer not null default '-1';");
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.BUZZER_COUNT + " integer not null default '-1';");
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.TIDE_CALC_COUNT + " integer not null default '-1';");
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE + " integer not null default '-1';");
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR + " integer not null default '0';");
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR + " integer not null default '0';");
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE + " integer not null default '-1';");
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR + " integer not null default '0';");
                db.execSQL("ALTER TABLE " + WatchStatusColumns.TABLE_NAME + " add " + WatchStatusColumns.PULSE_CONTROLLER_ERROR + " integer not null default '0';");
            }
        }

        if (oldVersion <= 6) {
            createWatchConnectionCollectLogTable(db);
        } else {
            if (oldVersion <= 14) {
                db.execSQL("ALTER TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + " add " + WatchConnectionCollectLogColumns.AIR_DATA_RESULT + " text;");
                db.execSQL("ALTER TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + " add " + WatchConnectionCollectLogColumns.AIR_DATA_WATCH_VERSION + " text;");
                db.execSQL("ALTER TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + " add " + WatchConnectionCollectLogColumns.AIR_DATA_APP_VERSION + " text;");
                db.execSQL("ALTER TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + " add " + WatchConnectionCollectLogColumns.AIR_DATA_CATEGORIES + " text;");
                db.execSQL("ALTER TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + " add " + WatchConnectionCollectLogColumns.AIR_DATA_BATTERY_LEVEL + " text;");
                db.execSQL("ALTER TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + " add " + WatchConnectionCollectLogColumns.AIR_DATA_TEMPERATURE + " text;");
                db.execSQL("ALTER TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + " add " + WatchConnectionCollectLogColumns.AIR_DATA_FLASH_STATUS + " text;");
                db.execSQL("ALTER TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + " add " + WatchConnectionCollectLogColumns.AIR_DATA_START_STATE_REASON + " text;");
                db.execSQL("ALTER TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + " add " + WatchConnectionCollectLogColumns.AIR_DATA_MTU_SIZE + " text;");
                db.execSQL("ALTER TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + " add " + WatchConnectionCollectLogColumns.AIR_DATA_RESTART_SECTOR_COUNT + " text;");
            }
        }

        // location_result_history is created for files at 17 or lower. Files at 18 to 20 drop and
        // recreate it, losing its rows, while files at 21 to 23 only add the columns they lack.
        if (oldVersion <= 17) {
            createLocationResultHistoryTable(db);
        } else {
            if (oldVersion <= 20) {
                db.execSQL("DROP TABLE " + LocationResultHistoryColumns.TABLE_NAME + ";");
                createLocationResultHistoryTable(db);
            } else {
                if (oldVersion <= 21) {
                    db.execSQL("ALTER TABLE " + LocationResultHistoryColumns.TABLE_NAME + " add " + LocationResultHistoryColumns.GEOID_HEIGHT + " real;");
                }
                if (oldVersion <= 23) {
                    db.execSQL("ALTER TABLE " + LocationResultHistoryColumns.TABLE_NAME + " add " + LocationResultHistoryColumns.WATCH_RESULT + " integer;");
                }
            }
        }

        // location_result_history_on_write_watch first appeared after version 22, so a file at
        // exactly 23 gets only WATCH_RESULT.
        if (oldVersion <= 22) {
            createLocationResultHistoryOnWriteWatchTable(db);
        } else {
            if (oldVersion <= 23) {
                db.execSQL("ALTER TABLE " + LocationResultHistoryOnWriteWatchColumns.TABLE_NAME + " add " + LocationResultHistoryOnWriteWatchColumns.WATCH_RESULT + " integer;");
            }
        }

        // paired_watch_history is created for files at 18 or lower. After an upgrade it starts
        // empty and fills up as watches are saved again.
        if (oldVersion <= 18) {
            createPairedWatchHistoryTable(db);
        }

        // log_history gained IDENTIFIER after version 30. Files at 25 to 30 add it, and older
        // files get it from the create statement.
        if (oldVersion <= 24) {
            createLogHistoryTable(db);
        } else {
            if (oldVersion <= 30) {
                db.execSQL("ALTER TABLE " + LogHistoryColumns.TABLE_NAME + " add " + LogHistoryColumns.IDENTIFIER + " text;");
            }
        }

        if (oldVersion <= 25) {
            createScheduleTimerSendLogTable(db);
        }

        // The remaining tables were each introduced at a single version and have not been altered
        // since, so one guard per table is enough.
        if (oldVersion <= 32) {
            createNotificationFilterApplicationTable(db);
        }

        if (oldVersion <= 34) {
            createLocationCacheTable(db);
        }

        if (oldVersion <= 35) {
            createLastAdjustmentTimeTable(db);
        }

        if (oldVersion <= 37) {
            createScheduledTaskLogTable(db);
        }

        if (oldVersion <= 38) {
            db.execSQL("DROP TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + ";");
            db.execSQL("DROP TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + ";");
        }
    }

    /**
     * TYPE_ID defaults to PHONE_FINDER's id, matching the ALTER used for older files.
     */
    private static void createMusicListTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + MusicList.TABLE_NAME + "("
                + MusicList._ID + " INTEGER primary key,"
                + MusicList.URI + " text not null,"
                + MusicList.TITLE + " text not null,"
                + MusicList.TYPE_ID + " integer not null default '" + MusicType.PHONE_FINDER.mId + "'"
                + ");");
    }

    /**
     * AUTOINCREMENT keeps row ids from being reused. PACKAGE_NAME is nullable because
     * insertOrUpdateAppControlInfo stores whatever package name it is given, including null.
     */
    private static void createAppControlTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + AppControl.TABLE_NAME + "("
                + AppControl._ID + " INTEGER primary key autoincrement,"
                + AppControl.PACKAGE_NAME + " text,"
                + AppControl.APP_NAME + " text not null,"
                + AppControl.OWNER + " integer not null,"
                + AppControl.REGISTED_TIME + " integer not null"
                + ");");
    }

    /**
     * Full current paired_watch schema. Any column added here for a new version also needs an
     * ALTER in onUpgrade guarded by the previous version number; otherwise upgraded files will
     * lack it.
     */
    private static void createPairedWatchTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + PairedWatch.TABLE_NAME + "("
                + PairedWatch._ID + " INTEGER primary key autoincrement,"
                + PairedWatch.DEVICE_ADDRESS + " text not null,"
                + PairedWatch.DEVICE_NAME + " text not null,"
                + PairedWatch.NAME + " text not null,"
                + PairedWatch.WATCH_ID_FOR_COLLECT_LOG + " text,"
                + PairedWatch.CONNECTED_TIME + " integer not null,"
                + PairedWatch.CONNECTED_ORDER + " integer not null default '0',"
                + PairedWatch.BUTTON_1_FUNCTION + " integer not null,"
                + PairedWatch.BUTTON_2_FUNCTION + " integer not null,"
                + PairedWatch.BUTTON_3_FUNCTION + " integer not null,"
                + PairedWatch.BUTTON_4_FUNCTION + " integer not null,"
                + PairedWatch.BUTTON_5_FUNCTION + " integer not null,"
                + PairedWatch.WT_CITY_LIST + " text,"
                + PairedWatch.WT_EXTRA_CITY + " text,"
                + PairedWatch.AUTO_CONNECT_TIME + " integer not null default '-1',"
                + PairedWatch.AUTO_CONNECT_HISTORY + " text,"
                + PairedWatch.TRANS_GOOGLE_ANALYTICS_DATA + " blob,"
                + PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME + " integer not null default '0',"
                + PairedWatch.BATTERY_LOG_HISTORY + " blob,"
                + PairedWatch.TIME_DATA + " text,"
                + PairedWatch.REMOTE_VALUE_CACHE + " blob,"
                + PairedWatch.REMOTE_VALUE_CACHE_FOR_DISPLAY + " blob,"
                + PairedWatch.ENABLE_UPDATE_DIGITAL_ATTENTION_DATA + " integer not null default '1',"
                + PairedWatch.MODULE_ID + " text,"
                + PairedWatch.QX_CODE + " blob,"
                + PairedWatch.SERIAL + " text,"
                + PairedWatch.MODEL_NAME_GLOBAL + " text,"
                + PairedWatch.WARRANTY_START_DATE + " text,"
                + PairedWatch.WARRANTY_PERIOD + " text,"
                + PairedWatch.DELETE_FLAG + " integer not null default '0',"
                + PairedWatch.PAIRING_TIME + " integer not null default '0'"
                + ");");
    }

    /**
     * TIME is text and NOT NULL because, together with DEVICE_TYPE, it identifies a lap-time
     * record in every lookup, update and delete.
     */
    private static void createLaptimeTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + Laptime.TABLE_NAME + "("
                + Laptime._ID + " INTEGER primary key autoincrement,"
                + Laptime.DEVICE_TYPE + " text,"
                + Laptime.TIME + " text not null,"
                + Laptime.TITLE + " text,"
                + Laptime.DATA + " blob not null,"
                + Laptime.LENGTH + " integer not null,"
                + Laptime.LENGTH_UNIT + " text,"
                + Laptime.PHOTO_ID + " integer"
                + ");");
    }

    /**
     * DATA and FILE_PATH are both nullable. getWatchDataInfo reads DATA and falls back to
     * FILE_PATH when DATA is null.
     */
    private static void createWatchDataTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + WatchData.TABLE_NAME + "("
                + WatchData._ID + " INTEGER primary key autoincrement,"
                + WatchData.NAME + " text not null,"
                + WatchData.FILE_PATH + " text,"
                + WatchData.DATA + " blob,"
                + WatchData.DEVICE_TYPE + " text,"
                + WatchData.DATA_TYPE + " integer"
                + ");");
    }

    /**
     * MODULE_ID is required because it is the only key used to read and delete these rows.
     */
    private static void createWatchDataForInterruptionTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + WatchDataForInterruption.TABLE_NAME + "("
                + WatchDataForInterruption._ID + " INTEGER primary key autoincrement,"
                + WatchDataForInterruption.MODULE_ID + " text not null,"
                + WatchDataForInterruption.DATA_TYPE + " integer,"
                + WatchDataForInterruption.DATA_NUM + " integer,"
                + WatchDataForInterruption.DATA + " blob"
                + ");");
    }

    /**
     * LINKED_DATA_ID is a plain integer, not a foreign key, so removing linked rows is done in
     * code by deleteReceivedWatchDataInfo.
     */
    private static void createReceivedWatchDataTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + ReceivedWatchData.TABLE_NAME + "("
                + ReceivedWatchData._ID + " INTEGER primary key autoincrement,"
                + ReceivedWatchData.DEVICE_ADDRESS + " text not null,"
                + ReceivedWatchData.DATA_TYPE + " integer,"
                + ReceivedWatchData.DATA_NO + " integer,"
                + ReceivedWatchData.UNIT + " integer not null default '-1',"
                + ReceivedWatchData.DATA + " blob,"
                + ReceivedWatchData.USER_PROFILE + " blob,"
                + ReceivedWatchData.PHYSICAL_SETTINGS + " blob,"
                + ReceivedWatchData.LINKED_DATA_ID + " integer"
                + ");");
    }

    /**
     * Photos are stored as blobs inside the database itself rather than as separate files.
     */
    private static void createPhotoTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + Photo.TABLE_NAME + "("
                + Photo._ID + " INTEGER primary key autoincrement,"
                + Photo.DATA + " blob not null"
                + ");");
    }

    /**
     * The TZ columns default to 0, and TZ_PROVIDER defaults to TzProvider.UNKNOWN's value.
     */
    private static void createConnectionHistoryTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + ConnectionHistoryColumns.TABLE_NAME + "("
                + ConnectionHistoryColumns._ID + " INTEGER primary key autoincrement,"
                + ConnectionHistoryColumns.DEVICE_ADDRESS + " text not null,"
                + ConnectionHistoryColumns.TIME_PROVIDER + " integer not null,"
                + ConnectionHistoryColumns.TIME + " integer not null,"
                + ConnectionHistoryColumns.OFFSET + " integer not null,"
                + ConnectionHistoryColumns.KINDS + " integer not null,"
                + ConnectionHistoryColumns.TZ_OFFSET + " integer not null default '0',"
                + ConnectionHistoryColumns.DST_OFFSET + " integer not null default '0',"
                + ConnectionHistoryColumns.TZ_PROVIDER + " integer not null default '" + TzProvider.UNKNOWN.getValue() + "'"
                + ");");
    }

    /**
     * Most columns are NOT NULL without a default, so an insert must supply each of those values
     * or it fails.
     */
    private static void createAccurateTimeCollectLogTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + AccurateTimeCollectLogColumns.TABLE_NAME + "("
                + AccurateTimeCollectLogColumns._ID + " INTEGER primary key autoincrement,"
                + AccurateTimeCollectLogColumns.GTS_CURRENT_TIME + " text not null,"
                + AccurateTimeCollectLogColumns.GTS_CURRENT_TIME_MILLIS + " integer not null,"
                + AccurateTimeCollectLogColumns.DEVICE_BRAND + " text,"
                + AccurateTimeCollectLogColumns.DEVICE_MANUFACTURER + " text,"
                + AccurateTimeCollectLogColumns.DEVICE_MODEL + " text,"
                + AccurateTimeCollectLogColumns.OS_VERSION + " text not null,"
                + AccurateTimeCollectLogColumns.APP_NAME + " text not null,"
                + AccurateTimeCollectLogColumns.APP_VERSION + " text not null,"
                + AccurateTimeCollectLogColumns.GTS_UPDATE_REASON + " integer not null,"
                + AccurateTimeCollectLogColumns.SIM_OPERATOR + " text,"
                + AccurateTimeCollectLogColumns.NETWORK_TYPE + " integer,"
                + AccurateTimeCollectLogColumns.CONNECTION_TYPE + " integer,"
                + AccurateTimeCollectLogColumns.WIFI_LINK_SPEED + " integer,"
                + AccurateTimeCollectLogColumns.IS_AUTO_TIME + " integer not null default '0',"
                + AccurateTimeCollectLogColumns.IS_AUTO_TIME_ZONE + " integer not null default '0',"
                + AccurateTimeCollectLogColumns.TIME_ZONE_ID + " text not null,"
                + AccurateTimeCollectLogColumns.CITY_NO + " integer not null default '0',"
                + AccurateTimeCollectLogColumns.OS_DIFF + " text not null,"
                + AccurateTimeCollectLogColumns.LOCATION_PROVIDER + " integer not null,"
                + AccurateTimeCollectLogColumns.LOC_PAST_MINUTES + " integer not null,"
                + AccurateTimeCollectLogColumns.LOC_DIFF + " text not null,"
                + AccurateTimeCollectLogColumns.GTS_UPDATE_RESULT + " integer not null,"
                + AccurateTimeCollectLogColumns.OFFSET_PAST_MINUTES + " integer not null,"
                + AccurateTimeCollectLogColumns.NTP_DATA_LIST_NUM + " integer not null,"
                + AccurateTimeCollectLogColumns.NTP1_RTT + " integer,"
                + AccurateTimeCollectLogColumns.NTP1_STRATUM + " integer,"
                + AccurateTimeCollectLogColumns.NTP2_RTT + " integer,"
                + AccurateTimeCollectLogColumns.NTP2_STRATUM + " integer,"
                + AccurateTimeCollectLogColumns.NTP3_RTT + " integer,"
                + AccurateTimeCollectLogColumns.NTP3_STRATUM + " integer,"
                + AccurateTimeCollectLogColumns.NTP4_RTT + " integer,"
                + AccurateTimeCollectLogColumns.NTP4_STRATUM + " integer,"
                + AccurateTimeCollectLogColumns.HAS_GPS_TIME + " integer not null default '0',"
                + AccurateTimeCollectLogColumns.OS_TIME_OFFSET + " integer not null,"
                + AccurateTimeCollectLogColumns.CACHE_LOC_DIFF + " text not null default '',"
                + AccurateTimeCollectLogColumns.IS_GTS_CURRENT_SUMMER_TIME + " integer not null default '-1',"
                + AccurateTimeCollectLogColumns.BATTERY_LEVEL + " integer not null default '-1',"
                + AccurateTimeCollectLogColumns.IS_BATTERY_CHARGING + " integer not null default '-1'"
                + ");");
    }

    /**
     * Holds the full current watch_status schema with the same defaults the ALTERs in onUpgrade
     * use, so new and upgraded files read back the same values for missing data.
     */
    private static void createWatchStatusTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + WatchStatusColumns.TABLE_NAME + "("
                + WatchStatusColumns._ID + " INTEGER primary key autoincrement,"
                + WatchStatusColumns.DEVICE_ADDRESS + " text not null,"
                + WatchStatusColumns.DATE + " integer not null,"
                + WatchStatusColumns.SET_TIME_COUNT + " integer not null,"
                + WatchStatusColumns.SET_TIME_OTHER_BLE_COUNT + " integer not null default '0',"
                + WatchStatusColumns.CHARGE_POWER + " integer not null,"
                + WatchStatusColumns.CHARGE_POWER_DA + " integer not null default '-1',"
                + WatchStatusColumns.BATTERY_PEAK + " integer not null default '-1',"
                + WatchStatusColumns.SLEEP_TIME + " integer not null default '-1',"
                + WatchStatusColumns.GPS_TIME_PLACE_GET_COUNT + " integer not null default '-1',"
                + WatchStatusColumns.AUTO_HAND_SET_HANDS + " integer not null default '0',"
                + WatchStatusColumns.LIGHT_COUNT + " integer not null default '-1',"
                + WatchStatusColumns.BUZZER_COUNT + " integer not null default '-1',"
                + WatchStatusColumns.TIDE_CALC_COUNT + " integer not null default '-1',"
                + WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE + " integer not null default '-1',"
                + WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR + " integer not null default '0',"
                + WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR + " integer not null default '0',"
                + WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE + " integer not null default '-1',"
                + WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR + " integer not null default '0',"
                + WatchStatusColumns.PULSE_CONTROLLER_ERROR + " integer not null default '0'"
                + ");");
    }

    /**
     * Every column except _ID is nullable, which lets insertLocationResultInfo leave NaN values
     * out so they are stored as NULL. onUpgrade also calls this after its DROP TABLE.
     */
    private void createLocationResultHistoryTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + LocationResultHistoryColumns.TABLE_NAME + "("
                + LocationResultHistoryColumns._ID + " INTEGER primary key autoincrement,"
                + LocationResultHistoryColumns.DEVICE_ADDRESS + " text,"
                + LocationResultHistoryColumns.TIMESTAMP + " integer,"
                + LocationResultHistoryColumns.EVENT + " integer,"
                + LocationResultHistoryColumns.LATITUDE + " real,"
                + LocationResultHistoryColumns.LONGITUDE + " real,"
                + LocationResultHistoryColumns.ALTITUDE + " real,"
                + LocationResultHistoryColumns.GEOID_HEIGHT + " real,"
                + LocationResultHistoryColumns.ACCURACY + " real,"
                + LocationResultHistoryColumns.VERTICAL_ACCURACY + " real,"
                + LocationResultHistoryColumns.PROVIDER + " text,"
                + LocationResultHistoryColumns.REQUEST_TIME_LIST + " text,"
                + LocationResultHistoryColumns.SEQUENCE_PATH + " text,"
                + LocationResultHistoryColumns.ERROR_MESSAGE + " text,"
                + LocationResultHistoryColumns.WATCH_RESULT + " integer"
                + ");");
    }

    /**
     * Same layout as location_result_history, including the nullable numeric columns.
     */
    private void createLocationResultHistoryOnWriteWatchTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + LocationResultHistoryOnWriteWatchColumns.TABLE_NAME + "("
                + LocationResultHistoryOnWriteWatchColumns._ID + " INTEGER primary key autoincrement,"
                + LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS + " text,"
                + LocationResultHistoryOnWriteWatchColumns.TIMESTAMP + " integer,"
                + LocationResultHistoryOnWriteWatchColumns.EVENT + " integer,"
                + LocationResultHistoryOnWriteWatchColumns.LATITUDE + " real,"
                + LocationResultHistoryOnWriteWatchColumns.LONGITUDE + " real,"
                + LocationResultHistoryOnWriteWatchColumns.ALTITUDE + " real,"
                + LocationResultHistoryOnWriteWatchColumns.GEOID_HEIGHT + " real,"
                + LocationResultHistoryOnWriteWatchColumns.ACCURACY + " real,"
                + LocationResultHistoryOnWriteWatchColumns.VERTICAL_ACCURACY + " real,"
                + LocationResultHistoryOnWriteWatchColumns.PROVIDER + " text,"
                + LocationResultHistoryOnWriteWatchColumns.REQUEST_TIME_LIST + " text,"
                + LocationResultHistoryOnWriteWatchColumns.SEQUENCE_PATH + " text,"
                + LocationResultHistoryOnWriteWatchColumns.ERROR_MESSAGE + " text,"
                + LocationResultHistoryOnWriteWatchColumns.WATCH_RESULT + " integer"
                + ");");
    }

    /**
     * DEVICE_NAME is NOT NULL, which is why insertOrUpdatePairedWatchHistory inserts only when it
     * has a non-empty name.
     */
    private static void createPairedWatchHistoryTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + PairedWatchHistory.TABLE_NAME + "("
                + PairedWatchHistory._ID + " INTEGER primary key autoincrement,"
                + PairedWatchHistory.DEVICE_ADDRESS + " text not null,"
                + PairedWatchHistory.DEVICE_NAME + " text not null,"
                + PairedWatchHistory.WATCH_ID_FOR_COLLECT_LOG + " text,"
                + PairedWatchHistory.MODULE_ID + " text"
                + ");");
    }

    /**
     * TYPE is required. IDENTIFIER is null for logs written through the two-argument insertLog.
     */
    private static void createLogHistoryTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + LogHistoryColumns.TABLE_NAME + "("
                + LogHistoryColumns._ID + " INTEGER primary key autoincrement,"
                + LogHistoryColumns.TYPE + " integer not null,"
                + LogHistoryColumns.IDENTIFIER + " text,"
                + LogHistoryColumns.MESSAGE + " text"
                + ");");
    }

    /**
     * START_TIME and the other event columns are nullable, so a log with no events can be stored
     * as one row holding only the address and the timestamp.
     */
    private static void createScheduleTimerSendLogTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + ScheduleTimerSendLogColumns.TABLE_NAME + "("
                + ScheduleTimerSendLogColumns._ID + " INTEGER primary key autoincrement,"
                + ScheduleTimerSendLogColumns.DEVICE_ADDRESS + " text,"
                + ScheduleTimerSendLogColumns.TIMESTAMP + " integer,"
                + ScheduleTimerSendLogColumns.TITLE + " text,"
                + ScheduleTimerSendLogColumns.START_TIME + " integer,"
                + ScheduleTimerSendLogColumns.END_TIME + " integer,"
                + ScheduleTimerSendLogColumns.OTHER_SAME_SCHEDULE_COUNT + " integer,"
                + ScheduleTimerSendLogColumns.TIME_ZONE + " integer"
                + ");");
    }

    /**
     * TIMESTAMP and DATA_TYPE are the only required values.
     */
    private static void createScheduledTaskLogTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + ScheduledTaskLogColumns.TABLE_NAME + "("
                + ScheduledTaskLogColumns._ID + " INTEGER primary key autoincrement,"
                + ScheduledTaskLogColumns.TIMESTAMP + " integer not null,"
                + ScheduledTaskLogColumns.DATA_TYPE + " text not null,"
                + ScheduledTaskLogColumns.OPERATION + " text,"
                + ScheduledTaskLogColumns.PERIODIC_TYPE + " text,"
                + ScheduledTaskLogColumns.WATCH_MODEL + " text,"
                + ScheduledTaskLogColumns.WATCH_ID + " text,"
                + ScheduledTaskLogColumns.RESULT + " text,"
                + ScheduledTaskLogColumns.DETAIL + " text,"
                + ScheduledTaskLogColumns.CLASS_NAME + " text"
                + ");");
    }

    /**
     * replaceNotificationFilterApplicationOnList writes IS_ON as true for every row, and no method
     * reads it back.
     */
    private static void createNotificationFilterApplicationTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + NotificationFilterApplicationColumns.TABLE_NAME + "("
                + NotificationFilterApplicationColumns._ID + " INTEGER primary key autoincrement,"
                + NotificationFilterApplicationColumns.APP_ID + " text,"
                + NotificationFilterApplicationColumns.IS_ON + " integer"
                + ");");
    }

    /**
     * TIME holds Location.getTime and drives both the range query in getLocationCacheList and the
     * age-based delete.
     */
    private static void createLocationCacheTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + LocationCacheColumns.TABLE_NAME + "("
                + LocationCacheColumns._ID + " INTEGER primary key autoincrement,"
                + LocationCacheColumns.TIME + " integer not null,"
                + LocationCacheColumns.PROVIDER + " text,"
                + LocationCacheColumns.COORDINATE_TYPE + " text not null,"
                + LocationCacheColumns.LATITUDE + " real not null,"
                + LocationCacheColumns.LONGITUDE + " real not null,"
                + LocationCacheColumns.ALTITUDE + " real,"
                + LocationCacheColumns.ACCURACY + " real,"
                + LocationCacheColumns.AGE_OF_GPS + " real"
                + ");");
    }

    /**
     * insertOrUpdateLastAdjustmentTimeMillisecond keeps one row per address. DELETE_FLAG defaults
     * to 0, so a new row is visible.
     */
    private static void createLastAdjustmentTimeTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + LastAdjustmentTimeColumns.TABLE_NAME + "("
                + LastAdjustmentTimeColumns._ID + " INTEGER primary key autoincrement,"
                + LastAdjustmentTimeColumns.DEVICE_ADDRESS + " text not null,"
                + LastAdjustmentTimeColumns.TIME + " integer not null,"
                + LastAdjustmentTimeColumns.DELETE_FLAG + " integer not null default '0'"
                + ");");
    }

    private void createWatchConnectionCollectLogTable(final SQLiteDatabase aDB) {
        aDB.execSQL("CREATE TABLE " + WatchConnectionCollectLogColumns.TABLE_NAME + "("
                + WatchConnectionCollectLogColumns._ID + " INTEGER primary key autoincrement,"
                + WatchConnectionCollectLogColumns.WATCH_ID + " text,"
                + WatchConnectionCollectLogColumns.COLLECT_TIME_MILLIS + " integer not null,"
                + WatchConnectionCollectLogColumns.CITY_NO + " text not null default '0',"
                + WatchConnectionCollectLogColumns.DEVICE_BRAND + " text,"
                + WatchConnectionCollectLogColumns.DEVICE_MANUFACTURER + " text,"
                + WatchConnectionCollectLogColumns.DEVICE_MODEL + " text,"
                + WatchConnectionCollectLogColumns.OS_VERSION + " text not null,"
                + WatchConnectionCollectLogColumns.APP_NAME + " text not null,"
                + WatchConnectionCollectLogColumns.APP_VERSION + " text not null,"
                + WatchConnectionCollectLogColumns.SIM_OPERATOR + " text,"
                + WatchConnectionCollectLogColumns.NETWORK_TYPE + " text,"
                + WatchConnectionCollectLogColumns.CONNECTION_TYPE + " text,"
                + WatchConnectionCollectLogColumns.WIFI_LINK_SPEED + " text,"
                + WatchConnectionCollectLogColumns.AIRPLANE_MODE + " text,"
                + WatchConnectionCollectLogColumns.WIFI_STATE + " text,"
                + WatchConnectionCollectLogColumns.LOG_TYPE + " text,"
                + WatchConnectionCollectLogColumns.BATTERY_LEVEL + " text,"
                + WatchConnectionCollectLogColumns.IS_BATTERY_CHARGING + " text,"
                + WatchConnectionCollectLogColumns.CLEAR_OS_PAIRING_FLAG + " text,"
                + WatchConnectionCollectLogColumns.APP_STATE + " text,"
                + WatchConnectionCollectLogColumns.CLEAR_APP_PAIRING_FLAG + " text,"
                + WatchConnectionCollectLogColumns.BLE_WATCH_MODEL + " text,"
                + WatchConnectionCollectLogColumns.BLE_CONNECT_TYPE + " text,"
                + WatchConnectionCollectLogColumns.BLE_DISCONNECTED_STATE + " text,"
                + WatchConnectionCollectLogColumns.BLE_CONNECTION_TIME + " text,"
                + WatchConnectionCollectLogColumns.BLE_DISCONNECTED_REASON + " text,"
                + WatchConnectionCollectLogColumns.BLE_RSSI0 + " text,"
                + WatchConnectionCollectLogColumns.BLE_RSSI1 + " text,"
                + WatchConnectionCollectLogColumns.BLE_RSSI2 + " text,"
                + WatchConnectionCollectLogColumns.BLE_RSSI3 + " text,"
                + WatchConnectionCollectLogColumns.AIR_DATA_RESULT + " text,"
                + WatchConnectionCollectLogColumns.AIR_DATA_WATCH_VERSION + " text,"
                + WatchConnectionCollectLogColumns.AIR_DATA_APP_VERSION + " text,"
                + WatchConnectionCollectLogColumns.AIR_DATA_CATEGORIES + " text,"
                + WatchConnectionCollectLogColumns.AIR_DATA_BATTERY_LEVEL + " text,"
                + WatchConnectionCollectLogColumns.AIR_DATA_TEMPERATURE + " text,"
                + WatchConnectionCollectLogColumns.AIR_DATA_FLASH_STATUS + " text,"
                + WatchConnectionCollectLogColumns.AIR_DATA_START_STATE_REASON + " text,"
                + WatchConnectionCollectLogColumns.AIR_DATA_MTU_SIZE + " text,"
                + WatchConnectionCollectLogColumns.AIR_DATA_RESTART_SECTOR_COUNT + " text"
                + ");");
    }

    /**
     * Removes the database file and its journal files through Context.deleteDatabase, rather than
     * deleting rows table by table.
     */
    public void deleteAllData() {
        Log.d(Tag.OTHER, "CasioLibDBHelper.deleteAllData()");
        mContext.deleteDatabase(FILENAME);
    }

    /**
     * Returns one WatchInfo per paired_watch_history row, filled in with the name, the collect-log
     * id and the module id only. With no Bluetooth adapter it returns an empty list without
     * opening the database, because each WatchInfo needs a BluetoothDevice built from the stored
     * address.
     */
    public List<WatchInfo> getPairedWatchHistoryInfoList() {
        List<WatchInfo> histories = new ArrayList<>();
        final BluetoothAdapter adapter = CasioLibUtil.getBluetoothAdapter(mContext);
        if (adapter == null) {
            return histories;
        }
        SQLiteDatabase db = getReadableDatabase();
        // Reads every history row. paired_watch_history has no delete flag, so watches removed
        // with deletePairedWatch still appear here.
        final Cursor cursor = db.query(PairedWatchHistory.TABLE_NAME, null, null, null, null, null, null);
        try {
            final int indexDeviceAddress = cursor.getColumnIndex(PairedWatchHistory.DEVICE_ADDRESS);
            final int indexDeviceName = cursor.getColumnIndex(PairedWatchHistory.DEVICE_NAME);
            final int indexWatchIdForCollectLog = cursor.getColumnIndex(PairedWatchHistory.WATCH_ID_FOR_COLLECT_LOG);
            final int indexModuleId = cursor.getColumnIndex(PairedWatchHistory.MODULE_ID);
            while (cursor.moveToNext()) {
                String deviceAddress = cursor.getString(indexDeviceAddress);
                String deviceName = cursor.getString(indexDeviceName);
                String watchIdForCollectLog = cursor.getString(indexWatchIdForCollectLog);
                String moduleId = cursor.getString(indexModuleId);
                // getRemoteDevice builds a device object from the stored address. A row for which
                // it yields null is logged and skipped, not added.
                final BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
                if (device == null) {
                    Log.w(Tag.OTHER, "device is null. address=" + deviceAddress);
                    continue;
                }
                // Only the device, its name, the collect-log id and the module id are set; every
                // other WatchInfo setting keeps its default.
                final WatchInfo pairedHistory = new WatchInfo(device, deviceName);
                pairedHistory.setWatchIdForCollectLog(watchIdForCollectLog);
                pairedHistory.setModuleId(moduleId);
                histories.add(pairedHistory);
            }
        } finally {
            cursor.close();
        }
        return histories;
    }

    /**
     * Rebuilds the full WatchInfo for each paired watch that is not soft-deleted, unpacking the
     * text and blob columns written by insertOrUpdatePairedWatchInfo. Returns an empty list when
     * there is no Bluetooth adapter.
     */
    public List<WatchInfo> getPairedWatchInfoList() {
        List<WatchInfo> watchInfos = new ArrayList<>();

        final BluetoothAdapter adapter = CasioLibUtil.getBluetoothAdapter(mContext);
        if (adapter == null) {
            return watchInfos;
        }

        SQLiteDatabase db = getReadableDatabase();
        {
            // 削除フラグが立っているデータは取得しない
            String selection = PairedWatch.DELETE_FLAG + "=?";
            // Bound as text but compared with an integer column. SQLite applies the column's
            // numeric affinity to the argument, so it matches rows holding 0.
            String[] selectionArgs = {"0"};
            final Cursor cursor = db.query(PairedWatch.TABLE_NAME, null, selection, selectionArgs, null, null, null);
            try {
                // Column indexes are looked up once, before the loop. getColumnIndex returns -1
                // for a missing column, so every column read below must exist in the current
                // schema.
                final int indexId = cursor.getColumnIndex(PairedWatch._ID);
                final int indexDeviceAddress = cursor.getColumnIndex(PairedWatch.DEVICE_ADDRESS);
                final int indexDeviceName = cursor.getColumnIndex(PairedWatch.DEVICE_NAME);
                final int indexName = cursor.getColumnIndex(PairedWatch.NAME);
                final int indexWatchIdForCollectLog = cursor.getColumnIndex(PairedWatch.WATCH_ID_FOR_COLLECT_LOG);
                final int indexConnectedTime = cursor.getColumnIndex(PairedWatch.CONNECTED_TIME);
                final int indexConnectedOrder = cursor.getColumnIndex(PairedWatch.CONNECTED_ORDER);
                final int indexButton1Function = cursor.getColumnIndex(PairedWatch.BUTTON_1_FUNCTION);
                final int indexButton2Function = cursor.getColumnIndex(PairedWatch.BUTTON_2_FUNCTION);
                final int indexButton3Function = cursor.getColumnIndex(PairedWatch.BUTTON_3_FUNCTION);
                final int indexButton4Function = cursor.getColumnIndex(PairedWatch.BUTTON_4_FUNCTION);
                final int indexButton5Function = cursor.getColumnIndex(PairedWatch.BUTTON_5_FUNCTION);
                final int indexWTCityList = cursor.getColumnIndex(PairedWatch.WT_CITY_LIST);
                final int indexWTExtraCity = cursor.getColumnIndex(PairedWatch.WT_EXTRA_CITY);
                final int indexAutoConnectTime = cursor.getColumnIndex(PairedWatch.AUTO_CONNECT_TIME);
                final int indexAutoConnectHistory = cursor.getColumnIndex(PairedWatch.AUTO_CONNECT_HISTORY);
                final int indexTransGoogleAnalyticsData = cursor.getColumnIndex(PairedWatch.TRANS_GOOGLE_ANALYTICS_DATA);
                final int indexTransGoogleAnalyticsTime = cursor.getColumnIndex(PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME);
                final int indexBatteryLogHistory = cursor.getColumnIndex(PairedWatch.BATTERY_LOG_HISTORY);
                final int indexTimeData = cursor.getColumnIndex(PairedWatch.TIME_DATA);
                final int indexRemoteValueCache = cursor.getColumnIndex(PairedWatch.REMOTE_VALUE_CACHE);
                final int indexRemoteValueCacheForDisplay = cursor.getColumnIndex(PairedWatch.REMOTE_VALUE_CACHE_FOR_DISPLAY);
                final int indexEnableUpdateDigitalAttentionData = cursor.getColumnIndex(PairedWatch.ENABLE_UPDATE_DIGITAL_ATTENTION_DATA);
                final int indexModuleId = cursor.getColumnIndex(PairedWatch.MODULE_ID);
                final int indexQxCode = cursor.getColumnIndex(PairedWatch.QX_CODE);
                final int indexSerial = cursor.getColumnIndex(PairedWatch.SERIAL);
                final int indexModelNameGlobal = cursor.getColumnIndex(PairedWatch.MODEL_NAME_GLOBAL);
                final int indexWarrantyStartDate = cursor.getColumnIndex(PairedWatch.WARRANTY_START_DATE);
                final int indexWarrantyPeriod = cursor.getColumnIndex(PairedWatch.WARRANTY_PERIOD);
                final int indexPairingTime = cursor.getColumnIndex(PairedWatch.PAIRING_TIME);
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(indexId);
                    String deviceAddress = cursor.getString(indexDeviceAddress);
                    String deviceName = cursor.getString(indexDeviceName);
                    String name = cursor.getString(indexName);
                    String watchIdForCollectLog = cursor.getString(indexWatchIdForCollectLog);
                    long connectedTime = cursor.getLong(indexConnectedTime);
                    int connectedOrder = cursor.getInt(indexConnectedOrder);
                    int button1Function = cursor.getInt(indexButton1Function);
                    int button2Function = cursor.getInt(indexButton2Function);
                    int button3Function = cursor.getInt(indexButton3Function);
                    int button4Function = cursor.getInt(indexButton4Function);
                    int button5Function = cursor.getInt(indexButton5Function);
                    String wtCityList = cursor.getString(indexWTCityList);
                    String[] wtCitys;
                    // A NULL list column becomes an empty array, so the loops below need no null
                    // checks.
                    if (wtCityList == null) {
                        wtCitys = new String[0];
                    } else {
                        // The split keeps the items in stored order, which is the order the city
                        // list had when it was saved.
                        wtCitys = TextUtils.split(wtCityList, PairedWatch.LIST_SEPARATOR);
                    }
                    String wtExtraCity = cursor.getString(indexWTExtraCity);
                    int autoConnectTime = cursor.getInt(indexAutoConnectTime);
                    String autoConnectHistory = cursor.getString(indexAutoConnectHistory);
                    String[] autoConnectHistorys;
                    if (autoConnectHistory == null) {
                        autoConnectHistorys = new String[0];
                    } else {
                        autoConnectHistorys = TextUtils.split(autoConnectHistory, PairedWatch.LIST_SEPARATOR);
                    }
                    byte[] transGoogleAnalyticsData = cursor.getBlob(indexTransGoogleAnalyticsData);
                    long transGoogleAnalyticsTime = cursor.getLong(indexTransGoogleAnalyticsTime);
                    byte[] batteryLogHistory = cursor.getBlob(indexBatteryLogHistory);
                    String timeData = cursor.getString(indexTimeData);
                    String[] timeDatas;
                    if (timeData == null) {
                        timeDatas = new String[0];
                    } else {
                        timeDatas = TextUtils.split(timeData, PairedWatch.LIST_SEPARATOR);
                    }
                    byte[] remoteValueCache = cursor.getBlob(indexRemoteValueCache);
                    byte[] remoteValueCacheForDisplay = cursor.getBlob(indexRemoteValueCacheForDisplay);
                    // Stored as 1 or 0; any non-zero value reads as true.
                    boolean enableUpdateDigitalAttentionData = (cursor.getInt(indexEnableUpdateDigitalAttentionData) != 0);
                    String moduleId = cursor.getString(indexModuleId);
                    byte[] qxCode = cursor.getBlob(indexQxCode);
                    String serial = cursor.getString(indexSerial);
                    String modelNameGlobal = cursor.getString(indexModelNameGlobal);
                    String warrantyStartDate = cursor.getString(indexWarrantyStartDate);
                    String warrantyPeriod = cursor.getString(indexWarrantyPeriod);
                    long pairingTime = cursor.getLong(indexPairingTime);

                    final BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
                    if (device == null) {
                        Log.w(Tag.OTHER, "device is null. address=" + deviceAddress);
                        continue;
                    }
                    final WatchInfo watchInfo = new WatchInfo(device, deviceName);
                    watchInfo.setId(id);
                    watchInfo.setName(name);
                    watchInfo.setWatchIdForCollectLog(watchIdForCollectLog);
                    watchInfo.setConnectedTime(connectedTime);
                    watchInfo.setConnectedOrder(connectedOrder);
                    // ButtonFunction.getButtonFunction maps each stored int back to an enum. The
                    // stored ints come from getValue in insertOrUpdatePairedWatchInfo.
                    watchInfo.setButtonFunction(Button.BUTTON1, ButtonFunction.getButtonFunction(button1Function));
                    watchInfo.setButtonFunction(Button.BUTTON2, ButtonFunction.getButtonFunction(button2Function));
                    watchInfo.setButtonFunction(Button.BUTTON3, ButtonFunction.getButtonFunction(button3Function));
                    watchInfo.setButtonFunction(Button.BUTTON4, ButtonFunction.getButtonFunction(button4Function));
                    watchInfo.setButtonFunction(Button.BUTTON5, ButtonFunction.getButtonFunction(button5Function));
                    List<String> wtCityList2 = new ArrayList<>();
                    for (int ii = 0, num = wtCitys.length; ii < num; ii++) {
                        String wtCity = wtCitys[ii];
                        // Removes exactly one trailing '*'. For example, stored "B*" becomes city
                        // B marked as favorite, and "A" stays as it is.
                        if (wtCity.endsWith(PairedWatch.WT_CITY_LIST_FAVORITE_SUFFIX)) {
                            wtCity = wtCity.substring(0, wtCity.length() - 1);
                            watchInfo.setFavoriteWTCity(wtCity, true);
                        }
                        wtCityList2.add(wtCity);
                    }
                    // The stripped list is handed to WatchInfo after all favorites are marked, so
                    // each city appears once without the suffix.
                    watchInfo.setWTCityList(wtCityList2);
                    watchInfo.setWTExtraCity(wtExtraCity);
                    watchInfo.setAutoConnectTime(autoConnectTime);
                    // Arrays.asList wraps the array in a fixed-size list backed by it.
                    watchInfo.setAutoConnectHistory(Arrays.asList(autoConnectHistorys));
                    watchInfo.setTransGoogleAnalyticsData(transGoogleAnalyticsData);
                    watchInfo.setTransGoogleAnalyticsTimeForOnceADay(transGoogleAnalyticsTime);
                    // A null or empty blob leaves both battery values as WatchInfo already holds
                    // them, and a one-byte blob sets only the latest value. For [3, 1, 2], the
                    // latest value is 3 and the history becomes [1, 2].
                    if (batteryLogHistory != null && batteryLogHistory.length > 0) {
                        // 先頭は最新の電池ログ、残りは履歴
                        watchInfo.setBatteryLogLatest(batteryLogHistory[0]);
                        // Copying from index 1 drops the latest value, so the history array holds
                        // only the older entries.
                        if (batteryLogHistory.length > 1) {
                            batteryLogHistory = Arrays.copyOfRange(batteryLogHistory, 1, batteryLogHistory.length);
                            watchInfo.setBatteryLogHistory(batteryLogHistory);
                        }
                    }
                    SparseLongArray timeData2 = new SparseLongArray();
                    // Each item must split into exactly two parts. "1/500" becomes key 1 with
                    // value 500. "1" or "1/2/3" is logged as an invalid row, a non-numeric part is
                    // logged by the catch, and in both cases the item is skipped.
                    for (int ii = 0, num = timeDatas.length; ii < num; ii++) {
                        String timeData3 = timeDatas[ii];
                        String[] keyAndValue = TextUtils.split(timeData3, PairedWatch.KEY_VALUE_SEPARATOR);
                        if (keyAndValue.length == 2) {
                            try {
                                int gts = Integer.valueOf(keyAndValue[0]);
                                long utc = Long.valueOf(keyAndValue[1]);
                                timeData2.put(gts, utc);
                            } catch (NumberFormatException e) {
                                Log.w(Tag.FILE, "catch:", e);
                            }
                        } else {
                            Log.w(Tag.FILE, "invalid time data row:" + timeData3);
                        }
                    }
                    // A SparseLongArray is set even when TIME_DATA was NULL; it is then simply
                    // empty.
                    watchInfo.setTimeData(timeData2);
                    // The cache object is rebuilt from the stored blob, while the display cache
                    // already held by WatchInfo has its data replaced in place.
                    watchInfo.setRemoteValueCache(new RemoteValueCache(remoteValueCache));
                    watchInfo.getRemoteValueCacheForDisplay().replaceData(remoteValueCacheForDisplay);
                    watchInfo.setEnableUpdateDigitalAttentionData(enableUpdateDigitalAttentionData);
                    watchInfo.setModuleId(moduleId);
                    watchInfo.setQxCode(qxCode);
                    watchInfo.setSerial(serial);
                    watchInfo.setModelNameGlobal(modelNameGlobal);
                    watchInfo.setWarrantyStartDate(warrantyStartDate);
                    watchInfo.setWarrantyPeriod(warrantyPeriod);
                    // Can be 0 for rows that predate the column, until the next save fills it in.
                    watchInfo.setPairingTime(pairingTime);
                    watchInfos.add(watchInfo);
                }
            } finally {
                cursor.close();
            }
        }

        return watchInfos;
    }

    /**
     * Saves aWatchInfo under its device address: it updates an existing row, or inserts a new one
     * when no row exists and the device name is known, then mirrors the address into
     * paired_watch_history. Returns false for a null address or a failed insert, and true
     * otherwise, including when no row matched and the name was empty so nothing was written to
     * paired_watch.
     */
    public boolean insertOrUpdatePairedWatchInfo(final WatchInfo aWatchInfo) {
        String deviceAddress = aWatchInfo.getDevice().getAddress();
        String deviceName = aWatchInfo.getDeviceName();
        Log.d(Tag.FILE, "insertOrUpdatePairedWatchInfo deviceAddress=" + deviceAddress);
        // Without an address there is no key to update or insert by.
        if (deviceAddress == null) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PairedWatch.DEVICE_ADDRESS, deviceAddress);
        // An empty name is left out of the update, so it does not overwrite a stored name.
        // DEVICE_NAME is also NOT NULL, which is why the insert below is skipped without it.
        if (!TextUtils.isEmpty(deviceName)) {
            values.put(PairedWatch.DEVICE_NAME, deviceName);
        }
        values.put(PairedWatch.NAME, aWatchInfo.getName());
        values.put(PairedWatch.WATCH_ID_FOR_COLLECT_LOG, aWatchInfo.getWatchIdForCollectLog());
        values.put(PairedWatch.CONNECTED_TIME, aWatchInfo.getConnectedTime());
        values.put(PairedWatch.CONNECTED_ORDER, aWatchInfo.getConnectedOrder());
        values.put(PairedWatch.BUTTON_1_FUNCTION, aWatchInfo.getButtonFunction(Button.BUTTON1).getValue());
        values.put(PairedWatch.BUTTON_2_FUNCTION, aWatchInfo.getButtonFunction(Button.BUTTON2).getValue());
        values.put(PairedWatch.BUTTON_3_FUNCTION, aWatchInfo.getButtonFunction(Button.BUTTON3).getValue());
        values.put(PairedWatch.BUTTON_4_FUNCTION, aWatchInfo.getButtonFunction(Button.BUTTON4).getValue());
        values.put(PairedWatch.BUTTON_5_FUNCTION, aWatchInfo.getButtonFunction(Button.BUTTON5).getValue());
        List<String> wtCityList2 = aWatchInfo.getWTCityList();
        // Appends '*' to each favorite city before joining. For example, [A, B] with B marked
        // favorite is stored as "A;B*".
        for (int ii = 0, num = wtCityList2.size(); ii < num; ii++) {
            String wtCity = wtCityList2.get(ii);
            if (aWatchInfo.isFavoriteWTCity(wtCity)) {
                wtCityList2.set(ii, wtCity + PairedWatch.WT_CITY_LIST_FAVORITE_SUFFIX);
            }
        }
        String wtCityList = TextUtils.join(PairedWatch.LIST_SEPARATOR, wtCityList2);
        values.put(PairedWatch.WT_CITY_LIST, wtCityList);
        values.put(PairedWatch.WT_EXTRA_CITY, aWatchInfo.getWTExtraCity());
        values.put(PairedWatch.AUTO_CONNECT_TIME, aWatchInfo.getAutoConnectTime());
        List<String> autoConnectHistorys = aWatchInfo.getAutoConnectHistory();
        String autoConnectHistory = TextUtils.join(PairedWatch.LIST_SEPARATOR, autoConnectHistorys);
        values.put(PairedWatch.AUTO_CONNECT_HISTORY, autoConnectHistory);
        values.put(PairedWatch.TRANS_GOOGLE_ANALYTICS_DATA, aWatchInfo.getTransGoogleAnalyticsData());
        values.put(PairedWatch.TRANS_GOOGLE_ANALYTICS_TIME, aWatchInfo.getTransGoogleAnalyticsTimeForOnceADay());
        // Puts the latest value in front of the history, so history [1, 2] with latest value 3 is
        // stored as [3, 1, 2]. getPairedWatchInfoList splits it back the same way.
        byte[] batteryLogHistory = aWatchInfo.getBatteryLogHistory();
        byte[] batteryLogHistoryWithCurrent = new byte[batteryLogHistory.length + 1];
        batteryLogHistoryWithCurrent[0] = aWatchInfo.getBatteryLogLatest();
        System.arraycopy(batteryLogHistory, 0, batteryLogHistoryWithCurrent, 1, batteryLogHistory.length);
        values.put(PairedWatch.BATTERY_LOG_HISTORY, batteryLogHistoryWithCurrent);
        final SparseLongArray timeData = aWatchInfo.getTimeData();
        List<String> timeDataRows = new ArrayList<>();
        // Writes each SparseLongArray entry as key/value. For example, {1→500, 2→700} becomes
        // "1/500;2/700".
        for (int ii = 0, num = timeData.size(); ii < num; ii++) {
            int key = timeData.keyAt(ii);
            long value = timeData.valueAt(ii);
            String timeDataRow = String.valueOf(key) + PairedWatch.KEY_VALUE_SEPARATOR + String.valueOf(value);
            timeDataRows.add(timeDataRow);
        }
        String timeDataAll = TextUtils.join(PairedWatch.LIST_SEPARATOR, timeDataRows);
        values.put(PairedWatch.TIME_DATA, timeDataAll);
        // Both caches are stored as the blobs their getData methods return.
        values.put(PairedWatch.REMOTE_VALUE_CACHE, aWatchInfo.getRemoteValueCache().getData());
        values.put(PairedWatch.REMOTE_VALUE_CACHE_FOR_DISPLAY, aWatchInfo.getRemoteValueCacheForDisplay().getData());
        // Stored as 1 or 0 to match the integer column.
        values.put(PairedWatch.ENABLE_UPDATE_DIGITAL_ATTENTION_DATA, aWatchInfo.isEnableUpdateDigitalAttentionData() ? 1 : 0);
        values.put(PairedWatch.MODULE_ID, aWatchInfo.getModuleId());
        values.put(PairedWatch.QX_CODE, aWatchInfo.getQxCode());
        values.put(PairedWatch.SERIAL, aWatchInfo.getSerial());
        values.put(PairedWatch.MODEL_NAME_GLOBAL, aWatchInfo.getModelNameGlobal());
        values.put(PairedWatch.WARRANTY_START_DATE, aWatchInfo.getWarrantyStartDate());
        values.put(PairedWatch.WARRANTY_PERIOD, aWatchInfo.getWarrantyPeriod());

        // Neither DELETE_FLAG nor PAIRING_TIME is in values, so this update leaves them as they
        // were; the branch below handles them.
        String whereClause = PairedWatch.DEVICE_ADDRESS + "=?";
        String[] whereArgs = {deviceAddress};
        // Inserts only when nothing matched the address and a name is available. The pairing time
        // is stamped once, here, and later updates never overwrite it.
        if (db.update(PairedWatch.TABLE_NAME, values, whereClause, whereArgs) == 0
                && !TextUtils.isEmpty(deviceName)) {
            // insert
            long pairingTime = TimeCorrectInfo.getInstance().currentTimeMillis();
            // The pairing time goes only into the insert values.
            values.put(PairedWatch.PAIRING_TIME, pairingTime);
            // db.insert returns -1 on failure instead of throwing. That becomes a false result
            // before the WatchInfo is touched.
            long id = db.insert(PairedWatch.TABLE_NAME, null, values);
            if (id == -1) {
                return false;
            }
            // WatchInfo is updated only after a successful insert, so a failed insert leaves its
            // id and pairing time unchanged.
            aWatchInfo.setPairingTime(pairingTime);
            aWatchInfo.setId(id);
        } else {
            // update
            Cursor cursor = db.query(PairedWatch.TABLE_NAME, new String[]{PairedWatch._ID, PairedWatch.DELETE_FLAG, PairedWatch.PAIRING_TIME}, whereClause, whereArgs,
                    null, null, null);
            try {
                final int indexId = cursor.getColumnIndex(PairedWatch._ID);
                final int indexDeleteFlag = cursor.getColumnIndex(PairedWatch.DELETE_FLAG);
                final int indexPairingTime = cursor.getColumnIndex(PairedWatch.PAIRING_TIME);
                // Re-reads the row to revive it if it was soft-deleted, and to fill in a
                // PAIRING_TIME of 0 left by the ALTER default. When the update matched nothing
                // because the name was empty, the cursor is empty and nothing more happens.
                if (cursor.moveToFirst()) {
                    final long id = cursor.getLong(indexId);
                    final boolean deleteFlag = (cursor.getInt(indexDeleteFlag) != 0);
                    long pairingTime = cursor.getLong(indexPairingTime);
                    // Nothing more is written for a live row whose pairing time is already set,
                    // and the WatchInfo's id and pairing time are then left as they are.
                    if (deleteFlag || pairingTime == 0) {
                        ContentValues updateValues = new ContentValues();
                        if (deleteFlag) {
                            updateValues.put(PairedWatch.DELETE_FLAG, 0);
                        }
                        if (pairingTime == 0) {
                            pairingTime = TimeCorrectInfo.getInstance().currentTimeMillis();
                            updateValues.put(PairedWatch.PAIRING_TIME, pairingTime);
                        }
                        int num = db.update(PairedWatch.TABLE_NAME, updateValues, whereClause, whereArgs);
                        Log.d(Tag.FILE, "insertOrUpdatePairedWatchInfo update deleteFlag or pairingTime."
                                + " deleteFlag=" + deleteFlag + ", pairingTime=" + pairingTime + ", num=" + num);
                        aWatchInfo.setPairingTime(pairingTime);
                        aWatchInfo.setId(id);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Runs after either branch, even when no paired_watch row exists.
        insertOrUpdatePairedWatchHistory(aWatchInfo);

        return true;
    }

    /**
     * Same update-then-insert pattern for paired_watch_history, keyed by address. It never inserts
     * a row without a non-empty device name, because that column is NOT NULL. Its result is not
     * reported to the caller.
     */
    private void insertOrUpdatePairedWatchHistory(final WatchInfo aWatchInfo) {
        String deviceAddress = aWatchInfo.getDevice().getAddress();
        String deviceName = aWatchInfo.getDeviceName();
        Log.d(Tag.FILE, "insertOrUpdatePairedWatchHistory deviceAddress=" + deviceAddress);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PairedWatchHistory.DEVICE_ADDRESS, deviceAddress);
        if (!TextUtils.isEmpty(deviceName)) {
            values.put(PairedWatchHistory.DEVICE_NAME, deviceName);
        }
        values.put(PairedWatchHistory.WATCH_ID_FOR_COLLECT_LOG, aWatchInfo.getWatchIdForCollectLog());
        values.put(PairedWatchHistory.MODULE_ID, aWatchInfo.getModuleId());

        String whereClause = PairedWatchHistory.DEVICE_ADDRESS + "=?";
        String[] whereArgs = {deviceAddress};
        // update returns the number of rows changed; 0 means no history row has this address yet.
        if (db.update(PairedWatchHistory.TABLE_NAME, values, whereClause, whereArgs) == 0) {
            // insert
            if (!TextUtils.isEmpty(deviceName)) {
                db.insert(PairedWatchHistory.TABLE_NAME, null, values);
            }
        }
    }

    /**
     * Soft-deletes by setting DELETE_FLAG, so the row's settings and the paired_watch_history
     * entry survive, and saving the same address later clears the flag. The WatchInfo's id is
     * reset to -1 whether or not a row matched.
     */
    public void deletePairedWatch(final WatchInfo aWatchInfo) {
        String deviceAddress = aWatchInfo.getDevice().getAddress();
        Log.d(Tag.FILE, "deletePairedWatch deviceAddress=" + deviceAddress);

        SQLiteDatabase db = getWritableDatabase();

        // 実際に削除するのではなく、DELETE_FLAG を立てる。
        String whereClause = PairedWatch.DEVICE_ADDRESS + "=?";
        String[] whereArgs = {deviceAddress};
        ContentValues values = new ContentValues();
        // Only the flag changes, so the stored settings are still there if the same address is
        // saved again.
        values.put(PairedWatch.DELETE_FLAG, 1);
        db.update(PairedWatch.TABLE_NAME, values, whereClause, whereArgs);

        // id 更新
        aWatchInfo.setId(-1);
    }

    /**
     * Returns at most 20 top-level records of one type, in ascending DATA_NO order, each with its
     * linked chain loaded. A blob that does not fit the enlarged window, or a cursor in a bad
     * state, is logged and ends the loop, and the records read so far are returned.
     */
    public List<ReceivedWatchDataInfo> getReceivedWatchDataInfoList(WatchDataType aDataType) {
        List<ReceivedWatchDataInfo> infos = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        // DATA_NO >= 0 excludes linked rows, which are stored with -1.
        final Cursor cursor = db.query(ReceivedWatchData.TABLE_NAME, null,
                ReceivedWatchData.DATA_TYPE + "=? AND " + ReceivedWatchData.DATA_NO + ">=0",
                new String[]{String.valueOf(aDataType.getValue())}, null, null, ReceivedWatchData.DATA_NO + " ASC", "20");
        // Runs before the first move, so the replaced window is the one used when rows are filled.
        expandCursorSize(cursor);
        try {
            final int indexId = cursor.getColumnIndex(ReceivedWatchData._ID);
            final int indexDeviceAddress = cursor.getColumnIndex(ReceivedWatchData.DEVICE_ADDRESS);
            final int indexDataNo = cursor.getColumnIndex(ReceivedWatchData.DATA_NO);
            final int indexUnit = cursor.getColumnIndex(ReceivedWatchData.UNIT);
            final int indexData = cursor.getColumnIndex(ReceivedWatchData.DATA);
            final int indexUserProfile = cursor.getColumnIndex(ReceivedWatchData.USER_PROFILE);
            final int indexPhysicalSettings = cursor.getColumnIndex(ReceivedWatchData.PHYSICAL_SETTINGS);
            final int indexLinkedDataId = cursor.getColumnIndex(ReceivedWatchData.LINKED_DATA_ID);
            while (cursor.moveToNext()) {
                final ReceivedWatchDataInfo info = new ReceivedWatchDataInfo();
                info.mId = cursor.getLong(indexId);
                info.mDeviceAddress = cursor.getString(indexDeviceAddress);
                // The type comes from the argument rather than the row, because the query already
                // filtered on it.
                info.mDataType = aDataType;
                info.mDataNo = cursor.getLong(indexDataNo);
                info.mUnit = cursor.getLong(indexUnit);
                info.mData = cursor.getBlob(indexData);
                info.mUserProfile = cursor.getBlob(indexUserProfile);
                info.mPhysicalSettings = cursor.getBlob(indexPhysicalSettings);
                long linkedDataId = cursor.getLong(indexLinkedDataId);
                // -1 means no link. Otherwise the linked record is loaded recursively by its id.
                if (linkedDataId >= 0) {
                    info.mLinkedDataInfo = getReceivedWatchDataInfo(linkedDataId);
                }
                infos.add(info);
            }
        } catch (SQLiteBlobTooBigException e) {
            // Reached when a row does not fit even the enlarged window. Rows already added stay in
            // the returned list.
            Log.e(Log.Tag.FILE, "getReceivedWatchDataInfoList SQLiteBlobTooBigException : " + e);
        } catch (IllegalStateException e) {
            Log.e(Log.Tag.FILE, "getReceivedWatchDataInfoList IllegalStateException : " + e);
        } finally {
            cursor.close();
        }
        return infos;
    }

    /**
     * Same as the single-type overload, but optionally limited to one device address; a null or
     * empty address drops that condition. Unlike that overload, it catches neither the blob-size
     * exception nor IllegalStateException.
     */
    public List<ReceivedWatchDataInfo> getReceivedWatchDataInfoList(String aDeviceAddress, WatchDataType aDataType) {
        List<ReceivedWatchDataInfo> infos = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        // The address clause comes first, so when it is present the argument array must list the
        // address before the type; the two cases below build matching arrays.
        final String address = TextUtils.isEmpty(aDeviceAddress) ? ""
                : ReceivedWatchData.DEVICE_ADDRESS + "=? AND ";
        final Cursor cursor = db.query(ReceivedWatchData.TABLE_NAME, null,
                address + ReceivedWatchData.DATA_TYPE + "=? AND " + ReceivedWatchData.DATA_NO + ">=0",
                TextUtils.isEmpty(aDeviceAddress)
                        ? new String[]{String.valueOf(aDataType.getValue())}
                        : new String[]{aDeviceAddress, String.valueOf(aDataType.getValue())}
                , null, null, ReceivedWatchData.DATA_NO + " ASC", "20");
        expandCursorSize(cursor);
        try {
            final int indexId = cursor.getColumnIndex(ReceivedWatchData._ID);
            final int indexDeviceAddress = cursor.getColumnIndex(ReceivedWatchData.DEVICE_ADDRESS);
            final int indexDataNo = cursor.getColumnIndex(ReceivedWatchData.DATA_NO);
            final int indexUnit = cursor.getColumnIndex(ReceivedWatchData.UNIT);
            final int indexData = cursor.getColumnIndex(ReceivedWatchData.DATA);
            final int indexUserProfile = cursor.getColumnIndex(ReceivedWatchData.USER_PROFILE);
            final int indexPhysicalSettings = cursor.getColumnIndex(ReceivedWatchData.PHYSICAL_SETTINGS);
            final int indexLinkedDataId = cursor.getColumnIndex(ReceivedWatchData.LINKED_DATA_ID);
            while (cursor.moveToNext()) {
                final ReceivedWatchDataInfo info = new ReceivedWatchDataInfo();
                info.mId = cursor.getLong(indexId);
                info.mDeviceAddress = cursor.getString(indexDeviceAddress);
                info.mDataType = aDataType;
                info.mDataNo = cursor.getLong(indexDataNo);
                info.mUnit = cursor.getLong(indexUnit);
                info.mData = cursor.getBlob(indexData);
                info.mUserProfile = cursor.getBlob(indexUserProfile);
                info.mPhysicalSettings = cursor.getBlob(indexPhysicalSettings);
                long linkedDataId = cursor.getLong(indexLinkedDataId);
                if (linkedDataId >= 0) {
                    info.mLinkedDataInfo = getReceivedWatchDataInfo(linkedDataId);
                }
                infos.add(info);
            }
        } finally {
            cursor.close();
        }
        return infos;
    }

    /**
     * Replaces the cursor's window before any row is fetched. Before Android P it installs a plain
     * CursorWindow; from P on it asks CursorWindowHelper for one of CURSOR_SIZE, 16 * 1024 * 1024
     * = 16,777,216 bytes. The cursor must come from SQLiteDatabase.query, because it is cast to
     * AbstractWindowedCursor.
     */
    private AbstractWindowedCursor expandCursorSize(final Cursor cursor) {
        final AbstractWindowedCursor dbCursor = (AbstractWindowedCursor) cursor;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Below P the window gets the platform's default size; the CursorWindow constructor
            // that takes a size exists only from P.
            dbCursor.setWindow(new CursorWindow("getReceivedWatchDataInfo"));
        } else {
            dbCursor.setWindow(CursorWindowHelper.create("getReceivedWatchDataInfo", CURSOR_SIZE));
        }
        return dbCursor;
    }

    /**
     * Loads one record by _ID and, recursively, every record it links to. Returns null when no row
     * has that id, or when reading fails with the blob-size exception or an IllegalStateException.
     */
    private ReceivedWatchDataInfo getReceivedWatchDataInfo(final long aDataId) {
        final SQLiteDatabase db = getReadableDatabase();
        // No limit is needed, because _ID is the primary key.
        final Cursor cursor = db.query(ReceivedWatchData.TABLE_NAME, null, ReceivedWatchData._ID + "=?",
                new String[]{String.valueOf(aDataId)}, null, null, null);
        expandCursorSize(cursor);
        ReceivedWatchDataInfo info = null;
        try {
            if (cursor.moveToFirst()) {
                final int indexDeviceAddress = cursor.getColumnIndex(ReceivedWatchData.DEVICE_ADDRESS);
                final int indexDataNo = cursor.getColumnIndex(ReceivedWatchData.DATA_NO);
                final int indexDataType = cursor.getColumnIndex(ReceivedWatchData.DATA_TYPE);
                final int indexUnit = cursor.getColumnIndex(ReceivedWatchData.UNIT);
                final int indexData = cursor.getColumnIndex(ReceivedWatchData.DATA);
                final int indexUserProfile = cursor.getColumnIndex(ReceivedWatchData.USER_PROFILE);
                final int indexPhysicalSettings = cursor.getColumnIndex(ReceivedWatchData.PHYSICAL_SETTINGS);
                final int indexLinkedDataId = cursor.getColumnIndex(ReceivedWatchData.LINKED_DATA_ID);
                info = new ReceivedWatchDataInfo();
                // The id is taken from the argument, which equals the row's _ID.
                info.mId = aDataId;
                info.mDeviceAddress = cursor.getString(indexDeviceAddress);
                info.mDataNo = cursor.getLong(indexDataNo);
                int dataType = cursor.getInt(indexDataType);
                // Linked rows store DATA_TYPE -1, which maps to a null type here instead of going
                // through the lookup.
                info.mDataType = (dataType >= 0) ? WatchDataType.getInstanceFromValue(dataType) : null;
                info.mUnit = cursor.getLong(indexUnit);
                info.mData = cursor.getBlob(indexData);
                info.mUserProfile = cursor.getBlob(indexUserProfile);
                info.mPhysicalSettings = cursor.getBlob(indexPhysicalSettings);
                long linkedDataId = cursor.getLong(indexLinkedDataId);
                if (linkedDataId >= 0) {
                    // Each level opens its own cursor and keeps it open until the recursion
                    // returns, so a chain of n links holds n cursors open at its deepest point.
                    info.mLinkedDataInfo = getReceivedWatchDataInfo(linkedDataId);
                }
            }
        } catch (SQLiteBlobTooBigException e) {
            Log.e(Log.Tag.FILE, "getReceivedWatchDataInfo SQLiteBlobTooBigException : " + e);
        } catch (IllegalStateException e) {
            Log.e(Log.Tag.FILE, "getReceivedWatchDataInfo IllegalStateException : " + e);
        } finally {
            cursor.close();
        }
        return info;
    }

    /**
     * Convenience form that wraps the three values in a new ReceivedWatchDataInfo with no link,
     * unit -1, and no profile or settings.
     */
    public long insertReceivedWatchDataInfo(final String aDeviceAddress, final WatchDataType aDataType,
            final byte[] aData) {
        final ReceivedWatchDataInfo info = new ReceivedWatchDataInfo();
        info.mDeviceAddress = aDeviceAddress;
        info.mDataType = aDataType;
        info.mData = aData;
        return insertReceivedWatchDataInfo(info);
    }

    /**
     * Inserts the record and any linked chain in one transaction, so either all rows are written
     * or none are. Returns the new row id, or -1 when saving is turned off in the config.
     */
    public long insertReceivedWatchDataInfo(final ReceivedWatchDataInfo aReceivedWatchDataInfo) {
        long id;
        final SQLiteDatabase db = getWritableDatabase();
        // The transaction also covers the recursive inserts of linked records, because they use
        // the same db handle.
        db.beginTransaction();
        try {
            id = insertReceivedWatchDataInfoInternal(db, aReceivedWatchDataInfo);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(Tag.FILE, "CasioLibDBHelper.insertReceivedWatchDataInfo=" + id);

        return id;
    }

    /**
     * Inserts linked records first, depth first, so each parent can store its child's mId in
     * LINKED_DATA_ID. Returns -1 without writing anything when the config's mSaveReceivedWatchData
     * flag is off. insertOrThrow throws on failure, which makes the caller's transaction roll
     * back.
     */
    private long insertReceivedWatchDataInfoInternal(final SQLiteDatabase aDb, final ReceivedWatchDataInfo aReceivedWatchDataInfo) {
        Log.d(Tag.FILE, "insertReceivedWatchDataInfoInternal info=" + aReceivedWatchDataInfo);
        if (!CasioLib.getInstance().getConfig().mSaveReceivedWatchData) {
            return -1;
        }

        // 連動データを先に格納し、その ID を参照できるようにする
        final ReceivedWatchDataInfo linkedDataInfo = aReceivedWatchDataInfo.mLinkedDataInfo;
        if (linkedDataInfo != null) {
            // Clearing the type gives the linked row DATA_TYPE -1 and DATA_NO -1. That hides it
            // from the list queries and keeps it from using up a sequence number. The caller's
            // linked object is changed as well.
            linkedDataInfo.mDataType = null;
            insertReceivedWatchDataInfoInternal(aDb, linkedDataInfo);
        }

        // The number is the last one saved in CasioLibPrefs for this type, plus one. For example,
        // a stored 5 gives 6, and 6 is written back after the insert.
        long dataNo = -1;
        if (aReceivedWatchDataInfo.mDataType != null) {
            dataNo = CasioLibPrefs.getReceivedWatchDataNo(mContext, aReceivedWatchDataInfo.mDataType) + 1;
        }

        final ContentValues values = new ContentValues();
        values.put(ReceivedWatchData.DEVICE_ADDRESS, aReceivedWatchDataInfo.mDeviceAddress);
        // A null type is stored as -1.
        values.put(ReceivedWatchData.DATA_TYPE, aReceivedWatchDataInfo.mDataType == null ? -1 : aReceivedWatchDataInfo.mDataType.getValue());
        values.put(ReceivedWatchData.DATA_NO, dataNo);
        values.put(ReceivedWatchData.UNIT, aReceivedWatchDataInfo.mUnit);
        values.put(ReceivedWatchData.DATA, aReceivedWatchDataInfo.mData);
        values.put(ReceivedWatchData.USER_PROFILE, aReceivedWatchDataInfo.mUserProfile);
        values.put(ReceivedWatchData.PHYSICAL_SETTINGS, aReceivedWatchDataInfo.mPhysicalSettings);
        // Relies on the linked record having been inserted above, which set its mId.
        values.put(ReceivedWatchData.LINKED_DATA_ID, aReceivedWatchDataInfo.mLinkedDataInfo == null ? -1 : aReceivedWatchDataInfo.mLinkedDataInfo.mId);
        // insertOrThrow is used rather than insert, so a failure surfaces as an exception instead
        // of a -1 id that a parent would then store as its link.
        long id = aDb.insertOrThrow(ReceivedWatchData.TABLE_NAME, null, values);
        aReceivedWatchDataInfo.mId = id;
        aReceivedWatchDataInfo.mDataNo = dataNo;
        // Only top-level rows advance the per-type counter. Because this runs after the insert, a
        // failed insert leaves the counter unchanged.
        if (0 <= dataNo) {
            CasioLibPrefs.setReceivedWatchDataNo(mContext, aReceivedWatchDataInfo.mDataType, dataNo);
        }
        Log.d(Tag.FILE, "insertReceivedWatchDataInfoInternal inserted dataId=" + id);
        return id;
    }

    /**
     * Deletes every record of the type with DATA_NO up to aToDataNo, across all devices, together
     * with their linked records. The address overload called with an empty address builds the same
     * query.
     */
    @Deprecated
    public void deleteReceivedWatchDataInfo(final WatchDataType aDataType, final long aToDataNo) {
        Log.d(Tag.FILE, "deleteReceivedWatchDataInfo aDataType=" + aDataType + ", aToDataNo=" + aToDataNo);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(ReceivedWatchData.TABLE_NAME, null, ReceivedWatchData.DATA_TYPE + "=? AND " + ReceivedWatchData.DATA_NO + "<=?",
                new String[]{String.valueOf(aDataType.getValue()), String.valueOf(aToDataNo)}, null, null, ReceivedWatchData.DATA_NO + " ASC");
        try {
            final int indexId = cursor.getColumnIndex(ReceivedWatchData._ID);
            // Each id is reloaded with its links, so linked rows, which do not match the type
            // filter, are found and deleted too.
            while (cursor.moveToNext()) {
                long id = cursor.getLong(indexId);
                ReceivedWatchDataInfo info = getReceivedWatchDataInfo(id);
                deleteReceivedWatchDataInfo(info);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes each matching record and its whole linked chain one at a time: each id is reloaded
     * with its links, and deleteReceivedWatchDataInfo removes children before parents. With a null
     * or empty address, every device's rows of that type are included. The deletes are not wrapped
     * in a transaction.
     */
    public void deleteReceivedWatchDataInfo(final String aDeviceAddress, final WatchDataType aDataType,
            final long aToDataNo) {
        Log.d(Tag.FILE, "deleteReceivedWatchDataInfo aIdentifier=" + aDeviceAddress + ", aDataType=" + aDataType + ", aToDataNo=" + aToDataNo);
        SQLiteDatabase db = getWritableDatabase();
        final String address = TextUtils.isEmpty(aDeviceAddress) ? ""
                : ReceivedWatchData.DEVICE_ADDRESS + "=? AND ";
        Cursor cursor = db.query(ReceivedWatchData.TABLE_NAME, null, address + ReceivedWatchData.DATA_TYPE + "=? AND " + ReceivedWatchData.DATA_NO + "<=?",
                TextUtils.isEmpty(aDeviceAddress)
                        ? new String[]{String.valueOf(aDataType.getValue()), String.valueOf(aToDataNo)}
                        : new String[]{aDeviceAddress, String.valueOf(aDataType.getValue()), String.valueOf(aToDataNo)},
                null, null, ReceivedWatchData.DATA_NO + " ASC");
        try {
            final int indexId = cursor.getColumnIndex(ReceivedWatchData._ID);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(indexId);
                ReceivedWatchDataInfo info = getReceivedWatchDataInfo(id);
                deleteReceivedWatchDataInfo(info);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the linked chain first, recursively, then this record's own row by _ID.
     */
    private void deleteReceivedWatchDataInfo(final ReceivedWatchDataInfo info) {
        Log.d(Tag.FILE, "deleteReceivedWatchDataInfo info=" + info);
        // Children go first; a linked row's own links are followed the same way.
        if (info.mLinkedDataInfo != null) {
            deleteReceivedWatchDataInfo(info.mLinkedDataInfo);
        }
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = ReceivedWatchData._ID + "=?";
        String[] whereArgs = {String.valueOf(info.mId)};
        db.delete(ReceivedWatchData.TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Counts every row, including linked rows that the list queries do not return.
     */
    public long getReceivedWatchDataRecordCount() {
        SQLiteDatabase db = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, ReceivedWatchData.TABLE_NAME);
    }

    /**
     * Logs one line per stored row, showing blob lengths instead of contents. It changes nothing.
     */
    public void dumpReceivedWatchDataInfo() {
        Log.d(Tag.FILE, "--- dumpReceivedWatchDataInfo ---");
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(ReceivedWatchData.TABLE_NAME, null, null, null, null, null, null);
        try {
            final int indexId = cursor.getColumnIndex(ReceivedWatchData._ID);
            final int indexDataNo = cursor.getColumnIndex(ReceivedWatchData.DATA_NO);
            final int indexDataType = cursor.getColumnIndex(ReceivedWatchData.DATA_TYPE);
            final int indexData = cursor.getColumnIndex(ReceivedWatchData.DATA);
            final int indexUnit = cursor.getColumnIndex(ReceivedWatchData.UNIT);
            final int indexUserProfile = cursor.getColumnIndex(ReceivedWatchData.USER_PROFILE);
            final int indexPhysicalSettings = cursor.getColumnIndex(ReceivedWatchData.PHYSICAL_SETTINGS);
            final int indexLinkedDataId = cursor.getColumnIndex(ReceivedWatchData.LINKED_DATA_ID);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(indexId);
                int dataTypeRaw = cursor.getInt(indexDataType);
                // -1 marks a linked row and is printed as a null type.
                WatchDataType dataType = dataTypeRaw < 0 ? null : WatchDataType.getInstanceFromValue(dataTypeRaw);
                long dataNo = cursor.getLong(indexDataNo);
                long unit = cursor.getLong(indexUnit);
                byte[] data = cursor.getBlob(indexData);
                byte[] userProfile = cursor.getBlob(indexUserProfile);
                byte[] physicalSettings = cursor.getBlob(indexPhysicalSettings);
                long linkedDataId = cursor.getLong(indexLinkedDataId);
                Log.d(Tag.FILE, "    id=" + id + ", dataType=" + dataType
                        + ", dataNo=" + dataNo
                        + ", unit=" + unit
                        + ", dataLen=" + (data == null ? null : data.length)
                        + ", userProfileLen=" + (userProfile == null ? null : userProfile.length)
                        + ", physicalSettingsLen=" + (physicalSettings == null ? null : physicalSettings.length)
                        + ", linkedDataId=" + linkedDataId
                );
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the first watch_data row that matches both name and type, or null. When the row's
     * DATA blob is null, the bytes are loaded from FILE_PATH through
     * WatchDataManager.loadFromFilePath.
     */
    public WatchDataInfo getWatchDataInfo(final String aName, final WatchDataType aDataType) {
        WatchDataInfo watchDataInfo = null;
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(WatchData.TABLE_NAME, null, WatchData.NAME + "=? AND " + WatchData.DATA_TYPE + "=?", new String[]{aName, String.valueOf(aDataType.getValue())}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                final int indexName = cursor.getColumnIndex(WatchData.NAME);
                final int indexFilePath = cursor.getColumnIndex(WatchData.FILE_PATH);
                final int indexData = cursor.getColumnIndex(WatchData.DATA);
                final int indexDeviceType = cursor.getColumnIndex(WatchData.DEVICE_TYPE);
                final int indexDataType = cursor.getColumnIndex(WatchData.DATA_TYPE);
                String filePath = cursor.getString(indexFilePath);
                String name = cursor.getString(indexName);
                byte[] data = cursor.getBlob(indexData);
                // A null blob means the data was saved as a file, which loadFromFilePath reads.
                if (data == null) {
                    data = WatchDataManager.loadFromFilePath(filePath);
                }
                // Device type and data type are converted from the stored string and int by their
                // own lookup methods.
                DeviceType deviceType = DeviceType.getDeviceTypeFromString(cursor.getString(indexDeviceType));
                WatchDataType dataType = WatchDataType.getInstanceFromValue(cursor.getInt(indexDataType));
                watchDataInfo = new WatchDataInfo(name);
                watchDataInfo.setFilePath(filePath);
                watchDataInfo.setData(data);
                watchDataInfo.setDeviceType(deviceType);
                watchDataInfo.setDataType(dataType);
            }
        } finally {
            cursor.close();
        }

        return watchDataInfo;
    }

    /**
     * -1 is the sentinel for all types; any other value filters on DATA_TYPE. Names are returned
     * in query order.
     */
    private List<String> getWatchDataNameList(int dataType) {
        List<String> watchDataNameList = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor;
        if (dataType != -1) {
            cursor = db.query(WatchData.TABLE_NAME, new String[]{WatchData.NAME}, WatchData.DATA_TYPE + "=?", new String[]{String.valueOf(dataType)}, null, null, null);
        } else {
            cursor = db.query(WatchData.TABLE_NAME, new String[]{WatchData.NAME}, null, null, null, null, null);
        }
        try {
            final int index = cursor.getColumnIndex(WatchData.NAME);
            while (cursor.moveToNext()) {
                watchDataNameList.add(cursor.getString(index));
            }
        } finally {
            cursor.close();
        }

        return watchDataNameList;
    }

    public List<String> getWatchDataNameList(WatchDataType dataType) {
        // Forwards the enum's int value.
        return getWatchDataNameList(dataType.getValue());
    }

    public List<String> getWatchDataNameList() {
        // -1 selects every type.
        return getWatchDataNameList(-1);
    }

    /**
     * Inserts a lap-time record unless one with the same device type and time already exists, in
     * which case it returns false. A true result means the duplicate check passed and db.insert
     * was called.
     */
    public boolean insertLaptimeInfo(final LaptimeInfo aLaptimeInfo) {
        Log.d(Tag.FILE, "insertLaptimeInfo title=" + aLaptimeInfo.getTitle());
        final SQLiteDatabase db = getWritableDatabase();
        final Cursor cursor = db.query(Laptime.TABLE_NAME, null, Laptime.DEVICE_TYPE + "=? AND " + Laptime.TIME + "=?",
                new String[]{aLaptimeInfo.getDeviceType().toString(), aLaptimeInfo.getTime()}, null, null, null);
        try {
            // Any row with the same device type and time counts as a duplicate.
            if (cursor.moveToFirst()) {
                Log.d(Tag.FILE, "insertLaptimeInfo already registered. time=" + aLaptimeInfo.getTime());
                return false;
            }
        } finally {
            cursor.close();
        }

        final ContentValues values = new ContentValues();
        // The device type is stored in its toString form, the same form every lookup uses.
        values.put(Laptime.DEVICE_TYPE, aLaptimeInfo.getDeviceType().toString());
        values.put(Laptime.TIME, aLaptimeInfo.getTime());
        values.put(Laptime.TITLE, aLaptimeInfo.getTitle());
        values.put(Laptime.DATA, aLaptimeInfo.getData());
        values.put(Laptime.LENGTH, aLaptimeInfo.getLength());
        values.put(Laptime.LENGTH_UNIT, aLaptimeInfo.getLengthUnit());
        values.put(Laptime.PHOTO_ID, aLaptimeInfo.getPhotoId());
        db.insert(Laptime.TABLE_NAME, null, values);

        return true;
    }

    /**
     * Returns all lap times for a device type, or for every type when aDeviceType is null. Each
     * LaptimeInfo is built from the stored data blob and then given the stored title, length, unit
     * and photo id.
     */
    public List<LaptimeInfo> getLaptimeInfoList(final DeviceType aDeviceType) {
        List<LaptimeInfo> list = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        String selection;
        String[] selectionArgs;
        if (aDeviceType != null) {
            selection = Laptime.DEVICE_TYPE + "=?";
            selectionArgs = new String[]{aDeviceType.toString()};
        } else {
            selection = null;
            selectionArgs = null;
        }
        final Cursor cursor = db.query(Laptime.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        try {
            final int indexTitle = cursor.getColumnIndex(Laptime.TITLE);
            final int indexData = cursor.getColumnIndex(Laptime.DATA);
            final int indexLength = cursor.getColumnIndex(Laptime.LENGTH);
            final int indexLengthUnit = cursor.getColumnIndex(Laptime.LENGTH_UNIT);
            final int indexPhotoId = cursor.getColumnIndex(Laptime.PHOTO_ID);
            while (cursor.moveToNext()) {
                String title = cursor.getString(indexTitle);
                byte[] data = cursor.getBlob(indexData);
                int length = cursor.getInt(indexLength);
                String lengthUnit = cursor.getString(indexLengthUnit);
                long photoId = cursor.getLong(indexPhotoId);
                LaptimeInfo info = new LaptimeInfo(aDeviceType, data, false);
                info.setTitle(title);
                info.setLength(length);
                info.setLengthUnit(lengthUnit);
                info.setPhotoId(photoId);
                list.add(info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Updates the title, data, length, unit and photo id of the record that matches the device
     * type and time. The key columns themselves are never changed, and when no record matches,
     * nothing is written.
     */
    public void updateLaptimeInfo(final LaptimeInfo aLaptimeInfo) {
        Log.d(Tag.FILE, "updateLaptimeInfo title=" + aLaptimeInfo.getTitle());
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(Laptime.TITLE, aLaptimeInfo.getTitle());
        values.put(Laptime.DATA, aLaptimeInfo.getData());
        values.put(Laptime.LENGTH, aLaptimeInfo.getLength());
        values.put(Laptime.LENGTH_UNIT, aLaptimeInfo.getLengthUnit());
        values.put(Laptime.PHOTO_ID, aLaptimeInfo.getPhotoId());
        db.update(Laptime.TABLE_NAME, values, Laptime.DEVICE_TYPE + "=? AND " + Laptime.TIME + "=?",
                new String[]{aLaptimeInfo.getDeviceType().toString(), aLaptimeInfo.getTime()});
    }

    /**
     * Deletes the record and then its photo when the photo id is 0 or more, so the photo does not
     * outlive its lap time.
     */
    public void deleteLaptimeInfo(final LaptimeInfo aLaptimeInfo) {
        Log.d(Tag.FILE, "deleteLaptimeInfo title=" + aLaptimeInfo.getTitle());
        final SQLiteDatabase db = getWritableDatabase();
        db.delete(Laptime.TABLE_NAME, Laptime.DEVICE_TYPE + "=? AND " + Laptime.TIME + "=?",
                new String[]{aLaptimeInfo.getDeviceType().toString(), aLaptimeInfo.getTime()});
        long photoId = aLaptimeInfo.getPhotoId();
        // A negative photo id means there is no photo to delete.
        if (photoId >= 0) {
            deletePhoto(photoId);
        }
    }

    /**
     * Stores a blob and returns its new _ID, or -1 if the insert fails.
     */
    public long insertPhoto(final byte[] aData) {
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(Photo.DATA, aData);
        long id = db.insert(Photo.TABLE_NAME, null, values);
        Log.d(Tag.FILE, "insertPhoto id=" + id + ", size=" + aData.length);
        return id;
    }

    /**
     * Returns the photo blob for the id, or null when no row has that id.
     */
    public byte[] getPhoto(final long aId) {
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(Photo.TABLE_NAME, null, Photo._ID + "=?", new String[]{String.valueOf(aId)}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getBlob(cursor.getColumnIndex(Photo.DATA)) : null;
        } finally {
            cursor.close();
        }
    }

    public void deletePhoto(final long aId) {
        Log.d(Tag.FILE, "deletePhoto id=" + aId);
        final SQLiteDatabase db = getWritableDatabase();
        db.delete(Photo.TABLE_NAME, Photo._ID + "=?", new String[]{String.valueOf(aId)});
    }

    /**
     * Updates by name alone and inserts only when no row has that name, so this method keeps at
     * most one row per name.
     */
    public void insertOrUpdateWatchDataInfo(final WatchDataInfo aWatchDataInfo) {
        Log.d(Tag.FILE, "insertWatchDataInfo name=" + aWatchDataInfo.getName());
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(WatchData.NAME, aWatchDataInfo.getName());
        values.put(WatchData.FILE_PATH, aWatchDataInfo.getFilePath());
        values.put(WatchData.DATA, aWatchDataInfo.getData());
        values.put(WatchData.DEVICE_TYPE, aWatchDataInfo.getDeviceType().toString());
        values.put(WatchData.DATA_TYPE, aWatchDataInfo.getDataType().getValue());

        String whereClause = WatchData.NAME + "=?";
        String[] whereArgs = {aWatchDataInfo.getName()};
        if (db.update(WatchData.TABLE_NAME, values, whereClause, whereArgs) == 0) {
            // insert
            db.insert(WatchData.TABLE_NAME, null, values);
        }
    }

    /**
     * Deletes the file named by the stored FILE_PATH, if there is one, and then the row that
     * matches name and type. A file that fails to delete is only logged; the row is removed either
     * way.
     */
    public void deleteWatchData(final String aName, WatchDataType dataType) {
        Log.d(Tag.FILE, "deleteWatchData name=" + aName);
        WatchDataInfo watchDataInfo = getWatchDataInfo(aName, dataType);
        // The file goes first, while its path can still be read from the stored row.
        if (watchDataInfo != null && watchDataInfo.getFilePath() != null) {
            File file = new File(watchDataInfo.getFilePath());
            boolean success = file.delete();
            Log.d(Tag.FILE, "deleteWatchData delete file=" + watchDataInfo.getFilePath() + ", success=" + success);
        }
        final SQLiteDatabase db = getWritableDatabase();
        String whereClause = WatchData.NAME + "=? AND " + WatchData.DATA_TYPE + "=?";
        String[] whereArgs = {aName, String.valueOf(dataType.getValue())};
        db.delete(WatchData.TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Appends one row. Rows for a module build up until deleteWatchDataForInterruptionInfo removes
     * them.
     */
    public void insertWatchDataForInterruptionInfo(final WatchDataForInterruptionInfo aInfo) {
        Log.d(Tag.FILE, "insertWatchDataForInterruptionInfo info=" + aInfo);
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(WatchDataForInterruption.MODULE_ID, aInfo.mModuleId);
        values.put(WatchDataForInterruption.DATA_TYPE, aInfo.mDataType);
        values.put(WatchDataForInterruption.DATA_NUM, aInfo.mDataNum);
        values.put(WatchDataForInterruption.DATA, aInfo.mData);
        db.insert(WatchDataForInterruption.TABLE_NAME, null, values);
    }

    /**
     * Returns every row of the module with its type, count and data. mModuleId is not filled in on
     * the returned objects.
     */
    public List<WatchDataForInterruptionInfo> getWatchDataForInterruptionInfoList(final String aModuleId) {
        List<WatchDataForInterruptionInfo> list = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(WatchDataForInterruption.TABLE_NAME, null, WatchDataForInterruption.MODULE_ID + "=?",
                new String[]{aModuleId}, null, null, null);
        try {
            final int indexDataType = cursor.getColumnIndex(WatchDataForInterruption.DATA_TYPE);
            final int indexDataNum = cursor.getColumnIndex(WatchDataForInterruption.DATA_NUM);
            final int indexData = cursor.getColumnIndex(WatchDataForInterruption.DATA);
            while (cursor.moveToNext()) {
                WatchDataForInterruptionInfo info = new WatchDataForInterruptionInfo();
                info.mDataType = cursor.getInt(indexDataType);
                info.mDataNum = cursor.getInt(indexDataNum);
                info.mData = cursor.getBlob(indexData);
                list.add(info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Deletes all of the module's rows in one statement.
     */
    public void deleteWatchDataForInterruptionInfo(final String aModuleId) {
        Log.d(Tag.FILE, "deleteWatchDataForInterruptionInfo moduleId=" + aModuleId);
        final SQLiteDatabase db = getWritableDatabase();
        db.delete(WatchDataForInterruption.TABLE_NAME, WatchDataForInterruption.MODULE_ID + "=?", new String[]{aModuleId});
    }

    /**
     * Upserts each status keyed on device address and DATE: update first, insert when nothing
     * matched. A null device is ignored. Each status is written on its own, without a transaction,
     * so a failure partway through the list keeps the earlier ones.
     */
    public void insertOrUpdateWatchStatusList(final BluetoothDevice aDevice, final List<StatusInfo> aStatusInfoList) {
        if (aDevice == null) {
            return;
        }

        final SQLiteDatabase db = getWritableDatabase();
        String deviceAddress = aDevice.getAddress();
        // The same deviceAddress is used for every status in the list.
        for (StatusInfo statusInfo : aStatusInfoList) {
            Log.d(Tag.FILE, "insertOrUpdateWatchStatusList device=" + aDevice + ", data=" + statusInfo);
            ContentValues values = new ContentValues();
            values.put(WatchStatusColumns.DEVICE_ADDRESS, deviceAddress);
            values.put(WatchStatusColumns.DATE, statusInfo.getDate());
            values.put(WatchStatusColumns.SET_TIME_COUNT, statusInfo.getSetTimeCount());
            values.put(WatchStatusColumns.SET_TIME_OTHER_BLE_COUNT, statusInfo.getSetTimeOtherBLECount());
            values.put(WatchStatusColumns.CHARGE_POWER, statusInfo.getChargePower());
            values.put(WatchStatusColumns.CHARGE_POWER_DA, statusInfo.getChargePowerDa());
            values.put(WatchStatusColumns.BATTERY_PEAK, statusInfo.getBatteryPeak());
            values.put(WatchStatusColumns.SLEEP_TIME, statusInfo.getSleepTime());
            values.put(WatchStatusColumns.GPS_TIME_PLACE_GET_COUNT, statusInfo.getGpsTimePlaceGetCount());
            values.put(WatchStatusColumns.AUTO_HAND_SET_HANDS, statusInfo.getAutoHandSetHands());
            values.put(WatchStatusColumns.LIGHT_COUNT, statusInfo.getLightCount());
            values.put(WatchStatusColumns.BUZZER_COUNT, statusInfo.getBuzzerCount());
            values.put(WatchStatusColumns.TIDE_CALC_COUNT, statusInfo.getTideCalcCount());
            values.put(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE, statusInfo.getSecondHandPositionAutoDetectionMaxValue());
            // Booleans are stored as 1 or 0.
            values.put(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR, statusInfo.isSecondHandPositionAutoDetectionPolarityError() ? 1 : 0);
            values.put(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR, statusInfo.isSecondHandPositionAutoDetectionGearError() ? 1 : 0);
            values.put(WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE, statusInfo.getMinuteHandPositionAutoDetectionMaxValue());
            values.put(WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR, statusInfo.isMinuteHandPositionAutoDetectionGearError() ? 1 : 0);
            values.put(WatchStatusColumns.PULSE_CONTROLLER_ERROR, statusInfo.isPulseControllerError() ? 1 : 0);

            String whereClause = WatchStatusColumns.DEVICE_ADDRESS + "=? AND " + WatchStatusColumns.DATE + "=?";
            String[] whereArgs = {deviceAddress, String.valueOf(statusInfo.getDate())};
            // update returns 0 when no row has this address and date, which triggers the insert.
            if (db.update(WatchStatusColumns.TABLE_NAME, values, whereClause, whereArgs) == 0) {
                db.insert(WatchStatusColumns.TABLE_NAME, null, values);
            }
        }
    }

    /**
     * Returns the device's statuses with DATE between startDate and endDate, both included, newest
     * first; for example, 20 to 25 yields 25, 24, … 20 where rows exist. A null device yields an
     * empty list.
     */
    public List<StatusInfo> getWatchStatusList(BluetoothDevice device, final int startDate, final int endDate) {
        List<StatusInfo> statusInfoList = new ArrayList<>();
        if (device == null) {
            return statusInfoList;
        }

        final SQLiteDatabase db = getReadableDatabase();
        String deviceAddress = device.getAddress();
        Cursor cursor = db.query(WatchStatusColumns.TABLE_NAME, null,
                WatchStatusColumns.DEVICE_ADDRESS + "=? AND " + WatchStatusColumns.DATE + ">=? AND " + WatchStatusColumns.DATE + "<=?",
                new String[] {deviceAddress, String.valueOf(startDate), String.valueOf(endDate)}, null, null, WatchStatusColumns.DATE + " DESC");
        try {
            final int indexDate = cursor.getColumnIndex(WatchStatusColumns.DATE);
            final int indexSetTimeCount = cursor.getColumnIndex(WatchStatusColumns.SET_TIME_COUNT);
            final int indexSetTimeOtherBleCount = cursor.getColumnIndex(WatchStatusColumns.SET_TIME_OTHER_BLE_COUNT);
            final int indexChargePower = cursor.getColumnIndex(WatchStatusColumns.CHARGE_POWER);
            final int indexChargePowerDa = cursor.getColumnIndex(WatchStatusColumns.CHARGE_POWER_DA);
            final int indexBatteryPeak = cursor.getColumnIndex(WatchStatusColumns.BATTERY_PEAK);
            final int indexSleepTime = cursor.getColumnIndex(WatchStatusColumns.SLEEP_TIME);
            final int indexGpsTimePlaceGetCount = cursor.getColumnIndex(WatchStatusColumns.GPS_TIME_PLACE_GET_COUNT);
            final int indexAutoHandSetHands = cursor.getColumnIndex(WatchStatusColumns.AUTO_HAND_SET_HANDS);
            final int indexLightCount = cursor.getColumnIndex(WatchStatusColumns.LIGHT_COUNT);
            final int indexBuzzerCount = cursor.getColumnIndex(WatchStatusColumns.BUZZER_COUNT);
            final int indexTideCalcCount = cursor.getColumnIndex(WatchStatusColumns.TIDE_CALC_COUNT);
            final int indexMax = cursor.getColumnIndex(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE);
            final int indexPolarityError = cursor.getColumnIndex(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR);
            final int indexGearError = cursor.getColumnIndex(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR);
            final int indexMinutesHandMax = cursor.getColumnIndex(WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE);
            final int indexGearErrorMinutesHand = cursor.getColumnIndex(WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR);
            final int indexPulseControllerError = cursor.getColumnIndex(WatchStatusColumns.PULSE_CONTROLLER_ERROR);

            while (cursor.moveToNext()) {
                int date = cursor.getInt(indexDate);
                int setTimeCount = cursor.getInt(indexSetTimeCount);
                int setTimeOtherBleCount = cursor.getInt(indexSetTimeOtherBleCount);
                int chargePower = cursor.getInt(indexChargePower);
                int chargePowerDa = cursor.getInt(indexChargePowerDa);
                int batteryPeak = cursor.getInt(indexBatteryPeak);
                int sleepTime = cursor.getInt(indexSleepTime);
                int gpsTimePlaceGetCount = cursor.getInt(indexGpsTimePlaceGetCount);
                int autoHandSetHands = cursor.getInt(indexAutoHandSetHands);
                int lightCount = cursor.getInt(indexLightCount);
                int buzzerCount = cursor.getInt(indexBuzzerCount);
                int tideCalcCount = cursor.getInt(indexTideCalcCount);
                int maxValue = cursor.getInt(indexMax);
                // Any positive stored value reads as true, matching the 1 written for true.
                boolean polarityError = cursor.getInt(indexPolarityError) > 0;
                boolean gearError = cursor.getInt(indexGearError) > 0;
                int minutesHandMaxValue = cursor.getInt(indexMinutesHandMax);
                boolean gearErrorMinutesHand = cursor.getInt(indexGearErrorMinutesHand) > 0;
                boolean pulseControllerError = cursor.getInt(indexPulseControllerError) > 0;

                // The constructor takes the date and the set-time count; every other field is set
                // afterwards.
                StatusInfo statusInfo = new StatusInfo(date, setTimeCount);
                statusInfo.setSetTimeOtherBLECount(setTimeOtherBleCount);
                statusInfo.setChargePower(chargePower);
                statusInfo.setChargePowerDa(chargePowerDa);
                statusInfo.setBatteryPeak(batteryPeak);
                statusInfo.setSleepTime(sleepTime);
                statusInfo.setGpsTimePlaceGetCount(gpsTimePlaceGetCount);
                statusInfo.setAutoHandSetHands(autoHandSetHands);
                statusInfo.setLightCount(lightCount);
                statusInfo.setBuzzerCount(buzzerCount);
                statusInfo.setTideCalcCount(tideCalcCount);
                statusInfo.setSecondHandPositionAutoDetectionMaxValue(maxValue);
                statusInfo.setSecondHandPositionAutoDetectionPolarityError(polarityError);
                statusInfo.setSecondHandPositionAutoDetectionGearError(gearError);
                statusInfo.setMinuteHandPositionAutoDetectionMaxValue(minutesHandMaxValue);
                statusInfo.setMinuteHandPositionAutoDetectionGearError(gearErrorMinutesHand);
                statusInfo.setPulseControllerError(pulseControllerError);
                statusInfoList.add(statusInfo);
            }
        } finally {
            cursor.close();
        }

        return statusInfoList;
    }

    /**
     * Returns the status stored for that device and date, or null when the device is null or no
     * row exists. Column indexes are looked up at each read, since only one row is used.
     */
    public StatusInfo getWatchStatus(BluetoothDevice device, final int date) {
        StatusInfo statusInfo = null;
        if (device == null) {
            return statusInfo;
        }

        final SQLiteDatabase db = getReadableDatabase();
        String deviceAddress = device.getAddress();
        Cursor cursor = db.query(WatchStatusColumns.TABLE_NAME, null,
                WatchStatusColumns.DEVICE_ADDRESS + "=? AND " + WatchStatusColumns.DATE + "=?",
                new String[] {deviceAddress, String.valueOf(date)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int statusInfoDate = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.DATE));
                int setTimeCount = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.SET_TIME_COUNT));
                int setTimeOtherBleCount = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.SET_TIME_OTHER_BLE_COUNT));
                int chargePower = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.CHARGE_POWER));
                int chargePowerDa = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.CHARGE_POWER_DA));
                int batteryPeak = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.BATTERY_PEAK));
                int sleepTime = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.SLEEP_TIME));
                int gpsTimePlaceGetCount = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.GPS_TIME_PLACE_GET_COUNT));
                int autoHandSetHands = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.AUTO_HAND_SET_HANDS));
                int lightCount = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.LIGHT_COUNT));
                int buzzerCount = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.BUZZER_COUNT));
                int tideCalcCount = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.TIDE_CALC_COUNT));
                int maxValue = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_MAX_VALUE));
                boolean polarityError = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_POLARITY_ERROR)) > 0;
                boolean gearError = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.SECOND_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR)) > 0;
                int minutesHandMaxValue = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_MAX_VALUE));
                boolean gearErrorMinutesHand = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.MINUTE_HAND_POSITION_AUTO_DETECTION_GEAR_ERROR)) > 0;
                boolean pulseControllerError = cursor.getInt(cursor.getColumnIndex(WatchStatusColumns.PULSE_CONTROLLER_ERROR)) > 0;

                statusInfo = new StatusInfo(statusInfoDate, setTimeCount);
                statusInfo.setSetTimeOtherBLECount(setTimeOtherBleCount);
                statusInfo.setChargePower(chargePower);
                statusInfo.setChargePowerDa(chargePowerDa);
                statusInfo.setBatteryPeak(batteryPeak);
                statusInfo.setSleepTime(sleepTime);
                statusInfo.setGpsTimePlaceGetCount(gpsTimePlaceGetCount);
                statusInfo.setAutoHandSetHands(autoHandSetHands);
                statusInfo.setLightCount(lightCount);
                statusInfo.setBuzzerCount(buzzerCount);
                statusInfo.setTideCalcCount(tideCalcCount);
                statusInfo.setSecondHandPositionAutoDetectionMaxValue(maxValue);
                statusInfo.setSecondHandPositionAutoDetectionPolarityError(polarityError);
                statusInfo.setSecondHandPositionAutoDetectionGearError(gearError);
                statusInfo.setMinuteHandPositionAutoDetectionMaxValue(minutesHandMaxValue);
                statusInfo.setMinuteHandPositionAutoDetectionGearError(gearErrorMinutesHand);
                statusInfo.setPulseControllerError(pulseControllerError);
            }
        } finally {
            cursor.close();
        }

        return statusInfo;
    }

    /**
     * Removes every status row of the device; a null device is ignored.
     */
    private void deleteWatchStatus(final BluetoothDevice aDevice) {
        if (aDevice == null) {
            return;
        }

        Log.d(Tag.FILE, "deleteWatchStatus device=" + aDevice);
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = WatchStatusColumns.DEVICE_ADDRESS + "=?";
        String[] whereArgs = {aDevice.getAddress()};
        db.delete(WatchStatusColumns.TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Returns every connection history row for the watch's address, rebuilding GtsTime from
     * provider, time and offset. No ORDER BY is given, so the rows come back in whatever order
     * SQLite returns them.
     */
    public List<ConnectionHistory> getConnectionHistoryList(final WatchInfo aWatchInfo) {
        List<ConnectionHistory> list = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(ConnectionHistoryColumns.TABLE_NAME, null,
                ConnectionHistoryColumns.DEVICE_ADDRESS + "=?", new String[]{aWatchInfo.getDevice().getAddress()}, null, null, null);
        try {
            final int indexTimeProvider = cursor.getColumnIndex(ConnectionHistoryColumns.TIME_PROVIDER);
            final int indexTime = cursor.getColumnIndex(ConnectionHistoryColumns.TIME);
            final int indexOffset = cursor.getColumnIndex(ConnectionHistoryColumns.OFFSET);
            final int indexKinds = cursor.getColumnIndex(ConnectionHistoryColumns.KINDS);
            final int indexTimeZone = cursor.getColumnIndex(ConnectionHistoryColumns.TZ_OFFSET);
            final int indexDstOffset = cursor.getColumnIndex(ConnectionHistoryColumns.DST_OFFSET);
            final int indexTzProvider = cursor.getColumnIndex(ConnectionHistoryColumns.TZ_PROVIDER);
            while (cursor.moveToNext()) {
                int timeProviderValue = cursor.getInt(indexTimeProvider);
                long time = cursor.getLong(indexTime);
                long offset = cursor.getLong(indexOffset);
                int kinds = cursor.getInt(indexKinds);
                int timeZone = cursor.getInt(indexTimeZone);
                int dstOffset = cursor.getInt(indexDstOffset);
                int tzProviderValue = cursor.getInt(indexTzProvider);
                // The stored ints are turned back into TimeProvider and TzProvider values through
                // their lookup methods.
                GtsTime gtsTime = new GtsTime(TimeProvider.getTimeProvider(timeProviderValue), time, offset);
                list.add(new ConnectionHistory(gtsTime, kinds, timeZone, dstOffset, TzProvider.getTzProvider(tzProviderValue)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Always inserts a new row, so repeated calls with the same history add more rows. Returns
     * true regardless of the insert's result.
     */
    public boolean insertConnectionHistory(final WatchInfo aWatchInfo, final ConnectionHistory aConnectionHistory) {
        Log.d(Tag.FILE, "insertConnectionHistory info=" + aWatchInfo + ", history=" + aConnectionHistory);
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ConnectionHistoryColumns.DEVICE_ADDRESS, aWatchInfo.getDevice().getAddress());
        GtsTime gtsTime = aConnectionHistory.getGtsTime();
        values.put(ConnectionHistoryColumns.TIME_PROVIDER, gtsTime.getTimeProvider().getValue());
        values.put(ConnectionHistoryColumns.TIME, gtsTime.getTime());
        values.put(ConnectionHistoryColumns.OFFSET, gtsTime.getOffset());
        values.put(ConnectionHistoryColumns.KINDS, aConnectionHistory.getKinds());
        values.put(ConnectionHistoryColumns.TZ_OFFSET, aConnectionHistory.getTimeZoneInMinute());
        values.put(ConnectionHistoryColumns.DST_OFFSET, aConnectionHistory.getDstOffsetInMinute());
        values.put(ConnectionHistoryColumns.TZ_PROVIDER, aConnectionHistory.getTzProvider().getValue());
        db.insert(ConnectionHistoryColumns.TABLE_NAME, null, values);

        return true;
    }

    /**
     * Removes every connection history row for the watch's address.
     */
    private void deleteConnectionHistory(final WatchInfo aWatchInfo) {
        Log.d(Tag.FILE, "deleteConnectionHistory info=" + aWatchInfo);
        final SQLiteDatabase db = getWritableDatabase();
        db.delete(ConnectionHistoryColumns.TABLE_NAME, ConnectionHistoryColumns.DEVICE_ADDRESS + "=?", new String[]{aWatchInfo.getDevice().getAddress()});
    }

    /**
     * Rebuilds one device's log from its rows: the first row supplies the timestamp, and each row
     * with a non-null START_TIME becomes an EventInfo. Returns null when the device has no rows,
     * and a log with no events when only the marker row exists.
     */
    public ScheduleTimerSendLog getScheduleTimerSendLog(String aDeviceAddress) {
        ScheduleTimerSendLog log = null;

        SQLiteDatabase db = getReadableDatabase();
        String whereClause = ScheduleTimerSendLogColumns.DEVICE_ADDRESS + "=?";
        String[] whereArgs = {aDeviceAddress};
        Cursor cursor = db.query(ScheduleTimerSendLogColumns.TABLE_NAME, null, whereClause, whereArgs, null, null, null);
        try {
            final int indexTimestamp = cursor.getColumnIndex(ScheduleTimerSendLogColumns.TIMESTAMP);
            final int indexTitle = cursor.getColumnIndex(ScheduleTimerSendLogColumns.TITLE);
            final int indexStartTime = cursor.getColumnIndex(ScheduleTimerSendLogColumns.START_TIME);
            final int indexEndTime = cursor.getColumnIndex(ScheduleTimerSendLogColumns.END_TIME);
            final int indexOtherSameScheduleCount = cursor.getColumnIndex(ScheduleTimerSendLogColumns.OTHER_SAME_SCHEDULE_COUNT);
            final int indexTimeZone = cursor.getColumnIndex(ScheduleTimerSendLogColumns.TIME_ZONE);
            while (cursor.moveToNext()) {
                // Only the first row's timestamp is used; all rows from one save share it.
                if (log == null) {
                    long timestamp = cursor.getLong(indexTimestamp);
                    log = new ScheduleTimerSendLog(aDeviceAddress, timestamp);
                }
                if (cursor.isNull(indexStartTime)) {
                    // 予定なし
                    continue;
                }
                String title = cursor.getString(indexTitle);
                long startTime = cursor.getLong(indexStartTime);
                long endTime = cursor.getLong(indexEndTime);
                int otherSameScheduleCount = cursor.getInt(indexOtherSameScheduleCount);
                int timeZone = cursor.getInt(indexTimeZone);
                log.addEventInfo(new EventInfo(title, startTime, endTime, otherSameScheduleCount, timeZone));
            }
        } finally {
            cursor.close();
        }
        return log;
    }

    /**
     * Replaces the device's stored log. All its rows are deleted, then one row per event is
     * inserted, or a single marker row holding only the address and timestamp when the event list
     * is empty. These steps are not in a transaction.
     */
    public void insertOrUpdateScheduleTimerSendLog(ScheduleTimerSendLog aScheduleTimerSendLog) {
        Log.d(Tag.FILE, "insertOrUpdateScheduleTimerSendLog device=" + aScheduleTimerSendLog.getDeviceAddress());

        SQLiteDatabase db = getWritableDatabase();

        // 一度削除
        String whereClause1 = ScheduleTimerSendLogColumns.DEVICE_ADDRESS + "=?";
        String[] whereArgs1 = {aScheduleTimerSendLog.getDeviceAddress()};
        // Deleting first means events dropped since the last save do not remain.
        db.delete(ScheduleTimerSendLogColumns.TABLE_NAME, whereClause1, whereArgs1);

        if (aScheduleTimerSendLog.getEventInfoList().isEmpty()) {
            ContentValues values = new ContentValues();
            values.put(ScheduleTimerSendLogColumns.DEVICE_ADDRESS, aScheduleTimerSendLog.getDeviceAddress());
            values.put(ScheduleTimerSendLogColumns.TIMESTAMP, aScheduleTimerSendLog.getTimestamp());
            db.insert(ScheduleTimerSendLogColumns.TABLE_NAME, null, values);
        } else {
            for (EventInfo eventInfo : aScheduleTimerSendLog.getEventInfoList()) {
                ContentValues values = new ContentValues();
                values.put(ScheduleTimerSendLogColumns.DEVICE_ADDRESS, aScheduleTimerSendLog.getDeviceAddress());
                values.put(ScheduleTimerSendLogColumns.TIMESTAMP, aScheduleTimerSendLog.getTimestamp());
                values.put(ScheduleTimerSendLogColumns.TITLE, eventInfo.getTitle());
                values.put(ScheduleTimerSendLogColumns.START_TIME, eventInfo.getStartTime());
                values.put(ScheduleTimerSendLogColumns.END_TIME, eventInfo.getEndTime());
                values.put(ScheduleTimerSendLogColumns.OTHER_SAME_SCHEDULE_COUNT, eventInfo.getOtherSameScheduleCount());
                values.put(ScheduleTimerSendLogColumns.TIME_ZONE, eventInfo.getTimeZone());
                db.insert(ScheduleTimerSendLogColumns.TABLE_NAME, null, values);
            }
        }
    }

    /**
     * Newest 100 messages of the type, across all identifiers.
     */
    public List<String> getLogList(final int aType) {
        return getLogList(LogHistoryColumns.TYPE + "=?", new String[]{String.valueOf(aType)});
    }

    /**
     * Newest 100 messages of the type that carry the given identifier.
     */
    public List<String> getLogList(final int aType, final String aIdentifier) {
        return getLogList(LogHistoryColumns.TYPE + "=? AND " + LogHistoryColumns.IDENTIFIER + "=?", new String[]{String.valueOf(aType), aIdentifier});
    }

    /**
     * Orders by _ID descending and limits to 100, so the list starts with the most recently
     * inserted message.
     */
    private List<String> getLogList(final String aSelection, final String[] aSelectionArgs) {
        List<String> list = new ArrayList<>();

        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(LogHistoryColumns.TABLE_NAME, null,
                    aSelection, aSelectionArgs, null, null, LogHistoryColumns._ID + " desc", "100");
            final int indexMessage = cursor.getColumnIndex(LogHistoryColumns.MESSAGE);
            while (cursor.moveToNext()) {
                final String message = cursor.getString(indexMessage);
                list.add(message);
            }
        } finally {
            // The cursor stays null if the query itself throws, hence the check.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Appends one log row. Nothing here trims old rows; the read side only shows the latest 100.
     */
    public void insertLog(final int aType, final String aIdentifier, final String aMessage) {
        Log.d(Tag.FILE, "insertLog type=" + aType + ", identifier=" + aIdentifier + ", message=" + aMessage);
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LogHistoryColumns.TYPE, aType);
        values.put(LogHistoryColumns.IDENTIFIER, aIdentifier);
        values.put(LogHistoryColumns.MESSAGE, aMessage);
        db.insert(LogHistoryColumns.TABLE_NAME, null, values);
    }

    /**
     * Stores the message with a NULL identifier, so getLogList(type) returns it but the identifier
     * overload does not.
     */
    public void insertLog(final int aType, final String aMessage) {
        insertLog(aType, null, aMessage);
    }

    public void insertWatchConnectionCollectLog(final WatchConnectionCollectLogInfo aInfo) {
        Log.d(Tag.FILE, "insertWatchConnectionCollectLog watchId=" + aInfo.mWatchId);
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(WatchConnectionCollectLogColumns.WATCH_ID, aInfo.mWatchId);
        values.put(WatchConnectionCollectLogColumns.COLLECT_TIME_MILLIS, aInfo.mCollectTimeMillis);
        values.put(WatchConnectionCollectLogColumns.CITY_NO, aInfo.mCityNo);
        values.put(WatchConnectionCollectLogColumns.DEVICE_BRAND, aInfo.mDeviceBrand);
        values.put(WatchConnectionCollectLogColumns.DEVICE_MANUFACTURER, aInfo.mDeviceManufacturer);
        values.put(WatchConnectionCollectLogColumns.DEVICE_MODEL, aInfo.mDeviceModel);
        values.put(WatchConnectionCollectLogColumns.OS_VERSION, aInfo.mOSVersion);
        values.put(WatchConnectionCollectLogColumns.APP_NAME, aInfo.mAppName);
        values.put(WatchConnectionCollectLogColumns.APP_VERSION, aInfo.mAppVersion);
        values.put(WatchConnectionCollectLogColumns.SIM_OPERATOR, aInfo.mSimOperator);
        values.put(WatchConnectionCollectLogColumns.NETWORK_TYPE, aInfo.mNetworkType);
        values.put(WatchConnectionCollectLogColumns.CONNECTION_TYPE, aInfo.mConnectionType);
        values.put(WatchConnectionCollectLogColumns.WIFI_LINK_SPEED, aInfo.mWiFiLinkSpeed);
        values.put(WatchConnectionCollectLogColumns.AIRPLANE_MODE, aInfo.mAirplaneMode);
        values.put(WatchConnectionCollectLogColumns.WIFI_STATE, aInfo.mWiFiState);
        values.put(WatchConnectionCollectLogColumns.LOG_TYPE, aInfo.mLogType);
        values.put(WatchConnectionCollectLogColumns.BATTERY_LEVEL, aInfo.mBatteryLevel);
        values.put(WatchConnectionCollectLogColumns.IS_BATTERY_CHARGING, aInfo.mIsBatteryCharging);
        values.put(WatchConnectionCollectLogColumns.CLEAR_OS_PAIRING_FLAG, aInfo.mClearOSPairingFlag);
        values.put(WatchConnectionCollectLogColumns.APP_STATE, aInfo.mAppState);
        values.put(WatchConnectionCollectLogColumns.CLEAR_APP_PAIRING_FLAG, aInfo.mClearAppPairingFlag);
        values.put(WatchConnectionCollectLogColumns.BLE_WATCH_MODEL, aInfo.mBLEWatchModel);
        values.put(WatchConnectionCollectLogColumns.BLE_CONNECT_TYPE, aInfo.mBLEConnectType);
        values.put(WatchConnectionCollectLogColumns.BLE_DISCONNECTED_STATE, aInfo.mBLEDisconnectedState);
        values.put(WatchConnectionCollectLogColumns.BLE_CONNECTION_TIME, aInfo.mBLEConnectionTime);
        values.put(WatchConnectionCollectLogColumns.BLE_DISCONNECTED_REASON, aInfo.mBLEDisconnectedReason);
        values.put(WatchConnectionCollectLogColumns.BLE_RSSI0, aInfo.mBLERssi0);
        values.put(WatchConnectionCollectLogColumns.BLE_RSSI1, aInfo.mBLERssi1);
        values.put(WatchConnectionCollectLogColumns.BLE_RSSI2, aInfo.mBLERssi2);
        values.put(WatchConnectionCollectLogColumns.BLE_RSSI3, aInfo.mBLERssi3);
        values.put(WatchConnectionCollectLogColumns.AIR_DATA_RESULT, aInfo.mAirDataResult);
        values.put(WatchConnectionCollectLogColumns.AIR_DATA_WATCH_VERSION, aInfo.mAirDataWatchVersion);
        values.put(WatchConnectionCollectLogColumns.AIR_DATA_APP_VERSION, aInfo.mAirDataAppVersion);
        values.put(WatchConnectionCollectLogColumns.AIR_DATA_CATEGORIES, aInfo.mAirDataCategories);
        values.put(WatchConnectionCollectLogColumns.AIR_DATA_BATTERY_LEVEL, aInfo.mAirDataBatteryLevel);
        values.put(WatchConnectionCollectLogColumns.AIR_DATA_TEMPERATURE, aInfo.mAirDataTemperature);
        values.put(WatchConnectionCollectLogColumns.AIR_DATA_FLASH_STATUS, aInfo.mAirDataFlashStatus);
        values.put(WatchConnectionCollectLogColumns.AIR_DATA_START_STATE_REASON, aInfo.mAirDataStartStateReason);
        values.put(WatchConnectionCollectLogColumns.AIR_DATA_MTU_SIZE, aInfo.mAirDataMtuSize);
        values.put(WatchConnectionCollectLogColumns.AIR_DATA_RESTART_SECTOR_COUNT, aInfo.mAirDataRestartSectorCount);
        aInfo.mId = db.insert(WatchConnectionCollectLogColumns.TABLE_NAME, null, values);
    }

    /**
     * Replaces the table's contents with the given package names in one transaction: all rows are
     * deleted, then one row per package is inserted with IS_ON true. A failed insert is logged but
     * does not roll back the others.
     */
    public void replaceNotificationFilterApplicationOnList(final List<String> aPackageList) {
        Log.d(Tag.FILE, "replaceNotificationFilterApplicationOnList aPackageList.size()=" + aPackageList.size());
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(NotificationFilterApplicationColumns.TABLE_NAME, null, null);
            for (String packageName : aPackageList) {
                ContentValues values = new ContentValues();
                values.put(NotificationFilterApplicationColumns.APP_ID, packageName);
                // ContentValues keeps the Boolean, which SQLite stores as 1.
                values.put(NotificationFilterApplicationColumns.IS_ON, true);
                final long id = db.insert(NotificationFilterApplicationColumns.TABLE_NAME, null, values);
                if (id == -1) {
                    Log.e(Tag.FILE, "replaceNotificationFilterApplicationOnList insert error");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns every non-null, non-empty APP_ID in query order. IS_ON is not consulted.
     */
    public List<String> getNotificationFilterApplicationOnList() {
        List<String> list = new ArrayList<>();

        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(NotificationFilterApplicationColumns.TABLE_NAME, null, null, null, null, null, null);
            final int indexAppId = cursor.getColumnIndex(NotificationFilterApplicationColumns.APP_ID);
            while (cursor.moveToNext()) {
                if (cursor.isNull(indexAppId)) {
                    continue;
                }
                final String appId = cursor.getString(indexAppId);
                if (!TextUtils.isEmpty(appId)) {
                    list.add(appId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 位置キャッシュ情報の登録を行います。
     * 
     * @param newLocation
     *            位置情報の情報
     */
    public void insertLocationCache(final Location newLocation) {
        // Copies time, provider, coordinates and accuracy from the Location, plus the
        // coordinateType string and the ageOfGPS double from its extras. Bundle.getDouble yields
        // 0.0 when ageOfGPS is absent.
        Log.d(Tag.FILE, "insertLocationCache location=" + newLocation);
        final SQLiteDatabase db = getWritableDatabase();

        ContentValues insertValues = new ContentValues();
        insertValues.put(LocationCacheColumns.TIME, newLocation.getTime());
        insertValues.put(LocationCacheColumns.PROVIDER, newLocation.getProvider());
        // getExtras must return a bundle here, and COORDINATE_TYPE is NOT NULL in the schema, so
        // the extras need coordinateType for the insert to succeed.
        insertValues.put(LocationCacheColumns.COORDINATE_TYPE, newLocation.getExtras().getString("coordinateType"));
        insertValues.put(LocationCacheColumns.LATITUDE, newLocation.getLatitude());
        insertValues.put(LocationCacheColumns.LONGITUDE, newLocation.getLongitude());
        insertValues.put(LocationCacheColumns.ALTITUDE, newLocation.getAltitude());
        insertValues.put(LocationCacheColumns.ACCURACY, newLocation.getAccuracy());
        insertValues.put(LocationCacheColumns.AGE_OF_GPS, newLocation.getExtras().getDouble("ageOfGPS"));

        db.insert(LocationCacheColumns.TABLE_NAME, null, insertValues);
    }

    /**
     * 指定した期間の位置キャッシュ情報を取得します。
     * エンドタイムは含まれません。
     * 
     * @param startTime
     *            取得開始時間
     * @param endTime
     *            取得終了時間
     * @return 位置キャッシュ情報
     */
    public List<Location> getLocationCacheList(
            long startTime, long endTime) {
        // Half-open range: a row with TIME equal to startTime is included and one equal to endTime
        // is not. Rows come back oldest first.
        List<Location> locationList = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(LocationCacheColumns.TABLE_NAME, null,
                "? <= " + LocationCacheColumns.TIME + " AND " + LocationCacheColumns.TIME + " < ?",
                new String[] {String.valueOf(startTime), String.valueOf(endTime)},
                null, null, LocationCacheColumns.TIME + " ASC");
        try {
            final int indexTime = cursor.getColumnIndex(LocationCacheColumns.TIME);
            final int indexProvider = cursor.getColumnIndex(LocationCacheColumns.PROVIDER);
            final int indexCoordinateType = cursor.getColumnIndex(LocationCacheColumns.COORDINATE_TYPE);
            final int indexLatitude = cursor.getColumnIndex(LocationCacheColumns.LATITUDE);
            final int indexLongitude = cursor.getColumnIndex(LocationCacheColumns.LONGITUDE);
            final int indexAltitude = cursor.getColumnIndex(LocationCacheColumns.ALTITUDE);
            final int indexAccuracy = cursor.getColumnIndex(LocationCacheColumns.ACCURACY);
            final int indexAgeOfGps = cursor.getColumnIndex(LocationCacheColumns.AGE_OF_GPS);
            while (cursor.moveToNext()) {
                String provider = cursor.getString(indexProvider);
                Location location = new Location(provider);
                location.setTime(cursor.getLong(indexTime));
                location.setLatitude(cursor.getDouble(indexLatitude));
                location.setLongitude(cursor.getDouble(indexLongitude));
                location.setAltitude(cursor.getDouble(indexAltitude));
                location.setAccuracy(cursor.getFloat(indexAccuracy));

                Bundle bundle = new Bundle();
                // Restored under the same keys that insertLocationCache read them from.
                bundle.putDouble("ageOfGPS", cursor.getDouble(indexAgeOfGps));
                bundle.putString("coordinateType", cursor.getString(indexCoordinateType));
                location.setExtras(bundle);

                locationList.add(location);
                Log.d(Tag.OTHER, "getLocationCacheList " + location);
            }
        } finally {
            cursor.close();
        }
        return locationList;
    }

    /**
     * 指定した時間より前に取得された位置キャッシュ情報を削除します。
     * 
     * @param time
     *            削除境界時間
     */
    public void deleteLocationCache(long time) {
        // Deletes rows with TIME strictly before the given time; a row at exactly that time is
        // kept.
        final SQLiteDatabase db = getWritableDatabase();
        int deletedRows = db.delete(LocationCacheColumns.TABLE_NAME, LocationCacheColumns.TIME + " < ?",
                new String[] { String.valueOf(time) });
        Log.d(Log.Tag.FILE, "deleteLocationCache deleted time=" + time + ", rows=" + deletedRows);
    }

    /**
     * 全ての位置キャッシュ情報を削除します。
     */
    public void deleteAllLocationCache() {
        // Empties location_cache by passing a null where clause.
        final SQLiteDatabase db = getWritableDatabase();
        int deletedRows = db.delete(LocationCacheColumns.TABLE_NAME, null, null);
        Log.d(Log.Tag.FILE, "deleteAllLocationCache deleted rows=" + deletedRows);
    }

    /**
     * Replaces the list for one MusicType in a transaction: that type's rows are deleted and the
     * new items are inserted in list order. Other types are untouched, and the method always
     * returns true.
     */
    public boolean saveMusicList(final MusicType aType, final List<SoundListInfo> aList) {
        Log.d(Tag.FILE, "saveMusicList type=" + aType + ", musicList=" + aList);
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Only this type's rows are removed, so the lists of other types stay.
            db.delete(MusicList.TABLE_NAME, MusicList.TYPE_ID + "=?", new String[]{String.valueOf(aType.mId)});
            for (SoundListInfo info : aList) {
                final ContentValues values = new ContentValues();
                values.put(MusicList.URI, info.getFileName());
                values.put(MusicList.TITLE, info.getTitle());
                values.put(MusicList.TYPE_ID, aType.mId);
                db.insert(MusicList.TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Returns one type's list ordered by _ID, which gives back the order saveMusicList inserted
     * the items in. Each stored URI is handed to SoundListInfo as its file name.
     */
    public List<SoundListInfo> getMusicList(final MusicType aType) {
        List<SoundListInfo> list = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            final String[] selectionArgs = {String.valueOf(aType.mId)};
            cursor = db.query(MusicList.TABLE_NAME, null, MusicList.TYPE_ID + "=?", selectionArgs, null, null, MusicList._ID + " asc");
            final int indexUri = cursor.getColumnIndex(MusicList.URI);
            final int indexTitle = cursor.getColumnIndex(MusicList.TITLE);
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(indexUri);
                String title = cursor.getString(indexTitle);
                list.add(new SoundListInfo(title, fileName));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the first app_control row with that app name, or null. REGISTED_TIME is not read.
     */
    public AppControlInfo getAppControlInfo(final String aAppName) {
        AppControlInfo result = null;
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(AppControl.TABLE_NAME, null, AppControl.APP_NAME + "=?", new String[]{aAppName}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                final int indexPackage = cursor.getColumnIndex(AppControl.PACKAGE_NAME);
                final int indexAppName = cursor.getColumnIndex(AppControl.APP_NAME);
                final int indexOwner = cursor.getColumnIndex(AppControl.OWNER);

                result = new AppControlInfo();
                result.setPackageName(cursor.getString(indexPackage));
                result.setAppName(cursor.getString(indexAppName));
                result.setOwner(cursor.getInt(indexOwner));
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Returns all entries, oldest registration first.
     */
    public List<AppControlInfo> getAppControlInfoList() {
        List<AppControlInfo> list = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(AppControl.TABLE_NAME, null, null, null, null, null, AppControl.REGISTED_TIME + " asc");
        try {
            final int indexPackage = cursor.getColumnIndex(AppControl.PACKAGE_NAME);
            final int indexAppName = cursor.getColumnIndex(AppControl.APP_NAME);
            final int indexOwner = cursor.getColumnIndex(AppControl.OWNER);

            while (cursor.moveToNext()) {
                AppControlInfo info = new AppControlInfo();
                info.setPackageName(cursor.getString(indexPackage));
                info.setAppName(cursor.getString(indexAppName));
                info.setOwner(cursor.getInt(indexOwner));
                list.add(info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Upserts by app name, with a guard on the package. If an entry already exists and no package
     * is given, it is left unchanged and true is returned. If the entry already has a different
     * non-null package, false is returned. For example, stored package a with new package b gives
     * false, while stored null with new b updates it to b. New entries get REGISTED_TIME from
     * TimeCorrectInfo.
     */
    public boolean insertOrUpdateAppControlInfo(final AppControlInfo aInfo) {
        Log.d(Tag.FILE, "insertOrUpdateAppControlInfo appName=" + aInfo.getAppName());
        String packageName = aInfo.getPackageName();
        String appName = aInfo.getAppName();
        int owner = aInfo.getOwner();
        AppControlInfo registeredInfo = getAppControlInfo(appName);

        // 既にアプリが登録されているかチェック
        if (registeredInfo != null) {
            if (packageName == null) {
                // パッケージ名未指定であれば、更新の必要なし
                return true;
            }

            String registeredPackage = registeredInfo.getPackageName();
            if (registeredPackage != null && !registeredPackage.equals(packageName)) {
                // パッケージ名が一度登録されたものと異なれば更新しない
                return false;
            }
        }

        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(AppControl.PACKAGE_NAME, packageName);
        values.put(AppControl.APP_NAME, appName);
        values.put(AppControl.OWNER, owner);
        String whereClause = AppControl.APP_NAME + "=?";
        String[] whereArgs = {appName};
        // REGISTED_TIME is not in the update values, so an existing entry keeps its original
        // registration time.
        if (db.update(AppControl.TABLE_NAME, values, whereClause, whereArgs) == 0) {
            // insert
            long registedTime = TimeCorrectInfo.getInstance().currentTimeMillis();
            values.put(AppControl.REGISTED_TIME, registedTime);
            db.insert(AppControl.TABLE_NAME, null, values);
        }

        return true;
    }

    /**
     * Deletes the entry by app name.
     */
    public void deleteAppControl(final String aAppName) {
        Log.d(Tag.FILE, "deleteAppControl appName=" + aAppName);
        final SQLiteDatabase db = getWritableDatabase();
        db.delete(AppControl.TABLE_NAME, AppControl.APP_NAME + "=?", new String[]{aAppName});
    }

    /**
     * Short list holding only the address, description and enabled flag, in _ID order. No password
     * is decrypted.
     */
    public List<MailAccountInfo> getMailAccountDescriptionList() {
        List<MailAccountInfo> list = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(MailAccount.TABLE_NAME,
                new String[]{MailAccount.ADDRESS, MailAccount.DESCRIPTION, MailAccount.IS_ENABLED}, null, null, null, null,
                MailAccount._ID + " asc");
        try {
            final int indexAddress = cursor.getColumnIndex(MailAccount.ADDRESS);
            final int indexDescription = cursor.getColumnIndex(MailAccount.DESCRIPTION);
            final int indexIsEnabled = cursor.getColumnIndex(MailAccount.IS_ENABLED);
            while (cursor.moveToNext()) {
                MailAccountInfo info = new MailAccountInfo();
                info.setAddress(cursor.getString(indexAddress));
                info.setDescription(cursor.getString(indexDescription));
                info.setIsEnabled(cursor.getInt(indexIsEnabled) != 0);
                list.add(info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Loads one account by address and decrypts its password. Returns null when no row matches or
     * when decryption throws GeneralSecurityException.
     */
    public MailAccountInfo getMailAccountInfo(final String aAddress) {
        MailAccountInfo info = null;
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(MailAccount.TABLE_NAME, null, MailAccount.ADDRESS + "=?", new String[]{aAddress}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                info = new MailAccountInfo();
                final int indexAddress = cursor.getColumnIndex(MailAccount.ADDRESS);
                final int indexAccountName = cursor.getColumnIndex(MailAccount.ACCOUNT_NAME);
                final int indexAccountPassword = cursor.getColumnIndex(MailAccount.ACCOUNT_PASSWORD);
                final int indexDescription = cursor.getColumnIndex(MailAccount.DESCRIPTION);
                final int indexServerName = cursor.getColumnIndex(MailAccount.SERVER_NAME);
                final int indexUseSSL = cursor.getColumnIndex(MailAccount.USE_SSL);
                final int indexServerPort = cursor.getColumnIndex(MailAccount.SERVER_PORT);
                final int indexIsImap = cursor.getColumnIndex(MailAccount.IS_IMAP);
                final int indexIsEnabled = cursor.getColumnIndex(MailAccount.IS_ENABLED);
                final int indexNewestData = cursor.getColumnIndex(MailAccount.NEWEST_DATA);
                info.setAddress(cursor.getString(indexAddress));
                info.setAccountName(cursor.getString(indexAccountName));
                // The stored blob is decrypted, and CasioLibUtil.toString turns the resulting
                // bytes back into the password string.
                info.setAccountPassword(CasioLibUtil.toString(CasioLibUtil.decrypt(mContext, cursor.getBlob(indexAccountPassword))));
                info.setDescription(cursor.getString(indexDescription));
                info.setServerName(cursor.getString(indexServerName));
                info.setUseSSL(cursor.getInt(indexUseSSL) != 0);
                info.setServerPort(cursor.getInt(indexServerPort));
                info.setIsImap(cursor.getInt(indexIsImap) != 0);
                info.setIsEnabled(cursor.getInt(indexIsEnabled) != 0);
                info.setNewestData(cursor.getLong(indexNewestData));
            }
        } catch (GeneralSecurityException e) {
            Log.w(Tag.FILE, "failed to decrypt data.", e);
            return null;
        } finally {
            cursor.close();
        }
        return info;
    }

    /**
     * Loads every account in _ID order. An account whose password cannot be decrypted is logged
     * and left out of the list instead of failing the whole call.
     */
    public List<MailAccountInfo> getMailAccountInfoList() {
        List<MailAccountInfo> list = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(MailAccount.TABLE_NAME, null, null, null, null, null, MailAccount._ID + " asc");
        try {
            final int indexAddress = cursor.getColumnIndex(MailAccount.ADDRESS);
            final int indexAccountName = cursor.getColumnIndex(MailAccount.ACCOUNT_NAME);
            final int indexAccountPassword = cursor.getColumnIndex(MailAccount.ACCOUNT_PASSWORD);
            final int indexDescription = cursor.getColumnIndex(MailAccount.DESCRIPTION);
            final int indexServerName = cursor.getColumnIndex(MailAccount.SERVER_NAME);
            final int indexUseSSL = cursor.getColumnIndex(MailAccount.USE_SSL);
            final int indexServerPort = cursor.getColumnIndex(MailAccount.SERVER_PORT);
            final int indexIsImap = cursor.getColumnIndex(MailAccount.IS_IMAP);
            final int indexIsEnabled = cursor.getColumnIndex(MailAccount.IS_ENABLED);
            final int indexNewestData = cursor.getColumnIndex(MailAccount.NEWEST_DATA);
            while (cursor.moveToNext()) {
                MailAccountInfo info = new MailAccountInfo();
                info.setAddress(cursor.getString(indexAddress));
                info.setAccountName(cursor.getString(indexAccountName));
                byte[] password;
                try {
                    password = CasioLibUtil.decrypt(mContext, cursor.getBlob(indexAccountPassword));
                } catch (GeneralSecurityException e) {
                    Log.w(Tag.FILE, "failed to decrypt data.", e);
                    // continue skips only this account; the loop goes on with the next row.
                    continue;
                }
                info.setAccountPassword(CasioLibUtil.toString(password));
                info.setDescription(cursor.getString(indexDescription));
                info.setServerName(cursor.getString(indexServerName));
                info.setUseSSL(cursor.getInt(indexUseSSL) != 0);
                info.setServerPort(cursor.getInt(indexServerPort));
                info.setIsImap(cursor.getInt(indexIsImap) != 0);
                info.setIsEnabled(cursor.getInt(indexIsEnabled) != 0);
                info.setNewestData(cursor.getLong(indexNewestData));
                list.add(info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Encrypts the password and upserts by address. If encryption throws, nothing is written. A
     * NEWEST_DATA of -1 is left out, so an update keeps the stored value and an insert gets the
     * column default of 0.
     */
    public void insertOrUpdateMailAccountInfo(final MailAccountInfo aInfo) {
        Log.d(Tag.FILE, "insertOrUpdateMailAccountInfo address=" + aInfo.getAddress());
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put(MailAccount.ADDRESS, aInfo.getAddress());
            values.put(MailAccount.ACCOUNT_NAME, aInfo.getAccountName());
            // The password is turned into bytes and encrypted before anything is written.
            byte[] password = CasioLibUtil.getBytes(aInfo.getAccountPassword());
            values.put(MailAccount.ACCOUNT_PASSWORD, CasioLibUtil.encrypt(mContext, password));
            values.put(MailAccount.DESCRIPTION, aInfo.getDescription());
            values.put(MailAccount.SERVER_NAME, aInfo.getServerName());
            values.put(MailAccount.USE_SSL, aInfo.getUseSSL() ? 1 : 0);
            values.put(MailAccount.SERVER_PORT, aInfo.getServerPort());
            values.put(MailAccount.IS_IMAP, aInfo.isImap() ? 1 : 0);
            values.put(MailAccount.IS_ENABLED, aInfo.isEnabled() ? 1 : 0);
            long newestData = aInfo.getNewestData();
            if (newestData != -1) {
                values.put(MailAccount.NEWEST_DATA, newestData);
            }
        } catch (GeneralSecurityException e) {
            Log.w(Tag.FILE, "failed to encrypt data.", e);
            return;
        }
        String whereClause = MailAccount.ADDRESS + "=?";
        String[] whereArgs = {aInfo.getAddress()};
        // ADDRESS is UNIQUE, so the update touches at most one row.
        if (db.update(MailAccount.TABLE_NAME, values, whereClause, whereArgs) == 0) {
            // insert
            db.insert(MailAccount.TABLE_NAME, null, values);
        }
    }

    /**
     * Changes only the enabled flag of the matching account.
     */
    public void updateIsEnabledMailAccount(final String aAddress, final boolean aIsEnabled) {
        Log.d(Tag.FILE, "updateIsEnabledMailAccount address=" + aAddress + ", isEnabled=" + aIsEnabled);
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MailAccount.IS_ENABLED, aIsEnabled ? 1 : 0);
        db.update(MailAccount.TABLE_NAME, values, MailAccount.ADDRESS + "=?", new String[]{aAddress});
    }

    /**
     * Changes only NEWEST_DATA, writing the given value as it is, including -1.
     */
    public void updateNewestDataMailAccount(final String aAddress, final long aNewestData) {
        Log.d(Tag.FILE, "updateNewestDataMailAccount address=" + aAddress + ", newest-data=" + aNewestData);
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MailAccount.NEWEST_DATA, aNewestData);
        db.update(MailAccount.TABLE_NAME, values, MailAccount.ADDRESS + "=?", new String[]{aAddress});
    }

    /**
     * Deletes by address; ADDRESS is UNIQUE, so at most one row is removed.
     */
    public void deleteMailAccount(final String aAddress) {
        Log.d(Tag.FILE, "deleteMailAccount aAddress=" + aAddress);
        final SQLiteDatabase db = getWritableDatabase();
        db.delete(MailAccount.TABLE_NAME, MailAccount.ADDRESS + "=?", new String[]{aAddress});
    }

    /** 1か月より前の実行ログを削除する */
    public void deleteOldScheduledTaskLog() {
        // The cut-off is one calendar month before now, in UTC. Calendar.add clamps the day, so a
        // 31st moves to the last day of a shorter previous month.
        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
        calendar.add(Calendar.MONTH, -1);
        deleteOldScheduledTaskLog(calendar.getTimeInMillis());
    }

    /**
     * Deletes rows whose TIMESTAMP is strictly earlier than aTimestamp.
     */
    public void deleteOldScheduledTaskLog(long aTimestamp) {
        final SQLiteDatabase db = getWritableDatabase();
        String whereClause = ScheduledTaskLogColumns.TIMESTAMP + " < ?";
        String[] whereArgs = new String[]{String.valueOf(aTimestamp)};
        int ret = db.delete(ScheduledTaskLogColumns.TABLE_NAME, whereClause, whereArgs);
        Log.d(Tag.FILE, "CasioLibDBHelper.deleteOldScheduledTaskLog() deleted time=" + aTimestamp + ", rows=" + ret);
    }

    public void deleteAllScheduledTaskLog() {
        final SQLiteDatabase db = getWritableDatabase();
        int ret = db.delete(ScheduledTaskLogColumns.TABLE_NAME, null, null);
        Log.d(Tag.FILE, "CasioLibDBHelper.deleteAllScheduledTaskLog() deleted rows=" + ret);
    }

    /**
     * Returns every row, newest first by _ID. Try-with-resources closes the cursor.
     */
    public List<ScheduledTaskLog> getScheduledTaskLogList() {
        List<ScheduledTaskLog> logList = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query(ScheduledTaskLogColumns.TABLE_NAME, null, null, null, null, null, ScheduledTaskLogColumns._ID + " desc")) {
            final int indexTimestamp = cursor.getColumnIndex(ScheduledTaskLogColumns.TIMESTAMP);
            final int indexDataType = cursor.getColumnIndex(ScheduledTaskLogColumns.DATA_TYPE);
            final int indexOperation = cursor.getColumnIndex(ScheduledTaskLogColumns.OPERATION);
            final int indexPeriodicType = cursor.getColumnIndex(ScheduledTaskLogColumns.PERIODIC_TYPE);
            final int indexWatchModel = cursor.getColumnIndex(ScheduledTaskLogColumns.WATCH_MODEL);
            final int indexWatchId = cursor.getColumnIndex(ScheduledTaskLogColumns.WATCH_ID);
            final int indexResult = cursor.getColumnIndex(ScheduledTaskLogColumns.RESULT);
            final int indexDetail = cursor.getColumnIndex(ScheduledTaskLogColumns.DETAIL);
            final int indexClassName = cursor.getColumnIndex(ScheduledTaskLogColumns.CLASS_NAME);
            while (cursor.moveToNext()) {
                long timestamp = cursor.getLong(indexTimestamp);
                String dataType = cursor.getString(indexDataType);
                String operation = cursor.getString(indexOperation);
                String periodicType = cursor.getString(indexPeriodicType);
                String watchModel = cursor.getString(indexWatchModel);
                String watchId = cursor.getString(indexWatchId);
                String result = cursor.getString(indexResult);
                String detail = cursor.getString(indexDetail);
                String className = cursor.getString(indexClassName);
                ScheduledTaskLog log = new ScheduledTaskLog(timestamp,
                        dataType, operation, periodicType, watchModel, watchId, result, detail, className);
                logList.add(log);
            }
        }
        return logList;
    }

    /**
     * Inserts a row and logs the outcome, at error level when db.insert returns -1 and at debug
     * level otherwise. The caller is not told the result.
     */
    public void insertScheduledTaskLog(ScheduledTaskLog aLog) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ScheduledTaskLogColumns.TIMESTAMP, aLog.mTimeStamp);
        values.put(ScheduledTaskLogColumns.DATA_TYPE, aLog.mDataType);
        values.put(ScheduledTaskLogColumns.OPERATION, aLog.mOperation);
        values.put(ScheduledTaskLogColumns.PERIODIC_TYPE, aLog.mPeriodicType);
        values.put(ScheduledTaskLogColumns.WATCH_MODEL, aLog.mWatchModel);
        values.put(ScheduledTaskLogColumns.WATCH_ID, aLog.mWatchId);
        values.put(ScheduledTaskLogColumns.RESULT, aLog.mResult);
        values.put(ScheduledTaskLogColumns.DETAIL, aLog.mDetail);
        values.put(ScheduledTaskLogColumns.CLASS_NAME, aLog.mClassName);
        long ret = db.insert(ScheduledTaskLogColumns.TABLE_NAME, null, values);
        String logCat = "CasioLibDBHelper.insertScheduledTaskLog aLog=" + aLog + ", ret=" + ret;
        if (ret == -1) {
            Log.e(Tag.FILE, logCat);
        } else {
            Log.d(Tag.FILE, logCat);
        }
    }

    /**
     * Returns the newest row by TIMESTAMP for the address, limited to one event unless aEvent is
     * -1, or null when nothing matches. Unlike getLocationResultInfoList, it does not turn NULL
     * coordinates into NaN.
     */
    public LocationResultInfo getLastLocationResultInfo(final String aDeviceAddress, final int aEvent) {
        final SQLiteDatabase db = getReadableDatabase();
        String selection;
        String[] selectionArgs;
        if (aEvent != -1) {
            selection = LocationResultHistoryColumns.DEVICE_ADDRESS + "=? AND " + LocationResultHistoryColumns.EVENT + "=?";
            selectionArgs = new String[] {aDeviceAddress, String.valueOf(aEvent)};
        } else {
            selection = LocationResultHistoryColumns.DEVICE_ADDRESS + "=?";
            selectionArgs = new String[] {aDeviceAddress};
        }
        final Cursor cursor = db.query(LocationResultHistoryColumns.TABLE_NAME, null,
                selection, selectionArgs, null, null, LocationResultHistoryColumns.TIMESTAMP + " DESC");
        try {
            final int indexDeviceAddress = cursor.getColumnIndex(LocationResultHistoryColumns.DEVICE_ADDRESS);
            final int indexTimestamp = cursor.getColumnIndex(LocationResultHistoryColumns.TIMESTAMP);
            final int indexEvent = cursor.getColumnIndex(LocationResultHistoryColumns.EVENT);
            final int indexLatitude = cursor.getColumnIndex(LocationResultHistoryColumns.LATITUDE);
            final int indexLongitude = cursor.getColumnIndex(LocationResultHistoryColumns.LONGITUDE);
            final int indexAltitude = cursor.getColumnIndex(LocationResultHistoryColumns.ALTITUDE);
            final int indexGeoidHeight = cursor.getColumnIndex(LocationResultHistoryColumns.GEOID_HEIGHT);
            final int indexAccuracy = cursor.getColumnIndex(LocationResultHistoryColumns.ACCURACY);
            final int indexVerticalAccuracy = cursor.getColumnIndex(LocationResultHistoryColumns.VERTICAL_ACCURACY);
            final int indexProvider = cursor.getColumnIndex(LocationResultHistoryColumns.PROVIDER);
            final int indexRequestTimeList = cursor.getColumnIndex(LocationResultHistoryColumns.REQUEST_TIME_LIST);
            final int indexSequencePath = cursor.getColumnIndex(LocationResultHistoryColumns.SEQUENCE_PATH);
            final int indexErrorMessage = cursor.getColumnIndex(LocationResultHistoryColumns.ERROR_MESSAGE);
            final int indexWatchResult = cursor.getColumnIndex(LocationResultHistoryColumns.WATCH_RESULT);
            // Only the first, newest row is read.
            if (cursor.moveToFirst()) {
                String deviceAddress = cursor.getString(indexDeviceAddress);
                long timestamp = cursor.getLong(indexTimestamp);
                int event = cursor.getInt(indexEvent);
                double latitude = cursor.getDouble(indexLatitude);
                double longitude = cursor.getDouble(indexLongitude);
                double altitude = cursor.getDouble(indexAltitude);
                double geoidHeight = cursor.getDouble(indexGeoidHeight);
                float accuracy = cursor.getFloat(indexAccuracy);
                float verticalAccuracy = cursor.getFloat(indexVerticalAccuracy);
                String provider = cursor.getString(indexProvider);
                String requestTimeList = cursor.getString(indexRequestTimeList);
                String[] requestTimes;
                if (requestTimeList == null) {
                    requestTimes = new String[0];
                } else {
                    requestTimes = TextUtils.split(requestTimeList, LocationResultHistoryColumns.LIST_SEPARATOR);
                }
                String sequencePath = cursor.getString(indexSequencePath);
                String errorMessage = cursor.getString(indexErrorMessage);
                // A NULL WATCH_RESULT, as in rows written before that column existed, reads as -1.
                int watchResult = cursor.isNull(indexWatchResult) ? -1 : cursor.getInt(indexWatchResult);
                LocationResultInfo info = new LocationResultInfo();
                info.mDeviceAddress = deviceAddress;
                info.mCalendar = TimeCorrectInfo.getCommonCalendarUTC(timestamp);
                info.mEvent = event;
                info.mLatitude = latitude;
                info.mLongitude = longitude;
                info.mAltitude = altitude;
                info.mGeoidHeight = geoidHeight;
                info.mAccuracy = accuracy;
                info.mVerticalAccuracy = verticalAccuracy;
                info.mProvider = provider;
                info.mRequestTimeList = new ArrayList<>();
                // Each comma-separated entry is parsed as a long. For example, "100,200" gives
                // [100, 200], and an entry that cannot be parsed is logged and skipped.
                for (String time : requestTimes) {
                    try {
                        info.mRequestTimeList.add(Long.valueOf(time));
                    } catch (NumberFormatException e) {
                        Log.w(Tag.FILE, "catch:", e);
                    }
                }
                info.mSequencePath = sequencePath;
                info.mErrorMessage = errorMessage;
                info.mWatchResult = watchResult;
                return info;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns the newest on-write-watch row for the address and event, or null. The WATCH_RESULT
     * and request-time handling match getLastLocationResultInfo.
     */
    public LocationResultInfo getLocationResultInfoOnWriteWatch(final String aDeviceAddress, final int aEvent) {
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(LocationResultHistoryOnWriteWatchColumns.TABLE_NAME, null,
                LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS + "=? AND " + LocationResultHistoryOnWriteWatchColumns.EVENT + "=?",
                new String[] {aDeviceAddress, String.valueOf(aEvent)}, null, null, LocationResultHistoryColumns.TIMESTAMP + " DESC");
        try {
            final int indexDeviceAddress = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS);
            final int indexTimestamp = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.TIMESTAMP);
            final int indexEvent = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.EVENT);
            final int indexLatitude = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.LATITUDE);
            final int indexLongitude = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.LONGITUDE);
            final int indexAltitude = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.ALTITUDE);
            final int indexGeoidHeight = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.GEOID_HEIGHT);
            final int indexAccuracy = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.ACCURACY);
            final int indexVerticalAccuracy = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.VERTICAL_ACCURACY);
            final int indexProvider = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.PROVIDER);
            final int indexRequestTimeList = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.REQUEST_TIME_LIST);
            final int indexSequencePath = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.SEQUENCE_PATH);
            final int indexErrorMessage = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.ERROR_MESSAGE);
            final int indexWatchResult = cursor.getColumnIndex(LocationResultHistoryOnWriteWatchColumns.WATCH_RESULT);
            if (cursor.moveToFirst()) {
                String deviceAddress = cursor.getString(indexDeviceAddress);
                long timestamp = cursor.getLong(indexTimestamp);
                int event = cursor.getInt(indexEvent);
                double latitude = cursor.getDouble(indexLatitude);
                double longitude = cursor.getDouble(indexLongitude);
                double altitude = cursor.getDouble(indexAltitude);
                double geoidHeight = cursor.getDouble(indexGeoidHeight);
                float accuracy = cursor.getFloat(indexAccuracy);
                float verticalAccuracy = cursor.getFloat(indexVerticalAccuracy);
                String provider = cursor.getString(indexProvider);
                String requestTimeList = cursor.getString(indexRequestTimeList);
                String[] requestTimes;
                if (requestTimeList == null) {
                    requestTimes = new String[0];
                } else {
                    requestTimes = TextUtils.split(requestTimeList, LocationResultHistoryColumns.LIST_SEPARATOR);
                }
                String sequencePath = cursor.getString(indexSequencePath);
                String errorMessage = cursor.getString(indexErrorMessage);
                int watchResult = cursor.isNull(indexWatchResult) ? -1 : cursor.getInt(indexWatchResult);
                LocationResultInfo info = new LocationResultInfo();
                info.mDeviceAddress = deviceAddress;
                info.mCalendar = TimeCorrectInfo.getCommonCalendarUTC(timestamp);
                info.mEvent = event;
                info.mLatitude = latitude;
                info.mLongitude = longitude;
                info.mAltitude = altitude;
                info.mGeoidHeight = geoidHeight;
                info.mAccuracy = accuracy;
                info.mVerticalAccuracy = verticalAccuracy;
                info.mProvider = provider;
                info.mRequestTimeList = new ArrayList<>();
                for (String time : requestTimes) {
                    try {
                        info.mRequestTimeList.add(Long.valueOf(time));
                    } catch (NumberFormatException e) {
                        Log.w(Tag.FILE, "catch:", e);
                    }
                }
                info.mSequencePath = sequencePath;
                info.mErrorMessage = errorMessage;
                info.mWatchResult = watchResult;
                return info;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns the address's full history, oldest first, turning each NULL numeric column into NaN
     * so that values left out by insertLocationResultInfo read back as NaN.
     */
    public List<LocationResultInfo> getLocationResultInfoList(final String aDeviceAddress) {
        List<LocationResultInfo> list = new ArrayList<>();
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(LocationResultHistoryColumns.TABLE_NAME, null,
                LocationResultHistoryColumns.DEVICE_ADDRESS + "=?",
                new String[] {aDeviceAddress}, null, null, LocationResultHistoryColumns.TIMESTAMP + " ASC");
        try {
            final int indexDeviceAddress = cursor.getColumnIndex(LocationResultHistoryColumns.DEVICE_ADDRESS);
            final int indexTimestamp = cursor.getColumnIndex(LocationResultHistoryColumns.TIMESTAMP);
            final int indexEvent = cursor.getColumnIndex(LocationResultHistoryColumns.EVENT);
            final int indexLatitude = cursor.getColumnIndex(LocationResultHistoryColumns.LATITUDE);
            final int indexLongitude = cursor.getColumnIndex(LocationResultHistoryColumns.LONGITUDE);
            final int indexAltitude = cursor.getColumnIndex(LocationResultHistoryColumns.ALTITUDE);
            final int indexGeoidHeight = cursor.getColumnIndex(LocationResultHistoryColumns.GEOID_HEIGHT);
            final int indexAccuracy = cursor.getColumnIndex(LocationResultHistoryColumns.ACCURACY);
            final int indexVerticalAccuracy = cursor.getColumnIndex(LocationResultHistoryColumns.VERTICAL_ACCURACY);
            final int indexProvider = cursor.getColumnIndex(LocationResultHistoryColumns.PROVIDER);
            final int indexRequestTimeList = cursor.getColumnIndex(LocationResultHistoryColumns.REQUEST_TIME_LIST);
            final int indexSequencePath = cursor.getColumnIndex(LocationResultHistoryColumns.SEQUENCE_PATH);
            final int indexErrorMessage = cursor.getColumnIndex(LocationResultHistoryColumns.ERROR_MESSAGE);
            final int indexWatchResult = cursor.getColumnIndex(LocationResultHistoryColumns.WATCH_RESULT);
            while (cursor.moveToNext()) {
                String deviceAddress = cursor.getString(indexDeviceAddress);
                long timestamp = cursor.getLong(indexTimestamp);
                int event = cursor.getInt(indexEvent);
                // isNull is checked first because NULL marks a value that was NaN when it was
                // inserted.
                double latitude = cursor.isNull(indexLatitude) ? Double.NaN : cursor.getDouble(indexLatitude);
                double longitude = cursor.isNull(indexLongitude) ? Double.NaN : cursor.getDouble(indexLongitude);
                double altitude = cursor.isNull(indexAltitude) ? Double.NaN : cursor.getDouble(indexAltitude);
                double geoidHeight = cursor.isNull(indexGeoidHeight) ? Double.NaN : cursor.getDouble(indexGeoidHeight);
                float accuracy = cursor.isNull(indexAccuracy) ? Float.NaN : cursor.getFloat(indexAccuracy);
                float verticalAccuracy = cursor.isNull(indexVerticalAccuracy) ? Float.NaN : cursor.getFloat(indexVerticalAccuracy);
                String provider = cursor.getString(indexProvider);
                String requestTimeList = cursor.getString(indexRequestTimeList);
                String[] requestTimes;
                if (requestTimeList == null) {
                    requestTimes = new String[0];
                } else {
                    requestTimes = TextUtils.split(requestTimeList, LocationResultHistoryColumns.LIST_SEPARATOR);
                }
                String sequencePath = cursor.getString(indexSequencePath);
                String errorMessage = cursor.getString(indexErrorMessage);
                int watchResult = cursor.isNull(indexWatchResult) ? -1 : cursor.getInt(indexWatchResult);
                LocationResultInfo info = new LocationResultInfo();
                info.mDeviceAddress = deviceAddress;
                info.mCalendar = TimeCorrectInfo.getCommonCalendarUTC(timestamp);
                info.mEvent = event;
                info.mLatitude = latitude;
                info.mLongitude = longitude;
                info.mAltitude = altitude;
                info.mGeoidHeight = geoidHeight;
                info.mAccuracy = accuracy;
                info.mVerticalAccuracy = verticalAccuracy;
                info.mProvider = provider;
                info.mRequestTimeList = new ArrayList<>();
                for (String time : requestTimes) {
                    try {
                        info.mRequestTimeList.add(Long.valueOf(time));
                    } catch (NumberFormatException e) {
                        Log.w(Tag.FILE, "catch:", e);
                    }
                }
                info.mSequencePath = sequencePath;
                info.mErrorMessage = errorMessage;
                info.mWatchResult = watchResult;
                list.add(info);
                Log.d(Log.Tag.OTHER, "getLocationResultInfoList " + info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Appends a row. NaN coordinates, heights and accuracies are left out, so they are stored as
     * NULL and read back as NaN by getLocationResultInfoList.
     */
    public void insertLocationResultInfo(final LocationResultInfo aResultInfo) {
        Log.d(Tag.FILE, "insertLocationResultInfo info=" + aResultInfo);
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LocationResultHistoryColumns.DEVICE_ADDRESS, aResultInfo.mDeviceAddress);
        values.put(LocationResultHistoryColumns.TIMESTAMP, aResultInfo.mCalendar.getTimeInMillis());
        values.put(LocationResultHistoryColumns.EVENT, aResultInfo.mEvent);
        if (!Double.isNaN(aResultInfo.mLatitude)) {
            values.put(LocationResultHistoryColumns.LATITUDE, aResultInfo.mLatitude);
        }
        if (!Double.isNaN(aResultInfo.mLongitude)) {
            values.put(LocationResultHistoryColumns.LONGITUDE, aResultInfo.mLongitude);
        }
        if (!Double.isNaN(aResultInfo.mAltitude)) {
            values.put(LocationResultHistoryColumns.ALTITUDE, aResultInfo.mAltitude);
        }
        if (!Double.isNaN(aResultInfo.mGeoidHeight)) {
            values.put(LocationResultHistoryColumns.GEOID_HEIGHT, aResultInfo.mGeoidHeight);
        }
        if (!Float.isNaN(aResultInfo.mAccuracy)) {
            values.put(LocationResultHistoryColumns.ACCURACY, aResultInfo.mAccuracy);
        }
        if (!Float.isNaN(aResultInfo.mVerticalAccuracy)) {
            values.put(LocationResultHistoryColumns.VERTICAL_ACCURACY, aResultInfo.mVerticalAccuracy);
        }
        values.put(LocationResultHistoryColumns.PROVIDER, aResultInfo.mProvider);
        // Request times are joined with ',' in list order.
        values.put(LocationResultHistoryColumns.REQUEST_TIME_LIST, TextUtils.join(LocationResultHistoryColumns.LIST_SEPARATOR, aResultInfo.mRequestTimeList));
        values.put(LocationResultHistoryColumns.SEQUENCE_PATH, aResultInfo.mSequencePath);
        values.put(LocationResultHistoryColumns.ERROR_MESSAGE, aResultInfo.mErrorMessage);
        values.put(LocationResultHistoryColumns.WATCH_RESULT, aResultInfo.mWatchResult);
        db.insert(LocationResultHistoryColumns.TABLE_NAME, null, values);
    }

    /**
     * Finds the row by address, timestamp in milliseconds and event, and rewrites it. NaN values
     * are skipped so the stored ones stay, while the text fields and WATCH_RESULT are always
     * overwritten.
     */
    public void updateLocationResultInfo(final LocationResultInfo aResultInfo) {
        Log.d(Tag.FILE, "updateLocationResultInfo info=" + aResultInfo);
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The key values come from aResultInfo itself, so it must carry the same timestamp and
        // event as the stored row, or nothing is updated.
        String whereClause = LocationResultHistoryColumns.DEVICE_ADDRESS + "=? AND " + LocationResultHistoryColumns.TIMESTAMP + "=? AND " + LocationResultHistoryColumns.EVENT + "=?";
        String[] whereArgs = {aResultInfo.mDeviceAddress, String.valueOf(aResultInfo.mCalendar.getTimeInMillis()), String.valueOf(aResultInfo.mEvent)};
        if (!Double.isNaN(aResultInfo.mLatitude)) {
            values.put(LocationResultHistoryColumns.LATITUDE, aResultInfo.mLatitude);
        }
        if (!Double.isNaN(aResultInfo.mLongitude)) {
            values.put(LocationResultHistoryColumns.LONGITUDE, aResultInfo.mLongitude);
        }
        if (!Double.isNaN(aResultInfo.mAltitude)) {
            values.put(LocationResultHistoryColumns.ALTITUDE, aResultInfo.mAltitude);
        }
        if (!Double.isNaN(aResultInfo.mGeoidHeight)) {
            values.put(LocationResultHistoryColumns.GEOID_HEIGHT, aResultInfo.mGeoidHeight);
        }
        if (!Float.isNaN(aResultInfo.mAccuracy)) {
            values.put(LocationResultHistoryColumns.ACCURACY, aResultInfo.mAccuracy);
        }
        if (!Float.isNaN(aResultInfo.mVerticalAccuracy)) {
            values.put(LocationResultHistoryColumns.VERTICAL_ACCURACY, aResultInfo.mVerticalAccuracy);
        }
        values.put(LocationResultHistoryColumns.PROVIDER, aResultInfo.mProvider);
        values.put(LocationResultHistoryColumns.REQUEST_TIME_LIST, TextUtils.join(LocationResultHistoryColumns.LIST_SEPARATOR, aResultInfo.mRequestTimeList));
        values.put(LocationResultHistoryColumns.SEQUENCE_PATH, aResultInfo.mSequencePath);
        values.put(LocationResultHistoryColumns.ERROR_MESSAGE, aResultInfo.mErrorMessage);
        values.put(LocationResultHistoryColumns.WATCH_RESULT, aResultInfo.mWatchResult);
        db.update(LocationResultHistoryColumns.TABLE_NAME, values, whereClause, whereArgs);
    }

    /**
     * Deletes the address's whole history.
     */
    public void deleteAllLocationResultInfo(final String aDeviceAddress) {
        final SQLiteDatabase db = getWritableDatabase();
        String whereClause = LocationResultHistoryColumns.DEVICE_ADDRESS + "=?";
        String[] whereArgs = {aDeviceAddress};
        int ret = db.delete(LocationResultHistoryColumns.TABLE_NAME, whereClause, whereArgs);
        Log.d(Log.Tag.FILE, "deleteAllLocationResultInfo deleted address=" + aDeviceAddress + ", rows=" + ret);
    }

    /**
     * Deletes the address's history for one event only.
     */
    public void deleteAllLocationResultInfo(final String aDeviceAddress, final int aEvent) {
        final SQLiteDatabase db = getWritableDatabase();
        String whereClause = LocationResultHistoryColumns.DEVICE_ADDRESS + "=? AND " + LocationResultHistoryColumns.EVENT + "=?";
        String[] whereArgs = {aDeviceAddress, String.valueOf(aEvent)};
        int ret = db.delete(LocationResultHistoryColumns.TABLE_NAME, whereClause, whereArgs);
        Log.d(Log.Tag.FILE, "deleteAllLocationResultInfo deleted address=" + aDeviceAddress + ", rows=" + ret);
    }

    /**
     * Keeps one row per address and event: update when it exists, insert otherwise. Unlike
     * insertLocationResultInfo, every numeric value is passed through as it is, NaN included.
     */
    public void insertOrUpdateLocationResultInfoOnWriteWatch(final LocationResultInfo aResultInfo) {
        Log.d(Tag.FILE, "insertLocationResultInfoOnWriteWatch info=" + aResultInfo);
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS, aResultInfo.mDeviceAddress);
        values.put(LocationResultHistoryOnWriteWatchColumns.TIMESTAMP, aResultInfo.mCalendar.getTimeInMillis());
        values.put(LocationResultHistoryOnWriteWatchColumns.EVENT, aResultInfo.mEvent);
        values.put(LocationResultHistoryOnWriteWatchColumns.LATITUDE, aResultInfo.mLatitude);
        values.put(LocationResultHistoryOnWriteWatchColumns.LONGITUDE, aResultInfo.mLongitude);
        values.put(LocationResultHistoryOnWriteWatchColumns.ALTITUDE, aResultInfo.mAltitude);
        values.put(LocationResultHistoryOnWriteWatchColumns.GEOID_HEIGHT, aResultInfo.mGeoidHeight);
        values.put(LocationResultHistoryOnWriteWatchColumns.ACCURACY, aResultInfo.mAccuracy);
        values.put(LocationResultHistoryOnWriteWatchColumns.VERTICAL_ACCURACY, aResultInfo.mVerticalAccuracy);
        values.put(LocationResultHistoryOnWriteWatchColumns.PROVIDER, aResultInfo.mProvider);
        values.put(LocationResultHistoryOnWriteWatchColumns.REQUEST_TIME_LIST, TextUtils.join(LocationResultHistoryOnWriteWatchColumns.LIST_SEPARATOR, aResultInfo.mRequestTimeList));
        values.put(LocationResultHistoryOnWriteWatchColumns.SEQUENCE_PATH, aResultInfo.mSequencePath);
        values.put(LocationResultHistoryOnWriteWatchColumns.ERROR_MESSAGE, aResultInfo.mErrorMessage);
        values.put(LocationResultHistoryOnWriteWatchColumns.WATCH_RESULT, aResultInfo.mWatchResult);

        String whereClause = LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS + "=? AND " + LocationResultHistoryOnWriteWatchColumns.EVENT + "=?";
        String[] whereArgs = {aResultInfo.mDeviceAddress, String.valueOf(aResultInfo.mEvent)};
        // update returns 0 when no row exists for this address and event, and a new one is then
        // inserted.
        if (db.update(LocationResultHistoryOnWriteWatchColumns.TABLE_NAME, values, whereClause, whereArgs) == 0) {
            // insert
            db.insert(LocationResultHistoryOnWriteWatchColumns.TABLE_NAME, null, values);
        }
    }

    /**
     * Deletes one event's row for the address, or all of its rows when aEvent is -1.
     */
    public void deleteLocationResultInfoOnWriteWatch(final String aDeviceAddress, int aEvent) {
        final SQLiteDatabase db = getWritableDatabase();
        String whereClause;
        String[] whereArgs;
        if (aEvent != -1) {
            whereClause = LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS + "=? AND " + LocationResultHistoryOnWriteWatchColumns.EVENT + "=?";
            whereArgs = new String[] {aDeviceAddress, String.valueOf(aEvent)};
        } else {
            whereClause = LocationResultHistoryOnWriteWatchColumns.DEVICE_ADDRESS + "=?";
            whereArgs = new String[] {aDeviceAddress};
        }
        int ret = db.delete(LocationResultHistoryOnWriteWatchColumns.TABLE_NAME, whereClause, whereArgs);
        Log.d(Log.Tag.FILE, "deleteLocationResultInfoOnWriteWatch deleted address=" + aDeviceAddress + ", event=" + aEvent + ", rows=" + ret);
    }

    /**
     * Upserts the adjustment time by address and, when a row already existed, clears its
     * DELETE_FLAG so a soft-deleted entry becomes visible again. Returns false only for a null
     * address.
     */
    public boolean insertOrUpdateLastAdjustmentTimeMillisecond(final WatchInfo aWatchInfo, final long aMillisecond) {
        String deviceAddress = aWatchInfo.getDevice().getAddress();
        Log.d(Tag.FILE, "insertOrUpdateLastAdjustmentTimeMillisecond deviceAddress=" + deviceAddress);
        if (deviceAddress == null) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LastAdjustmentTimeColumns.DEVICE_ADDRESS, deviceAddress);
        values.put(LastAdjustmentTimeColumns.TIME, aMillisecond);
        String whereClause = LastAdjustmentTimeColumns.DEVICE_ADDRESS + "=?";
        String[] whereArgs = {deviceAddress};
        // A new row gets DELETE_FLAG 0 from the column default.
        if (db.update(LastAdjustmentTimeColumns.TABLE_NAME, values, whereClause, whereArgs) == 0) {
            // insert
            db.insert(LastAdjustmentTimeColumns.TABLE_NAME, null, values);
        } else {
            // update
            Cursor cursor = db.query(LastAdjustmentTimeColumns.TABLE_NAME, new String[] {LastAdjustmentTimeColumns._ID, LastAdjustmentTimeColumns.DELETE_FLAG}, whereClause, whereArgs,
                    null, null, null);
            try {
                final int indexDeleteFlag = cursor.getColumnIndex(LastAdjustmentTimeColumns.DELETE_FLAG);
                // A second write clears the flag only when it was set; the time itself was already
                // updated above.
                if (cursor.moveToFirst()) {
                    final boolean deleteFlag = (cursor.getInt(indexDeleteFlag) != 0);
                    if (deleteFlag) {
                        ContentValues updateValues = new ContentValues();
                        updateValues.put(LastAdjustmentTimeColumns.DELETE_FLAG, 0);
                        int num = db.update(LastAdjustmentTimeColumns.TABLE_NAME, updateValues, whereClause, whereArgs);
                        Log.d(Tag.FILE, "insertOrUpdateLastAdjustmentTime update deleteFlag deleteFlag=" + deleteFlag + ", num=" + num);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * Returns the stored time for the watch, or 0 when there is no row or its DELETE_FLAG is set,
     * so callers cannot tell those two cases apart.
     */
    public long getLastAdjustmentTimeMillisecond(final WatchInfo aWatchInfo) {
        String watchAddress = aWatchInfo.getDevice().getAddress();
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(LastAdjustmentTimeColumns.TABLE_NAME, null, LastAdjustmentTimeColumns.DEVICE_ADDRESS + "=?",
                new String[]{watchAddress}, null, null, null);
        try {
            final int indexTime = cursor.getColumnIndex(LastAdjustmentTimeColumns.TIME);
            // Reads only the first matching row.
            if (cursor.moveToNext()) {
                int deleteFlag = cursor.getInt(cursor.getColumnIndex(LastAdjustmentTimeColumns.DELETE_FLAG));
                if (deleteFlag == 0) {
                    return cursor.getLong(indexTime);
                } else {
                    return 0;
                }
            }
        } finally {
            cursor.close();
        }
        return 0;
    }

    /**
     * Soft-deletes by setting DELETE_FLAG. The time stays stored, and
     * getLastAdjustmentTimeMillisecond reports 0 until the next upsert clears the flag.
     */
    public void deleteLastAdjustmentTime(final WatchInfo aWatchInfo) {
        String deviceAddress = aWatchInfo.getDevice().getAddress();
        Log.d(Tag.FILE, "deleteLastAdjustmentTime deviceAddress=" + deviceAddress);

        SQLiteDatabase db = getWritableDatabase();

        // 実際に削除するのではなく、DELETE_FLAG を立てる。
        String whereClause = LastAdjustmentTimeColumns.DEVICE_ADDRESS + "=?";
        String[] whereArgs = {deviceAddress};
        ContentValues values = new ContentValues();
        values.put(LastAdjustmentTimeColumns.DELETE_FLAG, 1);
        // Rows of other addresses are untouched, and when this address has no row nothing is
        // updated.
        db.update(LastAdjustmentTimeColumns.TABLE_NAME, values, whereClause, whereArgs);
    }
}
