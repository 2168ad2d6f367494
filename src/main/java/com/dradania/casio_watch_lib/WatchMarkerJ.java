/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.dradania.casio_watch_lib;

public abstract class WatchMarkerJ {
}
