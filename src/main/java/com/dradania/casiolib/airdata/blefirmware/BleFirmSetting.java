/*
 * Reads the BLE firmware setting: a comma-separated text whose first line is a header and whose
 * later lines each carry seven fields (file name, checksum, data length, two acceptor values, an
 * enable flag and a write type). The public load overloads open an asset or a file, delegate to
 * the private parser and close the reader themselves in finally. checkFile separately validates a
 * downloaded file by treating the header row as expected values and comparing the first data row
 * against them. Instances are immutable and expose the parsed fields through getters.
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
 * BleFirmSetting 設定ファイルクラス
 */
public final class BleFirmSetting {
    
    /** 項目数 */
    private static final int MIN_LENGTH = 7;
    
    // 7項目
    private static final int INDEX_FILE_NAME = 0;
    /**
     * Column positions within one row; checkFile also uses them as slots in its array of expected
     * values.
     */
    private static final int INDEX_CHECK_SUM = 1;
    private static final int INDEX_DATA_LENGTH = 2;
    private static final int INDEX_ACCEPTOR_1 = 3;
    private static final int INDEX_ACCEPTOR_2 = 4;
    private static final int INDEX_ENABLE = 5;
    private static final int INDEX_WRITE_TYPE = 6;
    
    /**
     * ローカル上にある設定ファイルから設定を読み込む.
     * 
     * @param context
     * @return
     */
    public static BleFirmSetting load(Context context, boolean isPreset,
            CasioLibUtil.DeviceType type) {
        // The location is chosen from both the preset flag and the device type, so preset and
        // downloaded settings for each device resolve to separate files.
        File file = AirDataConfig.BleFirmwareDataFiles.BleFirm.SETTING.getLocalFile(context,
                isPreset, type);
        
        FileReader source = null;
        BleFirmSetting result = null;
        
        try {
            if (isPreset) {
                source = FileReader.createFromAssets(context, file.getPath());
            } else {
                // Only the downloaded file is checked for existence; when it is missing, source
                // stays null and the method returns null without parsing.
                if (file.exists()) {
                    source = FileReader.createFromFile(file);
                }
            }
            if (source != null) {
                result = load(source);
            }
            
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // The reader is closed whether parsing succeeded, found no row or threw, because the
            // private load leaves closing to its callers.
            if (source != null) {
                source.close();
            }
        }
        
        return result;
    }
    
