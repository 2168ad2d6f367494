/*
 * First link of the LLE write chain, which runs GPS, QZSS, Galileo, GLONASS, BeiDou. Each step
 * starts the next write from its own onFinish, and only on success. This step holds the
 * WatchDataManager and ConnectWatchClient, and every later step reaches them through its
 * back-links.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.WatchDataWriter;
import com.dradania.casiolib.util.Log;

/**
 * GPS LLEデータ書き込み完了時のコールバック。成功時はQZSSのデータを書き込む
 */
class GpsLleWriteCallback implements WatchDataWriter.IWriteCallback {
  
  final WatchDataManager watchDataManager;
  /**
   * Same client for every write in the chain; later steps never store their own copy.
   */
  final ConnectWatchClient connectWatchClient;

  /**
   * コンストラクタ
   */
  public GpsLleWriteCallback(WatchDataManager watchDataManager, ConnectWatchClient connectWatchClient) {
    this.watchDataManager = watchDataManager;
    this.connectWatchClient = connectWatchClient;
  }

  /**
   * 終了通知
   */
  @Override
  public void onFinish(boolean result) {

    Log.d(Log.Tag.OTHER, "WatchDataWriter(GPS LLE) onFinish. succeed=" + result);

    // On failure no later system is written and nothing is retried.
    if(!result) {
      return;
    }

    // QZSSのデータ書き込み
    new WatchDataWriter(
      watchDataManager.mService,
      connectWatchClient,
      new QzssLleWriteCallback(this)).writeQZSSLLEData();
  }

}
