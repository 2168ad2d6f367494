/*
 * Mirrors the phone's status-bar notifications onto a connected watch over BLE, and sends
 * incoming-call alerts and their removal. The OS list handed to updateNotifications is diffed on
 * the service handler against what the watch already holds. Each send first takes a connection
 * process token, which is released when the writer reports back or when the update stops early.
 * Each change becomes a byte record from NotificationValueBuilder, queued in a NotificationWriter
 * that splits it into MTU-sized, bit-inverted chunks and writes them one by one on the main
 * looper. Sending is gated by the watch's notification manager value, read and rewritten through
 * the features-service listener, and by a static start/stop status set from that value's command
 * byte.
 */
package com.dradania.casiolib.notification;

import android.app.Notification;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionState;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.NotificationManagerNotificationItem;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibWatchPrefs;
import com.dradania.casiolib.util.Log;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Built once per watch connection; the constructor registers the features-service listener and
 * close unregisters it, so close must be called before the instance is dropped.
 */
public class NotificationManagerServer implements ICasioLibServer {
	/**
	 * START allows sending and STOP blocks it; isEnableNotification checks this value.
	 */
	public enum StartCommandStatus {
		START,
		STOP
	}
	private static final String DATE_FORMAT = "yyyyMMdd'T'HHmmssZ";
	/**
	 * Static, so the status is shared by every instance. It starts at STOP, so nothing is sent
	 * until a command byte of 0, 1 or 2 arrives or setStartCommandStatus is called.
	 */
	private static StartCommandStatus mStartCommandStatus = StartCommandStatus.STOP; 

	private final GattClientService mGattClientService;
	private final ConnectWatchClient mConnectWatchClient;
	private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
	private final Handler mHandler;

	/**
	 * Private copy of the watch's last notification manager value; it supplies the per-field size
	 * limits and the turning setting, and close sets it back to null.
	 */
	private byte[] mNotificationManagerValue = null;
	/**
	 * Set through setEnableAppSetting; when false, isEnableNotification returns false whatever the
	 * watch reports.
	 */
	private boolean mEnableAppSetting = true;
	/**
	 * Chunk size for NotificationWriter, 20 until the watch condition has been read.
	 */
	private int mMtuSize = 20;
	/**
	 * Nothing in this class resets it, so the write-back of the manager value is attempted at most
	 * once per instance.
	 */
	private boolean mWriteNotificationManagerOnce = false;

	/**
	 * Snapshot of the OS notifications last passed to updateNotifications, replaced whole on each
	 * call.
	 */
	private final List<StatusBarNotification> mCurrentOSNotificationList = new ArrayList<StatusBarNotification>();
	/**
	 * OS notification to watch ID for each added record queued to the watch; entries missing from
	 * a later OS snapshot are turned into delete records.
	 */
	private final Map<StatusBarNotification, Integer> mCurrentWatchNotificationList = new HashMap<StatusBarNotification, Integer>();
	/**
	 * Watch ID of the pending incoming-call record, or -1 when there is none.
	 */
	private int mRingingNotificationId = -1;

	/**
	 * True after construction and after each disconnect, so the next update sends every eligible
	 * notification; a successful write clears it, and after that only notifications newer than
	 * mLastUpdateWatchNotificationsTime are sent.
	 */
	private boolean mIsSendAllNotificationsAtNextTime = true;
	/**
	 * Source of watch IDs, starting at 0 and rising by one per added record; a disconnect does not
	 * reset it.
	 */
	private final AtomicInteger mWatchNotificationIdCreator = new AtomicInteger();

	/**
	 * Token held while a regular update is in progress; only the releaseTokenTask in
	 * updateWatchNotifications releases it and sets it back to null.
	 */
	private ConnectionProcessToken mUpdateNotificationConnectionProcessToken = null;
	/**
	 * Latest notification time known to be covered; loaded from the watch prefs here and saved
	 * back only after a successful write.
	 */
	private long mLastUpdateWatchNotificationsTime;

	private final RemoteWatchFeatureServiceListenerBase mRemoteWatchFeatureServiceListener = new RemoteWatchFeatureServiceListenerBase() {
		// A change pushed by the watch takes the same path as a read, so the start/stop command it
		// carries is handled either way.
		@Override
		public void onChangedNotificationManager(byte[] aValue) {
			updateNotificationManagerValue(aValue);
		}

		// On a successful read, stores the value, does the one-time write-back, then tells the
		// GATT service that the notification settings can be restored; a failed read changes
		// nothing.
		@Override
		public void onReadNotificationManager(int aStatus, byte[] aValue) {
        	Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - onReadNotificationManager() aStatus=" + aStatus + " mWriteNotificationManagerOnce=" + mWriteNotificationManagerOnce);
			if (aStatus == BluetoothGatt.GATT_SUCCESS) {
				updateNotificationManagerValue(aValue);
				if(!mWriteNotificationManagerOnce) {
					mWriteNotificationManagerOnce = true;
					requestWriteNotificationManager(aValue);
				}
				mGattClientService.notifyRestoreNotificationSetting(mConnectWatchClient.getDevice());
			}
		}

		// Derives the chunk size from the MTU reported by the watch after
		// CasioLibUtil.getSmallMtuSizeIfNeed has adjusted it.
		@Override
		public void onReadWatchCondition(int aStatus, byte[] aValue) {
			if (aStatus == BluetoothGatt.GATT_SUCCESS) {
				int watchMtuSize = RemoteCasioWatchFeaturesService.getWatchConditionMtuSize(aValue);
				Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - onReadWatchCondition() MTU size=" + watchMtuSize);
				watchMtuSize = CasioLibUtil.getSmallMtuSizeIfNeed(watchMtuSize);
				// Takes 4 bytes off the MTU and keeps at least 1: an MTU of 23 gives chunks of 19
				// bytes, and an MTU of 4 or less gives 1.
				mMtuSize = Math.max(watchMtuSize - 3 - 1, 1);

			}
		}
	};

	/**
	 * Sends queued records strictly one chunk at a time: each write waits for its
	 * onWriteNotification callback, waits mWriteInterval more, then sends the next chunk. The
	 * finish listener gets true once the queue is empty and false on the first failed write, which
	 * also drops everything still queued. Each instance is used for one batch.
	 */
	public static class NotificationWriter extends Handler {
		private static final int MSG_START = 1;
		private static final int MSG_WRITE_NEXT_DATA = 2;
		private static final int MSG_FAIL = 99;

		/**
		 * Records waiting to be sent; guarded by mWriteDataListLock because addWriteData may run
		 * off the main looper.
		 */
		private final List<byte[]> mWriteDataList = new ArrayList<byte[]>();
		private final Object mWriteDataListLock = new Object();

		private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
		private final int mMtuSize;
		private final int mWriteInterval;
		private final IOnFinishListener mFinishListener;

		/**
		 * Stops a second MSG_START from starting a parallel write chain while one is running.
		 */
		private boolean mIsRunning = false;
		/**
		 * Record being split into chunks, and the offset of its first unsent byte.
		 */
		private byte[] mCurrentData = null;
		private int mCurrentDataIndex = 0;

