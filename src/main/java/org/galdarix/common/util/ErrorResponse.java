package org.galdarix.common.util;

/**
 * A failed request's result: the HTTP status code and the message shown to the user, either the
 * server's actionErrors.message or a local text such as the network error.
 */
public class ErrorResponse {

	private int code;

	private String message;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
