/*
 * Holds a list of MyHelpInfoDetail entries together with a Long system time, as plain fields with
 * getters and setters and no other logic.
 */
package org.galdarix.bean;

import java.util.ArrayList;

public class MyHelpInfo {

	/**
	 * 我的帮助集合
	 */
	private ArrayList<MyHelpInfoDetail> data;

	/**
	 * 系统当前时间
	 */
	private Long systemTime;

	public ArrayList<MyHelpInfoDetail> getData() {
		return data;
	}

	public void setData(ArrayList<MyHelpInfoDetail> data) {
		this.data = data;
	}

	public Long getSystemTime() {
		return systemTime;
	}

	public void setSystemTime(Long systemTime) {
		this.systemTime = systemTime;
	}

}
