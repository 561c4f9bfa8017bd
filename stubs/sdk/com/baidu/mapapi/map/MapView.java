/* Stand-in for the Baidu map SDK's MapView (stubs/): a plain view that draws no map; layouts can
 * hold it and it hands out its BaiduMap, which keeps the map state. With no native map behind it,
 * its lifecycle calls have nothing to pause or release. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	private final BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