		/**
		 * Drops the queued records and any partly sent record, so nothing more is written after a
		 * failure.
		 */
		private void clear() {
        	Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - clear()");
			synchronized (mWriteDataListLock) {
				mWriteDataList.clear();
				mCurrentData = null;
				mCurrentDataIndex = 0;
			}
		}

		/**
		 * Returns the next chunk of at most mMtuSize bytes, moving on to the next queued record
		 * once the current one is used up, and returns null when nothing is left. Records never
		 * share a chunk, so each record's last chunk may be short.
		 */
		private byte[] getNextData() {
			if (mCurrentData == null) {
				synchronized (mWriteDataListLock) {
					if (mWriteDataList.isEmpty()) {
						return null;
					}
					mCurrentData = mWriteDataList.remove(0);
					mCurrentDataIndex = 0;
				}
			}

			byte[] ret;
			// With mMtuSize 19, a 50-byte record goes out as chunks of 19, 19 and 12 bytes; the
			// third call takes the final branch and clears mCurrentData.
			if (mCurrentData.length - mCurrentDataIndex <= mMtuSize) {
				ret = new byte[mCurrentData.length - mCurrentDataIndex];
				System.arraycopy(mCurrentData, mCurrentDataIndex, ret, 0, ret.length);
				mCurrentData = null;
				mCurrentDataIndex = 0;
			} else {
				ret = new byte[mMtuSize];
				System.arraycopy(mCurrentData, mCurrentDataIndex, ret, 0, ret.length);
				mCurrentDataIndex += mMtuSize;
			}
        	Log.d(Log.Tag.BLUETOOTH, "NotificationWriter() getNextData() ret(before inverted)=" + CasioLibUtil.toHexString(ret));
        	
			// The data is sent bit-inverted
			for (int i = 0; i < ret.length; i++) {
				// Example: 0x00 goes out as 0xFF and 0x5A as 0xA5.
				ret[i] = (byte)~ret[i]; 
			}
        	return ret;
		}

		/**
		 * Writes one chunk and uses a one-time listener to move the chain on: success schedules
		 * the next chunk after mWriteInterval, and any other status reports failure.
		 */
		private void requestWriteNotification(byte[] aData) {
        	Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - requestWriteNotification() value-len=" + aData.length + ", value=" + CasioLibUtil.toHexString(aData));
        	Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - requestWriteNotification() c-index=" + mCurrentDataIndex + ", c-data=" + CasioLibUtil.toHexString(mCurrentData));
			// The listener is added before the write is issued, so a callback that comes back
			// quickly is not missed.
			mWatchFeaturesService.addListener(new RemoteWatchFeatureServiceListenerBase() {
				@Override
				public void onWriteNotification(int aStatus) {
					// Removed on its first callback, so each chunk's listener reacts only once and
					// listeners do not pile up on the shared service.
					mWatchFeaturesService.removeListener(this);
					if (aStatus == BluetoothGatt.GATT_SUCCESS) {
						sendEmptyMessageDelayed(MSG_WRITE_NEXT_DATA, mWriteInterval);
					} else {
						sendEmptyMessage(MSG_FAIL);
					}
				}
			});
			mWatchFeaturesService.writeCasioNotification(aData);
		}

		/**
		 * Runs on the main looper, so the start, chunk-write and fail steps never overlap.
		 */
		@Override
		public void handleMessage(Message aMsg) {
			switch (aMsg.what) {
			case MSG_START:
				if (!mIsRunning) {
		        	Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - start");
					mIsRunning = true;
					sendEmptyMessage(MSG_WRITE_NEXT_DATA);
				}
				break;
			case MSG_WRITE_NEXT_DATA: {
				byte[] data = getNextData();
				// A null chunk means the queue is empty; mIsRunning is cleared before reporting so
				// that a later write() can start again.
				if (data == null) {
		        	Log.d(Log.Tag.BLUETOOTH, "NotificationWriter - finish");
					mIsRunning = false;
					mFinishListener.onFinish(true);
				} else {
					requestWriteNotification(data);
				}
				break;
			}
			case MSG_FAIL:
				Log.w(Log.Tag.BLUETOOTH, "NotificationWriter - failed");
				// Clears the queue before reporting false, so the finish listener sees no leftover
				// data.
				clear();
				mIsRunning = false;
				mFinishListener.onFinish(false);
				break;
			}
		}

    	/**
    	 * The write interval is in milliseconds, because it is passed straight to
    	 * sendEmptyMessageDelayed.
    	 */
    	public NotificationWriter(RemoteCasioWatchFeaturesService aWatchFeaturesService, int aMtuSize, int aWriteInterval, IOnFinishListener aFinishListener) {
    		// Bound to the main looper, so the message chain runs there whichever thread created
    		// the writer.
    		super(Looper.getMainLooper());
    		Log.d(Log.Tag.BLUETOOTH, "NotificationWriter() mtuSize=" + aMtuSize + ", writeInterval=" + aWriteInterval);

    		mWatchFeaturesService = aWatchFeaturesService;
    		mMtuSize = aMtuSize;
    		mWriteInterval = aWriteInterval;
    		mFinishListener = aFinishListener;
    	}

    	/**
    	 * Queues a whole record; it is split into chunks only when sent, and may be added while a
    	 * write chain is running.
    	 */
    	public void addWriteData(byte[] aData) {
        	Log.d(Log.Tag.BLUETOOTH, "NotificationWriter() addWriteData() aData=" + CasioLibUtil.toHexString(aData));
    		synchronized (mWriteDataListLock) {
        		mWriteDataList.add(aData);
    		}
    	}

    	/**
    	 * Starts sending only what is queued; records must be added before this call or while the
    	 * chain is still running.
    	 */
    	public void write() {
    		Log.d(Log.Tag.BLUETOOTH, "NotificationWriter() write() mWriteDataList.size()=" + mWriteDataList.size());
    		sendEmptyMessage(MSG_START);
    	}
	}

	/**
	 * The handler comes from the GATT service, and the regular and incoming-call updates run on
	 * it. The listener is registered only if the connection has a features service.
	 */
	public NotificationManagerServer(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient) {
		mGattClientService = aGattClientService;
		mConnectWatchClient = aConnectWatchClient;
		mHandler = aGattClientService.getServiceHandler();
		mCasioWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
		if (mCasioWatchFeaturesService != null) {
			mCasioWatchFeaturesService.addListener(mRemoteWatchFeatureServiceListener);
		}
		// Restores the time mark across connections, so after the first full send a reconnect does
		// not send notifications that were already sent.
		mLastUpdateWatchNotificationsTime = aConnectWatchClient.getWatchPrefs().getNotificationManagerLastUpdateWatchTime();
        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer#NotificationManagerServer() mLastUpdateWatchNotificationsTime=" + formatDateTimeDefault(mLastUpdateWatchNotificationsTime));
	}

	/**
	 * These formatters only build log text: the millisecond value followed by the date and offset
	 * in the given zone, the device default zone, or UTC.
	 */
	private static String formatDateTime(long aTimeStampMillis, TimeZone aWatchTimeZone) {
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		Calendar cal = TimeCorrectInfo.getDeviceCalendar(aTimeStampMillis);
		cal.setTimeZone(aWatchTimeZone);
		dateFormat.setTimeZone(cal.getTimeZone());
		return aTimeStampMillis + "(" + dateFormat.format(cal.getTime()) + ")";
	}

