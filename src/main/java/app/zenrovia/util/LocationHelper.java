/*
 * Wraps LocationManager for one-shot location fixes. Subclasses must supply onLocationChanged to
 * receive the result of requestLocation. getLastKnownLocation gives an immediate cached fix
 * instead, and stop cancels any pending request. The status and provider callbacks are
 * deliberately empty.
 */
package app.zenrovia.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public abstract class LocationHelper implements LocationListener {
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	private final Context context;
	private LocationManager locationManager;
	private Location currentLocation;
	
	protected LocationHelper(Context context){
		this.context=context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocation(){
        Criteria criteria=new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setBearingRequired(false);

        // A null Looper means the callback arrives on the calling thread's Looper, so call this
        // from a thread that has one, such as the main thread.
        locationManager.requestSingleUpdate(criteria, this, null);
	}
	
	public Location getLastKnownLocation(){
		// GPS is tried first and the network provider is only a fallback. The result is null when
		// neither provider has a cached fix.
		Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc==null){
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		return loc;
	}

	public void stop(){
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
