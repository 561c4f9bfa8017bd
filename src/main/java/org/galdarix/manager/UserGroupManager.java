/*
 * Caches group records in the user_group table, using the application field and getSQLiteTemplate
 * inherited from BaseManager. save reads a GroupInfo in one of three ways: relate_type 3 deletes
 * the row, a refresh-dynamic group with a message time updates only the latest-message columns,
 * and anything else is a full upsert. All reads share one row mapper. The version column is
 * written only by mergeWithTrend and updateVersion, never by save.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import org.galdarix.bean.GroupInfo;
import org.galdarix.bean.RelatedGroupNewTrend;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.SqlBuilder;
import org.galdarix.common.util.StringUtil;
import org.galdarix.db.SQLiteTemplate;

public class UserGroupManager extends BaseManager{
	
	private static UserGroupManager manager = null;
	
	private static String tablename = "user_group";
	
	private UserGroupManager(Application application) {
		super(application);
	}

	public static UserGroupManager getInstance(Application application) {
		if(manager == null){
			manager = new UserGroupManager(application);
		}
		return manager;
	}
	
	/**
	 * The result is a count from delete or update, cast to long, or the insert result, so its
	 * meaning depends on the branch. Example: relateType 3 returns the number of rows deleted by
	 * id.
	 */
	@Override
	public Long save(Object entity) {
		SQLiteTemplate template = SQLiteTemplate.getInstance(application);
		GroupInfo groupInfo = (GroupInfo)entity;
		if(groupInfo.getRelateType() == 3){//dismiss
			return (long)template.deleteById(tablename, "" + groupInfo.getId());
		}
		ContentValues cv = new ContentValues();
		cv.put("_id", groupInfo.getId());
		if(groupInfo.getLatestMessageAt() != null) {
			cv.put("latest_message", groupInfo.getLatestMessage());
			cv.put("latest_message_time", groupInfo.getLatestMessageAt() == null ? null : groupInfo.getLatestMessageAt().getTime());
			// The message-only update happens only when latestMessageAt is non-null; otherwise
			// control falls through to the full write.
			if(groupInfo.isRefreshDynamic()) {//only update latest message
				return (long)template.updateById(tablename, "" + groupInfo.getId(), cv);
			}
		}
		cv.put("_id", groupInfo.getId());
		cv.put("name", groupInfo.getName());
		cv.put("flag", groupInfo.getFlag());
		cv.put("icon_id", groupInfo.getIconId());
		cv.put("relate_type", groupInfo.getRelateType());
		cv.put("auth", groupInfo.getAuth());
		cv.put("type", groupInfo.getType());
		cv.put("followed_user_number", groupInfo.getFollowedUserNumber());
		cv.put("followed_group_number", groupInfo.getFollowedGroupNumber());
		cv.put("self_follow_group_number", groupInfo.getSelfFollowGroupNumber());
		cv.put("member_number", groupInfo.getMemberNumber());
		cv.put("description", groupInfo.getDescription());
		// latest_message columns are included only when a message time exists, so updating a group
		// without one leaves its stored message untouched.
		return template.isExistsById(tablename, "" + groupInfo.getId()) ? template.updateById(tablename, "" + groupInfo.getId(), cv)
			: template.insert(tablename, cv);
	}
	
	public boolean isUserGroup(long id) {
		return getSQLiteTemplate(false).isExistsById(tablename, "" + id);
	}
	
	

	/**
	 * Optional columns are guarded with isNull so their setters are skipped and the bean keeps its
	 * own defaults. _id and relate_type are read without that guard.
	 */
	private SQLiteTemplate.RowMapper<GroupInfo> groupInfoRowMapper = new SQLiteTemplate.RowMapper<GroupInfo>() {
		@Override
		public GroupInfo mapRow(Cursor cursor, int index) {
			GroupInfo c = new GroupInfo();
			c.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			c.setIconId(cursor.getString(cursor.getColumnIndex("icon_id")));
			c.setName(cursor.getString(cursor.getColumnIndex("name")));
			if(!cursor.isNull(cursor.getColumnIndex("flag"))){
				c.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
			}
			c.setLatestMessage(cursor.getString(cursor.getColumnIndex("latest_message")));
			if(!cursor.isNull(cursor.getColumnIndex("latest_message_time"))){
				c.setLatestMessageAt(new Date(cursor.getLong(cursor.getColumnIndex("latest_message_time"))));
			}
			c.setRelateType(cursor.getInt(cursor.getColumnIndex("relate_type")));
			if(!cursor.isNull(cursor.getColumnIndex("auth"))) {
				c.setAuth(cursor.getString(cursor.getColumnIndex("auth")));
			}
			c.setType(cursor.getString(cursor.getColumnIndex("type")));
			if(!cursor.isNull(cursor.getColumnIndex("version"))) {
				c.setVersion(cursor.getLong(cursor.getColumnIndex("version")));
			}
			int cIndex = cursor.getColumnIndex("followed_user_number");
			if(!cursor.isNull(cIndex)) {
				c.setFollowedUserNumber(cursor.getInt(cIndex));
			}
			cIndex = cursor.getColumnIndex("followed_group_number");
			if(!cursor.isNull(cIndex)) {
				c.setFollowedGroupNumber(cursor.getInt(cIndex));
			}
			cIndex = cursor.getColumnIndex("self_follow_group_number");
			if(!cursor.isNull(cIndex)) {
				c.setSelfFollowGroupNumber(cursor.getInt(cIndex));
			}
			cIndex = cursor.getColumnIndex("member_number");
			if(!cursor.isNull(cIndex)) {
				c.setMemberNumber(cursor.getInt(cIndex));
			}
			cIndex = cursor.getColumnIndex("description");
			if(!cursor.isNull(cIndex)) {
				c.setDescription(cursor.getString(cIndex));
			}
			return c;
		}
	};
	
	/**
	 * The cond arguments are ignored; every row is returned.
	 */
	@Override
	public List<GroupInfo> list(Object... cond) {
		String sql = "select * from " + tablename;
		return SQLiteTemplate.getInstance(application).queryForList(groupInfoRowMapper, sql, null);
	}
	
	public List<GroupInfo> listJoinGroup() {
		String sql = "select * from " + tablename + " where relate_type=?";
		// Joined groups are the rows whose relate_type is 2.
		return SQLiteTemplate.getInstance(application).queryForList(groupInfoRowMapper, sql, new String[]{String.valueOf(2)});
	}
	
	public void removeGroup(Long groupId) {
		SQLiteTemplate.getInstance(application).deleteById(tablename, groupId.toString());
	}
	
	/**
	 * Only rows that already exist are updated; trends for unknown ids are skipped, not inserted.
	 * Message fields are written only when a time is present, name, icon and type only when the
	 * name is non-empty, and version on every matched row.
	 */
	public void mergeWithTrend(List<RelatedGroupNewTrend> trends, long newVersion) {
		SQLiteTemplate sqLiteTemplate = SQLiteTemplate.getInstance(application);
		for(RelatedGroupNewTrend t : trends) {
			boolean foundFlag = sqLiteTemplate.isExistsById(tablename, t.getId() + "");
			if(foundFlag){
				ContentValues contentValues = new ContentValues();
				if(t.getLatestMessageAt() != null) {
					contentValues.put("latest_message", t.getLatestMessage());
					contentValues.put("latest_message_time", t.getLatestMessageAt());
					
				}
				if(StringUtil.isNotEmpty(t.getName())) {
					contentValues.put("name", t.getName());
					contentValues.put("icon_id", t.getIcon());
					contentValues.put("type", t.getType());
				}
				contentValues.put("version", newVersion);
				sqLiteTemplate.updateById(tablename, t.getId()+"", contentValues);
			}
		}
	}
	
	/**
	 * Nothing happens when CollectionUtil reports the list empty. Otherwise SqlBuilder builds the
	 * IN clause sized to the list, so three ids bind three arguments.
	 */
	public void updateVersion(List<Long> ids, long newVersion) {
		if(!CollectionUtil.isEmpty(ids)) {
			ContentValues cv = new ContentValues();
			cv.put("version", newVersion);
			SQLiteTemplate.getInstance(application).update(tablename, cv, "_id in " +
					SqlBuilder.getInCondition(ids.size()), SqlBuilder.getArgsArray(ids));
		}
	}
	
	/**
	 * Returns null when no row matches, otherwise the first mapped row.
	 */
	public GroupInfo get(Long id) {
		String sql = "select * from " + tablename + " where _id = ?";
		List<GroupInfo> result = SQLiteTemplate.getInstance(application).queryForList(groupInfoRowMapper, sql, new String[]{id.toString()});
		return CollectionUtil.isEmpty(result) ? null : result.get(0);
	}

}
