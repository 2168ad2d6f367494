/*
 * Stores byte data read from a watch as files under the "casiolib" folder of external storage, in
 * a subfolder named by the library config, and records each file in the library DB. Binary saves
 * write raw bytes. Text saves write comma-separated hex values, 20 per line, and loadFromFilePath
 * parses that text format back into bytes. New names are checked against the names already in the
 * DB and a counter is added until one is free. Each write is followed by a media-scan request so
 * the file becomes visible to other apps.
 */
package com.dradania.casiolib.application;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.format.DateFormat;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

/**
 * 時計から取得したデータを管理するクラス
 */
public class WatchDataManager {
  /**
   * Separator between values on a line, used both when reading hex text files back.
   */
  private static final String CSV_SEPARATOR = ",";
  /**
   * Pattern for DateFormat.format that builds the year, month, day, hour and minute part of text
   * file names.
   */
  private static final String NAME_DATE_FORMAT = "yyyyMMdd_HHmm";


  /**
   * LLE-TYPE List
   */
  public enum LLEType {
    GPS,
    QZSS,
    Galileo,
    GLONASS,
    BeiDou,
  }

  /**
   * データ種別
   */
  public enum WatchDataType {
    /**
     * Each constant pairs a key stored as an int with a prefix for text file names. The keys run
     * from 0 to 26 without gaps.
     */
    SPLIT(0, "split_"),
    EXERCISE(1, "exercise_"),
    /**
     * A null prefix marks types with no prefix of their own for text file names.
     */
    LOG_AND_POINT_MEMORY(2, null),
    COURSE(3, null),
    CEP(4, null),
    SPLIT_SINGLE(5, "split_single_"),
    EXERCISE_QW5594(6, "exercise_qw5594_"),
    ALTITUDE(7, "altitude_"),
    /**
     * LAP_SINGLE reuses SPLIT_SINGLE's prefix, and LAP reuses SPLIT's, so their text files share
     * one name space and are kept apart only by the counter suffix.
     */
    LAP_SINGLE(8, "split_single_"),
    ACTIVITY_AND_GPS_LOG_QW3475(9, null),
    ACTIVITY_AND_GPS_LOG_QW3481(10, null),
    EXERCISE_QW3475(11, "exercise_qw3475_"),
    LAP(12, "split_"),
    DIVE(13, "dive_"),
    FISH(14, "atmos_"),
    EXERCISE_QW5602(15, "exercise_qw5602_"),
    SPLIT_QW5641(16, "split_qw5641_"),
    EXERCISE_QW5641(17, "exercise_qw5641_"),
    QR_CODE(18, null),
    GOOGLE_ANALYTICS(19, null),
    LLE(20, null),
    LIFELOG(21, "lifelog_"),
    ACTIVITY_AND_GPS_LOG_QW3515(22, null),
    EXERCISE_QW3552(23, "exercise_qw3552_"),
    LIFELOG_QW5736(24, "lifelog_qw5736_"),
    OPERATION_LOG(25, "operation_log_"),
    DIVE_V2(26, "dive_v2_"),
    ;


    private final int mValue;
    private final String mNamePrefix;

    WatchDataType(final int aValue, final String aNamePrefix) {
      mValue = aValue;
      mNamePrefix = aNamePrefix;
    }

    /**
     * Linear search over all constants by key. An unknown key, for example 99, returns SPLIT
     * rather than null.
     */
    public static WatchDataType getInstanceFromValue(final int aValue) {
      for (WatchDataType type : values()) {
        if (type.getValue() == aValue) {
          return type;
        }
      }
      return SPLIT;
    }

    /**
     * ファイル名のプレフィックスを取得する
     *
     * @return ファイル名のプレフィックス
     */
    public String getNamePrefix() {
      return mNamePrefix;
    }

    /**
     * 内部キー値を取得する
     *
     * @return 内部キー値
     */
    public int getValue() {
      return mValue;
    }
  }

  /**
   * データ情報
   */
  public static class WatchDataInfo {
    private final String mName;
    private CasioLibUtil.DeviceType mDeviceType;
    private byte[] mData;
    private WatchDataType mDataType;
    private String mFilePath;

