package com.ralrovik.ble.sensor;

import java.util.HashMap;

/**
 * The known sensors, one instance each, by service UUID.
 */
public class BleSensors {
    private static final HashMap<String, BleSensor<?>> SENSORS = new HashMap<String, BleSensor<?>>();

    static {
        add(new BleHeartrateSensor());
        add(new TiTemperatureSensor());
        add(new TiBarometerSensor());
    }

    private static void add(BleSensor<?> pSensor) {
        SENSORS.put(pSensor.getServiceUUID(), pSensor);
    }

    /**
     * @return the sensor of the service, null for an unknown one
     */
    public static BleSensor<?> getSensor(String pServiceUuid) {
        return SENSORS.get(pServiceUuid);
    }
}
