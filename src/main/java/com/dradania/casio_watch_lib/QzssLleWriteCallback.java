/*
 * Second link of the LLE write chain: takes the QZSS write result and, only on success, starts the
 * Galileo write, passing itself as the back-link.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.ble.client.WatchDataWriter;
import com.dradania.casiolib.util.Log;

/**
 * QZSS LLEデータ書き込み完了時のコールバック。成功時はGalileoのデータを書き込む
 */
class QzssLleWriteCallback implements WatchDataWriter.IWriteCallback {
  
  /**
   * Gives later steps access to the service and watch client stored on the GPS step.
   */
  final GpsLleWriteCallback gpsCallback;

  /**
   * コンストラクタ
   */
  public QzssLleWriteCallback(GpsLleWriteCallback gpsCallback) {
    this.gpsCallback = gpsCallback;
  }

  /**
   * 終了通知
   */
  @Override
  public void onFinish(boolean result) {

    Log.d(Log.Tag.OTHER, "WatchDataWriter(QZSS LLE) onFinish. succeed=" + result);

    // A failed write stops the chain before Galileo.
    if(!result) {
      return;
    }

    // Galileoのデータ書き込み
    new WatchDataWriter(
      gpsCallback.watchDataManager.mService,
      gpsCallback.connectWatchClient,
      new GalileoLleWriteCallback(this)).writeGALILEOLLEData();
  }

}
