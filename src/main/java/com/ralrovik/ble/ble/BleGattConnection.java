/*
 * Per-device connection record: a device address fixed at construction, the current BluetoothGatt
 * handle, and an int state using the three STATE constants, all exposed through getters and
 * setters.
 */
package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;

import com.ralrovik.libator.Logger;

public class BleGattConnection {
    private static final String CLASS_NAME = BleGattConnection.class.getName();
    /**
     * Values 0, 1 and 2 match Android's BluetoothProfile state numbers, so either set of constants
     * can be stored in status.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * Stays null until a handle is set; null means no open GATT handle.
     */
    private BluetoothGatt gatt = null;
    private int status = STATE_DISCONNECTED;
    private String address = null;

    public BleGattConnection(String pAddress) {
        address = pAddress;
        Logger.info(CLASS_NAME, "BleGattConnection", "address: " + address);
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getStatus() {
        return status;
    }

    public String getAddress() {
        return address;
    }

    public void setGatt(BluetoothGatt pGatt) {
        gatt = pGatt;
    }

    /**
     * Accepts any int without a range check.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    private void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        // For example, "BleGattConnection( address: X state: 2 gatt: null)".
        return new StringBuffer()
                .append("BleGattConnection(")
                .append(" address: ")
                .append(address)
                .append(" state: ")
                .append(status)
                .append(" gatt: ")
                .append(gatt)
                .append(")")
                .toString();
    }

}
