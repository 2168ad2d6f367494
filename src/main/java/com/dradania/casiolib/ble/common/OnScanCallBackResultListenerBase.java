/*
 * Counts scan failures only while the pairing flag is on.
 */
package com.dradania.casiolib.ble.common;

import com.dradania.casiolib.util.Log;

public class OnScanCallBackResultListenerBase implements IOnScanCallBackResultListener {
	private int failedCount = 0;
	private boolean isPairing = false;
	@Override
	public int onScanCallBackFailedCounter() {
		int result = 0;
		if(isPairing) {
			failedCount++;
			result = failedCount;
			Log.d(Log.Tag.BLUETOOTH, "onScanCallBackFailedCounter() FailedCount = " + failedCount);
		}
		return result;
	}

	@Override
	public void setIsPairing(boolean isPairing) {
		// Any flag change, on or off, restarts the count at zero.
		failedCount = 0;
		this.isPairing = isPairing;
	}
}
