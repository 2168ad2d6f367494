/*
 * Loads a CSV asset named by the config that lists time zones in hours with a radio id. For each
 * zone, given in minutes, it answers whether automatic DST setting is allowed and which radio id
 * applies. With no file configured every zone is enabled and no radio id exists; a read error
 * makes load return null.
 */
package com.dradania.casiolib.application;

import android.content.Context;
import android.util.SparseArray;

import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;

public final class DstAutoRepEnable {

	private static final int INDEX_TIME_ZONE = 0;
	private static final int INDEX_RADIO_ID = INDEX_TIME_ZONE + 1;
	private static final int MIN_LENGTH = INDEX_RADIO_ID + 1;

	private final boolean mAllEnabled;
	private final SparseArray<DstAutoRepInfo> mEnableTimeZoneData;

	public static class DstAutoRepInfo {
		public int mRadioId;

		private DstAutoRepInfo() {
		}
	}

	public static DstAutoRepEnable load(Context context) {
		final String configFileName = CasioLib.getInstance().getConfig().mDstAutoRepEnableFilePath;
		if (configFileName == null) {
			return new DstAutoRepEnable(true, null);
		}

		FileReader reader = null;
		DstAutoRepEnable config = null;
		try {
			reader = FileReader.createFromAssets(context, configFileName);
			// A null reader leaves config null, so load returns null just as it does on
			// IOException.
			if (reader != null) {
				config = load(reader);
			}
		} catch (IOException e) {
			// MEMO: ファイルが無い場合もありうる
			Log.w(Log.Tag.OTHER, "catch:", e);
			return null;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return config;
	}

	private static DstAutoRepEnable load(FileReader reader) throws IOException {
		SparseArray<DstAutoRepInfo> enableTimeZoneData = new SparseArray<DstAutoRepInfo>();
		// The first line is treated as a header and always skipped, even if it holds data.
		boolean skipHeader = true;
		for (;;) {
			final String line = reader.readLine();
			if (line == null) {
				break;
			}
			if (skipHeader) {
				skipHeader = false;
				continue;
			}
			// parse line.
			final String[] items = line.split(",");
			// Lines with fewer than two fields are logged and skipped; extra fields are ignored.
			if (items.length < MIN_LENGTH) {
				Log.w(Log.Tag.OTHER, "Unknown value:" + line);
				continue;
			}
			final String timeZoneStr = items[INDEX_TIME_ZONE];
			final String radioIdStr = items[INDEX_RADIO_ID];
			try {
				float timeZoneFloat = Float.parseFloat(timeZoneStr);
				// Hours become minute keys, e.g. "5.5,3" stores radio 3 under 330 and "-3.5" gives
				// -210; a later line for the same zone replaces the earlier one.
				int timeZoneMin = Math.round(timeZoneFloat * 60f);
				DstAutoRepInfo info = new DstAutoRepInfo();
				info.mRadioId = Integer.parseInt(radioIdStr);
				enableTimeZoneData.put(timeZoneMin, info);
			} catch (NumberFormatException e) {
				Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
				continue;
			}
		}
		return new DstAutoRepEnable(false, enableTimeZoneData);
	}

	private DstAutoRepEnable(boolean all, SparseArray<DstAutoRepInfo> enableTimeZoneData) {
		mAllEnabled = all;
		mEnableTimeZoneData = enableTimeZoneData;
	}

	public int getRadioId(int timeZoneMin) {
		// With no file configured the map is null and no zone has a radio id.
		DstAutoRepInfo info = mEnableTimeZoneData == null ? null : mEnableTimeZoneData.get(timeZoneMin);
		return info == null ? 0 : info.mRadioId;
	}

	public boolean isEnableAutoSetting(int timeZoneMin) {
		// When all zones are enabled the map is null, and the short-circuit keeps it from being
		// read.
		return mAllEnabled || mEnableTimeZoneData.get(timeZoneMin) != null;
	}
}
