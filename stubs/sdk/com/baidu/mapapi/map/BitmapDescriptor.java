/* Stand-in for the Baidu map SDK's BitmapDescriptor (stubs/): the drawable resource a marker
 * uses. */
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
