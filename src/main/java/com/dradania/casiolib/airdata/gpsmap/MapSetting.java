/*
 * Reads the map setting CSV, which starts with a header line, and keeps the first usable data row
 * describing one map file. That row gives its name, a checksum string, a data length, two acceptor
 * numbers and an enable flag. The public load methods open a FileReader from assets, local storage
 * or a given file, then hand it to the private parser. They close the reader in finally and return
 * null on failure. checkFile instead compares the header's expected values against the first data
 * row and reports a boolean.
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
 * 世界地図設定データクラスです。
 */
public final class MapSetting  {

	private static final int INDEX_FILE_NAME = 0;
	private static final int INDEX_CHECK_SUM = 1;
	private static final int INDEX_DATA_LENGTH = 2;
	private static final int INDEX_ACCEPTOR_1 = 3;
	private static final int INDEX_ACCEPTOR_2 = 4;
	private static final int INDEX_ENABLE = 5;
	/**
	 * The enable column is optional, so a row needs only the five columns up to acceptor 2, which
	 * equals INDEX_ENABLE's value of 5.
	 */
	private static final int MIN_LENGTH = INDEX_ENABLE;
	
	private final String mFileName;
	private final long mDataLength;
	private final String mCheckSum;
	private final int mAcceptor1;
	private final int mAcceptor2;
	private final boolean mEnable;

	
	
	public String getFileName() {

		return mFileName;
		
	}
	
	public String getCheckSum() {

		return mCheckSum;
		
	}
	
	public long getDataLength() {

		return mDataLength;
	}
	
	public int getAcceptor1() {

		return mAcceptor1;
		
	}
	
	public int getAcceptor2() {

		return mAcceptor2;
		
	}
	
	public boolean isEnable() {

		return mEnable;
		
	}
	
