package com.dradania.casiolib.ble.client;

/**
 * Runnable class which starts writing DST settings for DstWatchStateValuesOnWT5City.
 */
class DstWatchStateValuesOnWT5CityRunnable implements Runnable
{
	/**
	 * Listener which holds the values to be written.
	 */
	final DstWatchStateValuesOnWT5CityListener listener;
	
	/**
	 * Constructor.
	 * @param aListener Listener which holds the values to be written.
	 */
	public DstWatchStateValuesOnWT5CityRunnable(DstWatchStateValuesOnWT5CityListener aListener)
	{
		listener = aListener;
	}
	
	/**
	 * Goes to writing all connected watches
	 */
	@Override
	public void run()
	{
		// Restarting at 0 lets the listener's onWriteDstSetting step through the list from the
		// first entry.
		listener.mWriteDstSettingIndex = 0;
		listener.service.writeCasioDstSetting(
				listener.city.getDstSettingValueList().get(listener.mWriteDstSettingIndex));
	}
}
