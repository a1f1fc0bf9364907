/*
 * Adds a calibration step to the usual sensor flow. Enabling queues a config write of 2 and a
 * calibration read ahead of the generic config write and notify. onCharacteristicRead stores the
 * eight coefficients, and parse needs them to compute a value.
 */
package com.ralrovik.ble.sensor;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrovik.ble.ble.BleServiceAction;

import java.util.ArrayList;
import java.util.Collection;

/**
 * TI SensorTag barometer service: before it is switched on, the config value 2 makes the
 * calibration readable (c1..c4 uint16, c5..c8 int16); the data holds the raw temperature (int16)
 * and the raw pressure (uint16), which the calibration turns into pascal (the value).
 */
public class TiBarometerSensor extends BleSensor<Double> {
    private static final String CALIBRATION_UUID = "f000aa43-0451-4000-b000-000000000000";

    /**
     * This is null until the calibration read arrives.
     */
    private int[] calibration = null;

    @Override
    public String getServiceUUID() {
        return "f000aa40-0451-4000-b000-000000000000";
    }

    @Override
    public String getDataUUID() {
        return "f000aa41-0451-4000-b000-000000000000";
    }

    @Override
    public String getConfigUUID() {
        return "f000aa42-0451-4000-b000-000000000000";
    }

    @Override
    public Collection<BleServiceAction> enable(boolean pEnable) {
        final ArrayList<BleServiceAction> actions = new ArrayList<BleServiceAction>();
        // When disabling, only the generic actions are queued: config 0 and notifications off.
        if (pEnable) {
            actions.add(BleServiceAction.write(getServiceUUID(), getConfigUUID(), new byte[] {2}));
            actions.add(BleServiceAction.read(getServiceUUID(), CALIBRATION_UUID));
        }
        // These actions come after the calibration read, so the config write of 1 replaces 2 only
        // once the coefficients have been requested.
        actions.addAll(super.enable(pEnable));
        return actions;
    }

    @Override
    public boolean onCharacteristicRead(BluetoothGattCharacteristic pCharacteristic) {
        if (!pCharacteristic.getUuid().toString().equals(CALIBRATION_UUID)) {
            return false;
        }
        final int[] c = new int[8];
        // Sixteen bytes are read as eight 16-bit fields at offsets 0, 2 … 14.
        for (int i = 0; i < 8; i++) {
            c[i] = pCharacteristic.getIntValue(i < 4 ? BluetoothGattCharacteristic.FORMAT_UINT16
                    : BluetoothGattCharacteristic.FORMAT_SINT16, 2 * i);
        }
        calibration = c;
        // Returning true keeps the calibration read from being passed on as sensor data.
        return true;
    }

    @Override
    protected Double parse(BluetoothGattCharacteristic pCharacteristic) {
        if (calibration == null) {
            // Until calibration is known, the previous value is kept, which is null before any
            // reading.
            return getData();
        }
        final int[] c = calibration;
        final double t = pCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);
        final double p = pCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
        // Sensitivity and offset are polynomials in the raw temperature t. For t = 0, s = c[2] and
        // o = c[5]·2^14, so the result is c[2]·p/2^14 + c[5].
        final double s = c[2] + c[3] * t / Math.pow(2, 17) + c[4] * t * t / Math.pow(2, 34);
        final double o = c[5] * Math.pow(2, 14) + c[6] * t / Math.pow(2, 3) + c[7] * t * t / Math.pow(2, 19);
        return (s * p + o) / Math.pow(2, 14);
    }
}
