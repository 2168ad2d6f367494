/*
 * Replaceable hook for converting a GPS location to China coordinates. The default implementation
 * returns its argument unchanged, and getInstance logs a warning whenever that default is still in
 * use. setApplicationApi swaps the implementation for the whole process.
 */
package com.dradania.casiolib.application;

import android.location.Location;

import com.dradania.casiolib.util.Log;

public abstract class CasioLibApplicationApi {


    public abstract Location convertGPSLatLngToChinaLatLng(Location latlng);


    /**
     * デフォルト　GPSの緯度経度をそのまま返す。
     */
    private static final CasioLibApplicationApi DEFAULT_API = new CasioLibApplicationApi() {
        @Override public Location convertGPSLatLngToChinaLatLng( Location latlng ) {
            return latlng;
        }
    };

    /**
     * Volatile so that an implementation set on one thread is seen by getInstance on other
     * threads.
     */
    private static volatile CasioLibApplicationApi sInstance = DEFAULT_API;


    /**
     *
     * @return 静的API
     */
    public static CasioLibApplicationApi getInstance() {
        if ( sInstance == DEFAULT_API ) {
            Log.w( Log.Tag.OTHER, "CasioLibApplicationApi using default api." );
        }
        return sInstance;
    }

    /**
     * Passing null stores null, after which getInstance returns null without a warning.
     */
    public static void setApplicationApi( CasioLibApplicationApi api ) {
        sInstance = api;
    }


}
