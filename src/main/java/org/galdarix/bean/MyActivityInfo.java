package org.galdarix.bean;

import java.util.List;

/**
 * My activities returned together with the system time sent alongside them.
 */
public class MyActivityInfo {

	private List<EventInfo> data;
	private Long systemTime;

	public List<EventInfo> getData() {
		return data;
	}

	public Long getSystemTime() {
		return systemTime;
	}
}
