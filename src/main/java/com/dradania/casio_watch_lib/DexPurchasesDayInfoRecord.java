/*
 * A plain holder with public fields for one purchase day record.
 */
package com.dradania.casio_watch_lib;

public class DexPurchasesDayInfoRecord {
    public long mId;
    public String mDateTime;
    public String mWatchName;
    public String mIdentifier;
    public int mEventKind;
    public int mIncrementKey;
}
