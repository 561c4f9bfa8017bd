/*
 * Holds one group member with read-only getters; Gson sets every field by name.
 */
package org.galdarix.bean;

/**
 * A member of a group, filled by Gson from the server.
 */
public class GroupMember {

	private Long id;
	private Long userId;
	private String letter;
	private String aliasName;
	private String iconId;
	private String auth;
	/**
	 * A primitive boolean, false when the key is absent.
	 */
	private boolean me;

	public Long getId() {
		return id;
	}

	public Long getUserId() {
		return userId;
	}

	public String getLetter() {
		return letter;
	}

	public String getAliasName() {
		return aliasName;
	}

	public String getIconId() {
		return iconId;
	}

	public String getAuth() {
		return auth;
	}

	public boolean isMe() {
		return me;
	}
}
