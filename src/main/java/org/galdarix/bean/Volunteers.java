package org.galdarix.bean;

import java.util.List;

/**
 * The volunteers of a help request or care reward with their total count.
 */
public class Volunteers {

	private int count;
	private List<UserInfo> volunteers;

	public int getCount() {
		return count;
	}

	public List<UserInfo> getVolunteers() {
		return volunteers;
	}
}
