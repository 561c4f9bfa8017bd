/* Stand-in for the Baidu search SDK's GeoCodeResult (stubs/): the forward geocoding result; the
 * stand-in GeoCoder only reverse-geocodes, so it carries nothing more. */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
