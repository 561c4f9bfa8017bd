/*
 * Stores one of the user's own help requests: its text, reward points, counts, lifecycle times and
 * the two user lists attached to it. Values arrive through setters or reflective field filling, so
 * the field names must stay in step with the JSON keys, and omitted keys leave zero, false or
 * null.
 */
package org.galdarix.bean;

import java.util.ArrayList;
import java.util.Date;

/**
 * One of my help requests, filled by Gson from the server or from the my_help table.
 */
public class MyHelpInfoDetail {

	private long id;
	private String topic;
	private int point;
	private String body;
	/**
	 * Boxed, while setAidIntentCount takes a primitive: the value is null only until first set,
	 * and getAidIntentCount must be null-checked before unboxing.
	 */
	private Integer aidIntentCount;
	private int replyCount;
	private String status;
	private int transferCount;
	/**
	 * createTime, validTime and settleTime are null until set; settleTime is independent of
	 * isSettle, and nothing here keeps the two in agreement.
	 */
	private Date createTime;
	private Date validTime;
	private Date settleTime;
	/**
	 * The field isSettle is reached through getIsSettle and setIsSettle, keeping the is-prefix in
	 * both accessor names.
	 */
	private boolean isSettle;
	private boolean close;
	private String destination;
	/**
	 * Declared as ArrayList rather than List, so the setters accept only ArrayList instances; the
	 * getters hand out the stored list itself, not a copy.
	 */
	private ArrayList<String> imagePath;
	private ArrayList<UserInfo> aidIntentUserList;
	private ArrayList<UserInfo> recourseUserList;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Integer getAidIntentCount() {
		return aidIntentCount;
	}

	public void setAidIntentCount(int aidIntentCount) {
		this.aidIntentCount = aidIntentCount;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getTransferCount() {
		return transferCount;
	}

	public void setTransferCount(int transferCount) {
		this.transferCount = transferCount;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getValidTime() {
		return validTime;
	}

	public void setValidTime(Date validTime) {
		this.validTime = validTime;
	}

	public Date getSettleTime() {
		return settleTime;
	}

	public void setSettleTime(Date settleTime) {
		this.settleTime = settleTime;
	}

	public boolean getIsSettle() {
		return isSettle;
	}

	public void setIsSettle(boolean isSettle) {
		this.isSettle = isSettle;
	}

	public boolean isClose() {
		return close;
	}

	public void setClose(boolean close) {
		this.close = close;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public ArrayList<String> getImagePath() {
		return imagePath;
	}

	public void setImagePath(ArrayList<String> imagePath) {
		this.imagePath = imagePath;
	}

	public ArrayList<UserInfo> getAidIntentUserList() {
		return aidIntentUserList;
	}

	public void setAidIntentUserList(ArrayList<UserInfo> aidIntentUserList) {
		this.aidIntentUserList = aidIntentUserList;
	}

	public ArrayList<UserInfo> getRecourseUserList() {
		return recourseUserList;
	}

	public void setRecourseUserList(ArrayList<UserInfo> recourseUserList) {
		this.recourseUserList = recourseUserList;
	}
}
