/*
 * Declares an abstract class with no members, state or behaviour.
 */
package com.dradania.casiolib.ble.client;

public abstract class BleClientBase {
}
