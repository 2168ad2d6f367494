package com.dradania.casiolib.airdata;

/**
 * Declares no members, so it only serves as a type and cannot be instantiated.
 */
public abstract class AirDataMarker {
}
