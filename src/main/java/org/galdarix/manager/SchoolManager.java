/*
 * Runs read-only lookups on the school table through SQLiteTemplate.getPublicInstance rather than
 * getInstance. Every result is a list of Pair holding an id and a name. Provinces have no id in
 * these queries, so they carry -1 in the id slot. getInstance lazily creates one shared instance.
 */
package org.galdarix.manager;

import android.app.Application;
import android.database.Cursor;
import android.util.Pair;

import java.util.List;

import org.galdarix.db.SQLiteTemplate;

public class SchoolManager {
	
	private Application application;

	private static SchoolManager manager = null;
	private static String tablename = "school";
	
	private SchoolManager(Application application){
		this.application = application;
	}
	
	public static SchoolManager getInstance(Application application){
		if(manager == null){
			manager = new SchoolManager(application);
		}
		return manager;
	}
	
	/**
	 * DISTINCT removes repeated provinces; with no ORDER BY, their order is whatever SQLite
	 * returns.
	 */
	private static final String list_all_provinces = "select distinct province from school";
	
	private static final String get_schools_in_province = "select id, name from school where province = ?";
	
	// name like '%key%'
	private static final String search_schools = "select id, name from school where name like ?";

	/**
	 * The first element of each pair is always -1L, so callers must use only the second element
	 * for provinces.
	 */
	public List<Pair<Long, String>> getProvinces(){
		return SQLiteTemplate.getPublicInstance(application).queryForList(new SQLiteTemplate.RowMapper<Pair<Long, String>>(){

			@Override
			public Pair<Long, String> mapRow(Cursor cursor, int index) {
				String prov = cursor.getString(cursor.getColumnIndex("province"));
				return new Pair<>(-1L, prov);
			}

		}, list_all_provinces, null);
	}

	/**
	 * Matches the province text exactly as stored.
	 */
	public List<Pair<Long, String>> getSchoolsByProv(String prov){
		return SQLiteTemplate.getPublicInstance(application).queryForList(new SQLiteTemplate.RowMapper<Pair<Long, String>>(){

			@Override
			public Pair<Long, String> mapRow(Cursor cursor, int index) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				Long id = cursor.getLong(cursor.getColumnIndex("id"));
				return new Pair<>(id, name);
			}
			
		}, get_schools_in_province, new String[]{prov});		
	}

	/**
	 * The key is wrapped in % so it matches anywhere in the name: "Tech" becomes "%Tech%". Any %
	 * or _ inside the key also acts as a LIKE wildcard, and a null key becomes the text "%null%".
	 */
	public List<Pair<Long, String>> searchSchools(String key){
		return SQLiteTemplate.getPublicInstance(application).queryForList(new SQLiteTemplate.RowMapper<Pair<Long, String>>(){

			@Override
			public Pair<Long, String> mapRow(Cursor cursor, int index) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				Long id = cursor.getLong(cursor.getColumnIndex("id"));
				return new Pair<>(id, name);
			}
			
		}, search_schools, new String[]{"%" + key + "%"});
	}
}
