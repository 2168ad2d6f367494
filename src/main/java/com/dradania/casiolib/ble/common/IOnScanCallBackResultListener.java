/*
 * Scan-failure counter that a pairing flag switches on and off.
 */
package com.dradania.casiolib.ble.common;

/**
 * BLE のScan 失敗を数えるためのインターフェース.
 */
public interface IOnScanCallBackResultListener {
	int onScanCallBackFailedCounter();
	void setIsPairing(boolean isPairing);
}
