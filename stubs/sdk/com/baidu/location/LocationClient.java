/* Stand-in for the Baidu location SDK's LocationClient (stubs/). The location is a device: each fix
 * is read, when delivered, from a setting on this machine: the Java system property
 * "baidu.location", else the environment variable BAIDU_LOCATION, both "lat,lng[,city]", else a
 * fixed point in Beijing near the places shipped for the search stand-ins. start() delivers one
 * fix, requestLocation() one more while started, stop() drops any fix not yet delivered. Fixes
 * reach the registered listeners on the main thread, as from the SDK. */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final String DEFAULT_LOCATION = "39.915119,116.403963,北京市";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	private final Runnable deliver = new Runnable() {
		@Override
		public void run() {
			BDLocation location = readLocation();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				// A listener may stop the client: later listeners then hear nothing more.
				if (started) {
					listener.onReceiveLocation(location);
				}
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(deliver);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(deliver);
	}

	public boolean isStarted() {
		return started;
	}

	/** Returns 0 when a fix is on its way, 1 when the client is not started (the SDK's codes). */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		handler.removeCallbacks(deliver);
		handler.post(deliver);
		return 0;
	}

	private static BDLocation readLocation() {
		String setting = System.getProperty("baidu.location");
		if (setting == null) {
			setting = System.getenv("BAIDU_LOCATION");
		}
		if (setting == null) {
			setting = DEFAULT_LOCATION;
		}
		String[] f = setting.split(",", 3);
		return new BDLocation(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()),
				f.length > 2 ? f[2].trim() : null);
	}
}
