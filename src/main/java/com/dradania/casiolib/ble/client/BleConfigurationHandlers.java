package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.BleConfiguration.ConfigurationHandlerBase;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectType;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import java.util.concurrent.TimeUnit;

public class BleConfigurationHandlers {
	private static final int WAIT_TIME_ON_FINISHED                   = 1500;
	private static final int WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED = 2000;
	private static final int WAIT_TIME_WRITE_IAS_AL                  =  100;
	private static final int WAIT_TIME_AFTER_NOTIFIED_SETTING        =  500;
	/**
	 * Set in the static block below: 25 s gives 25000 ms and 60 s gives 60000 ms.
	 */
	private static final long TIMEOUT_RESPONSE_TIME_AT_OLD;
	private static final long TIMEOUT_RESPONSE_TIME;

	static {
		TimeUnit unit = TimeUnit.SECONDS;
		TIMEOUT_RESPONSE_TIME_AT_OLD = unit.toMillis(25L);
		TIMEOUT_RESPONSE_TIME = unit.toMillis(60L);
	}





	/**
	 * Records the auto connect history and the last adjustment time of the watch
	 * when the given value is 3.
	 */
	public static void updateWatchDataOnConnect(ConfigurationHandlerBase handler, int dstVersion) {
		updateWatchDataOnConnected(handler, dstVersion);
	}

	/**
	 * Returns the watch version of the DST rules.
	 */
	public static int getDstVersion() {
		final CasioLib instance = CasioLib.getInstance();
		return instance.getAirData().getDstInfo().getDstVersion().getWatchVersion();
	}

	/**
	 * Returns the setting application name.
	 * @param context Context
	 */
	public static String getSettingAppName(final Context context) {
		return getSettingAppControlName(context);
	}

	/**
	 * Returns music application name.
	 * @param context Context
	 */
	public static String getMusicAppName(final Context context) {
		return getMusicAppControlName(context);
	}

	/**
	 * Returns the application name configured in the library.
	 * @param context Context
	 */
	private static String getMusicAppControlName(final Context context) {
		// The name comes from the string resource whose id is set in the library configuration.
		return context.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
	}
	/**
	 * Returns the app control name saved in the preferences.
	 * @param context Context
	 */
	private static String getSettingAppControlName(final Context context) {
		// This value comes from the preferences, not from the library configuration that the music
		// app name uses.
		return CasioLibPrefs.getAppControlName(context);
	}

	/**
	 * Returns the response timeout.
	 */
	public static long getResponseTimeout() {
		return TIMEOUT_RESPONSE_TIME;
	}

	/**
	 * Returns the response timeout for old models.
	 */
	public static long getResponseTimeoutAtOld() {
		return TIMEOUT_RESPONSE_TIME_AT_OLD;
	}

	public static void notifyDstRuleUpdated(Context context, int watchVersion) {
		sendDstRuleUpdatedNotification(context, watchVersion);
	}

	private static void sendDstRuleUpdatedNotification(Context context, int watchVersion) {
		Log.d(Log.Tag.BLUETOOTH, "sendDstRuleUpdatedNotification()");
		CasioLibUtil.notifyMessage(context, context.getString(R.string.lib_the_watch_s_time_zone), 3);
		Log.d(Log.Tag.OTHER, "[WDEF] new watch-ver=" + watchVersion);
	}

	private static void updateWatchDataOnConnected(ConfigurationHandlerBase handler, int dstVersion) {
		WatchInfo watchInfo = handler.getConfiguration().getWatchInfo();
		// The history entry's return value is the time stored in the database, so
		// addAutoConnectHistory must run before the insert. Any other value leaves the watch data
		// unchanged.
		if (dstVersion == 3) {
			long addAutoConnectHistory = watchInfo.addAutoConnectHistory();
			handler.getGattClientService().updateWatchInfo(watchInfo);
			CasioLib.getInstance().getDBHelper()
					.insertOrUpdateLastAdjustmentTimeMillisecond(watchInfo, addAutoConnectHistory);
		}
	}

