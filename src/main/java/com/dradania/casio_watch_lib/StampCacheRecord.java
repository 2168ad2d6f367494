/*
 * Plain data holder for one cached stamp event; its fields are public and unchecked.
 */
package com.dradania.casio_watch_lib;

public class StampCacheRecord
{
    public long mId;

    public String mEventName;
    public int mEventKind;
    public long mDateTime;

    public String mOriginalData;
    public String mDelayedData;
}
