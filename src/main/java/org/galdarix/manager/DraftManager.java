/*
 * Stores message drafts in the im_draft table, keyed by sender id and sender type, through a
 * lazily created singleton. saveOrUpdate looks up the current draft with getDraft to choose
 * between insert and update, and delete removes it by the same key.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import org.galdarix.bean.Draft;
import org.galdarix.common.util.StringUtil;
import org.galdarix.db.SQLiteTemplate;
import org.galdarix.db.SQLiteTemplate.RowMapper;

public class DraftManager {
	private Application application;
	private static final String tableName = "im_draft";
	private static DraftManager instance;

	public static DraftManager getInstance(Application application) {
		if (instance == null) {
			instance = new DraftManager(application);
		}
		return instance;
	}

	private DraftManager(Application application) {
		this.application = application;
	}

	/**
	 * Returns every draft with its content and key only; the time column is not read.
	 */
	public List<Draft> listDrafts() {
		SQLiteTemplate st = SQLiteTemplate.getInstance(application);
		return st.queryForList(new RowMapper<Draft>() {

			@Override
			public Draft mapRow(Cursor cursor, int rowNum) {
				Draft draft = new Draft();
				draft.setContent(cursor.getString(cursor.getColumnIndex("content")));
				draft.setFrom(cursor.getLong(cursor.getColumnIndex("from")));
				draft.setFromType(cursor.getInt(cursor.getColumnIndex("from_type")));
				return draft;
			}
		}, "select [content], [from], [from_type] from " + tableName, null);
	}
	/**
	 * fromType is bound as its decimal text, matching how saveOrUpdate and delete bind it.
	 * saveOrUpdate treats a null result as no draft yet.
	 */
	public String getDraft(Long from, Integer fromType) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(application);
		return st.queryForObject(new RowMapper<String>() {

			@Override
			public String mapRow(Cursor cursor, int rowNum) {
				return cursor.getString(cursor.getColumnIndex("content"));
			}
		}, "select [content] from " + tableName + " where [from] = ? and [from_type] = ? ", new String[] { String.valueOf(from), String.valueOf(fromType) });
	}

	public void saveOrUpdate(Long from, Integer fromType, String content) {
		// Empty content is ignored rather than stored, so an existing draft is not cleared this
		// way; delete must be called for that.
		if (!StringUtil.isEmpty(content)) {
			String old = getDraft(from, fromType);
			Date date = new Date();
			// 尚无草稿，则插入新的数据
			ContentValues values = new ContentValues();
			values.put("[content]", content);
			// Both paths write the current time, so an update refreshes the draft's timestamp as
			// well as its content.
			values.put("[time]", date.getTime());
			if (old == null) {
				values.put("[from]", from);
				values.put("[from_type]", fromType);
				SQLiteTemplate st = SQLiteTemplate.getInstance(application);
				st.insert(tableName, values);
			} else {
				// update
				SQLiteTemplate st = SQLiteTemplate.getInstance(application);
				st.update(tableName, values, "[from] = ? and [from_type] = ? ", new String[] { String.valueOf(from), String.valueOf(fromType) });
			}
		}
	}

	public void delete(Long from, Integer fromType) {
		SQLiteTemplate.getInstance(application).deleteByCondition(tableName, "[from] = ? and [from_type] = ? ", new String[] { String.valueOf(from), String.valueOf(fromType) });
	}
}
