/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.dradania.casiolib.location;

public abstract class LocationMarkerC {
}
