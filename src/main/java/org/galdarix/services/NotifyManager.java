/*
 * Turns incoming chat messages and notices into system notifications, choosing the title, text,
 * target activity and extras from the unread counts that MessageManager and NoticeManager report.
 * notifyChat posts nothing for a message from the current chat target and otherwise passes 1 as
 * the notification number. notifyNotice maps the notice type to a RelateType, picks per-type
 * wording and destination, and passes that RelateType's value instead. Both collapse into a
 * summary that opens FrameActivity with source "notice": for chats when unread messages come from
 * more than one sender, and for notices when more than one of a type is unread.
 */
package org.galdarix.services;

import android.os.Bundle;
import android.util.Log;

import im.yixin.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.galdarix.R;
import org.galdarix.activitys.ActivityDetailActivity;
import org.galdarix.activitys.FrameActivity;
import org.galdarix.activitys.HelpDetailActivity;
import org.galdarix.activitys.NewFriendsActivity;
import org.galdarix.activitys.ViewNewsActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.borrow.BorrowDetailActivity;
import org.galdarix.activitys.message.ChatActivity;
import org.galdarix.activitys.setting.GuaranteeApplysActivity;
import org.galdarix.bean.Message;
import org.galdarix.common.Constants;
import org.galdarix.common.util.MessageUtils;
import org.galdarix.common.util.NotificationUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.manager.MessageManager;
import org.galdarix.manager.NoticeManager;

/**
 * 负责消息的推送逻辑
 * 
 */
public class NotifyManager {

	private NoticeManager noticeManager;
	private MessageManager messageManager;
	/**
	 * Owning service; it supplies the Application for preferences and the context for formatting
	 * and NotificationUtil.
	 */
	private RemoteService service;

	public NotifyManager(MessageManager messageManager,
			NoticeManager noticeManager, RemoteService service) {
		this.messageManager = messageManager;
		this.noticeManager = noticeManager;
		this.service = service;
	}

	public void notifyChat(Message message) {
		Bundle extras = new Bundle();
		Log.v("chatMessage", message.toString());
		SharePreferenceUtil sp = SharePreferenceUtil.getInstance(service
				.getApplication());
		// No notification is posted for a message from the conversation SharePreferenceUtil
		// reports as the chat target.
		if (sp.isChatTarget(message.getMsgFromType(), message.getMsgFrom())) {
			return;
		}
		// The sender count is tested first, then the message count. For example, 5 unread messages
		// from 1 sender take the middle branch and open ChatActivity for that sender.
		int unreadMsgNum = messageManager.countUnreadMessage();
		int unreadMsgFromNum = messageManager.countUnreadMessageFromNum();
		String title, content;
		Class<?> clazz;
		if (unreadMsgFromNum > 1) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("3$", unreadMsgFromNum+"");
			param.put("2$", unreadMsgNum+"");
			title = MessageUtils.formatMessage(service
					.getApplicationContext(),
					R.string.template_message_mult_chat, param);
			// String.valueOf guards the StringBuilder constructor, which throws on a null string;
			// a null nickname shows as "null".
			content = new StringBuilder(String.valueOf(message.getNickname())).append(":").append(
					message.getMediaType().getText(message.getContent())).toString();
			extras.putString("source", "notice");
			clazz = FrameActivity.class;
		} else {
			if (unreadMsgNum > 1) {
				title = MessageUtils.formatMessage(service
						.getApplicationContext(),
						R.string.template_message_single_chat, message
								.getNickname(), unreadMsgNum);
				// These extras tell ChatActivity which conversation to open: the sender id and the
				// name of the sender type's enum value.
				extras.putLong("chat.targetId",
						message.getMsgFrom());
				content = new StringBuilder(String.valueOf(message.getNickname())).append(":")
						.append(
								message.getMediaType()
										.getText(message.getContent()))
						.toString();
				extras.putString("chat.targetType",
						message.getMsgFromType().name());

				clazz = ChatActivity.class;
			} else {
				// For a single unread message, the nickname alone is the title and the text is the
				// media type's rendering of the content.
				title = message.getNickname();
				content = message.getMediaType().getText(message.getContent());

				extras.putLong("chat.targetId",
						message.getMsgFrom());
				extras.putString("chat.targetType",
						message.getMsgFromType().name());

				clazz = ChatActivity.class;
			}
		}

