/*
 * Reads the settings CSV that describes a GPS firmware binary: its file name, checksum, data size,
 * two integer target values and an optional enabled flag. The file's layout can also be validated.
 * The public load overloads choose a source (assets or a local file), open a FileReader, pass
 * parsing to the private load and close the reader in finally. An IOException, or a file with no
 * valid row, yields null. checkFile works on its own: it treats the first row as reference values,
 * compares the second row against them, and returns true only on a full match. Parsed values are
 * held in final fields and exposed through getters.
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
 * CASIO純正GPSファームウェア設定を管理するクラスです。<br>
 * {@link AirDataConfig.GpsFirmwareDataFiles.CasioFirm}の設定ファイルを管理します。
 * @hide
 */
public final class CasioFirmSetting {
    /** ファイル名index */
    private static final int INDEX_FILE_NAME = 0;
    /** チェックサムindex */
    private static final int INDEX_CHECK_SUM = 1;
    /** データサイズindex */
    private static final int INDEX_DATA_LENGTH = 2;
    /** 内部受給対象index1 */
    private static final int INDEX_ACCEPTOR_1 = 3;
    /** 内部受給対象index2 */
    private static final int INDEX_ACCEPTOR_2 = 4;
    /** ファイルの有効状態index */
    private static final int INDEX_ENABLE = 5;
    /** 必要な列数 */
    private static final int MIN_LENGTH = 5;

    /** bin/hexバイナリファイル名 */
    private final String mFileName;
    /** チェックサム */
    private final String mCheckSum;
    /** データサイズ */
    private final long mDataLength;
    /** 内部受給対象1 */
    private final int mAcceptor1;
    /** 内部受給対象2 */
    private final int mAcceptor2;
    /** ファイルの有効状態(データ有効(true)、未使用(false)) */
    private final boolean mEnable;

    /**
     * ファイルを読み込み、設定ファイルを作成します。<br>
     * usePresetがtrueの場合はプリセットファイルを、<br>
     * falseの場合は設置済みファイル(存在する場合)を読み込みます。
     * @param context コンテキスト
     * @param usePreset プリセットファイルを使用するか
     * @param deviceType デバイスタイプ
     * @return 設定ファイル
     */
    public static CasioFirmSetting load(final Context context, final boolean usePreset,
            final CasioLibUtil.DeviceType deviceType) {
        final File settingFile = AirDataConfig.GpsFirmwareDataFiles.CasioFirm.SETTING.getLocalFile(
                context, usePreset, deviceType);

        CasioFirmSetting setting = null;
        FileReader reader = null;
        try {
            // The preset is read from assets with no existence check. The installed file is read
            // only if it exists, so a missing file leaves reader null and the method returns null.
            if (usePreset) {
                reader = FileReader.createFromAssets(context, settingFile.getPath());
            } else if (settingFile.exists()) {
                reader = FileReader.createFromFile(settingFile);
            }

            if (reader != null) {
                setting = load(reader);
            }
        } catch (final IOException ex) {
            Log.w(Log.Tag.OTHER, "catch:", ex);
        } finally {
            // Closing in finally releases the reader even when parsing throws.
            if (reader != null) {
                reader.close();
            }
        }

        return setting;
    }

