/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.dradania.casiolib.calendar;

public abstract class CalendarServerTag {
}
