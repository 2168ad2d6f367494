package com.dradania.casiolib.calendar;

/**
 * Marker type for the public AlarmEventInfo constructor.
 */
public abstract class AlarmEventInfoTag {
}
