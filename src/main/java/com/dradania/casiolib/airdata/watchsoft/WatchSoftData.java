/*
 * Loads a data file chosen by device type, version and file name, either from bundled assets or
 * from local storage, and turns its lines of hex byte tokens into one byte array. The public load
 * resolves the location and opens a FileReader, the private load parses, and any read or parse
 * failure ends in null rather than an exception.
 */
package com.dradania.casiolib.airdata.watchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * WCUXXXXXのAIR Dataファイル
 * {@link AirDataConfig.WatchSoftFiles.WatchSoft}
 */
public final class WatchSoftData {

    private final byte[] mData;

    /**
     * ファイルの読み込み
     * @param context Context
     * @param isAsset true:プリセットから読み込むか/ false:ファイルシステムから読み込むか
     * @param type WatchSoftデバイスのタイプ
     * @param fileName ファイル名
     * @param version バージョン
     * @return WatchSoftData
     */
    public static WatchSoftData load(Context context, boolean isAsset, CasioLibUtil.DeviceType type, String fileName, int version) {
        File directory = AirDataConfig.WatchSoftFiles.WatchSoft.getLocalDir(context, isAsset, type, version);
        File file = new File(directory, fileName);

        WatchSoftData result = null;
        FileReader reader = null;
        try {
            // A local file that does not exist leaves reader null, so null is returned with
            // nothing logged.
            if (isAsset) {
                reader = FileReader.createFromAssets(context, file.getPath());
            } else if (file.exists()) {
                reader = FileReader.createFromFile(file);
            }
            if (reader != null) {
                byte[] bytes = load(reader);
                if (bytes != null) {
                    result = new WatchSoftData(bytes);
                }
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            result = null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return result;
    }

    /**
     * ファイルの読み込み処理
     * @param reader FileReader
     * @return byte配列
     * @throws IOException
     */
    private static byte[] load(FileReader reader) throws IOException {
        List<Byte> bytes = new ArrayList<>();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                String[] split = line.split(" ");
                // The first space-separated token of each line is skipped and the rest are read as
                // hex; "00 1A FF" adds 0x1A and (byte)0xFF, which is -1.
                for (int i = 1; i < split.length; i++) {
                    // The cast keeps only the low 8 bits, so "1FF" (511) also becomes 0xFF; two
                    // spaces in a row give an empty token, which fails to parse.
                    bytes.add((byte)Integer.parseInt(split[i], 16));
                }
            }
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            // One bad token discards every byte read so far.
            bytes = null;
        }

        byte[] result = null;
        // An empty result also maps to null.
        if (bytes != null && !bytes.isEmpty()) {
            result = new byte[bytes.size()];
            for (int i = 0; i < bytes.size(); i++) {
                result[i] = bytes.get(i);
            }
        }
        return result;
    }

    private WatchSoftData(byte[] data) {
        mData = data;
    }

    /**
     * データの取得
     * @return byte配列
     */
    public byte[] getData() {
        // Returns the stored array itself, not a copy.
        return mData;
    }

    @Override
    public String toString() {
        return "WatchSoftData{"
                + "mData=" + (mData == null ? "null" : (mData.length + " bytes"))
                + '}';
    }
}
