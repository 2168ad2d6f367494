/*
 * Finds course and POI binary files in an output directory under external storage, groups them by
 * file name, and reads or deletes them. A group name is a "Course-" file name up to its last "-",
 * and the matching POI group swaps the leading "Course" for "POI". Listing, reading and deleting
 * in getCourseAndPOIFiles, getDataInfo and both delete methods run while holding DATA_LOCK;
 * getGroupList does not take it. Loading a group gives a DataInfo only when its header bytes, data
 * bytes and both lengths from its length file were all read.
 */
package com.dradania.casiolib.airdata.course;

import android.os.Environment;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** コース/POIデータファイルを扱うクラス */
public class CourseData {

    /**
     * Monitor shared by the methods below that list, read and delete; it is package-visible, so
     * other classes in this package can lock on the same object.
     */
    static final Object DATA_LOCK = new Object();
    private static final String COURSE_FILE_PREFIX = "Course-";
    private static final String POI_FILE_PREFIX = "POI-";
    private static final String HEADER_FILE_SUFFIX = "-header.bin";
    private static final String DATA_FILE_SUFFIX = "-data.bin";
    private static final String LENGTH_FILE_SUFFIX = "-length.txt";

    private CourseData() {
    }

    /**
     * Result of getDataInfo: the two lengths are parsed from the group's length file, and the two
     * arrays hold the whole header and data files; toString prints -1 for an array that was not
     * read.
     */
    public  static class DataInfo {
        public int mHeaderDataLength = 0;
        public int mDataLength = 0;
        public byte[] mHeaderData = null;
        public byte[] mData = null;

        @Override
        public String toString(){
            return "DataInfo {HeaderLen=" + mHeaderDataLength
                    + ", DataLen=" + mDataLength
                    + ", HeaderData.Len=" + (mHeaderData == null ? -1 : mHeaderData.length)
                    + ", Data.Len=" + (mData == null ? -1 : mData.length)
                    + "}";
        }
    }

    /** データファイルを保存するディレクトリを取得します。
     * @return ディレクトリ(出力ディレクトリ名が未設定ならnull) */
    public static File getDir(){
        // Callers must handle null here: with no output directory name set, every lookup below
        // returns an empty list or null, and deletes do nothing.
        final CasioLibConfig config = CasioLib.getInstance().getConfig();
        if(config.mWatchDataOutputDirName == null) {
            return null;
        }
        final File watchDataDir = new File(Environment.getExternalStorageDirectory(), "casiolib");
        return new File(watchDataDir, config.mWatchDataOutputDirName);
    }

    /** @return Course-で始まるファイル名から取得したgroup名の一覧 */
    public static List<String> getGroupList(){
        List<String> ret = new ArrayList<>();
        final File dir = getDir();
        if(dir == null || !dir.exists()){
            return ret;
        }

        final File[] files = dir.listFiles();
        if(files != null){
            for(File file : files){
                final String fileName = file.getName();
                if(!fileName.startsWith(COURSE_FILE_PREFIX)){
                    continue;  // Course-で始まらないファイルはskip
                }
                // 最後の"-"より前をgroup名とする
                final int i = fileName.lastIndexOf("-");
                // Every Course- name has a "-" at index 6 or later, so this holds for all names
                // that get here; for example "Course-A-data.bin" gives group "Course-A", and its
                // header and length files give the same group, which the contains check keeps only
                // once.
                if(i > 0) {
                    final String group = fileName.substring(0, i);
                    if(!ret.contains(group)){  // 重複チェック
                        ret.add(group);
                    }
                }
            }

            // Sorted by plain string order, so the result does not depend on the order listFiles
            // returns.
            Collections.sort(ret);
        }
        return ret;
    }

    /** 指定groupのCourse/POIファイルを全て削除します。
     * @param group group名 */
    public static void deleteAllData(final String group) {
        Log.d(Log.Tag.OTHER, "CourseData deleteAllData() group=" + group);
        synchronized (DATA_LOCK) {
            // getCourseAndPOIFiles locks DATA_LOCK again; Java monitors are re-entrant, and
            // keeping the lock across both listing and deleting stops the other locked methods
            // from seeing a half-deleted group.
            for (final File file : getCourseAndPOIFiles(group)) {
                CasioLibUtil.deleteFile(file);
            }
        }
    }

    /** データディレクトリ直下のCourse/POIファイルであれば削除します。
     * @param file 削除対象ファイル
     */
    public static void deleteData(final File file){
        Log.d(Log.Tag.OTHER, "CourseData deleteData() file=" + file);
        synchronized (DATA_LOCK){
            final File dir = getDir();
            // Only direct children of the data directory are accepted; File.equals compares path
            // strings, so the given file must use the same path form as getDir.
            if(dir == null || !dir.equals(file.getParentFile())){
                return;
            }

            if(file.getName().startsWith(COURSE_FILE_PREFIX) || file.getName().startsWith(POI_FILE_PREFIX)){
                CasioLibUtil.deleteFile(file);
            }
        }
    }

