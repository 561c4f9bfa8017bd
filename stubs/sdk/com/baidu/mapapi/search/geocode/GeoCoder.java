/* Stand-in for the Baidu search SDK's GeoCoder (stubs/): reverse geocoding against the shipped place
 * list (core.PlaceList). The address is that of the nearest place and the POI list holds the places
 * within RADIUS metres, nearest first; with none in reach the result is RESULT_NOT_FOUND. The answer
 * reaches the listener on the main thread, as from the SDK. */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {

	private static final double RADIUS = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		List<PoiInfo> near = new ArrayList<PoiInfo>();
		for (PoiInfo poi : PlaceList.byDistance(option.location)) {
			if (PlaceList.distance(option.location, poi.location) <= RADIUS) {
				near.add(poi);
			}
		}
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(
				near.isEmpty() ? null : near.get(0).address, near, option.location);
		if (near.isEmpty()) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		}
		final OnGetGeoCoderResultListener target = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				target.onGetReverseGeoCodeResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
