package com.dradania.casiolib.util;

/**
 * 処理結果のコールバック.
 */
public interface IOnResultCallback {

    /**
     * 処理結果.
     *
     * @param aSuccess true なら成功
     */
    public void onResult(boolean aSuccess);
}
