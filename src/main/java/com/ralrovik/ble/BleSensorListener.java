package com.ralrovik.ble;

/**
 * Receives the readings of the BLE sensors; BleSensorsService hands each new value to every
 * registered listener.
 */
public interface BleSensorListener {
    void setPressureMbar(float pMbar);

    void setTemperatureCelcius(float pTemp);

    void setHeartrateHz(int pRate);
}
