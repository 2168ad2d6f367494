/*
 * Runs the daily CEP data download through CEPFileUploader and keeps it scheduled. A caller uses
 * checkAccessTime(Context) to start this service with the check action. onStartCommand then routes
 * the intent: the check action compares the stored last-access time with the current time, while
 * the alarm action downloads right away. Once a check or download finishes, the service sets a
 * one-shot RTC_WAKEUP alarm for the stored daily access time and stops itself with its start id.
 * The access time and the last-access time live in CasioLibPrefs and carry over between runs.
 */
package com.dradania.casiolib.airdata.cep;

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

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * AirData用のCEPデータ取得 ダウンロードを管理する<br>
 * 基本は定時に実行する
 */
public class CEPServerCheckService extends Service {
	/** ダウンロードアクセス */
	private static final String ACTION_ACCESS_CEP = "com.dradania.casiolib.airdata.intent.action.ACTION_ACCESS_CEP";
	/** ダウンロードアクセス・スケジュールチェック */
	private static final String ACTION_CHECK_ACCESS_TIME_CEP = "com.dradania.casiolib.airdata.intent.action.ACTION_CHECK_ACCESS_TIME_CEP";
	
	/**
	 * ダウンロード処理の開始時間をチェックする
	 * @param aContext コンテキスト
	 */
	public static void checkAccessTime(Context aContext) {
		Log.d(Log.Tag.OTHER, "CEPServerCheckService.checkAccessTime()");
		// Serviceを起動してアクセス時間をチェックする
		Intent intent = new Intent(aContext, CEPServerCheckService.class);
		// This action makes onStartCommand run the day check instead of downloading directly.
		intent.setAction(ACTION_CHECK_ACCESS_TIME_CEP);
		CasioLibUtil.startBackgroundService(aContext, intent);
	}
	
	/**
	 * ダウンロードの開始時間設定チェック<br>
	 * Serviceからの呼び出しのみ<br>
	 *
	 * @param aStartId startId
	 */
	private void checkAccessTime(int aStartId) {
		int sceduleTime  = CasioLibPrefs.getCEPDataServerAccessTime(this);
		long lastAccess = CasioLibPrefs.getCEPDataServerLastAccessTime(this);
		long currentAccess = TimeCorrectInfo.getDeviceCurrentTimeMillis();
		Log.d(Log.Tag.OTHER, 
				"CEPServerCheckService checkAccessTime() schedule access =" + sceduleTime);
		Log.d(Log.Tag.OTHER, 
				"CEPServerCheckService checkAccessTime() last access time=" + AirDataConfig.toTimeString(lastAccess, AirDataConfig.TIMEZONE_UTC));
		Log.d(Log.Tag.OTHER,
				"CEPServerCheckService checkAccessTime() current time    =" + AirDataConfig.toTimeString(currentAccess, AirDataConfig.TIMEZONE_UTC));

		// 時間設定がおかしいか？時間が過去に戻っていれば再チェック
		if(lastAccess <= 0 || currentAccess < lastAccess){
			// A missing last-access time or a clock that went backwards leads here. A fresh random
			// access time is drawn and only the alarm is set, so no download happens on this run.
			setServerAccessTime();
			setNextAccessSchedule();
			stopSelf(aStartId);
			return;
		}
		// 最終アクセス日時から１日以上過ぎていればアクセスする
		long nextAccessTime = lastAccess + TimeUnit.DAYS.toMillis(1);
		// For example, if the last access was 02:00 on day 1, the threshold is 02:00 on day 2. A
		// check at 02:00:01 on day 2 downloads, but a check at exactly 02:00 does not.
		if (nextAccessTime < currentAccess){
			accessServer(aStartId);
		} else { 
			// アクセスするには早すぎた場合は続きをアラームセットして終了
			setNextAccessSchedule();
			stopSelf(aStartId);
		}
	}

	/**
	 * サーバーアクセス実行
	 *
	 * @param aStartId startId
	 */ 
	private void accessServer(final int aStartId) {
		Log.d(Log.Tag.OTHER, "CEPServerCheckService.accessServer() aStartId=" + aStartId);
		// The listener runs on the main looper. It records a last-access time and reschedules even
		// when the result is false, including the immediate false that uploadAsync gives when auto
		// download is off or no paired watch uses CEP. A failed or skipped update therefore still
		// waits for the next scheduled time.
		CEPFileUploader.uploadAsync(this, new CEPFileUploader.IOnFileUploadedListener() {
			@Override
			public void onFileUploaded(boolean result) {
				// サーバー最終アクセス時刻セット
				CasioLibPrefs.setCEPDataServerLastAccessTime
					(CEPServerCheckService.this,
							TimeCorrectInfo.getDeviceCurrentTimeMillis());
				// サーバーアクセスのアラームをセット
				setNextAccessSchedule();
				// サービスを破棄
				Log.d(Log.Tag.OTHER, "CEPServerCheckService.accessServer() stopSelf() aStartId=" + aStartId);
				stopSelf(aStartId);
			}
		});
	}

