/*
 * Reads a setting CSV that describes one watch software file: its name, a checksum, a data length,
 * two acceptor values and an enable flag. It also validates a downloaded copy of that CSV. Both
 * public load methods open a reader, hand parsing to the private load(FileReader) and close the
 * reader in finally, so an IOException becomes a logged null. Parsing skips the first line and
 * returns the first later line whose numbers decode. checkFile treats that first line as a set of
 * expected values and checks the second line against it.
 */
package com.dradania.casiolib.airdata.stmwatchsoft;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

public final class StmWatchSoftSetting {

    // Index of setting file
    private static final int INDEX_FILE_NAME = 0;
    /**
     * checkFile reads these same column positions in the header line, but there they hold expected
     * values. The file-name column holds the expected name length, and the checksum column holds
     * the expected checksum string.
     */
    private static final int INDEX_CHECK_SUM = 1;
    private static final int INDEX_DATA_LENGTH = 2;
    private static final int INDEX_ACCEPTOR_1 = 3;
    private static final int INDEX_ACCEPTOR_2 = 4;
    private static final int INDEX_ENABLE = 5;

    /**
     * load skips lines shorter than this, while checkFile rejects them as FORMAT_ERR. Fields
     * beyond the sixth are ignored.
     */
    private static final int MIN_LENGTH = 6;

    private final String mFileName;
    private final String mCheckSum;
    /**
     * This is a long because load parses it with Long.decode.
     */
    private final long mDataLength;
    private final int mAcceptor1;
    private final int mAcceptor2;

    private final boolean mEnable;

