/*
 * Builds the local file paths, download URLs, S3 bucket names and S3 object keys for every
 * category of air data, plus a helper that formats times. Each nested category class pairs a fixed
 * local folder with a production and a test base URL and host name. Its enums add a subfolder and
 * file names, most of them formatted from DeviceType values. Paths resolve as root, category
 * folder, subfolder, file; the server URL and the S3 key reuse the same subfolder and file after
 * their own prefix, so a local copy and its remote object share one relative layout. The root
 * depends on the test-mode flag and on a lock-guarded static choice between internal and external
 * app storage, so changing that choice moves every path built afterwards.
 */
package com.dradania.casiolib.airdata;

import android.content.Context;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.gts.UseCommonTime;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds only static members and nested static types, and its constructor is private, so callers
 * use it purely as a namespace for path and URL rules.
 */
public class AirDataConfig {
    /**
     * Every category's private getS3Bucket chooses between these two constants by the test flag
     * alone, so all categories share one production bucket and one test bucket and differ only in
     * their key prefix.
     */
    private static final String S3_BUCKET_PRODUCTION = "sample-bucket-live";
    private static final String S3_BUCKET_TEST = "sample-bucket-staging";

    private static final String AWSS3_TRANSFER_CONFIGURATION_KEY = "AWSS3TransferConfigurationKey";

    /**
     * Name of the folder created under the app's internal or external files directory; test mode
     * bypasses it entirely and uses the configured directory path instead.
     */
    public static final String DOWNLOAD_FOLDER_NAME = "airdata";
    public static final int SERVER_ACCESS_RETRY_COUNT = 3;

    /**
     * Read and written only inside blocks synchronized on CHECK_USE_EXTERNAL_STORAGE_LOCK, so a
     * thread that builds a path after setUseExternalStorage returns sees the new value; it starts
     * as false, meaning internal storage.
     */
    private static boolean mUseExternalStorage = false;
    private static final Object CHECK_USE_EXTERNAL_STORAGE_LOCK = new Object();

    /**
     * UTC zone obtained from TimeCorrectInfo, exposed for callers that want toTimeString output in
     * UTC rather than the default zone.
     */
    public static final TimeZone TIMEZONE_UTC = TimeCorrectInfo.getCommonTimeZoneUTC();
    /**
     * Pattern for android.text.format.DateFormat: four-digit year, month, day, 24-hour time with
     * seconds, then the zone name taken from the calendar's zone.
     */
    private static final CharSequence FORMAT = "yyyy/MM/dd HH:mm:ss z";

    /**
     * Formats in whatever zone TimeCorrectInfo reports as its default at call time, so the same
     * millisecond value can print differently after that default changes.
     */
    public static String toTimeString(long timeMillis) {
        return AirDataConfig.toTimeString(timeMillis, TimeCorrectInfo.getInstance().getDefaultTimeZone());
    }

    /**
     * The millisecond value and target zone go to TimeCorrectInfo.getCommonCalendar, and the
     * returned calendar is rendered with FORMAT; the zone shown in the text is the calendar's
     * zone, not necessarily the device zone.
     */
    public static String toTimeString(@UseCommonTime long timeMillis, TimeZone targetTimeZone) {
        Calendar cal = TimeCorrectInfo.getCommonCalendar(targetTimeZone, timeMillis);
        return DateFormat.format(FORMAT, cal).toString();
    }

    private AirDataConfig() {
    }

    /**
     * Root for all air-data storage; every category class calls this and appends its own folder,
     * so this method decides where everything lands.
     */
    public static File getLocalDir(Context context, boolean isTestMode) {
        // Test mode returns the configured directory as is, without the context, the storage flag
        // or the lock, so test data never mixes with the production folder.
        if (isTestMode) {
            return new File(CasioLib.getInstance().getConfig().mAirDataDirPath);
        }

        // Holding the lock while choosing the directory keeps the flag from changing between the
        // check and the return; whichever branch runs, the folder name appended is the same.
        synchronized (CHECK_USE_EXTERNAL_STORAGE_LOCK) {
            if (!mUseExternalStorage) {
                return new File(context.getFilesDir(), DOWNLOAD_FOLDER_NAME);
            }
            // Passing null asks the platform for the app's top-level external files directory
            // rather than a typed subdirectory.
            return new File(context.getExternalFilesDir(null), DOWNLOAD_FOLDER_NAME);
        }
    }

    /**
     * 外部ストレージ（getExternalFilesDir）を使用するかどうかを返します。
     *
     * @return 外部ストレージ（getExternalFilesDir）を使用するならtrue、しないならfalse。
     */
    public static boolean isUseExternalStorage() {
        // Synchronized on the same lock as the setter, so the value returned is the latest one
        // written by any thread.
        synchronized (CHECK_USE_EXTERNAL_STORAGE_LOCK) {
            return mUseExternalStorage;
        }
    }

    /**
     * Result codes for a file check; no method in this class produces or consumes them, so their
     * meaning comes from the callers that switch on them.
     */
    public static enum CheckFileResult {
        SUCCESS,
        NO_DATA,
        FORMAT_ERR,
        SIZE_CHECK_ERR
    }

    /**
     * 外部ストレージ（getExternalFilesDir）を使用するかどうかを設定します。
     *
     * @param useExternalStorage
     *         外部ストレージを使用するならtrue、しないならfalse。
     */
    public static void setUseExternalStorage(boolean useExternalStorage) {
        // Only the flag is updated; files already stored under the previous root stay where they
        // are, and later path lookups simply point to the other root.
        synchronized (CHECK_USE_EXTERNAL_STORAGE_LOCK) {
            mUseExternalStorage = useExternalStorage;
        }
    }

    /**
     * GPS map data category: its files live under the category folder, then a folder made from the
     * device's map file name in lower case and its map model number.
     */
    public static class GpsMapDataFiles {
        private static final String FOLDER_NAME = "gpsmapdata";
        private static final String URL = "https://map.storage.example";
        private static final String HOST_NAME = "gpsmapdata";
        private static final String TEST_URL = "https://map-staging.storage.example";
        private static final String TEST_HOST_NAME = "testgpsmapdata";

        private GpsMapDataFiles() {
        }

        /**
         * Each constant holds a file-name pattern whose two placeholders are the device's map file
         * name and map model number, written with no separator between them.
         */
        public static enum Map {
            SETTING("MA%s%s-setting2.txt"),
            VERSION("MA%s%s-version2.txt");

