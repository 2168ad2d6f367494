package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * BLE にかかわるものをまとめたクラス.
 *
 */
public final class BleConstants {

	/** 正常終了 */
	public static final int STATUS_OK = 0;

	/** エラー */
	public static final int STATUS_NOT_OK = 6;

	/** Pairing失敗 */
	public static final int STATUS_ERR_PAIRING = 5;

	/**
	 * 0x1001 is 4097, above 0xFF, so it cannot fit in one unsigned byte, unlike the codes around
	 * it.
	 */
	public static final int STATUS_ERR_NEED_RECONNECT = 0x1001;

	/**
	 * 0xf1 is 241, which does not fit in a signed Java byte.
	 */
	public static final int STATUS_ERR_MOVE_HAND_LEGACY = 0xf1;

	/**
	 * 0x82 is 130; as a signed byte it would read as -126.
	 */
	public static final int STATUS_ERR_MOVE_HAND = 0x82;

	/**
	 * 0xf0 is 240; compare it as an int, since as a signed byte it would read as -16.
	 */
	public static final int STATUS_ERR_CORRECT_STATE = 0xf0;

	/** 有効化する Notification のデスクリプタに書き込む値 */
	public static final byte[] ENABLE_NOTIFICATION_VALUE = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

	/** 有効化する Indication のデスクリプタに書き込む値 */
	public static final byte[] ENABLE_INDICATION_VALUE = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;

	/** 無効化する Notification のデスクリプタに書き込む値 */
	public static final byte[] DISABLE_NOTIFICATION_VALUE = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

	/** CCCのデフォルト値(ENABLE_NOTIFICATION + ENABLE_INDICATION) */
	public static final byte[] DEFAULT_CCC_VALUE = new byte[]{3, 0};

	/** Alert Level Characteristic の値 */
	public enum AlertLevel {
		/**
		 * Each level is stored as a single byte, through the cast in the constructor.
		 */
		NO_ALERT(0),
		MILD_ALERT(1),
		HIGH_ALERT(2);
		
		private final byte mValue;
		
		AlertLevel(final int value) {
			// This is a narrowing cast: values above 127 would be stored as negative bytes.
			mValue = (byte) value;
		}
		public byte getValue() {
			return mValue;
		}
	}
	
	/** GATT に存在するUUID(の一部分) */
	public enum GattUuid {

		/** GAP Service */
		GAP_SERVICE					(0x1800),
		/** Alert Notification Service */
		ALERT_NOTIFICATION_SERVICE	(0x1811),
		/** Immediate Alert Service */
		IMMEDIATE_ALERT_SERVICE		(0x1802),
		/** Link Loss Service */
		LINK_LOSS_SERVICE			(0x1803),
		/** TX Power Service */
		TX_POWER_SERVICE			(0x1804),
		/** Device Information Service */
		DEVICE_INFORMATION_SERVICE	(0x180A),
		/** CurrentTime Service */
		CURRENT_TIME_SERVICE		(0x1805),
		/** Phone Alert Service */
		PHONE_ALERT_STATUS_SERVICE	(0x180E),
		/** Key Commander Service	 */
		KEY_COMMANDER_SERVICE		(0x26eb0018),
		/** More Alert Notification Service */
		MORE_ALERT_NOTIFICATION_SERVICE	(0x26eb001a),
		/**
		 * These prefixes have 0x26eb in their top 16 bits, so the constructor builds them on the
		 * custom base UUID.
		 */
		CASIO_ALERT_NOTIFICATION_SERVICE(0x26eb0000),
		CASIO_PHONE_ALERT_STATUS_SERVICE(0x26eb0001),
		CASIO_CURRENT_TIME_SERVICE(0x26eb0002),
		CASIO_IMMEDIATE_ALERT_SERVICE(0x26eb0005),
		CASIO_VIRTUAL_SERVER_SERVICE(0x26eb0007),
		CASIO_WATCH_FEATURES_SERVICE(0x26eb000d),
		/**
		 * The top 16 bits are zero, so this value gets the Bluetooth base UUID.
		 */
		NORDIC_SEMI_ASA(0xFE59),

		/**
		 * From here on, 16-bit values are standard characteristics on the Bluetooth base UUID.
		 */
		DEVICE_NAME						(0x2A00),

