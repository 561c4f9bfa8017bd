package org.galdarix.bean;

/**
 * An unsent chat draft stored in SQLite by DraftManager.
 */
public class Draft {

	private String content;
	private long from;
	private int fromType;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getFrom() {
		return from;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public void setFromType(int fromType) {
		this.fromType = fromType;
	}
}
