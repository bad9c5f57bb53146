/*
 * Takes one location snapshot when it is constructed and never updates it. It asks the GPS and
 * network providers for their last known fix and keeps the one with the later timestamp. Callers
 * should check canGetLocation before reading coordinates, since both read 0.0 when no fix was
 * found or after stopUsingGPS.
 */
package com.lorvera.sdk.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's last known location from the LocationManager, from the GPS or the network
 * provider, whichever is newer.
 */
public class LorveraGPSTracker {

	private LocationManager locationManager;
	private Location location;

	public LorveraGPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				Location last = locationManager.getLastKnownLocation(provider);
				// The later getTime wins: GPS at 1000 ms and network at 2000 ms keeps the network
				// fix, and equal times keep the GPS fix because it is read first.
				if (last != null && (location == null || last.getTime() > location.getTime()))
					location = last;
			}
		} catch (Exception e) {
			// a missing permission or provider leaves no location
			LorveraLogController.error("[LorveraGPSTracker] getLastKnownLocation()", e);
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		return location != null ? location.getLatitude() : 0.0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0.0;
	}

	public void stopUsingGPS() {
		// only last known locations are read, so no listener is registered to remove
		location = null;
	}
}