	private static String formatDateTime(Calendar aCalendar) {
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		dateFormat.setTimeZone(aCalendar.getTimeZone());
		return aCalendar.getTime().getTime() + "(" + dateFormat.format(aCalendar.getTime()) + ")";
	}

	private static String formatDateTimeDefault(long aTimeStampMillis) {
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		Calendar cal = TimeCorrectInfo.getDeviceCalendar(aTimeStampMillis);
		cal.setTimeZone(TimeZone.getDefault());
		dateFormat.setTimeZone(cal.getTimeZone());
		return aTimeStampMillis + "(" + dateFormat.format(cal.getTime()) + ")";
	}

	private static String formatDateTimeUTC(long aTimeStampMillis) {
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(aTimeStampMillis);
		dateFormat.setTimeZone(cal.getTimeZone());
		return aTimeStampMillis + "(" + dateFormat.format(cal.getTime()) + ")";
	}

	/**
	 * Builds a one-line log summary of a notification, listing only the ongoing, group-summary and
	 * foreground-service flags it tests.
	 */
	private String convertStatusBarNotificationToString(StatusBarNotification aNotification) {
		Notification notification = aNotification.getNotification();
		StringBuilder sb = new StringBuilder();
		if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
			sb.append("FLAG_ONGOING_EVENT");
			sb.append(",");
		}
		if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
			sb.append("FLAG_GROUP_SUMMARY");
			sb.append(",");
		}
		if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) {
			sb.append("FLAG_FOREGROUND_SERVICE");
			sb.append(",");
		}
		return 
				"StatusBarNotification("
				+ "id=" + aNotification.getId()
				+ " posttime=" + formatDateTimeDefault(getNotificationTime(aNotification))
				+ " pkg=" + aNotification.getPackageName()
				+ " category=" + notification.category
				+ " flags=" + sb.toString()
				+ " )";
	}

	/**
	 * Prefers the expanded big text and falls back to the normal text when the big text is null or
	 * empty; returns null when neither is set.
	 */
	private static String getNotificationMessage(StatusBarNotification aNotification) {
		CharSequence message;
		message = aNotification.getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
		if (TextUtils.isEmpty(message)) {
			message = aNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
		}
		return message == null ? null : message.toString();
	}

	/**
	 * Uses the notification's own `when` if it is positive and the post time otherwise; one
	 * package listed here always uses the post time. This value drives the diff, the time filter,
	 * cut-in and the date sent to the watch.
	 */
	private static long getNotificationTime(StatusBarNotification aNotification) {
		if("com.viber.voip".equals(aNotification.getPackageName())) {
			return aNotification.getPostTime();
		}
		if (aNotification.getNotification().when > 0) {
			return aNotification.getNotification().when;
		}
		return aNotification.getPostTime();
	}

	/**
	 * Returns null when the notification has no title extra.
	 */
	public static String getNotificationTitle(StatusBarNotification aNotification) {
		CharSequence title;
		title = aNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
		return title == null ? null : title.toString();
	}

	/**
	 * Matches by package name, notification ID and getNotificationTime; an app that reposts the
	 * same ID with a new time is therefore treated as a new notification, so the old record is
	 * deleted and a new one added.
	 */
	public static boolean isEqualsNotification(StatusBarNotification aN1, StatusBarNotification aN2) {
		return aN1.getPackageName().equals(aN2.getPackageName())
				&& aN1.getId() == aN2.getId()
				&& getNotificationTime(aN1) == getNotificationTime(aN2);
	}

	/**
	 * Asks for a connection process token and, once it is granted, stores it and runs the regular
	 * update on the service handler.
	 */
	private void postUpdateWatchNotifications() {
	    Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - postUpdateWatchNotifications()");
	    mConnectWatchClient.requestConnectionProcessToken(ConnectionProcessTokenType.NOTIFICATION_MANAGER_SERVER, new ConnectionProcessTokenTask() {
			
			@Override
			public void run(final ConnectionProcessToken aToken) {
				// The token callback may arrive on another thread; posting keeps the token field
				// and the notification maps on the service handler.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mUpdateNotificationConnectionProcessToken = aToken;
						updateWatchNotifications();
					}
				});
			}
		});
	}

	/**
	 * Diffs the OS snapshot against mCurrentWatchNotificationList, queues delete records for watch
	 * entries no longer in the OS list and add records for new eligible notifications, then starts
	 * the writer. The token is released on every early return and otherwise in the writer's finish
	 * listener.
	 */
	private void updateWatchNotifications() {
		// Safe to call twice: the null check makes a second call do nothing.
		final Runnable releaseTokenTask = new Runnable() {
			
			@Override
			public void run() {
				if (mUpdateNotificationConnectionProcessToken != null) {
					mUpdateNotificationConnectionProcessToken.releaseToken();
					mUpdateNotificationConnectionProcessToken = null;
				}
			}
		};
		
		Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications()");
		// Returns early with the token released, so a disabled state does not block other
		// connection processes.
		if (!isEnableNotification()) {
			releaseTokenTask.run();
			return;
		}

		// The home-time city gives the time zone used for the dates sent; a null result means the
		// watch is disconnected.
		final DSTCityInfo htCityInfo = CityReaderWriter.getHTCity(mConnectWatchClient);
		if (htCityInfo == null) {
			// Disconnected
			Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications() htCityInfo == null (disconnected)");
			releaseTokenTask.run();
			return;
		}

		// Gives way if the air data configuration sequence is first in line for the connection
		// process token; the OS snapshot is kept, so a later update still sends it.
		if (mConnectWatchClient.isFirstConnectionProcessTokenType(ConnectionProcessTokenType.BLE_CONFIGURATION_AIR_DATA_SEQUENCE)) {
			Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications() updating AirData.");
			releaseTokenTask.run();
			return;
		}

		// delStatusBarNotifications starts as every notification on the watch; each one matched in
		// the OS list is removed from it, so whatever is left gets deleted.
		final List<StatusBarNotification> addStatusBarNotifications = new ArrayList<StatusBarNotification>();
		final List<StatusBarNotification> delStatusBarNotifications = new ArrayList<StatusBarNotification>(mCurrentWatchNotificationList.keySet());
		// The listener closes over both lists, so the shared data is updated with exactly what
		// this batch added and deleted, and only when the write succeeded.
		final NotificationWriter writer = new NotificationWriter(mCasioWatchFeaturesService, mMtuSize,
				CasioLibPrefs.getNotificationWriteDataInterval(mGattClientService, mConnectWatchClient.getDeviceType()),
				new IOnFinishListener() {

					@Override
					public void onFinish(boolean aSuccess) {
						Log.d(Log.Tag.BLUETOOTH, "NotificationWriter#onFinish() aSuccess=" + aSuccess);

						// On failure the time mark is not saved and the send-all flag stays as it
						// was, yet the added entries are already in mCurrentWatchNotificationList
						// and the deleted ones are gone from it.
						if(aSuccess) {
							mConnectWatchClient.getWatchPrefs().setNotificationManagerLastUpdateWatchTime(mLastUpdateWatchNotificationsTime);
							mIsSendAllNotificationsAtNextTime = false;
							NotificationDataForPreAlpha.getInstance().updateNotifyWatchNotifications(addStatusBarNotifications, delStatusBarNotifications);
						}
						mGattClientService.notifyOnNotificationChanged();
						
						releaseTokenTask.run();
					}
				});

		// All dates in this batch are converted to the zone of the watch's home-time city rather
		// than the phone's zone.
		final TimeZone htCityTimeZone = htCityInfo.getTimeZone(mConnectWatchClient.getDeviceType());
		Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications() getDeviceTimeZone: " + TimeCorrectInfo.getDeviceTimeZone());
		Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications()    htCityTimeZone: " + htCityTimeZone);
		
		// A notification passes the app filter when the all-apps switch is on or its package is in
		// the database's list of enabled apps.
		boolean isFilterEnable = CasioLibPrefs.getNotificationFilterAllAppsOn(mGattClientService);
		final List<String> aruList = CasioLib.getInstance().getDBHelper().getNotificationFilterApplicationOnList();

		// lastNotification is the newest notification that will be sent and is the only candidate
		// for the cut-in flag; lastNotificationTime is the newest time among all OS notifications,
		// whether or not they are sent.
		StatusBarNotification lastNotification = null;
		long lastNotificationTime = 0;
		for (StatusBarNotification notification : mCurrentOSNotificationList) {
			Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications() OS Notification: " + convertStatusBarNotificationToString(notification));
			final long notificationTime = getNotificationTime(notification);

			boolean isSend = true;

			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() check mCurrentWatchNotificationList");
			// Notifications already on the watch are never sent again; matching them also stops
			// them from being deleted.
			for (StatusBarNotification current : mCurrentWatchNotificationList.keySet()) {
				if (isEqualsNotification(notification, current)) {
					Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() isEqualsNotification()[in]");
					delStatusBarNotifications.remove(current);
					isSend = false;
					break;
				}
			}
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() add=" + isSend);

			if (isSend) {
				Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() check Filter Settings");
				final boolean isCONTAIN = aruList.contains(notification.getPackageName());
				isSend = isFilterEnable || isCONTAIN;
				Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() add=" + isSend);

				// After the first full send, only notifications newer than the last update are sent
				if (!mIsSendAllNotificationsAtNextTime && isSend) {
					Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() osNotificationTime=" + formatDateTimeDefault(notificationTime) + ", mLastUpdateWatchNotificationsTime=" + formatDateTimeDefault(mLastUpdateWatchNotificationsTime));
					// Example: with a mark of 1000, a notification at 1000 is skipped and one at
					// 1001 is sent.
					isSend = notificationTime > mLastUpdateWatchNotificationsTime;
					Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() add=" + isSend);
				}

				if(isSend) {
					Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() ongoing=" + ((notification.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0));
					final Notification mNotification = notification.getNotification();
					final String mCategory = mNotification.category==null ? "" : mNotification.category;
					// Null and empty categories are both treated as an empty category, which makes
					// this true; the ongoing-event rule below uses it.
					final boolean mShouldCategoryCheck = TextUtils.isEmpty(mCategory);
					final String mPackageName = notification.getPackageName();

					// Exclude foreground services, calls, group summaries and ongoing notifications not meant for the watch
					if ((mNotification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0
							|| (!mShouldCategoryCheck && mCategory.equals(Notification.CATEGORY_CALL) && (!"jp.naver.line.android".equals(mPackageName)
							&& !"com.facebook.orca".equals(mPackageName) && !"com.viber.voip".equals(mPackageName) && !"com.skype.raider".equals(mPackageName) && !"com.snapchat.android".equals(mPackageName) && !"com.kakao.talk".equals(mPackageName) && !"com.tencent.mm".equals(mPackageName) && !"com.google.android.talk".equals(mPackageName) && !"com.Slack".equals(mPackageName)))
							|| (((mNotification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) && (!"com.whatsapp".equals(mPackageName) || !mCategory.equals(Notification.CATEGORY_CALL)))
							|| (((mNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
									&& (mShouldCategoryCheck
									|| mCategory.equals(Notification.CATEGORY_TRANSPORT)
									|| mCategory.equals(Notification.CATEGORY_SYSTEM)
									|| mCategory.equals(Notification.CATEGORY_NAVIGATION)
									|| mCategory.equals("PRIORITY_CATEGORY_CALLS")
									)
									&& !"com.tencent.mm".equals(mPackageName)
									&& !"com.facebook.orca".equals(mPackageName))
								|| (Notification.CATEGORY_SERVICE.equals(mCategory) && "com.facebook.orca".equals(mPackageName))
							) {
						// Dropped when any clause holds: a foreground service; a call category
						// outside a fixed list of package names; a group summary, except one
						// package when its category is call; an ongoing event with an empty,
						// transport, system, navigation or "PRIORITY_CATEGORY_CALLS" category,
						// except two packages; or the service category from one package.
						isSend = false;
					}
					Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() add=" + isSend);
				}
			}

			if(isSend) {
				// Because of <=, when two times are equal the later one in list order wins.
				if(lastNotification == null
						|| getNotificationTime(lastNotification) <= notificationTime) {
					lastNotification = notification;
				}
				Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() add[in]");
				addStatusBarNotifications.add(notification);
			}

			// Example: if the OS list holds a sent notification at 100 and a filtered-out one at
			// 200, lastNotificationTime ends at 200.
			if (lastNotificationTime < notificationTime) {
				lastNotificationTime = notificationTime;
			}
		}

		// Deletes are queued before adds, so the watch frees its old entries first; each watch ID
		// is taken out of the map as its delete record is built.
		for (StatusBarNotification delNotification : delStatusBarNotifications) {
			// Every notification in delStatusBarNotifications came from the map's keys, so remove
			// always returns an ID here.
			writer.addWriteData(NotificationValueBuilder.createDeleteNotification(mCurrentWatchNotificationList.remove(delNotification)).build());
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() delete Notification: " + delNotification.toString());
		}

		// Only the newest 10 notifications are sent
		int addNum = addStatusBarNotifications.size();
		// Keeps the last 10 entries in list order; the cut-in candidate can be among those
		// dropped, and then no record gets cut-in.
		if (addNum > 10) {
			// Example: with 13 entries, indexes 0 to 2 are dropped and the list shrinks to the
			// remaining 10, because clearing the subList view removes them from the backing list.
			final List<StatusBarNotification> storage = addStatusBarNotifications.subList(0, addNum - 10);
			for (StatusBarNotification stored : storage) {
				Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() remove for add Notification: " + stored.toString()
						+ ", cutIn=" + (stored == lastNotification));
			}
			storage.clear();
			addNum = 10;
		}

		// Cut-in is never set while the connection state is CONNECTING.
		final boolean isNotConnectionStateConnecting = mConnectWatchClient.getConnectionState() != ConnectionState.CONNECTING;
		Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() isNotConnectionStateConnecting: " + isNotConnectionStateConnecting);
		// Copied before the loop, because mLastUpdateWatchNotificationsTime is raised inside it
		// and the cut-in test must compare with the mark from before this batch.
		long currentLastUpdateWatchNotificationsTime = mLastUpdateWatchNotificationsTime;
		boolean currentIsSendAllNotificationsAtNextTime = mIsSendAllNotificationsAtNextTime;
		for (int i = 0; i < addNum; i++) {
			StatusBarNotification addNotification = addStatusBarNotifications.get(i);
			// The ID is recorded before the write is confirmed, so a later diff treats the
			// notification as present on the watch.
			final int notificationId = mWatchNotificationIdCreator.getAndIncrement();
			mCurrentWatchNotificationList.put(addNotification, notificationId);

			String appName = CasioLibUtil.getApplicationName(mGattClientService, addNotification.getPackageName());
			// Size limits are read from the watch's current manager value for each record.
			final int appNameMaxLength = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue, NotificationManagerNotificationItem.APP_NAME);
			String title = getNotificationTitle(addNotification);
			final int titleMaxLength = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue, NotificationManagerNotificationItem.TITLE);
			final String message = getNotificationMessage(addNotification);
			final int messageMaxLength = RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue, NotificationManagerNotificationItem.MASSAGE);
			// A title that only repeats the app name is replaced by the message
			if (!TextUtils.isEmpty(title) && TextUtils.equals(title, appName)) {
				title = message;
			}
			final long time = getNotificationTime(addNotification);
			// Example during a full send: with a previous mark of 500, a newest notification at
			// 400 gets no cut-in and one at 600 does. Outside a full send the time filter has
			// already required a time above the mark.
			boolean cutIn = isNotConnectionStateConnecting && addNotification == lastNotification;
			if(cutIn && currentIsSendAllNotificationsAtNextTime) {
				cutIn = currentLastUpdateWatchNotificationsTime < time;
				Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() cutIn: lastUpdateWatchNotificationsTime=" + formatDateTimeDefault(currentLastUpdateWatchNotificationsTime) + " < notificationTime=" + formatDateTimeDefault(time) + " is " + cutIn);
			}

			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() add Notification: " + addNotification);
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()     id=" + notificationId);
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()     cutIn=" + cutIn);
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()     category=" + addNotification.getNotification().category);
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()     notificationTime=" + time);
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()     date(original)=" + formatDateTimeUTC(time));
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()     date(device  )=" + formatDateTimeDefault(time));
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()     date(to watch)=" + formatDateTime(time, htCityTimeZone));
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()     appName=" + appName + ", length(UTF-8)=" + (appName == null ? 0 : appName.getBytes(StandardCharsets.UTF_8).length));
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()     title=" + title + ", length(UTF-8)=" + (title == null ? 0 : title.getBytes(StandardCharsets.UTF_8).length));
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications()     message=" + message + ", length(UTF-8)=" + (message == null ? 0 : message.getBytes(StandardCharsets.UTF_8).length));

			// Each record carries this batch's ID, the category mapped to the watch's codes, the
			// date in the home-time zone, and the size-limited texts.
			writer.addWriteData(NotificationValueBuilder.createAddedNotification(notificationId)
					.setCategory(addNotification.getNotification().category)
					.setDate(time, htCityTimeZone)
					.setAppName(appName, appNameMaxLength)
					.setTitle(title, titleMaxLength)
					.setMessage(message, messageMaxLength)
					.setCutInFlag(cutIn)
					.build());
			// Raised only while at least one record is added, and to the newest OS time rather
			// than the newest sent time; example: a mark of 150 with lastNotificationTime 200
			// becomes 200.
			mLastUpdateWatchNotificationsTime = Math.max(mLastUpdateWatchNotificationsTime, lastNotificationTime);
			Log.d(Log.Tag.BLUETOOTH, "    updateWatchNotifications() mLastUpdateWatchNotificationsTime=" + formatDateTimeDefault(mLastUpdateWatchNotificationsTime));
		}
		// Even with nothing queued, the writer finishes at once with success, so the token is
		// still released through the finish listener.
		writer.write();
	}

	/**
	 * Sends one incoming-call notification outside the OS list diff. It always uses the call
	 * category and cut-in, takes the display name or else the number as title, and has no app name
	 * or message. Its ID is kept in mRingingNotificationId for sendRingingStopNotifications rather
	 * than in mCurrentWatchNotificationList, so the regular update never deletes it. It holds no
	 * connection token, so it does not wait for an air data sequence and releases no token of a
	 * regular update.
	 */
	private void updateWatchNotifications(final String aNumber, final String aDisplayName, final long aPostTime) {
		Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications(3 args)");
		if (!isEnableNotification()) {
			return;
		}
		final DSTCityInfo htCityInfo = CityReaderWriter.getHTCity(mConnectWatchClient);
		Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateWatchNotifications(3 args) htCityInfo=" + htCityInfo);
		if (htCityInfo == null) {
			return;
		}
		final NotificationWriter writer = new NotificationWriter(mCasioWatchFeaturesService, mMtuSize,
				CasioLibPrefs.getNotificationWriteDataInterval(mGattClientService, mConnectWatchClient.getDeviceType()),
				new IOnFinishListener() {

					@Override
					public void onFinish(boolean aSuccess) {
						mGattClientService.notifyOnNotificationChanged();
					}
				});
		final TimeZone htCityTimeZone = htCityInfo.getTimeZone(mConnectWatchClient.getDeviceType());
		// Takes its ID from the same counter as the regular updates, so it cannot collide with IDs
		// still held in mCurrentWatchNotificationList.
		final int notificationId = mWatchNotificationIdCreator.getAndIncrement();
		writer.addWriteData(NotificationValueBuilder.createAddedNotification(notificationId)
				.setCategory(Notification.CATEGORY_CALL)
				.setDate(aPostTime, htCityTimeZone)
				.setAppName(null, RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue, NotificationManagerNotificationItem.APP_NAME))
				.setTitle(TextUtils.isEmpty(aDisplayName) ? aNumber == null ? null : (aNumber.toString()) : aDisplayName, RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue, NotificationManagerNotificationItem.TITLE))
                .setMessage(null, RemoteCasioWatchFeaturesService.getNotificationManagerNotificationMaxSize(mNotificationManagerValue, NotificationManagerNotificationItem.MASSAGE))
				.setCutInFlag(true)
				.build());
		writer.write();
		
		// Stored right after starting the write and not tied to its outcome; a second call
		// overwrites the ID, so only the latest incoming call can be deleted.
		mRingingNotificationId = notificationId;
	}

	/**
	 * Forgets what the watch holds and forces a full send next time; the OS snapshot, the ringing
	 * ID and the time mark are kept.
	 */
	public void onDisconnected() {
		Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - onDisconnected()");
		mCurrentWatchNotificationList.clear();
		mIsSendAllNotificationsAtNextTime = true;
	}

	/**
	 * Keeps a private copy of the value so later changes to the caller's array do not reach it,
	 * then acts on the command byte: 0, 1 and 2 set START and broadcast an update request within
	 * the app's own package, and 16, 17, 18 and 32 set STOP. Other values leave the status as it
	 * was.
	 */
	private void updateNotificationManagerValue(byte[] aNotificationManagerValue) {
		mNotificationManagerValue = aNotificationManagerValue == null ? null
				: Arrays.copyOf(aNotificationManagerValue, aNotificationManagerValue.length);
		byte command = RemoteCasioWatchFeaturesService.getNotificationManagerCommand(aNotificationManagerValue);
		switch(command) {
			case 0:
		    case 1:
		    case 2:
		    	// Check for LLE
		    	if (mConnectWatchClient.isDuringLLE()) {
		        	Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateNotificationManagerValue() PendingNotification");
		        	// During LLE a start command is not acted on, and the status stays as it was.
		        	break;
		    	}
				// The static status is set before the broadcast, so the update the broadcast leads
				// to finds sending enabled.
				mStartCommandStatus = StartCommandStatus.START;
				// setPackage limits the broadcast to receivers in the same package as the GATT
				// service.
				final Intent intent = new Intent("com.dradania.casiolib.intent.action.ACTION_UPDATE_WATCH_NOTIFICATIONS").setPackage(mGattClientService.getPackageName());
				mGattClientService.sendBroadcast(intent);
				break;
			case 16:
			case 17:
			case 18:
			case 32:
				// STOP makes isEnableNotification return false for every instance until a later
				// start command.
				mStartCommandStatus = StartCommandStatus.STOP;
				break;
		}
    	Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateNotificationManagerValue() mStartCommandStatus=" + mStartCommandStatus);
	}

	/**
	 * Detaches from the watch's features service and drops the stored value; the static start/stop
	 * status is left unchanged.
	 */
	@Override
	public void close() {
		mNotificationManagerValue = null;
		if (mCasioWatchFeaturesService != null) {
			mCasioWatchFeaturesService.removeListener(mRemoteWatchFeatureServiceListener);
		}
	}

	/**
	 * Builds the value to write back from the value just read: the language fields come from the
	 * stored prefs when the device type supports them and are cleared otherwise, and every
	 * text-size limit is set to 0 when the device type does not support that setting. The write is
	 * skipped when the result equals what was read.
	 */
	private void requestWriteNotificationManager(byte[] aWatchValue) {
        Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - requestWriteNotificationManager() watchValue=" + CasioLibUtil.toHexString(aWatchValue));
		if (aWatchValue != null) {
			final byte[] writeValue = Arrays.copyOf(aWatchValue, aWatchValue.length);

			if (mConnectWatchClient.getDeviceType().isEnableNotificationManagerLanguageSetting()) {
				CasioLibWatchPrefs prefs = mConnectWatchClient.getWatchPrefs();
				byte[] lastValue = prefs.getNotificationManagerValue();
				// On the first connection the prefs store the watch's own value, so the language
				// settings written back equal those read and no change comes from them.
				if (lastValue == null) {
					prefs.setNotificationManagerValue(writeValue);
					lastValue = prefs.getNotificationManagerValue();
				}
				RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting1(writeValue
						, RemoteCasioWatchFeaturesService.getNotificationManagerLanguageSetting1(lastValue));
				RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting2List(writeValue
						, RemoteCasioWatchFeaturesService.getNotificationManagerLanguageSetting2List(lastValue));
			} else {
				// Device types without the language setting get the first setting cleared to null
				// and the second set to an empty list.
				RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting1(writeValue, null);
				RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting2List(writeValue, Collections.EMPTY_LIST);
			}

			// Each notification item's maximum size is set to 0 when the device type has no
			// text-size setting.
			if(!mConnectWatchClient.getDeviceType().isEnableNotificationManagerTextSizeSetting()){
				for (NotificationManagerNotificationItem item : NotificationManagerNotificationItem.values()) {
					RemoteCasioWatchFeaturesService.setNotificationManagerNotificatinMaxSize(writeValue, item, 0);
				}
			}

			// The comparison runs before the command byte is set, so only the language and size
			// changes decide whether a write is needed.
			if (Arrays.equals(writeValue, aWatchValue)) {
				// The value to write is same as recently read value.
				Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - requestWriteNotificationManager() write value is same as read value, skip write request.");
				return;
			}

			// The write carries its own command value in place of the one read from the watch.
			RemoteCasioWatchFeaturesService.setNotificationManagerCommand(writeValue, (byte) 49);
        	Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - requestWriteNotificationManager() writeValue=" + CasioLibUtil.toHexString(writeValue));

        	if (mCasioWatchFeaturesService != null) {
        		mCasioWatchFeaturesService.writeCasioNotificationManager(writeValue);
        	}
		}
	}

	/**
	 * Static, so it sets the status for every instance at once.
	 */
	public static void setStartCommandStatus(StartCommandStatus aStatus) {
		mStartCommandStatus = aStatus;
	}
	
	/**
	 * Turning the setting on starts an update at once; turning it off only makes later updates
	 * stop at their first check, and leaves on the watch whatever it holds.
	 */
	public void setEnableAppSetting(boolean aEnable) {
		mEnableAppSetting = aEnable;

		if(aEnable) {
			postUpdateWatchNotifications();
		}
	}

	/**
	 * All three must hold: the app setting is on, the static status is not STOP, and the watch's
	 * turning setting is ENABLE or DISABLE_DURING_ACTIVITY.
	 */
	public boolean isEnableNotification() {
    	Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - isEnableNotification() mEnableAppSetting=" + mEnableAppSetting + " mStartCommandStatus=" + mStartCommandStatus);
		boolean ret = false;
		if (mEnableAppSetting && mStartCommandStatus != StartCommandStatus.STOP) {
			RemoteCasioWatchFeaturesService.NotificationManagerTurningSetting s = RemoteCasioWatchFeaturesService.getNotificationManagerTurningSetting(mNotificationManagerValue);
			ret = s == RemoteCasioWatchFeaturesService.NotificationManagerTurningSetting.ENABLE
					|| s == RemoteCasioWatchFeaturesService.NotificationManagerTurningSetting.DISABLE_DURING_ACTIVITY;
		}
    	Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - isEnableNotification() ret=" + ret);
		return ret;
	}

	public boolean isEnableAppSetting() {
		return mEnableAppSetting;
	}

	/**
	 * For the five listed configuration statuses, rebinds the notification listener service and
	 * reads the watch's manager value again; the read result arrives through
	 * onReadNotificationManager. Any other status does nothing.
	 */
	@Override
	public void onFinishedConfiguration(ConnectType aConnectType, int aStatus) {
		if (aStatus == 9
				|| aStatus == 10
				|| aStatus == 14
				|| aStatus == 13
				|| aStatus == 128) {
			// Asks Android to rebind the listener service so it can deliver the current
			// notifications again.
			NotificationListenerService.requestRebind(new ComponentName(mGattClientService, CasioLibNotificationListenerService.class));

			if (mCasioWatchFeaturesService != null) {
				mCasioWatchFeaturesService.readCasioNotificationManager();
			}
		}
	}

	/**
	 * Hands the work to the service handler, so the incoming-call record is built on the same
	 * thread as the regular updates.
	 */
	public void sendRingingNotifications(final String aNumber, final String aDisplayName, final long aPostTime) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateWatchNotifications(aNumber, aDisplayName, aPostTime);
            }
        });
	}

	/**
	 * Deletes the record of the last incoming call and resets the ringing ID; it runs on the
	 * caller's thread and does nothing when no call record is pending.
	 */
	public void sendRingingStopNotifications() {
		NotificationWriter writer = new NotificationWriter(mCasioWatchFeaturesService, mMtuSize,
				CasioLibPrefs.getNotificationWriteDataInterval(mGattClientService, mConnectWatchClient.getDeviceType()),
				new IOnFinishListener() {
					
					@Override
					public void onFinish(boolean aSuccess) {
						Log.d(Log.Tag.BLUETOOTH, "WAC-8539 sendRingingStopNotifications NotificationWriter#onFinish() aSuccess=" + aSuccess);
					}
				});


		Log.d(Log.Tag.BLUETOOTH, "WAC-8539 sendRingingStopNotifications mRingingNotificationId=" + mRingingNotificationId);
		// The writer is built before this check, but when the ID is -1 nothing is queued and
		// write() is never called.
		if(mRingingNotificationId == -1) {
			return;
		}

		final int deleteId = mRingingNotificationId;
		writer.addWriteData(NotificationValueBuilder.createDeleteNotification(deleteId).build());
		writer.write();

		// Reset straight after the write starts, so a repeated call sends no second delete.
		mRingingNotificationId = -1;
	}

	/**
	 * Builds one notification record: a fixed 22-byte head followed by four length-prefixed text
	 * fields. Instances are made through createAddedNotification or createDeleteNotification,
	 * which set the ID and event.
	 */
	public static class NotificationValueBuilder {
		/**
		 * Date layout without a zone offset, 15 characters long, which fills bytes 7 to 21 of the
		 * head exactly.
		 */
		private static final String DATE_FORMAT = "yyyyMMdd'T'HHmmss";
		/**
		 * Event codes written to byte 4; only added and deleted are produced.
		 */
		private static final byte EVENT_ADDED = 0;
		private static final byte EVENT_DELETED = 2;

		/**
		 * Category codes written to byte 6; setCategory produces only 0, 1, 5, 6 and 7.
		 */
		private static final byte CATEGORY_OTHER = 0;
		private static final byte CATEGORY_INCOMING_CALL = 1;
		private static final byte CATEGORY_MISSED_CALL = 2;
		private static final byte CATEGORY_VOICEMAIL = 3;
		private static final byte CATEGORY_SNS = 4;
		private static final byte CATEGORY_SCHEDULE_AND_ALARM = 5;
		private static final byte CATEGORY_EMAIL = 6;
		private static final byte CATEGORY_NEWS = 7;
		private static final byte CATEGORY_HEATH_AND_FITNESS = 8;
		private static final byte CATEGORY_BUSINESS = 9;
		private static final byte CATEGORY_LOCATION = 10;
		private static final byte CATEGORY_ENTERTAINMENT = 11;
		private static final byte CATEGORY_CONDITION = 12;
		private static final byte CATEGORY_ADVERTISEMENT = 13;

		/**
		 * An added record carries category, date, texts and the cut-in flag as set on the builder.
		 */
		public static NotificationValueBuilder createAddedNotification(int aId) {
			return new NotificationValueBuilder(aId, EVENT_ADDED);
		}

		/**
		 * A delete record left as built has flag 0, category 0, no date and four zero-length
		 * fields, 30 bytes in all.
		 */
		public static NotificationValueBuilder createDeleteNotification(int aId) {
			return new NotificationValueBuilder(aId, EVENT_DELETED);
		}
		
		private final int mNotificationId;
		private final byte mEvent;
		/**
		 * A maximum length of -1 means no limit is passed when a text is turned into bytes.
		 */
		private byte mEventFlag = 0;
		private byte mCategory = 0;
		private Calendar mDate = null;
		private String mAppName = null;
		private int mAppNameMaxLength = -1;
		private String mTitle = null;
		private int mTitleMaxLength = -1;
		private String mSubtitle = null;
		private int mSubtitleMaxLength = -1;
		private String mMessage = null;
		private int mMessageMaxLength = -1;

		/**
		 * Gives the log label for an event code; 3 to 255 are shown as reserved.
		 */
		private static String eventString(byte aEvent) {
			switch (aEvent) {
			case 0:
				return "0:added";
			case 1:
				return "1:changed";
			case 2:
				return "2:deleted";
			default:
				return "3-255:Reserved";
			}
		}

		/**
		 * Gives the log label for a category code; 14 to 255 are shown as reserved.
		 */
		private static String categoryString(byte aCategory) {
			switch (aCategory) {
			case 0:
				return "0:Other";
			case 1:
				return "1:IncomingCall";
			case 2:
				return "2:MissedCall";
			case 3:
				return "3:Voicemail";
			case 4:
				return "4:SNS";
			case 5:
				return "5:Schedule&Alarm";
			case 6:
				return "6:Email";
			case 7:
				return "7:News";
			case 8:
				return "8:Health&Fitness";
			case 9:
				return "9:Business";
			case 10:
				return "10:Location";
			case 11:
				return "11:Entertainment";
			case 12:
				return "12:Condition";
			case 13:
				return "13:Advertisement";
			default:
				return "14-255:Reserved";
			}
		}

		private NotificationValueBuilder(int aNotificationId, byte aEvent) {
			mNotificationId = aNotificationId;
			mEvent = aEvent;
		}

		/**
		 * Maps an Android category to a watch code: call to incoming call, message and email to
		 * email, event, alarm and reminder to schedule and alarm, promo to news, and anything
		 * else, null included, to other.
		 */
		public NotificationValueBuilder setCategory(String aCategory) {
			if (Notification.CATEGORY_CALL.equals(aCategory)) {
				mCategory = CATEGORY_INCOMING_CALL;
			} else if (Notification.CATEGORY_MESSAGE.equals(aCategory)) {
				mCategory = CATEGORY_EMAIL;
			} else if (Notification.CATEGORY_EMAIL.equals(aCategory)) {
				mCategory = CATEGORY_EMAIL;
			} else if (Notification.CATEGORY_EVENT.equals(aCategory)) {
				mCategory = CATEGORY_SCHEDULE_AND_ALARM;
			} else if (Notification.CATEGORY_PROMO.equals(aCategory)) {
				mCategory = CATEGORY_NEWS;
			} else if (Notification.CATEGORY_ALARM.equals(aCategory)) {
				mCategory = CATEGORY_SCHEDULE_AND_ALARM;
			} else if (Notification.CATEGORY_REMINDER.equals(aCategory)) {
				mCategory = CATEGORY_SCHEDULE_AND_ALARM;
			} else {
				mCategory = CATEGORY_OTHER;
			}
			return this;
		}

		/**
		 * Cut-in is bit 0 of the flag byte; the other bits are left as they were.
		 */
		public NotificationValueBuilder setCutInFlag(boolean aOn) {
			if (aOn) {
				mEventFlag |= 0x01;
			} else {
				mEventFlag &= ~0x01;
			}
			return this;
		}

		/**
		 * A post time of 0 or less leaves the date unset, so bytes 7 to 21 stay zero. Otherwise
		 * the calendar takes the given zone, so the same instant is written as local time in that
		 * zone.
		 */
		public NotificationValueBuilder setDate(long aPostTime, TimeZone aDate) {
			if (aPostTime <= 0) {
				mDate = null;
			} else {
				mDate = TimeCorrectInfo.getDeviceCalendar(aPostTime);
				mDate.setTimeZone(aDate);
	        	Log.d(Log.Tag.BLUETOOTH, "NotificationValueBuilder#setDate(long, TimeZone) mDate=" + formatDateTime(mDate));
			}
			return this;
		}

		/**
		 * A null name writes a zero-length field; a negative limit means no limit.
		 */
		public NotificationValueBuilder setAppName(String aAppName, int aMaxLength) {
			mAppName = aAppName;
			mAppNameMaxLength = aMaxLength;
			return this;
		}

		public NotificationValueBuilder setTitle(String aTitle, int aMaxLength) {
			mTitle = aTitle;
			mTitleMaxLength = aMaxLength;
			return this;
		}

		public NotificationValueBuilder setSubTitle(String aSubtitle, int aMaxLength) {
			mSubtitle = aSubtitle;
			mSubtitleMaxLength = aMaxLength;
			return this;
		}

		public NotificationValueBuilder setMessage(String aMessage, int aMaxLength) {
			mMessage = aMessage;
			mMessageMaxLength = aMaxLength;
			return this;
		}

		/**
		 * Layout: bytes 0 to 3 hold the ID little-endian, byte 4 the event, byte 5 the flags, byte
		 * 6 the category, bytes 7 to 21 the date text; then app name, title, subtitle and message,
		 * each as a 2-byte little-endian length followed by that many bytes.
		 */
		public byte[] build() {
			// The 22-byte head starts zeroed, so a missing date leaves bytes 7 to 21 as zeros.
			byte[] ret = new byte[21 + 1];

			// Example: ID 258 is written as 02 01 00 00.
			ret[0] = (byte) (0xff & mNotificationId);
			ret[1] = (byte) (0xff & (mNotificationId >> 8));
			ret[2] = (byte) (0xff & (mNotificationId >> 16));
			ret[3] = (byte) (0xff & (mNotificationId >> 24));
			ret[4] = (byte) mEvent;
			ret[5] = (byte) mEventFlag;
			ret[6] = (byte) mCategory;

        	StringBuilder log = new StringBuilder();
        	log.append("NotificationValueBuilder#build()");
    		log.append(" ID=" + CasioLibUtil.get4bytesToLong(ret));
    		log.append(", Event=" + eventString(ret[4]));
    		log.append(", EventFlag=" + CasioLibUtil.toHexString(ret[5]));
    		log.append(", Category=" + categoryString(ret[6]));

			if (mDate == null) {
				log.append(", Date=null");
			} else {
				DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
				dateFormat.setTimeZone(mDate.getTimeZone());
				String date = dateFormat.format(mDate.getTime());
				log.append(", Date=" + date);
				byte[] b = CasioLibUtil.getBytes(date);
				// Copies at most 15 bytes, so a longer date text is cut rather than overrunning
				// the head.
				System.arraycopy(b, 0, ret, 7, Math.min(b.length, ret.length - 7));
			}

			byte[] appName = null;
			if (mAppName == null) {
				log.append(", AppName=null");
			} else {
				log.append(", AppName=" + mAppName);
				appName = mAppNameMaxLength < 0 ? CasioLibUtil.getBytes(mAppName)
						: CasioLibUtil.getBytes(mAppName, mAppNameMaxLength);
			}
			int appNameLength = appName == null ? 0 : appName.length;
			// Grows the array by the 2 length bytes plus the name; the length goes at 22 and 23
			// and the name starts at 24.
			byte[] tmp = Arrays.copyOf(ret, 21 + 3 + appNameLength);
			tmp[22] = (byte)(0xff & appNameLength);
			tmp[23] = (byte)(0xff & (appNameLength >> 8));
			if (appName != null) {
				System.arraycopy(appName, 0, tmp, 24, appNameLength);
			}
			ret = tmp;

			byte[] title = null;
			if (mTitle == null) {
				log.append(", Title=null");
			} else {
				log.append(", Title=" + mTitle);
				title = mTitleMaxLength < 0 ? CasioLibUtil.getBytes(mTitle)
						: CasioLibUtil.getBytes(mTitle, mTitleMaxLength);
			}
			int titleLength = title == null ? 0 : title.length;
			int idx = ret.length;
			// Each later field is appended at the current end; example: a 5-byte app name and
			// 10-byte title give a title length at 29 and 30 and title bytes from 31 to 40.
			ret = Arrays.copyOf(ret, ret.length + 2 + titleLength);
			ret[idx++] = (byte)(0xff & titleLength);
			ret[idx++] = (byte)(0xff & (titleLength >> 8));
			if (title != null) {
				System.arraycopy(title, 0, ret, idx, titleLength);
			}


			// Nothing in this class sets a subtitle, so this field is normally written as a zero
			// length.
			byte[] subtitle = mSubtitle == null ? null
					: (mSubtitleMaxLength < 0 ? CasioLibUtil.getBytes(mSubtitle)
							: CasioLibUtil.getBytes(mSubtitle, mSubtitleMaxLength));
			int subtitleLength = subtitle == null ? 0 : subtitle.length;
			idx = ret.length;
			ret = Arrays.copyOf(ret, ret.length + 2 + subtitleLength);
			ret[idx++] = (byte)(0xff & subtitleLength);
			ret[idx++] = (byte)(0xff & (subtitleLength >> 8));
			if (subtitle != null) {
				System.arraycopy(subtitle, 0, ret, idx, subtitleLength);
			}

			// Length bytes hold only the low 16 bits of the byte count, so texts are expected to
			// stay under 65536 bytes.
			byte[] message = mMessage == null ? null
					: (mMessageMaxLength < 0 ? CasioLibUtil.getBytes(mMessage)
							: CasioLibUtil.getBytes(mMessage, mMessageMaxLength));
			int messageLength = message == null ? 0 : message.length;
			idx = ret.length;
			ret = Arrays.copyOf(ret, ret.length + 2 + messageLength);
			ret[idx++] = (byte)(0xff & messageLength);
			ret[idx++] = (byte)(0xff & (messageLength >> 8));
			if (message != null) {
				System.arraycopy(message, 0, ret, idx, messageLength);
			}

	        Log.d(Log.Tag.BLUETOOTH, log.toString());
			// An add record is always at least 30 bytes: the 22-byte head plus four 2-byte length
			// fields.
			return ret;
		}
	}


	/**
	 * Replaces the stored OS snapshot with the given list, then asks for a token to send the
	 * difference; the list is read later on the service handler, not during this call.
	 */
	public void updateNotifications(final List<StatusBarNotification> aNotifications) {
		Log.d(Log.Tag.BLUETOOTH, "NotificationManagerServer - updateNotifications() aNotifications.size()=" + aNotifications.size());
		// Clearing first makes the stored list an exact copy of the latest snapshot rather than a
		// growing union.
		mCurrentOSNotificationList.clear();
		mCurrentOSNotificationList.addAll(aNotifications);
		postUpdateWatchNotifications();
	}

}
