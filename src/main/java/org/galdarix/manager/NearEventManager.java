/*
 * Keeps a local near_event table of EventInfo records and reads them back sorted by distance. save
 * writes each field as a column, storing the four dates as epoch milliseconds, and updates the row
 * with the same _id or inserts one. list rebuilds EventInfo objects from rows, optionally filtered
 * by event flag, and removeAll empties the table. All database work goes through the shared
 * SQLiteTemplate, and the single instance is made lazily by getInstance.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import org.galdarix.bean.EventInfo;
import org.galdarix.db.SQLiteTemplate;

public class NearEventManager extends BaseManager {

    /**
     * Created on the first getInstance call; later calls return it and ignore their Application
     * argument.
     */
    private static NearEventManager manager = null;
    private static String tablename = "near_event";

    private NearEventManager(Application application) {
        super(application);
    }

    public static NearEventManager getInstance(Application application) {
        if (manager == null) {
            manager = new NearEventManager(application);
        }
        return manager;
    }

    @Override
    public int removeAll() {
        String sql = "delete from " + tablename;
        SQLiteTemplate.getInstance(application).execSQL(sql);
        return 0;
    }

    @Override
    public Long save(Object obj) {
        EventInfo help = (EventInfo) obj;
        ContentValues values = new ContentValues();
        values.put("_id", help.getId());
        values.put("subject", help.getSubject());
        values.put("host_group", help.getHostGroup());
        values.put("event_flag", help.getEventFlag());
        values.put("host_group_flag", help.getHostGroupFlag());
        // Dates become epoch milliseconds here; list turns them back with new Date(millis).
        values.put("start_at", help.getStartAt().getTime());
        values.put("end_at", help.getEndAt().getTime());
        values.put("location", help.getLocation());
        values.put("distance", help.getDistance());
        values.put("description", help.getDescription());
        values.put("publish_at", help.getPublishAt().getTime());
        values.put("apply_end_at", help.getApplyEndAt().getTime());
        values.put("message_number", help.getMessageNumber());
        values.put("apply_number", help.getApplyNumber());
        values.put("event_image_id", help.getEventImageId());
        values.put("publish_by", help.getPublishBy());
        final SQLiteTemplate template = SQLiteTemplate.getInstance(application);
        // Upsert keyed on _id: a second save of the same event overwrites its columns instead of
        // adding another row.
        if (template.isExistsById(tablename, "" + help.getId())) {
            return (long) template.updateById(tablename, "" + help.getId(), values);
        } else {
            return template.insert(tablename, values);
        }
    }

    @Override
    public List<EventInfo> list(Object... params) {
        Integer flag = (Integer) params[0];

        String sql = "select * from " + tablename;
        if (flag != null) {
            sql += " where event_flag = " + flag;
        }
        // Sorting is done in SQL, so the nearest events come first in the returned list.
        sql += " order by distance asc";
        final SQLiteTemplate template = SQLiteTemplate.getInstance(application);
        return template.queryForList(new SQLiteTemplate.RowMapper<EventInfo>() {
            @Override
            public EventInfo mapRow(Cursor cursor, int index) {
                EventInfo help = new EventInfo();
                help.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                help.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                help.setHostGroup(cursor.getString(cursor.getColumnIndex("host_group")));
                help.setEventFlag(cursor.getInt(cursor.getColumnIndex("event_flag")));
                help.setHostGroupFlag(cursor.getInt(cursor.getColumnIndex("host_group_flag")));
                // Stored milliseconds are wrapped back into Date objects, mirroring the conversion
                // in save.
                help.setStartAt(new Date(cursor.getLong(cursor.getColumnIndex("start_at"))));
                help.setEndAt(new Date(cursor.getLong(cursor.getColumnIndex("end_at"))));
                help.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                help.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
                help.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                help.setPublishAt(new Date(cursor.getLong(cursor.getColumnIndex("publish_at"))));
                help.setApplyEndAt(new Date(cursor.getLong(cursor.getColumnIndex("apply_end_at"))));
                help.setMessageNumber(cursor.getInt(cursor.getColumnIndex("message_number")));
                help.setApplyNumber(cursor.getInt(cursor.getColumnIndex("apply_number")));
                help.setEventImageId(cursor.getString(cursor.getColumnIndex("event_image_id")));
                help.setPublishBy(cursor.getString(cursor.getColumnIndex("publish_by")));
                return help;
            }
        }, sql, null);
    }
}
