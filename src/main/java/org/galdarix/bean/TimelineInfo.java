package org.galdarix.bean;

/**
 * An entry of a user's timeline, filled by Gson. time is epoch milliseconds; resolvedImageUrls
 * is filled by the screen.
 */
public class TimelineInfo {

	private long time;
	private int point;
	private String type;
	private String keyword;
	private String content;
	private String relatedName;
	private Long relatedResourceId;
	private String[] imageUrls;
	private String[] resolvedImageUrls;

	public long getTime() {
		return time;
	}

	public int getPoint() {
		return point;
	}

	public String getType() {
		return type;
	}

	public String getKeyword() {
		return keyword;
	}

	public String getContent() {
		return content;
	}

	public String getRelatedName() {
		return relatedName;
	}

	public Long getRelatedResourceId() {
		return relatedResourceId;
	}

	public String[] getImageUrls() {
		return imageUrls;
	}

	public String[] getResolvedImageUrls() {
		return resolvedImageUrls;
	}

	public void setResolvedImageUrls(String[] resolvedImageUrls) {
		this.resolvedImageUrls = resolvedImageUrls;
	}
}
