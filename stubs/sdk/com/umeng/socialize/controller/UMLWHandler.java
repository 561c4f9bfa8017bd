/* Stand-in for the Umeng social SDK's Laiwang handler UMLWHandler (stubs/): holds the title and
 * message source of a Laiwang share; Laiwang is not available here. */
package com.umeng.socialize.controller;

public class UMLWHandler {

	private String title;
	private String messageFrom;

	UMLWHandler() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessageFrom(String messageFrom) {
		this.messageFrom = messageFrom;
	}
}
