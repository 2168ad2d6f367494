/*
 * Loads a firmware binary into memory, either from the app's assets or from local storage, and
 * wraps the bytes in an immutable holder. load resolves the directory for the device type, and it
 * returns null instead of throwing when the read fails.
 */
package com.dradania.casiolib.airdata.gpsfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * CASIO純正GPSファームウェアデータを管理するクラスです。<br>
 * {@link AirDataConfig.GpsFirmwareDataFiles.CasioFirm}のデータファイルを管理します。
 * @hide
 */
public final class CasioFirmData {
    /** bin/hexデータ */
    private final byte[] mData;

    /**
     * コンストラクタ
     * @param srcData ソースデータ
     */
    private CasioFirmData(final byte[] srcData) {
        // Stores the caller's array reference as passed; getData returns that same array.
        mData = srcData;
    }

    /**
     * データファイルを読み込みます。
     * @param context コンテキスト
     * @param useAssets アセットフォルダからファイルを取得する(true)か否か(false)
     * @param deviceType デバイス種別
     * @param binFileName binファイルのファイル名
     * @return データファイル
     */
    public static CasioFirmData load(final Context context, final boolean useAssets,
            final CasioLibUtil.DeviceType deviceType, final String binFileName) {
        // The directory depends on useAssets, so the same file name resolves to either an asset
        // path or a storage path.
        final File dir = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.getLocalDir(context, useAssets, deviceType);
        final File binFile = new File(dir, binFileName);

        try {
            final byte[] data;
            if (useAssets) {
                // For assets, only the combined path string is passed on; the File object itself
                // is never opened.
                data = FileReader.readAllDataFromAssets(context, binFile.getPath());
            } else {
                data = FileReader.readAllDataFromFile(binFile);
            }

            if (data != null) {
                return new CasioFirmData(data);
            }
        } catch (final IOException ex) {
            Log.w(Log.Tag.OTHER, "catch:", ex);
        }

        // Reached on a null result from the reader or after a logged IOException, so callers must
        // handle null.
        return null;
    }

    /**
     * データ取得
     * @return データ
     */
    public byte[] getData() {
        return mData;
    }
}
