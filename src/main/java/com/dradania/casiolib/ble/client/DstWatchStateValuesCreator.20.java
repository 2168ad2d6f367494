package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.client.RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DSTウォッチの機能に関するアトリビュートを読み書きするときに必要となるZRクラスです
 * 
 */
public class DstWatchStateValuesCreator {

	public interface IOnWriteDstWatchStateValuesListener {
		void onWriteDstWatchStateValues(int aStatus);
	}
	
	// ★ 抽象ZRクラス
	
	public static abstract class DstWatchStateValues {
		/** HTウォッチ */
		protected static final int WATCH_NO_HT = 0;
		/** WTウォッチ */
		protected static final int WATCH_NO_WT = 1;
		
		/**
		 * HTウォッチのDST状態を参照します。<br>
		 * 
		 * @return trueを返却した場合、HTウォッチのDST状態は「オート」です。<br>
		 */
		public abstract boolean isDstStateHTAuto();
		
		/**
		 * HTのDST状態を参照します。<br>
		 * 
		 * @return trueを返却した場合、HTウォッチのDST状態は「DST中」です。<br>
		 * falseを返却した場合、HTウォッチのDST状態は「DST中」以外です。<br>
		 */
		public abstract boolean isDstStateHTDstOn();
		
		/**
		 * DST状態値をウォッチ機能サービスに書き込みます。<br>
		 * 
		 * @param aConnectWatchClient
		 */
		public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);
		
	}
	
	// ★ 抽象ZRクラスを継承して、WT2 から City Multiple を扱うZRクラス
	
	/**
	 * WT2 アプリの City Multiple を扱うZRクラスです。<br>
	 * <br>
	 * ♦ ウォッチの状態値やDST設定値を扱うZRクラスです。<br>
	 * 
	 */
	public static final class DstWatchStateValuesOnWt2CityMultiple extends DstWatchStateValues {
		
		/**
		 * The private constructor means only code inside DstWatchStateValuesCreator can subclass
		 * this.
		 */
		public static abstract class RemoteWatchFeatureServiceListenerInner extends RemoteWatchFeatureServiceListenerBase {
			private RemoteWatchFeatureServiceListenerInner() {
			}
			
			public abstract void nextStepIfNeeded();
		}
		
		// ★ 変数
		
		private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<>();
		private final List<byte[]> mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
		private final List<byte[]> mDstSettingValueList = new CopyOnWriteArrayList<>();
		private final List<byte[]> mCityNameValueList = new CopyOnWriteArrayList<>();
		
		private final DstWatchStateSettings mSettings;
		
		private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple> mReadDstSettingsListener;
		
		// ★ コンストラクタ
		
		/**
		 * リーダーからDST状態値と位置・電波情報値を取り込みます。<br>
		 * 
		 * @param aReader
		 * @param aSettings
		 * @param aReadDstSettingsListener
		 */
		private DstWatchStateValuesOnWt2CityMultiple(DstWatchStateValuesReaderOnWT2City aReader, DstWatchStateSettings aSettings, OnReadDstSettingsListenerBase<DstWatchStateValuesOnWt2CityMultiple> aReadDstSettingsListener) {
			mSettings = aSettings;
			mReadDstSettingsListener = aReadDstSettingsListener;
			
			// The reader's arrays are added by reference, in the reader's order. Index 0 and 1 are
			// read later by the DST queries.
			for (byte[] value : (List<byte[]>) DstWatchStateValuesReaderOnWT2City.getDstWatchStateValueList(aReader)) {
				addDstWatchStateValue(value);
			}
			for (byte[] value : (List<byte[]>) DstWatchStateValuesReaderOnWT2City.getLocationAndRadioInformationValueList(aReader)) {
				addLocationAndRadioInformationValue(value);
			}
		}
		
		// ★
		
		private void addCityNameValue(byte[] aValue) {
			mCityNameValueList.add(aValue);
		}
		
		private void addDstSettingValue(byte[] aValue) {
			mDstSettingValueList.add(aValue);
		}
		
		private void addDstWatchStateValue(byte[] aValue) {
			mDstWatchStateValueList.add(aValue);
		}
		
		private void addLocationAndRadioInformationValue(byte[] aValue) {
			mLocationAndRadioInformationValueList.add(aValue);
		}
		
		private void clearCityNameValue() {
			mCityNameValueList.clear();
		}
		
		private void clearDstSettingValue() {
			mDstSettingValueList.clear();
		}
		
		private void clearLocationAndRadioInformationValue() {
			mLocationAndRadioInformationValueList.clear();
		}
		
		/**
		 * WT2アプリのDST状態（ウォッチ + 都市）を参照します。<br>
		 * 
		 * @return trueを返却した場合、都市のDST状態は「DST中」です。<br>
		 */
		private boolean isDstStateWT2DstOn() {
			// Uses watch-state entry 1, so the list must hold at least two values.
			return DstWatchStateValuesCreator.isDstStateDstOn2(mDstWatchStateValueList.get(1), 2);
		}
		
		/**
		 * WTウォッチのDST状態を参照します。<br>
		 * 
		 * @return trueを返却した場合、WTウォッチのDST状態は「DST中」です。<br>
		 * falseを返却した場合、WTウォッチのDST状態は「DST中」以外です。<br>
		 */
		private boolean isDstStateWTDstOn() {
			// Uses watch-state entry 0 at offset 3, while the HT queries use offset 2 of the same
			// entry.
			return DstWatchStateValuesCreator.isDstStateDstOn2(mDstWatchStateValueList.get(0), 3);
		}
		
		private void dump() {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for Multiple ---");
			for (int i = 0, n = mDstWatchStateValueList.size(); i < n; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValueList.get(i)));
			}
			for (int i = 0, n = mLocationAndRadioInformationValueList.size(); i < n; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValueList.get(i)));
			}
			for (int i = 0, n = mDstSettingValueList.size(); i < n; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
			}
			for (int i = 0, n = mCityNameValueList.size(); i < n; i++) {
				Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
			}
		}
		
		/**
		 * HTウォッチのDST状態を参照します。<br>
		 * 
		 * @return trueを返却した場合、HTウォッチのDST状態は「オート」です。<br>
		 */
		@Override
		public boolean isDstStateHTAuto() {
			// mUseAutoRep is passed through from the settings given at construction.
			return DstWatchStateValuesCreator.isDstStateAuto(mDstWatchStateValueList.get(0), 2, mSettings.mUseAutoRep);
		}
		
		/**
		 * HTウォッチのDST状態を参照します。<br>
		 * 
		 * @return trueを返却した場合、HTウォッチのDST状態は「DST中」です。<br>
		 * falseを返却した場合、HTウォッチのDST状態は「DST中」以外です。<br>
		 */
		@Override
		public boolean isDstStateHTDstOn() {
			return DstWatchStateValuesCreator.isDstStateDstOn2(mDstWatchStateValueList.get(0), 2);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("synthetic-access")
		@Override
		public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
			Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.requestWriteWfs()");
			
			final RemoteCasioWatchFeaturesService cwfs = aConnectWatchClient.getCasioWatchFeaturesService();
			// Without the features service no listener is registered, and the caller gets status 6
			// at once.
			if (cwfs == null) {
				Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
				aListener.onWriteDstWatchStateValues(6);
				return;
			}
			final RemoteCasioMultipleAllFeaturesServer cmafs = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
			cwfs.addListener(new RemoteWatchFeatureServiceListenerInner() {
				private int mWriteDstWatchStateCount = 0;
				private int mWriteDstSettingCount = 0;
				private int mWriteLocationAndRadioInformationCount = 0;
				private int mWriteCityNameCount = 0;
				private boolean mReadDstSetting = false;
				private boolean mWriteDstSetting = false;
				private boolean mReadCityName = false;
				private boolean mWriteCityName = false;
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void nextStepIfNeeded() {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple nextStepIfNeeded() forRead="+mSettings.mForRead+", count DWS="+mWriteDstWatchStateCount+", DS="+mWriteDstSettingCount+", L&RI="+mWriteLocationAndRadioInformationCount+", CN="+mWriteCityNameCount);
					// Every step waits until each watch-state value has been acknowledged;
					// callbacks that arrive earlier fall through and send nothing. After that the
					// order is: read DST settings, write DST settings with location info, read
					// city names, write city names, then finish.
					if (mWriteDstWatchStateCount >= mDstWatchStateValueList.size()) { // ① 状態値の書き込みが完了した後に
						{
							if (!mReadDstSetting) { // ② DST設定値の読み込み前に
								MultipleRequestParameter multipleRequestParamter = new MultipleRequestParameter()
																	.add((byte)30)
																	.add((byte)30)
																	.add((byte)30);
								// The flag is set before the request goes out, so a nested call
								// from a callback does not send the same read twice.
								mReadDstSetting = true;
								cmafs.readRequest(multipleRequestParamter);
								return;
							}
							// Until all three DST setting replies are stored, each call returns
							// without sending anything.
							if (mDstSettingValueList.size() >= 3) {
								if (!mWriteDstSetting) { // ③ DST設定値の書き込み
									byte[] dstSetting0 = mDstSettingValueList.get(0);
									byte[] dstSetting1 = mDstSettingValueList.get(1);
									byte[] dstSetting2 = mDstSettingValueList.get(2);
									// Needs at least three location-and-radio entries from the
									// reader, or these gets throw IndexOutOfBoundsException.
									byte[] LaR0 = mLocationAndRadioInformationValueList.get(0);
									byte[] LaR1 = mLocationAndRadioInformationValueList.get(1);
									byte[] LaR2 = mLocationAndRadioInformationValueList.get(2);
									// One batched write: three entries under tag 30, then three
									// under tag 36. Each setting slot is paired by index with its
									// location entry.
									MultipleRequestParameter multipleRequestParamter = new MultipleRequestParameter()
																		.add((byte)30, dstSetting0)
																		.add((byte)30, dstSetting1)
																		.add((byte)30, dstSetting2)
																		.add((byte)36, LaR0)
																		.add((byte)36, LaR1)
																		.add((byte)36, LaR2);
									mWriteDstSetting = true;
									cmafs.writeRequest(multipleRequestParamter);
									return;
								}
								// Either counter reaching the size of its list is enough to move
								// on to the city-name read.
								if ((mWriteDstSettingCount >= mDstSettingValueList.size()) || (mWriteLocationAndRadioInformationCount >= mLocationAndRadioInformationValueList.size())) {
									if (!mReadCityName) {
										// Six reads under tag 31, each with a one-byte argument.
										// Replies are appended in callback order, and the write
										// below sends entries 0 to 5 back in that order.
										MultipleRequestParameter multipleRequestParamter = new MultipleRequestParameter()
																		.add((byte)31, (byte)0)
																		.add((byte)31, (byte)0x06)
																		.add((byte)31, (byte)0x01)
																		.add((byte)31, (byte)0x07)
																		.add((byte)31, (byte)0x02)
																		.add((byte)31, (byte)0x08);
										mReadCityName = true;
										cmafs.readRequest(multipleRequestParamter);
										return;
									}
									if (mCityNameValueList.size() >= 6) {
										if (!mWriteCityName) { // ④ 都市名の書き込み のみ、実行を促す
											byte[] cityNameValue0 = mCityNameValueList.get(0);
											byte[] cityNameValue1 = mCityNameValueList.get(1);
											byte[] cityNameValue2 = mCityNameValueList.get(2);
											byte[] cityNameValue3 = mCityNameValueList.get(3);
											byte[] cityNameValue4 = mCityNameValueList.get(4);
											byte[] cityNameValue5 = mCityNameValueList.get(5);
											MultipleRequestParameter multipleRequestParamter = new MultipleRequestParameter()
																				.add((byte)31, cityNameValue0)
																				.add((byte)31, cityNameValue1)
																				.add((byte)31, cityNameValue2)
																				.add((byte)31, cityNameValue3)
																				.add((byte)31, cityNameValue4)
																				.add((byte)31, cityNameValue5);
											mWriteCityName = true;
											cmafs.writeRequest(multipleRequestParamter);
											return;
										}
										// This is the only path that finishes with status 0.
										if (mWriteCityNameCount >= mCityNameValueList.size()) { // ⑤ 都市名の書き込みが完了した後、に
											finish(0);
											return;
										}
									}
								}
							}
						}
					}
				}
				
				// The listener is removed before the caller is notified, so later service
				// callbacks no longer drive this sequence.
				private void finish(int aStatus) {
					if (aStatus != 0) {
						Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
					}
					cwfs.removeListener(this);
					if (aStatus == 0) {
						// Only on success are the cached remote values and the HT DST-on flag
						// (from watch-state entry 0) stored for the connecting watch.
						aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo(); // 全情報を保持する
						aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(isDstStateHTDstOn());
					}
					aListener.onWriteDstWatchStateValues(aStatus);
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void onReadCityName(int aStatus, byte[] aCityName) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onReadCityName() aStatus="+aStatus);
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					addCityName(DstWatchStateValuesOnWt2CityMultiple.this, aCityName);
					// The reader listener is called once, when the sixth name arrives, and gets a
					// new ArrayList rather than the stored list.
					if (getCityNameValueList(DstWatchStateValuesOnWt2CityMultiple.this).size() == 6) {
						getReadDstSettingsListener(DstWatchStateValuesOnWt2CityMultiple.this).onReadCityName(DstWatchStateValuesOnWt2CityMultiple.this, new ArrayList<byte[]>(getCityNameValueList(DstWatchStateValuesOnWt2CityMultiple.this)));
					}
					nextStepIfNeeded();
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void onReadDstSetting(int aStatus, byte[] aDstSetting) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onReadDstSetting() aStatus="+aStatus);
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					addDstSetting(DstWatchStateValuesOnWt2CityMultiple.this, aDstSetting);
					if (getDstSettingValueList(DstWatchStateValuesOnWt2CityMultiple.this).size() == 3) {
						// On the third setting the listener also gets a Runnable that resumes the
						// sequence. The public static add and reset helpers below let it replace
						// stored values before it runs that Runnable.
						getReadDstSettingsListener(DstWatchStateValuesOnWt2CityMultiple.this).onReadDstSettings(DstWatchStateValuesOnWt2CityMultiple.this, new ArrayList<byte[]>(getDstSettingValueList(DstWatchStateValuesOnWt2CityMultiple.this)), new Runnable() {
							@Override
							public void run() {
								nextStepIfNeeded();
							}
						});
					}
					else {
						nextStepIfNeeded();
					}
					nextStepIfNeeded();
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void onWriteCityName(int aStatus, byte aIndex) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteCityName() aStatus="+aStatus);
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					mWriteCityNameCount++;
					nextStepIfNeeded();
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void onWriteDstSetting(int aStatus) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteDstSetting() aStatus="+aStatus);
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					mWriteDstSettingCount++;
					nextStepIfNeeded();
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void onWriteDstWatchState(int aStatus) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteDstWatchState() aStatus="+aStatus);
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					// The pre-increment means the listener is called exactly when the last
					// watch-state value is acknowledged. It gets a copy of the location-and-radio
					// list and a Runnable to resume with.
					if (++mWriteDstWatchStateCount == mDstWatchStateValueList.size()) {
						getReadDstSettingsListener(DstWatchStateValuesOnWt2CityMultiple.this).onWriteDstWatchStates(DstWatchStateValuesOnWt2CityMultiple.this, new ArrayList<byte[]>(getLocationAndRadioInformationValueList(DstWatchStateValuesOnWt2CityMultiple.this)), new Runnable() {
							@Override
							public void run() {
								nextStepIfNeeded();
							}
						});
					}
					else {
						nextStepIfNeeded();
					}
				}
				
				@SuppressWarnings("synthetic-access")
				@Override
				public void onWriteLocationAndRadioInformation(int aStatus) {
					Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnWt2CityMultiple.RemoteWatchFeatureServiceListenerInner#onWriteLocationAndRadioInformation() aStatus="+aStatus);
					if (aStatus != 0) {
						finish(aStatus);
						return;
					}
					mWriteLocationAndRadioInformationCount++;
					nextStepIfNeeded();
				}
				
			});
			
			// パラメータを作成して、データを送信する
			
			MultipleRequestParameter multipleRequestParamter = new MultipleRequestParameter();
			// This single write under tag 29 starts the sequence. Each acknowledgement comes back
			// through onWriteDstWatchState.
			for (byte[] dwsv : mDstWatchStateValueList) {
				multipleRequestParamter.add((byte)29, dwsv);
			}
			cmafs.writeRequest(multipleRequestParamter);
		}
		
		/**
		 * These static accessors return the live lists, not copies.
		 */
		public static List getCityNameValueList(DstWatchStateValuesOnWt2CityMultiple aThis) {
			return aThis.mCityNameValueList;
		}
		
		public static List getDstSettingValueList(DstWatchStateValuesOnWt2CityMultiple aThis) {
			return aThis.mDstSettingValueList;
		}
		
		public static List getDstWatchStateValue2(DstWatchStateValuesOnWt2CityMultiple aThis) {
			return aThis.mDstWatchStateValueList;
		}
		
		public static List getLocationAndRadioInformationValueList(DstWatchStateValuesOnWt2CityMultiple aThis) {
			return aThis.mLocationAndRadioInformationValueList;
		}
		
		public static OnReadDstSettingsListenerBase getReadDstSettingsListener(DstWatchStateValuesOnWt2CityMultiple aThis) {
			return aThis.mReadDstSettingsListener;
		}
		
		public static DstWatchStateSettings getSettings(DstWatchStateValuesOnWt2CityMultiple aThis) {
			return aThis.mSettings;
		}

		public static void addCityName(DstWatchStateValuesOnWt2CityMultiple aThis, byte[] aValue)
		{
			aThis.addCityNameValue(aValue);
		}

		public static void addDstSetting(DstWatchStateValuesOnWt2CityMultiple aThis, byte[] aValue)
		{
			aThis.addDstSettingValue(aValue);
		}

		public static void addLocationAndRadioInformation(DstWatchStateValuesOnWt2CityMultiple aThis, byte[] aValue)
		{
			aThis.addLocationAndRadioInformationValue(aValue);
		}
		
		public static void resetCityNameValue(DstWatchStateValuesOnWt2CityMultiple aThis)
		{
			aThis.clearCityNameValue();
		}

		public static void resetDstSettingValue(DstWatchStateValuesOnWt2CityMultiple aThis)
		{
			aThis.clearDstSettingValue();
		}

		public static void resetLocationAndRadioInformationValue(DstWatchStateValuesOnWt2CityMultiple aThis)
		{
			aThis.clearLocationAndRadioInformationValue();
		}

		public static void dumpState(DstWatchStateValuesOnWt2CityMultiple aThis)
		{
			aThis.dump();
		}
		
		public static boolean queryDstStateWT2DstOn(DstWatchStateValuesOnWt2CityMultiple aThis)
		{
			return aThis.isDstStateWT2DstOn();
		}
		
		public static boolean queryDstStateWTDstOn(DstWatchStateValuesOnWt2CityMultiple aThis)
		{
			return aThis.isDstStateWTDstOn();
		}

	}

}
