package com.dradania.casiolib.ble.common;

import com.dradania.casiolib.ble.client.ConnectWatchClient;

/**
 * 接続ごとに作られるサーバーのインターフェース
 */
public interface ICasioLibServer {
    /**
     * 接続が終わった時に呼ばれ、リソースを解放します
     */
    void close();

    /**
     * 接続時の設定処理が終わった時に呼ばれます
     *
     * @param connectType       接続の種類
     * @param kindsOfConnection ウォッチから通知された接続の種類
     */
    void onFinishedConfiguration(ConnectWatchClient.ConnectType connectType, int kindsOfConnection);
}
