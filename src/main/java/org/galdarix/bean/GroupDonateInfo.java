package org.galdarix.bean;

/**
 * A group and the amount it donated to an activity, filled by Gson from the server.
 */
public class GroupDonateInfo {

	private long id;
	private String iconId;
	private String name;
	private Integer donation;

	public long getId() {
		return id;
	}

	public String getIconId() {
		return iconId;
	}

	public String getName() {
		return name;
	}

	public Integer getDonation() {
		return donation;
	}
}