    /**
     * 設定ファイルを読み込む
     * 
     * @param file
     *            設定ファイル
     * @return
     */
    public static BleFirmSetting load(File file) {
        // There is no existence check here; any IOException from opening or reading is logged and
        // the method returns null.
        FileReader source = null;
        BleFirmSetting result = null;
        
        try {
            source = FileReader.createFromFile(file);
            result = load(source);
            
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
     * Skips the first line as a header without inspecting it, then builds a setting from the first
     * later line that has at least seven fields and whose numeric fields all decode. Shorter or
     * unparsable rows are logged and skipped, and null is returned for an empty input or when no
     * row qualifies.
     */
    private static BleFirmSetting load(FileReader source) throws IOException {
        BleFirmSetting result = null;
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
            // split drops trailing empty fields, so a row such as "a,b,c,d,e,f," yields six parts
            // and is rejected by the length check; fields beyond the seventh are ignored.
            String[] parts = str.split(",");
            
            if (parts.length < MIN_LENGTH) {
                // 条件不一致
                Log.w(Log.Tag.OTHER, "Unknown value:" + str);
                continue;
            }
            
            String fileName = parts[INDEX_FILE_NAME];
            String checkSum = parts[INDEX_CHECK_SUM];
            String strDataLength = parts[INDEX_DATA_LENGTH];
            String strAcceptor1 = parts[INDEX_ACCEPTOR_1];
            String strAcceptor2 = parts[INDEX_ACCEPTOR_2];
            String strEnable = parts[INDEX_ENABLE];
            String strWriteType = parts[INDEX_WRITE_TYPE];
            
            try {
                
                // decode accepts decimal, 0x/0X/# hex and leading-zero octal, so "0x1000" and
                // "4096" both give 4096 while "010" gives 8; the length is decoded as a long.
                long dataLength = Long.decode(strDataLength); // Hex = 0x~
                                                              // Dec = ~
                int acceptor1 = Integer.decode(strAcceptor1); // Hex = 0x~
                int acceptor2 = Integer.decode(strAcceptor2); // Hex = 0x~
                int enable = Integer.decode(strEnable);
                int writeType = Integer.decode(strWriteType);
                
                // enable becomes true for any nonzero value, while the write-before flag is true
                // only when the write type is exactly 0, so 1 or 2 both give false. File name and
                // checksum are kept as the raw split strings.
                result = new BleFirmSetting(fileName, checkSum, dataLength,
                        acceptor1, acceptor2, (enable != 0), (writeType == 0));
                
                // Only the first valid row is used; later rows are never read.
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
     * @return
     */
    public static boolean checkFile(File file) {
    
        // Returns true only when the first data row matches the header row as described below; a
        // missing file, an empty or header-only file, a short row, a parse failure, a mismatch or
        // a read error all give false.
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "BleFirmSetting#checkFile() file is not found.");
            return false; // 存在しない場合
        }
        
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader source = null;
        String str = null;
        String checkSum = null;
        String[] parts;
        try {
            source = FileReader.createFromFile(file);
            boolean head = true;
            // This array holds the expected values from the header: slot 0 the expected file name
            // length, slots 2 to 6 the expected data length, acceptors, enable and write type, and
            // slot 1 stays unused because the checksum is kept as a string.
            int[] fileNameMaxLength = new int[MIN_LENGTH];
            while (true) {
                str = source.readLine();
                if (str == null) {
                    break;
                }
                parts = str.split(",");
                // The length check also applies to the header row, so a header with fewer than
                // seven fields ends the check as FORMAT_ERR.
                if (parts.length < MIN_LENGTH) {
                    // 条件不一致
                    Log.w(Log.Tag.OTHER, "Unknown value:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                
                if (head) {
                    head = false;
                    // The header's first field is parsed with parseInt, not decode, so it must be
                    // plain decimal; "0x10" here throws and the result becomes FORMAT_ERR.
                    fileNameMaxLength[INDEX_FILE_NAME] = Integer
                            .parseInt(parts[INDEX_FILE_NAME]);
                    checkSum = parts[INDEX_CHECK_SUM];
                    fileNameMaxLength[INDEX_DATA_LENGTH] = Integer
                            .decode(parts[INDEX_DATA_LENGTH]); // Hex = 0x~
                                                               // Dec = ~
                    fileNameMaxLength[INDEX_ACCEPTOR_1] = Integer
                            .decode(parts[INDEX_ACCEPTOR_1]); // Hex = 0x~
                    fileNameMaxLength[INDEX_ACCEPTOR_2] = Integer
                            .decode(parts[INDEX_ACCEPTOR_2]); // Hex = 0x~
                    fileNameMaxLength[INDEX_ENABLE] = Integer
                            .decode(parts[INDEX_ENABLE]);
                    fileNameMaxLength[INDEX_WRITE_TYPE] = Integer
                            .decode(parts[INDEX_WRITE_TYPE]);
                    continue;
                }
                
                String strFileName = parts[INDEX_FILE_NAME];
                String strCheckSum = parts[INDEX_CHECK_SUM];
                // The data length is decoded as an int in this check, so a value above
                // Integer.MAX_VALUE throws and the result becomes FORMAT_ERR.
                int intDataLength = Integer.decode(parts[INDEX_DATA_LENGTH]); // Hex
                                                                              // =
                                                                              // 0x~
                                                                              // Dec
                                                                              // =
                                                                              // ~
                int intAcceptor1 = Integer.decode(parts[INDEX_ACCEPTOR_1]); // Hex
                                                                            // =
                                                                            // 0x~
                                                                            // Dec
                                                                            // =
                                                                            // ~
                int intAcceptor2 = Integer.decode(parts[INDEX_ACCEPTOR_2]); // Hex
                                                                            // =
                                                                            // 0x~
                                                                            // Dec
                                                                            // =
                                                                            // ~
                int intEnable = Integer.decode(parts[INDEX_ENABLE]);
                int intWriteRype = Integer.decode(parts[INDEX_WRITE_TYPE]);
                
                // Only the length of the file name is compared, not its text: with a header value
                // of 12, "patch_01.bin" (12 characters) passes whatever it says. The checksum, by
                // contrast, must equal the header's string exactly.
                boolean enableFileName = (fileNameMaxLength[INDEX_FILE_NAME] == strFileName
                        .length());
                boolean enableCheckSum = (checkSum != null && checkSum
                        .equals(strCheckSum));
                
                // All seven comparisons are evaluated, and any single mismatch turns the result
                // into SIZE_CHECK_ERR.
                boolean ret = enableFileName & enableCheckSum;
                ret &= (fileNameMaxLength[INDEX_DATA_LENGTH] == intDataLength);
                ret &= (fileNameMaxLength[INDEX_ACCEPTOR_1] == intAcceptor1);
                ret &= (fileNameMaxLength[INDEX_ACCEPTOR_2] == intAcceptor2);
                ret &= (fileNameMaxLength[INDEX_ENABLE] == intEnable);
                ret &= (fileNameMaxLength[INDEX_WRITE_TYPE] == intWriteRype);
                
                result = (ret) ? AirDataConfig.CheckFileResult.SUCCESS
                        : AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                
                // Only the first data row is checked; further rows are never read.
                break;
            }
            
        } catch (NumberFormatException e) {
            // str still holds the row being parsed when decode or parseInt fails, so the log shows
            // the offending line.
            Log.w(Log.Tag.OTHER, "Unknown value:" + str, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            // A read error leaves the result at NO_DATA, because result is only assigned just
            // before each break, so the check fails.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (source != null) {
                source.close();
            }
        }
        
        boolean ret = false;
        // Only SUCCESS maps to true; the detailed CheckFileResult appears only in the debug log
        // below.
        ret = (result == AirDataConfig.CheckFileResult.SUCCESS);
        // [VALD]=ファイルチェック状況, ファイル名, チェック結果を表示
        Log.d(Log.Tag.OTHER, "BleFirmSetting#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }
    
    /**
     * All fields are set once by the private constructor from one parsed row.
     */
    private final String mFileName;
    private final String mCheckSum;
    private final long mDataLength;
    private final int mAcceptor1; // 適用センサー1
    private final int mAcceptor2; // 適用センサー2
    private final boolean mEnable; // 有効フラグ
    private final boolean mIsWriteBeforeWatchSoft; // ウォッチソフトより前に書き込むか
    
    private BleFirmSetting(String fileName, String checkSum, long dataLength,
            int acceptor1, int acceptor2, boolean enable,
            boolean isWriteBeforeWatchSoft) {
        mFileName = fileName;
        mCheckSum = checkSum;
        mDataLength = dataLength;
        mAcceptor1 = acceptor1;
        mAcceptor2 = acceptor2;
        mEnable = enable;
        mIsWriteBeforeWatchSoft = isWriteBeforeWatchSoft;
    }
    
    public int getAcceptor1() {
        return mAcceptor1;
    }
    
    public int getAcceptor2() {
        return mAcceptor2;
    }
    
    public String getCheckSum() {
        return mCheckSum;
    }
    
    /**
     * Returned as a long because load decodes the length with Long.decode.
     */
    public long getDataLength() {
        return mDataLength;
    }
    
    public String getFileName() {
        return mFileName;
    }
    
    public boolean isEnable() {
        return mEnable;
    }
    
    /**
     * True when the setting row's write type field was 0.
     */
    public boolean isWriteBeforeWatchSoft() {
        return mIsWriteBeforeWatchSoft;
    }
    
}
