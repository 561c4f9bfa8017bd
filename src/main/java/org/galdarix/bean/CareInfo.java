/*
 * Describes one followed subject for display: a title, a description, a hint, a message count and
 * follow, removable and certified flags. It also holds an icon, given both as a name and as a
 * resource id. Only setIcon has logic: it can fill in the resource id by looking the icon name up
 * among the generated drawable resources.
 */
package org.galdarix.bean;

import java.lang.reflect.Field;

import org.galdarix.R;
import org.galdarix.common.util.StringUtil;

public class CareInfo {
	private String subject;
	private Integer iconResoureId;
	private String description;
	private Integer subjectId;
	private Integer messageNumber;
	private boolean follow;
	private String hint;
	private String icon;
	/**
	 * Defaults to true, so a subject is removable unless a caller turns it off.
	 */
	private boolean removeAble = true;
	private boolean validCertified;
	
	public Integer getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Integer subjectId) {
		this.subjectId = subjectId;
	}

	public Integer getIconResoureId() {
		return iconResoureId;
	}

	public void setIconResoureId(Integer iconResoureId) {
		this.iconResoureId = iconResoureId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getMessageNumber() {
		return messageNumber;
	}

	public void setMessageNumber(Integer messageNumber) {
		this.messageNumber = messageNumber;
	}

	public boolean isFollow() {
		return follow;
	}

	public void setFollow(boolean follow) {
		this.follow = follow;
	}

	public boolean isRemoveAble() {
		return removeAble;
	}

	public void setRemoveAble(boolean removeAble) {
		this.removeAble = removeAble;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getIcon() {
		return icon;
	} 

	public void setIcon(String icon) {
		// Resolves only when no id is set yet and the name passes StringUtil.isNotEmpty, so an id
		// already given through setIconResoureId wins over the name.
		if(iconResoureId==null&&StringUtil.isNotEmpty(icon)){
			Field f;
			try {
				f = R.drawable.class.getDeclaredField(icon);
				// Reads the static int field named after the icon, and the object argument is
				// ignored for a static field; for example, setIcon("foo") stores the value of
				// R.drawable.foo.
				iconResoureId=f.getInt(icon);	
			} catch (Exception e) {
				// no drawable with this name; leave the resource id unset
			} 
		}
		this.icon = icon;
	}

	public boolean isValidCertified() {
		return validCertified;
	}

	public void setValidCertified(boolean validCertified) {
		this.validCertified = validCertified;
	}

	 

	 
	 
}
