/*
 * Reads the map version CSV and keeps the first valid row, together with the file name and whether
 * it came from the bundled assets. The file is a header line followed by rows of map version, time
 * zone DST table version and a display version string. The context-based load reads the local copy
 * first and falls back to the asset copy. On both paths, version values stored in CasioLibPrefs
 * can override the parsed numbers. checkFile validates a file by comparing the header's expected
 * values with the first data row.
 */
package com.dradania.casiolib.airdata.gpsmap;

import android.content.Context;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.IAirDataVersion;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * マップ情報データクラスです。
 */
public final class MapVersion implements IAirDataVersion {

	private static final int INDEX_MAP_VERSION = 0;
	private static final int INDEX_TZ_DST_TBL_VERSION = 1;
	private static final int INDEX_DISP_VERSION = 2;
	private static final int MIN_LENGTH = 3;

	private final String mFileName;
	/**
	 * True only when the data was read from assets through the fallback in load(Context,
	 * DeviceType).
	 */
	private final boolean mUsePreset;
	private final int mMapVersion;
	private final int mTzDstTblVersion;
	private final String mDispVersion;

	
	
	/**
	 * 地図情報ファイル名を取得します。
	 * @return 地図情報ファイル名
	 */
	@Override
	public String getFileName() {

		return mFileName;
		
	}

	public boolean isUsePreset() {

	    	return mUsePreset;
		
	}
	
	/**
	 * 世界地図バージョンを取得します。
	 * @return 世界地図バージョン
	 */
	public int getMapVersion() {
	
		return mMapVersion;
		
	}
	
	
	/**
	 * TZDSTバージョンを取得します。
	 * @return TZDSTバージョン
	 */
	public int getTzDstTblVersion() {

		return mTzDstTblVersion;
		
	}
	
	
	/**
	 * 世界地図表示バージョンを取得します。
	 * @return 世界地図表示バージョン
	 */
	@Override
	public String getDisplayVersion() {

		return mDispVersion;
		
	}
	

	/**
	 * マップ情報をロードします。<BR>
	 * ローカルファイルから読み込めない場合はアセットから読み込みます。
	 * @param context コンテキスト
	 * @param deviceType ARWatchのプロトコル種別
	 * @return マップ情報。失敗した場合はnull
	 */
	public static MapVersion load(Context context, CasioLibUtil.DeviceType deviceType) {
		
	    // 世界地図バージョンFakeTypeの優先処理チェック
	    int fakeMapVersion = CasioLibPrefs.getAirDataFakeVersion(context, deviceType, AirData.FakeType.MAP);

	    // タイムゾーンバージョンFakeTypeの優先処理チェック
	    int fakeTzDstTblVersion = CasioLibPrefs.getAirDataFakeVersion(context, deviceType, AirData.FakeType.TZ_DST_TBL);

        // The local copy is tried first. A missing file, an IOException or a file with no usable
        // row falls through to the asset copy below, and the local reader is closed before that
        // happens.
        File file = AirDataConfig.GpsMapDataFiles.Map.VERSION.getLocalFile(
        		context, false, deviceType) ;

        if ( file.exists() ) {
            
            FileReader fileReader = null ;
            try {
                
        		try {
        			
        			fileReader = FileReader.createFromFile(file) ;
        			
        			MapVersion data =
        					MapVersion.load(fileReader, file.getName(), false, fakeMapVersion, fakeTzDstTblVersion);
        			
        			if (data != null) {
        				return data;
        			}
        			
        		} catch (IOException e) {
            		Log.w(Log.Tag.OTHER, "catch:", e);
        		}
        		
            } finally {
            	if ( fileReader != null ) {
            		fileReader.close() ;
            	}
            }
        	
        }

        
        file = AirDataConfig.GpsMapDataFiles.Map.VERSION.getLocalFile(
        		context, true, deviceType) ;

        FileReader fileReader = null ;
        try {
            
            try {
            	
            	// Whatever the asset copy yields, including null, is the final result.
            	fileReader = FileReader.createFromAssets(
            			context, file.getPath()) ;

            	MapVersion data = 
            			MapVersion.load(fileReader, file.getName(), true, fakeMapVersion, fakeTzDstTblVersion);
            	
            	if (data == null) {
            		return null;
            	}
            	
            	return data;
            	
            } catch (IOException e) {
            	Log.d(Log.Tag.OTHER, "catch:" + e);
            	return null;
            }
     	
        } finally {
        	
            if ( fileReader != null ) {
            	fileReader.close() ;
            }
            
        }
        
	}

	
	/**
	 * Passing -1 for both override values disables them, so the file's own numbers are used and
	 * usePreset is false.
	 */
	public static MapVersion load(File file) {

        FileReader fileReader = null;
        try {
            
        	fileReader = FileReader.createFromFile(file) ;
        	return load(fileReader, file.getName(), false, -1, -1);
        	
        } catch (IOException e) {
    		Log.w(Log.Tag.OTHER, "catch:", e);
        	
        } finally {
        	if ( fileReader != null ) {
        		fileReader.close() ;
        	}
        }
        
        return null ;
        
	}
	
