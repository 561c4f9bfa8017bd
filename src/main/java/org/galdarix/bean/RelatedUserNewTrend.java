/*
 * Holds one related user's latest message and profile details as read-only data with no setters,
 * so every value comes from JSON filling.
 */
package org.galdarix.bean;

/**
 * Latest change of a related user, filled by Gson. latestMessageTime is epoch milliseconds.
 */
public class RelatedUserNewTrend {

	private Long id;
	private String latestMessage;
	private Long latestMessageTime;
	private String userName;
	/**
	 * flag and sex are boxed, so missing keys read null and callers must check before unboxing to
	 * int.
	 */
	private Integer flag;
	private String certifiedType;
	private Integer sex;
	private String letter;
	private String iconId;
	private String mobile;

	public Long getId() {
		return id;
	}

	public String getLatestMessage() {
		return latestMessage;
	}

	public Long getLatestMessageTime() {
		return latestMessageTime;
	}

	public String getUserName() {
		return userName;
	}

	public Integer getFlag() {
		return flag;
	}

	public String getCertifiedType() {
		return certifiedType;
	}

	public Integer getSex() {
		return sex;
	}

	public String getLetter() {
		return letter;
	}

	public String getIconId() {
		return iconId;
	}

	public String getMobile() {
		return mobile;
	}
}
