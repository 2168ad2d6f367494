/*
 * Reads a version file of comma-separated rows, header first, whose data row gives an application
 * version number and a display version string. load prefers the downloaded copy and falls back to
 * the bundled asset, and a stored fake version of zero or more replaces the parsed number.
 * checkFile validates a file by requiring the second row to repeat the first row's version number.
 * It also requires the display string's length to equal the first row's second column, and it
 * returns the version or -1.
 */
package com.dradania.casiolib.airdata.swimfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * SwimFirm Version
 */
public class SwimFirmVersion implements IAirDataVersion {
	/**
	 * A row needs at least the version number and the display string.
	 */
	private static final int MIN_LENGTH = 2;

	private static final int INDEX_APP_VERSION = 0;
	private static final int INDEX_DISP_VERSION = 1;


	/** プリセットファイルの使用 */
	private final boolean mUsePreset;
	/** ファイル名 */
	private final String mFileName;
	/** アプリバージョン番号。 */
	private final int mAppVersion;
	/** 表示用のバージョン文字列。 */
	private final String mDispVersion;

	/**
	 * ファイルよりロード<br>
	 *
	 * @param context
	 * @param deviceType デバイス種別
	 */
	public static SwimFirmVersion load(Context context, CasioLibUtil.DeviceType deviceType) {

		// フェイクバージョン取得
		int fakeVersion = CasioLibPrefs.getAirDataFakeVersion(context, deviceType, AirData.FakeType.SWIM_FIRM);

		File file;

		// ダウンロードしたファイルからを優先する
		SwimFirmVersion version = null;
		{
			// The downloaded copy is tried first; if it is missing, unreadable or has no valid
			// row, control falls through to the preset asset.
			file = AirDataConfig.SwimFirmwareDataFiles.SwimFirm.VERSION.getLocalFile(context, false, deviceType);
			if (file.exists()) {
				FileReader reader = null;
				try {
					reader = FileReader.createFromFile(file);
					version = load(reader, file.getName(), false, fakeVersion);
					if (version != null) {
						return version;
					}
				} catch (IOException e) {
					Log.w(Log.Tag.OTHER, "catch:", e);
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
			}
		}

		// 無い場合はプリセット版を確認
		{
			file = AirDataConfig.SwimFirmwareDataFiles.SwimFirm.VERSION.getLocalFile(context, true, deviceType);
			FileReader reader = null;
			try {
				// There is no existence check for the asset. A failure to open it is caught and
				// logged at debug level, and null is returned.
				reader = FileReader.createFromAssets(context, file.getPath());
				version = load(reader, file.getName(), true, fakeVersion);
				if (version != null) {
					return version;
				}
				
			} catch (IOException e) {
				Log.d(Log.Tag.OTHER, "catch:" + e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}

		return null;
	}

	/**
	 * バージョンファイルの読み込み<br>
	 *
	 * @param reader CSVリーダー
	 * @param isPreset プリセットフラグ
	 * @param fakeVersion
	 * @return バージョン
	 * @throws IOException
	 */
	private static SwimFirmVersion load(FileReader reader, String fileName, boolean isPreset, int fakeVersion) throws IOException {
		// The header line is skipped whatever it contains.
		boolean first = true;
		while (true) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}

			// 1行目は名称行のため無視
			if (first) {
				first = false;
				continue;
			}

			// コンマ区切りでバージョン情報を取得する。
			String[] strings = line.split(",");

			// データの検出
			if (strings.length < MIN_LENGTH) {
				Log.w(Log.Tag.OTHER, "Unknown value:" + line);
				continue;
			}

			String strAppVersion = strings[ INDEX_APP_VERSION ];
			String strDispVersion = strings[ INDEX_DISP_VERSION ];

			try {
				// アプリバージョン
				int appVersion;
				// フェイクバージョンが0以上の場合はその値を利用する
				if (fakeVersion >= 0) {
					appVersion = fakeVersion;
				} else {
					// 値を10進数に読み替えで保持
					appVersion = Integer.decode(strAppVersion);
				}
				// The display string is kept exactly as it was split, with no trimming or length
				// check.
				return new SwimFirmVersion(fileName, isPreset, appVersion, strDispVersion);
			} catch (NumberFormatException e) {
				Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
			}
		}
		return null;
	}

	/**
	 * コンストラクタ
	 *
	 * @param usePreset プリセットファイルの使用
	 * @param appVersion アプリバージョン番号。
	 * @param dispVersion 表示用のバージョン文字列。
	 */
	private SwimFirmVersion(String fileName, boolean usePreset, int appVersion, String dispVersion) {
		mFileName = fileName;
		mUsePreset = usePreset;
		mAppVersion = appVersion;
		mDispVersion = dispVersion;
	}

	/**
	 * バージョンファイルのチェック(SwimFirm仕様)
	 *
	 * <ul>
	 * <li>2行目のバージョンと表示バージョンの文字数は1行目の値と一致する。</li>
	 * </ul>
	 *
	 * @param file ファイル
	 * @return 成否(成功:バージョン、失敗:-1)
	 */
	public static int checkFile(File file) {
		// 事前確認(ファイル存在):失敗:-1
		if(!file.exists()) {
			Log.w(Log.Tag.OTHER, "SwimFirmVersion#checkFile() file is not found.");
			return -1;
		}

		int version = -1;
		AirDataConfig.CheckFileResult ret = AirDataConfig.CheckFileResult.NO_DATA;
		FileReader reader = null;
		String line = null;
		try {
			reader = FileReader.createFromFile(file);
			// Header values: slot 0 is the expected version and slot 1 the expected display-string
			// length.
			int[] values = new int[2];
			boolean first = true;
			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				// 値を取り出す
				String[] strings = line.split(",");
				// A short header or data row stops validation with FORMAT_ERR, and -1 is returned.
				if (strings.length < MIN_LENGTH) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + line);
					ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}
				// 1行目
				if (first) {
					values[INDEX_APP_VERSION]      = Integer.decode(strings[INDEX_APP_VERSION]);   // バージョン
					// parseInt here, not decode, so the length column must be plain decimal.
					values[INDEX_DISP_VERSION]     = Integer.parseInt(strings[INDEX_DISP_VERSION]);// 表示バージョンの文字数を数値化
					first = false;
					continue;
				}
				// 2行目
				version = Integer.decode(strings[INDEX_APP_VERSION]);   // バージョン
				String dispVersion = strings[INDEX_DISP_VERSION];
				// Both conditions must hold, e.g. header "0x12,5" accepts data "18,1.0.2", since
				// 0x12 decodes to 18 and "1.0.2" has 5 characters.
				int len = ((values[INDEX_APP_VERSION]  == version) ? 1 : 0) 
								& ((values[INDEX_DISP_VERSION] == dispVersion.length()) ? 1 : 0);
				if(len!=0) {
					ret = AirDataConfig.CheckFileResult.SUCCESS;
				} else {
					// Reset so a mismatch reports -1 rather than the decoded data version.
					version = -1;
					ret = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
				}
				break;
			}
		} catch (NumberFormatException e) {
			Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
			ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
		} catch (IOException e) {
			Log.w(Log.Tag.OTHER, "catch:", e);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		Log.d(Log.Tag.OTHER, "SwimFirmVersion#checkFile() ret=" + version);
		Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + ret);
		// -1 for a missing file, a header-only or empty file, a bad format or a mismatch.
		return version;
	}

	/**
	 * アプリバージョンを取得する。
	 * @return アプリバージョン
	 */
	public int getAppVersion() {
		return mAppVersion;
	}

	/**
	 * 表示用のバージョン文字列を取得する。
	 *
	 * @return 表示用のバージョン文字列
	 */
	@Override
	public String getDisplayVersion() {
		return mDispVersion;
	}

	@Override
	public String getFileName() {
		return mFileName;
	}

	/**
	 * プリセットファイルの使用を取得する。
	 *
	 * @return プリセットファイルの使用
	 */
	public boolean isUsePreset() {
		return mUsePreset;
	}

}