	/**
	 * アラームActionを取得
	 *
	 * @return PendingIntent
	 */
	private PendingIntent getAccessPendingIntent() {
		Intent intent = new Intent(this, CEPServerCheckService.class);
		intent.setAction(ACTION_ACCESS_CEP);
		// The same request code 0 and the same action give the same PendingIntent identity, which
		// lets cancel() in setNextAccessSchedule remove an earlier alarm. The final false asks for
		// an immutable intent.
		return PendingIntentCompat.getService(
				this,
				0,
				intent,
				PendingIntent.FLAG_ONE_SHOT,
				false);
	}
	
	/**
	 * データダウンロードのアラームセットを行う<br>
	 * 今日のアクセス時間に過ぎていれば明日の同じ時間にセットする
	 */
	private void setNextAccessSchedule() {
		// 今日の指定時間を取得
		Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
		// The current time is taken before the hour, minute and second fields are overwritten, so
		// the comparison below uses the real now.
		long currentTime = cal.getTimeInMillis();
		long accessTime = CasioLibPrefs.getCEPDataServerAccessTime(this);
		// accessTime holds milliseconds since midnight UTC. For example, 7,384,000 ms gives 2 h, 3
		// min and 4 s, so the alarm is set for 02:03:04 UTC. Milliseconds keep the current value.
		cal.set(Calendar.HOUR_OF_DAY, (int)(TimeUnit.MILLISECONDS.toHours(accessTime) % 24));
		cal.set(Calendar.MINUTE, (int)(TimeUnit.MILLISECONDS.toMinutes(accessTime) % 60));
		cal.set(Calendar.SECOND, (int)(TimeUnit.MILLISECONDS.toSeconds(accessTime) % 60));
		// 今日の時間を過ぎているか？
		if(cal.getTimeInMillis() < currentTime) {
			// 明日の同じ時間にセット
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		// アラームセットActionを取得
		PendingIntent pendingIntent = getAccessPendingIntent();

		// 以前にセットされていたらキャンセルしてセットし直す
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Cancelling first leaves only one pending alarm for this service.
		alarmManager.cancel(pendingIntent);
		long t = cal.getTimeInMillis();
		alarmManager.set(AlarmManager.RTC_WAKEUP, t, pendingIntent);
		// デバッグ用の時間表記
		Log.d(Log.Tag.OTHER, "CEPServerCheckService.setNextAccessSchedule()"
				+ " time=" + AirDataConfig.toTimeString(t, AirDataConfig.TIMEZONE_UTC)
				+ " (=" + AirDataConfig.toTimeString(t) + ")");
	}

	/**
	 * サーバー定期アクセスの時間を設定
	 */
	private void setServerAccessTime() {
		// The hour is 1 to 3 and the minute and second are 0 to 59. The largest value is
		// ((3*60+59)*60+59)*1000 = 14,399,000 ms, which is 03:59:59.
		Random random = new Random();
		// 01:00:00 - 03:59:59
		int newTime = (((random.nextInt(3) + 1) * 60
				+ random.nextInt(60)) * 60
				+ random.nextInt(60)) * 1000;
		CasioLibPrefs.setCEPDataServerAccessTime(this, newTime);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}

	/* 
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(Log.Tag.OTHER, "CEPServerCheckService.onCreate()");
	}

	/* 
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		Log.d(Log.Tag.OTHER, "CEPServerCheckService.onStartCommand() start aIntent=" + aIntent);
		if (aIntent == null) {
			Log.d(Log.Tag.OTHER, "CEPServerCheckService.onStartCommand() end START_NOT_STICKY");
			return START_NOT_STICKY;
		}
		
		String action = aIntent.getAction();
		if (ACTION_CHECK_ACCESS_TIME_CEP.equals(action)) {
			checkAccessTime(aStartId);
		}
		else if (ACTION_ACCESS_CEP.equals(action)) {
			// The alarm fires at the scheduled time, so this path skips the one-day check.
			accessServer(aStartId);
		}
		Log.d(Log.Tag.OTHER, "CEPServerCheckService.onStartCommand() end START_REDELIVER_INTENT");
		// If the process dies before stopSelf, the system restarts the service with the same
		// intent, and the check or download runs again.
		return START_REDELIVER_INTENT;
	}
}
