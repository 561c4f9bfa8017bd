/* Stand-in for the Baidu search SDK's PoiDetailResult (stubs/): the place-detail result; the
 * stand-in PoiSearch does no detail searches, so it carries nothing more. */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
