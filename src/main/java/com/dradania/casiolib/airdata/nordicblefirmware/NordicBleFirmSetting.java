/*
 * Parses a comma-separated firmware settings file and answers lookups of file name, checksum and
 * enable flag by data type. A data type is matched by the suffix at the end of each entry's file
 * name. Rows come in pairs: the loader ignores the first row of each pair and reads file name,
 * checksum and enable from the second. The public load overloads open a reader from assets or a
 * local file, pass it to the private parser and close it afterwards. checkFile validates a file on
 * its own, using each first row as the expected values for the row after it.
 */
package com.dradania.casiolib.airdata.nordicblefirmware;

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
 * Nordicbleファーム設定データを扱うクラス
 */
public final class NordicBleFirmSetting {
    //カテゴリ格納位置
    private static final int INDEX_CATEGORY = 0;
    //データタイプ位置
    private static final int INDEX_DATA_TYPE = 1;
    //ファイル名格納位置
    private static final int INDEX_FILE_NAME = 2;
    //ファイルサイズ格納位置
    private static final int INDEX_FILE_SIZE = 3;
    //チェックサム格納位置
    private static final int INDEX_CHECK_SUM = 4;
    //有効格納位置
    private static final int INDEX_ENABLE = 5;

    //最低要素数
    private static final int MIN_LENGTH = 6;

    //設定情報リスト
    private final List<SettingInfo> mSettingInfoList;

    /**
     * データタイプ
     */
    public enum DataType {
        /**
         * Each constant carries the suffix that getSettingInfo tests with endsWith. For example,
         * an entry named abc-bt.txt matches BOOTLOADER and not ALL.
         */
        ALL("-all.txt"), //全ての場合
        BOOTLOADER("-bt.txt"); // Bootloaderのみ

        // ファイル名のサフィックス（接尾辞）
        private final String mFileNameSuffix;

        private DataType(String fileNameSuffix) {
            this.mFileNameSuffix = fileNameSuffix;
        }

        /**
         * A static accessor that takes the constant as an argument; passing null throws a
         * NullPointerException when the field is read.
         */
        public static String getFileNameSuffix(DataType type) {
            return type.mFileNameSuffix;
        }
    }

    /**
     * 設定データロード
     *
     * @param context  コンテキスト
     * @param isAssets  Assets読み込みの場合はtrue
     * @param deviceType デバイスタイプ
     * @return NordicBleFirmSettingインスタンス、読み込みに失敗した場合はnullが返る
     */
    public static NordicBleFirmSetting load(Context context, boolean isAssets, CasioLibUtil.DeviceType deviceType) {

        // With isAssets, the built path is used only as an asset path string. For local storage, a
        // missing file leaves fr null and null is returned without logging.
        File file = AirDataConfig.NordicBleFirmwareDataFiles.NordicBleFirm.SETTING.getLocalFile(context, isAssets, deviceType);
        FileReader fr = null;
        try {
            if (isAssets) {
                fr = FileReader.createFromAssets(context, file.getPath());
            } else if(file.exists()) {
                fr = FileReader.createFromFile(file);
            }
            if (null != fr) {
                return NordicBleFirmSetting.load(fr);
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // Closing in finally covers both the return from the parser and any IOException.
            if (null != fr) {
                fr.close();
            }
        }
        return null;
    }

    public static NordicBleFirmSetting load(File file) {
        // Opens the file directly without an existence check; an IOException from opening or
        // parsing is logged and turned into a null result.
        FileReader fr = null;
        try {
            try {
                fr = FileReader.createFromFile(file);
                return NordicBleFirmSetting.load(fr);
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            }
        } finally {
            if (null != fr) {
                fr.close();
            }

        }
        return null;
    }

    /**
     * 設定ファイルロード(内部処理)
     *
     * @param fr ファイルリーダ
     * @return NordicBleFirmSettingインスタンス、読み込みに失敗した場合はnullが返る
     * @throws IOException 読み込みエラー
     */
    private static NordicBleFirmSetting load(FileReader fr) throws IOException {
        // ng starts true, so a file with no usable data rows gives an empty instance; only an
        // undecodable enable value makes the load return null.
        boolean ng = true;

        //カテゴリ、データタイプの行のため初期値はtrue
        boolean isSkipRow = true;
        List<SettingInfo> settingInfoList = new ArrayList<NordicBleFirmSetting.SettingInfo>();

        String line;
        // The skip flag flips once per line, so only even-numbered lines (2, 4, and so on) are
        // parsed as entries.
        while (null != (line = fr.readLine())) {

            //カテゴリ、データタイプ表記行は未使用
            if (!isSkipRow) {
                // split drops trailing empty fields, so blank trailing columns make the row short;
                // it is then skipped with a warning rather than failing the load.
                String[] values = line.split(",");

                //最低限の要素数に足りない場合、ログ出力して別の行へ
                if (values.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    // The flag is flipped here because continue bypasses the flip at the loop end;
                    // this keeps odd lines skipped after a short row.
                    isSkipRow = !isSkipRow;
                    continue;
                }

                // Category, data type and size are read only by checkFile. The loader keeps the
                // name, the checksum, and whether the decoded enable value is nonzero.
                String fileName = values[INDEX_FILE_NAME];
                String checkSum = values[INDEX_CHECK_SUM];

                int isEnable = 0;
                boolean decodeParamException = false;
                try {
                    // decode accepts decimal, 0x or # hex and leading-zero octal, so "0x1" and "1"
                    // are both enabled.
                    isEnable = Integer.decode(values[INDEX_ENABLE]);
                } catch (NumberFormatException nfe) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line, nfe);
                    decodeParamException = true;
                }

                // On a decode failure, all entries collected so far are discarded and the method
                // returns null.
                if (decodeParamException) {
                    ng = false;
                    break;
                } else {
                    settingInfoList.add(new SettingInfo(fileName, checkSum, 0 != isEnable));
                }
                ng = true;
            }
            isSkipRow = !isSkipRow;
        }

