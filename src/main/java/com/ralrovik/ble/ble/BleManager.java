package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.ralrovik.ble.sensor.BleSensor;
import com.ralrovik.ble.sensor.BleSensors;
import com.ralrovik.libator.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Class to connect/disconnect to GATT
 */
public class BleManager implements BleExecutorListener {
    private final static String CLASS_NAME = BleManager.class.getName();
    /**
     * BleGattConnection does not override equals/hashCode, so the set compares by identity.
     * connect() adds a record only when none exists for that address, which keeps one record per
     * address.
     */
    private final HashSet<BleGattConnection> connections = new HashSet<BleGattConnection>();

    private final BleGattExecutor executor = BleUtils.createExecutor(this);

    private BluetoothAdapter adapter;

    private BleServiceListener serviceListener;

    /**
     * Get BleGattConnection by address
     *
     * @param pAddress Address of device
     * @return gatt connection
     */
    private BleGattConnection getConnectionByAddress(String pAddress) {
        Logger.trace(CLASS_NAME, "getConnectionByAddress", "address: " + pAddress);

        // Any throwable during the scan is logged and treated as "not found". Addresses are
        // matched case-sensitively here, while disconnect(String) ignores case.
        if (pAddress == null) return null;

        try {
            for (BleGattConnection searchedConnection : connections) {
                Logger.trace(CLASS_NAME, "getConnectionByAddress", "check address: " + searchedConnection.getAddress());
                if (searchedConnection.getAddress().equals(pAddress)) {
                    return searchedConnection;
                }
            }
        } catch (Throwable tr) {
            Logger.warn(CLASS_NAME, "getConnectionByAddress", tr);
        }

        Logger.info(CLASS_NAME, "getConnectionByAddress", "address not found: " + pAddress);

        return null;
    }

    /**
     * Get BleGattConnection by gatt
     *
     * @param pGatt the gatt
     * @return gatt connection
     */
    public BleGattConnection getConnectionByGatt(BluetoothGatt pGatt) {
        for (BleGattConnection connection : connections) {
            // Records whose gatt was closed (set to null) never match.
            if (connection.getGatt() != null && connection.getGatt().equals(pGatt)) {
                return connection;
            }
        }
        return null;
    }


    /**
     * Get connection state by address
     *
     * @param pAddress address of the device
     * @return connection state, disconnected if the address is unknown
     */
    public int getState(String pAddress) {

        BleGattConnection connection = getConnectionByAddress(pAddress);

        if (connection != null) {
            return connection.getStatus();
        } else {
            Logger.warn(CLASS_NAME, "getState", "no state for address: " + pAddress);
            // Records are removed once the device disconnects, so a missing record also reads as
            // disconnected.
            return BleGattConnection.STATE_DISCONNECTED;
        }
    }

