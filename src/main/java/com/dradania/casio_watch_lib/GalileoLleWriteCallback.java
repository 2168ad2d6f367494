/*
 * Third link of the LLE write chain: takes the Galileo write result and, only on success, starts
 * the GLONASS write, passing itself so the next step can reach the shared service and client.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.ble.client.WatchDataWriter;
import com.dradania.casiolib.util.Log;

/**
 * Galileo LLEデータ書き込み完了時のコールバック。成功時はGLONASSのデータを書き込む
 */
class GalileoLleWriteCallback implements WatchDataWriter.IWriteCallback {
  
  /**
   * Back-link used to reach the service and watch client, which sit on the GPS step two links
   * back.
   */
  final QzssLleWriteCallback qzssCallback;

  /**
   * コンストラクタ
   */
  public GalileoLleWriteCallback(QzssLleWriteCallback qzssCallback) {
    this.qzssCallback = qzssCallback;
  }

  /**
   * 終了通知
   */
  @Override
  public void onFinish(boolean result) {

    Log.d(Log.Tag.OTHER, "WatchDataWriter(GALILEO LLE) onFinish. succeed=" + result);

    // A failed write ends the chain here, so GLONASS and BeiDou are not written.
    if(!result) {
      return;
    }

    // GLONASSのデータ書き込み
    new WatchDataWriter(
      qzssCallback.gpsCallback.watchDataManager.mService,
      qzssCallback.gpsCallback.connectWatchClient,
      new GlonassLleWriteCallback(this)).writeGLONASSLLEData();
  }

}
