/*
 * Holds one adapter and one scan callback, and hands that same callback to both startLeScan and
 * stopLeScan so that stop ends the scan which start began.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothAdapter;

import com.ralrovik.libator.Logger;

/**
 * Starts and stops a Bluetooth LE scan; every device found goes to the given callback.
 */
public class BleDevicesScanner {
    private static final String CLASS_NAME = BleDevicesScanner.class.getName();

    private final BluetoothAdapter adapter;
    private final BluetoothAdapter.LeScanCallback callback;

    public BleDevicesScanner(BluetoothAdapter pAdapter, BluetoothAdapter.LeScanCallback pCallback) {
        adapter = pAdapter;
        callback = pCallback;
    }

    public void start() {
        // The logged boolean is false when the stack refused to start the scan.
        Logger.debug(CLASS_NAME, "start", "scan started: " + adapter.startLeScan(callback));
    }

    public void stop() {
        adapter.stopLeScan(callback);
        Logger.debug(CLASS_NAME, "stop", "scan stopped");
    }
}
