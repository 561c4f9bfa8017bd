package org.galdarix.bean;

/**
 * A user found by a search or on the blacklist, filled by Gson.
 */
public class UserSimpleInfo {

	private Long id;
	private String userName;
	private String iconId;
	private int sex;
	private int flag;
	private int status;

	public Long getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getIconId() {
		return iconId;
	}

	public int getSex() {
		return sex;
	}

	public int getFlag() {
		return flag;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