	public static ConfigurationHandlerBase createHandler(DeviceType
			 deviceType, ConnectType connectType, Looper looper, BleConfiguration configuration) {
		// A null device type falls back to the Type A two-key handler, so the switch below never
		// sees null and cannot throw a NullPointerException on it.
		if (deviceType == null) {
			deviceType = DeviceType.GSHOCK_TYPE_A_2KEY;
		}
		Log.d(Log.Tag.BLUETOOTH, "Configuration DeviceType=" + deviceType + ", ConnectType=" + connectType);

		switch (deviceType) {
		case GSHOCK_TYPE_A_2KEY:
		case GSHOCK_TYPE_A_3KEY:
			return new GshockTypeAHandler(looper, configuration);
		case GSHOCK_TYPE_B_2KEY:
		case GSHOCK_TYPE_B_3KEY:
			return new GshockTypeBHandler(looper, configuration);


		case CASIO_STB_1000:
			return new CasioStb1000Handler(looper, configuration);
		case CASIO_EQB_500:
			// Any connect type other than NORMAL, null included, gets the find-me handler, which
			// EQB_500, EQB_510 and ECB_500 all share.
			if (connectType == ConnectType.NORMAL) {
				return new CasioEqb500Handler(looper, configuration);
			} else {
				return new CasioEqb500FindMeHandler(looper, configuration);
			}
		case CASIO_EQB_510:
			if (connectType == ConnectType.NORMAL) {
				return new CasioEqb510Handler(looper, configuration);
			} else {
				return new CasioEqb500FindMeHandler(looper, configuration);
			}
		case CASIO_ECB_500:
			if (connectType == ConnectType.NORMAL) {
				return new CasioEcb500Handler(looper, configuration);
			} else {
				return new CasioEqb500FindMeHandler(looper, configuration);
			}
		case SHB_100:
		case SHB_200:
		case EQB_600:
		case EQB_700:
			return new CasioShb100Handler(looper, configuration);

		case EQB_501:
			// Only EQB_501 passes false as the third argument; EQB_800, EQB_900 and GST_B100 pass
			// true.
			return new QW5519Handler(looper, configuration, false);
		case EQB_800:
		case EQB_900:
			return new QW5519Handler(looper, configuration, true);
		case GST_B100:
			return new QW5519Handler(looper, configuration, true);


		case GPW_2000:
		case MRG_G2000:
		case OCW_G2000:
			return new QW5501Handler(looper, configuration);


		case MODID_TEST_5501:
			return new ModidTest5501Handler(looper, configuration);




		case MRG_B1000:
		case LIW_B1000:
		case OCW_S4000:
		case MTG_B1000:
		case OCW_T3000:
		case OCW_T4000:
		case OCW_T6000:
		case OCW_T4000A:
		case OCW_T4000B:
		case OCW_T4000C:
		case GR_B300:
		case MRG_B2100:
		case GMC_B2100:
		case OCW_SG1000:
		case MTG_B4000:
			return new QW5526Handler(looper, configuration);


		case GBA_800:
		case BSA_B100:
		case GBD_800:
		case GMA_B800:
		case GMD_B800:
			return new QW5554Handler(looper, configuration);





		case GPR_B1000:
			return new QW3452Handler(looper, configuration);





		case GMW_B5000:
		case GW_B5600:
		case MRG_B5000:
		case GMW_B5000_SHARP:
		case GW_B5600_SHARP:
		case MRG_B5000_SHARP:
		case TRN_50:
		case GCW_B5000:
		case GR_B100:
		case ECB_800:
		case ECB_900:
		case ECB_950:
		case GST_B200:
		case GST_B300:
		case PRJ_BW002:
			return new QW3459_5536Handler(looper, configuration);


		// All five labels fall through to the single return below and share QW5594Handler.
		case GMC_B100:
		case GG_B100:
		case GG_B100X:
		case PRT_B50:
		case GR_B200:




			return new QW5594Handler(looper, configuration);


		case GWR_B1000:
		case OCW_T200:
			return new QW5588Handler(looper, configuration);



		case OCW_S5000:
		case OCW_B1200:
		case OCW_S6000:
		case OCW_T5000:
		case OCW_S7000:
			return new QW5603Handler(looper, configuration);


		case EQB_1000:
		case EQB_1100:
		case EQB_1200:
		case EQB_2000:
			return new QW5604Handler(looper, configuration);


		// This group maps to the same QW5603Handler as the OCW_S5000 group above.
		case OCW_B1300:
		case OCW_B1400:
		case OCW_S400:
			return new QW5603Handler(looper, configuration);


		case GBD_H1000:
		case GSR_H1000:
		case GBD_100:
		case GBX_100:
		case GBD_200:
		case GBD_H2000:
		case DW_H5600:
		case GM_H5600:
		case GPR_H1000:
		case GBD_300:
		case GBX_H5600:
		case GDG_B100:

			return new QW3475Handler(looper, configuration);


		case ECB_10:
		case ECB_20:
		case ECB_30:
		case ECB_40:
			return new QW5618Handler(looper, configuration);


		case GWF_A1000:
		case OCW_P2000:
		case MRG_B2000:
		case MTG_B2000:
		case MRG_BF1000:
			return new QW5623_5624Handler(looper, configuration);


		case PRT_B70:
			return new QW5602Handler(looper, configuration);


		// These labels have no return of their own and fall through to PRJ_B001, so the whole
		// group gets QW5657Handler; a return placed between them would split the group.
		case GST_B400:
		case GST_B500:
		case ECB_S100:


		case MSG_B100:
		case GA_B2100:
		case ECB_2000:
		case ECB_2300:
		case GM_B2100:
		case ECB_2200:
		case GST_B600:
		case GBM_2100:


		case PRJ_B001:
			return new QW5657Handler(looper, configuration);


		case GBA_900:
		case GBA_950:
			return new QW5641Handler(looper, configuration);


		case MTG_B3000:
		case OCW_5700:
		case MTG_B3100:
		case OCW_5800:
		case GST_B1000:
		case EQB_1300:
			return new QW5672Handler(looper, configuration);

		case DW_B5600:
		case GA_B001:
		case G_B001:
		case ECB_S10:
			return new QW3509Handler(looper, configuration);

	    case GWG_B1000:
	    case PRW_B1000:
			return new QW5713Handler(looper, configuration);


		  case GD_B500:
		  case ABL_100WE:
		  case GMD_B300:
		  case WS_B1000:
		  case F_B100W:
		  return new QW3552Handler(looper, configuration);

		  case GA_B010:
			return new QW5736Handler(looper, configuration);

		  case GMW_BZ5000:
		  case GW_BX5600:
			return new QW3575Handler(looper, configuration);

		  case GWR_B3000:
		  case OCW_P3000:
		  case GST_W1000:
			return new QW5756Handler(looper, configuration);
		  case DW_GH5600:
			return new QW3590Handler(looper, configuration);
		  case GWF_300:
		      return new QW3599Handler(looper, configuration);
		// Every DeviceType constant without a case here throws at connect time, so a new model
		// must be given a label above.
		default:
			throw new UnsupportedOperationException(
					"Unsupported device type:" + deviceType);
		}
	}

