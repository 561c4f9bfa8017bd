/*
 * Carries one help request: its author, text, counters, place and applicant list, held as a plain
 * mutable object. Values come in through the setters or by reflective JSON filling, so each field
 * name must match its JSON key, and renaming a field silently drops that value. Fields the source
 * leaves out keep their defaults: zero for numbers, false for flags, and null for dates, lists and
 * strings.
 */
package org.galdarix.bean;

import java.util.Date;
import java.util.List;

/**
 * A help request. Built by hand in the services and managers, or filled by Gson from trend lists.
 */
public class HelpDetail {

	private long id;
	/**
	 * Boxed, so it reads null until set or filled. setUserId takes a primitive, so it can never
	 * put the field back to null, and unboxing a null return throws NullPointerException.
	 */
	private Long userId;
	private String userName;
	private String userImageId;
	private int userSex;
	private int userFlag;
	private String subject;
	private String detail;
	private int distance;
	private Date publishAt;
	private Date applyAt;
	private Date endAt;
	/**
	 * Has no setter, so only JSON filling can give it a value; a hand-built instance always
	 * returns null from getTrendCreateTime.
	 */
	private Date trendCreateTime;
	/**
	 * The counters are plain ints with no bounds check; the setters accept any value, negatives
	 * included.
	 */
	private int askHelpNum;
	private int helpPersonNum;
	private int provideHelpNum;
	private int rewardNum;
	private int applyNum;
	private int messageNum;
	private boolean applyHelp;
	private boolean realHelper;
	private boolean contacter;
	/**
	 * The field name isEnd is what the JSON key must match, while the accessors are named isEnd
	 * and setEnd.
	 */
	private boolean isEnd;
	private String address;
	private String poiName;
	/**
	 * Latitude and longitude are primitive doubles, so an absent value reads 0.0, not null; a
	 * caller cannot tell a missing coordinate from one that really is 0.0.
	 */
	private double latitude;
	private double longitude;
	/**
	 * The lists are stored and returned as the same reference, so a caller changing the returned
	 * list changes this object's list too.
	 */
	private List<String> imageDesList;
	private List<UserInfo> applyUsers;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserImageId() {
		return userImageId;
	}

	public void setUserImageId(String userImageId) {
		this.userImageId = userImageId;
	}

	public int getUserSex() {
		return userSex;
	}

	public void setUserSex(int userSex) {
		this.userSex = userSex;
	}

	public int getUserFlag() {
		return userFlag;
	}

	public void setUserFlag(int userFlag) {
		this.userFlag = userFlag;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public Date getPublishAt() {
		return publishAt;
	}

	public void setPublishAt(Date publishAt) {
		this.publishAt = publishAt;
	}

	public Date getApplyAt() {
		return applyAt;
	}

	public void setApplyAt(Date applyAt) {
		this.applyAt = applyAt;
	}

	public Date getEndAt() {
		return endAt;
	}

	public void setEndAt(Date endAt) {
		this.endAt = endAt;
	}

	public Date getTrendCreateTime() {
		return trendCreateTime;
	}

	public int getAskHelpNum() {
		return askHelpNum;
	}

	public void setAskHelpNum(int askHelpNum) {
		this.askHelpNum = askHelpNum;
	}

	public int getHelpPersonNum() {
		return helpPersonNum;
	}

	public void setHelpPersonNum(int helpPersonNum) {
		this.helpPersonNum = helpPersonNum;
	}

	public int getProvideHelpNum() {
		return provideHelpNum;
	}

	public void setProvideHelpNum(int provideHelpNum) {
		this.provideHelpNum = provideHelpNum;
	}

	public int getRewardNum() {
		return rewardNum;
	}

	public void setRewardNum(int rewardNum) {
		this.rewardNum = rewardNum;
	}

	public int getApplyNum() {
		return applyNum;
	}

	public void setApplyNum(int applyNum) {
		this.applyNum = applyNum;
	}

	public int getMessageNum() {
		return messageNum;
	}

	public void setMessageNum(int messageNum) {
		this.messageNum = messageNum;
	}

	public boolean isApplyHelp() {
		return applyHelp;
	}

	public void setApplyHelp(boolean applyHelp) {
		this.applyHelp = applyHelp;
	}

	public boolean getRealHelper() {
		return realHelper;
	}

	public void setRealHelper(boolean realHelper) {
		this.realHelper = realHelper;
	}

	public boolean isContacter() {
		return contacter;
	}

	public void setContacter(boolean contacter) {
		this.contacter = contacter;
	}

	public boolean isEnd() {
		return isEnd;
	}

	public void setEnd(boolean isEnd) {
		this.isEnd = isEnd;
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

	public void setPoiName(String poiName) {
		this.poiName = poiName;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public List<String> getImageDesList() {
		return imageDesList;
	}

	public void setImageDesList(List<String> imageDesList) {
		this.imageDesList = imageDesList;
	}

	public List<UserInfo> getApplyUsers() {
		return applyUsers;
	}

	public void setApplyUsers(List<UserInfo> applyUsers) {
		this.applyUsers = applyUsers;
	}
}
