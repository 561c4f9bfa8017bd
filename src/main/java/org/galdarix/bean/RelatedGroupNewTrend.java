package org.galdarix.bean;

/**
 * Latest change of a related group, filled by Gson. latestMessageAt is epoch milliseconds.
 */
public class RelatedGroupNewTrend {

	private Long id;
	private String latestMessage;
	private Long latestMessageAt;
	private String name;
	private String icon;
	private String type;

	public Long getId() {
		return id;
	}

	public String getLatestMessage() {
		return latestMessage;
	}

	public Long getLatestMessageAt() {
		return latestMessageAt;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getType() {
		return type;
	}
}
