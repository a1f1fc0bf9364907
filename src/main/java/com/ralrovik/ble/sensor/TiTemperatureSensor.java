package com.ralrovik.ble.sensor;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;

/**
 * TI SensorTag IR temperature service: the data holds the object and the ambient temperature as
 * int16; the ambient one in 1/128 degrees Celsius is the value (element 0).
 */
public class TiTemperatureSensor extends BleSensor<float[]> {
    @Override
    public String getServiceUUID() {
        return "f000aa00-0451-4000-b000-000000000000";
    }

    @Override
    public String getDataUUID() {
        return "f000aa01-0451-4000-b000-000000000000";
    }

    @Override
    public String getConfigUUID() {
        return "f000aa02-0451-4000-b000-000000000000";
    }

    @Override
    protected float[] parse(BluetoothGattCharacteristic pCharacteristic) {
        return new float[] {pCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2) / 128f};
    }

    @Override
    public String getDataString() {
        return Arrays.toString(getData());
    }
}
