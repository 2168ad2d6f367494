/*
 * Holds a peripheral's display name and identifier; BleCenterHandler passes getIdentifier() as the
 * device key for its characteristic reads and writes.
 */
package com.dradania.ble.flutter_ble_app.ble;

public class BLEPeripheral {
    String deviceName;
    String identifier;

    public BLEPeripheral(String deviceName, String identifier) {
        this.deviceName = deviceName;
        this.identifier = identifier;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getIdentifier() {
        return identifier;
    }
}
