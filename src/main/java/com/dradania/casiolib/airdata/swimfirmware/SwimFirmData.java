/*
 * Reads a whole data file into memory, from the app's bundled assets when the preset flag is set
 * and from local storage otherwise, and wraps the bytes in a holder. load returns null instead of
 * throwing when nothing is read or an IOException occurs.
 */
package com.dradania.casiolib.airdata.swimfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

public class SwimFirmData {
    private final byte[] mData;

    /**
     * ファイルの読み込み<br>
     * @param context
     * @param isPreset プリセットフラグ
     * @param deviceType デバイス種別
     * @param dirName ディレクトリ内のファイル名
     */
    public static SwimFirmData load(Context context, boolean isPreset, CasioLibUtil.DeviceType deviceType, String dirName) {
        // 本体
        File file = AirDataConfig.SwimFirmwareDataFiles.SwimFirm.getLocalDir(context, isPreset, deviceType);
        // The entry name is resolved under the per-device directory. For presets the resulting
        // path is used as an asset path, not a filesystem path.
        file = new File(file, dirName);
        try {
            byte[] data = null;
            // アセットから
            if (isPreset) {
                data = FileReader.readAllDataFromAssets(context, file.getPath());
                // ファイルから
            } else {
                data = FileReader.readAllDataFromFile(file);
            }
            // ファイルあり
            if (data != null) {
                return new SwimFirmData(data);
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        return null;
    }

    private SwimFirmData(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
