/*
 * Keeps one refresh time per integer id in the refresh_operation table, written by an upsert and
 * read back as a nullable Long through SQLiteTemplate; getInstance lazily creates one shared
 * instance that holds the first Application given.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import org.galdarix.bean.RefreshOperation;
import org.galdarix.db.SQLiteTemplate;

public class RefreshOperationManager {

	private Application application;

	private static RefreshOperationManager instance = null;
	private static String tablename = "refresh_operation";
	
	private RefreshOperationManager(Application application){
		this.application = application;
	}

	public static RefreshOperationManager getInstance(Application application){
		if(instance == null){
			instance = new RefreshOperationManager(application);
		}
		return instance;
	}

	/**
	 * Existence is checked by _id, then the row is updated or inserted. The existence check and
	 * the write are two separate template calls. The returned long is the update result or the
	 * insert result, depending on the branch taken.
	 */
	public long saveOrUpdate(RefreshOperation refreshOperation){
		ContentValues contentValues = new ContentValues();
		contentValues.put("_id", refreshOperation.getId());
		contentValues.put("refresh_time", refreshOperation.getRefreshTime());

		SQLiteTemplate sqLiteTemplate = SQLiteTemplate.getInstance(application);
		return sqLiteTemplate.isExistsById(tablename, refreshOperation.getId()+"")
				? sqLiteTemplate.updateById(tablename, refreshOperation.getId()+"", contentValues)
				: sqLiteTemplate.insert(tablename, contentValues);
	}

	public Long getRefreshOperationTimeById(int id){
		String sql = "select refresh_time from " + tablename + " where _id = ?";
		return SQLiteTemplate.getInstance(application).queryForObject(new SQLiteTemplate.RowMapper<Long>() {
			@Override
			public Long mapRow(Cursor cursor, int index) {
				// The isNull check returns null for a stored NULL instead of letting getLong read
				// it as a number.
				return cursor.isNull(cursor.getColumnIndex("refresh_time")) ? null : cursor.getLong(cursor.getColumnIndex("refresh_time"));
			}
		}, sql, new String[]{String.valueOf(id)});
	}

}
