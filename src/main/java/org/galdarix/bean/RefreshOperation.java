/*
 * Pairs a refresh kind, one of the LOAD_ codes below, with a refresh time held as a nullable Long.
 */
package org.galdarix.bean;

public class RefreshOperation {

	public RefreshOperation() {

	}

	public RefreshOperation(int id, Long refreshTime) {
		this.id = id;
		this.refreshTime = refreshTime;
	}

	/**
	 * Kind codes run from 1 to 10 without gaps. The no-argument constructor leaves id at 0, which
	 * matches none of them, until setId is called.
	 */
	public static final int LOAD_CONTACT = 1;
	public static final int LOAD_USER_GROUP = 2;
	public static final int LOAD_CARE = 3;
	public static final int LOAD_MY_HELP = 4;
	public static final int LOAD_MY_AID = 5;
	public static final int LOAD_MY_ACTIVITY = 6;
	public static final int LOAD_CARE_REWARD = 7;
	public static final int LOAD_NEW_FRIENDS = 8;
	public static final int LOAD_GUARANTEE_REQUEST = 9;
	public static final int LOAD_BLACKLIST = 10;

	private int id;
	private Long refreshTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Long getRefreshTime() {
		return refreshTime;
	}

	public void setRefreshTime(Long refreshTime) {
		this.refreshTime = refreshTime;
	}

}