    /**
     * ファイルを読み込み、設定ファイルを作成します。
     * @param settingFile 設定ファイル
     * @return 設定ファイル
     */
    public static CasioFirmSetting load(final File settingFile) {
        CasioFirmSetting setting = null;
        FileReader reader = null;
        try {
            // No existence check is made here; an IOException from opening or parsing is logged
            // and null is returned.
            reader = FileReader.createFromFile(settingFile);
            setting = load(reader);
        } catch (final IOException ex) {
            Log.w(Log.Tag.OTHER, "catch:", ex);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return setting;
    }

    /**
     * 設定ファイルを解析し、管理クラスを作成する<br>
     * <b>※Read系I/Oを伴うため、ANR警告が必要なケースもあり</b>
     * @param reader 設定ファイル読み込み
     * @return 設定ファイル管理クラス
     * @throws IOException 読み込みエラー時に送出される
     */
    private static CasioFirmSetting load(final FileReader reader) throws IOException {
        CasioFirmSetting setting = null;

        boolean isFirstLine = true;
        // Scans rows until the first one that parses completely; later rows are never read.
        // Reaching the end without such a row returns null.
        while (true) {
            final String line = reader.readLine();

            if (line == null) {
                // 終端に達したらループ終了
                break;
            }

            // ヘッダ行は無視
            if (isFirstLine) {
                isFirstLine = false;
                continue;
            }

            // 各項目の名称一覧
            //  ファイル名 = bin/hexバイナリファイル名
            //  チェックサム = 文字列
            //  データサイズ = long型(parse)
            //  内部受給対象1 = int型(parse)
            //  内部受給対象2 = int型(parse)

            final String[] text = line.split(",");

            // Short rows are logged and skipped rather than failing the whole file. String.split
            // drops trailing empty strings, so a row ending in empty columns can count as short.
            if (text.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }

            try {
                final String fileName = text[INDEX_FILE_NAME];
                final String checkSum = text[INDEX_CHECK_SUM];
                // Long.decode and Integer.decode accept decimal, 0x or # hex and leading-zero
                // octal. So "0x1000" and "4096" both give 4096, but "010" gives 8.
                final long dataLength = Long.decode(text[INDEX_DATA_LENGTH]);
                final int acceptor1 = Integer.decode(text[INDEX_ACCEPTOR_1]);
                final int acceptor2 = Integer.decode(text[INDEX_ACCEPTOR_2]);
                // A missing sixth column counts as 0, which is disabled; any nonzero value, such
                // as 1 or 0x01, means enabled.
                final int enable = INDEX_ENABLE < text.length
                        ? Integer.decode(text[INDEX_ENABLE]) : 0x00;

                setting = new CasioFirmSetting(
                        fileName, checkSum, dataLength, acceptor1, acceptor2, enable != 0);
            } catch (final NumberFormatException ex) {
                // A number that fails to decode skips only this row, and the loop continues with
                // the next one.
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, ex);
                continue;
            }

            // Reached only after a successful parse, so the first valid data row wins.
            break;
        }
        return setting;
    }

    /**
     * コンストラクタ
     * @param fileName bin/hexファイル名
     * @param checkSum チェックサム
     * @param dataLength データサイズ
     * @param acceptor1 内部受給対象1
     * @param acceptor2 内部受給対象2
     * @param enable ファイルの有効状態(データ有効(true)、未使用(false))
     */
    private CasioFirmSetting(final String fileName, final String checkSum,
            final long dataLength, final int acceptor1, final int acceptor2,
            final boolean enable) {
        mFileName = fileName;
        mCheckSum = checkSum;
        mDataLength = dataLength;
        mAcceptor1 = acceptor1;
        mAcceptor2 = acceptor2;
        mEnable = enable;
    }

