/*
 * Carries one shared resource together with the viewing user's borrow state: whether they are the
 * contact person, the borrower's id, the resource status, the applicants and when the request was
 * applied for, agreed and confirmed. Every member is a plain field with a getter and setter, so
 * nothing keeps the fields consistent with one another.
 */
package org.galdarix.bean;

import java.util.Date;
import java.util.List;

import org.galdarix.common.Constants;

public class BorrowDetail {

	private ShareResource resource;
	private boolean isContacter;
	private Long borrowUserId;
	private Constants.ShareResourceStatus status;
	/**
	 * Stored apart from applyUsers, and nothing here derives it from that list's size, so callers
	 * must set both.
	 */
	private int applyUserCount;
	private Date agreeAt;
	private Date confirmAt;
	private Date applyAt;
	private boolean isApplied=false;
	
	private List<UserInfo> applyUsers;

	public ShareResource getResource() {
		return resource;
	}

	public void setResource(ShareResource resource) {
		this.resource = resource;
	}

	/**
	 * Under JavaBeans naming this getter and setContacter expose the property as contacter, just
	 * as isApplied and setApplied expose applied.
	 */
	public boolean isContacter() {
		return isContacter;
	}

	public void setContacter(boolean isContacter) {
		this.isContacter = isContacter;
	}

	public Long getBorrowUserId() {
		return borrowUserId;
	}

	public void setBorrowUserId(Long borrowUserId) {
		this.borrowUserId = borrowUserId;
	}

	public Constants.ShareResourceStatus getStatus() {
		return status;
	}

	public void setStatus(Constants.ShareResourceStatus status) {
		this.status = status;
	}

	public int getApplyUserCount() {
		return applyUserCount;
	}

	public void setApplyUserCount(int applyUserCount) {
		this.applyUserCount = applyUserCount;
	}

	public Date getAgreeAt() {
		return agreeAt;
	}

	public void setAgreeAt(Date agreeAt) {
		this.agreeAt = agreeAt;
	}

	public Date getConfirmAt() {
		return confirmAt;
	}

	public void setConfirmAt(Date confirmAt) {
		this.confirmAt = confirmAt;
	}

	public Date getApplyAt() {
		return applyAt;
	}

	public void setApplyAt(Date applyAt) {
		this.applyAt = applyAt;
	}

	public List<UserInfo> getApplyUsers() {
		return applyUsers;
	}

	public void setApplyUsers(List<UserInfo> applyUsers) {
		this.applyUsers = applyUsers;
	}

	public boolean isApplied() {
		return isApplied;
	}

	public void setApplied(boolean isApplied) {
		this.isApplied = isApplied;
	}
	
	
}
