/*
 * Empty abstract class that declares no fields or methods and cannot be instantiated directly.
 */
package com.dradania.ble.flutter_ble_app.ble.application;

public abstract class BleOptions {

}
