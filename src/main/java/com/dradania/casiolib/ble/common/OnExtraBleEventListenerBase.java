/*
 * Implements every IOnExtraBleEventListener method as an empty body, so subclasses override only
 * the events they handle.
 */
package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;

import java.util.Calendar;
import java.util.List;

/**
 * It is not abstract, so it can also be created directly as a listener that ignores every event.
 */
public class OnExtraBleEventListenerBase implements IOnExtraBleEventListener {
	/**
	 * Each override returns at once and neither stores nor forwards its arguments.
	 */
	@Override
	public void onAppTimeZoneChanged(ChangeTimeZoneType type, CityInfo command) {

	}

	@Override
	public void onNotificationChanged() {

	}

	@Override
	public void onLiveCheckRequest() {

	}

	@Override
	public void onGtsUpdated(boolean isAmbiguous) {

	}

	@Override
	public void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> loadedLogs, int deviceCreateType, boolean isAmbiguous) {

	}

	@Override
	public void onFixedKindsOfConnection(BluetoothDevice device, Calendar calendar, int kindsOfConnection, boolean isAmbiguous) {

	}

	@Override
	public void onSetLiveCheckResult(boolean result) {

	}

	@Override
	public void onRewriteStepCountDataRequest() {

	}

	@Override
	public void onSynchronousBuzzerStateChanged(BluetoothDevice foundDevice, boolean isSyncBuzzerAnnounced, byte isBuzzerAnnounced) {

	}

	@Override
	public void onSetRewriteStepCountData(long pairingKey, List<Integer> indexList) {

	}

	@Override
	public void onScheduleTimerScheduleUpdated(BluetoothDevice foundDevice, boolean isTemporary) {

	}
}
