/*
 * Receives pressure, temperature and heart rate readings from the BLE sensor side and stores them
 * in the app's map data, all through one shared instance. The Parcelable part carries no data.
 */
package com.ralrovik.ralrovik.ble;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.ralrovik.data.MapDataAndroid;
import com.ralrovik.ble.BleSensorListener;

public class RalroVikBleSensorListener implements BleSensorListener, Parcelable
{
    ////////////////////////////////////////////////////////////////////////
    // Static

    /** the only instance */
    private static final RalroVikBleSensorListener INSTANCE = new RalroVikBleSensorListener();

    /**
     * Returns the instance created when the class loads, so every caller gets the same listener.
     */
    public static RalroVikBleSensorListener getInstance()
    {
        return INSTANCE;
    }
    
    
    ////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    
    private RalroVikBleSensorListener()
    {
    }
    
    ////////////////////////////////////////////////////////////////////////
    // BleSensorListener Interface
    
    @Override
    public void setPressureMbar(float pMbar)
    {
        // The millibar value goes unchanged to the map data held by RalroVikFactory.
        RalroVikFactory.getInstance().getMapData().setPressure(pMbar);
    }

    @Override
    public void setTemperatureCelcius(float pTemp)
    {
        RalroVikFactory.getInstance().getMapData().setTemperature(pTemp);
    }

    @Override
    public void setHeartrateHz(int pRate)
    {
        // Heart rate goes to MapDataAndroid's instance directly, while pressure and temperature go
        // through RalroVikFactory's map data.
        MapDataAndroid.getInstance().setHeartrate(pRate);        
    }

    
    ////////////////////////////////////////////////////////////////////////
    // Implement Parcelable Interface
    @Override
    public int describeContents()
    {
        // 0 tells the parcel framework that the object holds no file descriptors.
        return 0;
    }


    /**
     * Writes nothing, as the listener keeps no fields; its readings live in the map data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }

}
