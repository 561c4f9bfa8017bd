/*
 * Holds one shared item: its name, category, credits, count, images, sharer profile, place and
 * certification flag. Values come from setters or from reflective JSON filling, so field names
 * must match the JSON keys; absent keys leave zero, false or null.
 */
package org.galdarix.bean;

import java.util.Date;

/**
 * A shared (lendable) item, filled by Gson from the server or from the near_share table.
 */
public class ShareResource {

	private long id;
	private String name;
	private String description;
	private String category;
	private int credits;
	private int distance;
	private int count;
	private Date publishAt;
	/**
	 * trendCreateTime, images, shareUserId and poiName have getters but no setters, so a
	 * hand-built item always returns null for them and only JSON filling sets them.
	 */
	private Date trendCreateTime;
	/**
	 * images is an array handed out directly, so a caller writing into it changes this item's
	 * array.
	 */
	private String[] images;
	/**
	 * shareUserId is boxed and may be null, while the other sharer fields are primitives or
	 * strings that default to 0 or null.
	 */
	private Long shareUserId;
	private String shareUserName;
	private int shareUserSex;
	private int shareUserFlag;
	private String shareUserIcon;
	private boolean needCertified;
	/**
	 * Coordinates are named lat and lng here, unlike latitude and longitude in the other beans, so
	 * JSON for this type must use these keys.
	 */
	private double lat;
	private double lng;
	private String address;
	private String poiName;

	public long getId() {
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getCredits() {
		return credits;
	}

	public void setCredits(int credits) {
		this.credits = credits;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Date getPublishAt() {
		return publishAt;
	}

	public void setPublishAt(Date publishAt) {
		this.publishAt = publishAt;
	}

	public Date getTrendCreateTime() {
		return trendCreateTime;
	}

	public String[] getImages() {
		return images;
	}

	public Long getShareUserId() {
		return shareUserId;
	}

	public String getShareUserName() {
		return shareUserName;
	}

	public void setShareUserName(String shareUserName) {
		this.shareUserName = shareUserName;
	}

	public int getShareUserSex() {
		return shareUserSex;
	}

	public void setShareUserSex(int shareUserSex) {
		this.shareUserSex = shareUserSex;
	}

	public int getShareUserFlag() {
		return shareUserFlag;
	}

	public void setShareUserFlag(int shareUserFlag) {
		this.shareUserFlag = shareUserFlag;
	}

	public String getShareUserIcon() {
		return shareUserIcon;
	}

	public void setShareUserIcon(String shareUserIcon) {
		this.shareUserIcon = shareUserIcon;
	}

	public boolean isNeedCertified() {
		return needCertified;
	}

	public void setNeedCertified(boolean needCertified) {
		this.needCertified = needCertified;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPoiName() {
		return poiName;
	}
}
