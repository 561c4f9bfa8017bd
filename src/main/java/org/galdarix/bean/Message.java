/*
 * Models one chat message and converts it between forms. transfer fills it from an incoming Smack
 * packet. writeToParcel, readFromParcel and CREATOR carry it across Android parcels.
 * getMediaContent, getLayoutType and getLayout turn its media type and direction into content and
 * a list-item layout. Parcel values are read back by position, so the writer and both readers must
 * keep exactly the same field order. compareTo orders messages by msgTime, oldest first.
 */
package org.galdarix.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.galdarix.R;
import org.galdarix.bean.RecentMessage.MediaType;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.StringUtil;

public class Message implements Parcelable, Comparable<Message> {

	private Long id;

	/**
	 * 消息内容
	 */
	private String content;

	/**
	 * 原始发送方
	 */
	private Long msgFrom;

	/**
	 * 原始发送方类型
	 */
	private MessageFromType msgFromType;

	/**
	 * 原始发送方二级 比如发送方是群组时，二级是群组成员
	 */
	private Long subFrom;

	/**
	 * 消息时间
	 */
	private Date msgTime;

	/**
	 * 发送群消息时传递的群消息时间
	 */
	private Date groupTime;

	/**
	 * 消息状态
	 */
	private Integer status;

	/**
	 * 消息类型: 接收-RECEIVE; 发送-SEND
	 */
	private MessageType type;

	/**
	 * 媒体类型
	 */
	private MediaType mediaType;
	
	/**
	 * 发送是否成功
	 */
	private Integer success;

	private String nickname;

	private String iconId;

	/**
	 * 多条消息时传递的第一条消息时间
	 */
	private Date sessionTime;
	
	private Integer sendProgress;

	public Message() {
	}

