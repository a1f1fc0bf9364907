/*
 * Keeps a saved list of BLE device addresses under the configuration key "ble.devices", connects
 * to those devices and passes their sensor readings to registered BleSensorListener objects.
 * onCreate checks BLE support and builds a scanner; onStartCommand connects the saved addresses 5
 * s later and may register a listener class named in the Intent. The callbacks, which BleService
 * delivers on the main thread, enable sensors once services are found, relay each reading to every
 * listener and schedule reconnects. Static methods edit the saved list and the shared device and
 * listener vectors, reaching the running service through instance.
 */
package com.ralrovik.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralrovik.ble.ble.BleDevicesScanner;
import com.ralrovik.ble.ble.BleUtils;
import com.ralrovik.ble.config.BleConfigKeys;
import com.ralrovik.ble.sensor.BleSensors;
import com.ralrovik.libator.Configuration;
import com.ralrovik.libator.Logger;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BleSensorsService extends BleService implements BleConfigKeys {
	private static final  String                                	CLASS_NAME    = 
																		BleSensorsService.class.getName ();
	
	/**
	 * Intent extra holding the fully qualified name of a BleSensorListener class that
	 * onStartCommand loads and registers.
	 */
	public  final static String EXTRA_LISTENER_CLASSNAME 			= "listener";
    
	/**
	 * Devices found by scanning or connected from the saved list. It is static, so it outlives one
	 * service instance, and each add is preceded by a contains check to avoid duplicates.
	 */
	private static final  Vector<BluetoothDevice>                 	devices       = 
																		new Vector<BluetoothDevice> ();

	/**
	 * Stays null when onCreate stops early, which onStartCommand, onDestroy and startScanner check
	 * before use.
	 */
	private BleDevicesScanner                                       scanner;
	/**
	 * Runs the service's delayed jobs (the connects at start, the reconnects, the scan stops) on
	 * one thread, which onDestroy ends with the jobs still pending.
	 */
	private final ScheduledExecutorService                          scheduler     = 
	                                                                    Executors.newSingleThreadScheduledExecutor ();
    /**
     * Set in onCreate. The static list methods and the reconnect job reach the service's
     * BleManager through it, so they need onCreate to have run.
     */
    private static BleSensorsService								instance	= null;
    /**
     * Receivers of readings from onDataAvailable. It is static and shared by all service
     * instances, and a Vector, so adds and removes from other threads are synchronized.
     */
    private static Vector<BleSensorListener>						listener	= 
                                                                       new Vector<BleSensorListener> ();
    
    
    /**
     * Returns null before the first onCreate.
     */
    public static BleSensorsService getInstance () {
      return instance;
    } // getInstance
    

	@Override
	public void onCreate () {
		super.onCreate ();
		Logger.info (CLASS_NAME, "onCreate", "start");
        // Set before the BLE checks, so it points at this service even when onCreate then calls
        // stopSelf.
        instance     = this;

		// ensure BLE is support on this device
		int lBleStatus = BleUtils.getBleStatus (getBaseContext ());
    	// A missing BLE feature or Bluetooth adapter stops the service. Any other status is taken as
    	// BLE being available.
    	switch (lBleStatus) {
    	case BleUtils.STATUS_BLE_NOT_AVAILABLE:
	        Logger.warn (CLASS_NAME, "onCreate", "BluetoothLE not available");
			stopSelf ();
    		break;
    	case BleUtils.STATUS_BLUETOOTH_NOT_AVAILABLE:
	        Logger.warn (CLASS_NAME, "onCreate", "Bluetooth not available");
			stopSelf ();
    		break;
    	default:
	        Logger.info (CLASS_NAME, "onCreate", "default: " + lBleStatus);

			// BLE is supported
			// try to initialize adapater
			Logger.debug (CLASS_NAME, "onCreate", "try to initialize BleManager");
        
			// A failed initialize stops the service before the scanner exists, leaving scanner
			// null.
			if (!getBleManager ().initialize (getBaseContext ())) {
				stopSelf ();
				break;
			} // if
            
            // fetch bluetooth adapter so we can start scanning later
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter (getBaseContext ());
            
            // The callback only records new devices and ignores the RSSI and advertisement bytes.
            // Scanning begins only when startScanner is called.
            scanner = 
                new BleDevicesScanner (adapter, new BluetoothAdapter.LeScanCallback () {
                  @Override
                  public synchronized void onLeScan (final BluetoothDevice pDevice, 
                                                     int pRSSI, byte[] pRawData) {
                   if (!devices.contains (pDevice)) {
                     devices.add (pDevice);
                     Logger.warn (CLASS_NAME, "onLeScan", "new device discovered: " + 
                                                  pDevice.getName () + " " + devices.size ());
                   } // if
                  } // onLeScan
            } );
            
			// Registers this object for the callbacks that BleService forwards on the main thread;
			// without it the sensor handling below never runs.
			setServiceListener (this);
    	} // switch
	} // onCreate
	
	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
      // No scanner means onCreate found BLE unusable, so nothing is connected or registered.
      if (scanner == null) {
        return super.onStartCommand (pIntent, pFlags, pStartId);
      } // if
      
      Logger.info (CLASS_NAME, "onStartCommand", "Service started");

      // connect to all active ble devices
      scheduler.schedule (new Runnable () {
        public void run () {
          try {
            // Runs on the scheduler thread 5 s after start. The saved value separates entries by "
            // | ", and each entry's address is the text before any further "|", e.g. "AA:01 |
            // BB:02|x" gives AA:01 and BB:02. Devices are connected one by one with a 5 s pause
            // after each successful connect, so if all succeed the n-th device is tried about 5 +
            // 5(n-1) s after start.
            String lDevices = Configuration.getInstance ().getValue ("ble.devices");

            if (lDevices != null && lDevices.length () > 0) {
              String lDevs[] = lDevices.split (" \\| ");

              // loop over devices
              for (String lDev : lDevs) {
                String lAddress[] = lDev.split ("\\|");
                
                if (lAddress.length > 0) {
                  Logger.info (CLASS_NAME, "onStartCommand:run", "connect to: " + lAddress[0]);
                  BluetoothDevice lDevice = getBleManager ().connect (getBaseContext (), lAddress[0]);
                  
                  if (lDevice != null) {
                    if (!devices.contains (lDevice)) {
                      devices.add (lDevice);
                    } // if
                    
                    // FIXME: should be configurable!
                    Thread.sleep (5000);
                  } else {
                    Logger.warn (CLASS_NAME, "onStartCommand:run", "could not connect to: " + lAddress[0]);
                  } // else
                } // if
              } // for
            } // if
          } catch (Exception lExp) {
            // Also catches the InterruptedException thrown from the pause when onDestroy calls
            // shutdownNow, which ends the remaining connects.
            Logger.warn (CLASS_NAME, "onStartCommand:run", lExp);
          } // catch
        } // run
      } , 5, TimeUnit.SECONDS); // ! Executors
      
      // check if additional listener class is supplied which will:
      // - receice events
      // - read values from the BLE sensor service
      try {
        if (pIntent == null) {
          Logger.warn (CLASS_NAME, "onStartCommand", "no Intent");
        } else {
          String lListenerClassName = pIntent.getStringExtra (EXTRA_LISTENER_CLASSNAME);
          
          if (lListenerClassName != null) {
            // A class that cannot be found throws here and is logged by the outer catch.
            Class<?>       lListenerClass  = Class.forName (lListenerClassName);
            BleSensorListener   lBleSensorListener = null;
            
            try {
              // First tries a public no-argument constructor; any failure, including a failed
              // cast, leaves the listener null.
              lBleSensorListener = (BleSensorListener) lListenerClass.newInstance ();
            } catch (Exception lExp) {
              Logger.info (CLASS_NAME, "onStartCommand", "could not create class: " + 
                            lListenerClassName + " " + lExp.toString ());
            } // catch
            
            if (lBleSensorListener == null) {
              try {
                // Fallback: a public static no-argument getInstance method whose result is used as
                // the listener.
                Method lMethod = lListenerClass.getMethod ("getInstance", new Class[] { });
                
                lBleSensorListener = (BleSensorListener) lMethod.invoke (null, new Object[] { });
              } catch (Exception lExp) {
                Logger.warn (CLASS_NAME, "onStartCommand", 
                                 "could not find getInstance() in class: " + lListenerClassName);
              } // catch
            } // if
            if (lBleSensorListener != null) {
              Logger.info (CLASS_NAME, "onStartCommand", 
                               "add listener: " + lListenerClassName);
              addListener (lBleSensorListener);
            } else {
              Logger.warn (CLASS_NAME, "onStartCommand", 
                               "could not add listener: " + lListenerClassName);
            } // if else
          } else {
            Logger.info (CLASS_NAME, "onStartCommand", "no listener");
          } // if else "no listenerclass set"
        } // if else "no intent"
      } catch (Exception lExp) {
        Logger.warn (CLASS_NAME, "onStartCommand", lExp);
      } // catch

      return super.onStartCommand (pIntent, pFlags, pStartId);
    } // onStartCommand
	
    @Override
    public void onDestroy() {
		// The listener is cleared, so callbacks that BleService has already posted find null and
		// do nothing, and pending connects and reconnects are dropped.
		super.onDestroy ();
        Logger.warn (CLASS_NAME, "onDestroy", "Service stopped");
		setServiceListener (null);
		// shutdownNow also interrupts a connect loop that is running, during its pause.
		scheduler.shutdownNow ();
        
        // scanner is null when onCreate stopped early.
        if (scanner != null) {
          scanner.stop ();
        } // if
    } // onDestroy

    @Override
    public void onConnected() {
        Logger.info (CLASS_NAME, "onConnected", "Connected");
    } // onConnected

    @Override
    public void onDisconnected (BluetoothGatt gatt) {
        Logger.info (CLASS_NAME, "onDisconnected", "Disconnected");
        
        // The address is captured now because the job runs 10 s later on the scheduler thread.
        final String address = gatt.getDevice ().getAddress ();
        
        Logger.info (CLASS_NAME, "onDisconnected", "disconnected: " + address);
        
        // Try to reconnect in X seconds
        // only try reconnectinf if Ble device is still in active list
      
        scheduler.schedule (new Runnable () {
          public void run () {
            Logger.info (CLASS_NAME, "onDisconnected:run", "reconnect: " + address);
           
            // Re-reads the saved list at run time, so a device removed during the 10 s wait is not
            // reconnected. Each disconnect of a still-listed device schedules one attempt.
            if (isDeviceInActiveList (address)) {
              // Uses the static instance as the Context for the connect.
              getBleManager ().connect (getInstance (), address);
            } else {
              Logger.info (CLASS_NAME, "onDisconnected:run", "device no longer active: " + address);
            } // if else
          } // run
        } , 10, TimeUnit.SECONDS); // ! Executors
    } // onDisconnected

    @Override
    public void onServiceDiscovered (BluetoothGatt pGatt) {
        // Runs on the main thread for each GATT whose services were found. The barometer and
        // heart-rate sensors are enabled on the BLE device only when the phone reports no such
        // built-in sensor; temperature is always enabled. enableSensor skips a sensor whose
        // service this GATT lacks.
        Logger.warn (CLASS_NAME, "onServiceDiscovered", "Service discovered: " +
                                 getBleManager ().getConnectionByGatt (pGatt) +
                                 " " + pGatt);

		// enable barometric sensor
		if (!getPackageManager ().hasSystemFeature (PackageManager.FEATURE_SENSOR_BAROMETER)) {
			Logger.info (CLASS_NAME, "onServiceDiscovered", "enable barometer");
			enableSensor (pGatt, BleSensors.getSensor ("f000aa40-0451-4000-b000-000000000000"), true);
		} // if
		
		// enable Heartrate sensor
		if (!getPackageManager ().hasSystemFeature (PackageManager.FEATURE_SENSOR_HEART_RATE)) {
			Logger.info (CLASS_NAME, "onServiceDiscovered", "enable Heartrate");
			enableSensor (pGatt, BleSensors.getSensor ("0000180d-0000-1000-8000-00805f9b34fb"), true);
		} // if
		
		// enable temperatur sensor
		Logger.info (CLASS_NAME, "onServiceDiscovered", "enable temperature");
		enableSensor (pGatt, BleSensors.getSensor ("f000aa00-0451-4000-b000-000000000000"), true);
    } // onServiceDiscovered

    @Override
    public void onDataAvailable (String pServiceUuid, 
								 String pCharacteristicUuid, 
								 String pText, 
								 byte[] pData) {
        // Runs on the main thread. Each reading is taken from the sensor object in BleSensors, not
        // from pData, so the casts below rely on each sensor's getData type: Double for pressure,
        // float[] for temperature and Integer for heart rate. Any other type throws
        // ClassCastException out of this callback.
        Logger.debug (CLASS_NAME, "onDataAvailable", 
					  pCharacteristicUuid + " " + pText);

        // barometric sensor: pressure data available
        if (pCharacteristicUuid.equals ("f000aa41-0451-4000-b000-000000000000")) {
          // Divides the sensor value by 100 before passing it as millibar, e.g. 101325.0 becomes
          // 1013.25f.
          Float  lPressureData = 
            (float) ((Double) (BleSensors.getSensor (
                              "f000aa40-0451-4000-b000-000000000000").getData ()) / 100);
          
          Logger.debug (CLASS_NAME, "onDataAvailable", "pressure: " + pText + " " + lPressureData);
          
          for (BleSensorListener lListener : listener) {
            lListener.setPressureMbar (lPressureData.floatValue ());
          } // for
        } // if
        
        // temperatur sensor: temperature available
        if (pCharacteristicUuid.equals ("f000aa01-0451-4000-b000-000000000000")) {
          // Only the first element of the float array is passed on.
          Float  lValue = 
              ((float[]) (BleSensors.getSensor (
                            "f000aa00-0451-4000-b000-000000000000").getData ()))[0];

          Logger.info (CLASS_NAME, "onDataAvailable", "temperature: " + lValue);
          
          for (BleSensorListener lListener : listener) {
            lListener.setTemperatureCelcius (lValue.floatValue ());
          } // for
        } // if

        // Heartrate sensor: Heartrate available
        if (pCharacteristicUuid.equals ("00002a37-0000-1000-8000-00805f9b34fb")) {
          Logger.debug (CLASS_NAME, "onDataAvailable", "heartrate: " + 
                        BleSensors.getSensor ("0000180d-0000-1000-8000-00805f9b34fb").getData ());
          
          int lHeartrate = (Integer) BleSensors.getSensor ("0000180d-0000-1000-8000-00805f9b34fb").getData ();

          for (BleSensorListener lListener : listener) {
            lListener.setHeartrateHz (lHeartrate);
          } // for
        } // if
    } // onDataAvailable
    
    public Vector<BluetoothDevice> getAvailableDevices () {
      // Returns a shallow copy, so callers can iterate or change it without affecting the shared
      // vector; the BluetoothDevice objects themselves are shared.
      return (Vector<BluetoothDevice>) devices.clone ();
    } // getAvailableDevices
    
    public void startScanner () {
      // Does nothing unless the configuration flag "ble.allowed" is true.
      if (Configuration.getInstance ().getBooleanValue ("ble.allowed")) {
        if (scanner != null) {
          Logger.warn (CLASS_NAME, "startScanner", "start");
          scanner.start ();
          
          // stop scanner after a while
          startScanStopper ();
        } else {
          Logger.warn (CLASS_NAME, "startScanner", "no scanner");
        } // if else
      } // if
    } // startScanner

    /**
     * Stops the scan 10 s after it was started. Every call schedules its own stop.
     */
    private void startScanStopper () {
      scheduler.schedule (new Runnable () {
        public void run () {
          // Runs on the scheduler thread. onDestroy's shutdownNow drops a pending stop, and
          // onDestroy then stops the scanner itself.
          scanner.stop ();
          Logger.info (CLASS_NAME, "startScanStopper:run", "bluetooth discovery stopped");
        } // run
      } , 10, TimeUnit.SECONDS); // ! Executors
    } // startScanStopper
    
    /**
     * Parses the saved "ble.devices" value the same way as the start-up connect loop and compares
     * addresses ignoring case, so "aa:01" matches "AA:01". A missing or empty value, or any
     * exception while reading it, gives false.
     */
    public static boolean isDeviceInActiveList (String pAddress) {
      Logger.trace (CLASS_NAME, "isDeviceInActiveList", "start: " + pAddress);

      try {
        String lDevices = Configuration.getInstance ().getValue ("ble.devices");

        if (lDevices != null && lDevices.length () > 0) {
          String lDevs[] = lDevices.split (" \\| ");

          // loop over devices
          for (String lDev : lDevs) {
            String lAddress[] = lDev.split ("\\|");
            
            if (lAddress.length > 0) {
              String                    lCmpAddress = lAddress[0];
              Logger.trace (CLASS_NAME, "isDeviceInActiveList", "check: " + lCmpAddress);
              
              if (lCmpAddress.equalsIgnoreCase (pAddress)) {
                Logger.trace (CLASS_NAME, "isDeviceInActiveList", "found: " + pAddress);

                return true;
              } // if
            } // if
          } // for
        } // if
      } catch (Exception lExp) {
        Logger.warn (CLASS_NAME, "isDeviceInActiveList", lExp);
      } // catch
      
      Logger.trace (CLASS_NAME, "isDeviceInActiveList", "not found: " + pAddress);
      
      return false;
    } // isDeviceInActiveList
    
    /**
     * Synchronized on the class, so two concurrent adds cannot both read the old list and
     * overwrite each other's append. The address is appended with the " | " separator, e.g.
     * "AA:01" plus "BB:02" gives "AA:01 | BB:02".
     */
    public static synchronized void addDeviceToActiveList (String pAddress) {
      Logger.trace (CLASS_NAME, "addDeviceToActiveList", "start");
      
      try {
        if (!isDeviceInActiveList (pAddress)) {
          String lDevices = Configuration.getInstance ().getValue ("ble.devices");
          
          if (lDevices == null) 
            lDevices = "";
          
          if (!lDevices.isEmpty ())
            lDevices += " | ";
          lDevices += pAddress;
          
          Logger.warn (CLASS_NAME, "addDeviceToActiveList", "new devices: " + lDevices);
          
          // The list is saved before the connect, so a failed connect, or a null getInstance when
          // no service is running, still leaves the address in the list for the next start; the
          // resulting exception is logged below.
          Configuration.getInstance ().setValue ("ble.devices", lDevices, true);
          
          // activate device
          BluetoothDevice lDevice = 
                          getInstance ().getBleManager ().connect (getInstance (), 
                                                                   pAddress);
          
          if (lDevice != null) {
            if (!devices.contains (lDevice)) {
              devices.add (lDevice);
            } // if
          } else {
            Logger.info (CLASS_NAME, "addDeviceToActiveList", 
                             "could not connect to: " + pAddress);
          } // if else
        } else {
          Logger.info (CLASS_NAME, "addDeviceToActiveList", 
                           "device already in list: " + pAddress);
        } // if else
      } catch (Exception lExp) {
        Logger.warn (CLASS_NAME, "addDeviceToActiveList", lExp);
      } // catch
    } // addDeviceToActiveList
    
    /**
     * Rebuilds the list from the entries whose address differs, ignoring case, and disconnects the
     * matching one, e.g. "AA:01 | BB:02 | CC:03" without "bb:02" becomes "AA:01 | CC:03". Only the
     * address part of each kept entry is written back, so any text after a further "|" is dropped.
     */
    public static void removeDeviceFromActiveList (String pAddress) {
      Logger.trace (CLASS_NAME, "removeDeviceFromActiveList", "start");
      
      StringBuffer  lSb           = null;
      
      try {
        if (isDeviceInActiveList (pAddress)) {
          String lDevices = Configuration.getInstance ().getValue ("ble.devices");
          
          lSb = new StringBuffer ();

          if (lDevices != null && lDevices.length () > 0) {
            String lDevs[] = lDevices.split (" \\| ");

            // loop over devices
            for (String lDev : lDevs) {
              String lAddress[] = lDev.split ("\\|");
              
              if (lAddress.length > 0) {
                String                    lCmpAddress = lAddress[0];
                Logger.trace (CLASS_NAME, "removeDeviceFromActiveList", "check: " + lCmpAddress);
                
                if (!lCmpAddress.equalsIgnoreCase (pAddress)) {
                  if (lSb.length () > 0)
                    lSb.append (" | ");
                  
                  lSb.append (lCmpAddress);
                } else {
                  // disconnect from Device
                  BluetoothDevice lDevice = 
                      getInstance ().getBleManager ().disconnect (pAddress);
                  
                  // Removes the device that BleManager returned for the address from the shared
                  // vector.
                  devices.remove (lDevice);
                  
                  Logger.warn (CLASS_NAME, "removeDeviceFromActiveList", "devices: " + devices.size ());
                } // if else
              } // if
            } // for
          } // if

          Logger.warn (CLASS_NAME, "removeDeviceFromActiveList", "new devices: " + lSb.toString ());
          
          Configuration.getInstance ().setValue ("ble.devices", lSb.toString (), true);
        } else {
          Logger.info (CLASS_NAME, "removeDeviceFromActiveList", "device not in list: " + pAddress);
        } // if else
      } catch (Exception lExp) {
        Logger.warn (CLASS_NAME, "removeDeviceFromActiveList", lExp);
      } // catch
    } // removeDeviceFromActiveList

    /**
     * Listeners are called on the main thread from onDataAvailable.
     */
    public static void addListener (BleSensorListener pListener) {
      listener.add (pListener);
    } // addListener
    
    public static void removeListener (BleSensorListener pListener) {
      listener.remove (pListener);
    } // removeListener
    

} // BleSensorsService
