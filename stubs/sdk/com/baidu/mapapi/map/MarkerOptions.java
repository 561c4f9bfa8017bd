/* Stand-in for the Baidu map SDK's MarkerOptions (stubs/): holds a marker's icon, anchor, position
 * and z-index. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {

	private BitmapDescriptor icon;
	private float anchorX = 0.5f, anchorY = 1.0f;
	private LatLng position;
	private int zIndex;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float anchorX, float anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
