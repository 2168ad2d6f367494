package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValuesOnSingleValue;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Listener class to implement requestWriteWfs() of DstWatchStateValuesOnSingleValue.
 */
class DstWatchStateValuesOnSingleValueListener extends RemoteWatchFeatureServiceListenerBase
{
	/**
	 * Values to be written.
	 */
	final DstWatchStateValuesOnSingleValue singleValue;
	
	/**
	 * Service access object.
	 */
	final RemoteCasioWatchFeaturesService service;
	
	/**
	 * For referencing.
	 */
	final ConnectWatchClient connectWatchClient;
	
	/**
	 * Listener which is called on success/failure result.
	 */
	final IOnWriteDstWatchStateValuesListener listener;
	
	/**
	 * HT's setting of before writing.
	 */
	private byte[] mReadDstSettingFirst = null;
	
	/**
	 * HT's city name of before writing.
	 */
	private byte[] mReadCityNameHT = null;
	
	/**
	 * Position of DST setting information to be written.
	 */
	private int mWriteDstSettingIndex = 0;
	
	/**
	 * Position of location and radio information to be written.
	 */
	private int mWriteLocationAndRadioInformationIndex = 0;
	
	/**
	 * Position of city name to be written.
	 */
	private int mWriteCityNameIndex = 0;
	
	/**
	 * Constructor.
	 * @param aSingleValue Values to be written.
	 * @param aService Service access object.
	 * @param aConnectWatchClient For referencing.
	 * @param aListener Listener which is called on success/failure result.
	 */
	public DstWatchStateValuesOnSingleValueListener(
		DstWatchStateValuesOnSingleValue aSingleValue,
		RemoteCasioWatchFeaturesService aService,
		ConnectWatchClient aConnectWatchClient,
		IOnWriteDstWatchStateValuesListener aListener)
	{
		// Each instance serves one request: the read markers and write indexes are never reset
		// here, and finish() detaches the instance from the service.
		super();
		singleValue = aSingleValue;
		service = aService;
		connectWatchClient = aConnectWatchClient;
		listener = aListener;
	}
	
	/**
	 * Called when the current process is finished.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 */
	private void finish(int aStatus)
	{
		// All steps end here, on the first failed GATT status or after the last enabled step.
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			Log.w(Tag.BLUETOOTH, "failed to requestWriteWfs()");
		}
		
		//Removes itself
		service.removeListener(this);
		
		// Detaching comes before the result is reported. The cache and the stored HT DST switch
		// change only on success.
		if (aStatus == BluetoothGatt.GATT_SUCCESS)
		{
			//Sets all remote value to cache
			connectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
			
			//Remember HT DST switch
			connectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(singleValue.isDstStateHTDstOn());
		}
		
