package org.galdarix.bean;

/**
 * One row of the local blacklist table: the blocked target and its type.
 */
public class Blacklist {

	private long targetId;
	private int targetType;

	public void setTargetId(long targetId) {
		this.targetId = targetId;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}
}
