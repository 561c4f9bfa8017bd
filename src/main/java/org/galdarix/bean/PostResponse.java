package org.galdarix.bean;

import org.galdarix.common.util.GsonUtils;

/**
 * The JSON answer of a multipart post, e.g. {"id":123,"status":"FREE"}.
 */
public class PostResponse {

	private Long id;
	private String status;

	public static PostResponse fromText(String text) {
		return GsonUtils.fromJson(text, PostResponse.class);
	}

	public Long getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}
}
