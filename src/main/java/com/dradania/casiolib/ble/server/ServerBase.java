/*
 * Declares an abstract class with no fields or methods, so it holds no state or behaviour.
 */
package com.dradania.casiolib.ble.server;

public abstract class ServerBase {

}
