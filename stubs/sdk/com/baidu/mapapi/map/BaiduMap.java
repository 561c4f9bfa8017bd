/* Stand-in for the Baidu map SDK's BaiduMap (stubs/): holds the map status (centre, zoom), the
 * overlays added and the click listener; nothing is drawn. The default centre is Beijing, as in
 * the SDK. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private MapStatus status = new MapStatus(new LatLng(39.915119, 116.403963), 12.0f);
	private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	private OnMapClickListener onMapClickListener;

	BaiduMap() {
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = new MapStatus(update.target != null ? update.target : status.target,
				Float.isNaN(update.zoom) ? status.zoom : update.zoom);
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	public void clear() {
		overlays.clear();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}
}
