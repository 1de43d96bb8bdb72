/*
 * Runs as a foreground service that registers itself for location fixes and copies each fix into
 * the shared AppState latitude and longitude. requestUpdates prefers GPS and falls back to the
 * network provider only when GPS is disabled. onCreate must obtain locationManager before
 * requestUpdates uses it, and onDestroy unregisters the listener. The provider field records which
 * source was chosen, so a status change from a different provider repeats the choice.
 */
package nu.obtalix.gammaguard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.ct007.utilities.CommonUtils;

public class LocationService extends Service implements LocationListener {

	private LocationManager locationManager;
	private AppState state = AppState.instance;
	public DetectorSettings settings = DetectorSettings.instance;
	/**
	 * Stays empty when neither GPS nor network is enabled, in which case no updates are requested
	 * at all.
	 */
	private String provider = "";
	
	
	public void requestUpdates() {
		boolean gpsEnabled =locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (gpsEnabled) {
			Log.d("LocationService","Requesting GPS to deliver updates");
			// Asks for a fix at most every 5000 ms and only after a move of at least 10 metres.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000,10, this);
			provider = LocationManager.GPS_PROVIDER;
		}
		else if(networkEnabled){
			Log.d("LocationService","Requesting Network to deliver updates");
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,5000,10, this);	
			provider = LocationManager.NETWORK_PROVIDER;
		}	
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("LocationService","Location service started!");
		startForeground(4,CommonUtils.buildNotification(this, ""));
		locationManager =(LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
		requestUpdates();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);		
		Log.d("LocationService","Location service stopped");
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Latitude is stored in state.latitude and longitude in state.longitude, so readers of
		// those fields get coordinates.
		state.latitude = location.getLatitude();
		state.longitude = location.getLongitude();
		Log.d("LocationService","Lat: " + String.valueOf(state.latitude) 
				+ " Long:" + String.valueOf(state.longitude));
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d("LocationService","Turning share data off");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("LocationService","Provider has been enabled!");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not sticky, so the system does not recreate this service after killing it.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onStatusChanged(String pvdr, int status, Bundle extras) {
		// Status changes from the provider already in use are ignored; any other provider makes
		// requestUpdates run its GPS-first choice again.
		if(!pvdr.equals(this.provider)) {
			this.requestUpdates();
		}
	}
}