		SUPPORTED_NEW_ALERT_CATEGORY	(0x2A47),
		NEW_ALERT						(0x2A46),
		SUPPORTED_UNREAD_ALERT_CATEGORY	(0x2A48),
		UNREAD_ALERT_STATUS				(0x2A45),
		ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),
		/** Characteristic [Alert Level] of Immediate Alert Service */
		ALERT_LEVEL						(0x2A06),
		/** Characteristic [Tx Power Level] of Tx Power Service */
		TX_POWER_LEVEL					(0x2A07),
		/** Characteristic [Firmware Revision String] of Device Information Service */
		FIRMWARE_REVISION_STRING		(0x2A26),
		/** Characteristic [Current Time] of Current Time Service */
		CURRENT_TIME					(0x2A2B),
		/** Characteristic [Local Time Information] of Current Time Service */
		LOCAL_TIME_INFORMATION			(0x2A0F),
		/** Characteristic [Alert Status] of Phone Alert Status Service */
		ALERT_STATUS					(0x2A3F),
		/** Characteristic [Ringer Setting] of Phone Alert Status Service */
		RINGER_SETTING					(0x2A41),
		/** Characteristic [Ringer Control Point] of Phone Alert Status Service */
		RINGER_CONTROL_POINT			(0x2A40),
		/** Characteristic [Key Container] of Key Commander Service */
		KEY_CONTAINER					(0x26eb0019),
		/** Characteristic [Name of application] of More Alert Notification Service */
		NAME_OF_APPLICATION				(0x26eb001d),
		/** Characteristic [More Alert] of More Alert Notification Service */
		MORE_ALERT						(0x26eb001b),
		/** Characteristic [More Alert For Long] of More Alert Notification Service */
		MORE_ALERT_FOR_LONG				(0x26eb001c),
		/**
		 * The 0x26eb prefix puts these constants on the custom base, like the services above.
		 */
		CASIO_DESTINATION_OF_KEY_COMMANDER	(0x26eb001e),
		CASIO_A_NOT_W_REQ_NOT(0x26eb0009),
		CASIO_A_NOT_COM_SET_NOT(0x26eb000a),
		CASIO_VIRTUAL_SERVER_FEATURE(0x26eb0008),
		CASIO_BLE_FEATURES(0x26eb000e),
		CASIO_SETTING_FOR_BLE			(0x26eb000f),
		CASIO_SETTING_FOR_ALM			(0x26eb0013),
		CASIO_SETTING_FOR_TMR			(0x26eb0015),
		CASIO_DST_FLAG					(0x26eb0017),
		CASIO_SETTING_FOR_BASIC			(0x26eb0011),
		CASIO_SETTING_FOR_HAND_SET		(0x26eb0020),
		CASIO_SETTING_FOR_STW			(0x26eb0022),
		/** CHAR[Data Request SP] */
		CASIO_DATA_REQUEST_SP			(0x26eb0023),
		/**
		 * The prefix 0x26eb0024 expands to 26eb0024-b012-49a8-b1f8-394fb2032b0f.
		 */
		CASIO_CONVOY			(0x26eb0024),
		/** CHAR[Setting for DST Watch State] */
		CASIO_DST_WATCH_STATE			(0x26eb0025),
		/** CHAR[Setting for DST] */
		CASIO_DST_SETTING				(0x26eb0026),
		/** CHAR[City Name] */
		CASIO_CITY_NAME					(0x26eb0027),
		/** CHAR[Version Information] */
		CASIO_VERSION_INFORMATION		(0x26eb0028),
		/** CHAR[DST Transaction] */
		CASIO_DST_TRANSACTION			(0x26eb0029),
		/** CHAR[Application Information] */
		CASIO_APP_INFORMATION			(0x26eb002a),
		/** CHAR[Watch Name] */
		CASIO_WATCH_NAME				(0x26eb002b),
		/**
		 * These also use the custom base, because their top 16 bits are 0x26eb.
		 */
		CASIO_READ_REQUEST_FOR_ALL_FEATURES	(0x26eb002c),
		CASIO_ALL_FEATURES				(0x26eb002d),
		CASIO_MULTIPLE_READ_REQUEST_FOR_ALL_FEATURES	(0x26eb002e),
		CASIO_MULTIPLE_ALL_FEATURES		(0x26eb002f),
		CASIO_NOTIFICATION				(0x26eb0030),
		/** CHAR 現在地情報 **/
		CASIO_LOCATION_AND_RADIO_INFORMATION				(0xffffff24),
		/** CHAR 閏秒情報 **/
		CASIO_LEAP_SECOND_INFORMATION						(0xffffff25),
		/** CHAR BLEモジュール・個体ID情報 **/
		CASIO_MODULE_ID									 	(0xffffff26),
		/** CHAR 機種情報 **/
		CASIO_KISYU_DATA_INFORMATION					 	(0xffffff27),
		/**
		 * The top 16 bits are 0xffff, not 0x26eb, so these get the Bluetooth base:
		 * ffffff28-0000-1000-8000-00805f9b34fb.
		 */
		CASIO_WATCH_CONDITION					 	        (0xffffff28),
		/** CHAR STW 目標値 **/
		CASIO_SETTING_FOR_STW_TARGET_TIME       			(0xffffff29),
		/** CHAR プログラムTIMER **/
		CASIO_SETTING_FOR_PROGRAM_TMR           			(0xffffff2a),
		/** CHAR STWの各種コネクションパラメータ **/
		CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER   		(0xffffff2b),
		/**
		 * This is on the Bluetooth base as well, because of its 0xffff top bits.
		 */
		CASIO_STW_CONTROL                       			(0xffffff2c),
        /** CHAR エクササイズモード設定 **/
        CASIO_SETTING_FOR_EXERCISE                          (0xffffff2d),
        /** CHAR 潮位表データ **/
        CASIO_TIDE_DATA								        (0xffffff2e),
        /** CHAR センサー機能設定 **/
        CASIO_SETTING_FOR_SENSOR                            (0xffffff2f),
        /** CHAR リマインダ名称 **/
        CASIO_REMINDER_NAME                                 (0xffffff30),
        /** CHAR リマインダ機能設定 **/
        CASIO_SETTING_FOR_REMINDER                          (0xffffff31),
        /** CHAR カウントダウンアラーム名称 **/
        CASIO_COUNT_DOWN_ALARM_NAME                         (0xffffff32),
        /** CHAR カウントダウンアラーム設定 **/
        CASIO_SETTING_FOR_COUNT_DOWN_ALARM                  (0xffffff33),
        /**
         * This is also on the Bluetooth base, because of its 0xffff top bits.
         */
        CASIO_SETTING_FOR_STW_TARGET_LAST_TIME              (0xffffff34),
        /** CHAR ロケーションインジケータ **/
		CASIO_LOCATION_INDICATOR                            (0xffffff35),
        /**
         * This is also on the Bluetooth base, because of its 0xffff top bits.
         */
        CASIO_CORRECT_SENSOR                                (0xffffff36),
        /** CHAR ミッションログデータ **/
        CASIO_MISSION_LOG                                   (0xffffff37),
        /** CHAR モードカスタマイズ設定 **/
        CASIO_SETTING_FOR_MODE_CUSTOMIZE                    (0xffffff38),
        /** CHAR 現在時刻マネージャー **/
        CASIO_CURRENT_TIME_MANAGER                          (0xffffff39),
        /** CHAR 接続パラメータマネージャー **/
        CASIO_CONNECTION_PARAMETER_MANAGER                  (0xffffff3A),
        /** CHAR アドバタイズパラメータマネージャー **/
        CASIO_ADVERTISE_PARAMETER_MANAGER                   (0xffffff3B),
		/** CHAR スケジュールタイマー設定 **/
        CASIO_SETTING_FOR_SCHEDULE_TIMER                    (0xffffff3C),
        /** CHAR 通知マネージャー **/
        CASIO_NOTIFICATION_MANAGER                          (0xffffff3D),
        /** CHAR ランモード文字盤設定 **/
        CASIO_SETTING_FOR_RUN_MODE_FACE                     (0xffffff3E),
        /** CHAR カスタム通知設定 **/
        CASIO_SETTING_FOR_CUSTOM_ALERT                      (0xffffff3F),
        /** CHAR ランモード計測設定 **/
        CASIO_SETTING_FOR_RUN_MEASUREMENT                   (0xffffff40),
        /** CHAR 心拍モニタ設定 **/
        CASIO_SETTING_FOR_HEART_RATE_MONITOR                (0xffffff41),
        /** CHAR 通知方法設定 **/
        CASIO_SETTING_FOR_NOTIFICATION_METHOD               (0xffffff42),
        /** CHAR 目標値設定 **/
        CASIO_SETTING_FOR_TARGET_VALUE                      (0xffffff43),
        /** CHAR タイマー名称 **/
        CASIO_TIMER_NAME                                    (0xffffff44),
        /** CHAR ユーザプロファイル設定 **/
        CASIO_SETTING_FOR_USER_PROFILE                      (0xffffff45),
        /** CHAR マーキングナビポイント設定 **/
        CASIO_SETTING_FOR_MARKING_NAVI_POINT                (0xffffff46),
        /** CHAR サービス検索マネージャ **/
        CASIO_SERVICE_DISCOVERY_MANAGER                     (0xffffff47),
        /** CHAR ランモード　位置情報サービス **/
        CASIO_LOCATION_SERVICE_FOR_RUN_MODE                 (0xffffff48),
		/** CHAR 接続確認 **/
		CASIO_CONNECTION_CHECK								(0xffffff49),
		/** CHAR モードカスタマイズ設定2 **/
		CASIO_SETTING_FOR_MODE_CUSTOMIZE_2					(0xffffff4A),
		/**
		 * This is on the Bluetooth base as well; only a 0x26eb prefix selects the custom base.
		 */
		CASIO_SETTING_FOR_FISH								(0xffffff4B),
		/** CHAR 同期ブザー **/
		CASIO_SYNCHRONOUS_BUZZER							(0xffffff4C),
		/** CHAR 歩数データ再送 **/
		CASIO_REWRITE_STEP_COUNT_DATA						(0xffffff4D),
        /** CHAR フェイス設定 **/
        CASIO_ACTIVITY_FACE(0xffffff4E),
        /** CHAR フィジカル設定 **/
        CASIO_PHYSICAL_SETTINGS(0xffffff4F),
        /** CHAR スマートアラーム設定 **/
        CASIO_SMART_ALARM(0xffffff50),
        /** CHAR Watch Face設定 **/
        CASIO_WATCH_FACE(0xffffff51),
        /**
         * These go on the Bluetooth base, because their top bits are 0xffff.
         */
        CASIO_WIDGET_LIST(0xffffff52),
        CASIO_ACTIVITY_LIST(0xffffff53),
        CASIO_ACTIVITY_ITEM(0xffffff54),
        CASIO_TRAINING_ALERT(0xffffff55),
        CASIO_FORM_ALERT(0xffffff56),
        CASIO_ACTIVITY_SETTINGS(0xffffff57),
        CASIO_ACTIVITY_WIDGET_LIST(0xffffff58),
		/** CHAR モードカスタマイズ設定3 **/
		CASIO_SETTING_FOR_MODE_CUSTOMIZE_3					(0xffffff59),
		CASIO_OPERATION_LOG									(0xffffff5A),
        /**
         * This value and the 0xFFFFFF8x values below also fall on the Bluetooth base.
         */
        CASIO_QX_CODE                                       (0xffffff5B),

