/*
 * Drives the Bluetooth LE sensor path under Robolectric: the app records a start of
 * BleSensorsService, the tests run that service by hand, and BleDeviceStub devices advertise and
 * send values that must reach MapDataAndroid and the history plots of the modules. A scenario
 * begins either through the first-start dialog or through startWithBle, which stores the device
 * list and restarts the app. The last test skips the service and feeds raw characteristic bytes
 * straight to the sensors from BleSensors.
 */
package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.ralrovik.bikeatorlib.R;
import com.ralrovik.ble.BleSensorsService;
import com.ralrovik.ble.sensor.BleSensor;
import com.ralrovik.ble.sensor.BleSensors;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.ralrovik.ble.RalroVikBleSensorListener;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ralrovik.dialog.BluetoothLeSelectDialog;
import com.ralrovik.stubs.BleDeviceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * Heart Rate service UUID from the Bluetooth standard; the byte-level test uses it to look its
     * sensor up in BleSensors.
     */
    private static final String HEARTRATE = "0000180d-0000-1000-8000-00805f9b34fb";

    private RalroVikActivity activity;

    /** runs the BLE sensor service the app started, as Android would */
    private static void runStartedBleService() {
        Intent intent;
        // Robolectric only records started services, so each recorded start is taken off the queue
        // here; starts of other services are dropped without running.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BleSensorsService.class.getName().equals(intent.getComponent().getClassName())) {
                // The app must name RalroVikBleSensorListener as the listener class in the start
                // intent.
                assertEquals(RalroVikBleSensorListener.class.getName(),
                        intent.getStringExtra(BleSensorsService.EXTRA_LISTENER_CLASSNAME));
                // create followed by startCommand with flags 0 and start id 1 runs the service as
                // the platform would on its first start.
                Robolectric.buildService(BleSensorsService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * the start with "ble.allowed" (and the given devices) set at the first start, then the next
     * start, which runs the sensor service the app starts
     */
    private void startWithBle(final String pDevices) throws Exception {
        // The settings are written between a first start and the restart, so the restarted app
        // finds BLE allowed and the device list set.
        ActivityController<RalroVikActivity> controller = AppStart.start();
        MapDataAndroid.getInstance().reset();
        ConfigurationAndroid.getInstance().setValue("ble.devices", pDevices, true);
        ConfigurationAndroid.getInstance().setValue("ble.allowed", true);
        // the service started by switching BLE on ends with this process
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        controller = AppStart.restart(controller);
        // The restart gives a new controller; from here on only its activity is used.
        activity = controller.get();
        runStartedBleService();
    }

    @Test
    public void switchedOnAtTheFirstStartTheScanFindsTheStrapAndTheHeartrateModuleShowsItsBeats() throws Exception {
        activity = AppStart.start().get();
        MapDataAndroid.getInstance().reset();
        // Right after launch the latest dialog is the first-start one; the button in its BLE row
        // switches BLE on and records the service start that runStartedBleService then runs.
        final View firstStart = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppStart.row(firstStart, "Bluetooth LE sensors").findViewById(R.id.button).performClick();
        runStartedBleService();
        final BleDeviceStub strap = BleDeviceStub.heartrateStrap(activity);
        // Configuration page 0 holds the BLE row whose button opens the device selection dialog.
        activity.showConfigModule(0);
        AppStart.row(activity.findViewById(R.id.moduleContent), "Bluetooth LE sensors").findViewById(R.id.button)
                .performClick();
        // The latest dialog is now the selection dialog; the first button of its action bar starts
        // the scan before the strap advertises.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((LinearLayout) dialog.findViewById(R.id.actionMenuBar)).getChildAt(0).performClick();
        strap.advertise(activity);
        // One second of main-looper time lets the scan result reach the dialog's list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ListView list = dialog.findViewById(R.id.bluetoothle_listview);
        int row = 0;
        // Walks the adapter row by row until the strap's address, since other devices may be
        // listed before it.
        while (!((BluetoothDevice) list.getAdapter().getItem(row)).getAddress().equals(BleDeviceStub.STRAP_ADDRESS)) {
            row++;
        }
        // A fresh row view from the adapter is enough to click its visibility button, which must
        // store the address as the whole ble.devices value and make the service offer the device
        // exactly once.
        list.getAdapter().getView(row, null, list).findViewById(R.id.bluetoothle_visibleButton).performClick();
        assertEquals(BleDeviceStub.STRAP_ADDRESS, ConfigurationAndroid.getInstance().getValue("ble.devices"));
        assertEquals(1, BleSensorsService.getInstance().getAvailableDevices().stream()
                .filter(d -> d.getAddress().equals(BleDeviceStub.STRAP_ADDRESS)).count());

        // sendHeartrate reports whether the value was delivered, so AppStart.waitFor keeps
        // retrying it until the connection carries it.
        AppStart.waitFor(20, () -> strap.sendHeartrate(72, false));
        AppStart.idle();
        // Sending 150 after 72 makes 150 the current value while 72 stays the minimum.
        assertTrue(strap.sendHeartrate(150, true));
        AppStart.idle();
        assertEquals(150, MapDataAndroid.getInstance().getHeartrate(), 0);
        assertEquals(72, MapDataAndroid.getInstance().getHeartrateMin(), 0);

        dialog.dismiss();
        // The plot's oldest point is the first value delivered, 72, not the latest 150.
        AppStart.openModule(activity, activity.getString(R.string.MODULE_HEARTRATE));
        assertEquals(72, firstPlotValue(R.id.heartratePlot), 0);
    }

    /** the oldest value the module's history plot shows */
    private double firstPlotValue(final int pPlotId) {
        final XYPlot plot = activity.findViewById(pPlotId);
        // Throws if the plot has no series or its first series holds no point.
        return ((XYSeries) plot.getRegistry().getSeriesList().get(0)).getY(0).doubleValue();
    }

    @Test
    public void serviceConnectsTheSensorTagFeedsTemperatureAndPressureAndReconnectsAfterADrop() throws Exception {
        startWithBle(BleDeviceStub.SENSORTAG_ADDRESS);
        final BleDeviceStub tag = BleDeviceStub.sensorTag(activity);
        AppStart.waitFor(20, () -> tag.sendTemperature(-5.25));
        assertTrue(tag.sendPressure(101325, 20));
        AppStart.idle();
        assertEquals(-5.25, MapDataAndroid.getInstance().getTemperature(), 1e-6);
        // 101325 Pa must show up as 1013.25, the value divided by 100, within 0.05.
        assertEquals(1013.25, MapDataAndroid.getInstance().getPressure(), 0.05);
        AppStart.openModule(activity, activity.getString(R.string.MODULE_TEMPERATURE));
        assertEquals(-5.25, firstPlotValue(R.id.temperaturePlot), 1e-6);
        AppStart.openModule(activity, activity.getString(R.string.MODULE_BAROMETER));
        assertEquals(1013.25, firstPlotValue(R.id.pressurePlot), 0.05);

        // the connection the service opened last (a service of an earlier test may have opened one before)
        final List<BluetoothGatt> gatts = shadowOf(tag.getDevice()).getBluetoothGatts();
        // The drop must close this GATT; a fresh temperature of 21.5 arriving afterwards shows the
        // service connected again.
        final BluetoothGatt dropped = gatts.get(gatts.size() - 1);
        tag.dropConnection();
        AppStart.idle();
        assertTrue(shadowOf(dropped).isClosed());
        AppStart.waitFor(20, () -> tag.sendTemperature(21.5));
        AppStart.idle();
        assertEquals(21.5, MapDataAndroid.getInstance().getTemperature(), 1e-6);
    }

    @Test
    public void strapConnectedAfterASensorTagThatCannotSwitchOnItsTemperatureStillSendsItsBeats() throws Exception {
        // Both addresses go into one ble.devices value joined by " | ", with the tag first.
        startWithBle(BleDeviceStub.SENSORTAG_ADDRESS + " | " + BleDeviceStub.STRAP_ADDRESS);
        final BleDeviceStub tag = BleDeviceStub.sensorTag(activity);
        // the temperature is the last of the tag's sensors that the service switches on
        tag.refuseNotifications("f000aa01-0451-4000-b000-000000000000");
        // The 30 tries allowed here, more than the 20 of the single-device tests, leave room for
        // the tag's failed setup before the strap's beats must arrive.
        final BleDeviceStub strap = BleDeviceStub.heartrateStrap(activity);
        AppStart.waitFor(30, () -> strap.sendHeartrate(72, false));
        AppStart.idle();
        assertEquals(72, MapDataAndroid.getInstance().getHeartrate(), 0);
    }

    private static BluetoothGattCharacteristic value(final String pUuid, final int... pBytes) {
        // Each int is cast to byte, keeping its low 8 bits, so 0xfd fits as a negative byte.
        final byte[] bytes = new byte[pBytes.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) pBytes[i];
        }
        // Properties and permissions are 0; only the UUID and the value are set.
        final BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(pUuid), 0, 0);
        c.setValue(bytes);
        return c;
    }

    @Test
    public void heartrateFlagsChooseTheWidthAndTheAmbientTemperatureIsSigned() {
        final BleSensor<?> heartrate = BleSensors.getSensor(HEARTRATE);
        // flags 0x10: uint8 beats followed by an RR interval
        heartrate.onCharacteristicChanged(value("00002a37-0000-1000-8000-00805f9b34fb", 0x10, 72, 0x55, 0x03));
        // Bit 0 of the flags is clear, so the beats are the single byte 72; the RR bytes after it
        // do not change the result.
        assertEquals(72, heartrate.getData());
        // flags 0x01: uint16 beats
        heartrate.onCharacteristicChanged(value("00002a37-0000-1000-8000-00805f9b34fb", 0x01, 0x2c, 0x01));
        // Bit 0 is set, so the beats are the little-endian 16-bit value of 0x2c, 0x01, that is
        // 0x012c = 300.
        assertEquals(300, heartrate.getData());

        final BleSensor<?> temperature = BleSensors.getSensor("f000aa00-0451-4000-b000-000000000000");
        // ambient -672 / 128 = -5.25 degrees in bytes 2 and 3
        temperature.onCharacteristicChanged(value("f000aa01-0451-4000-b000-000000000000", 0x00, 0x00, 0x60, 0xfd));
        // Bytes 0x60, 0xfd form 0xfd60, which as a signed 16-bit value is -672; the sensor's data
        // is a float array whose element 0 is the ambient value.
        assertEquals(-5.25f, ((float[]) temperature.getData())[0], 0);
    }
}
