/*
 * Holds one contact request: the requesting user, their icon, name, flag, sex, request time and
 * reason, and a status. It has only getters and setters with no checks.
 */
package org.galdarix.bean;

/**
 * A contact request, filled by Gson from the server and stored in the new_friend table.
 */
public class ContacterRequestInfo {

	/**
	 * Boxed, so it stays null if Gson finds no key for it; the setter takes a primitive long and
	 * autoboxes it.
	 */
	private Long userId;
	private String iconId;
	private String userName;
	/**
	 * flag, status and sex are primitive ints and are 0 when their keys are absent.
	 */
	private int flag;
	private int status;
	private int sex;
	private long requestAt;
	private String reason;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public long getRequestAt() {
		return requestAt;
	}

	public void setRequestAt(long requestAt) {
		this.requestAt = requestAt;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
