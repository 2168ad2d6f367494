/*
 * Callback interface for Bluetooth state, scan failure, advertise state, version-read and
 * connection-state events; connection changes arrive as one mutable argument object.
 */
package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;

/**
 * BLE 接続状態の変化イベントを呼び出し先に通知するためのコールバック用インターフェース
 */
public interface IOnConnectionStateChangeListener {
	/**
	 * 時計のアドバタイズ状態変化.
	 * 
	 * @param watchInfo WatchInfo 渡される情報
	 */
	void onChangedAdvertiseState(final WatchInfo watchInfo);
	
	/**
	 * Bluetooth の状態変化.
	 * 
	 * @param state Bluetooth の状態
	 */
	void onBluetoothStateChange(int state);
	
	/**
	 * BLE のScan に失敗した.
	 */
	void onScanCallBackFailed();
	
	/**
	 * AirVersion の読み込みが終了した.
	 */
	void onFinishedReadAirVersion(boolean isLoaded);
	
	/**
	 * All connection details come in one ConnectionStateChangeArgs rather than separate
	 * parameters.
	 */
	void onConnectionStateChange(IOnConnectionStateChangeListener.ConnectionStateChangeArgs args);
	
	/**
	 * Plain holder with public mutable fields whose defaults read as failure: status
	 * STATUS_NOT_OK, no device or state, connection kind -1, and every flag false.
	 */
	public static class ConnectionStateChangeArgs {
		
		public BluetoothDevice mDevice = null;
		public int mStatus = BleConstants.STATUS_NOT_OK;
		public ConnectWatchClient.ConnectionState mConnectionState = null;
		public int mWfsBlefKindsOfConnection = -1;
		public boolean mIsNewConnect = false;
		public boolean mIsDisconnectedForUpdateWatchSoft = false;
		public String mConnectedMessage = null;
		public boolean mWaitForConnection = false;
		
	}
	
}
