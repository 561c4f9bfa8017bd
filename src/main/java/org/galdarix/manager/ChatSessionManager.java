/*
 * Stores chat sessions in the local im_session table, one row per sender id and sender type, and
 * uses each row's create_time to enforce a five-day chat window. hasPermission is the main entry
 * point: it decides from contact status, the existing session and the auth flag whether chatting
 * is allowed. As a side effect it inserts or refreshes the row through save and update.
 * getSessionTimeout reuses getChatSession and the same window to report the remaining time.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import org.galdarix.bean.ChatSession;
import org.galdarix.bean.Message.MessageFromType;
import org.galdarix.common.util.DateUtil;
import org.galdarix.db.SQLiteTemplate;
import org.galdarix.db.SQLiteTemplate.RowMapper;

public class ChatSessionManager {
	private Application application;
	private static final String tableName = "im_session";
	private static ChatSessionManager instance;

	public static ChatSessionManager getInstance(Application application) {
		if (instance == null) {
			instance = new ChatSessionManager();
			instance.application = application;
		}
		return instance;
	}

	private ChatSessionManager() {
	}

	public ChatSession getChatSession(Long from, MessageFromType fromType) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(application);
		// Column names are bracketed because from is an SQL keyword. from_type is matched against
		// the enum name, the same form save writes, so valueOf can map it back.
		return st
				.queryForObject(
						new RowMapper<ChatSession>() {

							@Override
							public ChatSession mapRow(Cursor cursor, int rowNum) {
								ChatSession imSession = new ChatSession();
								imSession.setFrom(cursor.getLong(cursor
										.getColumnIndex("from")));
								imSession.setFromType(MessageFromType
										.valueOf(cursor.getString(cursor
												.getColumnIndex("from_type"))));
								imSession.setCreateTime(new Date(cursor
										.getLong(cursor
												.getColumnIndex("create_time"))));
								imSession.setFromName(cursor.getString(cursor
										.getColumnIndex("from_name")));
								imSession.setIconId(cursor.getString(cursor
										.getColumnIndex("icon_id")));
								return imSession;
							}
						},
						"select [from], [from_type], [create_time], [from_name], [icon_id] from "
								+ tableName
								+ " where [from] = ? and [from_type] = ?",
						new String[] { String.valueOf(from),
								fromType.name() });
	}

	/**
	 * Every row is returned, but create_time is not selected, so the sessions here keep
	 * ChatSession's default create time.
	 */
	public List<ChatSession> listChatSession() {
		SQLiteTemplate st = SQLiteTemplate.getInstance(application);
		return st
				.queryForList(
						new RowMapper<ChatSession>() {
							@Override
							public ChatSession mapRow(Cursor cursor, int rowNum) {
								ChatSession imSession = new ChatSession();
								imSession.setFrom(cursor.getLong(cursor
										.getColumnIndex("from")));
								imSession.setFromType(MessageFromType
										.valueOf(cursor.getString(cursor
												.getColumnIndex("from_type"))));
								imSession.setFromName(cursor.getString(cursor
										.getColumnIndex("from_name")));
								imSession.setIconId(cursor.getString(cursor
										.getColumnIndex("icon_id")));
								return imSession;
							}
						},
						"select [from], [from_type], [from_name], [icon_id]  from "
								+ tableName, null);
	}

	/**
	 * A null createTime is stored as the current time in milliseconds. This always inserts with no
	 * existing-row check, so callers must check first, as hasPermission does.
	 */
	public void save(Long from, MessageFromType fromType, String fromName,
			String iconId, Date createTime) {
		// 会话中从未出现该联系人，则插入新的数据
		ContentValues values = new ContentValues();
		values.put("[from_name]", fromName);
		values.put("[icon_id]", iconId);
		values.put("[from]", from);
		values.put("[from_type]", fromType.name());
		values.put("[create_time]", (createTime == null ? (new Date().getTime())
				: createTime.getTime()));
		SQLiteTemplate st = SQLiteTemplate.getInstance(application);
		st.insert(tableName, values);
	}

	/**
	 * Only non-null arguments are written, so passing null keeps the stored value. When all three
	 * are null, no query runs at all.
	 */
	public void update(Long from, MessageFromType fromType, String fromName,
			String iconId, Date createTime) {
		// update
		ContentValues values = new ContentValues();
		if (fromName != null) {
			values.put("[from_name]", fromName);
		}
		if (iconId != null) {
			values.put("[icon_id]", iconId);
		}
		if (createTime != null) {
			values.put("[create_time]", createTime.getTime());
		}
		if (values.size() != 0) {
			SQLiteTemplate st = SQLiteTemplate.getInstance(application);
			st.update("" + tableName, values, "[from] = ? and [from_type] = ?",
					new String[] { String.valueOf(from), fromType.name() });
		}
	}

	/**
	 * 判断当前是否具有会话权限
	 * 
	 * @param from
	 *            会话主体id
	 * @param fromType
	 *            会话主体类型
	 * @param auth
	 *            是否允许超过一定的时间继续注册
	 */
	public boolean hasPermission(ChatSession session, Long from,
			MessageFromType fromType, boolean isContacter, String fromName,
			String iconId, boolean auth) {
		boolean permission = false;

		// Contacts are always allowed. Their row is created, or its name and icon refreshed;
		// update gets a null time so an existing session keeps its start.
		if (isContacter) {
			permission = true;
			if (session == null) {
				save(from, fromType, fromName, iconId, null);
			} else {
				update(from, fromType, fromName, iconId, null);
			}
		} else {
			if (session != null) {
				// 会话有效期为5天
				if (session.getCreateTime().getTime()
						+ 432000000L
						- new Date().getTime() > 0) {
					permission = true;
				} else {
					// An expired session is restarted from now only when auth is true; otherwise
					// permission stays false.
					if (auth) {
						update(from, fromType, fromName, iconId, new Date());
						permission = true;
					}
				}
			} else {
				// With no session at all, a non-contact gets a new row starting now only when auth
				// is true.
				if (auth) {
					save(from, fromType, fromName, iconId, null);
					permission = true;
				}
			}
		}
		return permission;
	}

	/**
	 * 获取会话距离过期的剩余时间
	 * 
	 * @return 过期或无会话返回null，否则返回剩余时间
	 */
	public String getSessionTimeout(Long from, MessageFromType fromType) {
		ChatSession chatSession = getChatSession(from, fromType);
		String result = null;
		if (chatSession != null) {
			// A session created one hour ago gives 432000000 - 3600000 = 428400000 ms, which
			// DateUtil formats. Zero or less leaves the result null.
			long interval = chatSession.getCreateTime().getTime()
					+ 432000000L
					- new Date().getTime();
			if (interval > 0) {
				result = DateUtil.formatInterval(interval);
			}
		}
		return result;
	}

}
