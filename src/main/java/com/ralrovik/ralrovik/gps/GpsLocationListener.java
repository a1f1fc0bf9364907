/*
 * Receives Android location and GPS status callbacks and copies them into the app's own Location
 * and GpsSatellite types, which it stores in the GpsData singleton. A new fix is mapped and
 * stored, broadcast through the service when GpsData accepts it, and then the notification is
 * refreshed. First-fix and satellite events re-read the GPS status from the service's
 * LocationManager, count visible and used satellites, and store the list and both counts. Provider
 * and status changes are only logged.
 */
package com.ralrovik.ralrovik.gps;

import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.ralrovik.ralrovik.data.GpsData;
import com.ralrovik.libator.Logger;

import java.util.Vector;

public class GpsLocationListener
implements LocationListener, GpsStatus.Listener
{
	private static final String CLASS_NAME = GpsLocationListener.class.getCanonicalName();
	/**
	 * Starts as an empty Location for the provider, so it is never null. Each new fix replaces it.
	 */
	android.location.Location lastLocation = null;
	GpsServiceAndroid service = null;

	public GpsLocationListener(final String pProvider, final GpsServiceAndroid pService)
	{
		Logger.info(CLASS_NAME, "GpsLocationListener", "LocationListener " + pProvider);
		lastLocation = new android.location.Location(pProvider);
		service = pService;
	}

	/**
	 * Copies only accuracy, altitude, bearing, latitude, longitude and speed; the fix time and any
	 * extras are not carried over.
	 */
	public static Location mapAndroidLocation(final android.location.Location pLocation)
	{
		Location location = new Location(pLocation.getProvider());
		location.setAccuracy(pLocation.getAccuracy());
		location.setAltitude(pLocation.getAltitude());
		location.setBearing(pLocation.getBearing());
		location.setLatitude(pLocation.getLatitude());
		location.setLongitude(pLocation.getLongitude());
		location.setSpeed(pLocation.getSpeed());
		return location;
	}

	public static GpsSatellite mapAndroidGpsSatellite(final android.location.GpsSatellite pSat)
	{
		GpsSatellite sat = new GpsSatellite();
		sat.setAzimuth(pSat.getAzimuth());
		sat.setElevation(pSat.getElevation());
		sat.setPrn(pSat.getPrn());
		sat.setSnr(pSat.getSnr());
		sat.setUsedInFix(pSat.usedInFix());
		return sat;
	}

	@Override
	public void onLocationChanged(final android.location.Location pLocation)
	{
		final String location = String.format("New Location Longitude: %1$s Latitude: %2$s", pLocation.getLongitude(),
				pLocation.getLatitude());

		Logger.debug(CLASS_NAME, "onLocationChanged", location);

		lastLocation = pLocation;
		try
		{
			// The broadcast runs only when setLastLocation returns true and a service was given.
			if (GpsData.getInstance().setLastLocation(mapAndroidLocation(pLocation)) == true)
			{
				if (service != null)
				{
					service.sendDataBroadcast();
				}
			}
		} catch (final Throwable e)
		{
			Logger.warn(CLASS_NAME, "onLocationChanged", e);
		}
		// Uses the static service instance, not the field, and runs whether or not GpsData
		// accepted the fix.
		if (GpsServiceAndroid.getInstance() != null)
		{
			GpsServiceAndroid.getInstance().updateNotification();
		}
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras)
	{
		// Stays null for a status code not listed below and is logged as null.
		String message = null;
		switch (status)
		{
			case LocationProvider.OUT_OF_SERVICE:
				message = "Out of Service";
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				message = "Temporarily Unavailable";
				break;
			case LocationProvider.AVAILABLE:
				message = "Available";
				break;
		}
		Logger.warn(CLASS_NAME, "onStatusChanged", message);
	}

	@Override
	public void onProviderDisabled(final String provider)
	{
		Logger.warn(CLASS_NAME, "onProviderDisabled", provider);
	}

	@Override
	public void onProviderEnabled(final String provider)
	{
		Logger.warn(CLASS_NAME, "onProviderEnabled", provider);
	}

	@Override
	public void onGpsStatusChanged(final int event)
	{
		switch (event)
		{
			case GpsStatus.GPS_EVENT_FIRST_FIX:
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			{
				// Passing null makes LocationManager return a new GpsStatus object, filled with
				// the current satellites.
				final GpsStatus status = service.getLocationManager().getGpsStatus(null);
				final Vector<GpsSatellite> sats = new Vector<GpsSatellite>();
				// Example: 8 reported satellites, 5 of them used in the fix, store nrSats 8 and
				// nrSatsUsed 5 along with all 8 mapped entries.
				int nrSats = 0;
				int nrSatsUsed = 0;
				for (final android.location.GpsSatellite sat : status.getSatellites())
				{
					final GpsSatellite satellite = mapAndroidGpsSatellite(sat);
					sats.add(satellite);
					if (sat.usedInFix() == true)
					{
						nrSatsUsed++;
					}
					nrSats++;
				}
				Logger.debug(CLASS_NAME, "onGpsStatusChanged", "nr sats: " + nrSats);
				Logger.debug(CLASS_NAME, "onGpsStatusChanged", "nr sats used: " + nrSatsUsed);
				GpsData.getInstance().setNrSats(nrSats);
				GpsData.getInstance().setNrSatsUsed(nrSatsUsed);
				GpsData.getInstance().setSatellites(sats);
			}
				break;
			// Start and stop events change no GpsData values; they are only logged.
			case GpsStatus.GPS_EVENT_STARTED:
				Logger.warn(CLASS_NAME, "onGpsStatusChanged", "GPS_EVENT_STARTED");
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Logger.warn(CLASS_NAME, "onGpsStatusChanged", "GPS_EVENT_STOPPED");
				break;
		}
	}
}
