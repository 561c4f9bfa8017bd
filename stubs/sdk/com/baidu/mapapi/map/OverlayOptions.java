/* Stand-in for the Baidu map SDK's OverlayOptions (stubs/): base of the things added to a
 * BaiduMap. */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
