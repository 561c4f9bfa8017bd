/*
 * Holds the icon, code, name and description of one payment option as read-only fields filled from
 * JSON; no setters exist.
 */
package org.galdarix.bean;

/**
 * A payment gateway offered for an order.
 */
public class PayGeteway {

	private String iconId;
	private String gatewayCode;
	private String gatewayName;
	private String description;

	public String getIconId() {
		return iconId;
	}

	public String getGatewayCode() {
		return gatewayCode;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public String getDescription() {
		return description;
	}
}
