/* Stand-in for the Baidu search SDK's PoiSearch (stubs/): nearby search in the shipped place list
 * (core.PlaceList): the places whose name or address contains the keyword, nearest to the centre
 * first, cut into pages; an empty page is RESULT_NOT_FOUND. The answer reaches the listener on the
 * main thread, as from the SDK. */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchNearby(PoiNearbySearchOption option) {
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		if (option.keyword != null) {
			for (PoiInfo poi : PlaceList.byDistance(option.location)) {
				if (poi.name.contains(option.keyword) || poi.address.contains(option.keyword)) {
					found.add(poi);
				}
			}
		}
		int from = Math.min(option.pageNum * option.pageCapacity, found.size());
		int to = Math.min(from + option.pageCapacity, found.size());
		final PoiResult result = new PoiResult(new ArrayList<PoiInfo>(found.subList(from, to)));
		if (from == to) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		}
		final OnGetPoiSearchResultListener target = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				target.onGetPoiResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
