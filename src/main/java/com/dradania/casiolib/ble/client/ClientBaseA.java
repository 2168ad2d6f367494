/*
 * Abstract class with no members; subclasses inherit no state or behavior.
 */
package com.dradania.casiolib.ble.client;

public abstract class ClientBaseA {
}
