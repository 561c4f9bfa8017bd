/*
 * Stores CareInfo records in the care_info table of the non-public database, keyed by subject id.
 * save inserts or updates by _id, list maps every row back, and removeAll empties the table. The
 * two boolean fields are written as the strings "true" or "false" and read back with
 * Boolean.parseBoolean.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import org.galdarix.bean.CareInfo;
import org.galdarix.db.SQLiteTemplate;

public class CareManager extends BaseManager{
	private static CareManager manager = null;
	private static String tablename = "care_info";
	private CareManager(Application application) {
		super(application);
	}

	public static CareManager getInstance(Application application) {
		if (manager == null) {
			manager = new CareManager(application);
		}
		return manager;
	}
	/**
	 * Deletes every row in the table; the return value is always 0, not a count of deleted rows.
	 */
	public int removeAll(){
		getSQLiteTemplate(false).execSQL("delete from "+tablename);
		return 0;
	}

	@Override
	public Long save(Object object) {
		CareInfo careInfo = (CareInfo) object;
		ContentValues cv = new ContentValues();
		// The subject id is also the primary key, so saving the same subject again replaces that
		// row's columns instead of adding a row.
		cv.put("_id", careInfo.getSubjectId());
		cv.put("subject", careInfo.getSubject());
		cv.put("remove_able", careInfo.isRemoveAble() + "");
		cv.put("description", careInfo.getDescription());
		cv.put("icon", careInfo.getIcon());
		cv.put("valid_certified", careInfo.isValidCertified() + "");
		cv.put("hint", careInfo.getHint());
		SQLiteTemplate sqLiteTemplate = getSQLiteTemplate(false);
		// Returns the result of updateById or of insert, boxed as a Long.
		if (sqLiteTemplate.isExistsById(tablename, careInfo.getSubjectId() + "")) {
			return Long.valueOf(sqLiteTemplate.updateById(tablename, careInfo.getSubjectId() + "", cv));
		} else {
			return Long.valueOf(sqLiteTemplate.insert(tablename, cv));
		}
	}

	@Override
	public List<CareInfo> list(Object... objects) {
		String sql = "select * from " + tablename;
		return getSQLiteTemplate(false).queryForList(new SQLiteTemplate.RowMapper<CareInfo>() {
			public CareInfo mapRow(Cursor cursor, int i) {
				CareInfo c = new CareInfo();
				c.setSubjectId(cursor.getInt(cursor.getColumnIndex("_id")));
				c.setHint(cursor.getString(cursor.getColumnIndex("hint")));
				c.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
				c.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				// Boolean.parseBoolean gives true only for "true" in any letter case, so a null or
				// any other text reads as false.
				c.setRemoveAble(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("remove_able"))));
				c.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
				c.setValidCertified(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("valid_certified"))));
				return c;
			}
		}, sql, null);
	}
}
