package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValuesOnWT2City;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;

/**
 * Listener class to implement requestWriteWfs() of DstWatchStateValuesOnWT2City.
 */
class DstWatchStateValuesOnWT2CityListener extends RemoteWatchFeatureServiceListenerBase
{
	/**
	 * Values to be written.
	 */
	final DstWatchStateValuesOnWT2City city;
	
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
	 * Position of DST state to be written.
	 */
	private int mWriteDstWatchStateIndex = 0;
	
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
	 * @param aCity Values to be written.
	 * @param aService Service access object.
	 * @param aConnectWatchClient For referencing.
	 * @param aListener Listener which is called on success/failure result.
	 */
	public DstWatchStateValuesOnWT2CityListener(DstWatchStateValuesOnWT2City aCity,
		RemoteCasioWatchFeaturesService aService, ConnectWatchClient aConnectWatchClient,
		IOnWriteDstWatchStateValuesListener aListener)
	{
		// Read results are appended to the lists held by city and never cleared here, so each
		// instance serves one request.
		super();
		city = aCity;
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
		// Same ending as the single-value listener: detach, update the cache and HT DST switch
		// only on success, then report the status.
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			Log.w(Tag.BLUETOOTH, "failed to requestWriteWfs()");
		}
		
		//Removes itself
		service.removeListener(this);
		
