package com.ralrovik.ble.sensor;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Heart rate service 0x180D, measurement 0x2A37: bit 0 of the flags byte says whether the beats
 * per minute follow as uint16 or as uint8.
 */
public class BleHeartrateSensor extends BleSensor<Integer> {
    @Override
    public String getServiceUUID() {
        return "0000180d-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getDataUUID() {
        return "00002a37-0000-1000-8000-00805f9b34fb";
    }

    @Override
    protected Integer parse(BluetoothGattCharacteristic pCharacteristic) {
        final int flags = pCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if ((flags & 0x01) != 0) {
            return pCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
        }
        return pCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
    }
}
