/*
 * Holds one care reward: its text, area, icon, time span, partner group, joined users and a joined
 * flag. Every field has a getter and a setter, and no method checks or links values, so
 * joinedUserCount, joinedUsers and joined can disagree unless the caller updates them together.
 */
package org.galdarix.bean;

import java.util.Date;
import java.util.List;

/**
 * A care reward, filled by Gson from the server or from the care_reward table.
 */
public class RewardItem {

	private long id;
	private String subject;
	private String detail;
	private String area;
	private String iconUri;
	private Date publishAt;
	/**
	 * endAt and publishAt are unchecked; nothing here requires endAt to come after publishAt.
	 */
	private Date endAt;
	private int joinedUserCount;
	private String partner;
	/**
	 * partnerGroupId is a primitive long, so a missing group reads 0 rather than null.
	 */
	private long partnerGroupId;
	/**
	 * joinedUsers is kept and handed out by reference.
	 */
	private List<UserInfo> joinedUsers;
	private boolean joined;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getIconUri() {
		return iconUri;
	}

	public void setIconUri(String iconUri) {
		this.iconUri = iconUri;
	}

	public Date getPublishAt() {
		return publishAt;
	}

	public void setPublishAt(Date publishAt) {
		this.publishAt = publishAt;
	}

	public Date getEndAt() {
		return endAt;
	}

	public void setEndAt(Date endAt) {
		this.endAt = endAt;
	}

	public int getJoinedUserCount() {
		return joinedUserCount;
	}

	public void setJoinedUserCount(int joinedUserCount) {
		this.joinedUserCount = joinedUserCount;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public long getPartnerGroupId() {
		return partnerGroupId;
	}

	public void setPartnerGroupId(long partnerGroupId) {
		this.partnerGroupId = partnerGroupId;
	}

	public List<UserInfo> getJoinedUsers() {
		return joinedUsers;
	}

	public void setJoinedUsers(List<UserInfo> joinedUsers) {
		this.joinedUsers = joinedUsers;
	}

	public boolean isJoined() {
		return joined;
	}

	public void setJoined(boolean joined) {
		this.joined = joined;
	}
}
