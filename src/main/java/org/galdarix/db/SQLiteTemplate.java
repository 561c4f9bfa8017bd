/*
 * Gives the managers one object per database file, and every insert, update, delete and query goes
 * through it. Each call fetches the writable database from the held SQLiteOpenHelper, so the first
 * call on a file creates that file and runs the helper's onCreate. The static fields are shared
 * state, and both factory methods are synchronized, so threads asking at the same time get one
 * helper per file. Query methods close their cursor in finally, so callers only ever receive
 * mapped values or counts, never an open Cursor.
 */
package org.galdarix.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.common.util.SharePreferenceUtil;

/**
 * Small helper over SQLite used by the managers. getInstance opens the database of the signed-in
 * user (one file per user id, switched when the stored user id changes); getPublicInstance opens
 * the store shared by all users (account history and the school list). Tables are created on first
 * open. "ById" methods match the _id column.
 */
public class SQLiteTemplate {

	/**
	 * Both helpers pass this; raising it makes SQLiteOpenHelper call their onUpgrade, which as
	 * written leaves existing tables and rows as they are.
	 */
	private static final int DATABASE_VERSION = 1;

	private static SQLiteTemplate instance;
	/**
	 * The user id the current instance was opened for; each getInstance call compares it with the
	 * stored id to decide whether to switch files.
	 */
	private static long instanceUserId;
	private static SQLiteTemplate publicInstance;

	private final SQLiteOpenHelper helper;

	/**
	 * Maps the cursor's current row; index is the row number, starting at 0.
	 */
	public interface RowMapper<T> {
		T mapRow(Cursor cursor, int index);
	}

	private SQLiteTemplate(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * For example, stored id 42 opens ygm_42.db; a later call after the stored id becomes 7 closes
	 * that helper and opens ygm_7.db, while calls with the id unchanged return the cached object.
	 */
	public static synchronized SQLiteTemplate getInstance(Application application) {
		long userId = SharePreferenceUtil.getInstance(application).getUserId();
		if (instance == null || instanceUserId != userId) {
			if (instance != null) {
				// The old helper is closed before it is dropped, so the previous user's file does
				// not stay open alongside the new one.
				instance.helper.close();
			}
			instance = new SQLiteTemplate(new UserDatabaseHelper(application, "ygm_" + userId + ".db"));
			instanceUserId = userId;
		}
		return instance;
	}

	public static synchronized SQLiteTemplate getPublicInstance(Application application) {
		if (publicInstance == null) {
			// Built once and never replaced, since the shared store does not depend on who is
			// signed in.
			publicInstance = new SQLiteTemplate(new PublicDatabaseHelper(application));
		}
		return publicInstance;
	}

	private SQLiteDatabase getDb() {
		// Even reads use the writable database; SQLiteOpenHelper keeps it open after the first
		// call, so repeated calls cost little.
		return helper.getWritableDatabase();
	}

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long insert(String table, ContentValues values) {
		// With a null nullColumnHack, empty values cannot be inserted and the call gives -1.
		return getDb().insert(table, null, values);
	}

	public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		// Unlike updateById, this does not return the number of changed rows.
		getDb().update(table, values, whereClause, whereArgs);
	}

	/**
	 * Returns the number of rows changed.
	 */
	public int updateById(String table, String id, ContentValues values) {
		// The id is bound as text; against an integer _id column SQLite converts "5" to 5, so the
		// match is numeric.
		return getDb().update(table, values, "_id = ?", new String[] { id });
	}

	/**
	 * Returns the number of rows deleted.
	 */
	public int deleteById(String table, String id) {
		return getDb().delete(table, "_id = ?", new String[] { id });
	}

	/**
	 * Returns the number of rows deleted.
	 */
	public int deleteByCondition(String table, String whereClause, String[] whereArgs) {
		// A null whereClause deletes every row of the table.
		return getDb().delete(table, whereClause, whereArgs);
	}

	public void execSQL(String sql) {
		// Takes no arguments and returns nothing, so any values must already be in the SQL text; a
		// failing statement throws SQLException.
		getDb().execSQL(sql);
	}

