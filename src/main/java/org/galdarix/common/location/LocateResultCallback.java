/*
 * Callback that reports a location result, success or error, with its coordinates.
 */
package org.galdarix.common.location;

public interface LocateResultCallback {

	static enum Result {
		SUCCESS, ERROR
	}

	public void onReceiveLocation(Result result, double lng, double lat);
}
