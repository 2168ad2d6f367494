/*
 * Carries one value reported by the watch, the LLE transfer type, as an int fixed by the
 * constructor.
 */
package com.dradania.casiolib.ble.client;

/**
 * ウォッチから受け取った設定情報
 */
public class WatchConfigurations {

    /** LLE の転送種別 (WatchDataManager.LLEType の順序値) */
    private final int mLLETransferType;

    public WatchConfigurations(int aLLETransferType) {
        mLLETransferType = aLLETransferType;
    }

    public int getLLETransferType() {
        return mLLETransferType;
    }
}