	public boolean isExistsById(String table, String id) {
		// Only the id is bound; the table name goes into the SQL text directly.
		return isExistsBySQL("select _id from " + table + " where _id = ?", new String[] { id });
	}

	public boolean isExistsBySQL(String sql, String[] selectionArgs) {
		Cursor cursor = getDb().rawQuery(sql, selectionArgs);
		try {
			// moveToFirst is false when the query returns no row, which answers the question
			// without reading any column.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * The number of rows the query returns.
	 */
	public int getCount(String sql, String[] selectionArgs) {
		Cursor cursor = getDb().rawQuery(sql, selectionArgs);
		try {
			// The whole result is counted, e.g. a query matching three rows gives 3, whereas a
			// count(*) query would give 1.
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Maps the first row, or returns null when the query returns no row.
	 */
	public <T> T queryForObject(RowMapper<T> rowMapper, String sql, String[] selectionArgs) {
		Cursor cursor = getDb().rawQuery(sql, selectionArgs);
		try {
			return cursor.moveToFirst() ? rowMapper.mapRow(cursor, 0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Maps every row in order; no row gives an empty list.
	 */
	public <T> List<T> queryForList(RowMapper<T> rowMapper, String sql, String[] selectionArgs) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = getDb().rawQuery(sql, selectionArgs);
		try {
			while (cursor.moveToNext()) {
				// The cursor starts before the first row, so the first moveToNext lands on
				// position 0 and the indexes passed to mapRow run 0, 1, 2 in order.
				list.add(rowMapper.mapRow(cursor, cursor.getPosition()));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Tables of one user's database, with the columns the managers read and write. Numeric columns
	 * are INTEGER so that the String query arguments compare as numbers.
	 */
	private static class UserDatabaseHelper extends SQLiteOpenHelper {

		UserDatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// These _id columns are plain integer primary keys: a row keeps the _id put in its
			// ContentValues, and inserting an _id that is already present fails, so insert returns
			// -1.
			db.execSQL("create table user_group (_id integer primary key, name text, flag integer,"
					+ " icon_id text, relate_type integer, auth text, type text, followed_user_number integer,"
					+ " followed_group_number integer, self_follow_group_number integer, member_number integer,"
					+ " description text, latest_message text, latest_message_time integer, version integer)");
			db.execSQL("create table user_contacts (_id integer primary key, icon_id text, user_name text,"
					+ " flag integer, flag_type text, sex integer, latest_message text, latest_message_time integer,"
					+ " letter text, version integer, description text, regist_time integer, mobile text)");
			db.execSQL("create table refresh_operation (_id integer primary key, refresh_time integer)");
			db.execSQL("create table new_friend (_id integer primary key, icon text, user_name text,"
					+ " flag integer, status integer, sex integer, date integer, reason text)");
			// Here _id is autoincrement, so SQLite picks it; the blacklisted entry itself is held
			// in target_id and target_type.
			db.execSQL("create table blacklist (_id integer primary key autoincrement, target_id integer,"
					+ " target_type integer)");
			db.execSQL("create table care_info (_id integer primary key, subject text, remove_able text,"
					+ " description text, icon text, valid_certified text, hint text)");
			db.execSQL("create table care_reward (_id integer primary key, subject text, detail text,"
					+ " publish_at integer, end_at integer, joined_num integer, area text, icon text,"
					+ " partner text, group_id integer)");
			db.execSQL("create table my_help (_id integer primary key, topic text, point integer, body text,"
					+ " aid_intent_count integer, reply_count integer, status text, transfer_count integer,"
					+ " create_time integer, valid_time integer, settle_time integer, is_settle integer,"
					+ " close integer, destination text, image_path text, aid_intent_user_list text,"
					+ " recourse_user_list text)");
			db.execSQL("create table my_aid (_id integer primary key, user_id integer, user_image_id text,"
					+ " user_name text, user_sex integer, user_flag integer, provide_help_num integer,"
					+ " help_person_num integer, ask_help_num integer, detail text, subject text,"
					+ " reward_num integer, publish_at integer, end_at integer, message_num integer,"
					+ " apply_num integer)");
			db.execSQL("create table my_activity (_id integer primary key, subject text, host_group text,"
					+ " event_flag integer, host_group_flag integer, host_group_icon text, start_at integer,"
					+ " end_at integer, location text, distance integer, description text, publish_at integer,"
					+ " apply_end_at integer, message_number integer, apply_number integer, event_image_id text,"
					+ " publish_by text, publish_by_id integer, is_end text, activity_type text, host_group_id integer)");
			db.execSQL("create table near_event (_id integer primary key, subject text, host_group text,"
					+ " event_flag integer, host_group_flag integer, start_at integer, end_at integer,"
					+ " location text, distance integer, description text, publish_at integer,"
					+ " apply_end_at integer, message_number integer, apply_number integer,"
					+ " event_image_id text, publish_by text)");
			db.execSQL("create table near_help (_id integer primary key, user_image_id text, user_name text,"
					+ " user_sex integer, user_flag integer, provide_help_num integer, help_person_num integer,"
					+ " ask_help_num integer, detail text, subject text, reward_num integer, publish_at integer,"
					+ " distance integer, message_num integer, apply_num integer, apply_help text)");
			db.execSQL("create table near_share (_id integer primary key, user_image_id text, user_name text,"
					+ " user_sex integer, user_flag integer, res_name text, res_des text, res_category text,"
					+ " res_credits integer, distance integer, borrow_count integer, publish_at integer)");
			db.execSQL("create table guarantee_apply (_id integer primary key, user_id integer, real_name text,"
					+ " user_name text, icon_id text, sex integer, status text, reason text, create_at integer)");
			// from is an SQL keyword, so the column names are bracketed to make them usable as
			// identifiers; queries must quote [from] the same way.
			db.execSQL("create table im_session (_id integer primary key autoincrement, [from] integer,"
					+ " [from_type] text, [create_time] integer, [from_name] text, [icon_id] text)");
			db.execSQL("create table im_msg (_id integer primary key autoincrement, content text,"
					+ " msg_from integer, msg_from_type text, sub_from integer, type text, status integer,"
					+ " msg_time integer, group_time integer, media_type text, success integer)");
			db.execSQL("create table im_draft (_id integer primary key autoincrement, [content] text,"
					+ " [from] integer, [from_type] integer, [time] integer)");
			db.execSQL("create table im_notice (_id integer primary key autoincrement, title text, content text,"
					+ " relate_id integer, relate_type text, icon_id text, notice_time integer, status integer,"
					+ " type text)");
		}

		/**
		 * Empty, so a version change neither alters nor drops any table in an existing user file.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * The shared store: saved accounts, and the school list the school picker reads (a few
	 * provinces and schools, inserted on creation).
	 */
	private static class PublicDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Each row is id, name, province, matching the column order of the insert below.
		 */
		private static final Object[][] SCHOOLS = {
				{ 1, "北京大学", "北京" },
				{ 2, "清华大学", "北京" },
				{ 3, "复旦大学", "上海" },
				{ 4, "上海交通大学", "上海" },
				{ 5, "浙江大学", "浙江" },
				{ 6, "浙江工业大学", "浙江" } };

		PublicDatabaseHelper(Context context) {
			super(context, "ygm_public.db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table account_history (_id integer primary key autoincrement, account text,"
					+ " password text, icon_id text, user_id integer, last_login_time integer)");
			// This table keys on id rather than _id, so the ById methods do not match its rows.
			db.execSQL("create table school (id integer primary key, name text, province text)");
			for (Object[] school : SCHOOLS) {
				// SQLiteOpenHelper runs onCreate in one transaction, so if any insert fails, the
				// tables and all rows are rolled back together.
				db.execSQL("insert into school (id, name, province) values (?, ?, ?)", school);
			}
		}

		/**
		 * Also empty, so a version change does not refresh the school rows inserted at creation.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