        /** CHAR PACE GUIDE設定 **/
        CASIO_SETTING_FOR_PACE_GUIDE                        (0xFFFFFF80),
        /** CHAR MTモードでのランモード文字盤設定 **/
        CASIO_SETTING_FOR_MT_RUN_MODE_FACE                  (0xFFFFFF81),
        /** CHAR 心拍ゾーン設定 **/
        CASIO_SETTING_FOR_HEART_RATE_ZONE                   (0xFFFFFF82),
        /** CHAR MT全体設定 **/
        CASIO_SETTING_FOR_MT_SETTING                        (0xffffff83),
		/** CHAR Nordic BLE FW Update Information***/
		CASIO_NORDIC_BLE_FW_UPDATE_INFORMATION				(0xffffff84),
		/** Client Characteristic Configuration */
		CCC													(0x2902);

		
		/** UUID */
		private final UUID mUuid;
		/** BLEキャラクタリスティックのUUIDのうち共通の部分以外 */
		private int mUuidPrefix;
		
    	/**
    	 * Formatting with %08x pads to eight hex digits. 0x1811 becomes
    	 * 00001811-0000-1000-8000-00805f9b34fb, and a negative int such as 0xffffff28 prints as
    	 * ffffff28.
    	 */
    	GattUuid(int uuidPrefix) {
    		mUuidPrefix = uuidPrefix;
    		// The unsigned shift keeps only the top 16 bits. An exact match with 0x26eb is the one
    		// thing that selects the custom base.
    		if (uuidPrefix >>> 16 == 0x26eb){
    			// CASIO 独自 UUID
    			mUuid = UUID.fromString(String.format("%08x-b012-49a8-b1f8-394fb2032b0f", uuidPrefix));
    			return;
        	}
    		// Bluetooth 標準 UUID
    		mUuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuidPrefix));
    	}
    	
    	/**
    	 * 渡されたUUID に一致する GattUuid を返す.
    	 * 
    	 * @param uuid 渡されたUUID
    	 * @return 一致するUUID が無い場合null 
    	 */
    	public static GattUuid getGattUuidFromUuid(final UUID uuid) {
    		// This is a linear scan in declaration order. If two constants ever shared a UUID, the
    		// earlier one would win.
    		for(GattUuid id : values()) {
        		if (id.getUuid().equals(uuid)) {
        			return id;
        		}
        	}
    		// Callers must handle null for any UUID not listed.
    		return null;
    	}

		public UUID getUuid() {
			return mUuid;
		}

		/**
		 * Returns the raw 32-bit prefix, not the expanded UUID.
		 */
		public int getUuidPrefix() {
			return mUuidPrefix;
		}
    }
	

	/**
	 * The private constructor blocks instantiation; the class holds only constants.
	 */
	private BleConstants() {};
}
