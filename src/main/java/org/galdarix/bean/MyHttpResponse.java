/*
 * Holds an entity string and an Integer status as public fields, which toString prints.
 */
package org.galdarix.bean;

public class MyHttpResponse {

	public String entity;

	public Integer status;

	@Override
	public String toString() {
		return "MyHttpResponse [entity=" + entity + ", status=" + status + "]";
	}
}
