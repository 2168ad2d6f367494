/*
 * Fourth link of the LLE write chain: takes the GLONASS write result and, only on success, starts
 * the BeiDou write with a callback that links back to this one.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.ble.client.WatchDataWriter;
import com.dradania.casiolib.util.Log;

/**
 * GLONASS LLEデータ書き込み完了時のコールバック。成功時はBeiDouのデータを書き込む
 */
class GlonassLleWriteCallback implements WatchDataWriter.IWriteCallback {
  
  /**
   * Back-link through which the service and client are reached, via the QZSS step to the GPS step.
   */
  final GalileoLleWriteCallback galileoCallback;

  /**
   * コンストラクタ
   */
  public GlonassLleWriteCallback(GalileoLleWriteCallback galileoCallback) {
    this.galileoCallback = galileoCallback;
  }

  /**
   * 終了通知
   */
  @Override
  public void onFinish(boolean result) {

    Log.d(Log.Tag.OTHER, "WatchDataWriter(GLONASS LLE) onFinish. succeed=" + result);

    // A failed write stops the chain, so BeiDou is not written.
    if(!result) {
      return;
    }

    // BeiDouのデータ書き込み
    new WatchDataWriter(
      galileoCallback.qzssCallback.gpsCallback.watchDataManager.mService,
      galileoCallback.qzssCallback.gpsCallback.connectWatchClient,
      new BeiDouLleWriteCallback(this)).writeBeiDouLLEData();
  }

}
