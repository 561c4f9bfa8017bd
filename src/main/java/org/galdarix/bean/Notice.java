/*
 * Holds one notice: its text, the id and type of the item it points at, an icon, a time, an
 * integer status and a notice type. It moves between components through an Android Parcel.
 * writeToParcel and CREATOR must handle the same fields in the same sequence; adding a field means
 * adding it to both at the same spot, or every later value is read into the wrong field.
 */
package org.galdarix.bean;

import java.util.Date;

import org.galdarix.common.Constants;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notice received over XMPP. Stored by NoticeManager and broadcast in an intent, so it is
 * Parcelable.
 */
public class Notice implements Parcelable {

	private String title;
	private String content;
	private Long relateId;
	private Constants.RelateType relateType;
	private String iconId;
	private Date noticeTime;
	private int status;
	private Constants.NoticeType type;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getRelateId() {
		return relateId;
	}

	public void setRelateId(Long relateId) {
		this.relateId = relateId;
	}

	public Constants.RelateType getRelateType() {
		return relateType;
	}

	public void setRelateType(Constants.RelateType relateType) {
		this.relateType = relateType;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public Date getNoticeTime() {
		return noticeTime;
	}

	public void setNoticeTime(Date noticeTime) {
		this.noticeTime = noticeTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Constants.NoticeType getType() {
		return type;
	}

	public void setType(Constants.NoticeType type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(content);
		dest.writeSerializable(relateId);
		// Enums travel as their name strings, with null written as a null string, so an unset type
		// survives the round trip.
		dest.writeString(relateType == null ? null : relateType.name());
		dest.writeString(iconId);
		dest.writeSerializable(noticeTime);
		dest.writeInt(status);
		dest.writeString(type == null ? null : type.name());
	}

	/**
	 * Reads in the same order writeToParcel writes.
	 */
	public static final Parcelable.Creator<Notice> CREATOR = new Parcelable.Creator<Notice>() {
		@Override
		public Notice createFromParcel(Parcel source) {
			Notice notice = new Notice();
			notice.setTitle(source.readString());
			notice.setContent(source.readString());
			// The cast matches what writeSerializable wrote for relateId; a null Long is written
			// and read back as null.
			notice.setRelateId((Long) source.readSerializable());
			String str = source.readString();
			// valueOf throws IllegalArgumentException if the name no longer matches a constant, so
			// renaming a RelateType or NoticeType constant breaks reading parcels written before
			// the rename.
			notice.setRelateType(str == null ? null : Constants.RelateType.valueOf(str));
			notice.setIconId(source.readString());
			notice.setNoticeTime((Date) source.readSerializable());
			notice.setStatus(source.readInt());
			str = source.readString();
			notice.setType(str == null ? null : Constants.NoticeType.valueOf(str));
			return notice;
		}

		@Override
		public Notice[] newArray(int size) {
			return new Notice[size];
		}
	};
}