	@SuppressLint("HandlerLeak")
	public static final class GshockTypeAHandler extends ConfigurationHandlerBase {
		private static final GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
				GattUuid.CASIO_CURRENT_TIME_SERVICE,
				GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
				GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
				GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
				GattUuid.IMMEDIATE_ALERT_SERVICE,
				GattUuid.LINK_LOSS_SERVICE,
				};

		public GshockTypeAHandler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}

		@Override
		public GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		public void onHandleMessage(int what, Object obj) {
			final BleConfiguration configuration = getConfiguration();
			switch (what) {
			case 2:
				configuration.requestWriteLlsAlertLevel();
				break;

			case 13:
				configuration.requestWriteCvssANotComSetNotCcc(true);
				break;

			case 9:
				configuration.requestWriteCpassRcpCcc(true);
				break;

			case 8:
				configuration.requestWriteCansAncpCcc(true);
				break;

			case 200:
				// The sleep blocks this handler's looper thread for 1500 ms, so other queued
				// messages wait until it ends.
				SystemClock.sleep(WAIT_TIME_ON_FINISHED);
				finishWriteNotifiedSetting();
				configuration.notifyOnFinishIfNeeded();
				break;

			case 14:
				finishWriteSetting();
				configuration.notifyOnFinishIfNeeded();

				//At app WaitAllResponse
				if (!isFinishedNotifiedSetting()) {
					setNoResponseFailedMessage(getResponseTimeoutAtOld());
				}
				break;
			case 10:
				configuration.requestWriteCvssANotWReqNotCcc(true);
				break;
			case 7:
				configuration.requestWriteCiasAlCcc(true);
				break;
			}
		}
	}


	public static final class GshockTypeBHandler extends ConfigurationHandlerBase {
		private static final int WAIT_TIME_ON_READ_CWFS_DF = 4000;

		private static final GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
				GattUuid.CASIO_CURRENT_TIME_SERVICE,
				GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
				GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
				GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
				GattUuid.CASIO_WATCH_FEATURES_SERVICE,
				GattUuid.IMMEDIATE_ALERT_SERVICE,
				GattUuid.LINK_LOSS_SERVICE,
				GattUuid.MORE_ALERT_NOTIFICATION_SERVICE };

		private final String				mAppName;
		/**
		 * Chooses what happens after the CDKC write completes (message 21): true leads to the IAS
		 * alert write, false to a delayed read of the DF value.
		 */
		private boolean					mFirstWriteCwfsCdkc;

		public GshockTypeBHandler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);

			// The music app name is read once here and then reused for every CDKC write.
			// getGattClientService() is passed as the Context.
			mAppName = getMusicAppName(getGattClientService());
		}


		@Override
		public GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		public void onHandleMessage(int what, Object obj) {
			final BleConfiguration configuration = getConfiguration();
			switch (what) {
			case 6:				configuration.requestWriteLlsAlertLevel();				break;
			case 2:
				// The 2000 ms wait applies only when isWaitOnFirstWrite() is true; otherwise the
				// SBLE read starts at once.
				if (isWaitOnFirstWrite()) {
					SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
				}
				configuration.requestReadCwfsSBLE();
				break;

			case 4:
				SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
				configuration.requestWriteCvssANotComSetNotCcc(true);
				break;

			case 9:	configuration.requestWriteCpassRcpCcc(true);	break;
			case 8:	configuration.requestWriteCansAncpCcc(true);	break;
			case 7:	configuration.requestWriteCiasAlCcc(true);	break;
			case 10:	configuration.requestWriteCvssANotWReqNotCcc(true);	break;

			case 14:
				//At app WaitAllResponse
				finishWriteSetting();
				configuration.notifyOnFinishIfNeeded();

				if (!isFinishedNotifiedSetting()) {
					setNoResponseFailedMessage(getResponseTimeout());
				}
				break;

			case 200:
				SystemClock.sleep(WAIT_TIME_AFTER_NOTIFIED_SETTING);
				// The flag must be cleared before the write is requested, because message 21 reads
				// it when the write completes.
				mFirstWriteCwfsCdkc = false;
				configuration.requestWriteCwfsCdkc(mAppName);
				break;

			case 21:

				if (mFirstWriteCwfsCdkc) {
					SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
					configuration.requestWriteIasAl();
				} else {
					// Waits 4000 ms on the looper thread before reading the DF value.
					SystemClock.sleep(WAIT_TIME_ON_READ_CWFS_DF);
					configuration.requestReadCwfsDf();
				}
				break;

			case 13:
				// The flag must be set before the write is requested, so that message 21 goes on
				// to the IAS alert write.
				mFirstWriteCwfsCdkc = true;
				configuration.requestWriteCwfsCdkc(mAppName);
				break;

			case 5: {
				// When obj is missing or is not a byte array, the SBLE update and write are
				// skipped and the sequence goes straight to the link loss alert level.
				byte[] data = (obj instanceof byte[] ? (byte[])obj : null);

				if (data == null) {
					configuration.requestWriteLlsAlertLevel();
				} else {
					// The local SBLE value is updated before the same bytes are written to the
					// watch.
					configuration.updateCwfsSBLE(data);
					configuration.requestWriteCwfsSBLE(data);
				}
				break;
				}
			//READ Cwfs Df data
			case 30: {
				// data is null when obj is not a byte array, and that null is passed unchanged to
				// checkAndUpdateCwfsDf.
				final byte[] data = (obj instanceof byte[] ? (byte[]) obj : null);
				if (configuration.checkAndUpdateCwfsDf(data)) {
					configuration.requestWriteCwfsDf(data);
				} else {
					// When the check returns false, no DF write is sent and the notified setting
					// ends here, just as it does after a DF write (message 31).
					finishWriteNotifiedSetting();
					configuration.notifyOnFinishIfNeeded();
				}
				break;
			}
			case 31: {
				finishWriteNotifiedSetting();
				configuration.notifyOnFinishIfNeeded();
				break;
			}

			}
		}

	}

	public static final class CasioStb1000Handler extends ConfigurationHandlerBase {
		private static final GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
				GattUuid.CASIO_CURRENT_TIME_SERVICE,
				GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
				GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
				GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
				GattUuid.CASIO_WATCH_FEATURES_SERVICE,
				GattUuid.IMMEDIATE_ALERT_SERVICE,
				GattUuid.LINK_LOSS_SERVICE,
				GattUuid.MORE_ALERT_NOTIFICATION_SERVICE };

		public CasioStb1000Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}


		@Override
		public GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		@Override
		public void onHandleMessage(int what, Object obj) {
			final BleConfiguration configuration = getConfiguration();

			switch (what) {
			case 6:
				configuration.requestWriteLlsAlertLevel();
				break;

			// Unlike Type B, this handler never adds the first-write wait before the SBLE read.
			case 2:
				configuration.requestReadCwfsSBLE();
				break;

			case 4:
				SystemClock.sleep(100);
				configuration.requestWriteCvssANotComSetNotCcc(true);
				break;

			case 8:
				configuration.requestWriteCpassRcpCcc(true);
				break;

			case 22:
				configuration.requestWriteCiasAlCcc(true);
				break;

			case 14:
				finishWriteSetting();

				//At app WaitAllResponse
				if (!isFinishedNotifiedSetting()) {
					setNoResponseFailedMessage(getResponseTimeout());
				}
				configuration.notifyOnFinishIfNeeded();
				break;

			case 21:
				configuration.requestWriteCwfsCdkcCcc(true);
				break;

			case 7: {
				// Unlike Type B, the app name is read from the preferences each time this message
				// arrives, so it picks up later changes.
				configuration.requestWriteCwfsCdkc(getSettingAppName(getGattClientService()));
				break;
				}

			case 13:
				SystemClock.sleep(100);
				configuration.requestWriteIasAl();
				break;


			case 10:
				configuration.requestWriteCvssANotWReqNotCcc(true);
				break;

			case 5:
				byte[] data = (obj instanceof byte[] ? (byte[])obj : null);

				if (data == null) {
					configuration.requestWriteLlsAlertLevel();
				} else {
					configuration.updateCwfsSBLE(data);
					configuration.requestWriteCwfsSBLE(data);
				}
				break;

			case 31: {
				finishWriteNotifiedSetting();
				configuration.notifyOnFinishIfNeeded();
				break;
			}

			// Same DF check as message 30 in the Type B handler: a false result ends the notified
			// setting without a write.
			case 30:
				final byte[] dataCwfsDf = (obj instanceof byte[] ? (byte[]) obj : null);
				if (configuration.checkAndUpdateCwfsDf(dataCwfsDf)) {
					configuration.requestWriteCwfsDf(dataCwfsDf);
				} else {
					finishWriteNotifiedSetting();
					configuration.notifyOnFinishIfNeeded();
				}
				break;

			// Starts the DF read with no delay, while Type B waits 4000 ms first.
			case 206:
				configuration.requestReadCwfsDf();
				break;
			}
		}

	}


}
