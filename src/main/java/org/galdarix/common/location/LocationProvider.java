package org.galdarix.common.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * Wraps one Baidu LocationClient. Every fix the client delivers after startLocation is passed to
 * callback until stopLocation is called.
 */
public abstract class LocationProvider {

	private LocationClient locationClient;

	public LocationProvider(Context context) {
		locationClient = new LocationClient(context);
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				callback(location);
			}
		});
	}

	public abstract void callback(BDLocation location);

	/**
	 * Starts the client, or asks a client already started for one more fix.
	 */
	public void startLocation() {
		if (locationClient.isStarted()) {
			locationClient.requestLocation();
		} else {
			locationClient.start();
		}
	}

	public void stopLocation() {
		locationClient.stop();
	}
}
