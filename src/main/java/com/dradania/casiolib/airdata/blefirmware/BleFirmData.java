/*
 * Loads a BLE firmware patch file fully into memory and wraps its bytes. load takes the directory
 * from AirDataConfig for the preset flag and device type, then reads the named file either from
 * the app assets (preset) or from the file system. It returns null when reading throws or yields
 * no data, and getData then hands back the array that was read.
 */
package com.dradania.casiolib.airdata.blefirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * BLE-FW パッチファイル(BinData )
 */
public final class BleFirmData {
    
    /**
     * インスタンス取得.
     * 
     * @param context
     * @param isPreset
     *            true:プリセット false:ダウンロード先情報
     * @param type デバイスタイプ
     * @param fileName
     *            ファイル名(ローカルファイル名と同じファイル名)
     * @return
     */
    public static BleFirmData load(Context context, boolean isPreset,
            CasioLibUtil.DeviceType type, String fileName) {
        
        File localDir = AirDataConfig.BleFirmwareDataFiles.BleFirm
                .getLocalDir(context, isPreset, type);
        File file = new File(localDir, fileName);
        
        try {
            byte[] data;
            
            // For a preset the File only joins directory and name; its path is passed to the asset
            // reader rather than opened on disk.
            if (isPreset) {
                data = FileReader.readAllDataFromAssets(context, file.getPath());
            } else {
                data = FileReader.readAllDataFromFile(file);
            }
            
            if (data != null) {
                // The array is stored as is, not copied, so getData returns the same instance and
                // changes made through it are seen by every holder.
                return new BleFirmData(data);
            }
            
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        
        return null;
    }
    
    /** ファイルデータ */
    private final byte[] mData;
    
    /**
     * コンストラクタ
     */
    private BleFirmData(byte[] data) {
        mData = data;
    }
    
    /**
     * ローカル上にある BinData からデータを取得
     * 
     * @return
     */
    public byte[] getData() {
        return mData;
    }
    
}
