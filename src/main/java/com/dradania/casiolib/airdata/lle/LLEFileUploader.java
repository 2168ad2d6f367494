/*
 * Fetches LLE data from a server and installs it in the app's LLE data directory, then reports the
 * result to a listener. Both public entry points feed the private run(), which queues update() on
 * the single worker thread of the one shared instance. update() first gets an access ticket with a
 * form POST, then downloads a JSON file into a temporary sibling folder and swaps it into place
 * under LLEData.DATA_LOCK. After that, a main-looper Handler refreshes the stored expiry on
 * success, writes a scheduled-task log row and calls the listener. uploadAsync goes ahead only if
 * auto-download is enabled and a paired watch uses LLE data; uploadForceAsync skips both checks.
 */
package com.dradania.casiolib.airdata.lle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibDBHelper.ScheduledTaskLog;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * LLEデータをサーバーからダウンロードするクラスです。
 * </p><p>
 * 更新されたGPS LLEデータ用アーカイブファイルをサーバーからダウンロードする
 * 単一のインスタンスです。
 * </p>
 *
 */
public final class LLEFileUploader {

	/**
	 * Both endpoints go through serverUrl() before use, so the config decides which host is
	 * actually contacted.
	 */
	private static final String GET_ACCESS_TICKET_SERVER_URL  = "https://gpsassist.example/sngs/sv/api.getAccessTicketWatch";
	private static final String GET_ACCESS_TEXT_SERVER_URL  = "https://gpsassist.example/sngs/sv/api.getLLETextWatch";

	private static final String KEY_WSD_ID = "wsdid";
	private static final String KEY_ACCESS_TICKET = "accessticket";

	/**
	 * 5 seconds, or 5000 ms, set as both the connect and the read timeout of the ticket request
	 * only.
	 */
	private static final int TIMEOUT = (int)TimeUnit.SECONDS.toMillis(5);

	/**
	 * 一時ファイルを保存するフォルダ名
	 */
	private static final String OUTPUT_TEMP_FOLDER_NAME = "lle_tmp";

	/**
	 * One worker thread, so overlapping calls queue up and update() never runs twice at once on
	 * this instance.
	 */
	private final ExecutorService mExecutor;
	private final ServerUtil.Downloader mDownloader;

	/**
	 * Created eagerly, so the executor and downloader are shared by every caller for the life of
	 * the process.
	 */
	private static final LLEFileUploader INSTANCE = new LLEFileUploader();

	/**
	 * 状態更新リスナー
	 *
	 */
	public interface IOnFileUploadedListener {
		/**
		 * ファイルが更新された際に呼び出されます。
		 *
		 * @param aSuccess : TRUE=更新に成功。
		 */
		public void onFileUploaded(boolean aSuccess);
	}

	private LLEFileUploader() {
		mExecutor = Executors.newSingleThreadExecutor();
		mDownloader = new ServerUtil.Downloader();
	}

