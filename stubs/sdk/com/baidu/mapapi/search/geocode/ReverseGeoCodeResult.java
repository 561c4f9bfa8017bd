/* Stand-in for the Baidu search SDK's ReverseGeoCodeResult (stubs/): the address found for a point
 * and the places near it, with the point it was asked for. */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

	private final String address;
	private final List<PoiInfo> poiList;
	private final LatLng location;

	ReverseGeoCodeResult(String address, List<PoiInfo> poiList, LatLng location) {
		this.address = address;
		this.poiList = poiList;
		this.location = location;
	}

	public String getAddress() {
		return address;
	}

	public LatLng getLocation() {
		return location;
	}

	public List<PoiInfo> getPoiList() {
		return poiList;
	}
}
