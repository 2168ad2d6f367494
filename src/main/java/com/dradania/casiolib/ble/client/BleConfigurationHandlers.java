/*
 * Builds and runs the per-model configuration sequences that a watch connection goes through once
 * it is connected over BLE. createHandler maps a DeviceType, and for three models also the
 * ConnectType, to one ConfigurationHandlerBase subclass. Each handler's onHandleMessage receives
 * an integer code and an optional payload, then issues the next BleConfiguration request, posts
 * another code to itself, or finishes the write half, the notified half or both. Most newer models
 * share UseAllFeaturesModelHandlerBase, which forwards every code to a swappable IHandlerTask: a
 * first-half task chosen by whether the watch is registered, then a second-half task chosen from
 * the kinds-of-connection value read from the watch. Fields such as mKindsOfConnection, the stored
 * analytics info and the watch-condition bytes are written by early steps and read by later ones,
 * so each sequence depends on its codes arriving in the order its steps assume.
 */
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
import com.dradania.casiolib.ble.common.BleConstants;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import java.util.Arrays;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.location.LocationAndHeightServer;

/**
 * Container for the shared timing constants, the static helpers the handlers call, the
 * createHandler factory and every per-model handler and task class; all of its own members are
 * static and nothing here creates an instance of it.
 */
public class BleConfigurationHandlers {

	/**
	 * Milliseconds GshockTypeAHandler blocks its looper thread on code 200 before marking the
	 * notified half finished; any code queued meanwhile waits the same 1.5 s.
	 */
	private static final int WAIT_TIME_ON_FINISHED                   = 1500;

	/**
	 * Milliseconds GshockTypeBHandler sleeps on code 2 when isWaitOnFirstWrite() is true, before
	 * its first read; the other handlers write the same 2000 as a literal, so changing this
	 * constant affects only that handler.
	 */
	private static final int WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED = 2000;

	/**
	 * Milliseconds slept in GshockTypeBHandler before the CVSS CCC write on code 4 and before the
	 * IAS AL write in the first-write branch of code 21; other handlers repeat 100 as a literal.
	 */
	private static final int WAIT_TIME_WRITE_IAS_AL                  =  100;

	/**
	 * Milliseconds GshockTypeBHandler sleeps on code 200 before clearing mFirstWriteCwfsCdkc and
	 * issuing its second CDKC write.
	 */
	private static final int WAIT_TIME_AFTER_NOTIFIED_SETTING        =  500;

	/**
	 * Response timeout passed to setNoResponseFailedMessage by GshockTypeAHandler only; assigned
	 * once in the static initializer below.
	 */
	private static final long TIMEOUT_RESPONSE_TIME_AT_OLD;

	/**
	 * Response timeout used by every other handler that arms setNoResponseFailedMessage; assigned
	 * once in the static initializer below.
	 */
	private static final long TIMEOUT_RESPONSE_TIME;

	static {
		// Converting from seconds gives 25 s as 25 000 ms and 60 s as 60 000 ms, the values the
		// two getters return.
		TimeUnit unit = TimeUnit.SECONDS;
		TIMEOUT_RESPONSE_TIME_AT_OLD = unit.toMillis(25L);
		TIMEOUT_RESPONSE_TIME = unit.toMillis(60L);
	}

	/**
	 * Records the auto connect history and the last adjustment time of the watch
	 * when the given value is 3.
	 */
	public static void updateWatchDataOnConnect(ConfigurationHandlerBase handler, int dstVersion) {
		// Every caller passes its mKindsOfConnection as the second argument, so history and
		// adjustment time are recorded only for a kinds-of-connection value of 3; any other value,
		// including the initial -1, writes nothing.
		updateWatchDataOnConnected(handler, dstVersion);
	}

	/**
	 * Returns the watch version of the DST rules.
	 */
	public static int getDstVersion() {
		// Reads the library singleton's DST rule version on each call; the handlers that compare
		// versions call it once in their constructor and keep the result, so a change during a
		// connection is seen only by the next handler built.
		final CasioLib instance = CasioLib.getInstance();
		// The getter chain has no null checks; if any link returned null the calling constructor
		// would fail with a NullPointerException.
		return instance.getAirData().getDstInfo().getDstVersion().getWatchVersion();
	}

	/**
	 * Returns the setting application name.
	 * @param context Context
	 */
	public static String getSettingAppName(final Context context) {
		// Public wrapper so nested handlers reach the preference-backed name through one entry
		// point; CasioStb1000Handler calls it on each CDKC write, so the current preference value
		// is what gets written.
		return getSettingAppControlName(context);
	}

	/**
	 * Returns music application name.
	 * @param context Context
	 */
	public static String getMusicAppName(final Context context) {
		// Public wrapper over the config-backed name; GshockTypeBHandler calls it once in its
		// constructor and reuses the result for both of its CDKC writes.
		return getMusicAppControlName(context);
	}

	/**
	 * Returns the application name configured in the library.
	 * @param context Context
	 */
	private static String getMusicAppControlName(final Context context) {
		// Resolves the string resource id held in the library config through the given context;
		// Context.getString throws Resources.NotFoundException if the id does not name a string.
		return context.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
	}

	/**
	 * Returns the app control name saved in the preferences.
	 * @param context Context
	 */
	private static String getSettingAppControlName(final Context context) {
		// Read directly from CasioLibPrefs on every call, with no caching in this class.
		return CasioLibPrefs.getAppControlName(context);
	}

	/**
	 * Returns the response timeout.
	 */
	public static long getResponseTimeout() {
		// 60 000 ms, the value most handlers pass to setNoResponseFailedMessage after
		// finishWriteSetting when the notified half has not finished yet.
		return TIMEOUT_RESPONSE_TIME;
	}

	/**
	 * Returns the response timeout for old models.
	 */
	public static long getResponseTimeoutAtOld() {
		// 25 000 ms; GshockTypeAHandler is the only caller of this shorter timeout.
		return TIMEOUT_RESPONSE_TIME_AT_OLD;
	}

	/**
	 * Called by the DST-aware handlers on code 38, and only after that handler has itself written
	 * the app's DST version (its flag set on 100 or 101); it just forwards to the private sender.
	 */
	public static void notifyDstRuleUpdated(Context context, int watchVersion) {
		sendDstRuleUpdatedNotification(context, watchVersion);
	}

	/**
	 * Posts the time-zone notification and logs the version; the version number reaches only the
	 * log, not the notification text, and the third argument to notifyMessage is passed through
	 * unchanged.
	 */
	private static void sendDstRuleUpdatedNotification(Context context, int watchVersion) {
		Log.d(Log.Tag.BLUETOOTH, "sendDstRuleUpdatedNotification()");
		CasioLibUtil.notifyMessage(context, context.getString(R.string.lib_the_watch_s_time_zone), 3);
		Log.d(Log.Tag.OTHER, "[WDEF] new watch-ver=" + watchVersion);
	}

	/**
	 * Shared body of updateWatchDataOnConnect. It adds an auto-connect history entry on the
	 * handler's WatchInfo, pushes the changed WatchInfo to the GATT client service, then stores
	 * the long that addAutoConnectHistory returned as the last adjustment time in the library
	 * database.
	 */
	private static void updateWatchDataOnConnected(ConfigurationHandlerBase handler, int dstVersion) {
		WatchInfo watchInfo = handler.getConfiguration().getWatchInfo();
		// Only 3 triggers the writes; because callers pass the kinds-of-connection value, values
		// such as 0, 4 or 128 leave both WatchInfo and the database untouched.
		if (dstVersion == 3) {
			long addAutoConnectHistory = watchInfo.addAutoConnectHistory();
			handler.getGattClientService().updateWatchInfo(watchInfo);
			CasioLib.getInstance().getDBHelper()
					.insertOrUpdateLastAdjustmentTimeMillisecond(watchInfo, addAutoConnectHistory);
		}
	}

