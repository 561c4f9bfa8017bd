/*
 * Holds one job offer of a group as read-only data: there are no setters, so every value comes
 * from reflective JSON filling, and absent keys leave nulls in the boxed fields and zero in
 * distance.
 */
package org.galdarix.bean;

import java.util.Date;

/**
 * A job offer of a group, filled by Gson from the server.
 */
public class JobInfo {

	private Long id;
	private Long groupId;
	private String groupIcon;
	private String groupName;
	private String groupFlag;
	private String jobTitle;
	private String salary;
	private Date publishAt;
	/**
	 * vacancies is boxed, so a missing count reads null and must be checked before unboxing.
	 */
	private Integer vacancies;
	private String eduBackground;
	private String jobLimit;
	private String address;
	private int distance;

	public Long getId() {
		return id;
	}

	public Long getGroupId() {
		return groupId;
	}

	public String getGroupIcon() {
		return groupIcon;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupFlag() {
		return groupFlag;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public String getSalary() {
		return salary;
	}

	public Date getPublishAt() {
		return publishAt;
	}

	public Integer getVacancies() {
		return vacancies;
	}

	public String getEduBackground() {
		return eduBackground;
	}

	public String getJobLimit() {
		return jobLimit;
	}

	public String getAddress() {
		return address;
	}

	public int getDistance() {
		return distance;
	}
}
