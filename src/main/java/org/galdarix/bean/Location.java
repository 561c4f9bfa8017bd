package org.galdarix.bean;

import com.baidu.location.BDLocation;

/**
 * A place: coordinates with an optional address and POI name. Sent as JSON in location chat
 * messages, so the field names are the JSON keys.
 */
public class Location {

	private String address;
	private String poiName;
	private double longitude;
	private double latitude;
	private int zoom;
	private String city;

	public Location() {
	}

	/**
	 * Takes the coordinates and city of a location fix. The fix carries no address here.
	 */
	public Location(BDLocation location) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.city = location.getCity();
	}

	public Location(Double latitude, Double longitude, String address, String poiName) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.poiName = poiName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPoiName() {
		return poiName;
	}

	public void setPoiName(String poiName) {
		this.poiName = poiName;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public String getCity() {
		return city;
	}
}