	/**
	 * Expiry is midnight UTC three days after the given instant. For example, 15:40 UTC on day D
	 * becomes 00:00 UTC on day D+3. The calendar is created in UTC, so its fields are UTC fields.
	 */
	private void setLLEDataExpirationTime(Context aContext, long aTime) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(aTime);
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, 3);

		CasioLibPrefs.setLLEDataExpirationTime(aContext, calendar.getTimeInMillis());
	}

	/**
	 * サーバーからLLEデータの入ったアーカイブファイルをダウンロードします。<br>
	 * <br>
	 * この関数は呼び出し元のスレッドをブロックします。画面操作をブロックしたくない
	 * 場合は、LLEFileUploder.uploadAsync()を使用してください。
	 *
	 * @param aContext : コンテキスト
	 *
	 * @return TRUE=更新に成功, FALSE=更新に失敗
	 */
	private boolean update(Context aContext) {
		Log.d(Tag.OTHER, "LLEFileUploader.update()");

		File llePath = LLEData.getDir(aContext);

		// アクセスチケットを取得 //yyyymmddhhmmXX
		java.text.DateFormat fd = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
		fd.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
		//時刻補正された現在時刻
		Calendar nowTime = TimeCorrectInfo.getInstance().currentCalendarUTC();
		// A 12-digit yyyyMMddHHmm stamp of the corrected UTC time plus the fixed "AA" suffix, 14
		// characters in all; the same value goes to both the ticket request and the text download.
		String wsdId = fd.format(nowTime.getTime()) + "AA";					//AAは決め打ち
		// A null ticket covers every failure in getAccessTicket, so nothing on disk has been
		// touched yet and the current data stays.
		String ticket = getAccessTicket(wsdId);
		if(ticket == null) {
			return false;
		}

		//ダウンロードファイル保存ディレクトリ
		File tempPath = new File(llePath.getParentFile(), OUTPUT_TEMP_FOLDER_NAME);
		// Cleared first, so files left from an earlier run that stopped midway are not carried
		// over.
		CasioLibUtil.deleteFile(tempPath);
		if (!tempPath.exists()) {
			if (!tempPath.mkdirs()) {
				Log.w(Tag.OTHER, "LLEFileUploader.update() filed make directory. directory=" + tempPath);
				return false;
			}
		}

		File newLleJsonFile = new File(tempPath, "getLLETextWatch.json");
		//ダウンロードする
		String params = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s",
				KEY_WSD_ID, wsdId,
				KEY_ACCESS_TICKET, ticket);
		// The body sent is "wsdid=<id>&accessticket=<ticket>", where the ticket is the whole
		// response body of the ticket request.
		if(!mDownloader.download(CasioLibConfig.serverUrl(GET_ACCESS_TEXT_SERVER_URL), newLleJsonFile, params)) {
			//ダウンロード失敗
			return false;
		}

		//ダウンロード成功
		synchronized(LLEData.DATA_LOCK) {
			//現在のLLEデータを削除
			CasioLibUtil.deleteFile(llePath);
			//ダウンロードしたデータを所定の場所に移動
			File destLLEJsonFile = LLEData.getLLEJsonFile(aContext);

			// 出力先のフォルダを作成する。もしすでに作成済みなら何もしない。
			File destParentDir = destLLEJsonFile.getParentFile();
			if (destParentDir != null) {
				destParentDir.mkdirs();
			}

			// The delete, mkdirs and rename all run under LLEData.DATA_LOCK, so code holding the
			// same lock never sees the directory halfway through the swap.
			if (!newLleJsonFile.renameTo(destLLEJsonFile)) {
				Log.w(Tag.OTHER, "LLEFileUploader.update() failed rename file. file=" + destLLEJsonFile);
				return false;
			}
		}

		//ダウンロードして保存したら仮ファイルは削除する。
		CasioLibUtil.deleteFile(tempPath);

		// true is reached only after the rename has succeeded and the temp folder has been
		// removed.
		return true;
	}

	/**
	 * アクセストークンを取得する。
	 * @param aWsdid : WSD-ID
	 * @return アクセストークン機能が成功した場合はアクセストークンを返す。失敗の場合はnull。
	 */
	private static String getAccessTicket(String aWsdid) {
		Log.d(Tag.OTHER, "LLEFileUploader.getAccessTicket() aWsdid=" + aWsdid);

		// Stays null unless a 200 status is read without any exception being thrown.
		String ret = null;
		HttpURLConnection connection = null;

		//アクセストークン取得
		try {
			URL url = new URL(CasioLibConfig.serverUrl(GET_ACCESS_TICKET_SERVER_URL));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);          // 受信を許可

			// The body is written and both streams are closed before the status is read, so the
			// request is fully sent first.
			connection.connect();
			OutputStream outStream = connection.getOutputStream();
			PrintStream ps = new PrintStream(outStream, true, "UTF-8");

			String postData = String.format(Locale.ENGLISH, "%1$s=%2$s", KEY_WSD_ID, aWsdid);
			ps.print(postData);
			ps.close();
			outStream.close();

			Log.d(Tag.OTHER, "LLEFileUploader.getAccessTicket() send: " + postData);

			int s = connection.getResponseCode();
			String resultData = ServerUtil.convertToString(connection.getInputStream());
			Log.d(Tag.OTHER, "LLEFileUploader.getAccessTicket() HttpStatusCode: " + s);
			Log.d(Tag.OTHER, "LLEFileUploader.getAccessTicket() ResponseData: " + resultData);

			// Any other status leaves ret null even though the body was read and logged.
			if(s == HttpURLConnection.HTTP_OK) {	//200
				ret = resultData;
			}

			//ログ登録
			insertLLEAccessLog();
		} catch (Exception e) {
			// Any exception from the URL, connect, write or read lands here; ret stays null and
			// the access-log row is not written.
			Log.w(Tag.OTHER, "LLEFileUploader.getAccessTicket() catch:", e);
		} finally {
			// Runs on every path, including the early exception.
			if (connection != null) {
				connection.disconnect();
			}
		}

		Log.d(Tag.OTHER, "LLEFileUploader.getAccessTicket() ret=" + ret);
		return ret;
	}

	/**
	 * LLEアクセスログを挿入します。
	 */
	private static void insertLLEAccessLog() {
		// Uses the corrected local calendar, unlike the UTC times used for the wsdId and the task
		// log.
		String dateStr = DateFormat.format("yyyy/MM/dd kk:mm", TimeCorrectInfo.getInstance().currentCalendar()).toString();

		CasioLib.getInstance().getDBHelper().insertLog(4, dateStr);
	}

	/**
	 * サーバーからLLEデータの入ったアーカイブファイルを非同期でダウンロードします。
	 *
	 * @param aContext : 呼び出し元のコンテキスト
	 * @param aListener : ファイルが更新されたときの通知先リスナー
	 * @param aHandler : ハンドラ
	 */
	private void run(final Context aContext, final IOnFileUploadedListener aListener, final Handler aHandler) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				boolean success = false;

				try {
					// Runs on the executor thread and blocks it for both network calls.
					success = update(aContext);
					Log.d(Tag.OTHER, "LLEFileUploader.run() LLE JSON download " + (success ? "success" : "error"));

				} finally {
					// Because this sits in finally, the listener is called even if update() throws
					// an unchecked exception; that exception still propagates on the worker thread
					// after the post.
					final boolean fSuccess = success;

					// Both callers pass a main-looper Handler, so preference writes, DB logging
					// and the listener call all happen on the main thread.
					aHandler.post(new Runnable() {
						@Override
						public void run() {
							// The expiry is refreshed only after a successful download, from the
							// device clock rather than the corrected clock.
							if (fSuccess) {
								setLLEDataExpirationTime(aContext, TimeCorrectInfo.getDeviceCurrentTimeMillis());
							}

							// The timestamp is recorded only on success and only when the list has
							// entries; the first entry is used and otherwise "" is logged.
							List<String> lleFileTimeStamps = LLEData.getLLEFileTimeStamps(aContext);
							String timestamp = "";
							if (fSuccess && !lleFileTimeStamps.isEmpty()) {
								timestamp = lleFileTimeStamps.get(0);
							}
							// The log row is written before the listener runs, so listener code
							// can already see it.
							insertScheduledTaskLog(fSuccess, timestamp);
							aListener.onFileUploaded(fSuccess);
						}
					});
				}
			}
		});
	}

	/**
	 * Stores one LLE/DOWNLOAD row stamped with the corrected UTC time and "Succeed" or "Failed",
	 * then prunes old rows through the helper.
	 */
	private static void insertScheduledTaskLog(boolean aResult, String aTimeStamp) {
		Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC();
		CasioLibDBHelper helper = CasioLib.getInstance().getDBHelper();
		ScheduledTaskLog log = new ScheduledTaskLog(calendar.getTimeInMillis(),
				ScheduledTaskLog.DataType.LLE.toString(),
				ScheduledTaskLog.Operation.DOWNLOAD.toString(),
				"",
				"",
				"",
				(aResult ? "Succeed" : "Failed"),
				aTimeStamp,
				"LLEFileUploader");
		helper.insertScheduledTaskLog(log);
		helper.deleteOldScheduledTaskLog();
	}

	/**
	 * LLEデータ設定されているデバイスが有って、自動スキャンが有効ならばサーバーからLLEデータの入った
	 * アーカイブファイルを非同期メソッドでダウンロードします。
	 *
	 * @param aContext : 呼び出し元のコンテキスト
	 * @param aListener : ファイルが更新されたときの通知先リスナー
	 */
	public static void uploadAsync(Context aContext, IOnFileUploadedListener aListener) {
		boolean isLLEFound = false;

		// When auto-download is off, the paired-watch list is not read at all.
		if (CasioLibPrefs.isLLEDataAutoDownloadEnabled(aContext)) {
			List<WatchInfo> list = CasioLib.getInstance().getDBHelper().getPairedWatchInfoList();
			for (WatchInfo data : list) {
				DeviceType type = data.getDeviceType();
				// Watches whose device type is null are skipped; the first watch that uses LLE
				// data is enough.
				if ( (type != null) && (type.isUseLLEData()) ) {
					isLLEFound = true;
					break;
				}
			}
		}

		// On the else path the listener is called at once on the caller's thread: no network, no
		// task log and no expiry change.
		if (isLLEFound) {
			INSTANCE.run(aContext, aListener, new Handler(Looper.getMainLooper()));
		} else {
			aListener.onFileUploaded(false);
		}
	}

	/**
	 * LLEデータ設定されているデバイスが有ってもなくても自動スキャンが有効でも無効でも
	 * サーバーからLLEデータの入ったアーカイブファイルを非同期メソッドでダウンロードします。
	 *
	 * @param aContext : 呼び出し元のコンテキスト
	 * @param aListener : ファイルが更新されたときの通知先リスナー
	 */
	public static void uploadForceAsync(Context aContext, IOnFileUploadedListener aListener) {
		// Skips both the auto-download preference and the paired-watch check.
		INSTANCE.run(aContext, aListener, new Handler(Looper.getMainLooper()));
	}

}
