package org.galdarix.bean;

import java.util.Date;

/**
 * A photo of a group album, filled by Gson from the server.
 */
public class GroupAlbum {

	private String imageId;
	private Date createTime;
	private String name;
	private String type;
	private Long targetId;

	public String getImageId() {
		return imageId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Long getTargetId() {
		return targetId;
	}
}
