package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;

/**
 * Events of the BleManager: connection, disconnection, discovered services and new sensor data.
 */
public interface BleServiceListener {
    void onConnected();

    void onDisconnected(BluetoothGatt pGatt);

    void onServiceDiscovered(BluetoothGatt pGatt);

    void onDataAvailable(String pServiceUuid, String pCharacteristicUuid, String pText, byte[] pData);
}