    public void setServiceListener(BleServiceListener pServiceListener) {
        this.serviceListener = pServiceListener;
    }


    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize(Context pCtx) {
        Logger.trace(CLASS_NAME, "initialize", "start");
        // The adapter is looked up once and kept, even when disabled, so later calls only recheck
        // isEnabled().
        if (adapter == null) {
            adapter = BleUtils.getBluetoothAdapter(pCtx);
        }

        if (adapter == null || !adapter.isEnabled()) {
            Logger.warn(CLASS_NAME, "initialize", "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return The device the connection is made to, or null if it could not be initiated. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public synchronized BluetoothDevice connect(Context pCtx, String address) {
        Logger.debug(CLASS_NAME, "connect", "start: " + address);

        if (adapter == null || address == null) {
            Logger.warn(CLASS_NAME, "connect", "BluetoothAdapter not initialized or unspecified address");
            return null;
        }

        // Previously connected device.  Try to reconnect.
        BleGattConnection bleConnection = getConnectionByAddress(address);
        // A record with a live gatt is reused through gatt.connect() instead of opening a second
        // GATT client.
        if (bleConnection != null && bleConnection.getGatt() != null) {
            Logger.warn(CLASS_NAME, "connect", "Trying to use an existing BluetoothGatt for connection");

            if (bleConnection.getGatt().connect()) {
                bleConnection.setStatus(BleGattConnection.STATE_CONNECTING);
                return bleConnection.getGatt().getDevice();
            } else {
                Logger.warn(CLASS_NAME, "connect", "could not connect to gatt");

                // The device is returned even though connect() failed and the status was left
                // unchanged. A non-null result therefore does not prove the attempt started.
                return bleConnection.getGatt().getDevice();
            }
        }
        // disconnected, create new connection

        if (bleConnection == null) {
            bleConnection = new BleGattConnection(address);
            connections.add(bleConnection);
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address. If the device
        // is null, the record added above stays in the set with no gatt.
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Logger.warn(CLASS_NAME, "connect", "Device not found.  Unable to connect.");
            return null;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bleConnection.setGatt(device.connectGatt(pCtx, false, executor));

        // set state to connecting
        bleConnection.setStatus(BleGattConnection.STATE_CONNECTING);
        Logger.warn(CLASS_NAME, "connect", "trying to create a new connection: " + bleConnection);
        return device;
    }

    public BluetoothDevice disconnect(String pAddress) {
        Logger.warn(CLASS_NAME, "disconnect", "start: " + pAddress);
        if (adapter == null) {
            Logger.warn(CLASS_NAME, "disconnect", "BluetoothAdapter not initialized");
            return null;
        }

        for (BleGattConnection connection : connections) {
            // Matches ignoring case and acts on the first match only. Status and set membership
            // change later, in onConnectionStateChange. A null address matches nothing and returns
            // null.
            if (connection.getAddress().equalsIgnoreCase(pAddress) && connection.getGatt() != null) {
                connection.getGatt().disconnect();
                return connection.getGatt().getDevice();
            }
        }
        return null;
    }


    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        Logger.warn(CLASS_NAME, "disconnect", "start");
        if (adapter == null) {
            Logger.warn(CLASS_NAME, "disconnect", "BluetoothAdapter not initialized");
            return;
        }

        // disconnect all
        for (BleGattConnection connection : connections) {
            if (connection.getGatt() != null) {
                connection.getGatt().disconnect();
            }
        }

    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        Logger.warn(CLASS_NAME, "close", "start");

        // close all
        for (BleGattConnection connection : connections) {
            if (connection.getGatt() != null) {
                connection.getGatt().close();
                connection.setGatt(null);
            }
        }

    }

    public void updateSensor(String pAddress, BleSensor<?> sensor) {
        Logger.warn(CLASS_NAME, "updateSensor", "start");
        if (sensor == null) {
            return;
        }
        if (adapter == null) {
            Logger.warn(CLASS_NAME, "updateSensor", "BluetoothAdapter not initialized");
            return;
        }

        BleGattConnection bleConnection = getConnectionByAddress(pAddress);

        if (bleConnection != null && bleConnection.getGatt() != null) {
            // Queued first, then the queue is driven. If an action is still waiting for a reply,
            // the update only runs after that reply arrives.
            executor.update(bleConnection, sensor);
            executor.execute();
        } else {
            Logger.warn(CLASS_NAME, "updateSensor", "gatt not found");
        }
    }

    @Deprecated
    public void enableSensor(BleSensor<?> pBleSensor, boolean enabled) {
        // Picks the first connection whose discovered services include the sensor's service. With
        // several matches, HashSet order decides which one.
        BleGattConnection bleConnection = getConnectionForService(pBleSensor.getServiceUUID());

        if (bleConnection != null) {
            enableSensor(bleConnection, pBleSensor, enabled);
        } else {
            Logger.warn(CLASS_NAME, "enableSensor", "no connection found for service: " + pBleSensor.getServiceUUID());
        }
    }

    /**
     * Deprecated. use gatt instance
     *
     * @param pAddress    address of the gatt connection
     * @param pBleSensor  the BLE sensor
     * @param pEnable     enable true/false
     */
    @Deprecated
    public void enableSensor(String pAddress, BleSensor<?> pBleSensor, boolean pEnable) {
        Logger.debug(CLASS_NAME, "enableSensor", "start");
        try {
            BleGattConnection bleConnection = getConnectionByAddress(pAddress);

            if (bleConnection == null || bleConnection.getGatt() == null) {
                Logger.warn(CLASS_NAME, "enableSensor", "gatt not initialized");
                return;
            }

            enableSensor(bleConnection, pBleSensor, pEnable);
        } catch (Throwable throwable) {
            Logger.warn(CLASS_NAME, "enableSensor", throwable);
        }
    }

    /**
     * Enable/Disable sensor
     *
     * @param pGatt       Gatt instance
     * @param pBleSensor  the BLE sensor
     * @param pEnable     enable true/false
     */
    public void enableSensor(BluetoothGatt pGatt, BleSensor<?> pBleSensor, boolean pEnable) {
        Logger.debug(CLASS_NAME, "enableSensor", "start");
        try {
            BleGattConnection bleConnection = getConnectionByGatt(pGatt);

            if (bleConnection == null || bleConnection.getGatt() == null) {
                Logger.warn(CLASS_NAME, "enableSensor", "gatt not initialized");
                return;
            }

            enableSensor(bleConnection, pBleSensor, pEnable);
        } catch (Throwable throwable) {
            Logger.warn(CLASS_NAME, "enableSensor", throwable);
        }
    }

    /**
     * Enqueue an enable action.
     *
     * @param pConnection The bluetooth connection
     * @param pBleSensor  The BLE sensor
     * @param pEnable     enable true/false
     */
    public void enableSensor(BleGattConnection pConnection, BleSensor<?> pBleSensor, boolean pEnable) {
        Logger.debug(CLASS_NAME, "enableSensor", "start");
        if (pBleSensor == null) {
            return;
        }
        try {
            if (adapter == null) {
                Logger.warn(CLASS_NAME, "enableSensor", "BluetoothAdapter not initialized");
                return;
            }
            // Enable and disable both go through the executor queue, so they run in order after
            // any pending action.
            executor.enable(pConnection, pBleSensor, pEnable);
            executor.execute();

        } catch (Throwable throwable) {
            Logger.warn(CLASS_NAME, "enableSensor", throwable);
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices(String pAddress) {
        Logger.warn(CLASS_NAME, "getSupportedGattServices", "start");
        BleGattConnection bleConnection = getConnectionByAddress(pAddress);

        if (bleConnection != null && bleConnection.getGatt() != null) {
            return bleConnection.getGatt().getServices();
        }
        return null;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int pStatus, int pNewState) {
        Logger.info(CLASS_NAME, "onConnectionStateChange", "start");
        BleGattConnection bleConnection = getConnectionByGatt(gatt);

        if (bleConnection == null) {
            Logger.warn(CLASS_NAME, "onConnectionStateChange", "gatt not found");
            return;
        }

        if (pNewState == BluetoothProfile.STATE_CONNECTED) {

            // Status is stored as a BluetoothProfile value, which equals the matching
            // BleGattConnection constant.
            bleConnection.setStatus(BluetoothProfile.STATE_CONNECTED);
            Logger.info(CLASS_NAME, "onConnectionStateChange", "connected to GATT server.");

            // The discoverServices() result is only logged. Results arrive in
            // onServicesDiscovered.
            Logger.info(CLASS_NAME, "onConnectionStateChange", "attempting to start service discovery: " + gatt.discoverServices());

            if (serviceListener != null) {
                serviceListener.onConnected();
            }

        } else if (pNewState == BluetoothProfile.STATE_DISCONNECTED) {
            bleConnection.setStatus(BluetoothProfile.STATE_DISCONNECTED);
            gatt.close();

            // Dropping the record means the next connect() to this address creates a new record
            // and a new gatt.
            connections.remove(bleConnection);

            Logger.warn(CLASS_NAME, "onConnectionStateChange", "disconnected from GATT server: " + bleConnection);

            if (serviceListener != null) {
                serviceListener.onDisconnected(gatt);
            }

        } else {
            // Intermediate states such as connecting or disconnecting are only logged and leave
            // the status unchanged.
            Logger.warn(CLASS_NAME, "onConnectionStateChange", "unknown state: " + pNewState);
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(String pAddress, BluetoothGattCharacteristic characteristic) {
        if (adapter == null) {
            Logger.warn(CLASS_NAME, "readCharacteristic", "BluetoothAdapter not initialized");
            return;
        }
        BleGattConnection connection = getConnectionByAddress(pAddress);

        if (connection != null && connection.getGatt() != null) {
            // Calls the gatt directly, outside the executor queue.
            boolean success = connection.getGatt().readCharacteristic(characteristic);

            if (!success) {
                Logger.warn(CLASS_NAME, "readCharacteristic", " could not read characteristic: " + characteristic);
            }
        } else {
            Logger.warn(CLASS_NAME, "readCharacteristic", "gatt not found");
        }
    }

    /**
     * Notifies the service listener when services were discovered successfully.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int pStatus) {
        Logger.info(CLASS_NAME, "onServicesDiscovered", "start");

        // Only successful discovery reaches the listener. Failures are just logged.
        if (pStatus == BluetoothGatt.GATT_SUCCESS) {
            if (serviceListener != null)
                serviceListener.onServiceDiscovered(gatt);
        } else {
            Logger.warn(CLASS_NAME, "onServicesDiscovered", "onServicesDiscovered received: " + pStatus);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int pStatus) {

        Logger.debug(CLASS_NAME, "onCharacteristicRead", "start: " + characteristic);

        // Failed reads are dropped without notifying the sensor or the listener.
        if (pStatus != BluetoothGatt.GATT_SUCCESS) {
            Logger.warn(CLASS_NAME, "onCharacteristicRead", "status not success: " + pStatus);
            return;
        }

        // Sensors are looked up by their service UUID string.
        BleSensor sensor = BleSensors.getSensor(characteristic.getService().getUuid().toString());

        if (sensor != null) {
            Logger.debug(CLASS_NAME, "onCharacteristicRead", "sensor: " + sensor.getClass().getName());
            // A sensor returning true has handled the value itself, so nothing is broadcast.
            if (sensor.onCharacteristicRead(characteristic)) {
                return;
            }
        } else {
            Logger.warn(CLASS_NAME, "onCharacteristicRead", "sensor not found: " + characteristic.getService().getUuid());
        }

        broadcastUpdate(characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Logger.debug(CLASS_NAME, "onCharacteristicChanged", "start: " + characteristic);
        broadcastUpdate(characteristic);
    }


    private void broadcastUpdate(BluetoothGattCharacteristic characteristic) {
        Logger.debug(CLASS_NAME, "broadcastUpdate", "start: " + characteristic);
        // notify listeners about new data
        final String serviceUUID = characteristic.getService().getUuid().toString();
        final String characteristicUUID = characteristic.getUuid().toString();

        String intentString = null;
        byte[] bytes = null;

        BleSensor sensor = BleSensors.getSensor(serviceUUID);

        // For a known sensor the text comes from the sensor and bytes stays null.
        if (sensor != null) {
            sensor.onCharacteristicChanged(characteristic);
            intentString = sensor.getDataString();
        } else {
            // For unknown sensors, writes the raw data as text and formatted in HEX.
            bytes = characteristic.getValue();
            // A null or empty value leaves both intentString and bytes without content.
            if (bytes != null && bytes.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(bytes.length);
                for (byte byteChar : bytes) {
                    // %02X on a byte prints its unsigned value, so -1 gives "FF". For example,
                    // {0x48, 0x69} gives "Hi\n48 69 ".
                    stringBuilder.append(String.format("%02X ", byteChar));
                }

                intentString = new String(bytes) + "\n" + stringBuilder.toString();
            }
        }


        if (serviceListener != null) {
            serviceListener.onDataAvailable(serviceUUID, characteristicUUID, intentString, bytes);
        } else {
            Logger.debug(CLASS_NAME, "broadcastUpdate", "no servicelistener");
        }
    }

    public Object getService(String pAddress, String serviceUUID) {
        BleGattConnection connection = getConnectionByAddress(pAddress);

        if (connection != null && connection.getGatt() != null) {
            // UUID.fromString throws IllegalArgumentException for a malformed serviceUUID.
            return connection.getGatt().getService(UUID.fromString(serviceUUID));
        } else {
            Logger.warn(CLASS_NAME, "getService", "service not found: " + pAddress + " " + serviceUUID);
        }
        return null;
    }


    /**
     * Obtain gatt service by service UUID
     *
     * @param pGatt       the gatt
     * @param serviceUUID UUID of the service
     * @return the service, or null if not found
     */
    public BluetoothGattService getService(BluetoothGatt pGatt, String serviceUUID) {

        BleGattConnection connection = getConnectionByGatt(pGatt);

        if (connection != null) {
            // The connection was found by its gatt, so getGatt() is non-null at lookup time.
            BluetoothGattService service = connection.getGatt().getService(UUID.fromString(serviceUUID));
            if (service != null) {
                return service;
            }
        }

        Logger.info(CLASS_NAME, "getService", "service not found: " + serviceUUID);
        return null;
    }


    /**
     * Search connection by service UUID
     *
     * @return the connection offering the service, or null if none
     */
    public BleGattConnection getConnectionForService(String serviceUUID) {

        // Throws IllegalArgumentException for a malformed UUID before any connection is checked.
        UUID uuid = UUID.fromString(serviceUUID);

        for (BleGattConnection conn : connections) {

            // getService() only finds services once discovery has finished, so a just-connected
            // device cannot match yet.
            if (conn.getGatt() != null && conn.getGatt().getService(uuid) != null) {
                Logger.debug(CLASS_NAME, "getConnectionForService", "connection found for service: " + serviceUUID + " " + conn);
                return conn;
            }
        }
        Logger.warn(CLASS_NAME, "getConnectionForService", "connection not found for service: " + serviceUUID);
        return null;
    }


}