    /**
     * 取得したファイルの整合性を検査します。
     * @param file 検査対象ファイル
     * @return サイズチェック成功(true)、失敗(false)
     */
    public static boolean checkFile(final File file) {
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "CasioFirmSetting#checkFile() file is not found.");
            return false;
        }

        // Stays NO_DATA if the file has fewer than two rows or an IOException occurs, and the
        // method then returns false.
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;

        // Declared outside the try so that the NumberFormatException handler can log the row that
        // failed.
        String line = null;
        String[] text = null;

        try {
            reader = FileReader.createFromFile(file);

            int fileNameLength = 0;
            String checkSum = null;
            long dataLength = 0;
            int acceptor1 = 0;
            int acceptor2 = 0;

            boolean isFirstLine = true;
            while (true) {
                line = reader.readLine();

                if (line == null) {
                    // 終端に達したらループ終了
                    break;
                }

                text = line.split(",");

                if (text.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }

                // Unlike the private load, which discards the first row, this pass needs it. Here
                // parseInt accepts only decimal for the first column, while the other columns go
                // through decode.
                if (isFirstLine) {
                    // 1行目は検査の基準値として保持(ファイル名列はファイル名の長さ)
                    isFirstLine = false;

                    fileNameLength = Integer.parseInt(text[INDEX_FILE_NAME]);
                    checkSum = text[INDEX_CHECK_SUM];
                    // Integer.decode is used for a long value, so a size beyond the int range
                    // throws NumberFormatException and the check ends as FORMAT_ERR.
                    dataLength = Integer.decode(text[INDEX_DATA_LENGTH]);
                    acceptor1 = Integer.decode(text[INDEX_ACCEPTOR_1]);
                    acceptor2 = Integer.decode(text[INDEX_ACCEPTOR_2]);
                    // The enabled value is discarded; decoding it only makes a malformed flag fail
                    // the check as FORMAT_ERR.
                    if (INDEX_ENABLE < text.length) {
                        Integer.decode(text[INDEX_ENABLE]);
                    }
                    continue;
                }

                // 2行目以降
                final String tmpFileName = text[INDEX_FILE_NAME];
                final String tmpCheckSum = text[INDEX_CHECK_SUM];
                final int tmpDataLength = Integer.decode(text[INDEX_DATA_LENGTH]);
                final int tmpAcceptor1 = Integer.decode(text[INDEX_ACCEPTOR_1]);
                final int tmpAcceptor2 = Integer.decode(text[INDEX_ACCEPTOR_2]);
                if (INDEX_ENABLE < text.length) {
                    Integer.decode(text[INDEX_ENABLE]);
                }

                // 検査
                boolean dataIntegrity = true;

                // Every field must match. For example, reference row "7,ABCD,4096,1,2" and data
                // row "gps.bin,ABCD,0x1000,1,2" pass, because "gps.bin" has 7 characters and
                // 0x1000 decodes to 4096. A checksum differing only in letter case fails, because
                // equals is case-sensitive.
                dataIntegrity &= fileNameLength == tmpFileName.length();
                dataIntegrity &= checkSum != null && checkSum.equals(tmpCheckSum);
                dataIntegrity &= dataLength == tmpDataLength;
                dataIntegrity &= acceptor1 == tmpAcceptor1;
                dataIntegrity &= acceptor2 == tmpAcceptor2;

                if (dataIntegrity) {
                    result = AirDataConfig.CheckFileResult.SUCCESS;
                } else {
                    result = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                }
                // Only the second row is compared; any rows after it are ignored.
                break;
            }
        } catch (final NumberFormatException ex) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, ex);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (final IOException ex) {
            Log.w(Log.Tag.OTHER, "catch:", ex);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Every outcome except SUCCESS maps to false, including NO_DATA and FORMAT_ERR; the
        // detailed result is only logged.
        final boolean ret = result == AirDataConfig.CheckFileResult.SUCCESS;
        Log.d(Log.Tag.OTHER, "CasioFirmSetting#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);

        return ret;
    }

    /**
     * 内部受給対象data1を取得します。
     * @return 内部受給対象data1
     */
    public int getAcceptor1() {
        return mAcceptor1;
    }

    /**
     * 内部受給対象data2を取得します。
     * @return 内部受給対象data2
     */
    public int getAcceptor2() {
        return mAcceptor2;
    }

    /**
     * チェックサムを取得します。
     * @return チェックサム
     */
    public String getCheckSum() {
        return mCheckSum;
    }

    /**
     * ファイルのデータサイズを取得します。
     * @return ファイルのデータサイズ
     */
    public long getDataLength() {
        // Parsed by Long.decode in load, so this value may exceed the int range that checkFile
        // accepts.
        return mDataLength;
    }

    /**
     * bin/hexファイル名を取得します。
     * @return bin/hexファイル名
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * ファイルの有効状態を取得します。
     * @return ファイルの有効状態(データ有効(true)、未使用(false))
     */
    public boolean isEnable() {
        // False when the settings row had no sixth column or its value decoded to 0.
        return mEnable;
    }
}
