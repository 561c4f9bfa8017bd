/* Stand-in for the Baidu map SDK's SDKInitializer (stubs/): the stand-in map needs no native
 * library or key, so initializing does nothing. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
