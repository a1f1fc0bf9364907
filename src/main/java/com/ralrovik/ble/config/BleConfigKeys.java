package com.ralrovik.ble.config;

/**
 * Configuration keys of the Bluetooth LE sensors.
 */
public interface BleConfigKeys {

    /** whether the BLE sensor service may run */
    public static final String CONFIG_BLE_ALLOWED = "ble.allowed";

    /** addresses of the devices to connect, separated by " | " */
    public static final String CONFIG_BLE_DEVICES = "ble.devices";

}
