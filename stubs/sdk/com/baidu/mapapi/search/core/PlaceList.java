/* Stand-in helper for the Baidu search SDK (stubs/), not an SDK class: reads the place list shipped
 * with the stand-ins (com/baidu/mapapi/search/places.txt, one "name,address,city,lat,lng" a line)
 * and orders it by distance from a point; GeoCoder and PoiSearch answer from it. */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class PlaceList {

	private PlaceList() {
	}

	/** Every shipped place, nearest to the point first. */
	public static List<PoiInfo> byDistance(final LatLng from) {
		List<PoiInfo> places = new ArrayList<PoiInfo>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				PlaceList.class.getResourceAsStream("/com/baidu/mapapi/search/places.txt"),
				StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split(",");
				PoiInfo poi = new PoiInfo();
				poi.name = f[0].trim();
				poi.address = f[1].trim();
				poi.city = f[2].trim();
				poi.location = new LatLng(Double.parseDouble(f[3].trim()), Double.parseDouble(f[4].trim()));
				places.add(poi);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		places.sort(Comparator.comparingDouble(p -> distance(from, p.location)));
		return places;
	}

	/** Great-circle distance in metres. */
	public static double distance(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1, dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
