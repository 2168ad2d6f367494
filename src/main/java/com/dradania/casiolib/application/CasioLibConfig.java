/*
 * Reads the casiolib_config.properties asset once into public final fields that the rest of the
 * library reads as its settings. load is the only way to create one; the private constructor opens
 * the asset, logs every key, converts each property with its own default, and closes the stream on
 * every path. Building the config also updates the stored privacy preferences as a side effect.
 * serverUrl reads the config held by CasioLib to rewrite absolute addresses below an optional base
 * URL.
 */
package com.dradania.casiolib.application;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class CasioLibConfig {
	private static final String CONFIG_FILE_NAME = "casiolib_config.properties";

	public final Class<? extends Activity> mTopClass;
	public final int mNotificationSmallIconResId;
	public final int mNotificationColor;
	public final String[] mEnableDeviceNameFilter;
	public final String mAirDataDirPath;
	public final String[] mPresetSoundFileNames;
	public final int mOpenGattServerDelay;
	public final int mNameOfApplicationResId;
	public final GattServerService.GattService[] mUseGattService;
	public final boolean mUseAirDataServerDefaultAWS;
	public final boolean mEnableTestAirDataServer;
	public final boolean mUseTestAirDataServerDefault;
	public final List<AirData.Type> mForceUpdateAirDataTypes;
	public final boolean mEnableAutoAirDataDownloadDefault;
	public final boolean mEnableBackgroundConnection;
	public final String mConfigParameterDataFilePath;
	public final String mConfigParameterVersionFilePath;
	public final String mDstAutoRepEnableFilePath;
	public final String mGoogleAnalyticsTrackingId;
	public final boolean mOutputSdcardConnectionLog;
	public final boolean mEnableAWSFirehose;
	public final String mWatchDataOutputDirName;
	public final boolean mSaveReceivedWatchData;
	public final File mEgmFile;
	public final boolean mEnableSaveLatLngOnCorrectAltimeter;
	public final boolean mRestrictMultiConnection;
	public final String mWatchReplaceSrcModel;
	public final String mWatchReplaceDstModel;
	public final String[] mSynchronousBuzzerTimerSounds;
	public final String[] mSynchronousBuzzerAlarmSounds;
	public final String[] mSynchronousBuzzerAutoLapSounds;
	public final String mServerBaseUrl;

	/**
	 * Every final field must be assigned on each path that returns normally, so any failure below
	 * ends in an exception rather than a partly filled object; IOException from a missing asset
	 * and ClassNotFoundException for top_class_name are wrapped in RuntimeException.
	 */
	private CasioLibConfig(Context context, String fileName) {
		Resources res = context.getResources();
		final String packageName = context.getPackageName();
		// Load properties file
		Properties prop = new Properties();
		InputStream ins = null;
		try {
			ins = context.getAssets().open(fileName);
			prop.load(ins);
			for (String key : prop.stringPropertyNames()) {
				Log.d(Log.Tag.OTHER, "prop key=" + key + ", value=" + prop.getProperty(key));
			}

			mAirDataDirPath = prop.getProperty("airdata_dir_path");

			String useAirDataServerDefault = prop.getProperty("use_airdata_server_default");
			if (TextUtils.isEmpty(useAirDataServerDefault)) {
				mUseAirDataServerDefaultAWS = false;
			} else {
				// Only the exact, case-sensitive value AWS_S3 selects the AWS server; any other
				// non-empty text, such as aws_s3, gives false.
				mUseAirDataServerDefaultAWS = "AWS_S3".equals(useAirDataServerDefault);
			}

			String enableTestAirDataServer = prop.getProperty("enable_test_airdata_server");
			if (TextUtils.isEmpty(enableTestAirDataServer)) {
				mEnableTestAirDataServer = false;
			} else {
				// Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or
				// "1" give false.
				mEnableTestAirDataServer = Boolean.parseBoolean(enableTestAirDataServer);
			}

			String useTestAirDataServerDefault = prop.getProperty("use_test_airdata_server_default");
			if (TextUtils.isEmpty(useTestAirDataServerDefault)) {
				mUseTestAirDataServerDefault = false;
			} else {
				mUseTestAirDataServerDefault = Boolean.parseBoolean(useTestAirDataServerDefault);
			}

			String enableAutoAirDataDownloadDefault = prop.getProperty("enable_auto_airdata_download_default");
			if (TextUtils.isEmpty(enableAutoAirDataDownloadDefault)) {
				// Unlike the other switches, automatic download defaults to on when the key is
				// absent or empty.
				mEnableAutoAirDataDownloadDefault = true;
			} else {
				mEnableAutoAirDataDownloadDefault = Boolean.parseBoolean(enableAutoAirDataDownloadDefault);
			}

			final String forceUpdateAirDataTypes = prop.getProperty("force_update_air_data_types");
			if (forceUpdateAirDataTypes != null) {
				List<AirData.Type> typeList = new ArrayList<AirData.Type>();
				// Entries are not trimmed, so "dstinfo, map" yields DST_INFO while " map" is
				// unknown, logged and dropped; the list is read-only, and empty rather than null
				// when the key is absent.
				for (String str : TextUtils.split(forceUpdateAirDataTypes, ",")) {
					final AirData.Type type = getAidDataTypeFromString(str);
					if (type != null) {
						typeList.add(type);
					}
				}
				mForceUpdateAirDataTypes = Collections.unmodifiableList(typeList);
			} else {
				mForceUpdateAirDataTypes = Collections.emptyList();
			}

			// With the key absent parseBoolean receives null and yields false, the same default
			// the explicit empty checks give.
			mEnableBackgroundConnection = Boolean.parseBoolean(prop.getProperty("enable_background_connection"));

			mConfigParameterVersionFilePath = prop.getProperty("config_parameter_version_file");
			mConfigParameterDataFilePath = prop.getProperty("config_parameter_data_file");
			mDstAutoRepEnableFilePath = prop.getProperty("dst_auto_rep_enable_file");

			final String topClsName = prop.getProperty("top_class_name");
			mTopClass = (Class<? extends Activity>) Class.forName(topClsName);

			// getIdentifier looks the drawable up by name, defaulting to launchericon, and returns
			// 0 when no such resource exists.
			mNotificationSmallIconResId = res.getIdentifier(prop.getProperty("notification_small_icon_res", "launchericon"), "drawable", packageName);
			int defaultColor = -1;
			try {
				// Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so
				// "0xFF8800" gives 16746496; a missing key, bad text or a value above 0x7FFFFFFF
				// such as 0xFF000000 throws, the exception is swallowed, and -1 remains.
				defaultColor = Integer.decode(prop.getProperty("notification_color"));
			} catch (Exception e) {
			}
			mNotificationColor = defaultColor;

			mEnableDeviceNameFilter = TextUtils.split(prop.getProperty("enable_device_names"), ",");

			mPresetSoundFileNames = TextUtils.split(prop.getProperty("preset_sound_file_names"), ",");

			// A missing or non-numeric open_gatt_server_delay throws NumberFormatException, which
			// none of the catches here handle.
			mOpenGattServerDelay = Integer.valueOf(prop.getProperty("open_gatt_server_delay"));

			String applicationResName = prop.getProperty("gatt_name_of_application_res");
			// -1 marks an unset name, while a name that is set but not found gives 0 from
			// getIdentifier.
			mNameOfApplicationResId = TextUtils.isEmpty(applicationResName) ? -1
					: res.getIdentifier(applicationResName, "string", packageName);

			// Set to an empty array whatever the file contains; no key is read for it.
			mUseGattService = new GattServerService.GattService[]{};

			mGoogleAnalyticsTrackingId = prop.getProperty("google_analytics_tracking_id");

			mOutputSdcardConnectionLog = Boolean.parseBoolean(prop.getProperty("output_sdcard_connection_log"));

			String enableAWSFirehoseSrt = prop.getProperty("enable_aws_firehose");
			mEnableAWSFirehose = TextUtils.isEmpty(enableAWSFirehoseSrt) ? false : Boolean
					.parseBoolean(enableAWSFirehoseSrt);

			mWatchDataOutputDirName = prop.getProperty("watch_data_output_dir_name");
			mSaveReceivedWatchData = Boolean.parseBoolean(prop.getProperty("save_received_watch_data"));

			// Privacy setting.
			String privacyVersionStr = prop.getProperty("privacy_setting_version");
			// An absent version counts as -1; a non-numeric one throws NumberFormatException.
			final int privacyVersion = TextUtils.isEmpty(privacyVersionStr) ? -1 : Integer.valueOf(privacyVersionStr);
			final int lastPrivacySettingVersion = CasioLibPrefs.getPrivacySettingVersion(context);
			// Whenever the file's version differs from the stored one, the answered flag is
			// cleared and the new version stored, e.g. stored 2 and file 3 leave answered false
			// and stored 3; equal versions leave both untouched, and this check runs on every
			// load.
			if (lastPrivacySettingVersion != privacyVersion) {
				CasioLibPrefs.setPrivacySettingAnswered(context, false);
				CasioLibPrefs.setPrivacySettingVersion(context, privacyVersion);
			}

			File egmFile = null;
			String egmFilePath = prop.getProperty("egm_file_path", null);
			if (egmFilePath != null) {
				// The path is relative to the app's internal files directory, not to the assets; a
				// missing file leaves mEgmFile null after a warning.
				egmFile = new File(context.getFilesDir(), egmFilePath);
				if (!egmFile.exists()) {
					Log.w(Log.Tag.OTHER, "geoid data not found");
					egmFile = null;
				}
			} else {
				Log.d(Log.Tag.OTHER, "geoid data is not specified");
			}
			mEgmFile = egmFile;
			final String enableSaveLatLng = prop.getProperty("enable_save_latlng_on_correct_altimeter");
			mEnableSaveLatLngOnCorrectAltimeter = !TextUtils.isEmpty(enableSaveLatLng) && Boolean.parseBoolean(enableSaveLatLng);
			final String restrict = prop.getProperty("restrict_multi_connection");
			mRestrictMultiConnection = !TextUtils.isEmpty(restrict) && Boolean.parseBoolean(restrict);

			mWatchReplaceSrcModel = prop.getProperty("watch_replace_src_model", null);
			mWatchReplaceDstModel = prop.getProperty("watch_replace_dst_model", null);

			final String wt = prop.getProperty("synchronous_buzzer_timer_sounds");
			// An absent or empty key gives an empty array rather than null.
			mSynchronousBuzzerTimerSounds = TextUtils.isEmpty(wt) ? new String[]{} : TextUtils.split(wt, ",");
			final String wa = prop.getProperty("synchronous_buzzer_alarm_sounds");
			mSynchronousBuzzerAlarmSounds = TextUtils.isEmpty(wa) ? new String[]{} : TextUtils.split(wa, ",");
			final String ws = prop.getProperty("synchronous_buzzer_auto_lap_sounds");
			mSynchronousBuzzerAutoLapSounds = TextUtils.isEmpty(ws) ? new String[]{} : TextUtils.split(ws, ",");

			// Optional. When set, every server address of the library is reached below it.
			mServerBaseUrl = prop.getProperty("server_base_url");

		} catch (IOException e) {
			Log.w(Log.Tag.OTHER, "catch:", e);
			// Rethrowing unchecked means no config exists without its required values, and callers
			// of load see a RuntimeException.
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			Log.w(Log.Tag.OTHER, "catch:", e);
			throw new RuntimeException(e);
		} finally {
			// Closing runs on success and failure alike; a failed close is ignored because the
			// properties have already been read or the load has already failed.
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public static CasioLibConfig load(Context context) {
		return new CasioLibConfig(context, CONFIG_FILE_NAME);
	}

	/**
	 * With server_base_url set, "https://host/path" becomes "&lt;server_base_url&gt;/host/path", so
	 * the servers the library talks to can be served from one address. Otherwise url is returned
	 * unchanged.
	 */
	public static String serverUrl(String url) {
		final CasioLibConfig config = CasioLib.getInstance().getConfig();
		// A null config or an empty base leaves url unchanged.
		if (config == null || TextUtils.isEmpty(config.mServerBaseUrl)) {
			return url;
		}
		// Everything up to and including the first "://" is replaced by the base and a slash; for
		// a url without "://", indexOf gives -1, so its first two characters are dropped instead.
		return config.mServerBaseUrl + "/" + url.substring(url.indexOf("://") + 3);
	}

	/**
	 * Names are matched exactly and case-sensitively; an unknown name is logged and returns null,
	 * which the constructor skips.
	 */
	private static AirData.Type getAidDataTypeFromString(String str) {
		if ("dstinfo".equals(str)) {
			return AirData.Type.DST_INFO;
		} else if ("watchsoft".equals(str)) {
			return AirData.Type.WATCH_SOFT;
		} else if ("map".equals(str)) {
			return AirData.Type.MAP;
		} else if ("sonyfirm".equals(str)) {
			return AirData.Type.SONY_FIRM;
		} else if ("casiofirm".equals(str)) {
			return AirData.Type.CASIO_FIRM;
		} else if ("sotbwatchsoft".equals(str)) {
			return AirData.Type.SOTB_WATCH_SOFT;
		} else if ("stmwatchsoft".equals(str)) {
			return AirData.Type.STM_WATCH_SOFT;
		} else if ("swimfirm".equals(str)) {
			return AirData.Type.SWIM_FIRM;
		}
		Log.w(Log.Tag.OTHER, "CasioLibConfig.getAidDataTypeFromString() unknown type: " + str);
		return null;
	}
}
