/*
 * Holds one donation point with read-only getters. Gson sets its fields directly by name, since no
 * setters exist.
 */
package org.galdarix.bean;

/**
 * A clothes-donation point, filled by Gson from the server.
 */
public class DonateInfo {

	private Long id;
	private Long groupId;
	private String groupIcon;
	private String groupName;
	private String groupFlag;
	private String description;
	private String address;
	/**
	 * A primitive int, so it reads 0 when the reply has no distance.
	 */
	private int distance;

	public Long getId() {
		return id;
	}

	public Long getGroupId() {
		return groupId;
	}

	public String getGroupIcon() {
		return groupIcon;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupFlag() {
		return groupFlag;
	}

	public String getDescription() {
		return description;
	}

	public String getAddress() {
		return address;
	}

	public int getDistance() {
		return distance;
	}
}
