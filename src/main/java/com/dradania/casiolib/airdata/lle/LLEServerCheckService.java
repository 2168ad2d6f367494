/*
 * Schedules and runs a daily LLE download, with state kept in preferences as a UTC time-of-day
 * offset and a last-access epoch time. checkAccessTime(Context) starts the service with the check
 * action. The instance check then either picks a new random access time and arms an alarm,
 * downloads at once if more than a day has passed, or only re-arms the alarm. When the alarm
 * fires, the service gets the access action and goes straight to accessServer(). That method uses
 * LLEFileUploader.uploadAsync, records the access time, arms the next alarm and stops the start
 * id.
 */
package com.dradania.casiolib.airdata.lle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.PendingIntentCompat;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class LLEServerCheckService extends Service {

	// intent action
	private static final String ACTION_CHECK_ACCESS_TIME_LLE = "com.dradania.casiolib.airdata.intent.action.ACTION_CHECK_ACCESS_TIME_LLE";
	/**
	 * Sent only by the alarm PendingIntent, and it skips the one-day check.
	 */
	private static final String ACTION_ACCESS_LLE = "com.dradania.casiolib.airdata.intent.action.ACTION_ACCESS_LLE";


	/**
	 * アクセス時間のチェック
	 *
	 * @param aContext : applicationContext
	 */
	public static void checkAccessTime(Context aContext) {
		Log.d(Tag.OTHER, "LLEServerCheckService.checkAccessTime()");
		Intent intent = new Intent(aContext, LLEServerCheckService.class);
		intent.setAction(ACTION_CHECK_ACCESS_TIME_LLE);
		CasioLibUtil.startBackgroundService(aContext, intent);
	}

	/**
	 * アクセス時間のチェック
	 */
	private void checkAccessTime(int aStartId) {
		// Milliseconds after UTC midnight; the value is drawn in setServerAccessTime.
		int accessTimeMillis = CasioLibPrefs.getLLEDataServerAccessTime(LLEServerCheckService.this);
		long lastAccessTime = CasioLibPrefs.getLLEDataServerLastAccessTime(LLEServerCheckService.this);
		long currentTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();

		Log.d(Tag.OTHER, "LLEServerCheckService checkAccessTime() schedule access =" + accessTimeMillis);
		Log.d(Tag.OTHER, "LLEServerCheckService checkAccessTime() last access time=" + AirDataConfig.toTimeString(lastAccessTime, AirDataConfig.TIMEZONE_UTC));
		Log.d(Tag.OTHER, "LLEServerCheckService checkAccessTime() current time    =" + AirDataConfig.toTimeString(currentTime, AirDataConfig.TIMEZONE_UTC));

		// A value of zero or less means nothing has been stored yet.
		if (lastAccessTime <= 0
				|| currentTime < lastAccessTime) {
			// ケース1：初回起動時、サーバーアクセス間隔が未設定のとき
			// ケース2：日付またぎの修正などで現在の時刻が最終アクセス日時を下回っているとき
			setServerAccessTime();
			// On this path nothing is downloaded now; the first download waits for the alarm.
			setNextAccessSchedule();
			stopSelf(aStartId);
			return;
		}
		// For example, a last access at 02:10 on day D allows another access only once the time is
		// after 02:10 on day D+1.
		long nextAccessTime = lastAccessTime + TimeUnit.DAYS.toMillis(1);
		if (nextAccessTime < currentTime) {
			// 次回アクセス日付が現在日付を下回っているのでサーバーへアクセスする
			accessServer(aStartId);
		} else {
			// スケジューラ起動時などで、最終アクセス日からまだ1日経っていないとき
			setNextAccessSchedule();
			stopSelf(aStartId);
		}
	}

	/**
	 * サーバーアクセスし、次回アクセスをスケジューリングします。
	 */
	private void accessServer(final int aStartId) {
		Log.d(Tag.OTHER, "LLEServerCheckService.accessServer() aStartId=" + aStartId);

		// uploadAsync may call back at once when no download is attempted; the last access time is
		// still recorded and the alarm re-armed in that case.
		LLEFileUploader.uploadAsync(this, new LLEFileUploader.IOnFileUploadedListener() {
			@Override
			public void onFileUploaded(boolean aSuccess) {

				long currentTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
				Calendar calendar = Calendar.getInstance();
				// setTimeZone does not move the instant, so the stored value equals currentTime.
				calendar.setTimeInMillis(currentTime);
				calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				CasioLibPrefs.setLLEDataServerLastAccessTime(LLEServerCheckService.this, calendar.getTimeInMillis());
				setNextAccessSchedule();

				Log.d(Tag.OTHER, "LLEServerCheckService.accessServer() onFileUploaded() stopSelf() aStartId=" + aStartId);
				stopSelf(aStartId);
			}
		});
	}

	/**
	 * 指定した時間に起動するのに必要なPendingIntentを生成する。
	 *
	 * @return PendingIntent
	 */
	private PendingIntent getAccessPendingIntent() {
		Intent intent = new Intent(this, LLEServerCheckService.class);
		intent.setAction(ACTION_ACCESS_LLE);
		// Every call builds an equal PendingIntent with request code 0 and the same action, so
		// AlarmManager.set replaces any earlier alarm instead of adding a second one.
		return PendingIntentCompat.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT, false);
	}


	private void setNextAccessSchedule() {
		final Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();

		long currentTime = calendar.getTimeInMillis();

		// 現在日付にアクセス時刻をセット
		long time = CasioLibPrefs.getLLEDataServerAccessTime(LLEServerCheckService.this);
		// For example, 7,384,000 ms is 2 h 3 m 4 s, which sets the calendar to 02:03:04 UTC on the
		// current date.
		calendar.set(Calendar.HOUR_OF_DAY, (int) (TimeUnit.MILLISECONDS.toHours(time) % 24));
		calendar.set(Calendar.MINUTE, (int) (TimeUnit.MILLISECONDS.toMinutes(time) % 60));
		calendar.set(Calendar.SECOND, (int) (TimeUnit.MILLISECONDS.toSeconds(time) % 60));

		long nextAccessTime = calendar.getTimeInMillis();
		// If that time has already passed today, the alarm moves to the same time tomorrow.
		if (nextAccessTime < currentTime) {
			// 現在日付の指定時刻がすでに経過している場合は翌日の指定時刻でセットし直す
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		PendingIntent pendingIntent = getAccessPendingIntent();
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		long trigger = calendar.getTimeInMillis();
		// RTC_WAKEUP wakes the device; set() is inexact on newer platform versions, so the alarm
		// may fire somewhat late.
		alarmManager.set(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);

		Log.d(Tag.OTHER, "LLEServerCheckService.setNextAccessSchedule() time=" + AirDataConfig.toTimeString(trigger, AirDataConfig.TIMEZONE_UTC)
				+ " (=" + AirDataConfig.toTimeString(trigger) + ")");
	}


	/**
	 * UTCのサーバーアクセス時刻を乱数で算出する。
	 * 1～3時の間で分、秒をランダムに決める。
	 */
	private void setServerAccessTime(){
		Random rand = new Random();
		// Hour 1–3, minute and second 0–59, so the range is 01:00:00 to 03:59:59; for example,
		// draws of 1, 30 and 15 give ((2*60+30)*60+15)*1000 = 9,015,000 ms, which is 02:30:15.
		int time = (((rand.nextInt(3) + 1) * 60 + rand.nextInt(60)) * 60 + rand.nextInt(60)) * 1000;
		CasioLibPrefs.setLLEDataServerAccessTime(LLEServerCheckService.this, time);
	}

	//------------------------------------------------------------------------------
	// Service Override Method
	//------------------------------------------------------------------------------
	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		Log.d(Tag.OTHER, "LLEServerCheckService.onCreate()");
	}

	@Override
	public int onStartCommand(Intent aIntent, int aFlags, final int aStartId) {
		Log.d(Tag.OTHER, "LLEServerCheckService.onStartCommand() start aIntent=" + aIntent);

		if (aIntent == null) {
			// 再起動のタイミングによってはIntentrがnullで渡されてくるのでそのまま抜ける
			Log.d(Tag.OTHER, "LLEServerCheckService.onStartCommand() end START_NOT_STICKY");
			return Service.START_NOT_STICKY;
		}
		String action = aIntent.getAction();

		if (ACTION_CHECK_ACCESS_TIME_LLE.equals(action)) {
			checkAccessTime(aStartId);

		} else if (ACTION_ACCESS_LLE.equals(action)) {
			accessServer(aStartId);
		}

		Log.d(Tag.OTHER, "LLEServerCheckService.onStartCommand() end START_REDELIVER_INTENT");
		// If the process dies before stopSelf for this id, the system restarts the service and
		// delivers the intent again.
		return Service.START_REDELIVER_INTENT;
	}

}