    /**
     * Returns every file of the Course group and of its POI counterpart, or an empty list when the
     * prefix is null, does not start with "Course-", or the directory is missing.
     */
    public static List<File> getCourseAndPOIFiles(final String prefix){
        List<File> ret = new ArrayList<>();
        synchronized (DATA_LOCK) {
            if (prefix == null || !prefix.startsWith(COURSE_FILE_PREFIX)) {
                return ret;
            }

            final File dir = getDir();
            if (dir == null || !dir.exists()) {
                return ret;
            }

            final File[] files = dir.listFiles();
            if (files != null) {
                // For example "Course-A" gives "POI-A".
                final String poi = getPOIFileNamePrefix(prefix);
                for (File file : files) {
                    final String name = file.getName();
                    // Matching is by group name up to the last "-", so header, data and length
                    // files of the group are all returned.
                    if (isGroupFile(name, prefix) || isGroupFile(name, poi)) {
                        ret.add(file);
                    }
                }

                // Sorted by path.
                Collections.sort(ret);
            }
        }
        return ret;
    }

    /** コースデータを取得します。
     * @return dataInfo、データが揃っていなければnull */
    public static DataInfo getCourseDataInfo(final String startWith) {
        // Only names that start with "Course-" are accepted.
        if (startWith != null && startWith.startsWith(COURSE_FILE_PREFIX)) {
            return getDataInfo(startWith);
        } else {
            return null;
        }
    }

    public static DataInfo getPOIDataInfo(final String startWith) {
        // The argument is the Course group name; the POI name is derived from it, so it is checked
        // against the Course prefix.
        if (startWith != null && startWith.startsWith(COURSE_FILE_PREFIX)) {
            return getDataInfo(getPOIFileNamePrefix(startWith));
        } else {
            return null;
        }
    }

    private static String getPOIFileNamePrefix(final String prefix) {
        // Everything after the first "-" is kept: "Course-A-B" gives "POI-A-B".
        return POI_FILE_PREFIX + prefix.substring(prefix.indexOf("-") + 1);
    }

    /** @return nameの最後の"-"より前が指定group名と一致すればtrue */
    private static boolean isGroupFile(final String name, final String group) {
        // The name must continue with "-" right after the group and contain no later "-": for
        // group "Course-A" (length 8), "Course-A-data.bin" matches since its last "-" is at 8, but
        // "Course-A-B-data.bin" does not, since its last "-" is at 10.
        return name.startsWith(group + "-") && name.lastIndexOf("-") == group.length();
    }

    private static DataInfo getDataInfo(final String startWith) {
        synchronized (DATA_LOCK) {
            final File dir = getDir();
            if(dir == null || !dir.exists()){
                return null;
            }

            final File[] files = dir.listFiles();
            if(files != null){
                // Files come in directory order; each known suffix fills one field, and group
                // files with other suffixes are ignored.
                DataInfo dataInfo = new DataInfo();
                for(File file : files) {
                    final String name = file.getName();
                    if (!isGroupFile(name, startWith)) continue;

                    try {
                        if (name.endsWith(HEADER_FILE_SUFFIX)) {
                            dataInfo.mHeaderData = FileReader.readAllDataFromFile(file);
                        } else if (name.endsWith(DATA_FILE_SUFFIX)) {
                            dataInfo.mData = FileReader.readAllDataFromFile(file);
                        } else if(name.endsWith(LENGTH_FILE_SUFFIX)){
                            FileReader fileReader = null;
                            try {
                                fileReader = FileReader.createFromFile(file);
                                String line = fileReader.readLine();
                                // This break leaves the whole loop over files, so group files not
                                // yet visited are never read; with an empty or one-line length
                                // file a length stays 0, so the method then returns null.
                                if (line == null) break;
                                // The length file holds hexadecimal lines, so "1A" gives 26.
                                dataInfo.mHeaderDataLength = Integer.parseInt(line, 16);
                                line = fileReader.readLine();
                                if (line == null) break;
                                dataInfo.mDataLength = Integer.parseInt(line, 16);
                            } finally {
                                if (fileReader != null) fileReader.close();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure on any group file, including a bad hex length, makes the
                        // whole result null rather than a partial DataInfo.
                        Log.w(Log.Tag.FILE, "catch:", e);
                        return null;
                    }
                }

                Log.d(Log.Tag.OTHER, "CourseData getCourseDataInfo() startWith=" + startWith + ", ret=" + dataInfo);
                // All four values are required; a missing file or a length of zero or less gives
                // null.
                if(dataInfo.mData == null || dataInfo.mDataLength <= 0
                        || dataInfo.mHeaderData == null || dataInfo.mHeaderDataLength <= 0){
                    return null;
                }else{
                    return dataInfo;
                }
            }else{
                return null;
            }
        }
    }
}
