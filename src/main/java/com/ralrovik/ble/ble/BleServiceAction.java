/*
 * Describes one queued GATT operation by its service and characteristic UUID strings. The
 * factories fix its type and payload, and setConnection must supply a connection before execute is
 * called. Execute looks up the characteristic on that connection's gatt and starts the operation.
 * It returns false without starting anything when the gatt, service or characteristic is missing
 * or the stack refuses.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.ralrovik.libator.Logger;

import java.util.UUID;

/**
 * One GATT operation on a characteristic of a connection: read it, write a value to it, or
 * switch its notifications (which also writes the client configuration descriptor 0x2902).
 * Each waits for its GATT callback before the executor runs the next one.
 */
public class BleServiceAction {
    private static final String CLASS_NAME = BleServiceAction.class.getName();

    public enum ActionType { READ, WRITE, NOTIFY }

    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final ActionType type;
    private final String serviceUuid;
    private final String characteristicUuid;
    private final byte[] value;
    private final boolean enable;
    /**
     * This stays null until setConnection is called; execute returns false while it is null.
     */
    private BleGattConnection connection = null;

    private BleServiceAction(ActionType pType, String pServiceUuid, String pCharacteristicUuid, byte[] pValue, boolean pEnable) {
        type = pType;
        serviceUuid = pServiceUuid;
        characteristicUuid = pCharacteristicUuid;
        value = pValue;
        enable = pEnable;
    }

    public static BleServiceAction read(String pServiceUuid, String pCharacteristicUuid) {
        return new BleServiceAction(ActionType.READ, pServiceUuid, pCharacteristicUuid, null, false);
    }

    /**
     * The array is stored as passed, so any change to it before execute is what gets written.
     */
    public static BleServiceAction write(String pServiceUuid, String pCharacteristicUuid, byte[] pValue) {
        return new BleServiceAction(ActionType.WRITE, pServiceUuid, pCharacteristicUuid, pValue, false);
    }

    public static BleServiceAction notify(String pServiceUuid, String pCharacteristicUuid, boolean pEnable) {
        return new BleServiceAction(ActionType.NOTIFY, pServiceUuid, pCharacteristicUuid, null, pEnable);
    }

    public void setConnection(BleGattConnection pConnection) {
        connection = pConnection;
    }

    public ActionType getType() {
        return type;
    }

    /**
     * This returns true for every type, WRITE and NOTIFY included.
     */
    public boolean isReturnValueRequired() {
        return true;
    }

    /**
     * @return true when the operation was started; its result comes through the GATT callback.
     */
    public boolean execute() {
        // A missing connection and a connection without a gatt both end here.
        final BluetoothGatt gatt = connection == null ? null : connection.getGatt();
        if (gatt == null) {
            Logger.warn(CLASS_NAME, "execute", "no gatt: " + connection);
            return false;
        }
        // UUID.fromString throws IllegalArgumentException on a malformed string. A missing service
        // and a missing characteristic lead to the same false.
        final BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        final BluetoothGattCharacteristic characteristic =
                service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (characteristic == null) {
            Logger.warn(CLASS_NAME, "execute", "characteristic not found: " + serviceUuid + " " + characteristicUuid);
            return false;
        }
        Logger.debug(CLASS_NAME, "execute", type + " " + characteristicUuid);

        switch (type) {
            case READ:
                return gatt.readCharacteristic(characteristic);
            case WRITE:
                // The value is placed on the shared characteristic object, which
                // writeCharacteristic then sends.
                characteristic.setValue(value);
                return gatt.writeCharacteristic(characteristic);
            // Only NOTIFY reaches this branch.
            default:
                // Local delivery is switched first; if that fails, no descriptor is written. The
                // peripheral only starts or stops sending once the descriptor write below reaches
                // it.
                if (!gatt.setCharacteristicNotification(characteristic, enable)) {
                    return false;
                }
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor == null) {
                    Logger.warn(CLASS_NAME, "execute", "no notification descriptor: " + characteristicUuid);
                    return false;
                }
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public String toString() {
        return "BleServiceAction(" + type + " " + characteristicUuid + ")";
    }
}
