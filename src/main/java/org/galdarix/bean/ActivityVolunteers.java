package org.galdarix.bean;

import java.util.List;

/**
 * Fields have no access modifier, so other classes in org.galdarix.bean can read and write them
 * directly, bypassing the setters.
 */
public class ActivityVolunteers {
	List<UserInfo> applyUsers;
	/**
	 * Boxed counts stay null until set; unboxing them into an int throws NullPointerException.
	 */
	Integer totalCount;
	Integer joinCount;
	boolean isEnd;
	Long  publishById;
	
	public List<UserInfo> getApplyUsers() {
		return applyUsers;
	}
	public void setApplyUsers(List<UserInfo> applyUsers) {
		this.applyUsers = applyUsers;
	}
	public Integer getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}
	public Integer getJoinCount() {
		return joinCount;
	}
	public void setJoinCount(Integer joinCount) {
		this.joinCount = joinCount;
	}
	public boolean isEnd() {
		return isEnd;
	}
	public void setEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}
	public Long getPublishById() {
		return publishById;
	}
	public void setPublishById(Long publishById) {
		this.publishById = publishById;
	}
	 
}