        if (ng) {
            return new NordicBleFirmSetting(settingInfoList);
        }

        return null;
    }

    //コンストラクタ
    private NordicBleFirmSetting(List<SettingInfo> settingInfoList) {
        // The list is copied, so the instance does not share the parser's list.
        mSettingInfoList = new ArrayList<SettingInfo>(settingInfoList);
    }

    /**
     * 設定ファイルの整合性確認
     *
     * @param file 確認対象ファイル
     * @return 結果　true:正常、false:異常
     */
    public static boolean checkFile(File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "NordicBleFirmSetting#checkFile() file is not found.");
            return false;
        }

        String line = null;
        FileReader reader = null;
        // The result stays NO_DATA if no pair is ever compared, as with an empty or one-line file,
        // and that makes the method return false.
        AirDataConfig.CheckFileResult checkFileResult = AirDataConfig.CheckFileResult.NO_DATA;

        try {
            reader = FileReader.createFromFile(file);
            boolean isSkipRow = true;
            // Holds the expected values from the first row of a pair. Index 2 is a file name
            // length, and index 4 is unused because the checksum is kept separately.
            int[] dataLengthWithPeriod = new int[MIN_LENGTH];
            String checkSum = null;

            while (null != (line = reader.readLine())) {
                // Both rows of each pair need at least MIN_LENGTH fields; a short row ends the
                // check with FORMAT_ERR.
                String[] values = line.split(",");
                //最低限の要素数に足りない場合、フォーマットエラー扱い
                if (values.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    checkFileResult = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                if (isSkipRow) {
                    dataLengthWithPeriod[0] = Integer.decode(values[INDEX_CATEGORY]);
                    dataLengthWithPeriod[1] = Integer.decode(values[INDEX_DATA_TYPE]);
                    // This uses parseInt rather than decode, so the expected name length must be
                    // plain decimal. For example, it must be 12 for a data row naming
                    // abcd-all.txt.
                    dataLengthWithPeriod[2] = Integer.parseInt(values[INDEX_FILE_NAME]);
                    dataLengthWithPeriod[3] = Integer.decode(values[INDEX_FILE_SIZE]);
                    checkSum = values[INDEX_CHECK_SUM];
                    dataLengthWithPeriod[5] = Integer.decode(values[INDEX_ENABLE]);
                } else {
                    int category = Integer.decode(values[INDEX_CATEGORY]);
                    int dataType = Integer.decode(values[INDEX_DATA_TYPE]);
                    String fileName = values[INDEX_FILE_NAME];
                    int fileSize = Integer.decode(values[INDEX_FILE_SIZE]);
                    String checkSum2 = values[INDEX_CHECK_SUM];
                    int enable = Integer.decode(values[INDEX_ENABLE]);

                    // Every field is compared with &, so all are evaluated. Numbers compare after
                    // decoding, so 0x0A and 10 match, and checksums must be equal strings.
                    boolean isCheck = (dataLengthWithPeriod[0] == category) &
                            (dataLengthWithPeriod[1] == dataType) &
                            (dataLengthWithPeriod[2] == fileName.length()) &
                            (dataLengthWithPeriod[3] == fileSize) &
                                    (null != checkSum && checkSum.equals(checkSum2)) &
                            (dataLengthWithPeriod[5] == enable);

                    // Once any pair fails, the result stays SIZE_CHECK_ERR even if later pairs
                    // match.
                    if (isCheck && (checkFileResult != AirDataConfig.CheckFileResult.SIZE_CHECK_ERR)) {
                        checkFileResult = AirDataConfig.CheckFileResult.SUCCESS;
                    } else {
                        checkFileResult = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                    }
                }
                // If the file ends on an expected row with no partner, the loop exits and the
                // previous pair's result stands.
                isSkipRow = !isSkipRow;
            }

        } catch (NumberFormatException e) {
            // A non-numeric field in either row of any pair gives FORMAT_ERR, overriding earlier
            // results.
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            checkFileResult = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (IOException e) {
            // An IOException is only logged, so the result keeps the value it had reached before
            // the failure.
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (null != reader) {
                reader.close();
            }
        }

        final boolean ret;
        if (checkFileResult == AirDataConfig.CheckFileResult.SUCCESS) {
            ret = true;
        } else {
            ret = false;
        }

        Log.d(Log.Tag.OTHER, "NordicBleFirmSetting#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + checkFileResult);

        return ret;
    }

    //指定されたデータタイプに対応する情報を取得
    private SettingInfo getSettingInfo(DataType dataType) {
        // Returns the first entry whose name ends with the type's suffix, so file order decides
        // which entry wins when several share a suffix.
        for (SettingInfo settingInfo : mSettingInfoList) {
            if (settingInfo.mFileName.endsWith(DataType.getFileNameSuffix(dataType))) {
                return settingInfo;
            }
        }
        return null;
    }

    /**
     * チェックサム取得
     *
     * @param dataType ファイルデータタイプ
     * @return チェックサム、指定ファイルデータタイプが無い場合はnullが返る
     */
    public String getCheckSum(DataType dataType) {
        SettingInfo settingInfo = getSettingInfo(dataType);
        if (null == settingInfo) {
            return null;
        }
        return settingInfo.mCheckSum;
    }

    /**
     * ファイル名取得
     *
     * @param dataType ファイルデータタイプ
     * @return ファイル名、指定ファイルデータタイプが無い場合はnullが返る
     */
    public String getFileName(DataType dataType) {
        SettingInfo settingInfo = getSettingInfo(dataType);
        if (null == settingInfo) {
            return null;
        }
        return settingInfo.mFileName;
    }

    /**
     * 有効か判定
     *
     * @param dataType 判定対象となるファイルデータタイプ
     * @return 指定ファイルデータタイプが無いもしくは無効な場合はfalseが返る
     */
    public boolean isEnable(DataType dataType) {
        SettingInfo fileInfo = getSettingInfo(dataType);
        // False covers both a missing data type and a disabled entry.
        return (null != fileInfo) && fileInfo.mEnable;
    }

    /**
     * 設定情報
     */
    public static class SettingInfo {
        /**
         * The fields are package-private and are read directly by the outer class's lookups.
         */
        final String mFileName;
        final String mCheckSum;
        final boolean mEnable;

        public SettingInfo(String fileName, String checkSum, boolean enable) {
            mFileName = fileName;
            mCheckSum = checkSum;
            mEnable = enable;
        }
    }
}