            /**
             * 1: マップファイル名（小文字）
             * 2: モデル番号
             */
            private static final String FOLDER_NAME = "map%s-%s";

            private final String mFileName;

            private Map(String fileName) {
                mFileName = fileName;
            }

            /**
             * Formats the same folder string as getFolderName, so the local folder always matches
             * the folder segment in the server URL and S3 key for the same device.
             */
            public static File getLocalDir(Context context, boolean isTestMode, DeviceType deviceType) {
                // Only the folder name lowercases the map file name; getFileName keeps its case,
                // so folder and file can differ in case for the same device.
                String folder = String.format(FOLDER_NAME, CasioLibUtil.toLowerCase(deviceType.getMapFileNameForAirDataServer()),
                    deviceType.getMapModelNumForAirDataServer());
                return new File(getLocalDirectory(context, isTestMode), folder);
            }

            /**
             * Full local path: root, the category folder, the device folder, then this constant's
             * formatted file name.
             */
            public File getLocalFile(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDir(context, isTestMode, deviceType), getFileName(deviceType));
            }

            /**
             * Built from the base URL that CasioLibConfig.serverUrl returns for the chosen
             * production or test address, then the device folder and this constant's file name,
             * joined by slashes.
             */
            public String getServerUrl(boolean isTestMode, DeviceType deviceType) {
                return GpsMapDataFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            /**
             * The key starts with the category host name rather than the URL, so it is relative to
             * the bucket from getAWSS3Bucket and shares its folder and file segments with
             * getServerUrl.
             */
            public String getAWSS3DownloadKey(boolean isTest, DeviceType deviceType) {
                return GpsMapDataFiles.getDownloadHostName(isTest) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            /**
             * Static overload for files whose names are not one of the constants, such as names
             * listed inside a downloaded setting file; the caller's name is appended unchanged and
             * unescaped.
             */
            public static String getServerUrl(boolean isTestMode, DeviceType deviceType, String filename) {
                return GpsMapDataFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3DownloadKey(boolean isTestMode, DeviceType deviceType, String filename) {
                return GpsMapDataFiles.getDownloadHostName(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            /**
             * Both test and production resolve through the shared bucket constants, so this equals
             * getAWSS3Bucket of every other category for the same flag.
             */
            public static String getAWSS3Bucket(boolean isTestMode) {
                return GpsMapDataFiles.getBucketName(isTestMode);
            }

            /**
             * Example: with a map file name of XY and model number 12, SETTING gives
             * MAXY12-setting2.txt while the folder becomes mapxy-12.
             */
            public String getFileName(DeviceType deviceType) {
                return String.format(mFileName, deviceType.getMapFileNameForAirDataServer(),
                    deviceType.getMapModelNumForAirDataServer());
            }

            private static String getFolderName(DeviceType deviceType) {
                return String.format(FOLDER_NAME, CasioLibUtil.toLowerCase(deviceType.getMapFileNameForAirDataServer()),
                    deviceType.getMapModelNumForAirDataServer());
            }
        }

        /**
         * Public entry points below forward to private helpers of the same meaning; the enums call
         * these outer methods, so changing a helper changes every path of this category at once.
         */
        public static File getLocalDirectory(Context context, boolean isTestMode) {
            return getLocalDir(context, isTestMode);
        }

        public static String getBucketName(boolean isTest) {
            return getS3Bucket(isTest);
        }

        public static String getDownloadHostName(boolean isTest) {
            return getS3DownloadHostName(isTest);
        }

        public static String getBaseUrl(boolean isTest) {
            return getServerUrl(isTest);
        }

        /**
         * Appends this category's folder to the shared root, so both the test-mode directory and
         * the storage flag carry through.
         */
        private static File getLocalDir(Context context, boolean isTestMode) {
            return new File(AirDataConfig.getLocalDir(context, isTestMode), FOLDER_NAME);
        }

        private static String getS3Bucket(boolean isTest) {
            return (isTest) ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
        }

        private static String getS3DownloadHostName(boolean isTest) {
            return (isTest) ? TEST_HOST_NAME : HOST_NAME;
        }

        /**
         * The chosen raw address passes through CasioLibConfig.serverUrl before use, so the final
         * base URL is whatever that method makes of it.
         */
        private static String getServerUrl(boolean isTest) {
            return CasioLibConfig.serverUrl((isTest) ? TEST_URL : URL);
        }
    }

    /**
     * Watch software category: subfolders are keyed by device model number and a data protect
     * version, so several protect versions of one model can be stored side by side.
     */
    public static class WatchSoftFiles {
        private static final String FOLDER_NAME = "watchsoft";
        private static final String URL = "https://wsoft.storage.example";
        private static final String HOST_NAME = "watchsoft";
        private static final String TEST_URL = "https://wsoft-staging.storage.example";
        private static final String TEST_HOST_NAME = "testwatchsoft";

        private WatchSoftFiles() {
        }

        /**
         * Each file-name pattern takes the model number and the two-hex-digit protect version, the
         * same pair that forms the folder name, so both folder and file carry the version as their
         * second dash-separated token.
         */
        public static enum WatchSoft {
            SETTING("AR%s-%s-setting.txt"),
            VERSION("AR%s-%s-version.txt");

            /**
             * 1: デバイスモデル名
             * 2: プロテクトバージョン
             */
            private static final String FOLDER_NAME = "%s-%s";

            private final String mFileName;

            private WatchSoft(String fileName) {
                mFileName = fileName;
            }

            /**
             * The protect version selects among sibling folders; a different version gives a
             * different directory even for the same device.
             */
            public static File getLocalDir(Context context, boolean isTestMode, DeviceType deviceType,
                                           int dataProtectVersion) {
                return new File(getLocalDirectory(context, isTestMode), getFolderName(deviceType, dataProtectVersion));
            }

            public File getLocalFile(Context context, boolean isTestMode, DeviceType deviceType,
                                     int dataProtectVersion) {
                return new File(getLocalDir(context, isTestMode, deviceType, dataProtectVersion),
                    getFileName(deviceType, dataProtectVersion));
            }

            /**
             * The protect version appears twice in the URL, once in the folder segment and once in
             * the file name, both formatted by getProtectVersionStr.
             */
            public String getServerUrl(boolean isTestMode, DeviceType deviceType, int dataProtectVersion) {
                return WatchSoftFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType, dataProtectVersion)
                    + "/" + getFileName(deviceType, dataProtectVersion);
            }

            public String getAWSS3DownloadKey(boolean isTest, DeviceType deviceType, int dataProtectVersion) {
                return WatchSoftFiles.getDownloadHostName(isTest) + "/" + getFolderName(deviceType, dataProtectVersion)
                    + "/" + getFileName(deviceType, dataProtectVersion);
            }

            /**
             * Static overload used when the file name comes from elsewhere; only the folder
             * segment is derived from the device and protect version.
             */
            public static String getServerUrl(boolean isTestMode, DeviceType deviceType, String filename,
                                              int dataProtectVersion) {
                return WatchSoftFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType, dataProtectVersion)
                    + "/" + filename;
            }

            public static String getAWSS3DownloadKey(boolean isTestMode, DeviceType deviceType, String filename,
                                                     int dataProtectVersion) {
                return WatchSoftFiles.getDownloadHostName(isTestMode) + "/" + getFolderName(deviceType, dataProtectVersion)
                    + "/" + filename;
            }

            public static String getAWSS3Bucket(boolean isTestMode) {
                return WatchSoftFiles.getBucketName(isTestMode);
            }

            /**
             * Example: with model number ABC and protect version 26, SETTING gives
             * ARABC-1a-setting.txt inside the folder ABC-1a.
             */
            public String getFileName(DeviceType deviceType, int dataProtectVersion) {
                return String.format(mFileName, deviceType.getWatchSoftModelNumForAirDataServer(),
                    getProtectVersionStr(dataProtectVersion));
            }

            /**
             * The model number and version are joined by a single dash; getHasDataProtectVersions
             * relies on this layout to strip and parse the version from folder names.
             */
            private static String getFolderName(DeviceType deviceType, int dataProtectVersion) {
                return String.format(FOLDER_NAME, deviceType.getWatchSoftModelNumForAirDataServer(),
                    getProtectVersionStr(dataProtectVersion));
            }

            /**
             * Only the low eight bits are kept: 26 gives 1a, 256 wraps to 00, and -1 gives ff
             * because the formatter prints a negative byte as unsigned, so the result is always
             * exactly two lowercase hex digits.
             */
            private static String getProtectVersionStr(int dataProtectVersion) {
                return String.format("%02x", (byte) dataProtectVersion);
            }

            /**
             * Assets内フォルダ中のWatchSoftのバージョンを取得します。
             *
             * @param context
             *         コンテキスト。
             * @param deviceType
             *         取得するデータに対応する機種。
             * @return WatchSoftのバージョン。
             */
            public static String getAssetsVersion(Context context, boolean isTestMode, DeviceType deviceType) {
                // The directory path that getLocalDirectory returns for this mode is used as an
                // asset path, so the assets must contain a folder with the same path for anything
                // to be found.
                final String assetsFolder = WatchSoftFiles.getLocalDirectory(context, isTestMode).getPath();
                String[] files;
                try {
                    files = context.getAssets().list(assetsFolder);// フォルダ内のファイル一覧を取得するためにはフォルダ名を指定する
                } catch (IOException e) {
                    Log.w(Log.Tag.OTHER, "catch:", e);
                    files = null;
                }
                // A failed listing ends here with a message in place of a version; callers get a
                // readable string either way and cannot tell a version from these messages by
                // type.
                if (files == null) {
                    return "WatchSoft directory is empty";
                }

                // Starts below any version a hex parse of a dash-free token can yield, so it also
                // marks the case where no file matched or parsed.
                int version = -1;

                for (String fileName : files) {
                    // Matches by substring, so any asset name containing the model number anywhere
                    // is tried, including names where the model number is not the first token.
                    if (fileName.contains(deviceType.getWatchSoftModelNumForAirDataServer())) {
                        try {
                            // The second "-"-separated token is the hex protect version written by
                            // getProtectVersionStr: "ABC-1a" gives 26. A name with no "-" throws
                            // and the entry is skipped after logging.
                            int newVersion = Integer.parseInt(fileName.split("-")[1], 16);// 2番目が数値に変換できるはず
                            // Keeps the largest version seen, so the listing order of the assets
                            // does not matter.
                            if (version < newVersion) {
                                version = newVersion;
                            }
                        } catch (Exception e) {
                            Log.w(Log.Tag.OTHER, "catch:", e);
                        }
                    }
                }
                // The found version is printed in decimal with at least two digits: hex 1a becomes
                // 26 and hex 05 becomes 05.
                if (version == -1) {
                    return "Not Found";
                }

                // 2桁ゼロ埋め表示にする
                return String.format("%02d", version);
            }

            /**
             * ローカルフォルダとアセットに含まれるプロテクトバージョン一覧を取得します。
             *
             * @param context      コンテキスト。
             * @param deviceType   取得するデータに対応する機種。
             * @return プロテクトバージョン一覧。型は int。
             */
            public static int[] getHasDataProtectVersions(Context context, DeviceType deviceType) {
                // Collects distinct protect versions from both listings; duplicates found in both
                // sources are stored once.
                List<Integer> debug = new ArrayList<>();
                // First pass reads the non-test directory from the file system, second pass reads
                // the test-mode directory path from the app assets; a missing source is skipped,
                // not treated as an error.
                for (boolean isTestMode: new boolean[]{false, true}) {
                    final String assetsFolder = WatchSoftFiles.getLocalDirectory(context, isTestMode).getPath();
                    String[] files;
                    if (isTestMode) {
                        try {
                            files = context.getAssets().list(assetsFolder);// フォルダ内のファイル一覧を取得するためにはフォルダ名を指定する
                        } catch (IOException e) {
                            Log.w(Log.Tag.OTHER, "catch:", e);
                            files = null;
                        }
                    }
                    else {
                        // File.list returns null when the path is not a directory or cannot be
                        // read, which the check below turns into an empty pass.
                        files = new File(assetsFolder).list();
                    }

                    if (files == null) {
                        continue;
                    }

                    // The version string length is taken from a sample rather than hard-coded, and
                    // getProtectVersionStr always yields two characters, so this is 2.
                    int protectVersionStrLen = getProtectVersionStr(0).length();
                    // Formatting with version 0 and cutting off the version digits leaves the
                    // folder prefix up to and including the dash: for model ABC, ABC-00 becomes
                    // ABC-.
                    String folderPattern = getFolderName(deviceType, 0);
                    folderPattern = folderPattern.substring(0, folderPattern.length() - protectVersionStrLen);
                    for (String file : files) {
                        // Only entries that begin with this model's prefix are considered; entries
                        // of other models are ignored silently.
                        if (file.startsWith(folderPattern)) {
                            try {
                                // Parses the last two characters as hex, so ABC-1a gives 26; a
                                // suffix that is not hex or too short throws and is logged in the
                                // catch below.
                                int versionStr = Integer.parseInt(file.substring(file.length() - protectVersionStrLen), 16);
                                if (!debug.contains(versionStr)) {
                                    debug.add(versionStr);
                                }
                            }
                            catch (RuntimeException e) {
                                // 未知のフォルダ
                                Log.d(Log.Tag.OTHER, "hasDataProtectVersions() unknown dir. deviceType=" + deviceType + ", dir=" + file);
                            }
                        }
                    }
                }

                // Sorted ascending, so callers receive the lowest protect version first and the
                // highest last.
                Collections.sort(debug);
                // Unboxes into a primitive array; when nothing was found the result is an empty
                // array rather than null.
                int[] result = new int[debug.size()];
                for (int i = 0; i < result.length; ++i) {
                    result[i] = debug.get(i);
                }
                return result;
            }
        }

        /**
         * Same forwarding pattern as the map category; all watch software paths of both enums
         * share this folder under the root.
         */
        public static File getLocalDirectory(Context context, boolean isTestMode) {
            return getLocalDir(context, isTestMode);
        }

        public static String getBucketName(boolean isTest) {
            return getS3Bucket(isTest);
        }

        public static String getDownloadHostName(boolean isTest) {
            return getS3DownloadHostName(isTest);
        }

        public static String getBaseUrl(boolean isTest) {
            return getServerUrl(isTest);
        }

        /**
         * The result is also the asset path listed by getAssetsVersion and by the test pass of
         * getHasDataProtectVersions.
         */
        private static File getLocalDir(Context context, boolean isTestMode) {
            return new File(AirDataConfig.getLocalDir(context, isTestMode), FOLDER_NAME);
        }

        private static String getS3Bucket(boolean isTest) {
            return (isTest) ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
        }

        private static String getS3DownloadHostName(boolean isTest) {
            return (isTest) ? TEST_HOST_NAME : HOST_NAME;
        }

        private static String getServerUrl(boolean isTest) {
            return CasioLibConfig.serverUrl((isTest) ? TEST_URL : URL);
        }
    }

    /**
     * A separate watch software category whose subfolder is the device's model number alone, with
     * no protect version in the layout.
     */
    public static class StmWatchSoftFiles {
        private static final String FOLDER_NAME = "stmwatchsoft";
        private static final String URL = "https://stm.storage.example";
        private static final String HOST_NAME = "stmwatchsoft";
        private static final String TEST_URL = "https://stm-staging.storage.example";
        private static final String TEST_HOST_NAME = "teststmwatchsoft";

        private StmWatchSoftFiles() {
        }

        /**
         * The patterns take only the model number, and the folder is that same number, so for
         * model ABC SETTING resolves to ABC/STABC-setting.txt.
         */
        public static enum StmWatchSoft {
            SETTING("ST%s-setting.txt"),
            VERSION("ST%s-version.txt");

            /**
             * 1: デバイスモデル名
             */
            private static final String FOLDER_NAME = "%s";

            private final String mFileName;

            private StmWatchSoft(String fileName) {
                mFileName = fileName;
            }

            public static File getLocalDir(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDirectory(context, isTestMode), getFolderName(deviceType));
            }

            public File getLocalFile(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDir(context, isTestMode, deviceType), getFileName(deviceType));
            }

            /**
             * Built from this category's base URL, the folder equal to the model number, and the
             * formatted file name.
             */
            public String getServerUrl(boolean isTestMode, DeviceType deviceType) {
                return StmWatchSoftFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public String getAWSS3DownloadKey(boolean isTest, DeviceType deviceType) {
                return StmWatchSoftFiles.getDownloadHostName(isTest) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public static String getServerUrl(boolean isTestMode, DeviceType deviceType, String filename) {
                return StmWatchSoftFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3DownloadKey(boolean isTestMode, DeviceType deviceType, String filename) {
                return StmWatchSoftFiles.getDownloadHostName(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3Bucket(boolean isTestMode) {
                return StmWatchSoftFiles.getBucketName(isTestMode);
            }

            /**
             * Uses the same DeviceType value as getFolderName, so the file name and folder always
             * agree for a given device.
             */
            public String getFileName(DeviceType deviceType) {
                return String.format(mFileName, deviceType.getStmWatchSoftModelNumForAirDataServer());
            }

            private static String getFolderName(DeviceType deviceType) {
                return String.format(FOLDER_NAME, deviceType.getStmWatchSoftModelNumForAirDataServer());
            }
        }

        public static File getLocalDirectory(Context context, boolean isTestMode) {
            return getLocalDir(context, isTestMode);
        }

        public static String getBucketName(boolean isTest) {
            return getS3Bucket(isTest);
        }

        public static String getDownloadHostName(boolean isTest) {
            return getS3DownloadHostName(isTest);
        }

        public static String getBaseUrl(boolean isTest) {
            return getServerUrl(isTest);
        }

        private static File getLocalDir(Context context, boolean isTestMode) {
            return new File(AirDataConfig.getLocalDir(context, isTestMode), FOLDER_NAME);
        }

        private static String getS3Bucket(boolean isTest) {
            return (isTest) ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
        }

        private static String getS3DownloadHostName(boolean isTest) {
            return (isTest) ? TEST_HOST_NAME : HOST_NAME;
        }

        private static String getServerUrl(boolean isTest) {
            return CasioLibConfig.serverUrl((isTest) ? TEST_URL : URL);
        }
    }

    /**
     * Firmware category whose folder and file names come from two different DeviceType getters, so
     * the id in the folder need not match the id in the file name.
     */
    public static class BleFirmwareDataFiles {
        private static final String FOLDER_NAME = "blefirmware";
        private static final String URL = "https://ble.storage.example";
        private static final String HOST_NAME = "blefirmware";
        private static final String TEST_URL = "https://ble-staging.storage.example";
        private static final String TEST_HOST_NAME = "testblefirmware";

        private BleFirmwareDataFiles() {
        }

        /**
         * File names take the file-name id; the folder takes the folder-name id prefixed by da,
         * for example folder da7 holding DA3-setting2.txt when the ids differ.
         */
        public static enum BleFirm {
            SETTING("DA%s-setting2.txt"),
            VERSION("DA%s-version2.txt");

            private static final String FOLDER_NAME = "da%s";

            private final String mFileName;

            private BleFirm(String fileName) {
                mFileName = fileName;
            }

            public static File getLocalDir(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDirectory(context, isTestMode), getFolderName(deviceType));
            }

            public File getLocalFile(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDir(context, isTestMode, deviceType), getFileName(deviceType));
            }

            public String getServerUrl(boolean isTestMode, DeviceType deviceType) {
                return BleFirmwareDataFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public String getAWSS3DownloadKey(boolean isTest, DeviceType deviceType) {
                return BleFirmwareDataFiles.getDownloadHostName(isTest) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public static String getServerUrl(boolean isTestMode, DeviceType deviceType, String filename) {
                return BleFirmwareDataFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3DownloadKey(boolean isTestMode, DeviceType deviceType, String filename) {
                return BleFirmwareDataFiles.getDownloadHostName(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3Bucket(boolean isTestMode) {
                return BleFirmwareDataFiles.getBucketName(isTestMode);
            }

            /**
             * Uses the file-name id, not the folder-name id used by getFolderName.
             */
            public String getFileName(DeviceType deviceType) {
                return String.format(mFileName, deviceType.getBleFirmFileNameIdForAirDataServer());
            }

            /**
             * The da prefix is fixed and the id follows with no separator.
             */
            private static String getFolderName(DeviceType deviceType) {
                return String.format(FOLDER_NAME, deviceType.getBleFirmFolderNameIdForAirDataServer());
            }
        }

        public static File getLocalDirectory(Context context, boolean isTestMode) {
            return getLocalDir(context, isTestMode);
        }

        public static String getBucketName(boolean isTest) {
            return getS3Bucket(isTest);
        }

        public static String getDownloadHostName(boolean isTest) {
            return getS3DownloadHostName(isTest);
        }

        public static String getBaseUrl(boolean isTest) {
            return getServerUrl(isTest);
        }

        private static File getLocalDir(Context context, boolean isTestMode) {
            return new File(AirDataConfig.getLocalDir(context, isTestMode), FOLDER_NAME);
        }

        private static String getS3Bucket(boolean isTest) {
            return (isTest) ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
        }

        private static String getS3DownloadHostName(boolean isTest) {
            return (isTest) ? TEST_HOST_NAME : HOST_NAME;
        }

        private static String getServerUrl(boolean isTest) {
            return CasioLibConfig.serverUrl((isTest) ? TEST_URL : URL);
        }
    }

    /**
     * Firmware category whose subfolder is the device's model number alone, with three named files
     * per device rather than two.
     */
    public static class NordicBleFirmwareDataFiles {
        private static final String FOLDER_NAME = "nordicblefirmware";
        private static final String URL = "https://nordic.storage.example";
        private static final String HOST_NAME = "nordicblefirmware";
        private static final String TEST_URL = "https://nordic-staging.storage.example";
        private static final String TEST_HOST_NAME = "testnordicblefirmware";

        private NordicBleFirmwareDataFiles() {
        }

        /**
         * All three constants format the same model number, so the three files always sit together
         * in one device folder.
         */
        public static enum NordicBleFirm {
            SETTING("NB%s-setting.txt"),
            VERSION("NB%s-version.txt"),
            /**
             * An extra setting file alongside SETTING and VERSION; it follows the same folder and
             * URL rules, differing only in its pattern.
             */
            OLDAP_SETTING("NB%s-oldap-setting.txt");

            private static final String FOLDER_NAME = "%s";

            private final String mFileName;

            private NordicBleFirm(String fileName) {
                mFileName = fileName;
            }

            public static File getLocalDir(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDirectory(context, isTestMode), getFolderName(deviceType));
            }

            public File getLocalFile(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDir(context, isTestMode, deviceType), getFileName(deviceType));
            }

            public String getServerUrl(boolean isTestMode, DeviceType deviceType) {
                return NordicBleFirmwareDataFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public String getAWSS3DownloadKey(boolean isTest, DeviceType deviceType) {
                return NordicBleFirmwareDataFiles.getDownloadHostName(isTest) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            /**
             * Static overload for files named outside the three constants; the folder still comes
             * from the model number.
             */
            public static String getServerUrl(boolean isTestMode, DeviceType deviceType, String filename) {
                return NordicBleFirmwareDataFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3DownloadKey(boolean isTestMode, DeviceType deviceType, String filename) {
                return NordicBleFirmwareDataFiles.getDownloadHostName(isTestMode) + "/" + getFolderName(deviceType)
                    + "/" + filename;
            }

            public static String getAWSS3Bucket(boolean isTestMode) {
                return NordicBleFirmwareDataFiles.getBucketName(isTestMode);
            }

            public String getFileName(DeviceType deviceType) {
                return String.format(mFileName, deviceType.getNordicBleFirmModelNumForAirDataServer());
            }

            private static String getFolderName(DeviceType deviceType) {
                return String.format(FOLDER_NAME, deviceType.getNordicBleFirmModelNumForAirDataServer());
            }
        }

        public static File getLocalDirectory(Context context, boolean isTestMode) {
            return getLocalDir(context, isTestMode);
        }

        public static String getBucketName(boolean isTest) {
            return getS3Bucket(isTest);
        }

        public static String getDownloadHostName(boolean isTest) {
            return getS3DownloadHostName(isTest);
        }

        public static String getBaseUrl(boolean isTest) {
            return getServerUrl(isTest);
        }

        private static File getLocalDir(Context context, boolean isTestMode) {
            return new File(AirDataConfig.getLocalDir(context, isTestMode), FOLDER_NAME);
        }

        private static String getS3Bucket(boolean isTest) {
            return (isTest) ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
        }

        private static String getS3DownloadHostName(boolean isTest) {
            return (isTest) ? TEST_HOST_NAME : HOST_NAME;
        }

        private static String getServerUrl(boolean isTest) {
            return CasioLibConfig.serverUrl((isTest) ? TEST_URL : URL);
        }
    }

    /**
     * Watch software category whose folder and file name both come from the same DeviceType
     * getter, called with a different boolean argument for each.
     */
    public static class SotbWatchSoftFiles {
        private static final String FOLDER_NAME = "sotbwatchsoft";
        private static final String URL = "https://sotb.storage.example";
        private static final String HOST_NAME = "sotbwatchsoft";
        private static final String TEST_URL = "https://sotb-staging.storage.example";
        private static final String TEST_HOST_NAME = "testsotbwatchsoft";

        private SotbWatchSoftFiles() {
        }

        /**
         * The pattern's placeholder is filled with the model string requested with true, while the
         * folder uses the string requested with false, so for some devices the folder and file
         * name may carry different strings.
         */
        public static enum SotbWatchSoft {
            SETTING("SB%s-setting.txt"),
            VERSION("SB%s-version.txt");

            private static final String FOLDER_NAME = "%s";

            private final String mFileName;

            private SotbWatchSoft(String fileName) {
                mFileName = fileName;
            }

            public static File getLocalDir(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDirectory(context, isTestMode), getFolderName(deviceType));
            }

            public File getLocalFile(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDir(context, isTestMode, deviceType), getFileName(deviceType));
            }

            public String getServerUrl(boolean isTestMode, DeviceType deviceType) {
                return SotbWatchSoftFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public String getAWSS3DownloadKey(boolean isTest, DeviceType deviceType) {
                return SotbWatchSoftFiles.getDownloadHostName(isTest) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public static String getServerUrl(boolean isTestMode, DeviceType deviceType, String filename) {
                return SotbWatchSoftFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3DownloadKey(boolean isTestMode, DeviceType deviceType, String filename) {
                return SotbWatchSoftFiles.getDownloadHostName(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3Bucket(boolean isTestMode) {
                return SotbWatchSoftFiles.getBucketName(isTestMode);
            }

            /**
             * Requests the model string with true, unlike getFolderName.
             */
            public String getFileName(DeviceType deviceType) {
                return String.format(mFileName, deviceType.getSotbWatchSoftModelNumForAirDataServer(true));
            }

            /**
             * Requests the model string with false; the result is used unchanged as the whole
             * folder name.
             */
            private static String getFolderName(DeviceType deviceType) {
                return String.format(FOLDER_NAME, deviceType.getSotbWatchSoftModelNumForAirDataServer(false));
            }
        }

        public static File getLocalDirectory(Context context, boolean isTestMode) {
            return getLocalDir(context, isTestMode);
        }

        public static String getBucketName(boolean isTest) {
            return getS3Bucket(isTest);
        }

        public static String getDownloadHostName(boolean isTest) {
            return getS3DownloadHostName(isTest);
        }

        public static String getBaseUrl(boolean isTest) {
            return getServerUrl(isTest);
        }

        private static File getLocalDir(Context context, boolean isTestMode) {
            return new File(AirDataConfig.getLocalDir(context, isTestMode), FOLDER_NAME);
        }

        private static String getS3Bucket(boolean isTest) {
            return (isTest) ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
        }

        private static String getS3DownloadHostName(boolean isTest) {
            return (isTest) ? TEST_HOST_NAME : HOST_NAME;
        }

        private static String getServerUrl(boolean isTest) {
            return CasioLibConfig.serverUrl((isTest) ? TEST_URL : URL);
        }
    }

    /**
     * GPS firmware category holding two enums, each with its own subfolder pattern under the same
     * category folder, base URL, host and bucket.
     */
    public static class GpsFirmwareDataFiles {
        private static final String FOLDER_NAME = "gpsfirmware";
        private static final String URL = "https://gps.storage.example";
        private static final String HOST_NAME = "gpsfirmware";
        private static final String TEST_URL = "https://gps-staging.storage.example";
        private static final String TEST_HOST_NAME = "testgpsfirmware";

        private GpsFirmwareDataFiles() {
        }

        /**
         * Folder pattern joins the device's GPS LSI name and the firm file name around a fixed
         * middle token that differs from CasioFirm's, keeping the two firmware kinds in separate
         * folders.
         */
        public static enum SonyFirm {
            SETTING("SF%s-setting2.txt"),
            VERSION("SF%s-version2.txt");

            private static final String FOLDER_NAME = "%s-sonyfirm-%s";

            private final String mFileName;

            private SonyFirm(String fileName) {
                mFileName = fileName;
            }

            public static File getLocalDir(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDirectory(context, isTestMode), getFolderName(deviceType));
            }

            public File getLocalFile(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDir(context, isTestMode, deviceType), getFileName(deviceType));
            }

            public String getServerUrl(boolean isTestMode, DeviceType deviceType) {
                return GpsFirmwareDataFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public String getAWSS3DownloadKey(boolean isTest, DeviceType deviceType) {
                return GpsFirmwareDataFiles.getDownloadHostName(isTest) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public static String getServerUrl(boolean isTestMode, DeviceType deviceType, String filename) {
                return GpsFirmwareDataFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3DownloadKey(boolean isTestMode, DeviceType deviceType, String filename) {
                return GpsFirmwareDataFiles.getDownloadHostName(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3Bucket(boolean isTestMode) {
                return GpsFirmwareDataFiles.getBucketName(isTestMode);
            }

            public String getFileName(DeviceType deviceType) {
                return String.format(mFileName, deviceType.getSonyFirmFileNameForAirDataServer());
            }

            /**
             * The firm file name appears in both the folder and the file name, so a device with a
             * different file name gets a different folder as well.
             */
            private static String getFolderName(DeviceType deviceType) {
                return String.format(FOLDER_NAME, deviceType.getGpsLsiNameForAirDataServer(),
                    deviceType.getSonyFirmFileNameForAirDataServer());
            }
        }

        /**
         * Same layout as SonyFirm but with its own file-name getter, middle token and file prefix.
         */
        public static enum CasioFirm {
            SETTING("CF%s-setting2.txt"),
            VERSION("CF%s-version2.txt");

            private static final String FOLDER_NAME = "%s-casiofirm-%s";

            private final String mFileName;

            private CasioFirm(String fileName) {
                mFileName = fileName;
            }

            public static File getLocalDir(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDirectory(context, isTestMode), getFolderName(deviceType));
            }

            public File getLocalFile(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDir(context, isTestMode, deviceType), getFileName(deviceType));
            }

            public String getServerUrl(boolean isTestMode, DeviceType deviceType) {
                return GpsFirmwareDataFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public String getAWSS3DownloadKey(boolean isTest, DeviceType deviceType) {
                return GpsFirmwareDataFiles.getDownloadHostName(isTest) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public static String getServerUrl(boolean isTestMode, DeviceType deviceType, String filename) {
                return GpsFirmwareDataFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3DownloadKey(boolean isTestMode, DeviceType deviceType, String filename) {
                return GpsFirmwareDataFiles.getDownloadHostName(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3Bucket(boolean isTestMode) {
                return GpsFirmwareDataFiles.getBucketName(isTestMode);
            }

            public String getFileName(DeviceType deviceType) {
                return String.format(mFileName, deviceType.getCasioFirmFileNameForAirDataServer());
            }

            /**
             * Shares the GPS LSI name with SonyFirm's folder; only the middle token and the firm
             * file name separate them.
             */
            private static String getFolderName(DeviceType deviceType) {
                return String.format(FOLDER_NAME, deviceType.getGpsLsiNameForAirDataServer(),
                    deviceType.getCasioFirmFileNameForAirDataServer());
            }
        }

        public static File getLocalDirectory(Context context, boolean isTestMode) {
            return getLocalDir(context, isTestMode);
        }

        public static String getBucketName(boolean isTest) {
            return getS3Bucket(isTest);
        }

        public static String getDownloadHostName(boolean isTest) {
            return getS3DownloadHostName(isTest);
        }

        public static String getBaseUrl(boolean isTest) {
            return getServerUrl(isTest);
        }

        private static File getLocalDir(Context context, boolean isTestMode) {
            return new File(AirDataConfig.getLocalDir(context, isTestMode), FOLDER_NAME);
        }

        private static String getS3Bucket(boolean isTest) {
            return (isTest) ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
        }

        private static String getS3DownloadHostName(boolean isTest) {
            return (isTest) ? TEST_HOST_NAME : HOST_NAME;
        }

        private static String getServerUrl(boolean isTest) {
            return CasioLibConfig.serverUrl((isTest) ? TEST_URL : URL);
        }
    }

    /**
     * Firmware category whose file names are fixed strings, with the device deciding only the
     * folder.
     */
    public static class SwimFirmwareDataFiles {
        private static final String FOLDER_NAME = "swimfirmware";
        private static final String URL = "https://swim.storage.example";
        private static final String HOST_NAME = "swimfirmware";
        private static final String TEST_URL = "https://swim-staging.storage.example";
        private static final String TEST_HOST_NAME = "testswimfirmware";

        private SwimFirmwareDataFiles() {
        }

        /**
         * The file names contain no placeholders, so every device uses the same two names in its
         * own folder.
         */
        public static enum SwimFirm {
            SETTING("SWIM-setting.txt"),
            VERSION("SWIM-version.txt");

            /**
             * 1: ベンダ名
             * 2: 機種名
             */
            private static final String FOLDER_NAME = "%s-swimfirm-%s";

            private final String mFileName;

            SwimFirm(String fileName) {
                this.mFileName = fileName;
            }

            /**
             * Returns the stored name directly, unlike other categories that format it with device
             * data.
             */
            public String getFileName() {
                return mFileName;
            }

            public File getLocalFile(Context context, boolean isTest, DeviceType deviceType) {
                return new File(getLocalDir(context, isTest, deviceType), getFileName());
            }

            /**
             * Delegates to the static overload with this constant's fixed name, so the instance
             * and static forms cannot build different URLs for the same file.
             */
            public String getServerUrl(boolean isTestMode, DeviceType deviceType) {
                return getServerUrl(isTestMode, deviceType, getFileName());
            }

            public String getAWSS3DownloadKey(boolean isTestMode, DeviceType deviceType) {
                return getAWSS3DownloadKey(isTestMode, deviceType, getFileName());
            }

            /**
             * The folder comes from the vendor name and model number, so two devices of the same
             * vendor and model share one local directory.
             */
            public static File getLocalDir(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDirectory(context, isTestMode), getFolderName(deviceType));
            }

            /**
             * The unqualified getBaseUrl resolves to the enclosing SwimFirmwareDataFiles method,
             * so the URL uses this category's own production or test address.
             */
            public static String getServerUrl(boolean isTestMode, DeviceType deviceType, String filename) {
                return getBaseUrl(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3DownloadKey(boolean isTestMode, DeviceType deviceType, String filename) {
                return getDownloadHostName(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public static String getAWSS3Bucket(boolean isTestMode) {
                return getBucketName(isTestMode);
            }

            /**
             * Vendor name goes before the fixed middle token and model number after it.
             */
            private static String getFolderName(DeviceType deviceType) {
                return String.format(FOLDER_NAME, deviceType.getSwimFirmVendorNameForAirDataServer(),
                    deviceType.getSwimFirmModelNumForAirDataServer());
            }
        }

        public static File getLocalDirectory(Context context, boolean isTestMode) {
            return getLocalDir(context, isTestMode);
        }

        public static String getBucketName(boolean isTest) {
            return getS3Bucket(isTest);
        }

        public static String getDownloadHostName(boolean isTest) {
            return getS3DownloadHostName(isTest);
        }

        public static String getBaseUrl(boolean isTest) {
            return getServerUrl(isTest);
        }

        private static File getLocalDir(Context context, boolean isTestMode) {
            return new File(AirDataConfig.getLocalDir(context, isTestMode), FOLDER_NAME);
        }

        private static String getS3Bucket(boolean isTest) {
            return (isTest) ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
        }

        private static String getS3DownloadHostName(boolean isTest) {
            return (isTest) ? TEST_HOST_NAME : HOST_NAME;
        }

        private static String getServerUrl(boolean isTest) {
            return CasioLibConfig.serverUrl((isTest) ? TEST_URL : URL);
        }
    }

    /**
     * Daylight saving data category with three enums: leap second and rule files that apply to
     * every device, and setting files whose folder and names are keyed by a DST id model number.
     */
    public static class DstInfoFiles {
        private static final String FOLDER_NAME = "dstinfo";
        private static final String URL = "https://dst.storage.example";
        private static final String HOST_NAME = "dstinfo";
        private static final String TEST_URL = "https://dst-staging.storage.example";
        private static final String TEST_HOST_NAME = "testdstinfo";

        private DstInfoFiles() {
        }

        /**
         * Folder and file names are fixed, so every device reads and writes the same leap second
         * files.
         */
        public static enum LeapSecond {
            LEAPSECOND("leapsecond.txt"),
            VERSION("leapsecond-version.txt");

            private static final String FOLDER_NAME = "leapsecond";

            private final String mFileName;

            private LeapSecond(String fileName) {
                mFileName = fileName;
            }

            public static File getLocalDir(Context context, boolean isTestMode) {
                return new File(getLocalDirectory(context, isTestMode), FOLDER_NAME);
            }

            public File getLocalFile(Context context, boolean isTestMode) {
                return new File(getLocalDir(context, isTestMode), getFileName());
            }

            /**
             * The folder segment is the fixed FOLDER_NAME, so the URL depends only on the test
             * flag and the constant.
             */
            public String getServerUrl(boolean isTestMode) {
                return DstInfoFiles.getBaseUrl(isTestMode) + "/" + FOLDER_NAME
                    + "/" + getFileName();
            }

            public String getAWSS3DownloadKey(boolean isTest) {
                return DstInfoFiles.getDownloadHostName(isTest) + "/" + FOLDER_NAME
                    + "/" + getFileName();
            }

            public String getFileName() {
                return mFileName;
            }

            public static String getAWSS3Bucket(boolean isTest) {
                return getBucketName(isTest);
            }
        }

        /**
         * Each rule file carries a priority used only by sortFiles; the values need not be
         * consecutive, and MAP_POINT and VERSION sit well above the others so they sort last.
         */
        public static enum DstRule {
            CITY_HT(1, "dst_city_ht.txt"),
            CITY_HTADD(2, "dst_city_htadd.txt"),
            CITY_WT(3, "dst_city_wt.txt"),
            RULE(4, "dst_rule.txt"),
            RULE_2(5, "dst_rule_2.txt"),
            SELECTION(6, "dst_selection.txt"),
            RAMADAN(7, "dst_ramadan.txt"),
            HISTORY(8, "dst_history.txt"),

            MAP_POINT(98, "dst_map_point.txt"),
            VERSION(99, "dst_version.txt");

            private static final String FOLDER_NAME = "dstrule";

            private final int mPriority;
            private final String mFileName;

            /**
             * Static accessor taking the constant as an argument; sortFiles uses it inside its
             * comparator.
             */
            public static int getPriority(DstRule dstRule) {
                return dstRule.mPriority;
            }

            private DstRule(int priority, String fileName) {
                mPriority = priority;
                mFileName = fileName;
            }

            public static File getLocalDir(Context context, boolean isTestMode) {
                return new File(getLocalDirectory(context, isTestMode), FOLDER_NAME);
            }

            public File getLocalFile(Context context, boolean isTestMode) {
                return new File(getLocalDir(context, isTestMode), getFileName());
            }

            public String getServerUrl(boolean isTestMode) {
                return DstInfoFiles.getBaseUrl(isTestMode) + "/" + FOLDER_NAME
                    + "/" + getFileName();
            }

            public String getAWSS3DownloadKey(boolean isTest) {
                return DstInfoFiles.getDownloadHostName(isTest) + "/" + FOLDER_NAME
                    + "/" + getFileName();
            }

            /**
             * values() returns a new array on each call, so sorting it leaves no shared state
             * changed; the order is by priority, not by declaration.
             */
            public static DstRule[] sortFiles() {
                DstRule[] dstRules = DstRule.values();
                Arrays.sort(dstRules, new Comparator<DstRule>() {
                    @Override
                    public int compare(DstRule lv, DstRule rv) {
                        // Subtraction gives the ordering sign directly: CITY_HT with 1 against
                        // VERSION with 99 yields -98, so CITY_HT comes first and VERSION ends up
                        // last.
                        return getPriority(lv) - getPriority(rv);
                    }
                });
                return dstRules;
            }

            public String getFileName() {
                return mFileName;
            }

            public static String getAWSS3Bucket(boolean isTest) {
                return getBucketName(isTest);
            }
        }

        /**
         * Setting and version file names are formatted from the device's DST id model number, the
         * same value that names the folder.
         */
        public static enum DstId {
            SETTING("DS%s-setting.txt"),
            VERSION("DS%s-version.txt");

            /**
             * For model number 5, for example, the folder is dstid-5 and SETTING becomes
             * DS5-setting.txt.
             */
            private static final String FOLDER_NAME = "dstid-%s";

            private final String mFileName;

            private DstId(String fileName) {
                mFileName = fileName;
            }

            public static File getLocalDir(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDirectory(context, isTestMode), getFolderName(deviceType));
            }

            public File getLocalFile(Context context, boolean isTestMode, DeviceType deviceType) {
                return new File(getLocalDir(context, isTestMode, deviceType), getFileName(deviceType));
            }

            public String getServerUrl(boolean isTestMode, DeviceType deviceType) {
                return DstInfoFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public String getAWSS3DownloadKey(boolean isTest, DeviceType deviceType) {
                return DstInfoFiles.getDownloadHostName(isTest) + "/" + getFolderName(deviceType)
                    + "/" + getFileName(deviceType);
            }

            public static String getServerUrl(boolean isTestMode, DeviceType deviceType, String filename) {
                return DstInfoFiles.getBaseUrl(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            /**
             * Static overload for names listed elsewhere; only the folder segment comes from the
             * device.
             */
            public static String getAWSS3DownloadKey(boolean isTestMode, DeviceType deviceType, String filename) {
                return DstInfoFiles.getDownloadHostName(isTestMode) + "/" + getFolderName(deviceType) + "/" + filename;
            }

            public String getFileName(DeviceType deviceType) {
                return String.format(mFileName, deviceType.getDstIdModelNumForAirDataServer());
            }

            private static String getFolderName(DeviceType deviceType) {
                return String.format(FOLDER_NAME, deviceType.getDstIdModelNumForAirDataServer());
            }

            public static String getAWSS3Bucket(boolean isTest) {
                return getBucketName(isTest);
            }
        }

        /**
         * All three enums of this category build their local directories through this method, so
         * they share the dstinfo folder under the root.
         */
        public static File getLocalDirectory(Context context, boolean isTestMode) {
            return getLocalDir(context, isTestMode);
        }

        public static String getBucketName(boolean isTest) {
            return getS3Bucket(isTest);
        }

        public static String getDownloadHostName(boolean isTest) {
            return getS3DownloadHostName(isTest);
        }

        public static String getBaseUrl(boolean isTest) {
            return getServerUrl(isTest);
        }

        private static File getLocalDir(Context context, boolean isTestMode) {
            return new File(AirDataConfig.getLocalDir(context, isTestMode), FOLDER_NAME);
        }

        /**
         * Same two shared bucket constants as every other category; only the host name prefix in
         * the keys keeps the categories apart.
         */
        private static String getS3Bucket(boolean isTest) {
            return (isTest) ? S3_BUCKET_TEST : S3_BUCKET_PRODUCTION;
        }

        private static String getS3DownloadHostName(boolean isTest) {
            return (isTest) ? TEST_HOST_NAME : HOST_NAME;
        }

        private static String getServerUrl(boolean isTest) {
            return CasioLibConfig.serverUrl((isTest) ? TEST_URL : URL);
        }
    }
}