	/**
	 * Assets are opened when isPriority is true, with no existence check. For local storage a
	 * missing file leaves fileReader null, so null is returned without logging.
	 */
	public static MapSetting load(Context context, 
			boolean isPriority, CasioLibUtil.DeviceType deviceType) {

		File file = AirDataConfig.GpsMapDataFiles.Map.SETTING.getLocalFile(
				context, isPriority, deviceType);
        
        FileReader fileReader = null;
        try {
            
        	if ( isPriority ) {
        		fileReader = FileReader.createFromAssets(context, file.getPath()) ;
        	} else if ( file.exists() ) {
        		fileReader = FileReader.createFromFile(file) ;
        	}

        	if ( fileReader != null ) {
        		return load(fileReader) ;
        	}
        	
        } catch (IOException e) {
    		Log.w(Log.Tag.OTHER, "catch:", e);
        	
        } finally {
        	if ( fileReader != null ) {
        		fileReader.close() ;
        	}
        }

        return null;
        
	}
	
	
	public static MapSetting load(File file) {

        FileReader fileReader = null;
        try {
            
        	fileReader = FileReader.createFromFile(file) ;
        	return load(fileReader);
        	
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
	 * The first line is always skipped as a header. Each later row is tried in turn, and the first
	 * one with enough columns that decodes cleanly is returned. Short or malformed rows are logged
	 * and skipped, so null means no row qualified.
	 */
	private static MapSetting load(FileReader reader) throws IOException {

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

			final String fileName = token[INDEX_FILE_NAME];
			final String checkSum = token[INDEX_CHECK_SUM];
			final String dataLength = token[INDEX_DATA_LENGTH];
			final String acceptor1 = token[INDEX_ACCEPTOR_1];
			final String acceptor2 = token[INDEX_ACCEPTOR_2];
			// A missing enable column defaults to 0x00, which decodes to 0 and therefore to false.
			final String enable = (INDEX_ENABLE < token.length) ? token[INDEX_ENABLE] : "0x00";

			try {

				// Numeric columns go through decode, so 0x-prefixed hex and leading-zero octal are
				// accepted: "0x1F" gives 31 and "010" gives 8.
				final MapSetting data = new MapSetting(
						fileName,
						checkSum,
						Long.decode(dataLength),
						Integer.decode(acceptor1),
						Integer.decode(acceptor2),
						Integer.decode(enable) != 0);

				return data;

			} catch (NumberFormatException e) {
				Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
			}

		}
		
		return null;
		
	}

	
	private MapSetting(String fileName,
			String checkSum,
			long dataLength,
			int acceptor1,
			int acceptor2,
			boolean enable) {
		
		mFileName = fileName;
		mCheckSum = checkSum;
		mDataLength = dataLength;
		mAcceptor1 = acceptor1;
		mAcceptor2 = acceptor2;
		mEnable = enable;

	}


	/**
	 * 世界地図設定をチェックします。<BR>
	 * <BR>
	 * 以下の順番でチェックします。<BR>
	 * 1. 設定ファイルの存在チェック。<BR>
	 * 2. ヘッダ行の各値と、最初のデータ行の各値との整合チェック。<BR>
	 * 
     * @param file チェック対象となる地図設定ファイル
     * @return OK=true, NG=false
     */
	public static boolean checkFile(File file) {

		if ( !file.exists() ) {
			Log.w(Log.Tag.OTHER,
					"MapSetting#checkFile() file is not found.");
			return false;
		}

		boolean ret = false;
		
		// This code is only logged at the end, and callers see just ret. It stays NO_DATA when the
		// file is empty, holds only a header, or an IOException occurs.
		AirDataConfig.CheckFileResult result =
				AirDataConfig.CheckFileResult.NO_DATA;

		/* 地図設定が有効　ロード処理 */
        FileReader fileReader = null;
		boolean isHeader = true;
		// Holds the header's expected values, indexed by the same column constants. Slot 0 holds
		// the expected file name length, and the checksum is kept separately as a string.
		int[] value = new int[6];


		/* 地図設定情報を取得します */
		String fileName;
		String checkSum = null;
		int dataLength;
		int acceptor1;
		int acceptor2;
		int enable = 0;
		String line = null;

		try {

			fileReader = FileReader.createFromFile(file);

			while ((line = fileReader.readLine()) != null) {

				String[] token = line.split(",");

				// The header row must also have five columns, otherwise the check ends with
				// FORMAT_ERR before any comparison.
				if (token.length < MIN_LENGTH) {
					Log.w(Log.Tag.OTHER, "Unknown value:" + line);
					result =
							AirDataConfig.CheckFileResult.FORMAT_ERR;
					break;
				}

				if (isHeader) {
					isHeader = false;

					// Uses parseInt rather than decode, so the expected name length must be plain
					// decimal.
					value[INDEX_FILE_NAME] =
							Integer.parseInt(token[INDEX_FILE_NAME]);
					checkSum = token[INDEX_CHECK_SUM];
					value[INDEX_DATA_LENGTH] =
							Integer.decode(token[INDEX_DATA_LENGTH]);
					value[INDEX_ACCEPTOR_1] =
							Integer.decode(token[INDEX_ACCEPTOR_1]);
					value[INDEX_ACCEPTOR_2] =
							Integer.decode(token[INDEX_ACCEPTOR_2]);
					if (INDEX_ENABLE < token.length) {
			        	value[INDEX_ENABLE] = 
			        			Integer.decode(token[INDEX_ENABLE]);
					}
					else {
						value[INDEX_ENABLE] = 0;
					}
					continue;
				}

				fileName = token[INDEX_FILE_NAME];
				// Data length is decoded as an int here, so a value beyond the int range throws
				// NumberFormatException and the check yields FORMAT_ERR.
				dataLength = Integer.decode(token[INDEX_DATA_LENGTH]);
				acceptor1 = Integer.decode(token[INDEX_ACCEPTOR_1]);
				acceptor2 = Integer.decode(token[INDEX_ACCEPTOR_2]);
				if (INDEX_ENABLE < token.length) {
					enable = Integer.decode(token[INDEX_ENABLE]);
				}
				else {
					enable = 0;
				}
				
				// 文字列長のチェックをします。
				boolean isNameSizeOk = (value[INDEX_FILE_NAME] == fileName.length());
				// チェックサムのチェックをします。
				boolean isChecksumOk = (checkSum != null && checkSum.equals(token[INDEX_CHECK_SUM]));
				// データ長のチェックをします。
				boolean isDataLengthOk = (value[INDEX_DATA_LENGTH] == dataLength);
				// Acceptor1のチェックをします。
				boolean isAcceptor1Ok = (value[INDEX_ACCEPTOR_1] == acceptor1);
				// Acceptor2のチェックをします。
				boolean isAcceptor2Ok = (value[INDEX_ACCEPTOR_2] == acceptor2);
				// enableのチェックをします。
				boolean isEnableOk = (value[INDEX_ENABLE] == enable);

				// Example: header 8,abc,0x100,1,2 and data row map1.bin,abc,256,1,2 pass. The name
				// has 8 characters, 0x100 is 256, and both missing enable columns default to 0.
				if (isNameSizeOk & isChecksumOk & isDataLengthOk & isAcceptor1Ok & isAcceptor2Ok & isEnableOk) {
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

		} catch (IOException e) {
			Log.w(Log.Tag.OTHER, "catch:", e);
		} catch (NumberFormatException e) {
			Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
			result =
					AirDataConfig.CheckFileResult.FORMAT_ERR;
		} finally {
        	if ( fileReader != null ) {
        		fileReader.close() ;
        	}
        }

		Log.d(Log.Tag.OTHER,
				"MapSetting#checkFile() ret=" + ret);

		Log.d(Log.Tag.OTHER,
				"[VALD] " + file.getName() + ", result=" + result);
		
		return ret;

	}
	

}
