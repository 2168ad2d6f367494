/*
 * Public-field holder for an id, time value, event kind and two data strings.
 */
package com.dradania.casio_watch_lib;

public class MissionLogEventCacheRecord {
    public long mId;
    public long mDateTime;
    public int mEventKind;
    public String mOriginalData;
    public String mDelayedData;
}
