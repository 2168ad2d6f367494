/*
 * Parses a small comma-separated settings file whose first row is a header and whose data rows
 * carry a file name, a checksum string, a data length, two acceptor values and an enable flag. The
 * public load overloads open the file from assets or local storage and pass a line reader to a
 * shared parser. That parser returns a setting for the first row that has six fields and decodes
 * cleanly, or null. checkFile validates a file separately: its first row holds expected values
 * (the name's character count, the checksum and the numbers), and the second row must match them
 * exactly.
 */
package com.dradania.casiolib.airdata.swimfirmware;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * SwimFirm送信ファイル設定
 */
public class SwimFirmSetting {
    /**
     * Minimum field count per row; extra trailing fields are ignored.
     */
    private static final int MIN_LENGTH = 6;

    /**
     * Column positions within a split row; checkFile also uses them as slots in its array of
     * expected values.
     */
    private static final int INDEX_FILE_NAME    = 0;
    private static final int INDEX_CHECK_SUM    = 1;
    private static final int INDEX_DATA_LENGTH  = 2;
    private static final int INDEX_ACCEPTOR_1   = 3;
    private static final int INDEX_ACCEPTOR_2   = 4;
    private static final int INDEX_ENABLE       = 5;

    /** ファイル名 */
    private final String mFileName;
    /** チェックサム */
    private final String mCheckSum;
    /** データ長 */
    private final long mDataLength;
    /** 受け入れ可能なデータ。 */
    private final int mAcceptor1;
    /** 受け入れ可能なデータ。 */
    private final int mAcceptor2;
    /** 通信有効フラグ */
    private final boolean mEnable;

