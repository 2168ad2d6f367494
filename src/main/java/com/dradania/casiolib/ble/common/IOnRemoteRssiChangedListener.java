package com.dradania.casiolib.ble.common;

/**
 * 接続中ウォッチの RSSI 履歴の更新を受け取るリスナー
 */
public interface IOnRemoteRssiChangedListener {
    /**
     * @param aRssiHistory RSSI の履歴
     */
    void onChangedRemoteRssi(int[] aRssiHistory);
}
