/*
 * Links an activity by id to two donation amounts, already donated and still to donate; both are
 * boxed Doubles, so either may be null when unset.
 */
package org.galdarix.bean;

public class DonationInfo {
	private Long activityId;
 
	private Double  hasDonated;
	private Double toDonate;
	public Long getActivityId() {
		return activityId;
	}
	public void setActivityId(Long activityId) {
		this.activityId = activityId;
	}
	  
	public Double getToDonate() {
		return toDonate;
	}
	public void setToDonate(Double toDonate) {
		this.toDonate = toDonate;
	}
	public Double getHasDonated() {
		return hasDonated;
	}
	public void setHasDonated(Double hasDonated) {
		this.hasDonated = hasDonated;
	}
	
	
}