		// The caller hears the status in every case, after the cache update.
		listener.onWriteDstWatchStateValues(aStatus);
	}
	
	/**
	 * Called when a result of readCasioCityName() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 * @param aValue City name.
	 */
	@Override
	public void onReadCityName(int aStatus, byte[] aValue)
	{
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		// A null HT name marks the first of the two reads; the read with argument 1 then lands in
		// the else branch.
		if (mReadCityNameHT == null)
		{
			//First time (for HT)
			mReadCityNameHT = Arrays.copyOf(aValue, aValue.length);
			service.readCasioCityName((byte)1);
		}
		else
		{
			//Second time (for Watch)
			byte[] cityNameWatch = Arrays.copyOf(aValue, aValue.length);
			// The read listener gets both names before any write, also in read-only mode.
			singleValue.getReadDstSettingsListener().onReadCityName(singleValue, mReadCityNameHT, cityNameWatch);
			if (singleValue.getSettings().mForRead)
			{
				//Read only
				finish(aStatus);
				return;
			}
			//Continues writing
			mWriteCityNameIndex = 0;
			// With no city names to write, the request ends here as a success.
			if (singleValue.getCityNameValueList().isEmpty())
			{
				finish(aStatus);
				return;
			}
			// Writing starts at the first entry; onWriteCityName steps mWriteCityNameIndex through
			// the rest.
			service.writeCasioCityName(singleValue.getCityNameValueList().get(0));
		}
	}
	
	/**
	 * Called when a result of readCasioDstSetting() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 * @param aValue Value of characteristic.
	 */
	@Override
	public void onReadDstSetting(int aStatus, byte[] aValue)
	{
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		// Same two-read pattern as the city name; this read is started by onWriteDstWatchState,
		// after the DST watch state is written.
		if (mReadDstSettingFirst == null)
		{
			//First time (for HT)
			mReadDstSettingFirst = Arrays.copyOf(aValue, aValue.length);
			service.readCasioDstSetting();
		}
		else
		{
			//Second time (for Watch)
			byte[] readDstSettingSecond = Arrays.copyOf(aValue, aValue.length);
			// The next step is left to the read listener and the callback object, which gets this
			// instance and the status.
			singleValue.getReadDstSettingsListener().onReadDstSettings(singleValue,
					mReadDstSettingFirst, readDstSettingSecond,
					//passes a copy of the list
					new ArrayList<byte[]> (singleValue.getLocationAndRadioInformationValueList()),
					new DstWatchStateValuesOnSingleValueCallback(this, aStatus));
		}
	}
	
	/**
	 * Called when a result of readLocationAndRadioInformation() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 * @param aValue Value of characteristic.
	 */
	@Override
	public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue)
	{
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		// Both reads go into the list that onWriteDstSetting later writes back entry by entry; it
		// holds the arrays as received, not copies.
		singleValue.getLocationAndRadioInformationValueList().add(aValue);
		if (singleValue.getLocationAndRadioInformationValueList().size() < 2)
		{
			//Goes to reading the second value.
			service.readLocationAndRadioInformation((byte)1);
			return;
		}
		//(Here both values have been read)
		//Goes to writing DST watch state.
		service.writeCasioDstWatchState(singleValue.getDstWatchStateValue3());
	}
	
	/**
	 * Called when a result readCasioSettingForSensor() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 * @param aValue Value of characteristic.
	 */
	@Override
	public void onReadSettingForSensor(int aStatus, byte[] aValue)
	{
		// Sensor, user profile and tide data follow in that order, each only if its flag is set,
		// and each is written back as read. The read listener gets the very array that is then
		// written, so changes it makes are written too.
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		byte[] readValue = Arrays.copyOf(aValue, aValue.length);
		singleValue.getReadDstSettingsListener().onReadSettingForSensor(singleValue, readValue);
		//Writes same value
		service.writeCasioSettingForSensor(readValue);
	}
	
	/**
	 * Called when a result readCasioSettingForUserProfile() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 * @param aValue Value of characteristic.
	 */
	@Override
	public void onReadSettingForUserProfile(int aStatus, byte[] aValue)
	{
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		byte[] readValue = Arrays.copyOf(aValue, aValue.length);
		singleValue.getReadDstSettingsListener().onReadSettingForUserProfile(singleValue, readValue);
		//Writes same value
		service.writeCasioSettingForUserProfile(readValue);
	}
	
	/**
	 * Called when a result of readCasioTideData() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 * @param aUnit Unit of tide data.
	 * @param aValue Value of characteristic.
	 */
	@Override
	public void onReadTideData(int aStatus, byte aUnit, byte[] aValue)
	{
		// Whatever the write status, onWriteTideData ends the request.
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		byte[] readValue = Arrays.copyOf(aValue, aValue.length);
		singleValue.getReadDstSettingsListener().onReadTideData(singleValue, readValue);
		//Writes same value
		service.writeCasioTideData((byte)2, readValue);
	}
	
	/**
	 * Called when a result of writeCasioCityName() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 * @param aUnit City No. on which write was receipted.
	 */
	@Override
	public void onWriteCityName(int aStatus, byte aUnit)
	{
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		// The flag tells which phase this write belongs to: the city-name phase after the HT and
		// watch name reads, or the interleaved phase started by onWriteDstSetting.
		if (singleValue.getSettings().mReadAndWriteCityName)
		{
			//Writing city name (specific settings)
			if (++mWriteCityNameIndex < singleValue.getCityNameValueList().size())
			{
				service.writeCasioCityName(singleValue.getCityNameValueList().get(mWriteCityNameIndex));
				return;
			}
			// After the last city name the optional sensor, user profile and tide steps follow.
			if (singleValue.getSettings().mReadAndWriteSettingForSensor)
			{
				//Goes to reading sensor setting next
				service.readCasioSettingForSensor();
			}
			else
			{
				//Finish
				finish(aStatus);
			}
			return;
		}
		//Writing city name after DST setting
		//Goes to next DST setting writing
		if (++mWriteDstSettingIndex < singleValue.getDstSettingValueList().size())
		{
			service.writeCasioDstSetting(singleValue.getDstSettingValueList().get(mWriteDstSettingIndex));
			return;
		}
		//End
		finish(aStatus);
	}

	/**
	 * Called when a result of writeCasioDstSetting() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 */
	@Override
	public void onWriteDstSetting(int aStatus)
	{
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		// With lists of equal length, each DST setting is followed by the city name at the same
		// index, and onWriteCityName advances to the next setting. With two of each: setting 0,
		// name 0, setting 1, name 1, then finish; location and radio information is not written
		// then.
		if (singleValue.getDstSettingValueList().size() == singleValue.getCityNameValueList().size())
		{
			//Goes to writing city name
			service.writeCasioCityName(singleValue.getCityNameValueList().get(mWriteDstSettingIndex));
			return;
		}
		if (++mWriteDstSettingIndex < singleValue.getDstSettingValueList().size())
		{
			service.writeCasioDstSetting(singleValue.getDstSettingValueList().get(mWriteDstSettingIndex));
			return;
		}
		if (!singleValue.getLocationAndRadioInformationValueList().isEmpty())
		{
			//Goes to writing value at the first position
			mWriteLocationAndRadioInformationIndex = 0;
			byte[] value = singleValue.getLocationAndRadioInformationValueList().get(
					mWriteLocationAndRadioInformationIndex);
			// A null entry stops the request with status 6, which the caller sees as a failure
			// because it is not GATT_SUCCESS.
			if (value == null)
			{
				//Missing value
				finish(6);
			}
			else
			{
				service.writeLocationAndRadioInformation(value);
			}
			return;
		}
		// Without location entries the sequence goes straight to the city name reads, or ends.
		if (singleValue.getSettings().mReadAndWriteCityName)
		{
			//Goes to reading city name
			service.readCasioCityName((byte)0);
			return;
		}
		//Finish
		finish(aStatus);
	}

	/**
	 * Called when a result of writeCasioDstWatchState() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 */
	@Override
	public void onWriteDstWatchState(int aStatus)
	{
		// Next come the two DST setting reads handled in onReadDstSetting.
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		//Goes to reading DST setting
		service.readCasioDstSetting();
	}
	
	/**
	 * Called when a result of writeLocationAndRadioInformation() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 */
	@Override
	public void onWriteLocationAndRadioInformation(int aStatus)
	{
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		if (++mWriteLocationAndRadioInformationIndex < singleValue.getLocationAndRadioInformationValueList().size())
		{
			//Goes to writing next value
			byte[] value = singleValue.getLocationAndRadioInformationValueList().get(
					mWriteLocationAndRadioInformationIndex);
			if (value == null)
			{
				//Missing value
				finish(6);
			}
			else
			{
				service.writeLocationAndRadioInformation(value);
			}
			return;
		}
		//Each field writing is finished.
		//Goes to writing city name
		if (singleValue.getSettings().mReadAndWriteCityName)
		{
			//Goes to reading city name
			service.readCasioCityName((byte)0);
			return;
		}
		//Finish
		finish(aStatus);
	}
	
	/**
	 * Called when a result writeCasioSettingForSensor() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 */
	@Override
	public void onWriteSettingForSensor(int aStatus)
	{
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		if (singleValue.getSettings().mReadAndWriteSettingForUserProfile)
		{
			//Goes to reading setting for user profile next
			service.readCasioSettingForUserProfile();
		}
		else
		{
			//End
			finish(aStatus);
		}
	}
	
	/**
	 * Called when a result writeCasioSettingForUserProfile() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 */
	@Override
	public void onWriteSettingForUserProfile(int aStatus)
	{
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		if (singleValue.getSettings().mReadAndWriteTideData)
		{
			//Goes to reading tide data next
			service.readCasioTideData((byte)2);
		}
		else
		{
			//End
			finish(aStatus);
		}
	}
	
	/**
	 * Called when a result of writeCasioTideData() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 * @param aUnit Unit of tide data.
	 */
	@Override
	public void onWriteTideData(int aStatus, byte aUnit)
	{
		//Finish
		finish(aStatus);
	}
}
