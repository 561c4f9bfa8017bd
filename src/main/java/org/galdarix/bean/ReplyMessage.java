/*
 * Holds one reply's author, text, time and images, plus an optional addressee and transfer id, as
 * a mutable holder.
 */
package org.galdarix.bean;

import java.util.Date;
import java.util.List;

/**
 * A reply to a help request, activity, news post or shared item.
 */
public class ReplyMessage {

	/**
	 * id has no setter, so only JSON filling gives it a value; a reply built through the setters
	 * always has a null id.
	 */
	private Long id;
	private Long userId;
	private String userName;
	private String iconId;
	private String text;
	private Date time;
	/**
	 * images is stored and returned by reference, not copied.
	 */
	private List<String> images;
	/**
	 * toUserId and toUserName are set separately, and nothing here keeps them in step with each
	 * other.
	 */
	private Long toUserId;
	private String toUserName;
	private Long transferId;

	public Long getId() {
		return id;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public List<String> getImages() {
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public Long getToUserId() {
		return toUserId;
	}

	public void setToUserId(Long toUserId) {
		this.toUserId = toUserId;
	}

	public String getToUserName() {
		return toUserName;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}

	public Long getTransferId() {
		return transferId;
	}

	public void setTransferId(Long transferId) {
		this.transferId = transferId;
	}
}
