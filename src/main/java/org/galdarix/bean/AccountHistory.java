/*
 * Holds one saved account: its id, account name, password and icon id. It has a getter and a
 * setter for each field and no other logic.
 */
package org.galdarix.bean;

/**
 * A saved login account, read from the account_history table.
 */
public class AccountHistory {

	/**
	 * A primitive long, so it is 0 until setId is called.
	 */
	private long id;
	private String account;
	private String password;
	private String iconId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}
}
