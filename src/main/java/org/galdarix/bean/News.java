/*
 * Holds one news post for display, read-only apart from messageNum and goodFlag. These are the
 * only two fields with setters, so local changes can be written back into the same object.
 */
package org.galdarix.bean;

import java.util.Date;
import java.util.List;

/**
 * A news post, filled by Gson from the server.
 */
public class News {

	private long id;
	private Long userId;
	private String userName;
	private String icon;
	private String content;
	private String cover;
	private Date createTime;
	private String address;
	private String poiName;
	/**
	 * Coordinates are kept as strings, unlike the double pairs in the other beans, so callers must
	 * parse them and handle null or malformed text.
	 */
	private String latitude;
	private String longitude;
	private Integer distance;
	private List<String> imageIds;
	private int messageNum;
	private List<UserInfo> goodUsers;
	/**
	 * goodCount is boxed and can be null, while goodFlag is primitive and defaults to false;
	 * updating goodFlag does not change goodCount or goodUsers.
	 */
	private Integer goodCount;
	private boolean goodFlag;

	public long getId() {
		return id;
	}

	public Long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getIcon() {
		return icon;
	}

	public String getContent() {
		return content;
	}

	public String getCover() {
		return cover;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getAddress() {
		return address;
	}

	public String getPoiName() {
		return poiName;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public Integer getDistance() {
		return distance;
	}

	public List<String> getImageIds() {
		return imageIds;
	}

	public int getMessageNum() {
		return messageNum;
	}

	public void setMessageNum(int messageNum) {
		this.messageNum = messageNum;
	}

	public List<UserInfo> getGoodUsers() {
		return goodUsers;
	}

	public Integer getGoodCount() {
		return goodCount;
	}

	public boolean isGoodFlag() {
		return goodFlag;
	}

	public void setGoodFlag(boolean goodFlag) {
		this.goodFlag = goodFlag;
	}
}
