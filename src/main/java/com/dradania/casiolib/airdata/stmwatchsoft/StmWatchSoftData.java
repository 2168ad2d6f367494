/*
 * Loads a whole data file, named by a key, either from the app's assets or from a local directory
 * picked by device type, and holds its bytes. When the read returns null or throws an IOException,
 * load logs the problem and returns null, so callers must check for null.
 */
package com.dradania.casiolib.airdata.stmwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

public final class StmWatchSoftData {

    /**
     * The array passed to the constructor is kept as is, and getData returns that same reference.
     */
    private final byte[] mData;

    private StmWatchSoftData(byte[] data) {
        mData = data;
    }

    /**
     * get StmWatchSoftData
     *
     * @param context  Context
     * @param isAssets true: assets, false: external
     * @param deviceType DeviceType
     * @param key      key
     * @return StmWatchSoftData StmWatchSoftData
     */
    public static StmWatchSoftData load(Context context, boolean isAssets, CasioLibUtil.DeviceType deviceType, String key) {
        File dir = AirDataConfig.StmWatchSoftFiles.StmWatchSoft.getLocalDir(context, isAssets, deviceType);
        File localFile = new File(dir, key);
        try {
            byte[] data;
            if (isAssets) {
                // In the assets case only localFile's path string is passed on. The File object
                // itself is read directly only in the external case.
                data = FileReader.readAllDataFromAssets(context, localFile.getPath());
            } else {
                data = FileReader.readAllDataFromFile(localFile);
            }
            if (data != null) {
                return new StmWatchSoftData(data);
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        return null;
    }

    public byte[] getData() {
        return mData;
    }
}
