/*
 * Builds location data for the PANI header and hands it to the native SIP layer through the JNI
 * manager. The constructor fetches the location and telephony services. registerForGPSEvents
 * subscribes one listener for GPS and one for network location, and every location change calls
 * updatePaniHeaderInfo. That method reads the last known GPS fix, falls back to the network fix
 * and then to the GSM cell id, and passes the result on. Subscribing and unsubscribing both act
 * only while PANI is enabled in the application.
 */
package com.belrito.android.common.connection;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.belrito.common.application.ClientCommonApplication;

public class PaniHeaderInfoProvider 
{
	private CurrentLocationListener gpsLocationListener;
	private CurrentLocationListener networkLocationListener;
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;
	/**
	 * Shared "no cell id" marker. It is the default in getCellId and the test for failure in
	 * generatePaniHeaderData.
	 */
	private static int UNKNOWN = -1;
	private ClientCommonApplication app;
	
	public PaniHeaderInfoProvider(ClientCommonApplication ctx)
	{
		this.app = ctx;
    	locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
    	telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		gpsLocationListener = new CurrentLocationListener();
		networkLocationListener = new CurrentLocationListener(); 
	}
	
	public void registerForGPSEvents()
	{
		if (app.isPaniEnabled())
		{
			final long locationUpdateInterval = ClientCommonApplication.getInstance().getUCConfiguration().getGpsLocationUpdateInterval();
			// Posting to the main looper makes the location callbacks arrive on the main thread,
			// whichever thread called this method.
			Handler h = new Handler(app.getMainLooper());
			h.post(new Runnable(){
				public void run() {
					// Updates arrive at most every locationUpdateInterval milliseconds, and only
					// after at least 200 metres of movement.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationUpdateInterval, 200, gpsLocationListener);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationUpdateInterval, 200, networkLocationListener);
				}
			});
		}
	}
	
	public void unregisterForGPSEvents()
	{
		if (app.isPaniEnabled())
		{
			Handler h = new Handler(app.getMainLooper());
			h.post(new Runnable(){
				public void run() {
					locationManager.removeUpdates(gpsLocationListener);
					locationManager.removeUpdates(networkLocationListener);
				}
			});
		}
	}
	
	/**
	 * Updates PANI header info.
	 */
	public void updatePaniHeaderInfo()
	{
		// While SIP is active the previous header is cleared first, so a failed generation below
		// leaves no stale location in place.
		if (app.isSipActive())
		{
			app.getTPJniManager().clearPaniHeaderInfo();
		}
		
		if (app.isPaniEnabled())
		{
			try
			{
		    	// A PaniHeaderException means neither a location nor a cell id was found, and
		    	// nothing is set in that case.
		    	app.getTPJniManager().setPaniHeaderInfo(generatePaniHeaderData());
			} 
			catch (PaniHeaderException e)
			{
	
			}
		}
	}
	
	private class PaniHeaderException extends Exception
	{
		private static final long serialVersionUID = -8014189996178723370L;
	}
	
	/**
	 * Generates PaniHeaderInfo
	 * @return PaniHeaderInfo 
	 * @throws PaniHeaderException if it failed to generate PANI header data
	 */
	private PaniHeaderInfo generatePaniHeaderData() throws PaniHeaderException
	{	
		// Uses the cached last known fixes rather than waiting for a fresh one. The Location
		// passed to the listener is not used.
		Location location = getLocationFromProvider(LocationManager.GPS_PROVIDER); 
		
		if (location == null)
		{
			location = getLocationFromProvider(LocationManager.NETWORK_PROVIDER);
		}
		
		// These stay at -200 when only the cell id is known. When a location is found, the cell id
		// stays UNKNOWN instead.
		double latitude = -200;
		double longitude = -200;
		
		int cellId = UNKNOWN;
		
		if (location == null)
		{
			//no gps data - try using cell id to provide PANI  
			cellId = getCellId();
			if (cellId == UNKNOWN)
			{
				throw new PaniHeaderException();
			}
		}
		else
		{
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		
		PaniHeaderInfo paniInfo = new PaniHeaderInfo(latitude, longitude, cellId);
		
		return paniInfo;
	}
	
	private Location getLocationFromProvider(String provider)
	{
		// Only enabled providers are queried. A disabled provider, or one with no fix yet, yields
		// null.
		boolean isProviderEnabled = locationManager.isProviderEnabled(provider); 
		if (isProviderEnabled)
		{
			return locationManager.getLastKnownLocation(provider);
		}
		
		return null;
		
	}
	
	private int getCellId()
	{
		GsmCellLocation cellLocation = null;
		
		int id = UNKNOWN;
		
		try
		{
			// A cell location that is not a GsmCellLocation fails the cast. The exception is
			// swallowed and the id stays UNKNOWN, just as when the service returns null.
			cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
		}
		catch(Exception e)
		{
			
		}
		
		if (cellLocation != null)
		{
			id = cellLocation.getCid();
		}
		
		return id;
	}
	
	
	private class CurrentLocationListener implements LocationListener 
	{    	
        /**
         * Only triggers a recomputation. The other three callbacks do nothing.
         */
        public void onLocationChanged(Location loc) 
        {
            updatePaniHeaderInfo();
        }

        public void onProviderDisabled(String provider) 
        {
        }

        public void onProviderEnabled(String provider) 
        {
        }

        public void onStatusChanged(String provider, int status, 
                Bundle extras) 
        {
        }
	}
}
