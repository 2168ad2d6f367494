/*
 * Exposes test settings for the location and altitude features to the method channel. Each Set
 * call writes one preference from the raw argument and replies null; each Get call reads one back
 * and replies with its value. All go through the library's preference helper, using an application
 * context captured once.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodChannel;

/**
 * 高度・位置のテスト設定に対する処理
 */
public class LocationAndHeightSet {
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static LocationAndHeightSet instance;
    GattClientService mService;
    Context mContext;

    private LocationAndHeightSet() {
        mService = Library.getInstance().mService;
        // The context is taken from Library's service at first use, so that service must already
        // exist.
        mContext = mService.getApplicationContext();
    }

    /**
     * LocationAndHeightSet を取得
     */
    public static LocationAndHeightSet getInstance() {
        if (instance == null) {
            instance = new LocationAndHeightSet();
        }
        return instance;
    }

    /**
     * メソッド呼び出しを処理
     */
    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        // Setters take the argument itself (Boolean, Double or Integer), not a map; an argument of
        // another type fails the cast.
        if (method.equals("SetLocationAndHeightUseTestPreservationLocation")) { // 位置情報（テスト）テスト位置 使用するか設定
            CasioLibPrefs.setLocationAndHeightUseTestPreservationLocation(mContext, (Boolean)arguments);
            result.success(null);
        } else if (method.equals("SetLocationAndHeightUseTestCalculatesLocation")) { // 位置情報（テスト）計算済み位置 使用するか設定
            CasioLibPrefs.setLocationAndHeightUseTestCalculatesLocation(mContext, (Boolean)arguments);
            result.success(null);
        } else if (method.equals("SetLocationAndHeightUseTestCorrectAltitude")) { // 位置情報（テスト）標高補正値 使用するか設定
            CasioLibPrefs.setLocationAndHeightUseTestCorrectAltitude(mContext, (Boolean)arguments);
            result.success(null);

        } else if (method.equals("SetLocationAndHeightTestPreservationLocationLatitude")) { // 位置情報（テスト）設定操作端末 緯度設定
            // Test latitude and longitude arrive as Double.
            CasioLibPrefs.setLocationAndHeightTestPreservationLocationLatitude(mContext, (Double)arguments);
            result.success(null);

        } else if (method.equals("SetLocationAndHeightTestPreservationLocationLongitude")) { // 位置情報（テスト）設定操作端末 経度設定
            CasioLibPrefs.setLocationAndHeightTestPreservationLocationLongitude(mContext, (Double)arguments);
            result.success(null);

        } else if (method.equals("SetLocationAndHeightTestCalculatesLocationDistance")) { // 位置情報（テスト）計算用位置 距離設定
            // Distance, azimuth and correct altitude arrive as Integer.
            CasioLibPrefs.setLocationAndHeightTestCalculatesLocationDistance(mContext, (Integer)arguments);
            result.success(null);

        } else if (method.equals("SetLocationAndHeightTestCalculatesLocationAzimuth")) { // 位置情報（テスト）計算用位置 角度設定
            CasioLibPrefs.setLocationAndHeightTestCalculatesLocationAzimuth(mContext, (Integer)arguments);
            result.success(null);

        } else if (method.equals("SetLocationAndHeightTestCorrectAltitude")) { // 位置情報（テスト）標高補正値 設定
            CasioLibPrefs.setLocationAndHeightTestCorrectAltitude(mContext, (Integer)arguments);
            result.success(null);


        } else if (method.equals("GetLocationAndHeightUseTestPreservationLocation")) { // 位置情報（テスト）テスト位置 使用するか取得
            // Getters reply with the stored values in the same types the matching setters accept.
            boolean use = CasioLibPrefs.getLocationAndHeightUseTestPreservationLocation(mContext);
            result.success(use);
        } else if (method.equals("GetLocationAndHeightUseTestCalculatesLocation")) { // 位置情報（テスト）計算済み位置 使用するか取得
            boolean use = CasioLibPrefs.getLocationAndHeightUseTestCalculatesLocation(mContext);
            result.success(use);

        } else if (method.equals("GetLocationAndHeightUseTestCorrectAltitude")) { // 位置情報（テスト）標高補正値 使用するか取得
            boolean use = CasioLibPrefs.getLocationAndHeightUseTestCorrectAltitude(mContext);
            result.success(use);

        } else if (method.equals("GetLocationAndHeightTestPreservationLocationLatitude")) { // 位置情報（テスト）設定操作端末 緯度設定取得

            double latitude = CasioLibPrefs.getLocationAndHeightTestPreservationLocationLatitude(mContext);
            result.success(latitude);

        } else if (method.equals("GetLocationAndHeightTestPreservationLocationLongitude")) { // 位置情報（テスト）設定操作端末 経度設定取得

            double longitude = CasioLibPrefs.getLocationAndHeightTestPreservationLocationLongitude(mContext);
            result.success(longitude);

        } else if (method.equals("GetLocationAndHeightTestCalculatesLocationDistance")) { // 位置情報（テスト）計算用位置 距離設定取得
            // The stored distance is cast to int before replying, so the reply is an integer like
            // the value the setter took.
            int distance = (int) CasioLibPrefs.getLocationAndHeightTestCalculatesLocationDistance(mContext);
            result.success(distance);

        } else if (method.equals("GetLocationAndHeightTestCalculatesLocationAzimuth")) { // 位置情報（テスト）計算用位置 角度設定取得

            int azimuth = CasioLibPrefs.getLocationAndHeightTestCalculatesLocationAzimuth(mContext);
            result.success(azimuth);

        } else if (method.equals("GetLocationAndHeightTestCorrectAltitude")) { // 位置情報（テスト）標高補正値 設定取得

            int altitude = CasioLibPrefs.getLocationAndHeightTestCorrectAltitude(mContext);
            result.success(altitude);
        } else {
            // Any method name not matched above is answered with notImplemented.
            result.notImplemented();
        }
    }
}
