/*
 * Holds the fields of one group, filled by Gson or from local storage, with getters and some
 * setters and no logic. It implements Serializable, so Java serialization writes a whole instance,
 * including the photo list. Some fields have only getters and can be set only by Gson or
 * serialization. Boxed fields can be null, while primitive fields fall back to 0 or false.
 */
package org.galdarix.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A group (community). Filled by Gson from the server or from the user_group table;
 * relateType and version are local only.
 */
public class GroupInfo implements Serializable {

	/**
	 * Gson matches JSON keys to these field names, so renaming a field changes which key fills it.
	 * The id is boxed and is null until set; setId takes a primitive long.
	 */
	private Long id;
	private String name;
	private String iconId;
	private int flag;
	private String type;
	private String typeDescription;
	private String description;
	private String address;
	/**
	 * lat and lng are boxed Doubles and are null when the data has no coordinates; unboxing them
	 * then throws.
	 */
	private Double lat;
	private Double lng;
	/**
	 * Primitive int counts, starting with distance, read 0 when their keys are absent.
	 */
	private int distance;
	private int memberNumber;
	private int followedUserNumber;
	private int followedGroupNumber;
	private int selfFollowGroupNumber;
	private int photosNumber;
	/**
	 * A separate list from photosNumber; no code here derives one from the other, and the list can
	 * be null.
	 */
	private List<String> photos;
	private int relateType;
	private String auth;
	private String activityType;
	private String appDescription;
	private String androidUrl;
	private String latestDonateInfo;
	private String latestHireInfo;
	private Long eventId;
	private String event;
	private String eventDecription;
	/**
	 * Boxed, so a missing apply count stays null, unlike the int counters above.
	 */
	private Integer eventApplyNumber;
	private String latestMessage;
	private Date latestMessageAt;
	/**
	 * The getter for this field is getIsRecommend, not isRecommend.
	 */
	private boolean isRecommend;
	/**
	 * Has a setter, so callers can flip this flag on an instance after it is loaded.
	 */
	private boolean refreshDynamic;
	private String announcement;
	/**
	 * A primitive long, so it is 0 until setVersion is called.
	 */
	private long version;

	public Long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeDescription() {
		return typeDescription;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}

	public int getDistance() {
		return distance;
	}

	public int getMemberNumber() {
		return memberNumber;
	}

	public void setMemberNumber(int memberNumber) {
		this.memberNumber = memberNumber;
	}

	public int getFollowedUserNumber() {
		return followedUserNumber;
	}

	public void setFollowedUserNumber(int followedUserNumber) {
		this.followedUserNumber = followedUserNumber;
	}

	public int getFollowedGroupNumber() {
		return followedGroupNumber;
	}

	public void setFollowedGroupNumber(int followedGroupNumber) {
		this.followedGroupNumber = followedGroupNumber;
	}

	public int getSelfFollowGroupNumber() {
		return selfFollowGroupNumber;
	}

	public void setSelfFollowGroupNumber(int selfFollowGroupNumber) {
		this.selfFollowGroupNumber = selfFollowGroupNumber;
	}

	public int getPhotosNumber() {
		return photosNumber;
	}

	public List<String> getPhotos() {
		return photos;
	}

	public int getRelateType() {
		return relateType;
	}

	public void setRelateType(int relateType) {
		this.relateType = relateType;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getActivityType() {
		return activityType;
	}

	public String getAppDescription() {
		return appDescription;
	}

	public String getAndroidUrl() {
		return androidUrl;
	}

	public String getLatestDonateInfo() {
		return latestDonateInfo;
	}

	public String getLatestHireInfo() {
		return latestHireInfo;
	}

	public Long getEventId() {
		return eventId;
	}

	public String getEvent() {
		return event;
	}

	public String getEventDecription() {
		return eventDecription;
	}

	public Integer getEventApplyNumber() {
		return eventApplyNumber;
	}

	public String getLatestMessage() {
		return latestMessage;
	}

	public void setLatestMessage(String latestMessage) {
		this.latestMessage = latestMessage;
	}

	public Date getLatestMessageAt() {
		return latestMessageAt;
	}

	public void setLatestMessageAt(Date latestMessageAt) {
		this.latestMessageAt = latestMessageAt;
	}

	public boolean getIsRecommend() {
		return isRecommend;
	}

	public boolean isRefreshDynamic() {
		return refreshDynamic;
	}

	public void setRefreshDynamic(boolean refreshDynamic) {
		this.refreshDynamic = refreshDynamic;
	}

	public String getAnnouncement() {
		return announcement;
	}

	public void setAnnouncement(String announcement) {
		this.announcement = announcement;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}
}
