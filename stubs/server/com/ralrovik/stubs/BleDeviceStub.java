package com.ralrovik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth LE sensor devices (replaces a heart-rate strap and a TI SensorTag),
 * built on Robolectric's Bluetooth shadows: {@link #install} switches Bluetooth LE on; a device
 * answers a running LE scan ({@link #advertise}); when the app opens a GATT connection to it, it
 * offers its services for discovery and connects a moment later. The app's own writes switch the
 * sensors: a SensorTag sensor measures only after 1 was written to its config characteristic, and
 * every sensor sends only while its notifications are switched on through descriptor 0x2902. The
 * strap's heart-rate service 0x180D sends 0x2A37 measurements (uint8 or uint16 beats per minute
 * with the RR interval); the SensorTag's IR temperature service sends object and ambient
 * temperature as int16 in 1/128 degrees, its barometer sends raw temperature and pressure that
 * its calibration (characteristic AA43, readable after config 2) turns back into pascal.
 */
public class BleDeviceStub {
    public static final String STRAP_ADDRESS = "C0:FF:EE:00:18:0D";
    public static final String SENSORTAG_ADDRESS = "C0:FF:EE:00:AA:00";

    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String TI = "-0451-4000-b000-000000000000";
    /** the barometer calibration c1..c4 (uint16), c5..c8 (int16) */
    private static final int[] CALIBRATION = {40000, 50000, 47000, 2000, 30, -1000, -5000, 2000};

    private final BluetoothDevice device;
    private final BluetoothGattService[] services;
    private BluetoothGatt gatt = null;
    private final HashSet<UUID> refused = new HashSet<UUID>();

    /** Switches Bluetooth LE on (feature and adapter) and makes the strap and the SensorTag. */
    public static BleDeviceStub[] install(Context pContext) {
        shadowOf(pContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter(pContext)).setEnabled(true);
        return new BleDeviceStub[] {heartrateStrap(pContext), sensorTag(pContext)};
    }

    public static BleDeviceStub heartrateStrap(Context pContext) {
        BluetoothGattService hr = service("0000180d-0000-1000-8000-00805f9b34fb");
        notifying(hr, "00002a37-0000-1000-8000-00805f9b34fb");
        return new BleDeviceStub(pContext, STRAP_ADDRESS, "Heart rate strap", hr);
    }

    public static BleDeviceStub sensorTag(Context pContext) {
        BluetoothGattService ir = service("f000aa00" + TI);
        notifying(ir, "f000aa01" + TI);
        writable(ir, "f000aa02" + TI);
        BluetoothGattService baro = service("f000aa40" + TI);
        notifying(baro, "f000aa41" + TI);
        writable(baro, "f000aa42" + TI);
        BluetoothGattCharacteristic calibration = new BluetoothGattCharacteristic(UUID.fromString("f000aa43" + TI),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        byte[] value = new byte[16];
        for (int i = 0; i < 8; i++) {
            value[2 * i] = (byte) CALIBRATION[i];
            value[2 * i + 1] = (byte) (CALIBRATION[i] >> 8);
        }
        calibration.setValue(value);
        baro.addCharacteristic(calibration);
        return new BleDeviceStub(pContext, SENSORTAG_ADDRESS, "SensorTag", ir, baro);
    }

    private BleDeviceStub(Context pContext, String pAddress, String pName, BluetoothGattService... pServices) {
        device = adapter(pContext).getRemoteDevice(pAddress);
        services = pServices;
        shadowOf(device).setName(pName);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            for (BluetoothGattService service : services) {
                shadowOf(newGatt).addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if (!refused.contains(c.getUuid())) {
                        shadowOf(newGatt).allowCharacteristicNotification(c);
                    }
                    // a new connection starts with the sensors and their notifications off
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                        c.setValue(new byte[] {0});
                    }
                    if (c.getDescriptor(CCC) != null) {
                        c.getDescriptor(CCC).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                }
            }
            // a device answers the connection request a moment later, not inside connectGatt
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(pAddress));
        });
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** From the next connection on, the characteristic's notifications cannot be switched. */
    public void refuseNotifications(String pCharacteristic) {
        refused.add(UUID.fromString(pCharacteristic));
    }

    /** Hands the device to every LE scan running now. */
    public void advertise(Context pContext) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter(pContext)).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Drops the connection, as when the device goes out of range. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends a heart-rate measurement with its RR interval; false when notifications are off. */
    public boolean sendHeartrate(int pBpm, boolean pUint16) {
        int rr = Math.round(60f * 1024 / pBpm);
        byte[] value = pUint16
                ? new byte[] {0x11, (byte) pBpm, (byte) (pBpm >> 8), (byte) rr, (byte) (rr >> 8)}
                : new byte[] {0x10, (byte) pBpm, (byte) rr, (byte) (rr >> 8)};
        return send("0000180d-0000-1000-8000-00805f9b34fb", "00002a37-0000-1000-8000-00805f9b34fb", null, value);
    }

    /** Sends the IR sensor's reading; false when the sensor or its notifications are off. */
    public boolean sendTemperature(double pAmbientCelsius) {
        int ambient = (int) Math.round(pAmbientCelsius * 128);
        return send("f000aa00" + TI, "f000aa01" + TI, "f000aa02" + TI,
                new byte[] {0, 0, (byte) ambient, (byte) (ambient >> 8)});
    }

    /** Sends the barometer's raw reading of the pressure at the temperature; false when it is off. */
    public boolean sendPressure(double pPascal, double pCelsius) {
        int[] c = CALIBRATION;
        long t = Math.round((pCelsius * 65536 - c[1] * 64.0) * 256 / c[0]);
        double s = c[2] + c[3] * t / Math.pow(2, 17) + c[4] * (double) t * t / Math.pow(2, 34);
        double o = c[5] * Math.pow(2, 14) + c[6] * t / 8.0 + c[7] * (double) t * t / Math.pow(2, 19);
        long p = Math.round((pPascal * Math.pow(2, 14) - o) / s);
        return send("f000aa40" + TI, "f000aa41" + TI, "f000aa42" + TI,
                new byte[] {(byte) t, (byte) (t >> 8), (byte) p, (byte) (p >> 8)});
    }

    private boolean send(String pService, String pData, String pConfig, byte[] pValue) {
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return false;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(pService));
        if (service == null) {
            return false;
        }
        if (pConfig != null) {
            byte[] config = service.getCharacteristic(UUID.fromString(pConfig)).getValue();
            if (config == null || config.length == 0 || config[0] != 1) {
                return false;
            }
        }
        BluetoothGattCharacteristic data = service.getCharacteristic(UUID.fromString(pData));
        if (!Arrays.equals(data.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        data.setValue(pValue);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        return true;
    }

    private static BluetoothAdapter adapter(Context pContext) {
        return ((BluetoothManager) pContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static BluetoothGattService service(String pUuid) {
        return new BluetoothGattService(UUID.fromString(pUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void notifying(BluetoothGattService pService, String pUuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(pUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        pService.addCharacteristic(c);
    }

    private static void writable(BluetoothGattService pService, String pUuid) {
        pService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(pUuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
    }
}