		if (aStatus == BluetoothGatt.GATT_SUCCESS)
		{
			//Sets all remote value to cache
			connectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
			
			//Remember HT DST switch
			connectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(city.isDstStateHTDstOn());
		}
		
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
		Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadCityName()"
			+ " aStatus="+aStatus);
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		// Six names are read. The next number comes from the first byte of the value just read:
		// below 6 adds 6, otherwise subtracts 5. If that byte is the number read, starting from 0
		// gives 0, 6, 1, 7, 2, 8. Each value needs at least one byte.
		city.getCityNameValueList().add(aValue);
		if (city.getCityNameValueList().size() < 6)
		{
			//次のCityNameを読み込む(6件まで)
			byte no = aValue[0];
			if (no < 6)
			{
				no += 6;
			}
			else
			{
				no -= 5;
			}
			service.readCasioCityName(no);
			return;
		}
		//CityName取得完了
		city.getReadDstSettingsListener().onReadCityName(city,
				new ArrayList<byte[]>(city.getCityNameValueList()));
		//CityNameの書き込み
		mWriteCityNameIndex = 0;
		// The names go back in the order they were read.
		service.writeCasioCityName(city.getCityNameValueList().get(mWriteCityNameIndex));
	}

	/**
	 * Called when a result of readCasioDstSetting() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 * @param aValue Value of characteristic.
	 */
	@Override
	public void onReadDstSetting(int aStatus, byte[] aValue)
	{
		final String TAG2 = "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadDstSetting()";
		Log.d(Tag.BLUETOOTH, TAG2 + " aStatus="+aStatus
			+ ", aValue="+ CasioLibUtil.toHexString(aValue));
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		city.getDstSettingValueList().add(aValue);
		// getNextWatchNo gets the number of settings read so far; a negative result means every
		// watch has been read.
		byte getNextWatchNoFromListSize = city.getNextWatchNo(city.getDstSettingValueList().size());
		Log.d(Tag.BLUETOOTH, TAG2 + " getNextWatchNoFromListSize="+getNextWatchNoFromListSize);
		if (getNextWatchNoFromListSize >= 0)
		{
			//Goes to reading all connected watches
			service.readCasioDstSetting();
			return;
		}
		//Goes to writing all connected watches
		city.getReadDstSettingsListener().onReadDstSettings(city,
				new ArrayList<byte[]>(city.getDstSettingValueList()),
				new Runnable()
				{
					@Override
					public void run()
					{
						// Runs only when the read listener calls the Runnable; until then no DST
						// setting is written.
						mWriteDstSettingIndex = 0;
						service.writeCasioDstSetting(city.getDstSettingValueList().get(mWriteDstSettingIndex));
					}
				});
	}
	
	/**
	 * Called when a result of readCasioDstWatchState() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 * @param aValue Value of characteristic.
	 */
	@Override
	public void onReadDstWatchState(int aStatus, byte[] aValue)
	{
		// Step order: two DST watch state reads, a location and radio read per watch, watch state
		// writes, DST setting reads, DST setting writes once the Runnable runs, location and radio
		// writes, then, if enabled, six city name reads and writes.
		Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadDstWatchState()"
			+ " aStatus="+aStatus);
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		city.getDstWatchStateValueList().add(aValue);
		// Exactly two watch states are read; onWriteDstWatchState writes all of them back. The
		// location reads then start at the watch number getNextWatchNo gives for the current list
		// size.
		if (city.getDstWatchStateValueList().size() < 2)
		{
			//Goes to reading the second value.
			service.readCasioDstWatchState();
			return;
		}
		//(Here both values have been read)
		//Goes to reading all connected watches
		service.readLocationAndRadioInformation(
				city.getNextWatchNo(city.getLocationAndRadioInformationValueList().size()));
	}

	/**
	 * Called when a result of readLocationAndRadioInformation() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 * @param aValue Value of characteristic.
	 */
	@Override
	public void onReadLocationAndRadioInformation(int aStatus, byte[] aValue)
	{
		Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onReadLocationAndRadioInformation()"
			+ " aStatus="+aStatus);
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		city.getLocationAndRadioInformationValueList().add(aValue);
		// Same counting as onReadDstSetting, on the location list.
		byte getNextWatchNoFromListSize = city.getNextWatchNo(city.getLocationAndRadioInformationValueList().size());
		if (getNextWatchNoFromListSize >= 0)
		{
			//Goes to reading next watch
			service.readLocationAndRadioInformation(getNextWatchNoFromListSize);
			return;
		}
		//Goes to writing all connected watches
		city.getReadDstSettingsListener().onReadDstWatchStateAndRadioInformation(city,
				new ArrayList<byte[]>(city.getDstWatchStateValueList()),
				new ArrayList<byte[]>(city.getLocationAndRadioInformationValueList()));
		// The read listener gets copies of both lists before anything is written back.
		mWriteDstWatchStateIndex = 0;
		service.writeCasioDstWatchState(city.getDstWatchStateValueList().get(mWriteDstWatchStateIndex));
	}
	
	/**
	 * Called when a result of writeCasioCityName() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 * @param aUnit City No. on which write was receipted.
	 */
	@Override
	public void onWriteCityName(int aStatus, byte aUnit)
	{
		Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteCityName()"
			+ " aStatus="+aStatus
			+ ", aUnit="+aUnit
			+ ", mWriteCityNameIndex="+mWriteCityNameIndex);
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		// No sensor, user profile or tide steps follow, unlike the single-value listener.
		if (++mWriteCityNameIndex < city.getCityNameValueList().size())
		{
			//Goes to writing next city name.
			service.writeCasioCityName(city.getCityNameValueList().get(mWriteCityNameIndex));
			return;
		}
		//Finish
		finish(aStatus);
	}
	
	/**
	 * Called when a result of writeCasioDstSetting() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 */
	@Override
	public void onWriteDstSetting(int aStatus)
	{
		Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteDstSetting()"
			+ " aStatus="+aStatus);
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		if (++mWriteDstSettingIndex < city.getDstSettingValueList().size())
		{
			//Goes to writing next DST setting.
			service.writeCasioDstSetting(city.getDstSettingValueList().get(mWriteDstSettingIndex));
			return;
		}
		//Each DST setting writing was finished.
		//Goes to writing location and radio information
		mWriteLocationAndRadioInformationIndex = 0;
		// An entry exists here, since every location read adds its value before the loop can end.
		service.writeLocationAndRadioInformation(
				city.getLocationAndRadioInformationValueList().get(mWriteLocationAndRadioInformationIndex));
	}
	
	/**
	 * Called when a result of writeCasioDstWatchState() is obtained.
	 * @param aStatus Status of nnBluetoothGattCallback.
	 */
	@Override
	public void onWriteDstWatchState(int aStatus)
	{
		Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteDstWatchState()"
			+ " aStatus="+aStatus);
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		// After the last watch state write, the DST settings of all watches are read.
		if (++mWriteDstWatchStateIndex < city.getDstWatchStateValueList().size())
		{
			//Goes to writing next DST watch state
			service.writeCasioDstWatchState(city.getDstWatchStateValueList().get(mWriteDstWatchStateIndex));
			return;
		}
		//All DST watch state writings are finished.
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
		Log.d(Tag.BLUETOOTH, "DstWatchStateValuesOnWT2City.requestWriteWfs()>onWriteLocationAndRadioInformation()"
			+ " aStatus="+aStatus);
		if (aStatus != BluetoothGatt.GATT_SUCCESS)
		{
			finish(aStatus);
			return;
		}
		if (++mWriteLocationAndRadioInformationIndex < city.getLocationAndRadioInformationValueList().size())
		{
			//Goes to writing next field
			service.writeLocationAndRadioInformation(
					city.getLocationAndRadioInformationValueList().get(mWriteLocationAndRadioInformationIndex));
			return;
		}
		//Each field writing is finished.
		//Goes to writing CityName
		if (city.getSettings().mReadAndWriteCityName)
		{
			//Goes to reading CityName
			service.readCasioCityName((byte)0);
			return;
		}
		//Finish
		finish(aStatus);
	}
}
