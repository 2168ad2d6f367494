/*
 * Holds the version of the leap-second data: an integer app version, a display string, the source
 * file name, and whether the packaged preset was used. load(Context) always reads the preset from
 * assets first and throws if that yields nothing. It then reads the downloaded file when one
 * exists, and that file replaces the preset only if it parses. A fake version from preferences
 * that is zero or more replaces the parsed app version in both reads. checkFile validates a file
 * on its own and returns its app version or -1.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

//----------------------------------------------------------------------------
/** LEAPSECONDバージョン情報
*
*/
public final class LeapSecondVersion
        implements IAirDataVersion
{
    //------------------------------------------------------------------------
    // コンストラクタ定義
    //------------------------------------------------------------------------
    private LeapSecondVersion(String fileName, boolean usePreset, int appVersion, String dispVersion) {
        // Private, so instances come only from the private load, which sets every field.
        mFileName = fileName;
        mUsePreset = usePreset;
        mAppVersion = appVersion;
        mDispVersion = dispVersion;
    }
    
    //------------------------------------------------------------------------
    // フィールド定義
    //------------------------------------------------------------------------
    //データ内のレコード長
    private static final int MIN_LENGTH = 2;

    //データ内のカラム位置
    private static final int INDEX_APP_VERSION = 0;
    /**
     * Indexes 0 and 1 must stay below MIN_LENGTH of 2, because lines are indexed right after the
     * length check.
     */
    private static final int INDEX_DISP_VERSION = 1;
    
    //ファイル名
    private final String mFileName;
    //プリセットを使用するか否か
    private final boolean mUsePreset;
    // アプリバージョン
    private final int mAppVersion;
    // 表示バージョン文字列
    private final String mDispVersion;
    
    //------------------------------------------------------------------------
    // メソッド定義
    //------------------------------------------------------------------------
    /** ファイルを読み込む。
    */
    public static LeapSecondVersion load(Context context)
    {
        LeapSecondVersion retval = null;
        // A negative value leaves parsed versions untouched, while zero or more overrides the app
        // version read from either file.
        final int fakeVersion = CasioLibPrefs.getAirDataFakeVersion(context, AirData.FakeType.LEAP_SECOND);

        //プリセットバージョンの読み出し
        final File presetfile = AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getLocalFile(context, true);
        FileReader fw = null;
        try {
            // The preset path from getLocalFile(context, true) is opened as an asset name, and the
            // resulting instance records usePreset as true.
            fw = FileReader.createFromAssets(context, presetfile.getPath());
            retval = load(fw, presetfile.getName(), true, fakeVersion);
        } catch (final IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (fw != null) {
                fw.close();
            }
        }

        // プリセットバージョンでの読み込みが失敗してはいけない！
        if (retval == null) {
            // A missing or unreadable preset is fatal, so everything after this point can rely on
            // a non-null fallback.
            throw new RuntimeException("LeapSecond Version file is broken.");
        }

        //バージョンファイルダウンロードの読み出し
        final File file = AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getLocalFile(context, false);
        if (file.exists()) {
            // Reset so that if createFromFile throws, the finally block does not close the
            // already-closed preset reader a second time.
            fw = null;
            try {
                fw = FileReader.createFromFile(file);
                LeapSecondVersion temp = load(fw, file.getName(), false, fakeVersion);
                // A downloaded file that exists but yields no valid line, or fails to read, leaves
                // the preset instance in place instead of producing null.
                if (temp != null) {
                    retval = temp;
                }
            } catch (final IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (fw != null) {
                    fw.close();
                }
            }
        }

        return retval;
    }
    
    /**
     * Skips the header line and skips lines with fewer than two fields. Returns the first line
     * whose version is accepted, or null at end of input.
     */
    private static LeapSecondVersion load(FileReader fw, String fileName, boolean usePreset, int fakeVersion) throws IOException{
        // 一行目（ヘッダ部分）
        boolean firstLoop = true;
        for(;;) {
            final String tmp = fw.readLine();
            if(tmp == null) {
                break;
            }
            if (firstLoop) {
                firstLoop = false;
                continue;
            }

            final String[] str = tmp.split(",");
            if (str.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + tmp);
                continue;
            }
            
            final String appVersionWord = str[INDEX_APP_VERSION];
            final String dispVersionWord = str[INDEX_DISP_VERSION];
            
            // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so "0x10" and
            // "16" both give 16 while "010" gives 8. When the fake version applies, decode is
            // skipped, so even an unparsable version field is accepted. The display string is kept
            // verbatim.
            try {
                // フェイクバージョンが指定された場合は置き換え
                int appVersion = fakeVersion >= 0 ? fakeVersion : Integer.decode(appVersionWord);
                // レコード生成＆格納
                return new LeapSecondVersion(fileName, usePreset, appVersion, dispVersionWord);
            } catch (final NumberFormatException e) {
                // A parse failure moves on to the next line rather than ending the scan.
                Log.w(Log.Tag.OTHER, "Unknown value:" + tmp, e);
            }
        }
        return null;
    }
    
    /** ファイルが望ましい形式か確認する。
     *
     * @param file
     * @return <br>-1 --&gt; ファイルが存在しない、もしくは何らかの要因でインスタンス生成に失敗した場合
     *     <br>それ以外 --&gt; 有効なアプリバージョンを返す。
     */
    public static int checkFile(File file) {
        // まずファイルの存在確認
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "LeapsecondVersion#checkFile() file is not found.");
            return -1;
        }

        // 存在すれば中身を確認。
        FileReader fw = null;
        // 失敗した場合に返却
        int ret = -1;
        // ret stays -1 for a read failure, a short or unparsable line, a mismatch, or a file with
        // fewer than two lines.
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        String str = null;
        try {
            fw = FileReader.createFromFile(file);
            // 一行目（ヘッダ部分）
            boolean firstLoop = true;
            // refInt[0] holds the first line's app version, and refInt[1] holds its second field
            // read as a number, which the second line checks as a string length.
            int[] refInt = new int[2];
            for (;; ) {
                str = fw.readLine();
                if (str == null) {
                    break;
                }
                final String[] strsa = str.split(",");
                if (strsa.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + str);
                    result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                    break;
                }
                else {
                    if(firstLoop){
                        firstLoop = false;

                        // １行目が情報なので保存
                        refInt[INDEX_APP_VERSION] =
                            Integer.decode(strsa[INDEX_APP_VERSION]);
                        // This field is parsed with parseInt, so only plain decimal is accepted
                        // here, unlike the decode used for the version.
                        refInt[INDEX_DISP_VERSION] =
                            Integer.parseInt(strsa[INDEX_DISP_VERSION]);
                    }else{

                        // 情報行
                        // ２行目の場合はヘッダーとの整合性をチェックする
                        final int objInt0 =
                            Integer.decode(strsa[INDEX_APP_VERSION]);
                        final String objStr1 =
                            strsa[INDEX_DISP_VERSION];

                        // refとobjの整合性チェック
                        boolean flag = refInt[INDEX_APP_VERSION] == objInt0;
                        // The second line passes when its version equals the first line's and its
                        // display string has as many characters as the first line's second field.
                        // For example, "0x5,3" followed by "5,1.0" matches and gives 5, since
                        // decode yields 5 both times and "1.0" has length 3.
                        flag &= refInt[INDEX_DISP_VERSION] == objStr1.length();
                        if(flag) {
                            result = AirDataConfig.CheckFileResult.SUCCESS;
                            // Only on success does ret take the second line's version. The fake
                            // version from preferences plays no part here.
                            ret = objInt0;
                        }
                        else{
                            result = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                        }
                        // Lines after the second are never read.
                        break;
                    }
                }
            }
        } catch (final NumberFormatException e) {
            // Both exceptions leave ret at -1; only the logged result differs.
            Log.w(Log.Tag.OTHER, "Unknown value:" + str, e);
            result = AirDataConfig.CheckFileResult.FORMAT_ERR;
        } catch (final IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (fw != null) {
                fw.close();
            }
        }

        Log.d(Log.Tag.OTHER, "LeapsecondVersion#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER,  "[VALD] " + file.getName() + ", result=" + result);
        return ret;
    }
    
    //------------------------------------------------------------------------
    // JavaBeansメソッド定義
    //------------------------------------------------------------------------
    public int getAppVersion() {
        // Returns the fake version instead of the file's value when one was set at load time.
        return mAppVersion;
    }

    @Override
    public String getDisplayVersion() {
        return mDispVersion;
    }
    
    @Override
    public String getFileName() {
        // Holds only the name from getName(), not the full path.
        return mFileName;
    }

    /**
     * true for the instance read from assets, and false when the downloaded file was read
     * successfully.
     */
    public boolean isUsePreset() {
        return mUsePreset;
    }
    
}
//----------------------------------------------------------------------------
