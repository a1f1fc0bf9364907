/*
 * Bound Android service that owns one BleManager, registers itself as its listener in onCreate,
 * and hands each manager callback on to a second listener set through setServiceListener. Data
 * readings are also sent as a broadcast Intent carrying the service and characteristic UUIDs, the
 * text and the raw bytes. Forwarding is posted to the main looper, so the second listener runs on
 * the main thread. Clients bind through LocalBinder to get the service object itself; unbinding
 * closes the manager, and destruction disconnects and closes it.
 */
package com.ralrovik.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ralrovik.ble.ble.BleManager;
import com.ralrovik.ble.ble.BleServiceListener;
import com.ralrovik.ble.sensor.BleSensor;
import com.ralrovik.libator.Logger;

import java.util.List;

public class BleService extends Service implements BleServiceListener {
  private static final String CLASS_NAME          = BleService.class.getName();

  /**
   * Actions and extras are namespaced by this package, e.g.
   * "com.ralrovik.ble.ACTION_GATT_CONNECTED".
   */
  private static final String INTENT_PREFIX       = BleService.class.getPackage().getName();

  /**
   * Action names are built from the package prefix, so receivers must match the full prefixed
   * string.
   */
  public static final String ACTION_GATT_CONNECTED          = INTENT_PREFIX + ".ACTION_GATT_CONNECTED";
  public static final String ACTION_GATT_DISCONNECTED       = INTENT_PREFIX + ".ACTION_GATT_DISCONNECTED";
  public static final String ACTION_GATT_SERVICES_DISCOVERED  =
                                                               INTENT_PREFIX        +
                                                               ".ACTION_GATT_SERVICES_DISCOVERED";
  public static final String ACTION_DATA_AVAILABLE            = INTENT_PREFIX + ".ACTION_DATA_AVAILABLE";

  /**
   * Extra keys for the ACTION_DATA_AVAILABLE broadcast built in onDataAvailable.
   */
  public static final String EXTRA_SERVICE_UUID               = INTENT_PREFIX + ".EXTRA_SERVICE_UUID";
  public static final String EXTRA_CHARACTERISTIC_UUID        = INTENT_PREFIX + ".EXTRA_CHARACTERISTIC_UUI";
  public static final String EXTRA_DATA                       = INTENT_PREFIX + ".EXTRA_DATA";
  public static final String EXTRA_TEXT                       = INTENT_PREFIX + ".EXTRA_TEXT";

  /**
   * Created with the service and shared with subclasses through getBleManager; BleSensorsService
   * also reaches it from static methods.
   */
  private final BleManager manager = new BleManager();

  /**
   * The same binder object is returned to every client.
   */
  private final IBinder binder = new LocalBinder ();
  /**
   * Runs forwarded callbacks on the main thread, whatever thread BleManager calls from.
   */
  private final Handler uiThreadHandler = new Handler (Looper.getMainLooper ());
  /**
   * Read when each posted Runnable runs, not when it is posted, so a listener set to null in the
   * meantime receives nothing.
   */
  private BleServiceListener serviceListener;



  @Override
  public void onCreate () {
    super.onCreate ();

    // Without this registration the manager's connection and data events never reach this class.
    manager.setServiceListener (this);
  } // onCreate
  
  @Override
  public IBinder onBind (Intent intent) {
    return binder;
  } // onBind

  @Override
  public boolean onUnbind(Intent intent) {
    // After using a given device, you should make sure that BluetoothGatt.close() is called
    // such that resources are cleaned up properly.  In this particular example, close() is
    // invoked when the UI is disconnected from the Service.

    manager.close ();

    return super.onUnbind (intent);
  } // onUnbind

  @Override
  public void onDestroy () {
    super.onDestroy ();
    // Disconnects before closing. BleSensorsService's onDestroy calls this first, so the manager
    // is shut down before that class stops its scheduler and scanner.
    manager.disconnect ();
    manager.close ();
  } // onDestroy


  public void updateSensor (String pAddress, BleSensor<?> pSensor) {
      manager.updateSensor (pAddress, pSensor);
  } // updateSensor
  
  public BleManager getBleManager () {
    return manager;
  } // getBleManager

  public void setServiceListener (BleServiceListener pBleServiceListener) {
    this.serviceListener = pBleServiceListener;
  } // setServiceListener