	/**
	 * Factory called once per connection: chooses the handler class by watch model and, for
	 * EQB_500, EQB_510 and ECB_500, by connect type. Unrelated models share one class when their
	 * sequence is the same, and QW5519Handler is further split by its readModuleId flag.
	 */
	public static ConfigurationHandlerBase createHandler(DeviceType
			 deviceType, ConnectType connectType, Looper looper, BleConfiguration configuration) {
		// A null type is replaced by GSHOCK_TYPE_A_2KEY before the switch, so an unknown model
		// still gets GshockTypeAHandler instead of the default branch's exception; the log line
		// below then shows the substituted type.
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
			// Only NORMAL selects the full handler; any other ConnectType, including null, selects
			// CasioEqb500FindMeHandler. EQB_510 and ECB_500 below follow the same rule and share
			// that find-me handler.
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

		// EQB_501 builds QW5519Handler with readModuleId false, so on code 6 it posts 43 with no
		// payload and skips the module-id read; EQB_800, EQB_900 and GST_B100 pass true and do
		// read it.
		case EQB_501:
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


		// Test handler that only reads identification characteristics and then finishes; its steps
		// are in ModidTest5501Handler.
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
			// These fifteen models share QW5526Handler, whose sequence checks the watch condition
			// before the RAM-data and air-data writes.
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
			// OCW_S5000 to OCW_S7000 here and OCW_B1300, OCW_B1400 and OCW_S400 further down all
			// build QW5603Handler; the two groups are listed apart but get the same handler.
			return new QW5603Handler(looper, configuration);


		case EQB_1000:
		case EQB_1100:
		case EQB_1200:
		case EQB_2000:
			return new QW5604Handler(looper, configuration);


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

			// These twelve models use QW3475Handler, the sequence that can issue
			// requestReturnRewriteStepCountData and requestReturnTideDataAppSetting when the
			// air-data setting write sets mUpdateReturnWatchSetting.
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


		// GST_B400 through PRJ_B001 fall through to a single return, so these twelve models share
		// QW5657Handler; the blank lines between the cases do not break the fall-through.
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
		// Any DeviceType without a case above, such as a newly added enum constant, throws here
		// with the type in the message, so a new model needs a case before it can connect.
		default:
			throw new UnsupportedOperationException(
					"Unsupported device type:" + deviceType);
		}
	}

	/**
	 * Handler for the oldest sequence: it issues one characteristic write per incoming code, with
	 * no branching and no state beyond the base class. Codes it does not list are ignored because
	 * the switch has no default.
	 */
	@SuppressLint("HandlerLeak")
	public static final class GshockTypeAHandler extends ConfigurationHandlerBase {

		/**
		 * Returned by getPrimaryServiceUuids; the same static array object is handed to every
		 * caller and every instance.
		 */
		private static final GattUuid[] PRIMARY_SERVICE_UUIDS = new GattUuid[] {
				GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
				GattUuid.CASIO_CURRENT_TIME_SERVICE,
				GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
				GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
				GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
				GattUuid.IMMEDIATE_ALERT_SERVICE,
				GattUuid.LINK_LOSS_SERVICE,
				};

		/**
		 * No fields of its own; the looper and configuration go straight to the base class.
		 */
		public GshockTypeAHandler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}

		@Override
		public GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		/**
		 * Maps each code to one configuration call. Code 14 closes the write half and arms the 25
		 * s no-response failure unless the notified half already finished; code 200 closes the
		 * notified half after a 1.5 s pause.
		 */
		@Override
		public void onHandleMessage(int what, Object obj) {
			final BleConfiguration configuration = getConfiguration();
			switch (what) {
			// Code 2 starts this sequence with the LLS alert level write, without the optional
			// first-write wait the later handlers apply.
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

			// Sleeping inside message handling blocks the looper for WAIT_TIME_ON_FINISHED, so any
			// code that arrives meanwhile is handled only after the notified half is marked
			// finished.
			case 200:
				SystemClock.sleep(WAIT_TIME_ON_FINISHED);
				finishWriteNotifiedSetting();
				// Both 14 and 200 call notifyOnFinishIfNeeded right after marking their own half
				// finished, so the check runs once after each half whichever completes first.
				configuration.notifyOnFinishIfNeeded();
				break;

			case 14:
				// Marks the write half done, runs the finish check, and only then, if the notified
				// half is still pending, arms the failure timer.
				finishWriteSetting();
				configuration.notifyOnFinishIfNeeded();

				//At app WaitAllResponse
				if (!isFinishedNotifiedSetting()) {
					// Uses the 25 000 ms old-model timeout; every other handler that arms this
					// timer passes 60 000 ms.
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

	/**
	 * Sequence with an SBLE read-update-write step, two CDKC writes of the configured app name and
	 * a DF read-check-write step; mFirstWriteCwfsCdkc records which CDKC write was issued last so
	 * that code 21 can choose the next step.
	 */
	public static final class GshockTypeBHandler extends ConfigurationHandlerBase {

		/**
		 * 4 s pause before reading CWFS DF on code 21 after the second CDKC write; like the other
		 * sleeps it blocks the looper.
		 */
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

		/**
		 * Resolved once in the constructor from the library config and written by both CDKC
		 * writes; a config change during the connection is not picked up.
		 */
		private final String				mAppName;

		/**
		 * true after code 13 issues the first CDKC write, false after code 200 issues the second;
		 * code 21 reads it. It defaults to false, so a 21 before either write takes the DF-read
		 * branch.
		 */
		private boolean					mFirstWriteCwfsCdkc;

		public GshockTypeBHandler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);

			// The GATT client service serves as the Context for the resource lookup.
			mAppName = getMusicAppName(getGattClientService());
		}

		@Override
		public GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}

		/**
		 * Codes 13 and 200 both write CDKC with mAppName but set mFirstWriteCwfsCdkc differently,
		 * and code 21 branches on that flag. Codes not listed are ignored.
		 */
		@Override
		public void onHandleMessage(int what, Object obj) {
			final BleConfiguration configuration = getConfiguration();
			switch (what) {
			case 6:				configuration.requestWriteLlsAlertLevel();				break;
			case 2:
				// When isWaitOnFirstWrite() is true the looper is held for 2 s before the SBLE
				// read.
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

			// Unlike GshockTypeAHandler, the 60 s timeout is used; the timer is armed only if the
			// notified half has not finished yet.
			case 14:
				//At app WaitAllResponse
				finishWriteSetting();
				configuration.notifyOnFinishIfNeeded();

				if (!isFinishedNotifiedSetting()) {
					setNoResponseFailedMessage(getResponseTimeout());
				}
				break;

			// Waits 500 ms, marks the coming CDKC write as the second one, then writes; clearing
			// the flag before the write means any 21 handled afterwards takes the DF branch.
			case 200:
				SystemClock.sleep(WAIT_TIME_AFTER_NOTIFIED_SETTING);
				mFirstWriteCwfsCdkc = false;
				configuration.requestWriteCwfsCdkc(mAppName);
				break;

			case 21:

				// Trace: after 13 set the flag true, this 21 sleeps 100 ms and writes IAS AL;
				// after 200 set it false, it sleeps 4000 ms and reads DF.
				if (mFirstWriteCwfsCdkc) {
					SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
					configuration.requestWriteIasAl();
				} else {
					SystemClock.sleep(WAIT_TIME_ON_READ_CWFS_DF);
					configuration.requestReadCwfsDf();
				}
				break;

			case 13:
				mFirstWriteCwfsCdkc = true;
				configuration.requestWriteCwfsCdkc(mAppName);
				break;

			// A payload that is not a byte[] falls back to the LLS alert level write instead of
			// the SBLE step; with data, the configuration's SBLE state is updated from the same
			// array before that array is written back.
			case 5: {
				byte[] data = (obj instanceof byte[] ? (byte[])obj : null);

				if (data == null) {
					configuration.requestWriteLlsAlertLevel();
				} else {
					configuration.updateCwfsSBLE(data);
					configuration.requestWriteCwfsSBLE(data);
				}
				break;
				}
			//READ Cwfs Df data
			case 30: {
				final byte[] data = (obj instanceof byte[] ? (byte[]) obj : null);
				if (configuration.checkAndUpdateCwfsDf(data)) {
					configuration.requestWriteCwfsDf(data);
				} else {
					finishWriteNotifiedSetting();
					configuration.notifyOnFinishIfNeeded();
				}
				break;
			}
			// Closes the notified half directly, with the same two calls as the false branch of
			// code 30.
			case 31: {
				finishWriteNotifiedSetting();
				configuration.notifyOnFinishIfNeeded();
				break;
			}

			}
		}
    }

	/**
	 * Same shape as GshockTypeBHandler with other code assignments: 21 enables the CDKC CCC, 7
	 * writes CDKC with the name from preferences, 22 enables the CIAS AL CCC and 206 reads DF. It
	 * keeps no fields, so each CDKC write resolves the name again.
	 */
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

		/**
		 * Unlike GshockTypeBHandler, code 2 reads SBLE without the first-write wait, and code 14
		 * arms the 60 s timer before notifyOnFinishIfNeeded rather than after it.
		 */
		@Override
		public void onHandleMessage(int what, Object obj) {
			final BleConfiguration configuration = getConfiguration();

			switch (what) {
			case 6:
				configuration.requestWriteLlsAlertLevel();
				break;

			case 2:
				configuration.requestReadCwfsSBLE();
				break;

			case 4:
				// Literal 100 ms pause, the same value as WAIT_TIME_WRITE_IAS_AL, before the CVSS
				// ComSetNot CCC write.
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
				// getSettingAppName reads CasioLibPrefs on every call, so the name written is
				// whatever preferences hold at this step.
				configuration.requestWriteCwfsCdkc(getSettingAppName(getGattClientService()));
				break;
				}

			case 13:
				// Another 100 ms pause, here before the IAS AL write.
				SystemClock.sleep(100);
				configuration.requestWriteIasAl();
				break;


			case 10:
				configuration.requestWriteCvssANotWReqNotCcc(true);
				break;

			// Same fallback as GshockTypeBHandler: no byte[] payload gives the LLS alert level
			// write; otherwise the SBLE state is updated and the same array is written.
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

			// DF read-check-write: checkAndUpdateCwfsDf decides whether the array is written or
			// the notified half is closed at once; non-byte[] payloads reach the check as null.
			case 30:
				final byte[] dataCwfsDf = (obj instanceof byte[] ? (byte[]) obj : null);
				if (configuration.checkAndUpdateCwfsDf(dataCwfsDf)) {
					configuration.requestWriteCwfsDf(dataCwfsDf);
				} else {
					finishWriteNotifiedSetting();
					configuration.notifyOnFinishIfNeeded();
				}
				break;

			// 206 only issues the DF read; case 30 is where this handler treats DF data.
			case 206:
				configuration.requestReadCwfsDf();
				break;
			}
		}
    }

    /**
     * ConfigurationHandlerのタスク処理用インターフェイス
     */
    public static interface IHandlerTask {

        /**
         * Receives the same code and payload the owning handler got; every implementation in this
         * class is an inner class, so it reads and changes its outer handler's fields and posts
         * follow-up codes through that handler.
         */
        void onHandleMessage(int what, Object object);
    }

    /**
     * Handles codes 2, 18, 5, 6 and 7 itself and hands every other code to mHandlerTask, which
     * code 18 sets to DefaultHandlerTask or RandomAddressHandlerTask depending on whether the
     * inhibit-service-discovery server reports a limited random address.
     */
    public static final class CasioEqb500Handler extends BleConfiguration.ConfigurationHandlerBase {

        /**
         * Lists only two primary services, fewer than the GshockType handlers above.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
        };

        /**
         * Null until code 18 chooses the task; before that, codes handled by the default branch
         * are dropped.
         */
        private IHandlerTask mHandlerTask = null;

        public CasioEqb500Handler(Looper looper, BleConfiguration config) {
            super(looper, config);
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        public void onHandleMessage(int what, Object object) {
            BleConfiguration config = getConfiguration();
            switch (what) {
                // After the optional 2 s wait, a random device address goes through a BLEF read;
                // otherwise the handler posts 18 to itself and goes straight to choosing the task.
                case 2:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    // isRandomAddress receives the GATT client service as its Context; its answer
                    // alone decides whether the BLEF read happens.
                    if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                        config.requestReadCwfsBLEF();
                        break;
                    }
                    sendEmptyMessage(18);
                    break;
                // Chooses the per-address task before asking for SBLE, so codes the default branch
                // forwards later already find a task. A null inhibit server counts as not limited
                // and selects DefaultHandlerTask.
                case 18:
                    InhibitServiceDiscoveryServer inhibitServiceDiscoveryServer =
                            getConnectWatchClient().getInhibitServiceDiscoveryServer();
                    if ((inhibitServiceDiscoveryServer != null) &&
                            inhibitServiceDiscoveryServer.isLimitedRandomAddress()) {
                        mHandlerTask = new RandomAddressHandlerTask();
                    } else {
                        mHandlerTask = new DefaultHandlerTask();
                    }

                    config.requestReadCwfsSBLE();
                    break;
                // A non-byte[] payload leaves readCwfsSBLE null and falls back to the LLS alert
                // level write; otherwise the SBLE state is updated from the array before the same
                // array is written back.
                case 5:
                    byte[] readCwfsSBLE = null;
                    if (object instanceof byte[]) {
                        readCwfsSBLE = (byte[]) object;
                    }

                    if (readCwfsSBLE == null) {
                        config.requestWriteLlsAlertLevel();
                    } else {
                        //updateCwfsSBLEを先にやる
                        config.updateCwfsSBLE(readCwfsSBLE);
                        config.requestWriteCwfsSBLE(readCwfsSBLE);
                    }
                    break;
                case 6:
                    config.requestWriteLlsAlertLevel();
                    break;
                case 7:
                    // Starts the SBasic read with false passed through unchanged; both tasks
                    // handle code 32 with the check-and-write of the SBasic data.
                    config.requestReadCwfsSBasic(false);
                    break;
                default:
                    // 以降の処理は接続種別ごとのタスクに任せる
                    IHandlerTask handlerTask = mHandlerTask;
                    // Codes not listed above are forwarded only once a task exists; before code 18
                    // they are silently dropped.
                    if (handlerTask != null) {
                        handlerTask.onHandleMessage(what, object);
                    }
                    break;
            }
        }

        /**
         * 限定ランダムアドレスでない場合のタスク
         */
        public class DefaultHandlerTask implements IHandlerTask {

            /**
             * Starts true. Code 201 clears it and writes the CVSS WReqNot CCC with false; after
             * that, 13 writes the CVSS ComSetNot CCC with false instead of enabling the SBLE CCC,
             * and 14 writes CCTS CT instead of finishing. Nothing sets it back to true within one
             * task.
             */
            private boolean mWriteEnableCccInConfig = true;

            /**
             * Private constructor; only the enclosing handler creates this task, on code 18.
             */
            private DefaultHandlerTask() {}

            @Override
            public void onHandleMessage(int what, Object object) {
                BleConfiguration config = getConfiguration();
                switch (what) {
                    // 100 ms pause on the looper before enabling the CVSS ComSetNot CCC.
                    case 4:
                        SystemClock.sleep(100);
                        config.requestWriteCvssANotComSetNotCcc(true);
                        break;
                    // 207 falls into 200, and both close only the notified half; this task never
                    // calls finishAllSettings.
                    case 207: /* FALL THROUGH */
                    case 200:
                        finishWriteNotifiedSetting();
                        config.notifyOnFinishIfNeeded();
                        break;
                    // If checkAndUpdateCwfsSBasic returns true the array is written back;
                    // otherwise the write is skipped and the sequence moves on to the CVSS WReqNot
                    // CCC write, the same call code 33 makes. Non-byte[] payloads reach the check
                    // as null.
                    case 32:
                        byte[] readCwfsSBasic = null;
                        if (object instanceof byte[]) {
                            readCwfsSBasic = (byte[]) object;
                        }

                        if (config.checkAndUpdateCwfsSBasic(readCwfsSBasic)) {
                            config.requestWriteCwfsSBasic(readCwfsSBasic);
                        } else {
                            config.requestWriteCvssANotWReqNotCcc(true);
                        }
                        break;
                    case 33:
                        config.requestWriteCvssANotWReqNotCcc(true);
                        break;
                    case 201:
                        mWriteEnableCccInConfig = false;
                        config.requestWriteCvssANotWReqNotCcc(false);
                        break;
                    // 100 ms pause before the IAS AL write, like the other IAS AL writes in this
                    // class.
                    case 12:
                        SystemClock.sleep(100);
                        config.requestWriteIasAl();
                        break;
                    // With the flag still set this enables the SBLE CCC; after 201 it writes the
                    // CVSS ComSetNot CCC as false instead.
                    case 13:
                        if(mWriteEnableCccInConfig) {
                            config.requestWriteCwfsSBleCcc(true);
                        } else {
                            config.requestWriteCvssANotComSetNotCcc(false);
                        }
                        break;
                    // With the flag set this is the normal end of the write half and arms the 60 s
                    // timer if the notified half is pending; after 201 the write half is not
                    // closed here and CCTS CT is written instead.
                    case 14:
                        if(mWriteEnableCccInConfig) {
                            finishWriteSetting();
                            config.notifyOnFinishIfNeeded();
                            if(!isFinishedNotifiedSetting()) {
                                setNoResponseFailedMessage(getResponseTimeout());
                            }
                        } else {
                            config.requestWriteCctsCt();
                        }
                        break;
                }
            }
        }

        /**
         * 限定ランダムアドレスの場合のタスク
         */
        public class RandomAddressHandlerTask implements IHandlerTask {

            /**
             * Private constructor; created only by the enclosing handler on code 18 when the
             * address is a limited random one.
             */
            private RandomAddressHandlerTask() {}

            /**
             * Shorter sequence: 12 writes CVSS CVSF, 16 and 17 write CCTS LTI and CT, 32 and 33
             * handle SBasic and then enable the SBLE CCC, and 200 or 207 close both halves with
             * finishAllSettings. Only 200 calls requestConnectionPriority first.
             */
            @Override
            public void onHandleMessage(int what, Object object) {
                BleConfiguration config = getConfiguration();
                switch (what) {
                    case 12:
                        config.requestWriteCvssCvsf();
                        break;
                    case 200:
                        config.requestConnectionPriority();
                        finishAllSettings();
                        config.notifyOnFinishIfNeeded();
                        break;
                    case 207:
                        finishAllSettings();
                        config.notifyOnFinishIfNeeded();
                        break;
                    case 16:
                        config.requestWriteCctsLti();
                        break;
                    case 17:
                        config.requestWriteCctsCt();
                        break;
                    // Same check as DefaultHandlerTask, but when no write is needed the next step
                    // is the SBLE CCC, the same call code 33 makes.
                    case 32:
                        byte[] readCwfsSBasicForRandomAddress = null;
                        if (object instanceof byte[]) {
                            readCwfsSBasicForRandomAddress = (byte[]) object;
                        }

                        if (config.checkAndUpdateCwfsSBasic(readCwfsSBasicForRandomAddress)) {
                            config.requestWriteCwfsSBasic(readCwfsSBasicForRandomAddress);
                        } else {
                            config.requestWriteCwfsSBleCcc(true);
                        }
                        break;
                    case 33:
                        config.requestWriteCwfsSBleCcc(true);
                        break;
                }
            }
        }
    }

    /**
     * Find-me variant shared by EQB_500, EQB_510 and ECB_500 for non-NORMAL connect types. It
     * lists only the immediate-alert service, records on 18 whether the address is a limited
     * random one, and uses that on 8 to choose between finishing at once and continuing to the
     * CVSS CCC write.
     */
    public static final class CasioEqb500FindMeHandler extends BleConfiguration.ConfigurationHandlerBase {

        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
        };

        /**
         * Set on code 18 and read on code 8; false until 18 runs, so an 8 before it takes the CVSS
         * branch.
         */
        private boolean mIsRandomAddress = false;

        public CasioEqb500FindMeHandler(Looper looper, BleConfiguration config) {
            super(looper, config);
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        public void onHandleMessage(int what, Object object) {
            BleConfiguration config = getConfiguration();
            switch (what) {
                // Unlike CasioEqb500Handler, no task object is created; the boolean alone carries
                // the random-address decision, and a null server yields false.
                case 18:
                    InhibitServiceDiscoveryServer inhibitServiceDiscoveryServer =
                            getConnectWatchClient().getInhibitServiceDiscoveryServer();
                    mIsRandomAddress = (inhibitServiceDiscoveryServer != null) &&
                            inhibitServiceDiscoveryServer.isLimitedRandomAddress();
                    config.requestWriteCiasAlCcc(true);
                    break;
                // On a limited random address the handler raises connection priority and finishes
                // both halves at once; otherwise it writes the CVSS ComSetNot CCC and leaves
                // finishing to code 14.
                case 8:
                    if (mIsRandomAddress) {
                        config.requestConnectionPriority();
                        finishAllSettings();
                        config.notifyOnFinishIfNeeded();
                    } else {
                        config.requestWriteCvssANotComSetNotCcc(true);
                    }
                    break;
                case 14:
                    finishAllSettings();
                    config.notifyOnFinishIfNeeded();
                    break;
                // Same entry as CasioEqb500Handler: optional 2 s wait, then a BLEF read for random
                // addresses or a self-posted 18 for the rest.
                case 2:

                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }

                    if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                        config.requestReadCwfsBLEF();
                        break;
                    }

                    sendEmptyMessage(18);
                    break;
            }
        }
    }

    /**
     * Sequence with a DST-rule step: it reads the watch's DST state and version information,
     * compares the watch's DST version with the app's, sends DST data only when they differ, and
     * may set a reconnect message at the end. Code 201 and mWriteEnableCccInConfig switch the tail
     * from enabling CCCs to disabling them and writing CCTS CT.
     */
    public static final class CasioEqb510Handler extends BleConfiguration.ConfigurationHandlerBase {

        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
        };

        /**
         * Set only by code 100 and read by code 38, so the DST-updated notification is posted only
         * when 38 follows a version write that 100 issued.
         */
        private boolean mIsUpdatedDstVersion = false;

        /**
         * Starts true and is cleared for good by 201; 13 and 14 branch on it as in
         * CasioEqb500Handler.DefaultHandlerTask.
         */
        private boolean mWriteEnableCccInConfig = true;

        /**
         * The app's DST version, taken once from getDstVersion(); every comparison and version
         * write in this handler uses this snapshot.
         */
        private final int mAppWatchVersion;

        /**
         * Set when a pairing connection finds a version mismatch but DST update on pairing is
         * disabled; read on 200 to decide whether to set the reconnect message.
         */
        private boolean mSendReconnectToUpdateDstRuleNotification = false;

        public CasioEqb510Handler(Looper looper, BleConfiguration config) {
            super(looper, config);
            // Taken after super(), so it holds the library value current when the handler is
            // built.
            mAppWatchVersion = BleConfigurationHandlers.getDstVersion();
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        public void onHandleMessage(int what, Object object) {
            BleConfiguration config = getConfiguration();
            switch (what) {
                // Optional 2 s wait on the first write, then the SBLE read; this handler has no
                // BLEF or random-address branch.
                case 2:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    config.requestReadCwfsSBLE();
                    break;
                // Missing or non-byte[] SBLE data falls back to the LLS alert level write and
                // stops; otherwise the SBLE state is updated before the same array is written.
                case 5:
                    byte[] readCwfsSBLE = null;
                    if (object instanceof byte[]) {
                        readCwfsSBLE = (byte[]) object;
                    }

                    if (readCwfsSBLE == null) {
                        config.requestWriteLlsAlertLevel();
                        break;
                    }

                    //updateCwfsSBLEを先にやる
                    config.updateCwfsSBLE(readCwfsSBLE);
                    config.requestWriteCwfsSBLE(readCwfsSBLE);
                    break;
                case 6:
                    config.requestWriteLlsAlertLevel();
                    break;
                case 4:
                    SystemClock.sleep(100);
                    config.requestWriteCvssANotComSetNotCcc(true);
                    break;
                // While CCC writes are enabled this continues into the DST branch by reading the
                // DST watch state; after 201 it writes the CVSS ComSetNot CCC as false instead.
                case 13:
                    if (mWriteEnableCccInConfig) {
                        config.requestReadCwfsDstWatchState();
                    } else {
                        config.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;
                // A non-byte[] payload is passed on as null; DstWatchStateValuesCreator builds the
                // values to write from the service, the client and that raw state.
                case 34:
                    byte[] valueStateDst = null;
                    if (object instanceof byte[]) {
                        valueStateDst = (byte[]) object;
                    }
                    config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(
                            getGattClientService(), getConnectWatchClient(), valueStateDst));
                    break;
                // Marks that the app's version is being written, so the next 38 posts the
                // DST-updated notification.
                case 100:
                    mIsUpdatedDstVersion = true;
                    config.requestWriteCwfsVersionInformation(mAppWatchVersion);
                    break;
                // Version check. Null data posts 999 and stops. Trace with app version 5: the
                // watch reports 5, so 5 is written back and no DST data is sent; the watch reports
                // 4 on a pairing connection where isEnableUpdateDstOnPairing is false, so the
                // reconnect flag is set and 4 is written back unchanged; the watch reports 4
                // otherwise, so requestSendDstData(false) runs.
                case 37:
                    byte[] valueVersion = null;
                    if (object instanceof byte[]) {
                        valueVersion = (byte[]) object;
                    }

                    if (valueVersion == null) {
                        sendEmptyMessage(999);
                        break;
                    }
                    // DST_VERSION extracts the watch's DST version from the raw
                    // version-information bytes.
                    int watchVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(valueVersion);
                    // 時計とアプリのDSTバージョンが同じならDSTデータは送らない
                    if (watchVersion == mAppWatchVersion) {
                        config.requestWriteCwfsVersionInformation(watchVersion);
                        break;
                    }
                    // Only pairing connections can defer the update; on other connections a
                    // mismatch always sends DST data.
                    if (isPairingConnect()) {
                        if (!CasioLibUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                            // ペアリング時は更新せず、再接続を促す
                            mSendReconnectToUpdateDstRuleNotification = true;
                            config.requestWriteCwfsVersionInformation(watchVersion);
                            break;
                        }
                    }
                    // CasioEcb500Handler passes true at the same step; this handler passes false.
                    config.requestSendDstData(false);
                    break;
                // The notification is posted only when the version written was the app's (flag set
                // on 100); writing the watch's own version back does not post it.
                case 38:
                    if (mIsUpdatedDstVersion) {
                        notifyDstRuleUpdated(getGattClientService(), mAppWatchVersion);
                    }
                    break;
                case 36:
                    // 100 ms pause before the IAS AL write.
                    SystemClock.sleep(100);
                    config.requestWriteIasAl();
                    break;
                case 7:
                    config.requestWriteCvssANotWReqNotCcc(true);
                    break;
                // Switches the remaining steps to the disable path described at
                // mWriteEnableCccInConfig.
                case 201:
                    mWriteEnableCccInConfig = false;
                    config.requestWriteCvssANotWReqNotCcc(false);
                    break;
                // 202 only starts the version read; the version bytes are handled on 37.
                case 202:
                    config.requestReadCwfsVersionInformation();
                    break;
                // Normal end of the write half, arming the 60 s timer if the notified half is
                // pending; after 201 it writes CCTS CT instead.
                case 14:
                    if(mWriteEnableCccInConfig) {
                        finishWriteSetting();
                        config.notifyOnFinishIfNeeded();
                        if(!isFinishedNotifiedSetting()) {
                            setNoResponseFailedMessage(getResponseTimeout());
                        }
                    } else {
                        config.requestWriteCctsCt();
                    }
                    break;
                // notifyOnFinishIfNeeded returns a boolean, and the reconnect message is set only
                // when it returns true and the pairing check deferred the DST update. Trace:
                // pairing, mismatch, update disabled and a true result set the message; the same
                // case with a false result sets nothing.
                case 200:
                    finishWriteNotifiedSetting();
                    boolean isNotifyOnFinishNeeded = config.notifyOnFinishIfNeeded();

                    if (isNotifyOnFinishNeeded && mSendReconnectToUpdateDstRuleNotification) {
                        setConnectedMessage(getGattClientService()
                                .getString(R.string.lib_please_reconnect_the_watch_to_update));
                    }

                    break;
            }
        }
    }

    /**
     * Near copy of CasioEqb510Handler with a different order and builder: 13 reads SALM before 15
     * reads the DST watch state, 34 uses getDstWatchStateValuesOn5427, 7 and 8 enable the CIAS AL
     * and CVSS WReqNot CCCs, DST data is sent with true, and 208 ends as a find-me success.
     */
    public static final class CasioEcb500Handler extends BleConfiguration.ConfigurationHandlerBase {

        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE
        };

        /**
         * Set only on 100 and read on 38, as in CasioEqb510Handler.
         */
        private boolean mIsUpdatedDstVersion = false;

        /**
         * Cleared for good by 201; steers 13 and 14 to the disable path.
         */
        private boolean mWriteEnableCccInConfig = true;

        /**
         * App DST version captured at construction and used for every comparison and version
         * write.
         */
        private final int mAppWatchVersion;

        /**
         * Set when a pairing connection defers the DST update; read on 200 to set the reconnect
         * message.
         */
        private boolean mSendReconnectToUpdateDstRuleNotification = false;

        public CasioEcb500Handler(Looper looper, BleConfiguration config) {
            super(looper, config);
            mAppWatchVersion = BleConfigurationHandlers.getDstVersion();
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        public void onHandleMessage(int what, Object object) {
            BleConfiguration config = getConfiguration();
            switch (what) {
                case 2:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    config.requestReadCwfsSBLE();
                    break;
                case 5:
                    byte[] readCwfsSBLE = null;
                    if (object instanceof byte[]) {
                        readCwfsSBLE = (byte[]) object;
                    }

                    if (readCwfsSBLE == null) {
                        config.requestWriteLlsAlertLevel();
                        break;
                    }

                    //updateCwfsSBLEを先にやる
                    config.updateCwfsSBLE(readCwfsSBLE);
                    config.requestWriteCwfsSBLE(readCwfsSBLE);
                    break;
                case 6:
                    config.requestWriteLlsAlertLevel();
                    break;
                case 4:
                    SystemClock.sleep(100);
                    config.requestWriteCvssANotComSetNotCcc(true);
                    break;
                // With CCC writes enabled the next step is the SALM read, not the DST state read;
                // after 201 it writes the CVSS ComSetNot CCC as false.
                case 13:
                    if (mWriteEnableCccInConfig) {
                        config.requestReadCwfsSALM();
                    } else {
                        config.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;
                // Reads the DST watch state; CasioEqb510Handler issues this read from 13 instead.
                case 15:
                    config.requestReadCwfsDstWatchState();
                    break;
                // Uses the 5427 builder; a non-byte[] payload is passed as null.
                case 34:
                    byte[] valueStateDst = null;
                    if (object instanceof byte[]) {
                        valueStateDst = (byte[]) object;
                    }
                    config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOn5427(
                            getGattClientService(), getConnectWatchClient(), valueStateDst));
                    break;
                case 100:
                    mIsUpdatedDstVersion = true;
                    config.requestWriteCwfsVersionInformation(mAppWatchVersion);
                    break;
                case 38:
                    if (mIsUpdatedDstVersion) {
                        notifyDstRuleUpdated(getGattClientService(), mAppWatchVersion);
                    }
                    break;
                case 36:
                    SystemClock.sleep(100);
                    config.requestWriteIasAl();
                    break;
                case 7:
                    config.requestWriteCiasAlCcc(true);
                    break;
                case 8:
                    config.requestWriteCvssANotWReqNotCcc(true);
                    break;
                // Same version check as CasioEqb510Handler; only the final requestSendDstData
                // argument differs, true here.
                case 37:
                    byte[] valueVersion = null;
                    if (object instanceof byte[]) {
                        valueVersion = (byte[]) object;
                    }

                    if (valueVersion == null) {
                        sendEmptyMessage(999);
                        break;
                    }
                    int watchVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(valueVersion);
                    // 時計とアプリのDSTバージョンが同じならDSTデータは送らない
                    if (watchVersion == mAppWatchVersion) {
                        config.requestWriteCwfsVersionInformation(watchVersion);
                        break;
                    }
                    if (isPairingConnect()) {
                        if (!CasioLibUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                            // ペアリング時は更新せず、再接続を促す
                            mSendReconnectToUpdateDstRuleNotification = true;
                            config.requestWriteCwfsVersionInformation(watchVersion);
                            break;
                        }
                    }
                    config.requestSendDstData(true);
                    break;
                case 201:
                    mWriteEnableCccInConfig = false;
                    config.requestWriteCvssANotWReqNotCcc(false);
                    break;
                case 202:
                    config.requestReadCwfsVersionInformation();
                    break;
                case 14:
                    if(mWriteEnableCccInConfig) {
                        finishWriteSetting();
                        config.notifyOnFinishIfNeeded();
                        if(!isFinishedNotifiedSetting()) {
                            setNoResponseFailedMessage(getResponseTimeout());
                        }
                    } else {
                        config.requestWriteCctsCt();
                    }
                    break;
                case 200:
                    finishWriteNotifiedSetting();
                    boolean isNotifyOnFinishNeeded = config.notifyOnFinishIfNeeded();

                    if (isNotifyOnFinishNeeded && mSendReconnectToUpdateDstRuleNotification) {
                        setConnectedMessage(getGattClientService()
                                .getString(R.string.lib_please_reconnect_the_watch_to_update));
                    }
                    break;
                // Records SUCCESS_FINDME before closing the notified half, so the cause held at
                // finish time is SUCCESS_FINDME.
                case 208:
                    setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                    finishWriteNotifiedSetting();
                    config.notifyOnFinishIfNeeded();
                    break;
            }
        }
    }

    /**
     * Two-stage handler: a first-half task, new or reconnect depending on whether WatchInfo is
     * registered, reads the kinds-of-connection value and identity data, then startSecondHalfTask
     * swaps in a find-me or connect task by that value. onHandleMessage forwards every code to the
     * current task, so one code can mean different steps before and after the swap.
     */
    public static final class CasioShb100Handler extends BleConfiguration.ConfigurationHandlerBase {

        /**
         * Declared volatile; set in the constructor and replaced only in startSecondHalfTask, so
         * onHandleMessage never sees null.
         */
        private volatile IHandlerTask mHandlerTask;

        /**
         * Four services, including TX power, returned by getPrimaryServiceUuids.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[] {
                BleConstants.GattUuid.TX_POWER_SERVICE,
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE};

        /**
         * App DST version captured once at construction, compared on 37 and written on 101.
         */
        private final int mAppWatchVersion;

        /**
         * -1 until a BLEF read on 18 stores the kinds-of-connection value; startSecondHalfTask and
         * the second-half tasks branch on it.
         */
        private int mKindsOfConnection = -1;

        /**
         * Set only by the new-connect task when it writes AI for kinds 0 or 1; the connect task's
         * 303 then transfers analytics with END instead of ABORT.
         */
        private boolean mIsNeedResetGoogleAnalyticsData = false;

        /**
         * Set on 101 and read on 38 to decide whether to post the DST-updated notification.
         */
        private boolean mIsUpdatedDstVersion = false;

        public CasioShb100Handler(
                Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
            // Registered watches start with the reconnect task, which reads AI first; unregistered
            // ones start with the new-connect task, which reads the watch name first.
            if (isRegisteredWatchInfo())
                mHandlerTask = new FirstHalfReconnectHandlerTask();
            else
                mHandlerTask = new FirstHalfNewConnectHandlerTask();
            // The tasks read this value only through getAppWatchVersion on later codes, after the
            // constructor has returned.
            mAppWatchVersion = BleConfigurationHandlers.getDstVersion();
        }

        /**
         * New-connection first half: watch-name read, BLEF read and kinds gating on 18, AI write,
         * and on 26 saving WatchInfo before the second half starts.
         */
        public class FirstHalfNewConnectHandlerTask implements IHandlerTask {

            /**
             * Name read on 23; applied to WatchInfo on 26 only if a String arrived.
             */
            private String mReadWatchName = null;

            private FirstHalfNewConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                BleConfiguration config = getConfiguration();

                switch (aWhat) {
                // Optional 2 s wait, then the watch-name read.
                case 2:
                    if (isWaitOnFirstWrite())
                        SystemClock.sleep(2000);
                    config.requestReadCwfsWn();
                    break;

                // A payload that is not a String posts 999 and returns; otherwise the name is kept
                // and the BLEF read follows.
                case 23: // watch name read
                    if (!(aObj instanceof String)) {
                        sendEmptyMessage(999);
                        return;
                    }
                    mReadWatchName = (String) aObj;
                    config.requestReadCwfsBLEF();
                    break;

                // Stores the kinds value here and in the configuration, then applies two gates:
                // the multi-connection restriction may reject it, and a new connection accepts
                // only 0 or 1. Trace: value 1 sets the analytics reset flag and writes AI; value 3
                // records MISMATCH_KINDS_OF_CONNECTION and posts 999.
                case 18: // BLE features read
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    setKindsOfConnection(RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[])aObj));
                    config.setWfsBlefKindsOfConnection(getKindsOfConnection());

                    if (getConnectingContinueResultForRestrictMultiConnection(getKindsOfConnection())
                            == GattClientService.ConnectingContinueResult.FAILED) {
                        Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + getKindsOfConnection());
                        setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                        sendEmptyMessage(999);
                        return;
                    }
                    if (getKindsOfConnection() == 0
                            || getKindsOfConnection() == 1) {
                        setNeedResetGoogleAnalyticsData(true);
                        config.requestWriteCwfsAi();
                        return;
                    }
                    Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                    setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                    sendEmptyMessage(999);
                    break;

                // Applies the read name, saves WatchInfo unless the device type is part-time link
                // and always connect, then starts the second half chosen by the stored kinds
                // value.
                case 26: // AI written
                    WatchInfo watchInfo = config.getWatchInfo();
                    if (mReadWatchName != null)
                        watchInfo.setName(mReadWatchName);
                    if (!getDeviceType().isPartTimeLinkAndAlwaysConnect())
                        getGattClientService().saveWatchInfo(watchInfo);
                    startSecondHalfTask();
                    break;

                default:
                    break;
                }
            }
        }

        /**
         * Reconnect first half: AI read, AI comparison on 25, BLEF read handled on 18, watch-name
         * write, and 24 to start the second half. A mismatching AI deletes the stored WatchInfo.
         */
        public class FirstHalfReconnectHandlerTask implements IHandlerTask {

            private FirstHalfReconnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                BleConfiguration config = getConfiguration();

                switch (aWhat) {
                // After the optional 2 s wait the reconnect path starts by reading AI rather than
                // the watch name.
                case 2:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    config.requestReadCwfsAi();
                    break;

                // Same gating as the new-connect task except that no 0-or-1 rule applies; any
                // value the restriction allows continues to writing the stored WatchInfo name.
                case 18: // BLE features read
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    setKindsOfConnection(RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[])aObj));
                    config.setWfsBlefKindsOfConnection(getKindsOfConnection());

                    if (getConnectingContinueResultForRestrictMultiConnection(getKindsOfConnection())
                            == GattClientService.ConnectingContinueResult.FAILED) {
                        Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + getKindsOfConnection());
                        setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                        sendEmptyMessage(999);
                        return;
                    }
                    config.requestWriteCwfsWn(config.getWatchInfo().getName());
                    break;

                // true continues to the BLEF read. false disables analytics for this device's
                // connection, deletes the stored WatchInfo, records MISMATCH_AI and posts 999; a
                // non-Boolean payload posts 999 without deleting anything.
                case 25: // AI checked, true if it matches
                    if (!(aObj instanceof Boolean)) {
                        sendEmptyMessage(999);
                        return;
                    }
                    if ((Boolean) aObj) {
                        config.requestReadCwfsBLEF();
                    } else {
                        getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection(getConnectWatchClient().getDevice());
                        config.deleteWatchInfo();
                        setFailureCause(BleConfiguration.FailureCause.MISMATCH_AI);
                        sendEmptyMessage(999);
                    }
                    break;

                // On reconnect the watch-name write is the last first-half step.
                case 24: // watch name written
                    startSecondHalfTask();
                    break;

                default:
                    break;
                }
            }
        }

        /**
         * Find-me second half: 208 and 8 both cancel any queued 999, record SUCCESS_FINDME and
         * finish both halves; every other code is ignored.
         */
        public class SecondHalfFindMeHandlerTask implements IHandlerTask {

            private SecondHalfFindMeHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                BleConfiguration config = getConfiguration();

                switch (aWhat) {
                case 208:
                    // Drops a 999 still waiting in the queue, so it is not handled after success
                    // has been recorded.
                    removeMessages(999);
                    setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                    finishAllSettings();
                    config.notifyOnFinishIfNeeded();
                    break;

                case 8:
                    removeMessages(999);
                    setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                    finishAllSettings();
                    getConfiguration().notifyOnFinishIfNeeded();
                    break;

                default:
                    break;
                }
            }
        }

        /**
         * Connect second half: SBLE update, optional analytics transfer, version and DST steps,
         * the current-time write, and finishing on 200.
         */
        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                BleConfiguration config = getConfiguration();

                switch (aWhat) {
                // Kinds 3 and 4 record SUCCESS_AND_DISCONNECT and skip the 1 s pause; other kinds
                // sleep 1 s first. Only 3 also adds auto-connect history and stores the last
                // adjustment time, the same work updateWatchDataOnConnect does.
                case 200: // current time written
                    if (getKindsOfConnection() == 3
                            || getKindsOfConnection() == 4) {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    if (getKindsOfConnection() == 3) {
                        final WatchInfo watchInfo = config.getWatchInfo();
                        final long lastAdjustTimeMillis = watchInfo.addAutoConnectHistory();
                        getGattClientService().updateWatchInfo(watchInfo);
                        CasioLib.getInstance().getDBHelper().insertOrUpdateLastAdjustmentTimeMillisecond(watchInfo, lastAdjustTimeMillis);
                    }
                    finishAllSettings();
                    config.notifyOnFinishIfNeeded();
                    break;

                // Non-byte[] data posts 999 and returns; otherwise SBLE is updated and the same
                // array written.
                case 5: // SBLE read
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    config.updateCwfsSBLE((byte[])aObj);
                    config.requestWriteCwfsSBLE((byte[])aObj);
                    break;

                // Only posts 303, so the analytics decision runs as its own queued message.
                case 6:
                    sendEmptyMessage(303);
                    break;

                // Trace: a new connection with kinds 0 or 1 set the reset flag, so END with true
                // is requested; kinds 0 or 1 without the flag give ABORT with true; kinds 3 gives
                // ABORT with false; any other kinds, such as 4, skips analytics and reads version
                // information.
                case 303: // transfer Google Analytics data if needed
                    if (isNeedResetGoogleAnalyticsData()) {
                        config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        break;
                    }
                    if (getKindsOfConnection() == 0
                            || getKindsOfConnection() == 1) {
                        config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                    } else if (getKindsOfConnection() == 3) {
                        config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                    } else {
                        config.requestReadCwfsVersionInformation();
                    }
                    break;

                // Continues with the version-information read, the same request 303 makes directly
                // when no analytics transfer is chosen.
                case 102:
                    config.requestReadCwfsVersionInformation();
                    break;

                // Marks the DST update and writes the app's version so the following 38 posts the
                // notification.
                case 101: // DST data written
                    setUpdatedDstVersion(true);
                    config.requestWriteCwfsVersionInformation(getAppWatchVersion());
                    break;

                // Posts the notification only if 101 ran; either way the next step is the DST
                // watch-state read.
                case 38: // version information written
                    if (isUpdatedDstVersion()) {
                        final GattClientService service = getGattClientService();
                        notifyDstRuleUpdated(service, getAppWatchVersion());
                    }
                    config.requestReadCwfsDstWatchState();
                    break;

                // Non-byte[] data posts 999. A version different from the app's, for example watch
                // 4 and app 5, writes DST data with false; an equal version goes straight to the
                // DST watch-state read.
                case 37: // version information read
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    if (RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion((byte[])aObj) != getAppWatchVersion()) {
                        config.requestWriteDstData(false);
                        break;
                    }
                    config.requestReadCwfsDstWatchState();
                    break;

                // Kinds 3 and 4 write the current time without waiting for a response; other kinds
                // wait for it.
                case 36: // DST watch state values written
                    if (getKindsOfConnection() == 3
                            || getKindsOfConnection() == 4) {
                        config.requestWriteCctsCtNoWaitResponse();
                    } else {
                        config.requestWriteCctsCt();
                    }
                    break;

                // A non-byte[] payload is passed to the builder as null.
                case 34: // DST watch state read
                    byte[] dstWatchStateValues = null;
                    if (aObj instanceof byte[]) {
                        dstWatchStateValues = (byte[])aObj;
                    }
                    config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateValues));
                    break;

                default:
                    break;
                }
            }
        }

        private void setNeedResetGoogleAnalyticsData(boolean isNeed) {
            mIsNeedResetGoogleAnalyticsData = isNeed;
        }

        private void setKindsOfConnection(int kindsOfConnection) {
            mKindsOfConnection = kindsOfConnection;
        }

        private void setUpdatedDstVersion(boolean isUpdated) {
            mIsUpdatedDstVersion = isUpdated;
        }

        /**
         * Chooses the second-half task from the kinds value. 2 selects the find-me task and
         * enables the CIAS AL CCC. Any other value selects the connect task; 0 and 1 start with
         * the SBLE read, anything else posts 6 and skips SBLE, so 3 reaches the analytics decision
         * through 6 and 303. The task is replaced before the request, so later codes reach the new
         * task.
         */
        private void startSecondHalfTask() {
            if (getKindsOfConnection() == 2) {
                mHandlerTask = new SecondHalfFindMeHandlerTask();
                getConfiguration().requestWriteCiasAlCcc(true);
                return;
            }

            mHandlerTask = new SecondHalfConnectHandlerTask();

            if (getKindsOfConnection() != 0
                    && getKindsOfConnection() != 1) {
                sendEmptyMessage(6);
                return;
            }
            getConfiguration().requestReadCwfsSBLE();
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        /**
         * Forwards to the current task; this handler has no code handling of its own.
         */
        @Override
        public void onHandleMessage(int aWhat, Object aObj) {
            mHandlerTask.onHandleMessage(aWhat, aObj);
        }

        private int getKindsOfConnection() {
            return mKindsOfConnection;
        }

        private boolean isNeedResetGoogleAnalyticsData() {
            return mIsNeedResetGoogleAnalyticsData;
        }

        private boolean isUpdatedDstVersion() {
            return mIsUpdatedDstVersion;
        }

        private int getAppWatchVersion() {
            return mAppWatchVersion;
        }
    }

    /**
     * UseAllFeaturesModelHandlerBase subclass whose second half follows CasioShb100Handler's
     * connect task plus an optional module-id step; it overrides onReadKindsOfConnection so the
     * air-data setting write is skipped.
     */
    public static final class QW5519Handler extends UseAllFeaturesModelHandlerBase {

        /**
         * App DST version captured at construction; compared on 37 and written on 101.
         */
        private final int mAppWatchVersion;

        /**
         * Fixed per model by createHandler; decides on code 6 whether the module id is read.
         */
        private final boolean mReadModuleId;

        /**
         * Set on 101 and read on 38.
         */
        private boolean mIsUpdatedDstVersion = false;

        public QW5519Handler(Looper looper, BleConfiguration configuration, boolean readModuleId) {
            super(looper, configuration);
            mAppWatchVersion = BleConfigurationHandlers.getDstVersion();
            mReadModuleId = readModuleId;
        }

        /**
         * Second half for this model: SBLE, module id, analytics, DST version and state, current
         * time, and finishing on 200.
         */
        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5519Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration config = getConfiguration();

                switch (aWhat) {
                case 5: // SBLE read
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }
                    config.updateCwfsSBLE((byte[])aObj);
                    config.requestWriteCwfsSBLE((byte[])aObj);
                    break;

                // As in CasioShb100Handler, kinds 3 and 4 record SUCCESS_AND_DISCONNECT with no
                // pause, other kinds pause 1 s, and only 3 records history and adjustment time.
                case 200: // current time written
                    if (mKindsOfConnection == 3
                            || mKindsOfConnection == 4) {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    } else {
                        SystemClock.sleep(1000);
                    }
                    if (mKindsOfConnection == 3) {
                        final WatchInfo watchInfo = config.getWatchInfo();
                        final long lastAdjustTimeMillis = watchInfo.addAutoConnectHistory();
                        getGattClientService().updateWatchInfo(watchInfo);
                        CasioLib.getInstance().getDBHelper().insertOrUpdateLastAdjustmentTimeMillisecond(watchInfo, lastAdjustTimeMillis);
                    }
                    finishAllSettings();
                    config.notifyOnFinishIfNeeded();
                    break;

                // With data, the bytes become a hex module id; a non-empty id that differs from
                // the stored one replaces it, clears the serial and is persisted, and the serial
                // is requested again whenever data arrived. Without data, including the
                // self-posted 43 from 6, that block is skipped. The analytics choice that follows
                // matches CasioShb100Handler's 303.
                case 43: // module ID read, or skipped
                    byte[] value = null;
                    if (aObj instanceof byte[])
                        value = (byte[])aObj;
                    if (value != null) {
                        String moduleId = CasioLibUtil.toHexStringNoSpace(value);

                        WatchInfo watchInfo = config.getWatchInfo();
                        GattClientService service = getGattClientService();
                        if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(moduleId);
                            watchInfo.setSerial(null);
                            service.updateWatchInfo(watchInfo);
                        }
                        config.requestGetSerialAsync();
                    }
                    if (mIsNeedResetGoogleAnalyticsData) {
                        config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        break;
                    }
                    if (mKindsOfConnection == 0
                            || mKindsOfConnection == 1) {
                        config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                    } else {
                        config.requestReadCwfsVersionInformation();
                    }
                    break;

                case 102:
                    config.requestReadCwfsVersionInformation();
                    break;

                case 101: // DST data written
                    setUpdatedDstVersion(true);
                    config.requestWriteCwfsVersionInformation(getAppWatchVersion());
                    break;

                case 38: // version information written
                    if (isUpdatedDstVersion()) {
                        final GattClientService service = getGattClientService();
                        notifyDstRuleUpdated(service, getAppWatchVersion());
                    }
                    config.requestReadCwfsDstWatchState();
                    break;

                // Null version data posts 999 and returns; otherwise a version different from the
                // app's writes DST data and an equal one goes on to the DST state read.
                case 37: // version information read
                    byte[] zoneEntry = null;
                    if (aObj instanceof byte[])
                        zoneEntry = (byte[])aObj;
                    if (zoneEntry == null) {
                        sendEmptyMessage(999);
                        return;
                    }
                    if (RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(zoneEntry) != getAppWatchVersion()) {
                        config.requestWriteDstData(false);
                        break;
                    }
                    config.requestReadCwfsDstWatchState();
                    break;

                // readModuleId true reads the module id; false posts 43 with no payload, which
                // skips the module-id block and goes straight to the analytics choice.
                case 6:
                    if (isReadModuleId()) {
                        config.requestReadCwfsModuleId();
                    } else {
                        sendEmptyMessage(43);
                    }
                    break;

                case 36: // DST watch state values written
                    if (mKindsOfConnection == 3
                            || mKindsOfConnection == 4) {
                        config.requestWriteCctsCtNoWaitResponse();
                    } else {
                        config.requestWriteCctsCt();
                    }
                    break;

                case 34: // DST watch state read
                    byte[] dstWatchStateValues = null;
                    if (aObj instanceof byte[])
                        dstWatchStateValues = (byte[])aObj;
                    config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateValues));
                    break;

                default:
                    break;
                }
            }
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Goes straight to nextReadKindsOfConnection without the air-data setting write the base
         * version makes; the only assignment of mUpdateReturnWatchSetting is inside that base
         * callback, so for this handler it stays false.
         */
        @Override
        public void onReadKindsOfConnection() {
            nextReadKindsOfConnection();
        }

        private boolean isUpdatedDstVersion() {
            return mIsUpdatedDstVersion;
        }

        private void setUpdatedDstVersion(boolean isUpdated) {
            mIsUpdatedDstVersion = isUpdated;
        }

        private int getAppWatchVersion() {
            return mAppWatchVersion;
        }

        private boolean isReadModuleId() {
            return mReadModuleId;
        }
    }

    ///////////
	// ModidTest5501Handler
	///////////

    public static final class ModidTest5501Handler extends BleConfiguration.ConfigurationHandlerBase {

        /**
         * Only the watch-features service.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
        };

        
        public ModidTest5501Handler(Looper aLooper, BleConfiguration aLeConfiguration) {
            super(aLooper, aLeConfiguration);
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        /**
         * Linear read sequence: 2 enables the AF CCC, 3 reads version information, 37 reads kisyu
         * data information, 44 reads the module id, 39 reads GAPS DN, and 43 copies the remote
         * value cache into the connecting WatchInfo before finishing both halves. No payload is
         * inspected.
         */
        @Override
        public void onHandleMessage(int aWhat, Object aObj) {
            BleConfiguration config = getConfiguration();

            switch (aWhat) {
                case 2: {
                    // Same optional 2 s first-write wait as the other handlers.
                    if(isWaitOnFirstWrite())SystemClock.sleep(2000);
                    config.requestWriteCwfsAfCcc(true);
                    break;
                }

                case 3: {
                    config.requestReadCwfsVersionInformation();
                    break;
                }

                case 37: {
                    config.requestReadCwfsKisyuDataInformation();
                    break;
                }

                case 44: {
                    config.requestReadCwfsModuleId();
                    break;
                }

                case 39: {
                    config.requestReadGapsDn();
                    break;
                }

                // The cache is copied into WatchInfo before finishAllSettings and the finish check
                // run.
                case 43: {
                    getConnectWatchClient().updateRemoteValueCacheToConnectingWatchInfo();

                    finishAllSettings();

                    config.notifyOnFinishIfNeeded();
                    break;
                }

            }
        }
    }

    ///////////
    // QW5501Handler
    ///////////
    
    public static final class QW5501Handler extends UseAllFeaturesModelHandlerBase {

    	//
    	// Constructors
    	//
    	
		public QW5501Handler(Looper aLooper, BleConfiguration aLeConfiguration) {
			super(aLooper, aLeConfiguration);
		}

		
		
		/**
		 * Returns a new task on each call; the base class's startSecondHalfTask installs it when
		 * the second half begins.
		 */
		@Override
		public IHandlerTask getSecondHalfConnectHandlerTask() {
			
			return new SecondHalfConnectHandlerTask();
		}

		
		//
		// Private
		//
		
	    private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		
		//
		// SecondHalfConnectHandlerTask
		//
		
		public class SecondHalfConnectHandlerTask implements IHandlerTask {

			private SecondHalfConnectHandlerTask() {}

			/**
			 * Second half: SBLE, module id, analytics, air data, leap second, DST state and
			 * current time, then finishing on 200. Unlike most handlers, 43 always requests an
			 * analytics transfer, with END or ABORT, never skipping it.
			 */
			@Override
			public void onHandleMessage(int aWhat, Object aObj) {
				Log.d(Log.Tag.BLUETOOTH, "QW5501Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
				
				BleConfiguration config = getConfiguration();

				switch (aWhat) {
				    case 5: {
				    	if (!(aObj instanceof byte[])) {
				    		sendEmptyMessage(999);
				    		break;
				    	}
				    	byte[] values = (byte[]) aObj;
				    	config.updateCwfsSBLE(values);
				    	config.requestWriteCwfsSBLE(values);
				    	break;
				    }

			        // Before the current-time write, the stored analytics info is sent through the
			        // AWS sender when it exists, the device type allows sending from the usage
			        // area and isEnableDataSize() is true; then kinds 3 and 4 write without
			        // waiting for a response.
			        case 36: {
				        if (null != mWatchGoogleAnalyticsInfo && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext()) && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
			                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, config.getWatchInfo().getDevice());
			            }

		                if(3 == mKindsOfConnection || 4 == mKindsOfConnection){
		                	config.requestWriteCctsCtNoWaitResponse();
		                }else{
		                	config.requestWriteCctsCt();
		                }
			        	break;
					}

			        // Keeps the analytics info when the payload carries one and writes air data
			        // for the current kinds value either way.
			        case 102: {
						if (aObj instanceof WatchGoogleAnalyticsInfo) {
				            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
				        }

					    config.requestWriteAirData(mKindsOfConnection);
					    break;
				    }

					// Kinds 3 and 4 record SUCCESS_AND_DISCONNECT, others pause 1 s;
					// updateWatchDataOnConnect then records history only for kinds 3.
					case 200: {
						if(3 == mKindsOfConnection || 4 == mKindsOfConnection){
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						}else{
							SystemClock.sleep(1000L);
						}
				    	updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
	                    config.notifyOnFinishIfNeeded();
						break;
					}

				    // In this handler 108 leads to the leap-second write; the DST state read that
				    // other handlers put on 108 is on 45 here.
				    case 108: {
				    	config.requestWriteCwfsLeapSecondInformation();
						break;
					}

				    case 45: {
				    	
				    	config.requestReadCwfsDstWatchState();
						break;
					}

				    case 34: {
				    	
				    	byte[] values = null;
				    	if (aObj instanceof byte[]) {
				    		values = (byte[]) aObj;
				    	}
				    	
				    	config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), values));
						break;
					}

				    case 6: {
				    	
				    	config.requestReadCwfsModuleId();
						break;
					}

				    // Module-id block as in QW5519Handler, then analytics: END with true when the
				    // reset flag is set, otherwise ABORT with true for every kinds value.
				    case 43: {
				    	
				    	byte[] sd = null;
				    	if (aObj instanceof byte[]) {
				    		sd = (byte[]) aObj;
				    	}

				    	if (null != sd) {
				        	String moduleId = CasioLibUtil.toHexStringNoSpace(sd);
				        	WatchInfo watchInfo = config.getWatchInfo();
				        	GattClientService gattClientService = getGattClientService();
			                if (!TextUtils.isEmpty(moduleId)) {
			                	if (!moduleId.equals(watchInfo.getModuleId())) {
				        			watchInfo.setModuleId(moduleId);
				        			watchInfo.setSerial(null);
				        			
				                	gattClientService.updateWatchInfo(watchInfo);
			                	}
				        	}
			                
			        		config.requestGetSerialAsync();
				    	}

			        	if (mIsNeedResetGoogleAnalyticsData) {
			        		config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
			        	} else {
			        		config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
			        	}
						break;
					}

				}
			}
        }
    }

    ///////////
	// QW5526Handler
	///////////

    
    public static final class QW5526Handler extends UseAllFeaturesModelHandlerBase {

        //
    	// Constructors
    	//
    	
		public QW5526Handler(Looper aLooper, BleConfiguration aLeConfiguration) {
			super(aLooper, aLeConfiguration);
		}

		
		
		/**
		 * Returns a new task on each call, installed by the base class's startSecondHalfTask.
		 */
		@Override
		public IHandlerTask getSecondHalfConnectHandlerTask() {
			
			return new SecondHalfConnectHandlerTask();
		}

	    //
	    // Private
	    //

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        /**
         * Copy of the latest watch-condition bytes from code 46; null until then, which makes both
         * condition checks return false.
         */
        private byte[] mWatchConditionValue = null;

        /**
         * Trace: battery 20 and temperature -5 give true because battery is at least 18; battery
         * 10 and temperature 0 give true; battery 10 and temperature -1 give false. No stored
         * condition gives false.
         */
        private boolean isEnableWatchCondition() {
            if (null == mWatchConditionValue) return false;
            final int batLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            final int temp = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
			return (18 <= batLevel) || (0 <= temp);
        }

        /**
         * Trace: temperature 3 gives true whatever the battery; battery 10 and temperature 12 give
         * true; battery 30 and temperature 12 give false; battery 10 and temperature 15 give
         * false. No stored condition gives false.
         */
        private boolean isEnableWatchConditionForWriteRamData() {
            if (null == mWatchConditionValue) return false;
            final int batLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            final int temp = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
            return (temp < 5) || ((batLevel < 18) && (temp < 15));
        }

        /**
         * Stores a copy, so later changes to the caller's array do not alter the stored condition;
         * the argument must be non-null, which callers ensure with their instanceof check.
         */
        private void setWatchConditionResult(final byte[] values) {
            mWatchConditionValue = Arrays.copyOf(values, values.length);
        }

        
		//
		// SecondHalfConnectHandlerTask
		//
		
		public class SecondHalfConnectHandlerTask implements IHandlerTask {

			private SecondHalfConnectHandlerTask() {}

			/**
			 * Second half: 6 reads the module id, 43 reads QX codes or the condition, 58 stores QX
			 * codes, 46 stores the condition and may write RAM data, 109 chooses analytics, 102
			 * writes air data or skips it, 108 and 34 handle DST, 36 sends analytics and writes
			 * current time, and 200 finishes.
			 */
			@Override
			public void onHandleMessage(int aWhat, Object aObj) {
				Log.d(Log.Tag.BLUETOOTH, "QW5526Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
				
				BleConfiguration config = getConfiguration();

				switch (aWhat) {
				
				    case 5: {
				    	if (!(aObj instanceof byte[])) {
				    		sendEmptyMessage(999);
				    		break;
				    	}
				    	byte[] values = (byte[]) aObj;
				    	config.updateCwfsSBLE(values);
				    	config.requestWriteCwfsSBLE(values);
				    	break;
				    }

			        case 36: {
				        if (null != mWatchGoogleAnalyticsInfo && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext()) && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
			                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, config.getWatchInfo().getDevice());
			            }

		                if(3 == mKindsOfConnection || 4 == mKindsOfConnection){
		                	config.requestWriteCctsCtNoWaitResponse();
		                }else{
		                	config.requestWriteCctsCt();
		                }
			        	break;
					}

			        // Air data is written only when the stored condition passes
			        // isEnableWatchCondition; otherwise 108 is posted and the air-data write is
			        // skipped.
			        case 102: {
						if (aObj instanceof WatchGoogleAnalyticsInfo) {
				            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
				        }

						if (isEnableWatchCondition()) {
							config.requestWriteAirData(mKindsOfConnection);
						} else {
							sendEmptyMessage(108);
						}
					    break;
				    }

					case 200: {
						if(3 == mKindsOfConnection || 4 == mKindsOfConnection){
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						}else{
							SystemClock.sleep(1000L);
						}
				    	updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
	                    config.notifyOnFinishIfNeeded();
						break;
					}

				    case 108: {
				    	
				    	config.requestReadCwfsDstWatchState();
						break;
					}

				    case 34: {
				    	
				    	byte[] values = null;
				    	if (aObj instanceof byte[]) {
				    		values = (byte[]) aObj;
				    	}
				    	
				    	config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), values));
						break;
					}

					// Condition passing: the reset flag gives END, kinds 0 or 1 give ABORT with
					// true, 3 gives ABORT with false, others post 102. Condition failing: 102 is
					// posted directly, so no analytics transfer happens.
					case 109: {
						if (isEnableWatchCondition()) {
							if (mIsNeedResetGoogleAnalyticsData) {
								config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
							} else if (0 == mKindsOfConnection || 1 == mKindsOfConnection) {
								config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
							} else if (3 == mKindsOfConnection) {
								config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
							} else {
								sendEmptyMessage(102);
							}
						} else {
							sendEmptyMessage(102);
						}

						break;
					}

				    // Stores the condition; if isEnableWatchConditionForWriteRamData holds, RAM
				    // data of type MTU_SIZE is written, otherwise 109 is posted. A non-byte[]
				    // payload posts 999. Trace: temperature 2 leads to the RAM write; battery 50
				    // and temperature 20 lead to 109.
				    case 46: {
				    	if (null != aObj && aObj instanceof byte[]) {
				    		byte[] value = (byte[]) aObj;

					    	setWatchConditionResult(value);
					    	if (isEnableWatchConditionForWriteRamData()) {
								config.requestWriteWatchRamData(WatchRamDataWriter.RamDataType.MTU_SIZE);
							} else {
								sendEmptyMessage(109);
							}
				    	} else {
				    		sendEmptyMessage(999);
				    	}

						break;
					}

                    // When codes arrive they are stored in WatchInfo and persisted; the condition
                    // read follows either way.
                    case 58: {
						byte[] codes = null;
                        if (aObj instanceof byte[]) {
							codes = (byte[]) aObj;
                        }

						if (null != codes) {
							WatchInfo watchInfo = config.getWatchInfo();
							GattClientService gattClientService = getGattClientService();
							watchInfo.setQxCode(codes);
							gattClientService.updateWatchInfo(watchInfo);
						}
						config.requestReadCwfsWatchCondition();

					    break;
                    }

				    case 6: {
				    	
				    	config.requestReadCwfsModuleId();
						break;
					}

				    case 43: {
				    	
				    	byte[] sd = null;
				    	if (aObj instanceof byte[]) {
				    		sd = (byte[]) aObj;
				    	}

				    	if (null != sd) {
				        	String moduleId = CasioLibUtil.toHexStringNoSpace(sd);
				        	WatchInfo watchInfo = config.getWatchInfo();
				        	GattClientService gattClientService = getGattClientService();
			                if (!TextUtils.isEmpty(moduleId)) {
			                	if (!moduleId.equals(watchInfo.getModuleId())) {
				        			watchInfo.setModuleId(moduleId);
				        			watchInfo.setSerial(null);
				        			
				                	gattClientService.updateWatchInfo(watchInfo);
			                	}
				        	}
			                
			        		config.requestGetSerialAsync();
				    	}

						// Devices that need the QX code read it first, and code 58 then issues the
						// condition read that other devices get directly here.
						if (getDeviceType().isNeedReadQxCodeOnConfig()) {
							config.requestReadCwfsQxCode();
						} else {
							config.requestReadCwfsWatchCondition();
						}
						break;
					}

					default: {
						break;
					}
				}
			}
        }
    }

    /**
     * Second half with an exercise-data transfer between analytics and air data for kinds 0, 1 and
     * 3; it keeps no watch-condition state.
     */
    public static final class QW5554Handler extends UseAllFeaturesModelHandlerBase {

    	//
    	// Constructors
    	//

		public QW5554Handler(Looper aLooper, BleConfiguration aLeConfiguration) {
			super(aLooper, aLeConfiguration);
		}

		@Override
		public IHandlerTask getSecondHalfConnectHandlerTask() {

			return new SecondHalfConnectHandlerTask();
		}

		//
		// Private
		//

	    private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		//
		// SecondHalfConnectHandlerTask
		//

		public class SecondHalfConnectHandlerTask implements IHandlerTask {

			private SecondHalfConnectHandlerTask() {}

			/**
			 * Order for kinds 0: 6 chooses analytics, 102 starts the exercise transfer, 103 writes
			 * air data, then 108 and 34 handle DST, 36 writes current time and 200 finishes. Other
			 * kinds skip the exercise transfer by posting 103.
			 */
			@Override
			public void onHandleMessage(int aWhat, Object aObj) {
				Log.d(Log.Tag.BLUETOOTH, "QW5554Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

				BleConfiguration config = getConfiguration();

				switch (aWhat) {

				    case 5: {
				    	if (!(aObj instanceof byte[])) {
				    		sendEmptyMessage(999);
				    		break;
				    	}
				    	byte[] values = (byte[]) aObj;
				    	config.updateCwfsSBLE(values);
				    	config.requestWriteCwfsSBLE(values);
				    	break;
				    }

			        case 36: {
				        if (null != mWatchGoogleAnalyticsInfo && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext()) && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
			                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, config.getWatchInfo().getDevice());
			            }

		                if(3 == mKindsOfConnection || 4 == mKindsOfConnection){
		                	config.requestWriteCctsCtNoWaitResponse();
		                }else{
		                	config.requestWriteCctsCt();
		                }
						break;
					}

					case 103: {
						config.requestWriteAirData(mKindsOfConnection);

						break;
					}

			        // Keeps any analytics info, then kinds 0, 1 or 3 request the EXERCISE
			        // transfer; other kinds post 103 and go to the air-data write.
			        case 102: {
						if (aObj instanceof WatchGoogleAnalyticsInfo) {
				            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
				        }

				        int kindOfConnection = mKindsOfConnection;
				        if((0 == kindOfConnection)
				                || (1 == kindOfConnection)
						                || (3 == kindOfConnection)){
						            config.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE);
					            }else{
						        sendEmptyMessage(103);
				            }
					    break;
				    }

					case 200: {
						if(3 == mKindsOfConnection
								|| 4 == mKindsOfConnection){
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						}else{
							SystemClock.sleep(1000L);
						}
				    	updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
	                    config.notifyOnFinishIfNeeded();
						break;
					}

				    case 108: {

				    	config.requestReadCwfsDstWatchState();
						break;
					}

				    case 34: {

				    	byte[] values = null;
				    	if (aObj instanceof byte[]) {
				    		values = (byte[]) aObj;
				    	}

				    	config.requestWriteCwfsDstWatchStateValues(
								DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), values));
						break;
					}

				    // Analytics choice at the start of this second half: the reset flag gives END,
				    // kinds 0 or 1 give ABORT with true, 3 gives ABORT with false, others skip to
				    // 102.
				    case 6: {
			        	if (mIsNeedResetGoogleAnalyticsData) {
			        		config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
			        	} else if (0 == mKindsOfConnection || 1 == mKindsOfConnection) {
			        		config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
			        	} else if (3 == mKindsOfConnection) {
			        		config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
			        	} else {
			        		sendEmptyMessage(102);
			        	}
						break;
					}

					default: {
						break;
					}
				}
			}
        }
    }

    /**
     * QW3452 仕様の時計ハンドラを表します.
     */
    //CHECKSTYLE OFF: ClassDataAbstractionCoupling
    public final static class QW3452Handler extends UseAllFeaturesModelHandlerBase {

        //CHECKSTYLE ON: ClassDataAbstractionCoupling

        /**
         * Google Analytics 情報.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW3452Handler(final Looper aLooper, final BleConfiguration aBleConfig) {
            super(aLooper, aBleConfig);
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {
            }

            /**
             * Second half: SBLE, module id, then for kinds 0, 1 or 5 a condition read that stores
             * the battery level and may transfer log and point-memory data, then air data, leap
             * second or CEP data, DST state and current time.
             */
            @Override
            public void onHandleMessage(final int aWhat, final Object aObject) {
                Log.d(Log.Tag.BLUETOOTH,
                        "QW3452Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration ble = getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (aObject instanceof byte[]) {
                            byte[] applicationCatsBytes = (byte[]) aObject;
                            ble.updateCwfsSBLE(applicationCatsBytes);
                            ble.requestWriteCwfsSBLE(applicationCatsBytes);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    case 6:
                        ble.requestReadCwfsModuleId();
                        break;
                    case 34:
                        byte[] timezoneCountryAdjustBytes = aObject instanceof byte[] ? (byte[]) aObject : null;
                        ble.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), timezoneCountryAdjustBytes));
                        break;
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, ble.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            ble.requestWriteCctsCt();
                        } else {
                            ble.requestWriteCctsCtNoWaitResponse();
                        }
                        break;
                    // Module-id block as elsewhere; then kinds 0, 1 and 5 read the watch
                    // condition, while every other kinds value goes straight to the air-data
                    // write.
                    case 43:
                        byte[] serialData = aObject instanceof byte[] ? (byte[]) aObject : null;
                        if (serialData != null) {
                            final String serial = CasioLibUtil.toHexStringNoSpace(serialData);
                            final WatchInfo watchInfo = ble.getWatchInfo();
                            final GattClientService aGattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(serial) && !serial.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(serial);
                                watchInfo.setSerial(null);
                                aGattClientService.updateWatchInfo(watchInfo);
                            }
                            ble.requestGetSerialAsync();

                        }
                        if (mKindsOfConnection == 0
                                || mKindsOfConnection == 1
                                || mKindsOfConnection == 5) {
                            ble.requestReadCwfsWatchCondition();
                        } else {
                            ble.requestWriteAirData(mKindsOfConnection);
                        }
                        break;
                    // Kinds 3 transfers CEP data at this point; all other kinds write the
                    // leap-second information.
                    case 108:
                        if (mKindsOfConnection == 3) {
                            ble.requestTransCEPData();
                        } else {
                            //閏秒
                            ble.requestWriteCwfsLeapSecondInformation();
                        }
                        break;
                    case 200:
                        //完了
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }

                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        ble.notifyOnFinishIfNeeded();
                        break;
                    case 45:
                        // DST自動設定
                        ble.requestReadCwfsDstWatchState();
                        break;
                    // Keeps the battery level as a byte in WatchInfo and persists it; the int is
                    // cast, so only its low 8 bits survive, and 200 would be stored as -56. A
                    // non-byte[] payload posts 999. The log and point-memory transfer runs only
                    // when data transmit on connection is enabled; otherwise 105 continues.
                    case 46:
                        if (aObject instanceof byte[]) {
                            byte[] watchCondition = (byte[]) aObject;
                            int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(watchCondition);
                            WatchInfo watchInfo = ble.getWatchInfo();
                            watchInfo.setBatteryLogLatest((byte) batteryLevel);
                            getGattClientService().updateWatchInfo(watchInfo);
                        } else {
                            sendEmptyMessage(999);
                            break;
                        }
                        if (getGattClientService().isEnabledDataTransmitOnConnection()) {
                            ble.requestTransLogAndPointMemoryData(true);
                        } else {
                            sendEmptyMessage(105);
                        }
                        break;
                    // 104 repeats the log and point-memory transfer with false.
                    case 104:
                        ble.requestTransLogAndPointMemoryData(false);
                        break;
                    // Kinds 3 skips the air-data write and goes to the leap second; other kinds
                    // write air data.
                    case 105:
                        if (mKindsOfConnection == 3) {
                            //閏秒
                            ble.requestWriteCwfsLeapSecondInformation();
                        } else {
                            ble.requestWriteAirData(mKindsOfConnection);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * QW3459 / QW5536 仕様の時計ハンドラを表します.
     */
    //CHECKSTYLE OFF: ClassDataAbstractionCoupling
    public final static class QW3459_5536Handler extends UseAllFeaturesModelHandlerBase {

        //CHECKSTYLE ON: ClassDataAbstractionCoupling

        /**
         * Google Analytics 情報.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW3459_5536Handler(final Looper aLooper, final BleConfiguration aBleConfig) {
            super(aLooper, aBleConfig);
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {
            }

            /**
             * Second half: SBLE, module id, analytics, air data, DST state and values with the WT5
             * city builder where the device type asks for it, current time, and finishing on 200.
             */
            @Override
            public void onHandleMessage(final int aWhat, final Object aObject) {
                Log.d(Log.Tag.BLUETOOTH,
                        "QW3459_5536Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration ble = getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (aObject instanceof byte[]) {
                            byte[] applicationCatsBytes = (byte[]) aObject;
                            ble.updateCwfsSBLE(applicationCatsBytes);
                            ble.requestWriteCwfsSBLE(applicationCatsBytes);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    case 6:
                        ble.requestReadCwfsModuleId();
                        break;
                    // Devices with isUseWT5City() build the DST values with the WT5 city builder;
                    // others use the default builder. Null is passed when the payload is not a
                    // byte[].
                    case 34:
                        byte[] timezoneCountryAdjustBytes = aObject instanceof byte[] ? (byte[]) aObject : null;
                        ble.requestWriteCwfsDstWatchStateValues(getDeviceType().isUseWT5City()
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), timezoneCountryAdjustBytes)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), timezoneCountryAdjustBytes));
                        break;
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, ble.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            ble.requestWriteCctsCt();
                        } else {
                            ble.requestWriteCctsCtNoWaitResponse();
                        }
                        break;
                    // Module-id block, then the usual analytics choice written with early breaks;
                    // kinds values it does not match post 102.
                    case 43:
                        byte[] serialData = aObject instanceof byte[] ? (byte[]) aObject : null;
                        if (serialData != null) {
                            final String serial = CasioLibUtil.toHexStringNoSpace(serialData);
                            final WatchInfo watchInfo = ble.getWatchInfo();
                            final GattClientService aGattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(serial) && !serial.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(serial);
                                watchInfo.setSerial(null);
                                aGattClientService.updateWatchInfo(watchInfo);
                            }
                            ble.requestGetSerialAsync();

                        }
                        if (mIsNeedResetGoogleAnalyticsData) {
                            ble.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            break;
                        }
                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            ble.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            break;
                        }
                        if (mKindsOfConnection == 3) {
                            ble.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            break;
                        }
                        sendEmptyMessage(102);
                        break;
                    case 102:
                        // Google Analytics data
                        if (aObject instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = ((WatchGoogleAnalyticsInfo) aObject);
                        }
                        ble.requestWriteAirData(mKindsOfConnection);
                        break;
                    case 108:
                        // DST自動設定
                        ble.requestReadCwfsDstWatchState();
                        break;
                    case 200:
                        //完了
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }

                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        ble.notifyOnFinishIfNeeded();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * QW5594 仕様の時計ハンドラを表します.
     */
    //CHECKSTYLE OFF: ClassDataAbstractionCoupling
    public final static class QW5594Handler extends UseAllFeaturesModelHandlerBase {

        //CHECKSTYLE ON: ClassDataAbstractionCoupling

        /**
         * Google Analytics 情報.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW5594Handler(final Looper aLooper, final BleConfiguration aBleConfig) {
            super(aLooper, aBleConfig);
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {
            }

            /**
             * Second half with altitude, mission-log, S-mode customize and exercise steps. Trace
             * for kinds 4 without the reset flag: 6 posts 102, 102 posts 50, 50 posts 106, 106
             * posts 103 and 103 writes air data, so every log transfer is skipped. Kinds 8 ends on
             * 52 by writing current time without waiting and posting 200 itself.
             */
            @Override
            public void onHandleMessage(final int aWhat, final Object aObject) {
                Log.d(Log.Tag.BLUETOOTH,
                        "QW5594Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration ble = getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (aObject instanceof byte[]) {
                            byte[] applicationCatsBytes = (byte[]) aObject;
                            ble.updateCwfsSBLE(applicationCatsBytes);
                            ble.requestWriteCwfsSBLE(applicationCatsBytes);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    case 6:
                        if (mIsNeedResetGoogleAnalyticsData) {
                            ble.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            break;
                        }
                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            ble.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            break;
                        }
                        if (mKindsOfConnection == 3) {
                            ble.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            break;
                        }
                        sendEmptyMessage(102);
                        break;
                    case 34:
                        byte[] timezoneCountryAdjustBytes = aObject instanceof byte[] ? (byte[]) aObject : null;
                        ble.requestWriteCwfsDstWatchStateValues(getDeviceType().isUseWT5City()
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), timezoneCountryAdjustBytes)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), timezoneCountryAdjustBytes));
                        break;
                    // After the optional AWS send, kinds 0, 1 and 5 read the S-mode customize
                    // data; others post 51.
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, ble.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection == 0
                                || mKindsOfConnection == 1
                                || mKindsOfConnection == 5) {
                            ble.requestReadCwfsSModeCustomize();
                        } else {
                            sendEmptyMessage(51);
                        }
                        break;
                    case 106:
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(103);
                        } else {
                            ble.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW5594);
                        }
                        break;
                    case 108:
                        // DST自動設定
                        ble.requestReadCwfsDstWatchState();
                        break;
                    // Kinds 3 and 4 record SUCCESS_AND_DISCONNECT; 8 neither records it nor
                    // pauses; other kinds pause 1 s.
                    case 200:
                        //完了
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else if (mKindsOfConnection != 8) {
                            SystemClock.sleep(1000);
                        }

                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        ble.notifyOnFinishIfNeeded();
                        break;
                    // Kinds 4 skips the mission-log read by posting 50.
                    case 102:
                        // Google Analytics data
                        if (aObject instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = ((WatchGoogleAnalyticsInfo) aObject);
                        }
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(50);
                        } else {
                            ble.requestReadCwfsMissionLog();
                        }
                        break;
                    case 103:
                        ble.requestWriteAirData(mKindsOfConnection);
                        break;
                    case 50:
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(106);
                        } else {
                            ble.requestTransAltitudeData();
                        }
                        break;
                    // Only kinds 3 starts altimeter correction; others continue with 52.
                    case 51:
                        if (mKindsOfConnection == 3) {
                            ble.requestStartCorrectAltimeter();
                        } else {
                            sendEmptyMessage(52);
                        }
                        break;
                    // Kinds other than 3, 4 and 8 write current time and wait for the response. 3,
                    // 4 and 8 write it without waiting, and 8 also posts 200 itself to finish.
                    case 52:
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4 && mKindsOfConnection != 8) {
                            ble.requestWriteCctsCt();
                            break;
                        }
                        ble.requestWriteCctsCtNoWaitResponse();
                        if (mKindsOfConnection == 8) {
                            sendEmptyMessage(200);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Second half like QW5526Handler without the RAM-data and QX steps: the stored watch condition
     * gates both the analytics transfer on 46 and the air-data write on 102.
     */
    public static final class QW5588Handler extends UseAllFeaturesModelHandlerBase {

        /**
         * Latest condition bytes from code 46; null makes isEnableWatchCondition return false.
         */
        private byte[] mWatchConditionValue = null;

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5588Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5588Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration tBleConfiguration = getConfiguration();
                switch (aWhat) {
                    case 43: {
                        byte[] tResult = null;
                        if (aObj instanceof byte[]) {
                            tResult = (byte[]) aObj;
                        }
                        if (tResult != null) {
                            String tModuleId = CasioLibUtil.toHexStringNoSpace(tResult);
                            WatchInfo tWatchInfo = tBleConfiguration.getWatchInfo();
                            GattClientService tGattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(tModuleId) && !tModuleId.equals(tWatchInfo.getModuleId())) {
                                tWatchInfo.setModuleId(tModuleId);
                                tWatchInfo.setSerial(null);
                                tGattClientService.updateWatchInfo(tWatchInfo);
                            }
                            tBleConfiguration.requestGetSerialAsync();
                        }
                        tBleConfiguration.requestReadCwfsWatchCondition();
                        break;
                    }
                    // A passing condition writes air data; a failing one posts 108 and skips it.
                    case 102: {
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        if (isEnableWatchCondition()) {
                            tBleConfiguration.requestWriteAirData(mKindsOfConnection);
                        } else {
                            sendEmptyMessage(108);
                        }
                        break;
                    }
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null) {
                            if (getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                    && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, tBleConfiguration.getWatchInfo().getDevice());
                            }
                        }
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)) {
                            tBleConfiguration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            tBleConfiguration.requestWriteCctsCt();
                        }
                        break;
                    // Stores the condition first, then a failing condition posts 102 directly.
                    // Passing: the reset flag gives END, kinds 0 or 1 give ABORT with true, 3
                    // gives ABORT with false, others post 102.
                    case 46:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        setWatchConditionResult((byte[]) aObj);
                        // Analytics data is only transferred when the watch condition allows it
                        if (!isEnableWatchCondition()) {
                            sendEmptyMessage(102);
                            break;
                        }
                        if (mIsNeedResetGoogleAnalyticsData) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if ((mKindsOfConnection == 0)
                                || (mKindsOfConnection == 1)) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;
                    case 6:
                        tBleConfiguration.requestReadCwfsModuleId();
                        break;
                    case 34: {
                        byte[] tResult = null;
                        if (aObj instanceof byte[]) {
                            tResult = (byte[]) aObj;
                        }
                        tBleConfiguration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), tResult));
                        break;
                    }
                    case 108:
                        tBleConfiguration.requestReadCwfsDstWatchState();
                        break;
                    case 5:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] tResult = (byte[]) aObj;
                        tBleConfiguration.updateCwfsSBLE(tResult);
                        tBleConfiguration.requestWriteCwfsSBLE(tResult);
                        break;
                    case 200:
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        tBleConfiguration.notifyOnFinishIfNeeded();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Copies the bytes; the caller passes a non-null array after its instanceof check.
         */
        private void setWatchConditionResult(byte[] aData) {
            mWatchConditionValue = Arrays.copyOf(aData, aData.length);
        }

        /**
         * Trace: battery 18 and temperature -10 give true; battery 17 and temperature -1 give
         * false; no stored condition gives false.
         */
        private boolean isEnableWatchCondition() {
            if (mWatchConditionValue == null) {
                return false;
            }

            int tEnableBatteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            int tEnableTemperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);

            return ((18 <= tEnableBatteryLevel)
                    || (0 <= tEnableTemperature));
        }
    }

    /**
     * Like QW5588Handler but the condition bytes are neither stored nor checked: 46 only checks
     * the payload type before the analytics choice, and 102 always writes air data.
     */
    public static final class QW5603Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5603Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5603Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration tBleConfiguration = getConfiguration();
                switch (aWhat) {
                    case 43: {
                        byte[] tResult = null;
                        if (aObj instanceof byte[]) {
                            tResult = (byte[]) aObj;
                        }
                        if (tResult != null) {
                            String tModuleId = CasioLibUtil.toHexStringNoSpace(tResult);
                            WatchInfo tWatchInfo = tBleConfiguration.getWatchInfo();
                            GattClientService tGattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(tModuleId) && !tModuleId.equals(tWatchInfo.getModuleId())) {
                                tWatchInfo.setModuleId(tModuleId);
                                tWatchInfo.setSerial(null);
                                tGattClientService.updateWatchInfo(tWatchInfo);
                            }
                            tBleConfiguration.requestGetSerialAsync();
                        }
                        tBleConfiguration.requestReadCwfsWatchCondition();
                        break;
                    }
                    case 102: {
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        tBleConfiguration.requestWriteAirData(mKindsOfConnection);
                        break;
                    }
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null) {
                            if (getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                    && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, tBleConfiguration.getWatchInfo().getDevice());
                            }
                        }
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)) {
                            tBleConfiguration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            tBleConfiguration.requestWriteCctsCt();
                        }
                        break;
                    // The payload is only type-checked; its contents are not read.
                    case 46:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        if (mIsNeedResetGoogleAnalyticsData) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if ((mKindsOfConnection == 0)
                                || (mKindsOfConnection == 1)) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;
                    case 6:
                        tBleConfiguration.requestReadCwfsModuleId();
                        break;
                    case 34: {
                        byte[] tResult = null;
                        if (aObj instanceof byte[]) {
                            tResult = (byte[]) aObj;
                        }
                        tBleConfiguration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), tResult));
                        break;
                    }
                    case 108:
                        tBleConfiguration.requestReadCwfsDstWatchState();
                        break;
                    case 5:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] tResult = (byte[]) aObj;
                        tBleConfiguration.updateCwfsSBLE(tResult);
                        tBleConfiguration.requestWriteCwfsSBLE(tResult);
                        break;
                    case 200:
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        tBleConfiguration.notifyOnFinishIfNeeded();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }
    }

    /**
     * Same sequence as QW5603Handler, kept as a separate class for the EQB_1000 to EQB_2000
     * models.
     */
    public static final class QW5604Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5604Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5604Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration tBleConfiguration = getConfiguration();
                switch (aWhat) {
                    case 43: {
                        byte[] tResult = null;
                        if (aObj instanceof byte[]) {
                            tResult = (byte[]) aObj;
                        }
                        if (tResult != null) {
                            String tModuleId = CasioLibUtil.toHexStringNoSpace(tResult);
                            WatchInfo tWatchInfo = tBleConfiguration.getWatchInfo();
                            GattClientService tGattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(tModuleId) && !tModuleId.equals(tWatchInfo.getModuleId())) {
                                tWatchInfo.setModuleId(tModuleId);
                                tWatchInfo.setSerial(null);
                                tGattClientService.updateWatchInfo(tWatchInfo);
                            }
                            tBleConfiguration.requestGetSerialAsync();
                        }
                        tBleConfiguration.requestReadCwfsWatchCondition();
                        break;
                    }
                    case 102: {
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        tBleConfiguration.requestWriteAirData(mKindsOfConnection);
                        break;
                    }
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null) {
                            if (getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                    && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, tBleConfiguration.getWatchInfo().getDevice());
                            }
                        }
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)) {
                            tBleConfiguration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            tBleConfiguration.requestWriteCctsCt();
                        }
                        break;
                    case 46:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        if (mIsNeedResetGoogleAnalyticsData) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if ((mKindsOfConnection == 0)
                                || (mKindsOfConnection == 1)) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            tBleConfiguration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;
                    case 6:
                        tBleConfiguration.requestReadCwfsModuleId();
                        break;
                    case 34: {
                        byte[] tResult = null;
                        if (aObj instanceof byte[]) {
                            tResult = (byte[]) aObj;
                        }
                        tBleConfiguration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), tResult));
                        break;
                    }
                    case 108:
                        tBleConfiguration.requestReadCwfsDstWatchState();
                        break;
                    case 5:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] tResult = (byte[]) aObj;
                        tBleConfiguration.updateCwfsSBLE(tResult);
                        tBleConfiguration.requestWriteCwfsSBLE(tResult);
                        break;
                    case 200:
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        tBleConfiguration.notifyOnFinishIfNeeded();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }
    }

    /**
     * Second half that can return watch settings and tide data when the air-data setting write set
     * mUpdateReturnWatchSetting, and that reads the watch condition twice: first to store the
     * battery level before the air-data write, then at the end to close the notified half.
     */
    public static final class QW3475Handler extends UseAllFeaturesModelHandlerBase {

        /**
         * Tide data saved from the remote value cache on 45 when mUpdateReturnWatchSetting is set,
         * and sent back on 204; it stays null otherwise.
         */
        private byte[] mReturnTideDataAppSettingValue = null;

        public QW3475Handler(Looper aLooper, BleConfiguration aBase) {
            super(aLooper, aBase);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            /**
             * true while the first condition read is pending; 205 sets it false so the next 46
             * closes the notified half instead of writing air data.
             */
            private boolean mReadWatchConditionAtFirst = true;

            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObject) {
                Log.Tag tag = Log.Tag.BLUETOOTH;
                Log.d(tag, "QW3475Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                BleConfiguration configuration = getConfiguration();

                switch (aWhat) {
                case 5:
                    if (aObject instanceof byte[]) {
                        byte[] sble = (byte[]) aObject;
                        configuration.updateCwfsSBLE(sble);
                        configuration.requestWriteCwfsSBLE(sble);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                // Kinds 9 and 10 start with the advertise-parameter read, and this handler's 55
                // and 53 update and write those parameters while 54 then reads the module id;
                // other kinds read the module id directly.
                case 6:
                    if (mKindsOfConnection != 9 && mKindsOfConnection != 10) {
                        configuration.requestReadCwfsModuleId();
                    } else {
                        configuration.requestReadCwfsAdvertiseParameterManager();
                    }
                    break;

                case 43: {
                    byte[] moduleIdValue = aObject instanceof byte[] ? (byte[]) aObject : null;
                    if (moduleIdValue != null) {
                        String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdValue);

                        WatchInfo watchInfo = configuration.getWatchInfo();
                        GattClientService clientService = getGattClientService();

                        if (!TextUtils.isEmpty(moduleId) && (!moduleId.equals(watchInfo.getModuleId()))) {
                            watchInfo.setModuleId(moduleId);
                            watchInfo.setSerial(null);

                            clientService.updateWatchInfo(watchInfo);
                        }

                        configuration.requestGetSerialAsync();
                    }

                    // Kinds 3 and 4 post 46 with no payload, so the battery update is skipped but,
                    // the flag being true, air data is still written.
                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        mReadWatchConditionAtFirst = true;
                        configuration.requestReadCwfsWatchCondition();
                    } else {
                        sendEmptyMessage(46);
                    }
                }
                    break;

                // Kinds 13 and 14 write the current-time-manager update instead of the leap
                // second, passing whether to disconnect after the time write.
                case 108:
                    if (mKindsOfConnection != 14 && mKindsOfConnection != 13) {
                        configuration.requestWriteCwfsLeapSecondInformation();
                    } else {
                        configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                    }
                    break;

                // When watch settings were returned the step counts are rewritten first; otherwise
                // 204 continues.
                case 200:
                    if (mUpdateReturnWatchSetting) {
                        configuration.requestReturnRewriteStepCountData();
                    } else {
                        sendEmptyMessage(204);
                    }
                    break;

                // Final step of the write half: sets a pending notification where the device type
                // needs one, records SUCCESS_AND_DISCONNECT for a time-adjust-only connection or
                // kinds 3 and 4, stores the connect history and closes only the write half.
                case 209: {
                    if (getDeviceType().isNeedPendingNotification()) {
                        getConnectWatchClient().setPendingNotification(ConnectWatchClient.PendingNotificationType.DISABLE_DURING_LLE);
                    }

                    if (mIsNeedDisconnectOnWriteCurrentTime) {
                        // -3 is written as the configuration's kinds value before the cause is
                        // set.
                        configuration.setWfsBlefKindsOfConnection(-3);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    } else if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }

                    updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                    finishWriteSetting();

                    configuration.notifyOnFinishIfNeeded();
                }
                    break;

                // Saves the tide cache entry at key 2 before the DST read so that 204 can send it
                // back; isEnableMultiple() picks the reader variant of the DST read.
                case 45:
                    if (mUpdateReturnWatchSetting) {
                        RemoteValueCache remoteValueCache = configuration.getWatchInfo().getRemoteValueCache();
                        mReturnTideDataAppSettingValue = remoteValueCache.getTideDataValue((byte) 2);
                    }

                    if (getConnectWatchClient().isEnableMultiple()) {
                        configuration.requestReadCwfsDstWatchStateReader();
                    } else {
                        configuration.requestReadCwfsDstWatchState();
                    }
                    break;

                // Non-byte[] payloads skip the battery update but still advance. The first read
                // leads to the air-data write; a later read closes the notified half, and kinds
                // 128 also posts 209 to close the write half.
                case 46: {
                    if (aObject instanceof byte[]) {
                        int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel((byte[]) aObject);
                        Log.d(tag, "QW3475Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=MSG_FINISH_READ_CWFS_WC batteryLevel=" + batteryLevel);

                        WatchInfo watchInfo = configuration.getWatchInfo();
                        watchInfo.setBatteryLogLatest((byte) batteryLevel);
                        getGattClientService().updateWatchInfo(watchInfo);
                    }

                    if (mReadWatchConditionAtFirst) {
                        configuration.requestWriteAirData(mKindsOfConnection);
                        return;
                    }

                    finishWriteNotifiedSetting();

                    configuration.notifyOnFinishIfNeeded();

                    if (mKindsOfConnection == 128) {
                        sendEmptyMessage(209);
                    }
                }
                    break;

                case 34: {
                    byte[] dstRemoteValue = aObject instanceof byte[] ? (byte[]) aObject : null;
                    configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstRemoteValue));
                }
                    break;

                // Multi-watch results arrive as a DstWatchStateValuesReader; anything else posts
                // 999.
                case 35:
                    if (aObject instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
                        DstWatchStateValuesCreator.DstWatchStateValuesReader reader = (DstWatchStateValuesCreator.DstWatchStateValuesReader) aObject;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(getGattClientService(), getConnectWatchClient(), reader));
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 36:
                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        configuration.requestWriteCctsCt();
                    } else {
                        configuration.requestWriteCctsCtNoWaitResponse();
                    }
                    break;

                // Connection parameters are updated in the configuration and the same array is
                // written back; non-byte[] posts 999.
                case 53:
                    if (aObject instanceof byte[]) {
                        byte[] connectionParam = (byte[]) aObject;
                        configuration.updateCwfsConnectionParameterManager(connectionParam);
                        configuration.requestWriteCwfsConnectionParameterManager(connectionParam);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 54:
                    configuration.requestReadCwfsModuleId();
                    break;

                // Advertise parameters follow the same update-then-write pattern.
                case 55:
                    if (aObject instanceof byte[]) {
                        byte[] advertiseParam = (byte[]) aObject;
                        configuration.updateCwfsAdvertiseParameterManager(advertiseParam);
                        configuration.requestWriteCwfsAdvertiseParameterManager(advertiseParam);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 56:
                    configuration.requestReadCwfsConnectionParameterManager();
                    break;

                // 203 just re-enters 200.
                case 203:
                    sendEmptyMessage(200);
                    break;

                // Sends the saved tide value back when settings were returned; otherwise continues
                // with 205.
                case 204:
                    if (mUpdateReturnWatchSetting) {
                        configuration.requestReturnTideDataAppSetting(mReturnTideDataAppSettingValue);
                    } else {
                        sendEmptyMessage(205);
                    }
                    break;

                // Time-adjust-only connections finish everything here. Otherwise the flag is
                // cleared, and kinds other than 9, 10, 12 and 128 close the notified half now
                // while those four read the condition again so that 46 closes it. Trace for 128:
                // 205 reads the condition, 46 closes the notified half and posts 209, and 209
                // closes the write half.
                case 205: {
                    if (mIsNeedDisconnectOnWriteCurrentTime) {
                        configuration.setWfsBlefKindsOfConnection(-3);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();

                        configuration.notifyOnFinishIfNeeded();
                        return;
                    }

                    // Watch condition read from here on is the final one, not the first.
                    mReadWatchConditionAtFirst = false;
                    if (mKindsOfConnection != 9 && mKindsOfConnection != 10 && mKindsOfConnection != 12 && mKindsOfConnection != 128) {
                        finishWriteNotifiedSetting();

                        configuration.notifyOnFinishIfNeeded();
                    } else {
                        configuration.requestReadCwfsWatchCondition();
                    }
                }
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Second half for ECB_10 to ECB_40; its analytics kinds are 9 and 10, then 13 and 14, rather
     * than 0, 1 and 3, and the extra condition read after 200 does nothing on 46, so 209 is the
     * step that finishes both halves.
     */
    public static final class QW5618Handler extends UseAllFeaturesModelHandlerBase {

        public QW5618Handler(Looper aLooper, BleConfiguration aBase) {
            super(aLooper, aBase);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            /**
             * true for the condition read issued from 43; 200 clears it so any later 46 is
             * ignored.
             */
            private boolean mReadWatchConditionAtFirst = true;

            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObject) {
                Log.d(Log.Tag.BLUETOOTH, "QW5618Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                BleConfiguration configuration = getConfiguration();

                switch (aWhat) {
                case 5:
                    if (aObject instanceof byte[]) {
                        byte[] sble = (byte[]) aObject;
                        configuration.updateCwfsSBLE(sble);
                        configuration.requestWriteCwfsSBLE(sble);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 6:
                    if (mKindsOfConnection != 9 && mKindsOfConnection != 10) {
                        configuration.requestReadCwfsModuleId();
                    } else {
                        configuration.requestReadCwfsAdvertiseParameterManager();
                    }
                    break;

                case 43: {
                    byte[] moduleIdValue = aObject instanceof byte[] ? (byte[]) aObject : null;
                    if (moduleIdValue != null) {
                        String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdValue);

                        WatchInfo watchInfo = configuration.getWatchInfo();
                        GattClientService clientService = getGattClientService();

                        if (!TextUtils.isEmpty(moduleId) && (!moduleId.equals(watchInfo.getModuleId()))) {
                            watchInfo.setModuleId(moduleId);
                            watchInfo.setSerial(null);

                            clientService.updateWatchInfo(watchInfo);
                        }

                        configuration.requestGetSerialAsync();
                    }

                    mReadWatchConditionAtFirst = true;
                    configuration.requestReadCwfsWatchCondition();
                }
                    break;

                // Only the first read acts, and its payload is not inspected. The reset flag gives
                // END; kinds 9 or 10 give ABORT with true; 13 or 14 give ABORT with false; others
                // post 102.
                case 46:
                    if (mReadWatchConditionAtFirst) {
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        }

                        switch (mKindsOfConnection) {
                        case 9:
                        case 10:
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        case 13:
                        case 14:
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        default:
                            sendEmptyMessage(102);
                            break;
                        }
                    }
                    break;

                case 102:
                    configuration.requestWriteAirData(mKindsOfConnection);
                    break;

                // Kinds 13 and 14 go to the current-time-manager update; others read the DST
                // state, through the reader when multiple watches are enabled.
                case 108:
                    if (mKindsOfConnection != 14 && mKindsOfConnection != 13) {
                        if (getConnectWatchClient().isEnableMultiple()) {
                            configuration.requestReadCwfsDstWatchStateReader();
                        } else {
                            configuration.requestReadCwfsDstWatchState();
                        }
                    } else {
                        configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                    }
                    break;

                // Time-adjust-only connections finish everything. Otherwise kinds 9, 10 and 12
                // issue one more condition read, which the cleared flag turns into no action on
                // 46.
                case 200: {
                    if (mIsNeedDisconnectOnWriteCurrentTime) {
                        configuration.setWfsBlefKindsOfConnection(-3);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();

                        configuration.notifyOnFinishIfNeeded();
                        return;
                    }

                    // Watch condition read from here on is the final one, not the first.
                    mReadWatchConditionAtFirst = false;
                    if (mKindsOfConnection == 9 || mKindsOfConnection == 10 || mKindsOfConnection == 12) {
                        configuration.requestReadCwfsWatchCondition();
                    }
                }
                    break;

                case 203:
                    sendEmptyMessage(200);
                    break;

                // A disconnect after time adjust writes kinds -3 and records
                // SUCCESS_AND_DISCONNECT with no pause; kinds 3 and 4 record
                // SUCCESS_AND_DISCONNECT; other kinds pause 1 s. All then record history and
                // finish both halves.
                case 209: {
                    if (mIsNeedDisconnectOnWriteCurrentTime) {
                        configuration.setWfsBlefKindsOfConnection(-3);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    } else if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        SystemClock.sleep(1000L);
                    } else {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }

                    updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();

                    configuration.notifyOnFinishIfNeeded();
                }
                    break;

                case 34: {
                    byte[] dstRemoteValue = aObject instanceof byte[] ? (byte[]) aObject : null;
                    configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstRemoteValue));
                }
                    break;

                case 35:
                    if (aObject instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
                        DstWatchStateValuesCreator.DstWatchStateValuesReader reader = (DstWatchStateValuesCreator.DstWatchStateValuesReader) aObject;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(getGattClientService(), getConnectWatchClient(), reader));
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 36:
                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        configuration.requestWriteCctsCt();
                    } else {
                        configuration.requestWriteCctsCtNoWaitResponse();
                    }
                    break;

                case 53:
                    if (aObject instanceof byte[]) {
                        byte[] connectionParam = (byte[]) aObject;
                        configuration.updateCwfsConnectionParameterManager(connectionParam);
                        configuration.requestWriteCwfsConnectionParameterManager(connectionParam);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 54:
                    configuration.requestReadCwfsModuleId();
                    break;

                case 55:
                    if (aObject instanceof byte[]) {
                        byte[] advertiseParam = (byte[]) aObject;
                        configuration.updateCwfsAdvertiseParameterManager(advertiseParam);
                        configuration.requestWriteCwfsAdvertiseParameterManager(advertiseParam);
                    } else {
                        sendEmptyMessage(999);
                    }
                    break;

                case 56:
                    configuration.requestReadCwfsConnectionParameterManager();
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Second half for GWF_A1000 and the models listed with it, shaped like QW5618Handler plus
     * analytics info kept for the AWS send on 36.
     */
    public static final class QW5623_5624Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5623_5624Handler(final Looper aLooper,
                final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private boolean mReadWatchConditionAtFirst = true;

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(final int aWhat, final Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5623_5624Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat="
                        + aWhat);
                final BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case 5:
                        byte[] updateSBLE = null;
                        if (aObj instanceof byte[]) {
                            updateSBLE = (byte[]) aObj;
                        }
                        if (updateSBLE == null) {
                            sendEmptyMessage(999);
                            break;
                        }
                        configuration.updateCwfsSBLE(updateSBLE);
                        configuration.requestWriteCwfsSBLE(updateSBLE);
                        break;
                    case 6:
                        if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
                            configuration.requestReadCwfsAdvertiseParameterManager();
                        } else {
                            configuration.requestReadCwfsModuleId();
                        }
                        break;
                    case 43: {
                        byte[] serialNumber = null;
                        if (aObj instanceof byte[]) {
                            serialNumber = (byte[]) aObj;
                        }
                        String moduleId = null;
                        if (serialNumber != null) {
                            moduleId = CasioLibUtil.toHexStringNoSpace(serialNumber);
                            final WatchInfo watchInfo = configuration.getWatchInfo();
                            final GattClientService service = getGattClientService();
                            // A changed module id invalidates the stored serial.
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo
                                    .getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                service.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }

                        mReadWatchConditionAtFirst = true;
                        configuration.requestReadCwfsWatchCondition();
                    }
                    break;
                    case 46:
                        // Only the first watch condition read continues the sequence.
                        if (!mReadWatchConditionAtFirst) {
                            break;
                        }
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END,
                                    true);
                        } else if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT,
                                    true);
                        } else if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT,
                                    false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;
                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        configuration.requestWriteAirData(mKindsOfConnection);
                        break;
                    case 54:
                        configuration.requestReadCwfsModuleId();
                        break;
                    case 34:
                        byte[] destSetting = null;
                        if (aObj instanceof byte[]) {
                            destSetting = (byte[]) aObj;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator
                                .getDstWatchStateValues(getGattClientService(),
                                        getConnectWatchClient(), destSetting));
                        break;
                    case 35:
                        if (aObj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
                            DstWatchStateValuesCreator.DstWatchStateValuesReader reader =
                                    (DstWatchStateValuesCreator.DstWatchStateValuesReader) aObj;
                            configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator
                                    .getDstWatchStateValuesOnMultiple(getGattClientService(),
                                            getConnectWatchClient(), reader));
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;
                    // Same as QW5618Handler's 200.
                    case 200: {
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                            finishAllSettings();
                            configuration.notifyOnFinishIfNeeded();
                            break;
                        }
                        mReadWatchConditionAtFirst = false;
                        if (mKindsOfConnection == 9 ||
                                mKindsOfConnection == 10 ||
                                mKindsOfConnection == 12) {
                            configuration.requestReadCwfsWatchCondition();
                        }
                    }
                    break;
                    case 203:
                        sendEmptyMessage(200);
                        break;
                    // Kinds 13 and 14 skip the DST read and write the current-time-manager update.
                    case 108: {
                        if (mKindsOfConnection == 13 ||
                                mKindsOfConnection == 14) {
                            configuration.requestWriteCurrentTimeManagerTimeUpdate(
                                    mIsNeedDisconnectOnWriteCurrentTime);
                            break;
                        }
                        if (getConnectWatchClient().isEnableMultiple()) {
                            configuration.requestReadCwfsDstWatchStateReader();
                        } else {
                            configuration.requestReadCwfsDstWatchState();
                        }
                    }
                    break;
                    case 209: {
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else if (mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                    }
                    break;

                    case 53: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] bytesArr = (byte[]) aObj;
                        configuration.updateCwfsConnectionParameterManager(bytesArr);
                        configuration.requestWriteCwfsConnectionParameterManager(bytesArr);
                    }
                    break;

                    case 55: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] bytesArr = (byte[]) aObj;
                        configuration.updateCwfsAdvertiseParameterManager(bytesArr);
                        configuration.requestWriteCwfsAdvertiseParameterManager(bytesArr);
                    }
                    break;
                    case 56:
                        configuration.requestReadCwfsConnectionParameterManager();
                        break;

                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null &&
                                getDeviceType().isSendAWSFromUsageArea(
                                        getGattClientService().getApplicationContext()) &&
                                mWatchGoogleAnalyticsInfo.isEnableDataSize()
                                ) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(mWatchGoogleAnalyticsInfo,
                                            configuration.getWatchInfo().getDevice());
                        }

                        if (mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                }
            }
        }

        /**
         * Static accessors to the analytics info; the task in this class reads the field directly
         * instead.
         */
        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(final QW5623_5624Handler aHandler) {
            return aHandler.mWatchGoogleAnalyticsInfo;
        }

        public static void setWatchGoogleAnalyticsInfo(final QW5623_5624Handler aHandler, final WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo) {
            aHandler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }
    }

    /**
     * Second half with fish-data, exercise and altimeter steps. Trace for kinds 4 without the
     * reset flag: 6 posts 102, 102 keeps the info and posts 301, 301 posts 103 and 103 writes air
     * data, skipping the fish and exercise transfers. Code 200 never pauses in this handler.
     */
    public static final class QW5602Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5602Handler(final Looper aLooper,
                final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(final int aWhat, final Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5602Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat="
                        + aWhat);
                final BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case 5:
                        byte[] updateSBLE = null;
                        if (aObj instanceof byte[]) {
                            updateSBLE = (byte[]) aObj;
                        }
                        if (updateSBLE == null) {
                            sendEmptyMessage(999);
                            break;
                        }
                        configuration.updateCwfsSBLE(updateSBLE);
                        configuration.requestWriteCwfsSBLE(updateSBLE);
                        break;
                    case 6:
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT,
                                    false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;
                    case 34:
                        byte[] dstWatchSetting = null;
                        if (aObj instanceof byte[]) {
                            dstWatchSetting = (byte[]) aObj;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(getDeviceType()
                                .isUseWT5City() ?
                                DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(
                                        getGattClientService(),
                                        getConnectWatchClient(), dstWatchSetting) :
                                DstWatchStateValuesCreator
                                        .getDstWatchStateValues(getGattClientService(),
                                                getConnectWatchClient(),
                                                dstWatchSetting));
                        break;
                    // After the optional AWS send, kinds 0, 1 and 5 read S-mode customize 2;
                    // others post 57.
                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null &&
                                getDeviceType().isSendAWSFromUsageArea(getGattClientService()
                                        .getApplicationContext()) &&
                                mWatchGoogleAnalyticsInfo.isEnableDataSize()
                                ) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(mWatchGoogleAnalyticsInfo,
                                            configuration.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection == 0 ||
                                mKindsOfConnection == 1 ||
                                mKindsOfConnection == 5) {
                            configuration.requestReadCwfsSModeCustomize2();
                        } else {
                            sendEmptyMessage(57);
                        }
                        break;
                    // Kinds 3 and 4 write current time without waiting for a response.
                    case 52:
                        if (mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    // Kinds 3 starts altimeter correction; others go to 52.
                    case 57:
                        if (mKindsOfConnection == 3) {
                            configuration.requestStartCorrectAltimeter();
                        } else {
                            sendEmptyMessage(52);
                        }
                        break;
                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        break;
                    case 200: {
                        if (mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    // Kinds 4 skips the QW5602 exercise transfer by posting 103.
                    case 301:
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(103);
                        } else {
                            configuration.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW5602);
                        }
                        break;
                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(301);
                        } else {
                            configuration.requestTransFishData();
                        }
                        break;
                    case 103:
                        configuration.requestWriteAirData(mKindsOfConnection);
                        break;
                }
            }
        }

        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(final QW5602Handler aHandler) {
            return aHandler.mWatchGoogleAnalyticsInfo;
        }

        public static void setWatchGoogleAnalyticsInfo(final QW5602Handler aHandler, final WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo) {
            aHandler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }
    }

    /**
     * Second half like QW5618Handler, but 43 skips the condition read for kinds 3 and 4 by posting
     * 46 directly, and 209 records the cause without any pause.
     */
    public static final class QW5641Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5641Handler(Looper aLooper, BleConfiguration aConfiguration)
        {
            super(aLooper, aConfiguration);
        }

        /**
         * Static accessors; the task reads and writes the analytics info only through them.
         */
        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(QW5641Handler aHandler)
        {
            return aHandler.mWatchGoogleAnalyticsInfo;
        }

        public static void setWatchGoogleAnalyticsInfo(QW5641Handler aHandler, WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo)
        {
            aHandler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask()
        {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private boolean mReadWatchConditionAtFirst = true;

            private SecondHalfConnectHandlerTask()
            {
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObj)
            {
                Log.d(Log.Tag.BLUETOOTH, "QW5641Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration tmp = getConfiguration();

                switch (aWhat)
                {
                case 5:
                    {
                        if (! (aObj instanceof byte[]))
                        {
                            sendEmptyMessage(999);
                            return;
                        }

                        byte[] tmpData = (byte[])aObj;
                        tmp.updateCwfsSBLE(tmpData);
                        tmp.requestWriteCwfsSBLE(tmpData);
                        break;
                    }

                case 6:
                    {
                        int tmpKindsOfConnection = mKindsOfConnection;

                        if (tmpKindsOfConnection == 9 || tmpKindsOfConnection == 10)
                        {
                            tmp.requestReadCwfsAdvertiseParameterManager();
                        }
                        else
                        {
                            tmp.requestReadCwfsModuleId();
                        }
                        break;
                    }

                // Module-id block, then kinds 3 and 4 post 46 with no payload, leaving the flag as
                // it was (initially true); other kinds set the flag and read the condition.
                case 43:
                    {
                        byte[] tmpModelId = null;

                        if (aObj instanceof byte[])
                        {
                            tmpModelId = (byte[])aObj;
                        }

                        if (tmpModelId != null)
                        {
                            String tmpReceivedModuleId = CasioLibUtil.toHexStringNoSpace(tmpModelId);
                            WatchInfo tmpWatchInfo = tmp.getWatchInfo();
                            GattClientService tmpGattClientService = getGattClientService();

                            // Module IDが変化した場合はWatchInfoを更新し、シリアルを取り直す.
                            if ((! TextUtils.isEmpty(tmpReceivedModuleId))
                            &&  (! tmpReceivedModuleId.equals(tmpWatchInfo.getModuleId())))
                            {
                                tmpWatchInfo.setModuleId(tmpReceivedModuleId);
                                tmpWatchInfo.setSerial(null);
                                tmpGattClientService.updateWatchInfo(tmpWatchInfo);
                            }

                            tmp.requestGetSerialAsync();
                        }

                        int tmpKindsOfConnection = mKindsOfConnection;

                        if (tmpKindsOfConnection == 3 || tmpKindsOfConnection == 4)
                        {
                            sendEmptyMessage(46);
                        }
                        else
                        {
                            mReadWatchConditionAtFirst = true;
                            tmp.requestReadCwfsWatchCondition();
                        }
                        break;
                    }

                // Only the first read acts, and the payload is not inspected. The reset flag gives
                // END, kinds 9 or 10 give ABORT with true, 13 or 14 give ABORT with false, others
                // post 102.
                case 46:
                    if (mReadWatchConditionAtFirst)
                    {
                        if (mIsNeedResetGoogleAnalyticsData)
                        {
                            tmp.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            break;
                        }

                        int tmpKindsOfConnection = mKindsOfConnection;

                        if ((tmpKindsOfConnection == 9 || tmpKindsOfConnection == 10))
                        {
                            tmp.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        }
                        else if ((tmpKindsOfConnection == 13 || tmpKindsOfConnection == 14))
                        {
                            tmp.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        }
                        else
                        {
                            sendEmptyMessage(102);
                        }
                    }
                    break;

                case 102:
                    if (aObj instanceof WatchGoogleAnalyticsInfo)
                    {
                        QW5641Handler.setWatchGoogleAnalyticsInfo(QW5641Handler.this, (WatchGoogleAnalyticsInfo)aObj);
                    }

                    tmp.requestWriteAirData(mKindsOfConnection);
                    break;

                case 108:
                    {
                        int tmpKindsOfConnection = mKindsOfConnection;

                        if (tmpKindsOfConnection == 14 || tmpKindsOfConnection == 13)
                        {
                            tmp.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                        }
                        else if (getConnectWatchClient().isEnableMultiple())
                        {
                            tmp.requestReadCwfsDstWatchStateReader();
                        }
                        else
                        {
                            tmp.requestReadCwfsDstWatchState();
                        }
                        break;
                    }

                // Time-adjust-only connections finish everything; otherwise the flag is cleared
                // and kinds 9, 10 and 12 read the condition once more, which 46 then ignores.
                case 200:
                    {
                        if (mIsNeedDisconnectOnWriteCurrentTime)
                        {
                            tmp.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                            finishAllSettings();
                            tmp.notifyOnFinishIfNeeded();
                            break;
                        }

                        mReadWatchConditionAtFirst = false;
                        int tmpKindsOfConnection = mKindsOfConnection;

                        if (tmpKindsOfConnection == 9 ||
                            tmpKindsOfConnection == 10 ||
                            tmpKindsOfConnection == 12)
                        {
                            tmp.requestReadCwfsWatchCondition();
                        }
                    }
                    break;

                case 203:
                    sendEmptyMessage(200);
                    break;

                // Records SUCCESS_AND_DISCONNECT for time-adjust-only or kinds 3 and 4 connections
                // and finishes both halves, with no pause for other kinds.
                case 209:
                    if (mIsNeedDisconnectOnWriteCurrentTime)
                    {
                        tmp.setWfsBlefKindsOfConnection(-3);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }
                    else if (mKindsOfConnection == 3 || mKindsOfConnection == 4)
                    {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }
                    updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    tmp.notifyOnFinishIfNeeded();
                    break;

                case 36:
                    if ((QW5641Handler.getWatchGoogleAnalyticsInfo(QW5641Handler.this) != null)
                    &&  (getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext()))
                    &&  (QW5641Handler.getWatchGoogleAnalyticsInfo(QW5641Handler.this).isEnableDataSize()))
                    {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                                QW5641Handler.getWatchGoogleAnalyticsInfo(QW5641Handler.this),
                                tmp.getWatchInfo().getDevice());
                    }

                    if ((mKindsOfConnection == 3 || mKindsOfConnection == 4))
                    {
                        tmp.requestWriteCctsCtNoWaitResponse();
                    }
                    else
                    {
                        tmp.requestWriteCctsCt();
                    }

                    break;

                case 35:
                    if (aObj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader)
                    {
                        DstWatchStateValuesCreator.DstWatchStateValuesReader tmpReader
                            = (DstWatchStateValuesCreator.DstWatchStateValuesReader)aObj;
                        tmp.requestWriteCwfsDstWatchStateValues(
                            DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(
                                getGattClientService(),
                                getConnectWatchClient(),
                                tmpReader));
                    }
                    else
                    {
                        sendEmptyMessage(999);
                        return;
                    }
                    break;

                case 34:
                    {
                        byte[] tmpCwfsDstWatchStateData = null;

                        if (aObj instanceof byte[])
                        {
                            tmpCwfsDstWatchStateData = (byte[])aObj;
                        }

                        tmp.requestWriteCwfsDstWatchStateValues(
                            DstWatchStateValuesCreator.getDstWatchStateValues(
                                getGattClientService(),
                                getConnectWatchClient(),
                                tmpCwfsDstWatchStateData));
                        break;
                    }

                case 55:
                    {
                        if (! (aObj instanceof byte[]))
                        {
                            sendEmptyMessage(999);
                            return;
                        }

                        byte[] advertiseParameterData = (byte[])aObj;
                        tmp.updateCwfsAdvertiseParameterManager(advertiseParameterData);
                        tmp.requestWriteCwfsAdvertiseParameterManager(advertiseParameterData);
                        break;
                    }

                case 56:
                    tmp.requestReadCwfsConnectionParameterManager();
                    break;

                case 53:
                    {
                        if (! (aObj instanceof byte[]))
                        {
                            sendEmptyMessage(999);
                            return;
                        }

                        byte[] connectionParameterData = (byte[])aObj;
                        tmp.updateCwfsConnectionParameterManager(connectionParameterData);
                        tmp.requestWriteCwfsConnectionParameterManager(connectionParameterData);
                        break;
                    }

                case 54:
                    tmp.requestReadCwfsModuleId();
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Second half in which the stored watch condition gates both the analytics transfer on 46 and
     * the air-data write on 102; static helpers give the task access to the private state.
     */
    public static final class QW5657Handler extends UseAllFeaturesModelHandlerBase {

        private byte[] mWatchConditionValue = null;

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5657Handler(Looper aLooper, BleConfiguration aConfiguration)
        {
            super(aLooper, aConfiguration);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask()
        {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask()
            {
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObj)
            {
                Log.d(Log.Tag.BLUETOOTH, "QW5657Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration tmp = getConfiguration();

                switch (aWhat)
                {
                case 5:
                    {
                        if (! (aObj instanceof byte[]))
                        {
                            sendEmptyMessage(999);
                            return;
                        }

                        byte[] tmpData = (byte[])aObj;
                        tmp.updateCwfsSBLE(tmpData);
                        tmp.requestWriteCwfsSBLE(tmpData);
                        break;
                    }

                case 6:
                    tmp.requestReadCwfsModuleId();
                    break;

                case 43:
                    {
                        byte[] tmpModelId = null;

                        if (aObj instanceof byte[])
                        {
                            tmpModelId = (byte[])aObj;
                        }

                        if (tmpModelId != null)
                        {
                            String tmpReceivedModuleId = CasioLibUtil.toHexStringNoSpace(tmpModelId);
                            WatchInfo tmpWatchInfo = tmp.getWatchInfo();
                            GattClientService tmpGattClientService = getGattClientService();

                            // Module IDが変化した場合はWatchInfoを更新し、シリアルを取り直す.
                            if ((! TextUtils.isEmpty(tmpReceivedModuleId))
                            &&  (! tmpReceivedModuleId.equals(tmpWatchInfo.getModuleId())))
                            {
                                tmpWatchInfo.setModuleId(tmpReceivedModuleId);
                                tmpWatchInfo.setSerial(null);
                                tmpGattClientService.updateWatchInfo(tmpWatchInfo);
                            }

                            tmp.requestGetSerialAsync();
                        }

                        tmp.requestReadCwfsWatchCondition();
                        break;
                    }

                // Stores the condition through applyWatchConditionBytes. A passing condition then
                // gives END with the reset flag, ABORT with true for kinds 0 or 1, ABORT with
                // false for 3, and 102 otherwise; a failing condition posts 102.
                case 46:
                    if (! (aObj instanceof byte[]))
                    {
                        sendEmptyMessage(999);
                        return;
                    }

                    QW5657Handler.applyWatchConditionBytes(QW5657Handler.this, (byte[])aObj);

                    if (QW5657Handler.checkWatchConditionEnabled(QW5657Handler.this))
                    {
                        if (mIsNeedResetGoogleAnalyticsData)
                        {
                            tmp.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            break;
                        }

                        switch (mKindsOfConnection)
                        {
                        case 0:
                        case 1:
                            tmp.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            break;

                        case 3:
                            tmp.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            break;

                        default:
                            sendEmptyMessage(102);
                            break;
                        }
                    }
                    else
                    {
                        sendEmptyMessage(102);
                    }
                    break;

                // A passing condition writes air data; a failing one posts 108 and skips it.
                case 102:
                    if (aObj instanceof WatchGoogleAnalyticsInfo)
                    {
                        QW5657Handler.setWatchGoogleAnalyticsInfo(QW5657Handler.this, (WatchGoogleAnalyticsInfo)aObj);
                    }

                    if (QW5657Handler.checkWatchConditionEnabled(QW5657Handler.this))
                    {
                        tmp.requestWriteAirData(mKindsOfConnection);
                        break;
                    }
                    sendEmptyMessage(108);
                    break;

                case 108:
                    tmp.requestReadCwfsDstWatchState();
                    break;

                // Kinds 3 and 4 record SUCCESS_AND_DISCONNECT; no kinds value pauses here.
                case 200:
                    {
                        int tmpKindsOfConnection = mKindsOfConnection;

                        if (tmpKindsOfConnection == 3 || tmpKindsOfConnection == 4)
                        {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        tmp.notifyOnFinishIfNeeded();
                        break;
                    }

                case 36:
                    if ((QW5657Handler.getWatchGoogleAnalyticsInfo(QW5657Handler.this) != null)
                    &&  (getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext()))
                    &&  (QW5657Handler.getWatchGoogleAnalyticsInfo(QW5657Handler.this).isEnableDataSize()))
                    {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                                QW5657Handler.getWatchGoogleAnalyticsInfo(QW5657Handler.this),
                                tmp.getWatchInfo().getDevice());
                    }

                    if ((mKindsOfConnection == 3 || mKindsOfConnection == 4))
                    {
                        tmp.requestWriteCctsCtNoWaitResponse();
                    }
                    else
                    {
                        tmp.requestWriteCctsCt();
                    }
                    break;

                case 34:
                    {
                        byte[] tmpCwfsDstWatchStateData = null;

                        if (aObj instanceof byte[])
                        {
                            tmpCwfsDstWatchStateData = (byte[])aObj;
                        }

                        if (getDeviceType().isUseWT5City())
                        {
                            tmp.requestWriteCwfsDstWatchStateValues(
                                DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(
                                    getGattClientService(),
                                    getConnectWatchClient(),
                                    tmpCwfsDstWatchStateData));
                        }
                        else
                        {
                            tmp.requestWriteCwfsDstWatchStateValues(
                                DstWatchStateValuesCreator.getDstWatchStateValues(
                                    getGattClientService(),
                                    getConnectWatchClient(),
                                    tmpCwfsDstWatchStateData));
                        }
                        break;
                    }

                default:
                    break;
                }
            }
        }

        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(QW5657Handler aHandler)
        {
            return aHandler.mWatchGoogleAnalyticsInfo;
        }

        public static void setWatchGoogleAnalyticsInfo(QW5657Handler aHandler, WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo)
        {
            aHandler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }

        /**
         * Static bridge to the private condition check.
         */
        public static boolean checkWatchConditionEnabled(QW5657Handler aHandler)
        {
            return aHandler.isEnableWatchCondition();
        }

        /**
         * Static bridge to the private setter; the array must be non-null.
         */
        public static void applyWatchConditionBytes(QW5657Handler aHandler, byte[] aWatchConditionResult)
        {
            aHandler.setWatchConditionResult(aWatchConditionResult);
        }

        private void setWatchConditionResult(byte[] aData)
        {
            mWatchConditionValue = Arrays.copyOf(aData, aData.length);
        }

        /**
         * Trace: battery 25 and temperature -3 give true; battery 5 and temperature 1 give true;
         * battery 5 and temperature -1 give false; nothing stored gives false.
         */
        private boolean isEnableWatchCondition()
        {
            if (mWatchConditionValue == null)
            {
                return false;
            }

            int tmpBatteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            int tmpTemperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
            return ((18 <= tmpBatteryLevel)
                ||  (tmpTemperature >= 0));
        }
    }

    /**
     * Plain second half: SBLE, module id, condition read with the payload only type-checked,
     * analytics choice, air data, DST state and values, current time and finish; each branch
     * returns instead of breaking.
     */
    public static final class QW5672Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5672Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(QW5672Handler handler) {
            return handler.mWatchGoogleAnalyticsInfo;
        }

        public static void setWatchGoogleAnalyticsInfo(QW5672Handler handler, WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo) {
            handler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5672Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = QW5672Handler.this.getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (aObj instanceof byte[]) {
                            byte[] moduleIdArray = (byte[]) aObj;
                            configuration.updateCwfsSBLE(moduleIdArray);
                            configuration.requestWriteCwfsSBLE(moduleIdArray);
                            return;
                        }
                        QW5672Handler.this.sendEmptyMessage(999);
                        return;
                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;
                    case 34: {
                        byte[] dstWatchStateValuesRawData = null;
                        if (aObj instanceof byte[]) {
                            dstWatchStateValuesRawData = (byte[]) aObj;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(QW5672Handler.this.getGattClientService(), QW5672Handler.this.getConnectWatchClient(), dstWatchStateValuesRawData));
                        return;
                    }
                    case 36:
                        if (QW5672Handler.getWatchGoogleAnalyticsInfo(QW5672Handler.this) != null && QW5672Handler.this.getDeviceType().isSendAWSFromUsageArea(QW5672Handler.this.getGattClientService().getApplicationContext()) && QW5672Handler.getWatchGoogleAnalyticsInfo(QW5672Handler.this).isEnableDataSize()) {
                            QW5672Handler.this.getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(QW5672Handler.getWatchGoogleAnalyticsInfo(QW5672Handler.this), configuration.getWatchInfo().getDevice());
                        }
                        if (QW5672Handler.this.mKindsOfConnection == 3 || QW5672Handler.this.mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                            return;
                        } else {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                    case 43: {
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[]) aObj;
                        }
                        if (data != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(data);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = QW5672Handler.this.getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    }
                    // The payload is only type-checked. The reset flag gives END, kinds 0 or 1
                    // give ABORT with true, 3 gives ABORT with false, others post 102.
                    case 46:
                        if (!(aObj instanceof byte[])) {
                            QW5672Handler.this.sendEmptyMessage(999);
                            return;
                        }
                        if (QW5672Handler.this.mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        } else if (QW5672Handler.this.mKindsOfConnection == 0 || QW5672Handler.this.mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        } else if (QW5672Handler.this.mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        } else {
                            QW5672Handler.this.sendEmptyMessage(102);
                            return;
                        }
                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            QW5672Handler.setWatchGoogleAnalyticsInfo(QW5672Handler.this, (WatchGoogleAnalyticsInfo) aObj);
                        }
                        configuration.requestWriteAirData(QW5672Handler.this.mKindsOfConnection);
                        return;
                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;
                    case 200:
                        if (QW5672Handler.this.mKindsOfConnection == 3 || QW5672Handler.this.mKindsOfConnection == 4) {
                            QW5672Handler.this.setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        updateWatchDataOnConnect(QW5672Handler.this.getBaseHandler(), QW5672Handler.this.mKindsOfConnection);
                        QW5672Handler.this.finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Second half with a DEX exchange before the current-time write: 36 requests DEX data, 210
     * arms a 5 s fallback, 211 writes received DEX data or triggers the fallback at once, and 212
     * writes current time.
     */
    public static final class QW3509Handler extends UseAllFeaturesModelHandlerBase {

        private byte[] mWatchConditionValue = null;

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW3509Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(QW3509Handler handler) {
            return handler.mWatchGoogleAnalyticsInfo;
        }

        public static void setWatchGoogleAnalyticsInfo(QW3509Handler handler, WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo) {
            handler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }

        public static boolean isWatchConditionEnabled(QW3509Handler handler) {
            return handler.isEnableWatchCondition();
        }

        public static void setWatchCondition(QW3509Handler handler, byte[] aWatchConditionValue) {
            handler.setWatchConditionResult(aWatchConditionValue);
        }

        /**
         * Trace: battery 18 and temperature -2 give true; battery 10 and temperature -1 give
         * false; no stored bytes give false.
         */
        private boolean isEnableWatchCondition() {
            byte[] watchConditionValue = this.mWatchConditionValue;
            if (watchConditionValue == null) {
                return false;
            }
            int status = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(watchConditionValue);
            int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(this.mWatchConditionValue);
            return 18 <= status || temperature >= 0;
        }

        private void setWatchConditionResult(byte[] aWatchConditionValue) {
            this.mWatchConditionValue = Arrays.copyOf(aWatchConditionValue, aWatchConditionValue.length);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3509Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = QW3509Handler.this.getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (aObj instanceof byte[]) {
                            byte[] moduleIdArray = (byte[]) aObj;
                            configuration.updateCwfsSBLE(moduleIdArray);
                            configuration.requestWriteCwfsSBLE(moduleIdArray);
                            return;
                        }
                        QW3509Handler.this.sendEmptyMessage(999);
                        return;
                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;
                    case 34: {
                        byte[] dstWatchStateValuesRawData = null;
                        if (aObj instanceof byte[]) {
                            dstWatchStateValuesRawData = (byte[]) aObj;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(QW3509Handler.this.getDeviceType().isUseWT5City() ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(QW3509Handler.this.getGattClientService(), QW3509Handler.this.getConnectWatchClient(), dstWatchStateValuesRawData) : DstWatchStateValuesCreator.getDstWatchStateValues(QW3509Handler.this.getGattClientService(), QW3509Handler.this.getConnectWatchClient(), dstWatchStateValuesRawData));
                        return;
                    }
                    case 36:
                        if (QW3509Handler.getWatchGoogleAnalyticsInfo(QW3509Handler.this) != null && QW3509Handler.this.getDeviceType().isSendAWSFromUsageArea(QW3509Handler.this.getGattClientService().getApplicationContext()) && QW3509Handler.getWatchGoogleAnalyticsInfo(QW3509Handler.this).isEnableDataSize()) {
                            QW3509Handler.this.getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(QW3509Handler.getWatchGoogleAnalyticsInfo(QW3509Handler.this), configuration.getWatchInfo().getDevice());
                        }
                        configuration.requestDEXData();
                        return;
                    case 43: {
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[]) aObj;
                        }
                        if (data != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(data);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = QW3509Handler.this.getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    }
                    // Stores the condition. Passing: the reset flag gives END, kinds 0, 1 or 4
                    // give ABORT with true, 3 gives ABORT with false, others post 102. Failing:
                    // 102 is posted.
                    case 46:
                        if (!(aObj instanceof byte[])) {
                            QW3509Handler.this.sendEmptyMessage(999);
                            return;
                        }
                        byte[] watchConditionValue = (byte[]) aObj;
                        QW3509Handler.setWatchCondition(QW3509Handler.this, watchConditionValue);
                        if (QW3509Handler.isWatchConditionEnabled(QW3509Handler.this)) {
                            if (QW3509Handler.this.mIsNeedResetGoogleAnalyticsData) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                                return;
                            } else if (QW3509Handler.this.mKindsOfConnection == 0 || QW3509Handler.this.mKindsOfConnection == 1 || QW3509Handler.this.mKindsOfConnection == 4) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                                return;
                            } else if (QW3509Handler.this.mKindsOfConnection == 3) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                                return;
                            } else {
                                QW3509Handler.this.sendEmptyMessage(102);
                                return;
                            }
                        }
                        QW3509Handler.this.sendEmptyMessage(102);
                        return;
                    // A WatchGoogleAnalyticsInfo payload is stored and its data inserted into the
                    // database under the device address, and a positive return triggers
                    // notifyAnalyticsDEXDataReceived. Then a passing condition writes air data and
                    // a failing one posts 108.
                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            QW3509Handler.setWatchGoogleAnalyticsInfo(QW3509Handler.this, (WatchGoogleAnalyticsInfo) aObj);
                            if (CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo(configuration.getWatchInfo().getDevice().getAddress(), WatchDataManager.WatchDataType.GOOGLE_ANALYTICS, QW3509Handler.getWatchGoogleAnalyticsInfo(QW3509Handler.this).getData()) > 0L) {
                                configuration.notifyAnalyticsDEXDataReceived();
                            }
                        }
                        if (QW3509Handler.isWatchConditionEnabled(QW3509Handler.this)) {
                            configuration.requestWriteAirData(QW3509Handler.this.mKindsOfConnection);
                            return;
                        }
                        QW3509Handler.this.sendEmptyMessage(108);
                        return;
                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;
                    case 200:
                        if (QW3509Handler.this.mKindsOfConnection == 3 || QW3509Handler.this.mKindsOfConnection == 4) {
                            QW3509Handler.this.setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        updateWatchDataOnConnect(QW3509Handler.this.getBaseHandler(), QW3509Handler.this.mKindsOfConnection);
                        QW3509Handler.this.finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;
                    // Queues 212 after 5 000 ms, so current time is still written if 211 never
                    // comes.
                    case 210:
                        QW3509Handler.this.sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5L));
                        return;
                    // Cancels that pending 212. Trace: a 10-byte payload is written as DEX data
                    // and no 212 is posted here; an empty or non-byte[] payload posts 212 at once.
                    case 211: {
                        QW3509Handler.this.removeMessages(212);
                        byte[] data;
                        if (aObj instanceof byte[]) {
                            data = (byte[]) aObj;
                        } else {
                            data = new byte[0];
                        }
                        if (data.length > 0) {
                            configuration.requestWriteDEXData(data);
                            return;
                        } else {
                            QW3509Handler.this.sendEmptyMessage(212);
                            return;
                        }
                    }
                    case 212:
                        if (QW3509Handler.this.mKindsOfConnection == 3 || QW3509Handler.this.mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                            return;
                        } else {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Second half for GWG_B1000 and PRW_B1000 with mission-log, altitude, DEX and S-mode customize
     * 3 steps. Kinds 8 takes a shortened path: 5 skips the SBLE write, 106 skips air data, 52
     * skips DEX, and 59 writes current time without waiting and posts 200.
     */
    public static final class QW5713Handler extends UseAllFeaturesModelHandlerBase {

        /**
         * Stored on 46 through updateWatchConditionResult.
         */
        private byte[] mWatchConditionValue = null;

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5713Handler(Looper aLooper, BleConfiguration aConfig) {
            super(aLooper, aConfig);
        }

        // Runs each step of the second half of the connect sequence.
        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5713Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                BleConfiguration mConfig = getConfiguration();

                switch (aWhat) {
                    // The SBLE state is always updated; kinds 8 then skips the write and posts
                    // 102.
                    case 5: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }

                        byte[] mSBLEActionProfiles = (byte[]) aObj;
                        mConfig.updateCwfsSBLE(mSBLEActionProfiles);
                        if (mKindsOfConnection == 8) {
                            sendEmptyMessage(102);

                            break;
                        }

                        mConfig.requestWriteCwfsSBLE(mSBLEActionProfiles);
                        break;
                    }

                    case 6:
                        mConfig.requestReadCwfsModuleId();
                        break;

                    case 34: {
                        byte[] mDstWatchState = null;
                        if (aObj instanceof byte[]) {
                            mDstWatchState = (byte[]) aObj;
                        }

                        DstWatchStateValuesCreator.DstWatchStateValues mDstWatchStateSetValue;
                        if( getDeviceType().isUseWT5City()) {
                            mDstWatchStateSetValue = DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), mDstWatchState);
                        } else {
                            mDstWatchStateSetValue = DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), mDstWatchState);
                        }

                        mConfig.requestWriteCwfsDstWatchStateValues(mDstWatchStateSetValue);
                        break;
                    }

                    // After the optional AWS send, kinds 3 starts altimeter correction; others
                    // post 52.
                    case 36: {
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(mWatchGoogleAnalyticsInfo, mConfig.getWatchInfo().getDevice());
                        }

                        if( mKindsOfConnection == 3 ) {
                            mConfig.requestStartCorrectAltimeter();
                            break;
                        }

                        sendEmptyMessage(52);
                        break;
                    }

                    case 43: {
                        final byte[] mModuleIds;
                        if (aObj instanceof byte[]) {
                            mModuleIds = (byte[]) aObj;
                        } else {
                            mModuleIds = null;
                        }

                        if (mModuleIds != null) {
                            final String mModuleId = CasioLibUtil
                                    .toHexStringNoSpace(mModuleIds);
                            final WatchInfo mWatchInfo = mConfig.getWatchInfo();
                            final GattClientService mGattClientService = getGattClientService();

                            if (!TextUtils.isEmpty(mModuleId) && !mModuleId.equals(mWatchInfo.getModuleId())) {
                                mWatchInfo.setModuleId(mModuleId);
                                mWatchInfo.setSerial(null);
                                mGattClientService.updateWatchInfo(mWatchInfo);
                            }
                            mConfig.requestGetSerialAsync();
                        }
                        mConfig.requestReadCwfsWatchCondition();
                        break;
                    }

                    case 46: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] mWatchConditions = (byte[]) aObj;
                        updateWatchConditionResult(QW5713Handler.this, mWatchConditions);

                        if (mIsNeedResetGoogleAnalyticsData) {
                            mConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);

                            break;
                        }

                        switch (mKindsOfConnection) {
                            case 0:
                            case 1: {
                                mConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                                break;
                            }

                            case 3: {
                                mConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                                break;
                            }

                            default:
                                sendEmptyMessage(102);
                                break;
                        }
                        break;
                    }

                    case 50:
                        if( mKindsOfConnection == 4 ) {
                            sendEmptyMessage(106);
                            break;
                        }
                        mConfig.requestTransAltitudeData();
                        break ;

                    // Kinds 8 goes to 59; devices that skip the DEX sequence post 212; others
                    // request DEX data.
                    case 52:
                        if( mKindsOfConnection == 8 ) {
                            sendEmptyMessage(59);
                            break;
                        }

                        if( getDeviceType().skipDEXSequence()) {
                            sendEmptyMessage(212);
                            break;
                        }

                        mConfig.requestDEXData();
                        break ;

                    // Kinds 3, 4 and 8 write current time without waiting; 8 also posts 200 to
                    // finish.
                    case 59: {
                        switch( mKindsOfConnection ) {
                            case 3:
                            case 4:
                            case 8:
                                mConfig.requestWriteCctsCtNoWaitResponse();
                                if( mKindsOfConnection == 8 ) {
                                    sendEmptyMessage(200);
                                }
                                break;

                            default:
                                mConfig.requestWriteCctsCt();
                                break;
                        }
                        break;
                    }

                    // Kinds 4 skips the mission-log read by posting 50.
                    case 102: {
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            setWatchGoogleAnalyticsInfo( QW5713Handler.this, (WatchGoogleAnalyticsInfo)aObj);
                        }

                        if( mKindsOfConnection == 4 ) {
                            sendEmptyMessage(50);
                            break;
                        }

                        mConfig.requestReadCwfsMissionLog();
                        break;
                    }

                    // Kinds 8 skips air data and goes to the DST state read.
                    case 106:
                        if (mKindsOfConnection == 8) {
                            sendEmptyMessage(108);
                            break;
                        }
                        mConfig.requestWriteAirData(mKindsOfConnection);
                        break;

                    case 108:
                        mConfig.requestReadCwfsDstWatchState();
                        break;

                    // Kinds 3 and 4 record SUCCESS_AND_DISCONNECT; 8 neither records it nor
                    // pauses; other kinds pause 1 s.
                    case 200:
                        if( mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4 ) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else if( mKindsOfConnection != 8 ) {
                            SystemClock.sleep(1000);
                        }
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);

                        finishAllSettings();
                        mConfig.notifyOnFinishIfNeeded();
                        break;

                    // 5 s fallback to 212 in case 211 never arrives.
                    case 210:
                        sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5));
                        break;

                    // Cancels the pending 212; non-empty data is written as DEX data, and an empty
                    // or missing payload posts 212 at once.
                    case 211: {
                        removeMessages(212);
                        final byte[] buffer;
                        if (aObj instanceof byte[]) {
                            buffer = (byte[]) aObj;
                        } else {
                            buffer = new byte[0];
                        }

                        if (buffer.length > 0) {
                            mConfig.requestWriteDEXData(buffer);
                            break;
                        }

                        sendEmptyMessage(212);
                        break;
                    }

                    // Kinds 0, 1 and 5 read S-mode customize 3; others go to 59.
                    case 212:
                        if (mKindsOfConnection == 0 ||
                                mKindsOfConnection == 1 ||
                                mKindsOfConnection == 5) {
                            mConfig.requestReadCwfsSModeCustomize3();
                        } else {
                            sendEmptyMessage(59);
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new QW5713Handler.SecondHalfConnectHandlerTask();
        }

        public static void setWatchGoogleAnalyticsInfo(QW5713Handler aHandler, WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo) {
            aHandler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }

        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(QW5713Handler aHandler) {
            return aHandler.mWatchGoogleAnalyticsInfo;
        }

        private void setWatchConditionResult(byte[] aWatchConditionValue) {
            mWatchConditionValue = Arrays.copyOf(aWatchConditionValue, aWatchConditionValue.length);
        }

        public static void updateWatchConditionResult(QW5713Handler aHandler, byte[] aWatchConditionValue) {
            aHandler.setWatchConditionResult(aWatchConditionValue);
        }
    }

    /**
     * Second half with exercise, split and DEX steps. After 36, kinds 0, 1, 3 and 4 transfer
     * QW3552 exercise data and others post 103 for the split transfer; 213 requests DEX data, and
     * 210, 211 and 212 form the same 5 s fallback as QW3509Handler before the current-time write.
     */
    public static final class QW3552Handler extends UseAllFeaturesModelHandlerBase {

        private byte[] mWatchConditionValue = null;

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW3552Handler(Looper aLooper, BleConfiguration aConfig) {
            super(aLooper, aConfig);
        }

        // Runs each step of the second half of the connect sequence.
        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3552Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                BleConfiguration mConfig = getConfiguration();

                switch (aWhat) {
                    case 5: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }

                        byte[] mSBLEActionProfiles = (byte[]) aObj;
                        mConfig.updateCwfsSBLE(mSBLEActionProfiles);

                        mConfig.requestWriteCwfsSBLE(mSBLEActionProfiles);
                        break;
                    }

                    case 6:
                        mConfig.requestReadCwfsModuleId();
                        break;

                    case 43: {
                        final byte[] mModuleIds;
                        if (aObj instanceof byte[]) {
                            mModuleIds = (byte[]) aObj;
                        } else {
                            mModuleIds = null;
                        }

                        if (mModuleIds != null) {
                            final String mModuleId = CasioLibUtil.toHexStringNoSpace(mModuleIds);
                            final WatchInfo mWatchInfo = mConfig.getWatchInfo();
                            final GattClientService mGattClientService = getGattClientService();

                            if (!TextUtils.isEmpty(mModuleId) && !mModuleId.equals(mWatchInfo.getModuleId())) {
                                mWatchInfo.setModuleId(mModuleId);
                                mWatchInfo.setSerial(null);
                                mGattClientService.updateWatchInfo(mWatchInfo);
                            }
                            mConfig.requestGetSerialAsync();
                        }
                        mConfig.requestReadCwfsWatchCondition();
                        break;
                    }

                    // Stores the condition but does not check it. The reset flag gives END; kinds
                    // 0, 1 and 4 give ABORT with true; 3 gives ABORT with false; others post 102.
                    case 46: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        byte[] mWatchConditions = (byte[]) aObj;
                        updateWatchConditionResult( QW3552Handler.this, mWatchConditions );

                        if (mIsNeedResetGoogleAnalyticsData) {
                            mConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);

                            break;
                        }

                        switch (mKindsOfConnection) {
                            case 0:
                            case 1:
                            case 4:
                                mConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                                break;
                            case 3: {
                                mConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                                break;
                            }
                            default:
                                sendEmptyMessage(102);
                                break;
                        }
                        break;
                    }

                    case 36:
                        if( getWatchGoogleAnalyticsInfo(QW3552Handler.this) != null
                        && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                        && getWatchGoogleAnalyticsInfo(QW3552Handler.this).isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(getWatchGoogleAnalyticsInfo(QW3552Handler.this), mConfig.getWatchInfo().getDevice());
                        }

                        if(mKindsOfConnection == 0 ||
                                mKindsOfConnection == 1 ||
                                mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            mConfig.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW3552);
                        } else {
                            sendEmptyMessage(103);
                        }

                        break;

                    case 108:
                        mConfig.requestReadCwfsDstWatchState();
                        break;

                    case 34: {
                        byte[] mDstWatchState = null;
                        if (aObj instanceof byte[]) {
                            mDstWatchState = (byte[]) aObj;
                        }

                        DstWatchStateValuesCreator.DstWatchStateValues mDstWatchStateSetValue;
                        if( getDeviceType().isUseWT5City()) {
                            mDstWatchStateSetValue = DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), mDstWatchState);
                        } else {
                            mDstWatchStateSetValue = DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), mDstWatchState);
                        }

                        mConfig.requestWriteCwfsDstWatchStateValues(mDstWatchStateSetValue);
                        break;
                    }

                    // Stores the analytics info and, when the database insert returns a positive
                    // value, notifies that DEX analytics data arrived; air data is written in
                    // every case.
                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            setWatchGoogleAnalyticsInfo(QW3552Handler.this, (WatchGoogleAnalyticsInfo)aObj);
                            if (CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo(
                                    mConfig.getWatchInfo().getDevice().getAddress(),
                                    WatchDataManager.WatchDataType.GOOGLE_ANALYTICS,
                                    getWatchGoogleAnalyticsInfo(QW3552Handler.this).getData()) > 0L) {
                                mConfig.notifyAnalyticsDEXDataReceived();
                            }
                        }
                        mConfig.requestWriteAirData(mKindsOfConnection);
                        break;

                    case 103:
                        mConfig.requestTransSplitData(ConvoyDataReceiveServer.DataType.SPLIT);
                        break;

                    case 213:
                        mConfig.requestDEXData();
                        break ;

                    case 211: {
                        removeMessages(212);
                        final byte[] buffer;
                        if (aObj instanceof byte[]) {
                            buffer = (byte[]) aObj;
                        } else {
                            buffer = new byte[0];
                        }

                        if (buffer.length > 0) {
                            mConfig.requestWriteDEXData(buffer);
                            break;
                        }

                        sendEmptyMessage(212);
                        break;
                    }

                    case 210:
                        sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5));
                        break;

                    case 212:
                        if (mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            mConfig.requestWriteCctsCtNoWaitResponse();
                        } else {
                            mConfig.requestWriteCctsCt();
                        }
                        break;

                    case 200:
                        if( mKindsOfConnection == 3 ||
                        mKindsOfConnection == 4 ) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);

                        finishAllSettings();
                        mConfig.notifyOnFinishIfNeeded();
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public static void setWatchGoogleAnalyticsInfo(QW3552Handler aHandler, WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo) {
            aHandler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }

        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(QW3552Handler aHandler) {
            return aHandler.mWatchGoogleAnalyticsInfo;
        }

        private void setWatchConditionResult(byte[] aWatchConditionValue) {
            mWatchConditionValue = Arrays.copyOf(aWatchConditionValue, aWatchConditionValue.length);
        }

        public static void updateWatchConditionResult(QW3552Handler aHandler, byte[] aWatchConditionValue) {
            aHandler.setWatchConditionResult(aWatchConditionValue);
        }
    }

    /**
     * Second half where 102 requests DEX data, the DEX steps on 210, 211 and 212 lead to the
     * LIFELOG_QW5736 exercise transfer, and 103 writes air data only when the stored condition
     * passes.
     */
    public static final class QW5736Handler extends UseAllFeaturesModelHandlerBase {

        private byte[] mWatchConditionValue = null;

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5736Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        // バッテリー残量と温度から時計の状態を判定する
        private boolean isEnableWatchCondition() {
            // A missing condition logs a warning and returns false.
            if (mWatchConditionValue == null) {
                Log.w(Log.Tag.BLUETOOTH, "QW5736Handler#isEnableWatchCondition() mWatchConditionValue == null");
                return false;
            }
            int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
            Log.d(Log.Tag.BLUETOOTH, "QW5736Handler#isEnableWatchCondition() batteryLevel="
                    + CasioLibUtil.toHexString((byte) batteryLevel) + ", temperature="
                    + CasioLibUtil.toHexString((byte) temperature));
            // Trace: battery 18 and temperature -1 give true; battery 17 and temperature 0 give
            // true; battery 17 and temperature -1 give false.
            return 18 <= batteryLevel || temperature >= 0;
        }

        private void setWatchConditionResult(byte[] value) {
            mWatchConditionValue = Arrays.copyOf(value, value.length);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int what, Object obj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5736Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + what);

                BleConfiguration configuration = getConfiguration();

                switch (what) {
                    case 5: {
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }
                        byte[] value = (byte[]) obj;
                        configuration.updateCwfsSBLE(value);
                        configuration.requestWriteCwfsSBLE(value);
                        return;
                    }

                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;

                    case 34: {
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : null;
                        configuration.requestWriteCwfsDstWatchStateValues(getDeviceType().isUseWT5City()
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), value)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), value));
                        return;
                    }

                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                        configuration.requestWriteCctsCtNoWaitResponse();
                        return;

                    case 43: {
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : null;
                        if (value != null) {
                            // モジュールIDが変わった場合はシリアルをクリアして更新する
                            String moduleId = CasioLibUtil.toHexStringNoSpace(value);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    }

                    // Stores the condition; a failing one posts 102 with no analytics transfer.
                    // Passing: the reset flag gives END, kinds 0 or 1 give ABORT with true, 3
                    // gives ABORT with false, others post 102.
                    case 46:
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }
                        setWatchConditionResult((byte[]) obj);
                        if (!isEnableWatchCondition()) {
                            sendEmptyMessage(102);
                            return;
                        }
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        }
                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        }
                        if (mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        }
                        sendEmptyMessage(102);
                        return;

                    case 102:
                        if (obj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) obj;
                        }
                        configuration.requestDEXData();
                        return;

                    // A passing condition writes air data; a failing one posts 108 and skips it.
                    case 103:
                        if (isEnableWatchCondition()) {
                            configuration.requestWriteAirData(mKindsOfConnection);
                            return;
                        }
                        sendEmptyMessage(108);
                        return;

                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;

                    // No pause here; kinds 3 and 4 record SUCCESS_AND_DISCONNECT.
                    case 200:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;

                    case 210:
                        sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5L));
                        return;

                    // Cancels the pending 212. Trace: a non-empty payload is written as DEX data;
                    // an empty or non-byte[] payload becomes a zero-length array and posts 212 at
                    // once.
                    case 211: {
                        removeMessages(212);
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : new byte[0];
                        if (value.length > 0) {
                            configuration.requestWriteDEXData(value);
                            return;
                        }
                        sendEmptyMessage(212);
                        return;
                    }

                    case 212:
                        configuration.requestTransExerciseData(ConvoyDataReceiveServer.DataType.LIFELOG_QW5736);
                        return;

                    default:
                        return;
                }
            }
        }
    }

    /**
     * Second half using the WT2 city DST builders: 108 reads through the WT2 city reader when
     * multiple watches are enabled, and 35 accepts only that reader type.
     */
    public static final class QW3575Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW3575Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int what, Object obj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3575Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + what);

                BleConfiguration configuration = getConfiguration();

                switch (what) {
                    case 5: {
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }
                        byte[] value = (byte[]) obj;
                        configuration.updateCwfsSBLE(value);
                        configuration.requestWriteCwfsSBLE(value);
                        return;
                    }

                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;

                    case 34: {
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : null;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2City(getGattClientService(),
                                getConnectWatchClient(), value));
                        return;
                    }

                    // Any payload other than the WT2 city reader posts 999.
                    case 35:
                        if (obj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City) {
                            DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City reader = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City) obj;
                            configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple(getGattClientService(),
                                    getConnectWatchClient(), reader));
                            return;
                        }
                        sendEmptyMessage(999);
                        return;

                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                        configuration.requestWriteCctsCtNoWaitResponse();
                        return;

                    case 43: {
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : null;
                        if (value != null) {
                            // モジュールIDが変わった場合はシリアルをクリアして更新する
                            String moduleId = CasioLibUtil.toHexStringNoSpace(value);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    }

                    case 46:
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        }
                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        }
                        if (mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        }
                        sendEmptyMessage(102);
                        return;

                    case 102:
                        if (obj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) obj;
                        }
                        configuration.requestWriteAirData(mKindsOfConnection);
                        return;

                    case 108:
                        if (getConnectWatchClient().isEnableMultiple()) {
                            configuration.requestReadCwfsDstWatchStateReaderOnWT2City();
                            return;
                        }
                        configuration.requestReadCwfsDstWatchState();
                        return;

                    // Kinds other than 3 and 4 pause 1 s; 3 and 4 record SUCCESS_AND_DISCONNECT.
                    case 200:
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            SystemClock.sleep(1000L);
                        } else {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;

                    default:
                        return;
                }
            }
        }
    }

    /**
     * Plain second half with the default DST builder and the common analytics, air-data, DST,
     * current-time and finish steps.
     */
    public static final class QW5756Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5756Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {
            }

            @Override
            public void onHandleMessage(int what, Object obj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5756Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + what);

                BleConfiguration configuration = getConfiguration();

                switch (what) {
                    case 5: {
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }
                        byte[] value = (byte[]) obj;
                        configuration.updateCwfsSBLE(value);
                        configuration.requestWriteCwfsSBLE(value);
                        return;
                    }

                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;

                    case 34: {
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : null;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                                getConnectWatchClient(), value));
                        return;
                    }

                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                    .send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                        configuration.requestWriteCctsCtNoWaitResponse();
                        return;

                    case 43: {
                        byte[] value = obj instanceof byte[] ? (byte[]) obj : null;
                        if (value != null) {
                            // モジュールIDが変わった場合はシリアルをクリアして更新する
                            String moduleId = CasioLibUtil.toHexStringNoSpace(value);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    }

                    case 46:
                        if (!(obj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        }
                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        }
                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        }
                        if (mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        }
                        sendEmptyMessage(102);
                        return;

                    case 102:
                        if (obj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) obj;
                        }
                        configuration.requestWriteAirData(mKindsOfConnection);
                        return;

                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;

                    case 200:
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            SystemClock.sleep(1000L);
                        } else {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;

                    default:
                        return;
                }
            }
        }
    }

    /**
     * Second half with a dive-data step: 108 transfers DIVE V2 data for kinds 3 and 4 and
     * otherwise posts 302, and 302 reads the DST state, through the QW3599 reader when multiple
     * watches are enabled.
     */
    public static final class QW3599Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW3599Handler(final Looper aLooper, final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3599Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration config = getConfiguration();
                // Reset to null on each message; each case that uses it assigns it first.
                byte[] value = null;

                switch (aWhat) {
                    case 5:
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                            config.updateCwfsSBLE(value);
                            config.requestWriteCwfsSBLE(value);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 6:
                        config.requestReadCwfsModuleId();
                        break;

                    case 34:
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                        }
                        config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599(getGattClientService(), getConnectWatchClient(), value));
                        break;

                    case 35:
                        if (aObj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599) {
                            DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 reader = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599) aObj;
                            config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple(getGattClientService(), getConnectWatchClient(), reader));
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, config.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            config.requestWriteCctsCtNoWaitResponse();
                        } else {
                            config.requestWriteCctsCt();
                        }
                        break;

                    // The module-id block runs only for byte[] payloads; the condition read
                    // follows either way.
                    case 43:
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                            String moduleId = CasioLibUtil.toHexStringNoSpace(value);
                            WatchInfo watchInfo = config.getWatchInfo();
                            GattClientService service = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) &&
                                    !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                service.updateWatchInfo(watchInfo);
                            }
                            config.requestGetSerialAsync();
                        }
                        config.requestReadCwfsWatchCondition();
                        break;

                    case 46:
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            break;
                        }
                        if (mIsNeedResetGoogleAnalyticsData) {
                            config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else {
                            if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                                config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            } else if (mKindsOfConnection == 3) {
                                config.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            } else {
                                sendEmptyMessage(102);
                            }
                        }
                        break;

                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        config.requestWriteAirData(mKindsOfConnection);
                        break;

                    case 108:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            config.requestTransDiveV2Data();
                        } else {
                            sendEmptyMessage(302);
                        }
                        break;

                    case 200:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        config.notifyOnFinishIfNeeded();
                        break;

                    case 302:
                        if (getConnectWatchClient().isEnableMultiple()) {
                            config.requestReadCwfsDstWatchStateReaderOnQW3599();
                        } else {
                            config.requestReadCwfsDstWatchState();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Second half patterned on QW3475Handler: condition read twice, optional step-count and tide
     * returns, and separate closing of the write and notified halves; it has no analytics step and
     * 36 writes current time directly.
     */
    public static final class QW3590Handler extends UseAllFeaturesModelHandlerBase {

        private byte[] mReturnTideDataAppSettingValue;

        public QW3590Handler(final Looper aLooper, final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
            mReturnTideDataAppSettingValue = null;
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask {

            /**
             * true during the first condition read; 205 clears it so the final read closes the
             * notified half.
             */
            private boolean mReadWatchConditionAtFirst = true;

            private SecondHalfConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3590Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration config = getConfiguration();
                byte[] value = null;

                switch (aWhat) {
                    case 5:
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                            config.updateCwfsSBLE(value);
                            config.requestWriteCwfsSBLE(value);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 6:
                        if (mKindsOfConnection == 9 ||
                                mKindsOfConnection == 10) {
                            config.requestReadCwfsAdvertiseParameterManager();
                        } else {
                            config.requestReadCwfsModuleId();
                        }
                        break;

                    case 34:
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                        }
                        config.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), value));
                        break;

                    case 36:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            config.requestWriteCctsCtNoWaitResponse();
                        } else {
                            config.requestWriteCctsCt();
                        }
                        break;

                    case 43:
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                            String moduleId = CasioLibUtil.toHexStringNoSpace(value);
                            WatchInfo watchInfo = config.getWatchInfo();
                            GattClientService service = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) &&
                                    !moduleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(moduleId);
                                watchInfo.setSerial(null);
                                service.updateWatchInfo(watchInfo);
                            }
                            config.requestGetSerialAsync();
                        }
                        // Kinds 3 and 4 post 46 with no payload, skipping the battery update but
                        // still writing air data.
                        if (mKindsOfConnection == 3 ||
                                mKindsOfConnection == 4) {
                            sendEmptyMessage(46);
                        } else {
                            mReadWatchConditionAtFirst = true;
                            config.requestReadCwfsWatchCondition();
                        }
                        break;

                    case 46: {
                        //バッテリーレベル
                        if (aObj instanceof byte[]) {
                            value = (byte[]) aObj;
                            int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(value);
                            Log.d(Log.Tag.BLUETOOTH,
                                    "QW3590Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=MSG_FINISH_READ_CWFS_WC batteryLevel=" + battery);
                            WatchInfo watchInfo = config.getWatchInfo();
                            watchInfo.setBatteryLogLatest((byte) battery);
                            getGattClientService().updateWatchInfo(watchInfo);
                        }
                        if (mReadWatchConditionAtFirst) {
                            config.requestWriteAirData(mKindsOfConnection);
                        } else {
                            finishWriteNotifiedSetting();
                            config.notifyOnFinishIfNeeded();
                            if (mKindsOfConnection == 128) {
                                sendEmptyMessage(209);
                            }
                        }
                        break;
                    }

                    case 53:
                        if (aObj instanceof byte[]) {
                            byte[] cwfsCP = (byte[]) aObj;
                            config.updateCwfsConnectionParameterManager(cwfsCP);
                            config.requestWriteCwfsConnectionParameterManager(cwfsCP);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 54:
                        config.requestReadCwfsModuleId();
                        break;

                    case 55:
                        if (aObj instanceof byte[]) {
                            byte[] cwfsAP = (byte[]) aObj;
                            config.updateCwfsAdvertiseParameterManager(cwfsAP);
                            config.requestWriteCwfsAdvertiseParameterManager(cwfsAP);
                        } else {
                            sendEmptyMessage(999);
                        }
                        break;

                    case 56:
                        config.requestReadCwfsConnectionParameterManager();
                        break;

                    // Kinds 13 and 14 write the current-time-manager update; others read the DST
                    // state.
                    case 108:
                        if (mKindsOfConnection == 14 || mKindsOfConnection == 13) {
                            config.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                        } else {
                            config.requestReadCwfsDstWatchState();
                        }
                        break;

                    case 200:
                        if (mUpdateReturnWatchSetting) {
                            config.requestReturnRewriteStepCountData();
                        } else {
                            sendEmptyMessage(204);
                        }
                        break;

                    case 203:
                        sendEmptyMessage(200);
                        break;

                    case 204:
                        if (mUpdateReturnWatchSetting) {
                            config.requestReturnTideDataAppSetting(mReturnTideDataAppSettingValue);
                        } else {
                            sendEmptyMessage(205);
                        }
                        break;

                    // Same finishing rule as QW3475Handler's 205.
                    case 205:
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            config.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);

                            finishAllSettings();
                            config.notifyOnFinishIfNeeded();
                        } else {
                            mReadWatchConditionAtFirst = false;
                            if (mKindsOfConnection != 9 &&
                                    mKindsOfConnection != 10 &&
                                    mKindsOfConnection != 12 &&
                                    mKindsOfConnection != 128) {
                                finishWriteNotifiedSetting();
                                config.notifyOnFinishIfNeeded();
                            } else {
                                config.requestReadCwfsWatchCondition();
                            }
                        }
                        break;

                    // Same as QW3475Handler's 209.
                    case 209:
                        if (getDeviceType().isNeedPendingNotification()) {
                            getConnectWatchClient().setPendingNotification(ConnectWatchClient.PendingNotificationType.DISABLE_DURING_LLE);
                        }
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            config.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            if (mKindsOfConnection == 3 ||
                                    mKindsOfConnection == 4) {
                                setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            }
                        }

                        updateWatchDataOnConnect(getBaseHandler(), mKindsOfConnection);

                        finishWriteSetting();
                        config.notifyOnFinishIfNeeded();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runnable that, when run, sends one write request to the all-features server of a client that
     * is still connected.
     */
    public static class ModidTest5501TerminateTimeoutTask implements Runnable {

        /**
         * 2 000 ms; the task itself does not read this constant.
         */
        public static final long TIMEOUT = 2000L;

        private final ConnectWatchClient mConnectWatchClient;

        public ModidTest5501TerminateTimeoutTask(final ConnectWatchClient aConnectWatchClient) {
            mConnectWatchClient = aConnectWatchClient;
        }

        @Override
        public void run() {
            Log.d(Log.Tag.BLUETOOTH, "ModidTest5501TerminateTimeoutTask run()");
            final RemoteCasioAllFeaturesServer server = mConnectWatchClient.getCasioAllFeaturesServer();
            // Does nothing if the server is missing or the client is not CONNECTED at run time.
            if (server != null && mConnectWatchClient.getConnectionState() == ConnectWatchClient.ConnectionState.CONNECTED) {
                // Writes request id (byte) -1 with a one-byte zero payload, passed unchanged.
                server.writeRequest((byte) -1, new byte[]{0});
            }
        }
    }

    /**
     * 受信したメッセージを現在のタスク（前半：接続種別の判定、後半：接続種別ごとの処理）へ振り分ける.
     */
    public static abstract class UseAllFeaturesModelHandlerBase extends BleConfiguration.ConfigurationHandlerBase {

        // --------------------------------------------------------------------------------
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
        };

        // ===============================================================================
        //    *** フィールド ***
        // ===============================================================================
        /**
         * BLEFから読み出した接続種別.
         */
        protected int mKindsOfConnection = -1;

        /**
         * Set true by the new-connect task when it writes AI; the second-half tasks then request
         * the analytics transfer with END.
         */
        protected boolean mIsNeedResetGoogleAnalyticsData = false;

        /**
         * 現在時刻の書き込み時に切断が必要かどうか.
         */
        protected boolean mIsNeedDisconnectOnWriteCurrentTime = false;

        /**
         * Set from the air-data setting callback. When true, nextReadKindsOfConnection re-reads
         * BLEF and the reconnect task's 18 writes the name instead of repeating the setting write;
         * QW3475Handler and QW3590Handler later return step counts and tide data.
         */
        protected volatile boolean mUpdateReturnWatchSetting = false;

        // ===============================================================================
        //    *** Runnableフィールド ***
        // ===============================================================================
        private Runnable mCheckWaitForConnectionTask = new Runnable() {
            // Run on code 2 and again 3 s after each 27: while the client still needs to wait it
            // reads TPS TPL, and once not it enables the AF CCC. It does nothing after close.
            @Override public void run() {
                if(isClosed()) {
                    return;
                } else if(getConnectWatchClient().isNeedWaitForConnection()) {
                    // 接続待ちが必要な場合は TPS TPL を読み出す
                    getConfiguration().requestReadTpsTpl();
                } else {
                    getConfiguration().requestWriteCwfsAfCcc(true);
                }
            }
        };

        /**
         * Current task; set in the constructor and replaced by startSecondHalfTask, so it is never
         * null.
         */
        private volatile IHandlerTask mHandlerTask;

        public UseAllFeaturesModelHandlerBase(Looper aLooper, BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);

            // 登録済みの時計なら再接続、未登録なら新規接続のタスクから始める
            if(isRegisteredWatchInfo()) {
                // Registered watch starts with the reconnect first half; otherwise the new-connect
                // first half.
                mHandlerTask = new FirstHalfReconnectHandlerTask();
            } else {
                mHandlerTask = new FirstHalfNewConnectHandlerTask();
            }
        }

        @Override
        public BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        /**
         * Writes the watch-setting air data for the kinds value and continues in the callback,
         * which stores its flag before nextReadKindsOfConnection reads it. Trace: a true callback
         * re-reads BLEF, the reconnect task's 18 sees the flag and writes the name, and 24 starts
         * the second half.
         */
        public void onReadKindsOfConnection() {
            final BleConfiguration config = getConfiguration();
            config.requestWriteWatchSettingOnAirData(mKindsOfConnection, new BleConfigurationAirDataSequence.ISequenceCallback() {
                @Override
                public void onFinish(boolean aUpdateReturnWatchSetting) {
                    mUpdateReturnWatchSetting = aUpdateReturnWatchSetting;
                    nextReadKindsOfConnection();
                }
            });
        }

        /**
         * Kinds 2 finishes at once as a find-me success after cancelling a queued 999. 11, 6, 7, 8
         * and 17 each get a dedicated task, 11 without issuing a request. Every other value gets
         * the model's connect task: 0, 1, 5, 9 and 10 read SBLE, 128 writes air data, and the rest
         * post 6.
         */
        private void startSecondHalfTask() {
            if(mKindsOfConnection == 2) {
                removeMessages(999);    // Timer解除
                setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                finishAllSettings();
                getConfiguration().notifyOnFinishIfNeeded();
                return;
            } else if(mKindsOfConnection == 11) {
                mHandlerTask = new SecondHalfFindMeNotParttimeTask();
            } else if(mKindsOfConnection == 6) {
                mHandlerTask = new SecondHalfReconnectSTWHandlerTask();
                getConfiguration().requestReadCwfsSSTWConnectionParameter();
            } else if(mKindsOfConnection == 7) {
                mHandlerTask = new SecondHalfReconnectLocationIndicatorHandlerTask();
                getConfiguration().requestReadCwfsLi();
            } else if(mKindsOfConnection == 8) {
                mHandlerTask = getSecondHalfConnectMissionLogHandlerTask();
                getConfiguration().requestReadCwfsSBLE();
            } else if(mKindsOfConnection == 17) {
                mHandlerTask = new SecondHalfReconnectFishLogHandlerTask();
                getConfiguration().requestTransFishData();
            } else {
                mHandlerTask = getSecondHalfConnectHandlerTask();

                if((mKindsOfConnection == 0) || (mKindsOfConnection == 1)
                        || (mKindsOfConnection == 5 ) || (mKindsOfConnection == 9 || (mKindsOfConnection == 10))) {
                    getConfiguration().requestReadCwfsSBLE();
                } else if(mKindsOfConnection == 0x80) {
                    getConfiguration().requestWriteAirData(mKindsOfConnection);
                } else {
                    sendEmptyMessage(6);
                }
            }
        }

        /**
         * The default reuses the connect task; kinds 8 comes through here, so a subclass can give
         * that kinds value its own task by overriding this.
         */
        public IHandlerTask getSecondHalfConnectMissionLogHandlerTask() {
            return  getSecondHalfConnectHandlerTask();
        }

        /**
         * Each model returns a fresh second-half task.
         */
        public abstract IHandlerTask getSecondHalfConnectHandlerTask();

        /**
         * 接続種別の読み出し後の処理.
         * 時計設定が更新された場合はBLEFを読み直し、接続種別が 0x80 なら後半の処理へ進み、
         * それ以外は時計名を書き込む.
         */
        public final void nextReadKindsOfConnection() {
            // Kinds 128 skips the watch-name write and starts the second half; other values write
            // the stored WatchInfo name, and the reconnect task starts the second half on 24.
            final BleConfiguration config = getConfiguration();

            if(mUpdateReturnWatchSetting) {
                config.requestReadCwfsBLEF();
                return;
            }

            if(mKindsOfConnection == 0x80) {
                startSecondHalfTask();
            } else {
                config.requestWriteCwfsWn(config.getWatchInfo().getName());
            }
        }

        // ===============================================================================
        //    *** 処理 初回接続時および再接続 ***
        // ===============================================================================
        @Override
        public final void onHandleMessage(int aWhat, Object aObj) {
            // Every code goes to the current task.
            mHandlerTask.onHandleMessage(aWhat, aObj);
        }

    // --------------------------------------------------------------------------------
    // 再接続時の前半の処理
    // --------------------------------------------------------------------------------
    public class FirstHalfReconnectHandlerTask implements IHandlerTask {

            private FirstHalfReconnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "FirstHalfReconnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration config = getConfiguration();
                switch (aWhat) {
                    // Optional 2 s wait, then the connection-wait check.
                    case 2: {
                        if(isWaitOnFirstWrite()) {
                            SystemClock.sleep(2000);
                        }
                        mCheckWaitForConnectionTask.run();
                    } break;

                    // Stores the kinds value and applies the restriction check, then either writes
                    // the name (the second BLEF read after returned settings) or starts the
                    // air-data setting write.
                    case 18: {  // Read BLEF
                        if(!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        } else {
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) aObj);
                            config.setWfsBlefKindsOfConnection(mKindsOfConnection);
                            GattClientService.ConnectingContinueResult result = getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection);
                            if(result == GattClientService.ConnectingContinueResult.FAILED) {
                                Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection);
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                                sendEmptyMessage(999);
                                return;
                            } else if(result == GattClientService.ConnectingContinueResult.ONLY_TIME_ADJUST) {
                                // ONLY_TIME_ADJUST lets the connection continue but makes the
                                // later finishing steps write kinds -3 and SUCCESS_AND_DISCONNECT.
                                mIsNeedDisconnectOnWriteCurrentTime = true;
                            }
                        }
                        if(mUpdateReturnWatchSetting) {
                            config.requestWriteCwfsWn(config.getWatchInfo().getName());
                        } else {
                            onReadKindsOfConnection();
                        }
                    } break;

                    // Name written; the second half starts.
                    case 24: {
                        startSecondHalfTask();
                    } break;

                    // Same AI handling as CasioShb100Handler's reconnect task.
                    case 25: {
                        if(!(aObj instanceof Boolean)) {
                            sendEmptyMessage(999);
                        } else if((boolean) aObj){
                            config.requestReadCwfsBLEF();
                        } else {
                            // AIが一致しない場合は時計情報を削除して失敗とする
                            getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection(getConnectWatchClient().getDevice());
                            config.deleteWatchInfo();
                            setFailureCause(BleConfiguration.FailureCause.MISMATCH_AI);
                            sendEmptyMessage(999);
                        }
                    } break;

                    // Re-runs the wait check after 3 000 ms, so the TPS TPL read repeats until the
                    // client no longer needs to wait.
                    case 27: {  // TPS TPL
                        postDelayed(mCheckWaitForConnectionTask, 3000);
                    } break;

                    // 39 enables the MAF CCC; 40 then starts the reconnect identity check by
                    // reading AI.
                    case 39: {
                        getConfiguration().requestWriteCwfsMafCcc(true);
                    } break;
                    case 40: {
                        config.requestReadCwfsAi();
                    } break;
                } // switch
            }
        }

        // --------------------------------------------------------------------------------
        // 新規接続時の前半の処理
        // --------------------------------------------------------------------------------
        public class FirstHalfNewConnectHandlerTask implements IHandlerTask {

            /**
             * Name read on 23 and applied on 26.
             */
            private String mReadWatchName = null;

            private FirstHalfNewConnectHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "FirstHalfNewConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration config = getConfiguration();
                switch (aWhat) {
                    case 2: {
                        if(isWaitOnFirstWrite()) {
                            SystemClock.sleep(2000);
                        }
                        mCheckWaitForConnectionTask.run();
                    } break;

                    // Accepts only kinds 0, 1, 9 and 10 on a new connection. SMP-pairing devices
                    // stop here: a bonded one posts 62, which writes AI, and an unbonded one calls
                    // createBond, after which this task handles 61 by posting 999 and 62 by
                    // writing AI. Other devices set the analytics reset flag and write AI
                    // directly.
                    case 18: {  // Read BLEF
                        if(!(aObj instanceof byte[])) {
                            sendEmptyMessage(999);
                            return;
                        } else {
                            mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection((byte[]) aObj);
                            config.setWfsBlefKindsOfConnection(mKindsOfConnection);
                            if(getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection) == GattClientService.ConnectingContinueResult.FAILED) {
                                Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection);
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                                sendEmptyMessage(999);
                                return;
                            } else if((mKindsOfConnection != 0 && mKindsOfConnection != 1 && mKindsOfConnection != 9 && mKindsOfConnection != 10)) {
                                // 新規接続で許可されない接続種別
                                Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                                setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                                sendEmptyMessage(999);
                                return;
                            }

                            ConnectWatchClient client = getConnectWatchClient();
                            CasioLibUtil.DeviceType type = client.getDeviceType();
                            // A null device type posts 999 before any pairing check.
                            if(type == null) {
                                Log.e(Log.Tag.BLUETOOTH, "FirstHalfNewConnectHandlerTask#onHandleMessage() deviceType=null");
                                sendEmptyMessage(999);
                                return;
                            } else if(type.isSmpPairing()) {
                                // ペアリング済みなら次へ進み、未ペアリングならペアリングを実行する
                                boolean isBinded = client.isBonded();
                                Log.d(Log.Tag.BLUETOOTH, "FirstHalfNewConnectHandlerTask#onHandleMessage() isBonded()=" + isBinded);
                                if(isBinded) {
                                    sendEmptyMessage(62);
                                } else {
                                    // Pairing実行
                                    client.createBond();
                                }
                                return;
                            }
                        }
                        mIsNeedResetGoogleAnalyticsData = true;
                        config.requestWriteCwfsAi();
                    } break;

                    case 23: {  // WN
                        if(!(aObj instanceof String)) {
                            sendEmptyMessage(999);
                        } else {
                            mReadWatchName = (String) aObj;
                            config.requestReadCwfsBLEF();
                        }
                    } break;

                    // Same as CasioShb100Handler's 26: applies the read name, saves WatchInfo
                    // unless part-time link and always connect, then starts the second half.
                    case 26: {
                        WatchInfo watchInfo = config.getWatchInfo();
                        if(mReadWatchName != null) {
                            // 時計から読み出した名前を設定する
                            watchInfo.setName(mReadWatchName);
                        }
                        if(!getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                            getGattClientService().saveWatchInfo(watchInfo);
                        }

                        startSecondHalfTask();
                    } break;

                    case 27: {  // TPS TPL
                        postDelayed(mCheckWaitForConnectionTask, 3000);
                    } break;

                    case 39: {
                        config.requestWriteCwfsMafCcc(true);
                    } break;
                    // The new-connect path reads the watch name on 40 where the reconnect path
                    // reads AI.
                    case 40: {
                        config.requestReadCwfsWn();
                    } break;
                    // 61 posts 999; 62 is the bonded path and writes AI with the reset flag set,
                    // matching the non-pairing path.
                    case 61: {
                        sendEmptyMessage(999);
                    } break;
                    case 62: { // ペアリング済み
                        mIsNeedResetGoogleAnalyticsData = true;
                        config.requestWriteCwfsAi();
                    } break;
                } // switch
            }
        }

    // -----------------------------------------------------------------------------------------
        public class SecondHalfReconnectSTWHandlerTask implements IHandlerTask {

            private SecondHalfReconnectSTWHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfReconnectSTWHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration config = getConfiguration();
                switch (aWhat) {
                // 47 finishes both halves after cancelling a queued 999.
                case 47: {
                    removeMessages(999);    // Timer解除
                    finishAllSettings();
                    getConfiguration().notifyOnFinishIfNeeded();
                } break;
                // Updates the STW parameters in the configuration from the read bytes and writes
                // the same array back; a non-byte[] payload posts 999.
                case 48: {  // SSTWコネクションパラメータ
                    if(!(aObj instanceof byte[])) {
                        sendEmptyMessage(999);
                        return;
                    }

                    byte[] requestSstw = (byte[]) aObj;
                    config.updateCwfsSTWConnectionParameter(requestSstw);

                    // Write SSTWコネクションパラメータ
                    config.requestWriteCwfsSSTWConnectionParameter(requestSstw);
                } break;
                case 49: {
                    // Read STW Control
                    config.requestReadCwfsSTWControl();
                } break;
                } // switch
            }
        }

        // -----------------------------------------------------------------------------------------
        public class SecondHalfReconnectLocationIndicatorHandlerTask implements IHandlerTask, LocationAndHeightServer.IReceiveLocationIndicatorCommandListener {

            private final LocationAndHeightServer mLocationAndHeightServer;

            /**
             * Registers for location-indicator commands when the task is built, which happens when
             * kinds 7 starts the second half; 42 unregisters.
             */
            public SecondHalfReconnectLocationIndicatorHandlerTask() {
                mLocationAndHeightServer = getConnectWatchClient().getLocationAndHeightServer();
                mLocationAndHeightServer.addReceiveLocationIndicatorCommandListener(this);
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfReconnectLocationIndicatorHandlerTask#onHandleMessage() aWhat=" + aWhat);

                switch (aWhat) {
                    // Only checks the payload type; an Integer causes no action.
                    case 41: {
                        if(!(aObj instanceof Integer)) {
                            sendEmptyMessage(999);
                            return;
                        }
                    } break;
                    // Removes the listener before finishing, so later commands no longer reach
                    // this task.
                    case 42: {
                        // LIコマンドの受信登録を解除
                        if(mLocationAndHeightServer != null) {
                            mLocationAndHeightServer.removeReceiveLocationIndicatorCommandListener(this);
                        }

                        removeMessages(999);    // Timer解除
                        finishAllSettings();
                        getConfiguration().notifyOnFinishIfNeeded();
                    } break;
                }
            }

            @Override
            public void onReceiveLocationIndicatorCommand(int aCommand) {
                // Command 0 writes -2 as the configuration's kinds value; other commands are
                // ignored.
                if(aCommand == 0) {
                    getConfiguration().setWfsBlefKindsOfConnection(-2);
                }
            }
        }

        // -----------------------------------------------------------------------------------------
        public class SecondHalfFindMeNotParttimeTask implements IHandlerTask {

            private SecondHalfFindMeNotParttimeTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfFindMeNotParttimeTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration config = getConfiguration();
                switch (aWhat) {
                // 209 finishes both halves after cancelling a queued 999; kinds 11 issues no
                // request when this task starts.
                case 209: {
                    removeMessages(999);    // Timer解除
                    finishAllSettings();
                    config.notifyOnFinishIfNeeded();
                } break;
                } // switch
            }
        }

        // -----------------------------------------------------------------------------------------
        public class SecondHalfReconnectFishLogHandlerTask implements IHandlerTask {

            private SecondHalfReconnectFishLogHandlerTask() {}

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfReconnectFishLogHandlerTask#onHandleMessage() aWhat=" + aWhat);

                switch (aWhat) {
                // startSecondHalfTask already started the fish-data transfer; 301 cancels a queued
                // 999 and finishes both halves.
                case 301: {  // Fishデータ転送
                    removeMessages(999);    // Timer解除
                    finishAllSettings();
                    getConfiguration().notifyOnFinishIfNeeded();
                } break;
                } // switch
            }
        }
    }
}
