/*
 * Pairs a name and phone number with a sortKey; all three are plain mutable strings, and nothing
 * here derives sortKey from the name.
 */
package org.galdarix.bean;

/**
 * One number of the phone's address book.
 */
public class PhoneContact {

	private String name;
	private String phoneNum;
	private String sortKey;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}
}
