/* Stand-in for the Baidu map SDK's MapPoi (stubs/): a point of interest tapped on the map; the
 * stand-in map reports no taps, so it carries nothing. */
package com.baidu.mapapi.map;

public final class MapPoi {
}
