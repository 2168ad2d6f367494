/*
 * Reads the BLE firmware version file: a comma-separated text whose first line is a header and
 * whose data lines carry an internal app version and a display version. load(Context, type) tries
 * the downloaded file first and falls back to the preset asset when that file is missing or yields
 * no row. It also replaces the parsed app version with a fake version stored in preferences when
 * one is set. load(File) reads one file with no override, and checkFile validates a downloaded
 * file by comparing its first data row against expectations held in the header row.
 */
package com.dradania.casiolib.airdata.blefirmware;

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
 * BleFirmVersion バージョン情報ファイルクラス
 */
public final class BleFirmVersion implements IAirDataVersion {
    
    /** 項目数 */
    private static final int MIN_LENGTH = 2;
    
    // 2項目
    private static final int INDEX_APP_VERSION = 0;
    /**
     * Column positions in each row; checkFile also uses them as slots for the header's expected
     * values.
     */
    private static final int INDEX_DISP_VERSION = 1;
    
    /**
     * ローカル上にあるバージョン情報ファイルからバージョン情報を読み込む.
     * 
     * バージョン情報ファイルがなければ、プリセットリソースから読み込む.
     * 
     * @param context
     * @return
     */
    public static BleFirmVersion load(Context context, CasioLibUtil.DeviceType type) {
        // FakeVersionを取り出す
        int fakeVersion = CasioLibPrefs.getAirDataFakeVersion(context, type,
                AirData.FakeType.BLE_FIRM);
        
        // ローカルのバージョン情報ファイル
        File file = AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getLocalFile(context,
                false, type);
        
        // The downloaded file is preferred; if it is absent, cannot be read or has no usable row,
        // control falls through to the preset asset below.
        if (file.exists()) {
        
            FileReader source = null;
            BleFirmVersion result = null;
            
            try {
                source = FileReader.createFromFile(file);
                // usePreset false records that the result came from the downloaded file, and only
                // the file's base name is kept.
                result = load(source, file.getName(), false, fakeVersion);
                
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (source != null) {
                    source.close();
                }
            }
            
            if (result != null) {
                return result;
            }
        }
        
        // プリセットのバージョン情報ファイル
        file = AirDataConfig.BleFirmwareDataFiles.BleFirm.VERSION.getLocalFile(context, true,
                type);
        
        FileReader source = null;
        BleFirmVersion result = null;
        
        try {
            // The preset is read through assets using the path built for the preset location; a
            // failure here is logged at debug level only and the method returns null.
            source = FileReader.createFromAssets(context, file.getPath());
            result = load(source, file.getName(), true, fakeVersion);
            
        } catch (IOException e) {
            Log.d(Log.Tag.OTHER, "catch:" + e);
        } finally {
            if (source != null) {
                source.close();
            }
        }
        
        return result;
    }
    
    /**
     * バージョン情報ファイルを読み込む
     * 
     * @param file
     *            バージョン情報ファイル
     * @return
     */
    public static BleFirmVersion load(File file) {
        FileReader source = null;
        BleFirmVersion result = null;
        
        try {
            source = FileReader.createFromFile(file);
            // Passing -1 disables the fake version, so the app version always comes from the file.
            result = load(source, file.getName(), false, -1);
            
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (source != null) {
                source.close();
            }
        }
        
        return result;
    }
    
    /**
     * Skips the header line unread, then builds a version from the first row with at least two
     * fields whose app version decodes. When fakeVersion is 0 or more it replaces the app version
     * and that field is not parsed at all, so any text there passes. Null is returned when no row
     * qualifies.
     */
    private static BleFirmVersion load(FileReader source, String fileName,
            boolean usePreset, int fakeVersion) throws IOException {
        BleFirmVersion result = null;
        boolean head = true;
        
        while (true) {
            String str = source.readLine();
            if (str == null) {
                break;
            }
            if (head) {
                head = false;
                continue;
            }
            
            String[] parts = str.split(",");
            if (parts.length < MIN_LENGTH) {
                // 条件不一致
                Log.w(Log.Tag.OTHER, "Unknown value:" + str);
                continue;
            }
            
            String strAppVersion = parts[INDEX_APP_VERSION];
            String dispVersion = parts[INDEX_DISP_VERSION];
            
            try {
                // Example: with fakeVersion -1 and the field "0x0105", appVersion is 261; with
                // fakeVersion 300 the same row gives 300.
                int appVersion = (fakeVersion >= 0) ? fakeVersion : Integer
                        .decode(strAppVersion); // Hex = 0x~
                // The display version is stored exactly as read from the row, without trimming.
                result = new BleFirmVersion(fileName, usePreset, appVersion,
                        dispVersion);
                
                break;
                
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + str, e);
            }
        }
        