    /**
     * get StmWatchSoftSetting
     *
     * @param context    Context
     * @param isPresetData  true: assets, false: {@link AirDataConfig.StmWatchSoftFiles.StmWatchSoft#SETTING}
     * @param deviceType DeviceType
     * @return StmWatchSoftSetting StmWatchSoftSetting
     */
    public static StmWatchSoftSetting load(Context context, boolean isPresetData, CasioLibUtil.DeviceType deviceType) {
        File path = AirDataConfig.StmWatchSoftFiles.StmWatchSoft.SETTING.getLocalFile(context, isPresetData, deviceType);
        StmWatchSoftSetting settings = null;
        FileReader reader = null;
        try {
            if (isPresetData) {
                reader = FileReader.createFromAssets(context, path.getPath());
            } else if (path.exists()) {
                reader = FileReader.createFromFile(path);
            }
            if (reader != null) {
                settings = load(reader);
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            // The reader is closed whether parsing returned a setting, returned null or threw.
            if (reader != null) {
                reader.close();
            }
        }
        return settings;
    }

    /**
     * get StmWatchSoftSetting
     *
     * @param file File of setting
     * @return StmWatchSoftSetting StmWatchSoftSetting
     */
    public static StmWatchSoftSetting load(File file) {
        FileReader reader = null;
        try {
            StmWatchSoftSetting settings = null;
            try {
                // Unlike the Context overload, this one makes no exists() check. An IOException
                // from opening or reading is logged, and the method then returns null.
                reader = FileReader.createFromFile(file);
                settings = load(reader);
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            }
            return settings;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private static StmWatchSoftSetting load(FileReader reader) throws IOException {
        // The first line is a header and is never turned into a setting. If the stream ends before
        // a usable data line appears, the result is null.
        boolean skip = true;
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            if (skip) {
                skip = false;
                continue;
            }
            String[] values = line.split(",");
            if (values.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                // A short line is not fatal here; the loop moves on to the next line.
                continue;
            }
            String fileName = values[INDEX_FILE_NAME];
            String checkSum = values[INDEX_CHECK_SUM];
            String dataLengthStr = values[INDEX_DATA_LENGTH];
            String acceptor1Str = values[INDEX_ACCEPTOR_1];
            String acceptor2Str = values[INDEX_ACCEPTOR_2];
            String enableStr = values[INDEX_ENABLE];
            try {
                // decode accepts decimal, 0x or # hex, and leading-zero octal. For example,
                // "fw.bin,ABCD,0x400,1,2,1" yields dataLength 1024, acceptors 1 and 2, and enable
                // true.
                long dataLength = Long.decode(dataLengthStr);
                int acceptor1 = Integer.decode(acceptor1Str);
                int acceptor2 = Integer.decode(acceptor2Str);
                // Any nonzero value counts as enabled, including negative ones.
                boolean enable = Integer.decode(enableStr) != 0;
                return new StmWatchSoftSetting(fileName, checkSum, dataLength, acceptor1, acceptor2, enable);
            } catch (NumberFormatException e) {
                // A bad number discards only this line, and the loop goes on to the next one.
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }
    }

    private StmWatchSoftSetting(String fileName, String checkSum, long dataLength, int acceptor1, int acceptor2, boolean enable) {
        mFileName = fileName;
        mCheckSum = checkSum;
        mDataLength = dataLength;
        mAcceptor1 = acceptor1;
        mAcceptor2 = acceptor2;
        mEnable = enable;
    }

    /**
     * Check setting file for returning download status.
     *
     * @param file setting file
     * @return true: success, false: failed
     */
    public static boolean checkFile(File file) {
        // checkFile reports success only when the header line and the first data line agree in all
        // six columns.
        if (!file.exists()) {
            Log.w(Log.Tag.OTHER, "StmWatchSoftSetting#checkFile() file is not found.");
            return false;
        }
        AirDataConfig.CheckFileResult result = AirDataConfig.CheckFileResult.NO_DATA;
        FileReader reader = null;
        try {
            String line = null;
            try {
                reader = FileReader.createFromFile(file);
                boolean skip = true;
                // values holds the expected numbers taken from the header. Its checksum slot stays
                // unused, because the checksum is compared as a string through expectedCheckSum.
                int[] values = new int[MIN_LENGTH];
                // The first line holds the expected values of the second line
                String expectedCheckSum = null;
                while (true) {
                    line = reader.readLine();
                    if (line == null) {
                        // A file that ends before a data line leaves the result at NO_DATA, which
                        // makes the method return false. A header-only file is one such case.
                        break;
                    }
                    String[] valuesStr = line.split(",");
                    // Unlike load, a short line ends the check. This applies to a short header
                    // too.
                    if (valuesStr.length < MIN_LENGTH) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                        result = AirDataConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if (skip) {
                        skip = false;
                        // The header's name column goes through parseInt, so it must be plain
                        // decimal, unlike the decoded columns. It gives the expected name length,
                        // for example 6 for "fw.bin".
                        values[INDEX_FILE_NAME] = Integer.parseInt(valuesStr[INDEX_FILE_NAME]);
                        expectedCheckSum = valuesStr[INDEX_CHECK_SUM];
                        values[INDEX_DATA_LENGTH] = Integer.decode(valuesStr[INDEX_DATA_LENGTH]);
                        values[INDEX_ACCEPTOR_1] = Integer.decode(valuesStr[INDEX_ACCEPTOR_1]);
                        values[INDEX_ACCEPTOR_2] = Integer.decode(valuesStr[INDEX_ACCEPTOR_2]);
                        values[INDEX_ENABLE] = Integer.decode(valuesStr[INDEX_ENABLE]);
                    } else {
                        String fileName = valuesStr[INDEX_FILE_NAME];
                        String checkSum = valuesStr[INDEX_CHECK_SUM];
                        int dataLength = Integer.decode(valuesStr[INDEX_DATA_LENGTH]);
                        int acceptor1 = Integer.decode(valuesStr[INDEX_ACCEPTOR_1]);
                        int acceptor2 = Integer.decode(valuesStr[INDEX_ACCEPTOR_2]);
                        int enable = Integer.decode(valuesStr[INDEX_ENABLE]);
                        // The non-short-circuit & evaluates every comparison, and all of them must
                        // hold. For example, header "6,ABCD,0x400,1,2,1" and line
                        // "fw.bin,ABCD,1024,1,2,1" give SUCCESS, because 0x400 decodes to 1024.
                        if ((values[INDEX_FILE_NAME] == fileName.length()) ///////< File name length
                                ////////////<Check sum>//////////////////////////
                                & ((expectedCheckSum != null) && expectedCheckSum.equals(checkSum))
                                ///////////////<Data length>//////////////////////////
                                & (values[INDEX_DATA_LENGTH] == dataLength)
                                /////////////<Acceptor1 >///////////////////////////
                                & (values[INDEX_ACCEPTOR_1] == acceptor1)
                                /////////////<Acceptor2 >///////////////////////////
                                & (values[INDEX_ACCEPTOR_2] == acceptor2)
                                /////////////<Enable >///////////////////////////
                                & (values[INDEX_ENABLE] == enable)) {
                            result = AirDataConfig.CheckFileResult.SUCCESS;
                        } else {
                            // Any mismatch gives SIZE_CHECK_ERR. Only the first data line is ever
                            // examined.
                            result = AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
                        }
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                // A bad number in either the header or the data line gives FORMAT_ERR. line still
                // holds the offending text for the log.
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                result = AirDataConfig.CheckFileResult.FORMAT_ERR;
            } catch (IOException e) {
                // An IOException leaves the result as it was, which at that point is NO_DATA, so
                // the method returns false.
                Log.w(Log.Tag.OTHER, "catch:", e);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        boolean ret;
        // Only SUCCESS maps to true. NO_DATA, FORMAT_ERR and SIZE_CHECK_ERR all return false.
        if (result == AirDataConfig.CheckFileResult.SUCCESS) {
            ret = true;
        } else {
            ret = false;
        }
        Log.d(Log.Tag.OTHER, "StmWatchSoftSetting#checkFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + file.getName() + ", result=" + result);
        return ret;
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
