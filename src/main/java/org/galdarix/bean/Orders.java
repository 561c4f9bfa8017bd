/*
 * Holds one order to pay as read-only data filled from JSON, including the gateways to choose
 * from. amount is a string, so any arithmetic on it needs parsing first.
 */
package org.galdarix.bean;

import java.util.Date;
import java.util.List;

/**
 * An order to pay, filled by Gson from the server.
 */
public class Orders {

	private String orderSubject;
	private String orderNo;
	private String description;
	private Date validTime;
	private String amount;
	private List<PayGeteway> payMethods;

	public String getOrderSubject() {
		return orderSubject;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public String getDescription() {
		return description;
	}

	public Date getValidTime() {
		return validTime;
	}

	public String getAmount() {
		return amount;
	}

	public List<PayGeteway> getPayMethods() {
		return payMethods;
	}
}
