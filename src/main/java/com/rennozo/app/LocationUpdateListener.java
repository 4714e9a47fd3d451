/*
 * Forwards each location fix to the compose screen. A disabled provider is passed on as a null
 * location, and other provider events are ignored.
 */
package com.rennozo.app;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class LocationUpdateListener implements LocationListener {
	
	final NewMessage message;
	
	LocationUpdateListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		message.updateWithNewLocation(location);
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		message.updateWithNewLocation(null);
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
