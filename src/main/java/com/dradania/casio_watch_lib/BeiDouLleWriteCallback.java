/*
 * Last step of the LLE write chain: logs whether the BeiDou write succeeded and starts no further
 * write, whatever the result.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.ble.client.WatchDataWriter;
import com.dradania.casiolib.util.Log;

/**
 * BeiDou LLEデータ書き込み完了時のコールバック
 */
class BeiDouLleWriteCallback implements WatchDataWriter.IWriteCallback {
  
  /**
   * Back-link to the GLONASS step that started this write.
   */
  final GlonassLleWriteCallback glonassCallback;

  /**
   * コンストラクタ
   */
  public BeiDouLleWriteCallback(GlonassLleWriteCallback glonassCallback) {
    this.glonassCallback = glonassCallback;
  }

  @Override
  public void onFinish(boolean result) {
    Log.d(Log.Tag.OTHER, "WatchDataWriter(BeiDou LLE) onFinish. succeed=" + result);
  }
}