    /**
     * データ情報のコンストラクタ
     *
     * @param aName データ名称
     */
    public WatchDataInfo(final String aName) {
      mName = aName;
    }

    /**
     * 読み込んだデータを取得する
     *
     * @return データ
     */
    public byte[] getData() {
      // Returns a copy, so callers cannot change the stored bytes through the result. setData, by
      // contrast, keeps the caller's array as given.
      if (mData == null) {
        return null;
      }
      return Arrays.copyOf(mData, mData.length);
    }

    /**
     * データ種別を取得する
     *
     * @return データ種別
     */
    public WatchDataType getDataType() {
      return mDataType;
    }

    /**
     * データを取得する時計の端末情報を取得する
     *
     * @return 対象の端末情報
     */
    public CasioLibUtil.DeviceType getDeviceType() {
      return mDeviceType;
    }

    /**
     * ファイルの場所を取得する
     *
     * @return ファイルの場所
     */
    public String getFilePath() {
      return mFilePath;
    }

    /**
     * データ名称を取得する
     *
     * @return データ名称
     */
    public String getName() {
      return mName;
    }

    /**
     * データを設定する
     *
     * @param aData データ
     */
    public void setData(final byte[] aData) {
      mData = aData;
    }

    /**
     * データ種別を設定する
     *
     * @param aDataType データ種別
     */
    public void setDataType(final WatchDataType aDataType) {
      mDataType = aDataType;
    }

    /**
     * データを取得する時計の端末情報を設定する
     *
     * @param aDeviceType 設定する端末情報
     */
    public void setDeviceType(final CasioLibUtil.DeviceType aDeviceType) {
      mDeviceType = aDeviceType;
    }

    /**
     * ファイルの場所を設定する
     *
     * @param aFilePath ファイルの場所
     */
    public void setFilePath(final String aFilePath) {
      mFilePath = aFilePath;
    }
  }

  /**
   * 本クラスはUtilityとして機能するもので望まれない所からのインスタンス化を防ぐため
   * privateコンストラクタにする。
   */
  private WatchDataManager() {
    // nop
  }

  /**
   * 指定のファイルパスからデータを読み込む。
   *
   * @param aFilePath 指定ファイル(path)
   * @return 読み込んだデータ
   */
  public static byte[] loadFromFilePath(final String aFilePath) {
    // 読み込んだデータを連結する
    byte[] data = new byte[0];
    // ファイル読み込み
    File file = new File(aFilePath);
    // Each line is split on commas and its tokens are parsed as integers, then appended to one
    // growing array. An IO failure returns null, and an empty file returns an empty array.
    FileReader reader = null;
    try {
      reader = FileReader.createFromFile(file);
      String line;
      while ((line = reader.readLine()) != null) {
        String[] strings = line.split(CSV_SEPARATOR);
        try {
          // A line made only of commas, such as ",", splits to zero tokens because trailing empty
          // strings are dropped, so it is skipped.
          if (0 >= strings.length) {
            continue;
          }
          byte[] values = new byte[strings.length];
          for (int i = 0; i < strings.length; i++) {
            // Integer.decode accepts "0x"/"#" hex, leading-zero octal and plain decimal. byteValue
            // keeps the low 8 bits, so "0xFF" becomes -1 and "256" becomes 0.
            values[i] = Integer.decode(strings[i]).byteValue();
          }
          // A line is appended only after all of its tokens parse, so a bad token drops that whole
          // line. An empty line also ends up here, because decoding "" throws.
          int len = data.length;
          data = Arrays.copyOf(data, len + values.length);
          System.arraycopy(values, 0, data, len, values.length);
        } catch (NumberFormatException e) {
          // 不正な値は通知して読み込みを続ける
          Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
        }
      }
    } catch (IOException e) {
      // The finally block still closes the reader before null is returned.
      Log.w(Log.Tag.OTHER, "catch:", e);
      return null;
    } finally {
      if (reader != null) {
        // 読み込みデータをcloseする
        reader.close();
      }
    }
    return data;
  }

