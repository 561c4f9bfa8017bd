/* Stand-in for the Baidu map SDK's MapStatusUpdate (stubs/): a change of centre or zoom (the unset
 * part is null / NaN) that BaiduMap applies. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

	final LatLng target;
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