        return result;
    }
    
    /**
     * ファイルチェック
     * 
     * @return -1以外: チェックOK -1: チェックNG
     */
    public static int checkFile(File file) {
        // Returns the matching app version on success, and -1 for a missing file, an empty or
        // header-only file, a short row, a parse failure, a mismatch or a read error.
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER,
                    "BleFirmVersion#checkFile() file is not found.");
            return -1; // 存在しない場合
        }
        
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader source = null;
        String str = null;
        String[] parts;
        // バージョンデータ利用時で、ファイルチェックNGの場合に使用
        int version = -1;
        try {
            source = FileReader.createFromFile(file);
            boolean head = true;
            // Slot 0 holds the expected app version decoded from the header, and slot 1 the
            // expected display version length, which must be plain decimal because it uses
            // parseInt.
            int[] fileNameMaxLength = new int[MIN_LENGTH];
            while (true) {
                str = source.readLine();
                if (str == null) {
                    break;
                }
                parts = str.split(",");
                // The header row must also have two fields, or the check ends as FORMAT_ERR.
                if (parts.length < MIN_LENGTH) {
                    // 条件不一致
                    Log.w(Log.Tag.OTHER, "Unknown value:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (head) {
                    head = false;
                    fileNameMaxLength[INDEX_APP_VERSION] = Integer
                            .decode(parts[INDEX_APP_VERSION]); // Hex = 0x~
                    fileNameMaxLength[INDEX_DISP_VERSION] = Integer
                            .parseInt(parts[INDEX_DISP_VERSION]);
                    continue;
                }
                
                // Example: with the header "0x0105,5", the row "261,1.0.5" passes because both app
                // versions decode to 261 and "1.0.5" has five characters; the display text itself
                // is never compared.
                int intAppVersion = Integer.decode(parts[INDEX_APP_VERSION]);
                String strDispVersion = parts[INDEX_DISP_VERSION];
                
                boolean enableAppVersion = (fileNameMaxLength[0] == intAppVersion);
                boolean enableDispVersion = (fileNameMaxLength[1] == strDispVersion
                        .length());
                
                boolean ret = enableAppVersion & enableDispVersion;
                
                result = (ret) ? AirDataConfig.CheckFileResult.SUCCESS
                        : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                // version is set only on success, so every other path returns its initial -1.
                if (ret) {
                    version = intAppVersion;
                }
                break;
                
            }
            
        } catch (NumberFormatException e) {
            // str still holds the row being parsed, so the log names the line that failed to
            // decode.
            Log.w(Log.Tag.OTHER, "Unknown value:" + str, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (source != null) {
                source.close();
            }
        }
        // [VALD]=ファイルチェック状況, ファイル名, チェック結果を表示
        Log.d(Log.Tag.OTHER, "BleFirmVersion#checkFile() ret=" + version);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return version;
    }
    
    /**
     * Fields are fixed at construction from one parsed row.
     */
    private final String mFileName;
    /**
     * True when the data came from the preset asset rather than the downloaded file.
     */
    private final boolean mUsePreset;
    private final int mAppVersion; // 内部バージョン
    private final String mDispVersion; // 表示用バージョン
    
    /**
     * コンストラクタ
     */
    private BleFirmVersion(String fileName, boolean usePreset, int appVersion,
            String dispVersion) {
        mFileName = fileName;
        mUsePreset = usePreset;
        mAppVersion = appVersion;
        mDispVersion = dispVersion;
    }
    
    /**
     * アプリの内部バージョンを取得.
     */
    public int getAppVersion() {
        return mAppVersion;
    }
    
    /**
     * 表示用バージョンを取得.
     * 
     * @see com.dradania.casiolib.airdata.IAirDataVersion#getDisplayVersion()
     */
    @Override
    public String getDisplayVersion() {
        return mDispVersion;
    }
    
    @Override
    public String getFileName() {
        return mFileName;
    }
    
    public boolean isUsePreset() {
        return mUsePreset;
    }
    
}