  /**
   * 取得したデータをバイナリファイルに出力する。
   *
   * @param aContext     コンテキスト
   * @param aFile        指定ファイル
   * @param aReadData    出力する生データ
   * @return true:成功 / false:失敗
   */
  private static boolean outputBinaryData(final Context aContext, final File aFile, final byte[] aReadData) {
    // Overwrites any existing file (append is false). Any write error returns false, and a failure
    // while closing is ignored.
    FileOutputStream writer = null;
    try {
      // データ書き込み
      writer = new FileOutputStream(aFile, false);
      writer.write(aReadData);
      writer.flush();
    } catch (Exception e) {
      Log.w(Log.Tag.OTHER, "catch:", e);
      return false;
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
    // ファイル作成通知
    MediaScannerConnection.scanFile(aContext.getApplicationContext(),
            new String[]{aFile.getAbsolutePath()},
            new String[]{"application/octet-stream"},
            null);
    // True is returned once the media scan is requested. Completion of the scan is not awaited,
    // since no callback is passed.
    return true;
  }

  /**
   * 取得したデータをテキストファイルに出力する。
   * リスト形式で出力
   *
   * @param aContext     コンテキスト
   * @param aFile        指定ファイル
   * @param aReadData    出力する生データ
   * @return true:成功 / false:失敗
   */
  private static boolean outputTextData(final Context aContext, final File aFile, final byte[] aReadData) {
    // Writes each byte as "0x%02X". Formatting a Byte adds 256 to negative values, so -1 is
    // written as "0xFF", which loadFromFilePath reads back as -1.
    BufferedWriter writer = null;
    try {
      // データ書き込み
      writer = new BufferedWriter(new OutputStreamWriter(
              new FileOutputStream(aFile, false), "UTF-8"));
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < aReadData.length; i++) {
        // A line is flushed before every 20th byte. For example, 45 bytes give lines of 20, 20 and
        // 5 values.
        if (i != 0 && (i % 20) == 0) {
          writer.write(sb.toString());
          writer.newLine();
          sb.setLength(0);
        }
        if (sb.length() == 0) {
          sb.append(String.format("0x%02X", aReadData[i]));
        } else {
          sb.append(String.format(",0x%02X", aReadData[i]));
        }
      }
      // Writes the last, partial line. With empty data nothing is written, so the file is empty.
      if (sb.length() > 0) {
        writer.write(sb.toString());
        writer.newLine();
      }
      writer.flush();
    } catch (Exception e) {
      Log.w(Log.Tag.OTHER, "catch:", e);
      return false;
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
    // ファイル作成通知
    MediaScannerConnection.scanFile(aContext.getApplicationContext(),
            new String[]{aFile.getAbsolutePath()},
            new String[]{"text/plain"},
            null);
    return true;
  }

  /**
   * 新規データ作成
   *
   * @param aContext    アプリケーションコンテキスト
   * @param aData       作成するデータ
   * @param aDeviceType データを取得する時計の端末情報
   * @param aDataType   作成するデータの種別
   * @param aNamePrefix ファイル名のPrefix
   * @param aNameSuffix ファイル名のSuffix
   *
   * @return 作成したファイル名(nullは失敗)
   */
  public static String saveNewBinaryData(final Context aContext, final byte[] aData, final CasioLibUtil.DeviceType aDeviceType, final WatchDataType aDataType, final String aNamePrefix, final String aNameSuffix) {
    // Null data is saved as an empty file rather than failing.
    final byte[] data = aData != null ? aData : new byte[0];
    final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
    final CasioLibConfig config = CasioLib.getInstance().getConfig();
    // Without a configured output folder nothing is written and null is returned.
    if (config.mWatchDataOutputDirName == null) {
      return null;
    }

    // ファイル名算出
    List<String> names = dbHelper.getWatchDataNameList();
    // Tries names in order until one is not in the DB list. With prefix "a" and suffix "_x", the
    // candidates are "a_x.bin", then "a_1_x.bin", then "a_2_x.bin". Only DB names are checked, not
    // files on disk.
    for (int i = 0; ; i++) {
      String name;
      if (i == 0) {
        name = aNamePrefix + aNameSuffix + ".bin";
      } else {
        name = aNamePrefix + "_" + String.valueOf(i) + aNameSuffix + ".bin";
      }
      if (names.contains(name)) {
        continue;
      }
      Log.d(Log.Tag.OTHER, "WatchDataManager saveNewBinaryData() name=" + name);
      WatchDataInfo info = new WatchDataInfo(name);
      info.setData(data);
      // ファイルパス算出
      File saveDir = new File(Environment.getExternalStorageDirectory(), "casiolib");
      File saveFile = new File(saveDir, config.mWatchDataOutputDirName);
      if (!saveFile.exists()) {
        if (!saveFile.mkdirs()) {
          Log.w(Log.Tag.OTHER, "failed make directory. directory=" + saveFile);
          return null;
        }
      }
      saveFile = new File(saveFile, name);
      // On a write failure nothing is stored in the DB.
      if (!outputBinaryData(aContext, saveFile, data)) {
        Log.w(Log.Tag.OTHER, "failed output data. file=" + saveFile);
        return null;
      }
      // The DB row is written only after the file exists, so every stored row points at a file
      // that was written.
      info.setFilePath(saveFile.getAbsolutePath());
      info.setDeviceType(aDeviceType);
      info.setDataType(aDataType);
      // DBへ保存
      dbHelper.insertOrUpdateWatchDataInfo(info);
      // Returns just the file name. The full path is kept in the DB.
      return name;
    }
  }

  /**
   * 新規データ作成
   *
   * @param aContext    アプリケーションコンテキスト
   * @param aData       作成するデータ
   * @param aDeviceType データを取得する時計の端末情報
   * @param aDataType   作成するデータの種別
   * @return 作成したファイル名(nullは失敗)
   */
  public static String saveNewTextData(final Context aContext, final byte[] aData, final CasioLibUtil.DeviceType aDeviceType, final WatchDataType aDataType) {
    final byte[] data = aData != null ? aData : new byte[0];
    final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
    final CasioLibConfig config = CasioLib.getInstance().getConfig();
    if (config.mWatchDataOutputDirName == null) {
      return null;
    }

    // ファイル名算出
    List<String> names = dbHelper.getWatchDataNameList();
    // The counter starts at 1: the first candidate has no suffix and the next is "_2", unlike the
    // binary naming, which goes on with "_1".
    for (int i = 1; ; i++) {
      // The type prefix plus the current time to the minute is rebuilt on each pass, so the base
      // name follows the current minute. Two saves of the same type within one minute get "" and
      // "_2".
      String prefix = aDataType.getNamePrefix() + DateFormat.format(NAME_DATE_FORMAT, TimeCorrectInfo.getCommonCalendar()).toString();
      String name;
      if (i == 1) {
        name = prefix + ".txt";
      } else {
        name = prefix + "_" + String.valueOf(i) + ".txt";
      }
      if (names.contains(name)) {
        continue;
      }
      Log.d(Log.Tag.OTHER, "WatchDataManager saveNewTextData() name=" + name);
      // Unlike the binary save, no data is attached to this record, only its path, device type and
      // data type.
      WatchDataInfo info = new WatchDataInfo(name);
      // ファイルパス算出
      File saveDir = new File(Environment.getExternalStorageDirectory(), "casiolib");
      File saveFile = new File(saveDir, config.mWatchDataOutputDirName);
      if (!saveFile.exists()) {
        if (!saveFile.mkdirs()) {
          Log.w(Log.Tag.OTHER, "failed make directory. directory=" + saveFile);
          return null;
        }
      }
      saveFile = new File(saveFile, name);
      // Same flow as the binary save from here: write the file, then record it in the DB only on
      // success.
      if (!outputTextData(aContext, saveFile, data)) {
        Log.w(Log.Tag.OTHER, "failed output data. file=" + saveFile);
        return null;
      }
      info.setFilePath(saveFile.getAbsolutePath());
      info.setDeviceType(aDeviceType);
      info.setDataType(aDataType);
      // DBへ保存
      dbHelper.insertOrUpdateWatchDataInfo(info);
      return name;
    }
  }
}
