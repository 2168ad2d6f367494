/*
 * Plain mutable holder for one cached watch-data record, with public fields set directly and no
 * checks.
 */
package com.dradania.casio_watch_lib;

/**
 * キャッシュされたウォッチデータのレコード
 */
public class WatchDataTRCompCacheRecord {

    public long     mId;
    public long     mDateTime;
    public int      mEventKind;
    public String   mEventName;
    public String   mTextData;
    public String   mDelayedData;
    public byte[]   mBinData;
}
