package com.ralrovik.ble.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrovik.ble.sensor.BleSensor;
import com.ralrovik.libator.Logger;

import java.util.Collection;
import java.util.LinkedList;

/**
 * GATT callback that runs queued sensor actions one at a time. An action that expects a reply
 * stays in currentAction until a matching callback clears it, and only then does the next queued
 * action run.
 */
public class BleGattExecutor extends BluetoothGattCallback {

    private static final String CLASS_NAME = BleGattExecutor.class.getName();

    private volatile BleServiceAction currentAction;
    private final LinkedList<BleServiceAction> queue = new LinkedList<>();

    /**
     * Queues the sensor's single update action without running it. Callers follow this with
     * execute().
     */
    public synchronized void update(BleGattConnection pConnection, final BleSensor sensor) {
        Logger.warn(CLASS_NAME, "update", "start: " + sensor.getClass().getName());
        BleServiceAction action = sensor.update();
        action.setConnection(pConnection);
        queue.add(action);
    }

    /**
     * Enqueue an action relative to sensor.
     *
     * @param pConnection The connection
     * @param sensor      The sensor
     * @param pEnable     The enable true/false.
     */
    public synchronized void enable(BleGattConnection pConnection, BleSensor sensor, boolean pEnable) {
        Logger.debug(CLASS_NAME, "enable", "start: " + queue.size() + " " + sensor.getClass().getName());
        // Actions are appended in the order the sensor returns them and later run in that order.
        // An empty collection queues nothing.
        Collection<BleServiceAction> actions = sensor.enable(pEnable);
        for (BleServiceAction action : actions) {

            action.setConnection(pConnection);

            queue.add(action);
        }
        Logger.debug(CLASS_NAME, "enable", "end: " + queue.size() + " " + sensor.getClass().getName());
    }


    /**
     * Try to execute queued jobs until one is waiting for a result.
     */
    public synchronized void execute() {
        Logger.debug(CLASS_NAME, "execute", "start");

        // currentAction is cleared by the GATT callbacks below, or by the loop when an action
        // fails or needs no reply. Until then, new work just waits in the queue.
        if (currentAction != null) {
            Logger.info(CLASS_NAME, "execute", "action active");
            // do nothing
            return;
        }

        boolean empty = queue.isEmpty();
        while (!empty) {
            // The head of the queue is taken first, so actions run in FIFO order. The reply may
            // clear currentAction inside execute(), so the action is kept in a local.
            BleServiceAction action = queue.pop();
            currentAction = action;

            boolean success = action.execute();

            if (!success) {
                Logger.warn(CLASS_NAME, "execute", "execution failed");
            }

            // A failed action, or one that expects no reply, is passed over at once so it cannot
            // stall the queue.
            if (success && action.isReturnValueRequired()) {
                // waiting for result
                break;
            } else {
                // next action
                currentAction = null;
                Logger.warn(CLASS_NAME, "execute", "jobs left: " + queue.size());

                // try to execute next job
            }

            empty = queue.isEmpty();
        }

        Logger.warn(CLASS_NAME, "execute", "end. jobs left: " + queue.size());
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger.info(CLASS_NAME, "onDescriptorRead", "start: " + descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger.info(CLASS_NAME, "onDescriptorWrite", "start: " + descriptor);

        super.onDescriptorWrite(gatt, descriptor, status);

        // While a WRITE action is pending, descriptor-write callbacks leave it in place. Any other
        // pending type counts as finished. The status argument is not checked.
        if (currentAction != null && currentAction.getType() == BleServiceAction.ActionType.WRITE) {
            // do nothing: enable action
            Logger.warn(CLASS_NAME, "onDescriptorWrite", "is write");
            return;
        } else {
            currentAction = null;
            execute();
        }
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.debug(CLASS_NAME, "onCharacteristicWrite", "start: " + characteristic);

        super.onCharacteristicWrite(gatt, characteristic, status);
        // Every characteristic write finishes the current action, whatever its type or status.
        currentAction = null;
        execute();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.debug(CLASS_NAME, "onCharacteristicRead", "start: " + characteristic);

        // Same rule as onDescriptorWrite: a pending WRITE action keeps waiting, and anything else
        // is released.
        if (currentAction != null && currentAction.getType() == BleServiceAction.ActionType.WRITE) {
            // do nothing: enable action
            Logger.warn(CLASS_NAME, "onCharacteristicRead", "is write");
            return;
        } else {
            currentAction = null;
            execute();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Logger.debug(CLASS_NAME, "onServicesDiscovered", "start: " + status);
        super.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Logger.debug(CLASS_NAME, "onCharacteristicChanged", "start: " + characteristic);
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Logger.debug(CLASS_NAME, "onConnectionStateChange", "start: " + newState);

        // disconnected: clear previous actions.

        if (newState == BleGattConnection.STATE_DISCONNECTED) {
            // No reply comes for the waiting action any more, so it is dropped with the queue.
            queue.clear();
            currentAction = null;
        }

    }


}
