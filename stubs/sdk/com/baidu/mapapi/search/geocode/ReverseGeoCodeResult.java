/* Stand-in for the Baidu search SDK's ReverseGeoCodeResult (stubs/): the address found for a point
 * and the places near it. */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

	private final String address;
	private final List<PoiInfo> poiList;

	ReverseGeoCodeResult(String address, List<PoiInfo> poiList) {
		this.address = address;
		this.poiList = poiList;
	}

	public String getAddress() {
		return address;
	}

	public List<PoiInfo> getPoiList() {
		return poiList;
	}
}