		// Covers a null or blank nickname in the single-message branch as well as a blank template
		// result.
		if (StringUtil.isBlank(title)) {
			title = "您有了新的消息";
		}
		NotificationUtil.notify(service.getApplicationContext(), clazz, extras,
				title, content, 1);
	}

	public void notifyNotice(Long relateId, String title, String content,
			Constants.NoticeType type, Long fromId) {
		// The notice type is folded into a broader RelateType, which both selects the switch
		// branch and scopes the unread count.
		Constants.RelateType rt = Constants.RelateType.getRelateType(type);
		Bundle extras = new Bundle();
		Class<?> clazz = null;
		// The count is kept per RelateType name, so two unread BORROW notices produce the borrow
		// summary template filled with 2.
		int unreadMsgNum = noticeManager.countUnreadNoticeByType(rt.name());
		switch (rt) {
		case FRIEND:
			if (unreadMsgNum > 1) {
				title = MessageUtils.formatMessage(service
						.getApplicationContext(),
						R.string.template_friend_mult_message, null,
						unreadMsgNum);
			}
			// Only confirm and add-friend notices get a destination; other FRIEND types leave
			// clazz null and post nothing unless more than one is unread.
			if (type == Constants.NoticeType.CONFRIM_FIREND) {

				clazz = ViewUserActivity.class;
				extras.putLong("userId", relateId);
			} else if (type == Constants.NoticeType.ADD_FRIEND) {
				clazz = NewFriendsActivity.class;
			}
			break;
		case ACTIVITY:
			if (unreadMsgNum > 1) {
				title = MessageUtils.formatMessage(service
						.getApplicationContext(),
						R.string.template_activity_mult_message, null,
						unreadMsgNum);
			}
			extras.putLong("activityId", relateId);
			clazz = ActivityDetailActivity.class;
			break;
		case BORROW:
			if (unreadMsgNum > 1) {
				title = MessageUtils.formatMessage(service
						.getApplicationContext(),
						R.string.template_borrow_mult_message, null,
						unreadMsgNum);
			}
			clazz = BorrowDetailActivity.class;
			extras.putLong("borrow.resource.id", relateId);
			break;
		case HELP:
			if (unreadMsgNum > 1) {
				title = MessageUtils.formatMessage(service
						.getApplicationContext(),
						R.string.template_help_mult_message, null,
						unreadMsgNum);
			}
			extras.putLong("helpId", relateId);
			clazz = HelpDetailActivity.class;
			break;
		case NEWS:
			// NEWS replaces the passed title with a fixed one.
			title = "您发布的动态有了新的消息";
			if (unreadMsgNum > 1) {
				title = MessageUtils.formatMessage(service
						.getApplicationContext(),
						R.string.template_news_mult, null, unreadMsgNum);
			}
			extras.putLong("newsId", relateId);
			clazz = ViewNewsActivity.class;
			break;
		case AID:
			if (unreadMsgNum > 1) {
				title = MessageUtils.formatMessage(service
						.getApplicationContext(),
						R.string.template_aids_mult_message, null,
						unreadMsgNum);
			}
			extras.putLong("helpId", relateId);
			clazz = HelpDetailActivity.class;
			// AID_FORGO replaces the help detail destination with FrameActivity, but the helpId
			// extra stays in the bundle.
			if (type == Constants.NoticeType.AID_FORGO) {
				clazz = FrameActivity.class;
				extras.putString("source","notice");
			}
			break;
		// OTHER sets no activity, so it posts only when more than one OTHER notice is unread.
		case OTHER:
			if (unreadMsgNum > 1) {
				title = MessageUtils.formatMessage(service
						.getApplicationContext(),
						R.string.template_other_mult_message, null,
						unreadMsgNum);
			}
			break;
		case CERTIFIED:
			if (unreadMsgNum > 1) {
				title = MessageUtils.formatMessage(service
						.getApplicationContext(),
						R.string.template_certified_mult_message, null,
						unreadMsgNum);
			}
			clazz = GuaranteeApplysActivity.class;
			break;
		default:
			// RelateType values without a case return here without posting.
			return;
		}
		// A count above one replaces any per-item destination with FrameActivity, and ids already
		// put in the extras stay there.
		if (unreadMsgNum > 1) {
			clazz = FrameActivity.class;
			extras.putString("source","notice");
		}
		// A null clazz means there is nothing to open, and the notice is dropped.
		if (clazz != null) {
			NotificationUtil.notify(service.getApplicationContext(), clazz, extras,
					title, content, rt.getValue());
		}
	}

}
