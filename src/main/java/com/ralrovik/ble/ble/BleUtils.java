/*
 * Checks for Bluetooth LE through the package manager and obtains the adapter from the system
 * BluetoothManager. It also builds an anonymous BleGattExecutor whose overrides forward the
 * connection, discovery, read and change callbacks to one BleExecutorListener.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Bluetooth LE helpers: the device's BLE status, its adapter and the GATT executor of a listener.
 */
public class BleUtils {
    public static final int STATUS_BLE_ENABLED = 0;
    public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    public static final int STATUS_BLE_NOT_AVAILABLE = 2;

    /**
     * The feature check comes first, so a device lacking the BLE feature reports 2 even when it
     * has an adapter. Only the presence of the adapter is checked after that.
     */
    public static int getBleStatus(Context pContext) {
        if (!pContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return STATUS_BLE_NOT_AVAILABLE;
        }
        if (getBluetoothAdapter(pContext) == null) {
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        }
        return STATUS_BLE_ENABLED;
    }

    public static BluetoothAdapter getBluetoothAdapter(Context pContext) {
        // A missing manager yields a null adapter, and getAdapter itself returns null on a device
        // without Bluetooth.
        final BluetoothManager manager = (BluetoothManager) pContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return null;
        }
        return manager.getAdapter();
    }

    /**
     * The executor runs its queue on each callback and then hands the callback to the listener;
     * a read reaches the listener first, so a sensor has its value before the next action runs.
     */
    public static BleGattExecutor createExecutor(final BleExecutorListener pListener) {
        return new BleGattExecutor() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // The executor handles the state change before the listener is told.
                super.onConnectionStateChange(gatt, status, newState);
                pListener.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                pListener.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Swapping these two lines would let the executor start the next queued action
                // before the listener has handled this read.
                pListener.onCharacteristicRead(gatt, characteristic, status);
                super.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Here the executor runs first and the listener is told afterwards.
                super.onCharacteristicChanged(gatt, characteristic);
                pListener.onCharacteristicChanged(gatt, characteristic);
            }
        };
    }
}