	/**
	 * Leaves every other field null, including type and mediaType; getLayoutType needs type to be
	 * set before it is called.
	 */
	public Message(String content, Long from) {
		super();
		this.content = content;
		this.msgFrom = from;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getMsgFrom() {
		return msgFrom;
	}

	public void setMsgFrom(Long msgFrom) {
		this.msgFrom = msgFrom;
	}

	public Date getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(Date msgTime) {
		this.msgTime = msgTime;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public Date getGroupTime() {
		return groupTime;
	}

	public void setGroupTime(Date groupTime) {
		this.groupTime = groupTime;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	/**
	 * @return the msgFromType
	 */
	public MessageFromType getMsgFromType() {
		return msgFromType;
	}

	/**
	 * @param msgFromType
	 *            the msgFromType to set
	 */
	public void setMsgFromType(MessageFromType msgFromType) {
		this.msgFromType = msgFromType;
	}

	/**
	 * @return the subFrom
	 */
	public Long getSubFrom() {
		return subFrom;
	}

	/**
	 * @param subFrom
	 *            the subFrom to set
	 */
	public void setSubFrom(Long subFrom) {
		this.subFrom = subFrom;
	}

	/**
	 * @return the sessionTime
	 */
	public Date getSessionTime() {
		return sessionTime;
	}

	/**
	 * @param sessionTime
	 *            the sessionTime to set
	 */
	public void setSessionTime(Date sessionTime) {
		this.sessionTime = sessionTime;
	}

	/**
	 * @return the mediaType
	 */
	public MediaType getMediaType() {
		return mediaType;
	}

	/**
	 * @param mediaType
	 *            the mediaType to set
	 */
	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public Integer getSuccess() {
		return success;
	}

	public void setSuccess(Integer success) {
		this.success = success;
	}

	public Integer getSendProgress() {
		return sendProgress;
	}

	public void setSendProgress(Integer sendProgress) {
		this.sendProgress = sendProgress;
	}
	
	/**
	 * Returns null when mediaType is null or content is empty, and also for AUDIO and VIDEO, which
	 * fall to default. TEXT, DRAFT and PICTURE hand back the content string itself.
	 */
	public Object getMediaContent() {
		Object mediaContent = null;
		if (mediaType == null || StringUtil.isEmpty(content)) {
			return mediaContent;
		}
		
		switch (mediaType) {
		case TEXT:
		case DRAFT:
			mediaContent = content;
			break;
		case PICTURE:
			mediaContent = content;
			break;
		case LOCATION:
			// For LOCATION, content must hold a JSON object that GsonUtils can map onto Location.
			mediaContent = GsonUtils.fromJson(content, Location.class);
			break;
		default:
			break;
		}
		
		return mediaContent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Null id, status and success are written as 0, so they read back as 0 rather than null; a
	 * null success therefore comes back as FAILURE_SEND.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id == null ? 0 : id);
		dest.writeString(content);
		dest.writeLong(msgFrom);
		// Each enum goes out as its name and a null enum as a null string, which both readers turn
		// back into null before calling valueOf.
		dest.writeString(msgFromType == null ? null : msgFromType.name());
		// subFrom and the three dates use writeSerializable, which keeps a null value null across
		// the parcel.
		dest.writeSerializable(subFrom);
		dest.writeSerializable(msgTime);
		dest.writeInt(status == null ? 0 : status);
		dest.writeString(type == null ? null : type.name());
		dest.writeSerializable(groupTime);
		dest.writeString(mediaType == null ? null : mediaType.name());
		dest.writeString(nickname);
		dest.writeString(iconId);
		dest.writeSerializable(sessionTime);
		dest.writeInt(success == null ? 0 : success);
	}
	
	public static enum MessageFromType {
		CHAT, TALK_GROUP, GROUP_SERVICE;
	}

	@Override
	public int compareTo(Message another) {
		// Ascending by msgTime. It returns 0, treating the two as equal, when the other message or
		// its time is null.
		return another == null || another.getMsgTime() == null ? 0 : msgTime.compareTo(another.msgTime);
	}

	/**
	 * Overwrites this instance from a Smack packet and returns this for chaining. Times, nickname,
	 * icon id and media type come from named subjects, the sender id from the from address, and
	 * the body becomes content.
	 */
	public Message transfer(org.jivesoftware.smack.packet.Message msg) {
		String timeStr = msg.getSubject("time");
		// The subject holds epoch milliseconds, so "1000" gives a Date one second after the epoch.
		// An empty value falls back to the current time, and a non-numeric one makes Long.valueOf
		// throw NumberFormatException.
		Long timeL = StringUtil.isEmpty(timeStr) ? null : Long.valueOf(timeStr);
		this.msgTime = timeL == null ? new Date() : new Date(timeL);

		timeStr = msg.getSubject("sessionTime");
		timeL = StringUtil.isEmpty(timeStr) ? null : Long.valueOf(timeStr);
		this.sessionTime = timeL == null ? new Date() : new Date(timeL);

		this.nickname = msg.getSubject("nickname");
		this.iconId = msg.getSubject("iconid");
		String mediaTypeStr = msg.getSubject("mediaType");
		// An empty subject means TEXT; any other value must be an exact MediaType constant name,
		// or valueOf throws IllegalArgumentException.
		this.mediaType = StringUtil.isEmpty(mediaTypeStr) ? MediaType.TEXT : MediaType.valueOf(mediaTypeStr);

		// Takes the text between "user-" and "@" in the sender address as the numeric id, so a
		// sender starting "user-42@" gives 42. The source type is always CHAT here.
		this.msgFrom = Long.valueOf(StringUtil.substringBetween(msg.getFrom(), "user-", "@"));
		this.msgFromType = MessageFromType.CHAT;
		this.content = msg.getBody();
		return this;
	}
	
	/**
	 * Fills this existing instance in the same order writeToParcel used. CREATOR repeats the same
	 * sequence for a new instance, so any change to the parcel layout must be made in all three
	 * places.
	 */
	public void readFromParcel(Parcel parcel) {
		id = parcel.readLong();
		content = parcel.readString();
		msgFrom = parcel.readLong();
		String str = parcel.readString();
		msgFromType = str == null ? null : MessageFromType.valueOf(str);
		subFrom = (Long) parcel.readSerializable();
		msgTime = (Date) parcel.readSerializable();
		status = parcel.readInt();
		str = parcel.readString();
		type = str == null ? null : MessageType.valueOf(str);
		groupTime = (Date) parcel.readSerializable();
		str = parcel.readString();
		mediaType = str == null ? null : MediaType.valueOf(str);
		nickname = parcel.readString();
		iconId = parcel.readString();
		sessionTime = (Date) parcel.readSerializable();
		success = parcel.readInt();
	}

	/**
	 * Codes stored in the success field.
	 */
	public static final int FAILURE_SEND = 0;
	public static final int SUCCESS = 1;
	public static final int FAILURE_UPLOAD = 2;
	
	/**
	 * Builds a fresh Message through the setters, reading fields in writeToParcel's order;
	 * newArray only allocates the array.
	 */
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel source) {
			Message msg = new Message();
			msg.setId(source.readLong());
			msg.setContent(source.readString());
			msg.setMsgFrom(source.readLong());
			String str = source.readString();
			msg.setMsgFromType(str == null ? null : MessageFromType.valueOf(str));
			msg.setSubFrom((Long) source.readSerializable());
			msg.setMsgTime((Date) source.readSerializable());
			msg.setStatus(source.readInt());
			str = source.readString();
			msg.setType(str == null ? null : MessageType.valueOf(str));
			msg.setGroupTime((Date) source.readSerializable());
			str = source.readString();
			msg.setMediaType(str == null ? null : MediaType.valueOf(str));
			msg.setNickname(source.readString());
			msg.setIconId(source.readString());
			msg.setSessionTime((Date) source.readSerializable());
			msg.setSuccess(source.readInt());
			return msg;
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
	
	/**
	 * RECEIVE and SEND carry 0 and 1. getLayoutType adds this value to twice the media value, so
	 * direction only decides the lowest bit of the result.
	 */
	public enum MessageType {
		/**
		 * 接收
		 */
		RECEIVE(0),

		/**
		 * 发送
		 */
		SEND(1);
		
		private int value;

		MessageType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Chooses between the plain text layouts only; Message.getLayout extends the choice to
		 * picture, audio and location.
		 */
		public int getLayout() {
			return this == RECEIVE ? R.layout.chat_item_from : R.layout.chat_item_to;
		}
	}
	
	/**
	 * Gives each media and direction pair its own number: twice the media value plus the direction
	 * value. A SEND PICTURE yields 1*2+1 = 3 and a RECEIVE DRAFT yields 5*2+0 = 10. A null
	 * mediaType yields 0 or 1, the same as TEXT. With media values 0 to 5, results range from 0 to
	 * 11.
	 */
	public int getLayoutType() {
		return mediaType == null ? type.getValue() : (mediaType.getValue() * 2) + type.getValue();
	}
	
	/**
	 * Null or TEXT media use the plain bubble layouts, and PICTURE, AUDIO and LOCATION pick their
	 * own from/to pair by direction. DRAFT and VIDEO reach default and return 0.
	 */
	public int getLayout() {
		int layoutId = 0;
		if (mediaType == null || mediaType == MediaType.TEXT) {
			layoutId = type == MessageType.RECEIVE ? R.layout.chat_item_from : R.layout.chat_item_to;
		} else {
			switch (mediaType) {
			case PICTURE:
				layoutId = type == MessageType.RECEIVE ? R.layout.chat_item_from_picture : R.layout.chat_item_to_picture;
				break;
			case AUDIO:
				layoutId = type == MessageType.RECEIVE ? R.layout.chat_item_from_audio : R.layout.chat_item_to_audio;
				break;
			case LOCATION:
				layoutId = type == MessageType.RECEIVE ? R.layout.chat_item_from_location : R.layout.chat_item_to_location;
				break;
			default:
				break;
			}
		}
		return layoutId;
	}

	/**
	 * Leaves out sessionTime and sendProgress.
	 */
	@Override
	public String toString() {
		return "Message [id=" + id + ", content=" + content + ", msgFrom=" + msgFrom + ", msgFromType=" + msgFromType + ", subFrom=" + subFrom + ", msgTime=" + msgTime + ", groupTime=" + groupTime + ", status=" + status + ", type=" + type
				+ ", mediaType=" + mediaType + ", success=" + success + ", nickname=" + nickname + ", iconId=" + iconId + "]";
	}
}
