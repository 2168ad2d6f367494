package com.dradania.casiolib.airdata.sotbwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * SOTB watch soft data.
 */
public final class SotbWatchSoftData {

    /** data. */
    private final byte[] mData;

    /**
     * constructor.
     * @param data data
     */
    private SotbWatchSoftData(final byte[] data) {
        // The array is stored as given, and getData returns that same array, so a change made by
        // any caller is seen by every holder.
        mData = data;
    }

    /**
     * load.
     * @param context context
     * @param isPreset is preset file or not
     * @param deviceType device type
     * @param fileName filename
     * @return data
     */
    public static SotbWatchSoftData load(final Context context, final boolean isPreset,
            final CasioLibUtil.DeviceType deviceType, final String fileName) {
        // Preset files are read from the app assets, using the built path as the asset name; other
        // files are read from the file system. Returns null when reading fails or yields no data.
        File file = AirDataConfig.SotbWatchSoftFiles.SotbWatchSoft.getLocalDir(context, isPreset,
                deviceType);
        file = new File(file, fileName);

        try {
            final byte[] data;
            if (isPreset) {
                data = FileReader.readAllDataFromAssets(context, file.getPath());
            } else {
                data = FileReader.readAllDataFromFile(file);
            }
            if (data != null) {
                return new SotbWatchSoftData(data);
            }
        } catch (final IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        return null;
    }

    /**
     * getData.
     * @return data
     */
    public byte[] getData() {
        return mData;
    }

}
