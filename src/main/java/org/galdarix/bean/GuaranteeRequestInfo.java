/*
 * Holds one guarantee request: the request id, the user and their real name, name, icon and sex, a
 * text status, a reason and a date. It has only getters and setters, with no validation.
 */
package org.galdarix.bean;

/**
 * A guarantee (certification) request, filled by Gson from the server and stored in SQLite.
 */
public class GuaranteeRequestInfo {

	/**
	 * id and userId are primitive longs, so they read 0 when absent and are never null.
	 */
	private long id;
	private long userId;
	private String realName;
	private String userName;
	private String iconId;
	private int sex;
	/**
	 * The status is a String here and is compared as text, not as a number.
	 */
	private String status;
	private String reason;
	/**
	 * A primitive long, 0 until set; this class does not show its unit.
	 */
	private long date;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
