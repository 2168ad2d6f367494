/*
 * A plain holder with public fields for one delivery record; it has no behavior, and dates are
 * kept as strings.
 */
package com.dradania.casio_watch_lib;

public class DexDeliveryRecord {
    public long mId;
    public String mDateTime;
    public int mDeliverySource;
    public String mPublishedDateTime;
    public String mUnpublishedDateTime;
    public int mStatusFlag;
    public int mCategory;
    public String mNoticeId;
    public String mTitle;
    public String mTextData;
    public byte[] mBinData;
    public String mProcessedDateTime;
}
