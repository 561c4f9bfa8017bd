/*
 * Holds three free-text descriptions for donations: the donation itself, deductions and other
 * discounts. Each is a nullable string with a plain getter and setter and no checks.
 */
package org.galdarix.bean;

public class DonationBaseInfo {

	private String donationDescription;
	private String deductionDescription;
	private String otherDiscount;
	
	public String getOtherDiscount() {
		return otherDiscount;
	}
	public void setOtherDiscount(String otherDiscount) {
		this.otherDiscount = otherDiscount;
	}
	public String getDonationDescription() {
		return donationDescription;
	}
	public void setDonationDescription(String donationDescription) {
		this.donationDescription = donationDescription;
	}
	public String getDeductionDescription() {
		return deductionDescription;
	}
	public void setDeductionDescription(String deductionDescription) {
		this.deductionDescription = deductionDescription;
	}
	 
	 
}
