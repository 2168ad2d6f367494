package com.dradania.geographiclib;

import com.dradania.casiolib.util.Log;

import java.io.File;

/**
 * GeographicLibライブラリに実装されている、標高データファイルを用いた各種算出をラップするクラスです。
 */
public final class GeographicLib {

    // region static variable---------------------------------------------------------------------------------------------------------------------
    private static final String TAG = Log.Tag.OTHER.getTag();
    // endregion
    // region public static method----------------------------------------------------------------------------------------------------------------
    static {
        // Loading here ties the native library to class initialization, so it is in place before
        // any call to the native getGeoidHeight. A missing library fails at first use of the
        // class.
        System.loadLibrary("geographiclib");
    }

    /**
     * ファイルのパスと緯度経度から地球からの標高値を算出します。
     *
     * @param file 標高データファイル
     * @param latitude 緯度
     * @param longitude 経度
     * @return 地球からの標高値(m)。メソッドに問題があった場合や、データと緯度経度が不正の場合は0値を返却する。
     */
    public static double getGeoidHeight(File file, double latitude, double longitude) {
        // A null or absent file returns 0.0 without reaching native code, so 0.0 alone cannot tell
        // a failure from a real height of zero.
        if (file == null || !file.exists()) return 0.0;

        String name = file.getName();
        // Cuts the name at the first dot, e.g. "geoid.tar.pgm" becomes "geoid". A name with no
        // dot, or one starting with a dot (index 0), is passed on unchanged.
        int index = name.indexOf(".");
        if (index > 0) {
            name = name.substring(0, index);
        }
        return getGeoidHeight(name, file.getParent(), latitude, longitude);
    }
    // endregion
    // region private methods--------------------------------------------------------------------------------------------------------------------
    private GeographicLib() {
    }
    // endregion
    // region native methods---------------------------------------------------------------------------------------------------------------------
    /**
     * nativeメソッド。標高データファイルから地球からの標高値を算出します。
     *
     * @param name 測地線ファイル名
     * @param directory 測地線ファイルが置かれたディレクトリのパス
     * @param latitude 緯度
     * @param longitude 経度
     * @return 緯度経度に対する標高値。0value可能性あり。
     */
    private static native double getGeoidHeight(String name, String directory, double latitude, double longitude);
    // endregion
}
