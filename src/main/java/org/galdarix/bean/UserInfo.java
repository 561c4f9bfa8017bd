/*
 * Holds one user's profile, credits, group memberships, contact state, personal details,
 * application data and a UI selection flag in a single Serializable holder. Values come from
 * setters or reflective field filling, so field names must stay in step with the JSON keys, and
 * absent values leave zero, false or null. Sixteen fields have only a getter and can therefore be
 * filled only by deserialization, never through the setters here.
 */
package org.galdarix.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A user. Filled by Gson from the server or from the user_contacts table;
 * letter, version and uiChecked are local only.
 */
public class UserInfo implements Serializable {

	private Long id;
	private String userName;
	private String iconId;
	/**
	 * flag and freeCredits are boxed while setFlag and setFreeCredits take primitives, so each
	 * reads null only until first set and must be null-checked before unboxing.
	 */
	private Integer flag;
	/**
	 * sex is a primitive int, so a missing value reads 0.
	 */
	private int sex;
	/**
	 * freeCredits is a Float and frozenCredits a Long, so combining them needs an explicit
	 * conversion. A float holds whole numbers exactly only up to 16777216, so larger free credit
	 * values lose precision.
	 */
	private Float freeCredits;
	private Long frozenCredits;
	private String ofPwd;
	private String levelName;
	private Integer score;
	private String description;
	private Date registTime;
	private String latestMessage;
	private Date latestMessageAt;
	private boolean refreshDynamic;
	private String letter;
	/**
	 * version is a primitive long and defaults to 0 when never set.
	 */
	private long version;
	private String certifiedType;
	private String mobile;
	private boolean contacter;
	private Integer joinGroupCount;
	private Integer followGroupCount;
	/**
	 * Java serialization of a UserInfo also writes joinGroups and followGroups, so a non-empty
	 * list needs a serializable element type or writeObject throws NotSerializableException.
	 */
	private List<GroupInfo> joinGroups;
	private List<GroupInfo> followGroups;
	private String realName;
	private Date birthday;
	private String email;
	private String occupation;
	private String school;
	private Date collegeTime;
	private String company;
	private String address;
	/**
	 * signIn and agreeApply are primitive booleans with no setters, so a hand-built user always
	 * reads false for both.
	 */
	private boolean signIn;
	private Date applyAt;
	/**
	 * donation and applyId are boxed and getter-only, so they are null unless filled and need
	 * checks before unboxing.
	 */
	private Integer donation;
	private String status;
	private Long applyId;
	private String applyReason;
	private boolean agreeApply;
	/**
	 * letter, version and uiChecked are not transient, so serializing a UserInfo carries these
	 * local values along with the rest.
	 */
	private boolean uiChecked;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public Integer getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public Float getFreeCredits() {
		return freeCredits;
	}

	public void setFreeCredits(float freeCredits) {
		this.freeCredits = freeCredits;
	}

	public Long getFrozenCredits() {
		return frozenCredits;
	}

	public String getOfPwd() {
		return ofPwd;
	}

	public String getLevelName() {
		return levelName;
	}

	public Integer getScore() {
		return score;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getRegistTime() {
		return registTime;
	}

	public void setRegistTime(Date registTime) {
		this.registTime = registTime;
	}

	public String getLatestMessage() {
		return latestMessage;
	}

	public void setLatestMessage(String latestMessage) {
		this.latestMessage = latestMessage;
	}

	public Date getLatestMessageAt() {
		return latestMessageAt;
	}

	public void setLatestMessageAt(Date latestMessageAt) {
		this.latestMessageAt = latestMessageAt;
	}

	public boolean isRefreshDynamic() {
		return refreshDynamic;
	}

	public void setRefreshDynamic(boolean refreshDynamic) {
		this.refreshDynamic = refreshDynamic;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public String getCertifiedType() {
		return certifiedType;
	}

	public void setCertifiedType(String certifiedType) {
		this.certifiedType = certifiedType;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public boolean isContacter() {
		return contacter;
	}

	public void setContacter(boolean contacter) {
		this.contacter = contacter;
	}

	public Integer getJoinGroupCount() {
		return joinGroupCount;
	}

	public Integer getFollowGroupCount() {
		return followGroupCount;
	}

	public List<GroupInfo> getJoinGroups() {
		return joinGroups;
	}

	public List<GroupInfo> getFollowGroups() {
		return followGroups;
	}

	public String getRealName() {
		return realName;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	public Date getCollegeTime() {
		return collegeTime;
	}

	public void setCollegeTime(Date collegeTime) {
		this.collegeTime = collegeTime;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isSignIn() {
		return signIn;
	}

	public Date getApplyAt() {
		return applyAt;
	}

	public Integer getDonation() {
		return donation;
	}

	public String getStatus() {
		return status;
	}

	public Long getApplyId() {
		return applyId;
	}

	public String getApplyReason() {
		return applyReason;
	}

	public boolean isAgreeApply() {
		return agreeApply;
	}

	public boolean isUiChecked() {
		return uiChecked;
	}

	public void setUiChecked(boolean uiChecked) {
		this.uiChecked = uiChecked;
	}
}
