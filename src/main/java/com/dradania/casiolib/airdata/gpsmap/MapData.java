/*
 * Loads a named map data file into memory as a byte array and hands it out through getData. The
 * directory comes from AirDataConfig for the given priority flag and device type. The bytes are
 * read from assets when priority is set, and from local storage otherwise.
 */
package com.dradania.casiolib.airdata.gpsmap;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 世界地図データクラスです。
 */
public final class MapData  {

	private final byte[] mData;
	
	
	/**
	 * 指定された経路と、ARWatchプロトコル種別一致の場合に限り
	 * マップデータをロードし、MapDataオブジェクトとして取得します。
	 * @param context コンテキストを指定します。
	 * @param isPriority 優先種別区分を指定します。
	 * @param deviceType ARWatchのプロトコル種別を指定します。
	 * @param mapFileName マップデータファイル名を指定します。
	 * @return マップデータを読み込んだオブジェクトです。<BR>
	 * 			何らかの理由で失敗した場合はnullを返します。
	 */
	public static MapData load(Context context, boolean isPriority, 
			CasioLibUtil.DeviceType deviceType, String mapFileName) {

		File dir = AirDataConfig.GpsMapDataFiles.Map.getLocalDir(
				context, isPriority, deviceType);

        File file = new File(dir, mapFileName) ;

        try {
        	
            byte[] data;
            // The priority flag picks both the directory and the source, so the path built above
            // is used as an asset path when it is true.
            if ( isPriority ) {
            	data = FileReader.readAllDataFromAssets(context, file.getPath()) ;
            } else {
            	data = FileReader.readAllDataFromFile(file) ;
            }
            
            if ( data != null ) {
            	return new MapData(data) ;
            }
            
        } catch (IOException e) {
    		Log.w(Log.Tag.OTHER, "catch:", e);
        }
        
        // Reached when the reader yields null or throws, so callers get null in both cases.
        return null ;
        
	}
	
	
	/**
	 * 世界地図データのバイト列を取得します。
	 * @return 世界地図データのバイト列
	 */
	public byte[] getData() {

		return mData ;
		
	}
	
	
	
	private MapData(byte[] data) {

		mData = data ;
		
	}
	

}
