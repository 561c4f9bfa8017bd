/* Stand-in for the Baidu location SDK's LocationClientOption (stubs/): the settings of a
 * LocationClient. Only the scan span changes the stand-in's behaviour (below 1000 ms: one fix per
 * start/requestLocation; otherwise a fix every span); the others are kept and ignored, since the
 * stand-in's fixes always carry coordinates, city and address. */
package com.baidu.location;

public class LocationClientOption {

	private boolean openGps;
	private String coorType = "gcj02";
	private int scanSpan;
	private boolean isNeedAddress;
	private String addrType;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	int getScanSpan() {
		return scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}
}
