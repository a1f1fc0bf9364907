/*
 * Declares the four GATT events that the executor built by BleUtils.createExecutor forwards; a
 * characteristic read arrives here before the executor handles it.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The GATT callbacks a BleGattExecutor made by BleUtils.createExecutor passes on.
 */
public interface BleExecutorListener {
    void onConnectionStateChange(BluetoothGatt pGatt, int pStatus, int pNewState);

    void onServicesDiscovered(BluetoothGatt pGatt, int pStatus);

    void onCharacteristicRead(BluetoothGatt pGatt, BluetoothGattCharacteristic pCharacteristic, int pStatus);

    void onCharacteristicChanged(BluetoothGatt pGatt, BluetoothGattCharacteristic pCharacteristic);
}