    /**
     * 設定ファイルロード
     * @param context
     * @param isPreset プリセットフラグ
     * @param deviceType デバイス種別
     * @return 設定
     */
    public static SwimFirmSetting load(Context context, boolean isPreset, CasioLibUtil.DeviceType deviceType) {
        // For presets this path is read as an asset path; otherwise it is the local file, and a
        // missing local file makes the method return null without logging.
        File file = AirDataConfig.SwimFirmwareDataFiles.SwimFirm.SETTING.getLocalFile(context, isPreset, deviceType);
        FileReader reader = null;
        try {
            // アセットから
            if (isPreset) {
                reader = FileReader.createFromAssets(context, file.getPath());
                // ファイルから
            } else {
                if (file.exists()) {
                    reader = FileReader.createFromFile(file);
                }
            }

            // reader is null only when a non-preset file does not exist.
            if (reader != null) {
                return load(reader);
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
        	// Closed in finally so the reader is released whether parsing returned, found nothing
        	// or threw.
        	if (reader != null) {
        		reader.close();
        	}
        }
        return null;
    }

    /**
     * 設定ファイルロード
     * @param file ファイルのパス
     * @return 設定
     */
    public static SwimFirmSetting load(File file) {
        FileReader reader = null;
        try {
            // Unlike the context overload there is no existence check here; any IOException from
            // opening or reading is logged and null is returned.
            reader = FileReader.createFromFile(file);
            return load(reader);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
        	if (reader != null) {
        		reader.close();
        	}
        }
        return null;
    }

    /**
     * 設定ファイルロード
     * @param reader CSV読み取りオブジェクト
     * @return 設定
     * @throws IOException
     */
    private static SwimFirmSetting load(FileReader reader) throws IOException {
        // The first line is treated as a header and skipped whatever it contains.
        boolean first = true;
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            // 1行目(名称行)は無視
            if (first) {
                first = false;
                continue;
            }
            // split drops trailing empty strings, so a row such as "a,b,1,2,3," yields five parts
            // and is skipped as too short.
            String[] strings = line.split(",");
            // データが足りるか確認
            if (strings.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }
            String fileName = strings[INDEX_FILE_NAME];
            String checkSum = strings[INDEX_CHECK_SUM];
            String strDataLength = strings[INDEX_DATA_LENGTH];
            String strAcceptor1 = strings[INDEX_ACCEPTOR_1];
            String strAcceptor2 = strings[INDEX_ACCEPTOR_2];
            String strEnable = strings[INDEX_ENABLE];
            try {
                // Long.decode and Integer.decode accept decimal, 0x or # hex and leading-zero
                // octal, so "0x10" and "16" both give 16 while "010" gives 8. A malformed row is
                // logged and the loop moves on to the next row instead of failing the load.
                long dataLength = Long.decode(strDataLength);
                // 受け入れ可能なデータ。
                int acceptor1 = Integer.decode(strAcceptor1);
                int acceptor2 = Integer.decode(strAcceptor2);
                // 通信有効フラグ
                boolean enable = Integer.decode(strEnable) != 0;
                // Returns at the first valid data row; later rows are never read.
                return new SwimFirmSetting(fileName, checkSum, dataLength, acceptor1, acceptor2, enable);
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }
        // Reached for an empty file, a header-only file, or when no data row is valid.
        return null;
    }

    /**
     * コンストラクタ
     * @param fileName ファイル名
     * @param checkSum チェックサム
     * @param dataLength データ長
     * @param acceptor1 受け入れ可能なデータ。
     * @param acceptor2 受け入れ可能なデータ。
     * @param enable 通信有効フラグ
     */
    private SwimFirmSetting(String fileName,
                            String checkSum,
                            long dataLength,
                            int acceptor1,
                            int acceptor2,
                            boolean enable) {
        mFileName = fileName;
        mCheckSum = checkSum;
        mDataLength = dataLength;
        mAcceptor1 = acceptor1;
        mAcceptor2 = acceptor2;
        mEnable = enable;
    }

    /**
     * ファイルの内容チェック
     *
     * 1行目に記載された値と2行目のデータを比較する。
     * <ul>
     * <li>第一データのファイル名の文字数</li>
     * <li>第二データのチェックサム文字列</li>
     * <li>第三データのデータ長</li>
     * <li>第四データは第一データにて定義されたファイルの受け入れ可能なデータ</li>
     * <li>第五データは第一データにて定義されたファイルの受け入れ可能なデータ</li>
     * <li>第六データはファイルの通信有効可否データ</li>
     * </ul>
     *
     * @param file CSVファイル
     * @return 成否(成功：true、失敗：false)
     */
    public static boolean checkFile(File file) {
    	// 事前確認(ファイル存在)
    	if (!file.exists()) {
    		Log.w(Log.Tag.OTHER, "SwimFirmSetting#checkFile() file is not found.");
    		return false;
    	}

        // Stays NO_DATA when the file has no lines or only a header row, and false is then
        // returned.
        AirDataConfig.CheckFileResult ret = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;
        String line = null;
        String headerCheckSum = null;
        try {
            reader = FileReader.createFromFile(file);
            boolean first = true;
            // Holds the header's numbers, indexed by the same column constants. The checksum slot
            // stays unused because the header checksum is kept as a string in headerCheckSum.
            int[] values = new int[6];
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                // データが足りるか確認
                String[] strings = line.split(",");
                // Unlike load, a short row here, header included, ends validation with FORMAT_ERR
                // instead of being skipped.
                if (strings.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                // 1行目は比較用の値を保持
                if (first) {
                    // ファイル名は文字数で記載されているものを数値化
                    values[INDEX_FILE_NAME]   = Integer.parseInt(strings[INDEX_FILE_NAME]);
                    headerCheckSum = strings[INDEX_CHECK_SUM];
                    // The header's data length must fit in an int, and the data row's length is
                    // also decoded as int here, while load reads it as a long.
                    values[INDEX_DATA_LENGTH] = Integer.decode(strings[INDEX_DATA_LENGTH]);
                    values[INDEX_ACCEPTOR_1]  = Integer.decode(strings[INDEX_ACCEPTOR_1]);
                    values[INDEX_ACCEPTOR_2]  = Integer.decode(strings[INDEX_ACCEPTOR_2]);
                    values[INDEX_ENABLE]      = Integer.decode(strings[INDEX_ENABLE]);
                    first = false;
                    continue;
                }
                String fileName = strings[INDEX_FILE_NAME];
                String checkSum = strings[INDEX_CHECK_SUM];
                int dataLength = Integer.decode(strings[INDEX_DATA_LENGTH]);
                int acceptor1  = Integer.decode(strings[INDEX_ACCEPTOR_1]);
                int acceptor2  = Integer.decode(strings[INDEX_ACCEPTOR_2]);
                int enable     = Integer.decode(strings[INDEX_ENABLE]);
                // 2行目は1行目の値と比較する
                // vld         descript
                // file_length 実ファイル名の文字数と一致
                // checksum    1行目の文字列と一致
                // data_length 1行目の値と一致
                // acceptor1   1行目の値と一致
                // acceptor2   1行目の値と一致
                // enable      1行目の値と一致
                boolean check = (values[INDEX_FILE_NAME]    == fileName.length())
                                & (headerCheckSum != null && headerCheckSum.equals(checkSum))
                                & (values[INDEX_DATA_LENGTH] == dataLength)
                                & (values[INDEX_ACCEPTOR_1]  == acceptor1)
                                & (values[INDEX_ACCEPTOR_2]  == acceptor2)
                                & (values[INDEX_ENABLE]      == enable);
                // All six comparisons are joined with non-short-circuit &, so each one is
                // evaluated; any mismatch gives SIZE_CHECK_ERR. Forms may differ, e.g. a header
                // length of 1024 matches a data row of 0x400 because both decode to 1024.
                if (check) {
                    ret = AirDataConfig.CheckFileResult.SUCCESS;
                } else {
                    ret = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                }
                // Only the header and the first data row are examined; further rows are ignored.
                break;
            }
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            ret = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
        	if (reader != null) {
        		reader.close();
        	}
        }
        // Only SUCCESS maps to true; the detailed result is only logged.
        boolean result = ret == AirDataConfig.CheckFileResult.SUCCESS;
        Log.d(Log.Tag.OTHER, "SwimFirmSetting#checkFile() ret=" + result);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + ret);
        return result;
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

    public long getDataLength() {
        return mDataLength;
    }


    public String getFileName() {
        return mFileName;
    }

    public boolean isEnable() {
        return mEnable;
    }
}
