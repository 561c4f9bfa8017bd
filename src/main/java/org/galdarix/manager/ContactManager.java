/*
 * Keeps the local contact list in the user_contacts table, keyed by user id in _id, as a lazily
 * created singleton over BaseManager. save writes either a whole UserInfo or just its
 * latest-message fields. mergeWithTrend and updateVersion stamp sync versions onto existing rows,
 * and the remove, find and list methods read or delete rows. Every read goes through the shared
 * userRowMapper, so each returned UserInfo is marked as a contact.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.galdarix.bean.RelatedUserNewTrend;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.SqlBuilder;
import org.galdarix.common.util.StringUtil;
import org.galdarix.db.SQLiteTemplate;
import org.galdarix.db.SQLiteTemplate.RowMapper;

public class ContactManager extends BaseManager {

	private static ContactManager manager = null;
	private static String tablename = "user_contacts";

	/**
	 * Nullable columns are checked with isNull first, so their setters are skipped and the
	 * UserInfo keeps its defaults rather than receiving 0. latest_message, letter, icon_id and
	 * user_name are read without that check. Every row is marked as a contact because it comes
	 * from this table.
	 */
	private static RowMapper<UserInfo> userRowMapper = new RowMapper<UserInfo>() {
		@Override
		public UserInfo mapRow(Cursor cursor, int rowNumber) {
			UserInfo user = new UserInfo();
			user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			user.setIconId(cursor.getString(cursor.getColumnIndex("icon_id")));
			user.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
			if (!cursor.isNull(cursor.getColumnIndex("flag"))) {
				user.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
			}
			if (!cursor.isNull(cursor.getColumnIndex("flag_type"))) {
				user.setCertifiedType(cursor.getString(cursor.getColumnIndex("flag_type")));
			}
			if (!cursor.isNull(cursor.getColumnIndex("sex"))) {
				user.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
			}
			user.setLatestMessage(cursor.getString(cursor.getColumnIndex("latest_message")));
			if (!cursor.isNull(cursor.getColumnIndex("latest_message_time"))) {
				user.setLatestMessageAt(new Date(cursor.getLong(cursor.getColumnIndex("latest_message_time"))));
			}
			user.setLetter(cursor.getString(cursor.getColumnIndex("letter")));
			if (!cursor.isNull(cursor.getColumnIndex("version"))) {
				user.setVersion(cursor.getLong(cursor.getColumnIndex("version")));
			}
			int cIndex = cursor.getColumnIndex("description");
			if (!cursor.isNull(cIndex)) {
				user.setDescription(cursor.getString(cIndex));
			}
			cIndex = cursor.getColumnIndex("regist_time");
			if (!cursor.isNull(cIndex)) {
				user.setRegistTime(new Date(cursor.getLong(cIndex)));
			}
			user.setContacter(true);
			cIndex = cursor.getColumnIndex("mobile");
			if (!cursor.isNull(cIndex)) {
				user.setMobile(cursor.getString(cIndex));
			}
			return user;
		}
	};

	private ContactManager(Application application) {
		super(application);
	}

	public static ContactManager getInstance(Application application) {
		if (manager == null) {
			manager = new ContactManager(application);
		}
		return manager;
	}

	@Override
	public int removeAll() {
		return 0;
	}

	/**
	 * 保存联系人数据
	 * 
	 * 1、若已存在该联系人，则更新
	 * 
	 * 2、不存在则插入
	 * 
	 * @param o
	 *            类型必须为UserInfo
	 * @return 更新的行数或插入的行id
	 */
	@Override
	public Long save(Object o) {
		UserInfo userInfo = (UserInfo) o;
		// Saving a contact first drops the same user from NewFriendManager's records.
		NewFriendManager.getInstance(application).removeByUserId(userInfo.getId());

		SQLiteTemplate st = getSQLiteTemplate(false);
		ContentValues values = new ContentValues();
		values.put("_id", userInfo.getId());
		// 只保存动态信息
		if (userInfo.getLatestMessageAt() != null) {
			values.put("latest_message", userInfo.getLatestMessage());
			values.put("latest_message_time", userInfo.getLatestMessageAt() == null ? null : userInfo.getLatestMessageAt().getTime());
			if (userInfo.isRefreshDynamic()) {
				return Long.valueOf(st.updateById(tablename, userInfo.getId() + "", values));
			}
		}

		values.put("user_name", userInfo.getUserName());
		values.put("flag", userInfo.getFlag());
		values.put("flag_type", userInfo.getCertifiedType());
		values.put("sex", userInfo.getSex());
		values.put("letter", userInfo.getLetter() + "");
		values.put("icon_id", userInfo.getIconId());
		values.put("description", userInfo.getDescription());
		if (StringUtil.isNotEmpty(userInfo.getMobile())) {
			values.put("mobile", userInfo.getMobile());
		}
		if (userInfo.getRegistTime() != null) {
			values.put("regist_time", userInfo.getRegistTime().getTime());
		}

		// Otherwise the full profile is written. An existing id gets an update and its row count
		// is returned; a new id gets an insert and that result is returned instead, so the return
		// value means different things on each path.
		Boolean isExisted = st.isExistsById(tablename, userInfo.getId() + "");
		if (isExisted) {
			return Long.valueOf(st.updateById(tablename, userInfo.getId() + "", values));
		} else{
			return st.insert(tablename, values);
		}
	}

	/**
	 * Only ids already in the table are touched; trend entries for unknown users are skipped
	 * rather than inserted.
	 */
	public void mergeWithTrend(List<RelatedUserNewTrend> newTrends, long version) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(application);
		for (RelatedUserNewTrend user : newTrends) {
			if (st.isExistsById(tablename, user.getId() + "")) {
				ContentValues values = new ContentValues();
				values.put("_id", user.getId());
				if (user.getLatestMessageTime() != null) {
					values.put("latest_message", user.getLatestMessage());
					values.put("latest_message_time", user.getLatestMessageTime());
				}
				// Profile columns are overwritten only when the trend carries a non-empty user
				// name, while version is set on every matched row.
				if (StringUtil.isNotEmpty(user.getUserName())) {
					values.put("user_name", user.getUserName());
					values.put("flag", user.getFlag());
					values.put("flag_type", user.getCertifiedType());
					values.put("sex", user.getSex());
					values.put("letter", user.getLetter() + "");
					values.put("icon_id", user.getIconId());
					if (StringUtil.isNotEmpty(user.getMobile())) {
						values.put("mobile", user.getMobile());
					}
				}
				values.put("version", Long.valueOf(version));
				st.updateById(tablename, user.getId() + "", values);
			}
		}
	}

	public void updateVersion(List<Long> ids, long newVersion) {
		// When CollectionUtil reports the list empty, nothing is written. Otherwise version is set
		// on all listed ids in a single update, with one bound argument per id.
		if (!CollectionUtil.isEmpty(ids)) {
			ContentValues values = new ContentValues();
			values.put("version", newVersion);
			StringBuffer sql = new StringBuffer("_id");
			sql.append(" in " + SqlBuilder.getInCondition(ids.size()));
			SQLiteTemplate st = SQLiteTemplate.getInstance(application);
			st.update(tablename, values, sql.toString(), SqlBuilder.getArgsArray(ids));
		}
	}

	public void removeUser(Long relatedUserId) {
		// 删除本地好友信息
		SQLiteTemplate.getInstance(application).deleteById(tablename, relatedUserId.toString());
	}

	/**
	 * 根据用户ids删除相应记录
	 * 
	 * @param userIds
	 * @return 删除数量
	 */
	public int removeByIds(List<Long> userIds) {
		if (userIds == null || userIds.isEmpty()) {
			return 0;
		}

		// Each id adds a comma and a placeholder, and replaceFirst later strips the leading comma:
		// two ids build _id in (,?,?), which becomes _id in (?,?).
		String[] params = new String[userIds.size()];
		StringBuilder sb = new StringBuilder("_id in (");
		int index = 0;
		for (Long id : userIds) {
			params[index] = id + "";
			index++;
			sb.append(",?");
		}
		sb.append(")");
		// replaceFirst removes the first comma in the whole clause, which is the one right after
		// the opening parenthesis, since _id in ( contains none.
		return getSQLiteTemplate(false).deleteByCondition(tablename, sb.toString().replaceFirst(",", ""), params);
	}

	/**
	 * Membership in the contact list is simply the presence of a row with this _id.
	 */
	public boolean isContacter(long id) {
		return getSQLiteTemplate(false).isExistsById(tablename, id + "");
	}

	@Override
	public List<UserInfo> list(Object... o) {
		StringBuffer sql = new StringBuffer("select * from ").append(tablename);
		sql.append(" order by letter asc");
		return getSQLiteTemplate(false).queryForList(userRowMapper, sql.toString(), null);
	}

	public List<UserInfo> findByIds(List<String> ids) {
		// No query runs for an empty id list. An empty result is replaced by an immutable empty
		// list, so callers must not add to what this returns.
		if (CollectionUtil.isEmpty(ids)) {
			return Collections.emptyList();
		}

		StringBuffer sql = new StringBuffer("select * from ").append(tablename);
		sql.append(" where _id in " + SqlBuilder.getInCondition(ids.size()));
		List<UserInfo> userInfos = getSQLiteTemplate(false).queryForList(userRowMapper, sql.toString(), SqlBuilder.getArgsArray(ids));
		if (CollectionUtil.isEmpty(userInfos)) {
			userInfos = Collections.emptyList();
		}
		return userInfos;
	}

	public List<UserInfo> findByIdsNotIn(List<String> ids) {
		// An empty id list excludes nobody: all contacts.
		if (CollectionUtil.isEmpty(ids)) {
			return list();
		}

		StringBuffer sql = new StringBuffer("select * from ").append(tablename);
		sql.append(" where _id not in " + SqlBuilder.getInCondition(ids.size()));
		List<UserInfo> userInfos = getSQLiteTemplate(false).queryForList(userRowMapper, sql.toString(), SqlBuilder.getArgsArray(ids));
		if (CollectionUtil.isEmpty(userInfos)) {
			userInfos = Collections.emptyList();
		}
		return userInfos;
	}

	/**
	 * Queries the id as a list and returns its first element, or null when no contact has that id.
	 */
	public UserInfo get(Long id) {
		StringBuffer sql = new StringBuffer("select * from ").append(tablename);
		sql.append(" where _id = ?");
		List<UserInfo> users = getSQLiteTemplate(false).queryForList(userRowMapper, sql.toString(), new String[] { id.toString() });
		return CollectionUtil.isEmpty(users) ? null : users.get(0);
	}

	/**
	 * Returns the mobile column of every contact row. An empty result becomes a new mutable
	 * ArrayList rather than an immutable one.
	 */
	public List<String> listMD5Mobile() {
		StringBuffer sql = new StringBuffer("select mobile from ");
		sql.append(tablename);
		List<String> mobiles = getSQLiteTemplate(false).queryForList(new RowMapper<String>() {
			@Override
			public String mapRow(Cursor cursor, int rowNumber) {
				return cursor.getString(cursor.getColumnIndex("mobile"));
			}
		}, sql.toString(), null);

		return CollectionUtil.isEmpty(mobiles) ? new ArrayList<String>() : mobiles;
	}
}
