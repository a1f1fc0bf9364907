package com.ralrovik.ble.sensor;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralrovik.ble.ble.BleServiceAction;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A sensor offered by a BLE service: its UUIDs, the actions that switch it on or off or read it,
 * and its latest value, decoded from its data characteristic.
 *
 * @param <T> type of the decoded value
 */
public abstract class BleSensor<T> {
    private T data = null;

    public abstract String getServiceUUID();

    /** the characteristic that holds the sensor's value */
    public abstract String getDataUUID();

    /** the characteristic that switches the sensor on (1) and off (0); null when there is none */
    public String getConfigUUID() {
        return null;
    }

    /** decodes the data characteristic */
    protected abstract T parse(BluetoothGattCharacteristic pCharacteristic);

    public T getData() {
        return data;
    }

    public String getDataString() {
        return String.valueOf(data);
    }

    /**
     * @return true when the sensor has used the value itself and nothing is to be passed on
     */
    public boolean onCharacteristicRead(BluetoothGattCharacteristic pCharacteristic) {
        return false;
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic pCharacteristic) {
        if (pCharacteristic.getUuid().toString().equals(getDataUUID())) {
            data = parse(pCharacteristic);
        }
    }

    public Collection<BleServiceAction> enable(boolean pEnable) {
        final ArrayList<BleServiceAction> actions = new ArrayList<BleServiceAction>();
        if (getConfigUUID() != null) {
            actions.add(BleServiceAction.write(getServiceUUID(), getConfigUUID(), new byte[] {(byte) (pEnable ? 1 : 0)}));
        }
        actions.add(BleServiceAction.notify(getServiceUUID(), getDataUUID(), pEnable));
        return actions;
    }

    public BleServiceAction update() {
        return BleServiceAction.read(getServiceUUID(), getDataUUID());
    }
}
