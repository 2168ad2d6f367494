/*
 * Loads a firmware image as raw bytes from either the app assets or local storage and keeps it so
 * callers can fetch the bytes with getData. load returns null when no file name is given, when
 * reading throws an IOException, or when the reader yields no data.
 */
package com.dradania.casiolib.airdata.nordicblefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Nordicbleファームデータを扱うクラス
 */
public final class NordicBleFirmData {

    //nordicbleファームデータ
    private final byte[] mData;

    /**
     * コンストラクタ
     *
     * @param data ファームデータ
     */
    private NordicBleFirmData(byte[] data) {
        mData = data;
    }

    /**
     * nordicbleファームデータを取得
     *
     * @param context  コンテキスト
     * @param isAssets  Assets読み込みの場合はtrue
     * @param deviceType デバイスタイプ
     * @param fileName nordicbleファーム時のファイル名
     * @return NordicBleFirmDataインスタンス
     */
    public static NordicBleFirmData load(Context context, boolean isAssets, CasioLibUtil.DeviceType deviceType, String fileName) {

        // ファイル未定義の場合はnull返す.
        if (null == fileName) {
            return null;
        }

        // The parent directory is chosen from the asset flag and the device type, and fileName is
        // resolved relative to it.
        File parentDir = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.getLocalDir(context, isAssets, deviceType);
        File file = new File(parentDir, fileName);
        try {
            // For assets, the path of the built File is used only as an asset path string and is
            // not opened from the file system.
            byte[] data = isAssets ?
                    FileReader.readAllDataFromAssets(context, file.getPath()) : FileReader.readAllDataFromFile(file);
            if (null != data) {
                return new NordicBleFirmData(data);
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        return null;
    }


    /**
     * ファームウェアデータ取得
     *
     * @return ファームウェアデータ
     */
    public byte[] getData() {
        // Returns the held array itself, not a copy, so changes the caller makes show through to
        // this instance.
        return mData;
    }

}