	/**
	 * Skips the first line as a header and returns the first row with at least three columns whose
	 * needed numbers decode. Other rows are logged and skipped, so null means none qualified.
	 */
	private static MapVersion load(FileReader reader, String fileName, boolean usePreset, int fakeMapVersion, int fakeTzDstTblVersion) throws IOException {

		
	    String line ;
		boolean isHeader = true;
		while ((line = reader.readLine()) != null) {

		    if ( isHeader ) {
			isHeader = false;
			continue;
		    }
			
		    String[] token = line.split(",") ;
			
		    if ( token.length < MIN_LENGTH ) {
			Log.w(Log.Tag.OTHER, "Unknown value:" + line);
			continue ;
		    }

		    final String mapVersion = token[INDEX_MAP_VERSION];
		    final String tzDstTblVersion = token[INDEX_TZ_DST_TBL_VERSION];
		    final String dispVersion = token[INDEX_DISP_VERSION];
					
		    try {
				
			// An override of 0 or more replaces the column. Because the conditional then skips the
			// decode, that column may be malformed without rejecting the row. Example: override 3
			// with row 0x10,5,1.02 gives map version 3 and TZ DST version 5.
			final MapVersion data = new MapVersion(
			    fileName,
			    usePreset,
			    (fakeMapVersion >= 0) ? fakeMapVersion : Integer.decode(mapVersion), // fakeMapVersion のほうが優先
			    (fakeTzDstTblVersion >= 0) ? fakeTzDstTblVersion : Integer.decode(tzDstTblVersion), // fakeTzDstTblVersionのほうが優先
			    dispVersion);
				
			return data;
				
		    } catch (NumberFormatException e) {
			Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
		    }

		}
		
		return null ;
		
	}

	
	private MapVersion(String fileName,
			boolean usePreset,
			int mapVersion,
			int tzDstTblVersion,
			String dispVersion) {
		
		this.mFileName = fileName;
		this.mUsePreset = usePreset;
		this.mMapVersion = mapVersion;
		this.mTzDstTblVersion = tzDstTblVersion;
		this.mDispVersion = dispVersion;

	}

	
	/**
	 * 世界地図をチェックします。<BR>
	 * <BR>
	 * 以下の順番でチェックします。<BR>
	 * 1. 世界地図情報ファイルの存在チェック。<BR>
	 * 2. ヘッダ行の各値と、最初のデータ行の各値との整合チェック。<BR>
	 * 
     * @param file チェック対象となる世界地図情報ファイル
     * @return OK=true, NG=false
     */
	public static boolean checkFile(File file) {
		
		if ( !file.exists() ) {
			Log.w(Log.Tag.OTHER,
					"MapVersion#checkFile() file is not found.");
			return false;
		}

		boolean ret = false;

		AirDataConfig.CheckFileResult result =
				AirDataConfig.CheckFileResult.NO_DATA;

		/* 地図情報が有効　ロード処理 */
        FileReader fileReader = null;
		String line = null;
		boolean isHeader = true;
		// Expected header values by column: the two versions, then the required length of the
		// display version string, which is parsed as plain decimal.
		int[] value = new int[3];

		/* 世界地図情報を取得します */
		int mapVersion;
		int tzDstTblVersion;
		String dispVersion;

		try {

			fileReader = FileReader.createFromFile(file);

			while ((line = fileReader.readLine()) != null) {

				String[] token = line.split(",");

				// This applies to the header row too, so a short header fails with FORMAT_ERR.
				if (token.length < MIN_LENGTH) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + line);
					result =
							AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}

				if (isHeader) {
					isHeader = false;

					value[INDEX_MAP_VERSION] =
							Integer.decode(token[INDEX_MAP_VERSION]);
					value[INDEX_TZ_DST_TBL_VERSION] =
							Integer.decode(token[INDEX_TZ_DST_TBL_VERSION]);
					value[INDEX_DISP_VERSION] =
							Integer.parseInt(token[INDEX_DISP_VERSION]);
				
					continue;
				}

				mapVersion = Integer.decode(token[INDEX_MAP_VERSION]);
				tzDstTblVersion = Integer.decode(token[INDEX_TZ_DST_TBL_VERSION]);
				dispVersion = token[INDEX_DISP_VERSION];
					
				// 世界地図バージョンのチェックをします。<BR>
				// タイムゾーンバージョンのチェックをします。<BR>
				// 表示バージョンの文字列長のチェックをします。<BR>
				boolean isMapVersionOk = (value[INDEX_MAP_VERSION] == mapVersion);
				boolean isTzDstTblVersionOk = (value[INDEX_TZ_DST_TBL_VERSION] == tzDstTblVersion);
				// Example: header 0x10,5,4 and data row 16,5,1.02 pass, since 0x10 is 16 and
				// "1.02" has 4 characters.
				boolean isDispVersionize = (value[INDEX_DISP_VERSION] == dispVersion.length());

				// Any mismatch gives SIZE_CHECK_ERR. Only ret is returned, and the result code is
				// only logged. A header-only file or an IOException returns false with NO_DATA.
				if (isMapVersionOk & isTzDstTblVersionOk & isDispVersionize) {
					ret = true;
					result =
							AirDataConfig.CheckFileResult.SUCCESS;
				}
				else {
					ret = false;
					result =
							AirDataConfig.CheckFileResult.SIZE_CHECK_ERR;
				}

				// 最初のデータ行のみチェックします。
				break;

			}

		} catch (NumberFormatException e) {
			Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
			result =
					AirDataConfig.CheckFileResult.FORMAT_ERR;
		} catch (IOException e) {
			Log.w(Log.Tag.OTHER, "catch:", e);
		} finally {
        	if ( fileReader != null ) {
        		fileReader.close() ;
        	}
        }

		Log.d(Log.Tag.OTHER,
				"MapVersion#checkFile() ret=" + ret);

		Log.d(Log.Tag.OTHER,
				"[VALD] " + file.getName() + ", result=" + result);

		return ret;

	}
	
	

}
