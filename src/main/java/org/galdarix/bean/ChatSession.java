/*
 * Holds one chat session: the party's id and type, the creation time, and the display name and
 * icon. It has only getters and setters.
 */
package org.galdarix.bean;

import java.util.Date;

/**
 * A chat session stored in SQLite by ChatSessionManager.
 */
public class ChatSession {

	/**
	 * A primitive long, so it reads 0 until set and is never null.
	 */
	private long from;
	private Message.MessageFromType fromType;
	/**
	 * A Date reference, so it is null until set.
	 */
	private Date createTime;
	private String fromName;
	private String iconId;

	public long getFrom() {
		return from;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public Message.MessageFromType getFromType() {
		return fromType;
	}

	public void setFromType(Message.MessageFromType fromType) {
		this.fromType = fromType;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}
}
