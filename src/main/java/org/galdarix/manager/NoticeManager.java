/*
 * Stores and reads notices in the im_notice table through SQLiteTemplate, fetched from the held
 * Application on every call. getInstance lazily creates one shared instance. Each notice row
 * carries a relate_id and relate_type pair naming what it concerns, and every unread count here
 * treats status 0 as unread. The two listing methods map rows to RecentMessage and then issue one
 * count query per row to fill in its unread total.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import org.galdarix.common.Constants;
import org.galdarix.common.util.EnumUtil;
import org.galdarix.db.SQLiteTemplate;

public class NoticeManager {
	
	private Application application;

	private static NoticeManager manager = null;
	private static String tablename = "im_notice";
	
	private NoticeManager(Application application){
		this.application = application;
	}
	
	/**
	 * After the first call, later calls return the same instance and ignore their argument, so the
	 * Application kept is the one from the first call.
	 */
	public static NoticeManager getInstance(Application application){
		if(manager == null){
			manager = new NoticeManager(application);
		}
		return manager;
	}
	
	/**
	 * Enums are stored by name() and the time as epoch milliseconds, so getRelateType,
	 * getNoticeTime and getType must all be non-null or the call throws NullPointerException. The
	 * returned id is whatever SQLiteTemplate.insert gives back.
	 */
	public Long save(org.galdarix.bean.Notice notice) {
		ContentValues values = new ContentValues();
		values.put("title", notice.getTitle());
		values.put("content", notice.getContent());
		values.put("relate_id", notice.getRelateId());
		values.put("relate_type", notice.getRelateType().name());
		values.put("icon_id", notice.getIconId());
		values.put("notice_time", notice.getNoticeTime().getTime());
		values.put("status", notice.getStatus());
		values.put("type", notice.getType().name());
		return SQLiteTemplate.getInstance(application).insert(tablename, values);
	}
	
	/**
	 * Changes status on every notice of the pair, not on a single row; a null relateId is bound as
	 * the text "null".
	 */
	public void updateStatus(Long relateId, String relateType, Integer status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		SQLiteTemplate.getInstance(application).update(tablename, values, "relate_id = ? and relate_type = ?", new String[] {String.valueOf(relateId), relateType});
	}
	
	public List<org.galdarix.bean.RecentMessage> listRecentNotice() {
		StringBuilder sql = new StringBuilder();
		// The subquery finds the latest notice_time for each relate_type and relate_id pair, and
		// the join on all three columns keeps only that newest row. The not-null filter drops the
		// rest of the left join. Example: pair CHAT/5 at times 100 and 200 plus HELP/7 at 150
		// yields the 200 row, then the 150 row. Two notices of one pair sharing the latest time
		// both come back.
		sql.append("select n.[title], n.[content], n.[relate_type], n.[relate_id], n.[icon_id], n.[notice_time], n.[type] from im_notice n");
		sql.append(" left join (select max(notice_time) as time, relate_type, relate_id from im_notice group by relate_type, relate_id ) as mn");
		sql.append(" on mn.[time] = n.[notice_time] and mn.[relate_type] = n.[relate_type] and mn.[relate_id] = n.[relate_id] where mn.time is not null order by n.[notice_time] desc");
		List<org.galdarix.bean.RecentMessage> rms = SQLiteTemplate.getInstance(application).queryForList(new SQLiteTemplate.RowMapper<org.galdarix.bean.RecentMessage>() {
			public org.galdarix.bean.RecentMessage mapRow(Cursor cursor, int index) {
				org.galdarix.bean.RecentMessage rm = new org.galdarix.bean.RecentMessage();
				rm.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				rm.setContent(cursor.getString(cursor.getColumnIndex("content")));
				rm.setFrom(cursor.getLong(cursor.getColumnIndex("relate_id")));
				// OTHER is passed to EnumUtil as the default relate type.
				rm.setFromType(EnumUtil.valueOf(Constants.RelateType.class, cursor.getString(cursor.getColumnIndex("relate_type")), Constants.RelateType.OTHER));
				rm.setIconId(cursor.getString(cursor.getColumnIndex("icon_id")));
				rm.setTime(new Date(cursor.getLong(cursor.getColumnIndex("notice_time"))));
				// Unlike relate_type, the type column goes through the enum's own valueOf, which
				// throws IllegalArgumentException on a name it does not know.
				rm.setType(Constants.NoticeType.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
				return rm;
			}
		}, sql.toString(), null);
		// This runs one extra count query for each row returned.
		for(org.galdarix.bean.RecentMessage rm : rms) {
			int count = countUnreadNoticeByRelate(rm.getFrom(), rm.getFromType());
			rm.setUnreadCount(count);
		}
		return rms;
	}
	
	/**
	 * Uses the same mapping without grouping or ORDER BY, so every notice comes back in the order
	 * SQLite chooses. Rows of the same pair all receive the same unread count, because it is
	 * counted for the whole pair.
	 */
	public List<org.galdarix.bean.RecentMessage> listAllNotice() {
		StringBuilder sql = new StringBuilder();
		sql.append("select n.[title], n.[content], n.[relate_type], n.[relate_id], n.[icon_id], n.[notice_time], n.[type] from im_notice n");
		List<org.galdarix.bean.RecentMessage> rms = SQLiteTemplate.getInstance(application).queryForList(new SQLiteTemplate.RowMapper<org.galdarix.bean.RecentMessage>() {
			public org.galdarix.bean.RecentMessage mapRow(Cursor cursor, int index) {
				org.galdarix.bean.RecentMessage rm = new org.galdarix.bean.RecentMessage();
				rm.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				rm.setContent(cursor.getString(cursor.getColumnIndex("content")));
				rm.setFrom(cursor.getLong(cursor.getColumnIndex("relate_id")));
				rm.setFromType(EnumUtil.valueOf(Constants.RelateType.class, cursor.getString(cursor.getColumnIndex("relate_type")), Constants.RelateType.OTHER));
				rm.setIconId(cursor.getString(cursor.getColumnIndex("icon_id")));
				rm.setTime(new Date(cursor.getLong(cursor.getColumnIndex("notice_time"))));
				rm.setType(Constants.NoticeType.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
				return rm;
			}
		}, sql.toString(), null);
		for(org.galdarix.bean.RecentMessage rm : rms) {
			int count = countUnreadNoticeByRelate(rm.getFrom(), rm.getFromType());
			rm.setUnreadCount(count);
		}
		return rms;
	}
	
	/**
	 * fromType.name() is evaluated before the query, so a null fromType throws.
	 */
	private int countUnreadNoticeByRelate(Long from, Constants.RelateType fromType) {
		return SQLiteTemplate.getInstance(application).getCount("select _id from im_notice where relate_id = ? and relate_type = ?" +
				" and status = ?", new String[] {String.valueOf(from), fromType.name(), String.valueOf(0)});
	}
	
	public int countUnreadNotice() {
		return SQLiteTemplate.getInstance(application).getCount("select _id from im_notice where status = ?", new String[] {String.valueOf(0)});
	}
	
	/**
	 * fromType is compared as raw text and must match the enum name that save stored.
	 */
	public int countUnreadNoticeByType(String fromType) {
		return SQLiteTemplate.getInstance(application).getCount(
				"select _id from im_notice where status = ? and relate_type = ? ", new String[] {String.valueOf(0), fromType});
	}

	/**
	 * The query yields one row per distinct relate_id among unread notices whose relate_type is
	 * the CHAT name. Example: three unread from id 4 and one from id 9 count as 2.
	 */
	public int countUnreadNoticeFromNum(){
		return SQLiteTemplate.getInstance(application).getCount(
				"select distinct relate_id from im_notice where status = ? and relate_type = ? ",
				new String[]{String.valueOf(0), org.galdarix.bean.Message.MessageFromType.CHAT.name()});
	}

	public void deleteByRelate(Long relateId, String relateType) {
		SQLiteTemplate.getInstance(application).deleteByCondition(tablename, "relate_id = ? and relate_type = ?", new String[] {String.valueOf(relateId), relateType});
	}

	/**
	 * Sets relate_type to HELP on rows whose type is EXPIRED_HELP, so the pair-based grouping and
	 * counts put them with HELP notices.
	 */
	public void executeUpdateOldMessage(){
		SQLiteTemplate.getInstance(application).execSQL("update im_notice set relate_type = 'HELP' where type = 'EXPIRED_HELP'");
	}
}
