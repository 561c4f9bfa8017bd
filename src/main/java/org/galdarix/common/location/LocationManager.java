/*
 * Wraps one location provider behind a lazily created singleton and hands each location fix to the
 * callbacks registered through start. The provider callback checks the coordinates. Out-of-range
 * values are reported as ERROR and leave the provider running. Valid values are saved with the
 * city in shared preferences, stop the provider and are reported as SUCCESS. Either way, every
 * pending callback is notified once and then dropped, so a caller must register again to get the
 * next fix.
 */
package org.galdarix.common.location;

import android.app.Application;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.common.util.SharePreferenceUtil;

public class LocationManager {

	private static LocationProvider provider = null;
	private static LocationManager locationManager = null;
	private List<LocateResultCallback> callbackList = new ArrayList<LocateResultCallback>();

	private LocationManager(final Application application) {
		provider = new LocationProvider(application) {

			@Override
			public void callback(BDLocation location) {
				String city = location.getCity();
				double lng = location.getLongitude();
				double lat = location.getLatitude();
				// Longitude must lie in -180..180 and latitude in -90..90; for example, a fix of
				// (200, 30) goes to onError and is neither stored nor stops locating.
				if (lng < -180 || lng > 180 || lat < -90 || lat > 90) {
					onError(lng, lat);
				} else {
					SharePreferenceUtil.getInstance(application).setCoordinate(
							lng, lat);
					SharePreferenceUtil.getInstance(application).setCity(city);
					provider.stopLocation();
					onLocate(lng, lat);
				}
			}
		};
	}

	private void onError(double lon, double lat) {
		// The list is copied and cleared before notifying. A callback that calls start(callback)
		// from inside onReceiveLocation is therefore queued for the next fix rather than this one,
		// and the loop never iterates a list that is being changed.
		List<LocateResultCallback> pending = new ArrayList<LocateResultCallback>(callbackList);
		callbackList.clear();
		for (LocateResultCallback callback : pending) {
			callback.onReceiveLocation(LocateResultCallback.Result.ERROR, lon,
					lat);
		}
	}

	private void onLocate(double lon, double lat) {
		List<LocateResultCallback> pending = new ArrayList<LocateResultCallback>(callbackList);
		callbackList.clear();
		for (LocateResultCallback callback : pending) {
			callback.onReceiveLocation(LocateResultCallback.Result.SUCCESS,
					lon, lat);
		}
	}

	public static void init(Application application) {
		locationManager = new LocationManager(application);
	}

	/**
	 * Builds the manager only when none exists; later calls return the existing instance and
	 * ignore the application passed in.
	 */
	public static LocationManager getInstnace(Application application) {
		if (locationManager == null)
			init(application);
		return locationManager;
	}

	/**
	 * Locates without registering a callback; a valid fix is still written to preferences.
	 */
	public void start() {
		provider.startLocation();
	}

	public void start(LocateResultCallback callback) {
		callbackList.add(callback);
		provider.startLocation();
	}

	public void stop() {
		provider.stopLocation();
	}

}
