/*
 * Carries everything about one event that is shown to a user: times, place and distance, host
 * group, publisher, sign-up state and applicants, trend data, prepay terms and donation details.
 * It has no logic of its own. Every field is read and written through a plain getter and setter,
 * so nothing keeps related fields, such as counts and lists, in step.
 */
package org.galdarix.bean;

import java.util.Date;
import java.util.List;

import org.galdarix.common.Constants;

public class EventInfo {

	/**
	 * Boxed Long, so null means the event has no id yet; publishById and hostGroupId behave the
	 * same way.
	 */
	private Long id;
	private String subject;
	private Date startAt;
	private Date endAt;
	private String location;
	private String poiName;
	/**
	 * Latitude and longitude are kept both here and in locationPoint, and no code here copies one
	 * into the other, so whoever fills this object must set the pair it later reads.
	 */
	private  Double lat; 
	private Double lng;
	private Double[] locationPoint;
	/**
	 * Primitive int, so an unset distance reads as 0 rather than null; the same holds for the two
	 * flags, applyNumber and messageNumber.
	 */
	private int distance;
	private String hostGroup;
	private String hostGroupIcon;
	private Long hostGroupId;
	private int hostGroupFlag;
	private int eventFlag;
	private String description;
	private Date publishAt;
	private String publishBy;
	private Long publishById;
	private Date applyEndAt;
	private List<String> imageDesList;
	/**
	 * Kept apart from applyUsers, so a count of 3 alongside an empty or null list is possible
	 * because nothing ties the two together.
	 */
	private int applyNumber;
	/**
	 * Boxed Boolean, so it has three states: true, false, and null for unknown; for that reason
	 * the getter is getHasCoupon rather than an is-method.
	 */
	private Boolean hasCoupon;
	private int messageNumber;
	private String eventImageId;
	private String trendName;
	private Date trendCreateTime;
	private String trendReason;
	/**
	 * Kept as a string, unlike the boolean flags below, while the method and fee are boxed
	 * Integers that stay null when not given.
	 */
	private String needPrepay;
	private Integer prepayMethod;
	private Integer prepayFee;
	/**
	 * Defaults to false, so isEnd() returns false until setEnd(true) is called; JavaBeans naming
	 * exposes it as the property end.
	 */
	private boolean isEnd = false;
	private boolean isSignIn;
	private boolean needCertified;
	private boolean hasDetailDescription;
	/**
	 * Starts at NONE rather than null, so a fresh object can be read without a null check unless
	 * setApplyStatus is later given null.
	 */
	private Constants.ActivityApplyStauts applyStatus = Constants.ActivityApplyStauts.NONE;
	private List<UserInfo> applyUsers;
	private String hostGroupType;
	private String trendSubType;
	private String activityType;
	
	private String charityCode;
	private String hostGroupDescription;
	/**
	 * Holds the per-event donation amounts, while donationBaseInfo holds the descriptive texts;
	 * either reference may be null.
	 */
	private DonationInfo donationInfo;
	private DonationBaseInfo donationBaseInfo;
	private List<ActivityApplyExtraField> extraFields;

	
	/**
	 * Returns the stored list itself, so a caller who changes that list changes this event; the
	 * same holds for every list getter here.
	 */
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

	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public Date getStartAt() {
		return startAt;
	}
	
	public void setStartAt(Date startAt) {
		this.startAt = startAt;
	}
	
	public Date getEndAt() {
		return endAt;
	}
	
	public void setEndAt(Date endAt) {
		this.endAt = endAt;
	}
	