  public void enableSensor (final BluetoothGatt pGatt, 
    final BleSensor<?> pSensor,
    final boolean pEnable) {
    Logger.debug (CLASS_NAME, "enableSensor", "start: " + pSensor.getClass().getName());

    // The sensor is enabled only when this GATT offers the sensor's service UUID; otherwise a
    // warning is logged and the manager is not called.
    if (getService (pGatt, pSensor.getServiceUUID ()) != null) {
      manager.enableSensor (pGatt, pSensor, pEnable);
    } else {
      Logger.warn (CLASS_NAME, "enableSensor", "service " + pSensor.getServiceUUID () + 
                    " not found: " +
                    pSensor.getClass().getName());
    } // if else
  } // enableSensor
  
  private BluetoothGattService getService (BluetoothGatt pGatt, String pUuid) {
    return manager.getService (pGatt, pUuid);
  } // getService

  public List<BluetoothGattService> getSupportedGattServices(String pAddress) {
    return manager.getSupportedGattServices(pAddress);
  } // getSupportedGattServices


  /* (non-Javadoc)
   * @see com.ralrovik.ble.ble.BleServiceListener#onConnected()
   */
  @Override
  public void onConnected () {
    broadcastUpdate(ACTION_GATT_CONNECTED);

    // Posted rather than called directly, so the listener runs later on the main thread, not
    // inside the BleManager callback.
    uiThreadHandler.post (new Runnable () {
      @Override
      public void run () {
        if (serviceListener != null) {
          serviceListener.onConnected ();
        } // end of "if (serviceListener != null)"
      } // end of "run()"
    });
  } // onConnected


  /* (non-Javadoc)
   * @see com.ralrovik.ble.ble.BleServiceListener#onDisconnected(android.bluetooth.BluetoothGatt)
   */
  @Override
  public void onDisconnected (final BluetoothGatt pGatt) {
    broadcastUpdate (ACTION_GATT_DISCONNECTED);
    uiThreadHandler.post (new Runnable () {
      @Override
      public void run () {
        if (serviceListener != null) {
          serviceListener.onDisconnected (pGatt);
        } // end of "if (serviceListener != null)"
      } // end of "run()"
    });
  } // onDisconnected


  /* (non-Javadoc)
   * @see com.ralrovik.ble.ble.BleServiceListener#onServiceDiscovered(android.bluetooth.BluetoothGatt)
   */
  @Override
  public void onServiceDiscovered (final BluetoothGatt pGatt) {
    broadcastUpdate (ACTION_GATT_SERVICES_DISCOVERED);
    uiThreadHandler.post (new Runnable () {
      @Override
      public void run () {
        if (serviceListener != null) {
          serviceListener.onServiceDiscovered (pGatt);
        } // end of "if (serviceListener != null)"
      } // end of "run()"
    });
  } // onServiceDiscovered


  /* (non-Javadoc)
   * @see com.ralrovik.ble.ble.BleServiceListener#onDataAvailable(java.lang.String, java.lang.String, java.lang.String, byte[])
   */
  @Override
  public void onDataAvailable (
      final String pServiceUuid,
      final String pCharacteristicUuid,
      final String pText,
      final byte[] pData) {
    Logger.warn (CLASS_NAME, "onDataAvailable", "start");
    // The broadcast carries the same four values the listener gets; receivers read them with the
    // EXTRA_ keys above.
    final Intent intent = new Intent (ACTION_DATA_AVAILABLE);
    intent.putExtra (EXTRA_SERVICE_UUID, pServiceUuid);
    intent.putExtra (EXTRA_CHARACTERISTIC_UUID, pCharacteristicUuid);
    intent.putExtra (EXTRA_TEXT, pText);
    intent.putExtra (EXTRA_DATA, pData);
    sendBroadcast (intent);

    uiThreadHandler.post (new Runnable () {
      @Override
      public void run () {
        if (serviceListener != null) {
          serviceListener.onDataAvailable (
              pServiceUuid,
              pCharacteristicUuid,
              pText,
              pData);
        } // end of "if (serviceListener != null)"
      } // end of "run()"
    });
  } // onDataAvailable

  private void broadcastUpdate(final String action) {
  }

  public class LocalBinder extends Binder {
    /**
     * Gives a bound client in the same process direct access to this service object and its public
     * methods.
     */
    public BleService getService () {
      return BleService.this;
    }
  }

} // class BleService
