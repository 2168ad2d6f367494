package com.dradania.casiolib.airdata;

/**
 * エアデータのバージョン情報.
 */
public interface IAirDataVersion {

    /**
     * 表示用バージョンを取得.
     */
    public String getDisplayVersion();

    /**
     * ファイル名を取得.
     */
    public String getFileName();
}