	public String getLocation() {
		return location;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Returns the same array that was set, not a copy, so writing an element through it alters
	 * this event's point.
	 */
	public Double[] getLocationPoint() {
		return locationPoint;
	}

	public void setLocationPoint(Double[] locationPoint) {
		this.locationPoint = locationPoint;
	}

	public int getDistance() {
		return distance;
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public String getHostGroup() {
		return hostGroup;
	}
	
	public void setHostGroup(String hostGroup) {
		this.hostGroup = hostGroup;
	}
	
	public Long getHostGroupId() {
		return hostGroupId;
	}
	
	public void setHostGroupId(Long hostGroupId) {
		this.hostGroupId = hostGroupId;
	}
	
	public String getHostGroupIcon() {
		return hostGroupIcon;
	}
	
	public void setHostGroupIcon(String hostGroupIcon) {
		this.hostGroupIcon = hostGroupIcon;
	}
	
	public int getHostGroupFlag() {
		return hostGroupFlag;
	}
	
	public void setHostGroupFlag(int hostGroupFlag) {
		this.hostGroupFlag = hostGroupFlag;
	}
	
	public int getEventFlag() {
		return eventFlag;
	}
	
	public void setEventFlag(int eventFlag) {
		this.eventFlag = eventFlag;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public Date getPublishAt() {
		return publishAt;
	}
	
	public void setPublishAt(Date publishAt) {
		this.publishAt = publishAt;
	}
	
	public String getPublishBy() {
		return publishBy;
	}
	
	public void setPublishBy(String publishBy) {
		this.publishBy = publishBy;
	}
	
	public Long getPublishById() {
		return publishById;
	}
	
	public void setPublishById(Long publishById) {
		this.publishById = publishById;
	}
	
	public Date getApplyEndAt() {
		return applyEndAt;
	}
	
	public void setApplyEndAt(Date applyEndAt) {
		this.applyEndAt = applyEndAt;
	}
	
	public int getApplyNumber() {
		return applyNumber;
	}
	
	public void setApplyNumber(int applyNumber) {
		this.applyNumber = applyNumber;
	}
	
	public int getMessageNumber() {
		return messageNumber;
	}

	public void setMessageNumber(int messageNumber) {
		this.messageNumber = messageNumber;
	}

	public String getEventImageId() {
		return eventImageId;
	}

	public void setEventImageId(String eventImageId) {
		this.eventImageId = eventImageId;
	}

	public String getTrendName() {
		return trendName;
	}

	public void setTrendName(String trendName) {
		this.trendName = trendName;
	}

	public Date getTrendCreateTime() {
		return trendCreateTime;
	}

	public void setTrendCreateTime(Date trendCreateTime) {
		this.trendCreateTime = trendCreateTime;
	}

	public String getTrendReason() {
		return trendReason;
	}

	public void setTrendReason(String trendReason) {
		this.trendReason = trendReason;
	}

	public String getNeedPrepay() {
		return needPrepay;
	}

	public void setNeedPrepay(String needPrepay) {
		this.needPrepay = needPrepay;
	}

	public Integer getPrepayMethod() {
		return prepayMethod;
	}

	public void setPrepayMethod(Integer prepayMethod) {
		this.prepayMethod = prepayMethod;
	}

	public Integer getPrepayFee() {
		return prepayFee;
	}

	public void setPrepayFee(Integer prepayFee) {
		this.prepayFee = prepayFee;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public boolean isEnd() {
		return isEnd;
	}

	public void setEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}

	/**
	 * Exposed as the property signIn; it starts false because the field has no initializer.
	 */
	public boolean isSignIn() {
		return isSignIn;
	}

	public void setSignIn(boolean isSignIn) {
		this.isSignIn = isSignIn;
	}

	public Constants.ActivityApplyStauts getApplyStatus() {
		return applyStatus;
	}

	/**
	 * Accepts null, which replaces the NONE default, and callers that read the status afterwards
	 * must then handle null.
	 */
	public void setApplyStatus(Constants.ActivityApplyStauts applyStatus) {
		this.applyStatus = applyStatus;
	}

	public String getHostGroupType() {
		return hostGroupType;
	}

	public void setHostGroupType(String hostGroupType) {
		this.hostGroupType = hostGroupType;
	}

	public String getTrendSubType() {
		return trendSubType;
	}

	public void setTrendSubType(String trendSubType) {
		this.trendSubType = trendSubType;
	}

	public String getPoiName() {
		return poiName;
	}

	public void setPoiName(String poiName) {
		this.poiName = poiName;
	}

	public boolean isNeedCertified() {
		return needCertified;
	}

	public void setNeedCertified(boolean needCertified) {
		this.needCertified = needCertified;
	}

	/**
	 * The getter keeps the is-prefix rule for primitive booleans, which gives the property name
	 * hasDetailDescription.
	 */
	public boolean isHasDetailDescription() {
		return hasDetailDescription;
	}

	public void setHasDetailDescription(boolean hasDetailDescription) {
		this.hasDetailDescription = hasDetailDescription;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public DonationInfo getDonationInfo() {
		return donationInfo;
	}

	public void setDonationInfo(DonationInfo donationInfo) {
		this.donationInfo = donationInfo;
	}

	public String getCharityCode() {
		return charityCode;
	}

	public void setCharityCode(String charityCode) {
		this.charityCode = charityCode;
	}

	public DonationBaseInfo getDonationBaseInfo() {
		return donationBaseInfo;
	}

	public void setDonationBaseInfo(DonationBaseInfo donationBaseInfo) {
		this.donationBaseInfo = donationBaseInfo;
	}

	public String getHostGroupDescription() {
		return hostGroupDescription;
	}

	public void setHostGroupDescription(String hostGroupDescription) {
		this.hostGroupDescription = hostGroupDescription;
	}

	public Boolean getHasCoupon() {
		return hasCoupon;
	}

	public void setHasCoupon(Boolean hasCoupon) {
		this.hasCoupon = hasCoupon;
	}

	/**
	 * Returns null until setExtraFields is called, since the field has no initial value.
	 */
	public List<ActivityApplyExtraField> getExtraFields() {
		return extraFields;
	}

	public void setExtraFields(List<ActivityApplyExtraField> extraFields) {
		this.extraFields = extraFields;
	}

	
	
}
