package com.dradania.casiolib.ble.common;

/**
 * 処理の完了を受け取るリスナー
 */
public interface IOnFinishListener {
    /**
     * @param aSucceeded true 以外は失敗
     */
    void onFinish(boolean aSucceeded);
}
