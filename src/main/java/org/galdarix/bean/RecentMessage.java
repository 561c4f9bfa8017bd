/*
 * Holds the summary of one conversation: title, icon, last content, source, time, unread count and
 * media type. It is Serializable, and compareTo sorts newest first. The nested MediaType enum,
 * which Message also uses, carries the numeric codes behind Message.getLayoutType. It also turns
 * content into preview text, either styled through createText or plain through getText.
 */
package org.galdarix.bean;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.io.Serializable;
import java.util.Date;

import org.galdarix.common.Constants;
import org.galdarix.common.emoji.EmojiHandler;

public class RecentMessage implements Serializable, Comparable<RecentMessage> {

	private static final long serialVersionUID = 2896215705864597265L;

	public RecentMessage() {
	}
	
	/**
	 * 图标id
	 */
	private String iconId;

	/**
	 * 会话标题 监护人群与事件名字相同 私信与昵称相同 通知信息与固定标题相同
	 */
	private String title;

	/**
	 * 展示的消息内容，部分事件id
	 */
	private String content;

	/**
	 * 图片路径
	 */
	private String imagePath;

	/**
	 * 联系人id 监护人群id 事件id 通知的事件id
	 */
	private Long from;

	/**
	 * 来源类型
	 */
	private Constants.RelateType fromType;

	/**
	 * 消息时间
	 */
	private Date time;

	/**
	 * 历史消息提示数
	 */
	private int unreadCount;

	/**
	 * 系统通知消息类型
	 */
	private Constants.NoticeType type;
	
	/**
	 * Defaults to TEXT, so a summary whose media type is never set previews its content as
	 * emoji-processed text.
	 */
	private MediaType mediaType = MediaType.TEXT;
	
	private Integer success;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getFrom() {
		return from;
	}

	public void setFrom(Long from) {
		this.from = from;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public Constants.NoticeType getType() {
		return type;
	}

	public void setType(Constants.NoticeType type) {
		this.type = type;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Constants.RelateType getFromType() {
		return fromType;
	}

	public void setFromType(Constants.RelateType fromType) {
		this.fromType = fromType;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public Integer getSuccess() {
		return success;
	}

	public void setSuccess(Integer success) {
		this.success = success;
	}

	public int compareTo(RecentMessage another) {
		// Reverses the natural Date order, so a sort puts the latest time first. It returns 0 when
		// the other summary or its time is null.
		return another == null || another.time == null ? 0 : another.time.compareTo(time);
	}
	
	public void addUnreadCount() {
		this.unreadCount ++;
	}

	/**
	 * Values are distinct, from 0 to 5. Message.getLayoutType doubles them, so changing or reusing
	 * a value changes or merges the list layout types derived from it.
	 */
	public static enum MediaType {

		TEXT(0), DRAFT(5),
		AUDIO(3), VIDEO(4),
		PICTURE(1), LOCATION(2);

		private int value;
		
		MediaType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Builds the styled preview. TEXT runs content through EmojiHandler.replaceEmojis. AUDIO,
		 * PICTURE and LOCATION ignore content and show a bracketed label coloured #C34C4C via
		 * Html.fromHtml. VIDEO returns content unchanged.
		 */
		public CharSequence createText(Activity activity, String content) {
			CharSequence result = null;
			switch (this) {
			case TEXT:
				result = EmojiHandler.replaceEmojis(activity, content, 30);
				break;
			case DRAFT:
				// The casts below need replaceEmojis to return a SpannableStringBuilder here. The
				// prefix "[草稿]" has four characters and is inserted at 0, so the colour span from
				// 0 to 4 covers exactly that prefix and none of the content.
				result = EmojiHandler.replaceEmojis(activity, content, 30);
				((SpannableStringBuilder) result).insert(0, "[草稿]");
				((SpannableStringBuilder) result).setSpan(new ForegroundColorSpan(Color.parseColor("#C34C4C")), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				break;
			case AUDIO:
				result = Html.fromHtml("<font color='#C34C4C'>[语音]</font>");
				break;
			case PICTURE:
				result = Html.fromHtml("<font color='#C34C4C'>[图片]</font>");
				break;
			case LOCATION:
				result = Html.fromHtml("<font color='#C34C4C'>[位置]</font>");
				break;
			default:
				result = content;
				break;
			}
			return result;
		}
		
		/**
		 * Plain-string counterpart of createText, with the same labels but no colour. TEXT, DRAFT
		 * and VIDEO return content unchanged, so a draft gets no prefix here.
		 */
		public String getText(String content) {
			String result = content;
			switch (this) {
			case AUDIO:
				result = "[语音]";
				break;
			case PICTURE:
				result = "[图片]";
				break;
			case LOCATION:
				result = "[位置]";
				break;
			default:
				break;
			}
			return result;
		}
	}
	
	@Override
	public String toString() {
		return "RecentMessage [iconId=" + iconId + ", title=" + title + ", content=" + content + ", imagePath=" + imagePath + ", from=" + from + ", fromType=" + fromType + ", time=" + time + ", unreadCount=" + unreadCount + ", type="
				+ type + ", mediaType=" + mediaType + ", success=" + success + "]";
	}
}
