/*
 * Caches the user's activity list in the "my_activity" SQLite table through one shared instance.
 * save decides per activity whether it belongs in the list: an activity whose apply status is NONE
 * and which the current user did not publish is deleted, and any other is inserted or updated by
 * its id. The current user is resolved through SharePreferenceUtil, so the outcome of save also
 * depends on that stored user. list returns every cached activity sorted by ascending distance,
 * while removeAll and deleteByid clear rows.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import org.galdarix.bean.EventInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.db.SQLiteTemplate;

/**
 * <p>文件描述：我的活动列表数据管理</p>
 */
public class MyActivityManager extends BaseManager {

    /**
     * One shared instance, created on the first getInstance call and reused; later calls ignore
     * their Application argument.
     */
    private static MyActivityManager manager = null;

    private static String tablename = "my_activity";

    private MyActivityManager(Application application) {
        super(application);
    }

    public static MyActivityManager getInstance(Application application) {
        if (manager == null) {
            manager = new MyActivityManager(application);
        }
        return manager;
    }

    /**
     * Empties the table with a raw delete statement; the returned 0 does not reflect how many rows
     * were removed.
     */
    public int removeAll() {
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        st.execSQL("delete from " + tablename);
        return 0;
    }

    /**
     * Deletes the single row whose _id equals this id, passed as its decimal string.
     */
    public void deleteByid(long id) {
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        st.deleteById(tablename, id + "");
    }

    public Long save(Object o) {
        EventInfo eventInfo = (EventInfo) o;
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        Long rs;
        // A null apply status does not equal NONE, so such an activity takes the upsert branch; in
        // the removal branch the deleteById result is cast and returned in place of a row id.
        if (Constants.ActivityApplyStauts.NONE.equals(eventInfo.getApplyStatus()) && !(SharePreferenceUtil.getInstance(application).isCurrentUser(eventInfo.getPublishById()))) {
            // 如果活动状态为未申请，并且发布人不是当前用户,则从活动列表中移除此活动
        	 rs = (long)st.deleteById(tablename, eventInfo.getId() + "");
            
        } else {
            ContentValues values = new ContentValues();
            values.put("_id", eventInfo.getId());
            values.put("subject", eventInfo.getSubject());
            values.put("host_group", eventInfo.getHostGroup());
            values.put("event_flag", eventInfo.getEventFlag());
            values.put("host_group_flag", eventInfo.getHostGroupFlag());
            values.put("host_group_icon", eventInfo.getHostGroupIcon());
            // start_at, end_at, publish_at and apply_end_at are stored as epoch milliseconds, so
            // all four dates must be non-null or getTime() throws before anything is written.
            values.put("start_at", eventInfo.getStartAt().getTime());
            values.put("end_at", eventInfo.getEndAt().getTime());
            values.put("location", eventInfo.getLocation());
            values.put("distance", eventInfo.getDistance());
            values.put("description", eventInfo.getDescription());
            values.put("publish_at", eventInfo.getPublishAt().getTime());
            values.put("apply_end_at", eventInfo.getApplyEndAt().getTime());
            values.put("message_number", eventInfo.getMessageNumber());
            values.put("apply_number", eventInfo.getApplyNumber());
            values.put("event_image_id", eventInfo.getEventImageId());
            values.put("publish_by", eventInfo.getPublishBy());
            values.put("publish_by_id", eventInfo.getPublishById());
            // isEnd is stored as the text "true" or "false", which list turns back into a boolean
            // with Boolean.parseBoolean.
            values.put("is_end", eventInfo.isEnd() + "");
            values.put("activity_type", eventInfo.getActivityType());
            values.put("host_group_id", eventInfo.getHostGroupId());
            // Upsert keyed on the activity id: an existing row is overwritten with all columns,
            // otherwise a new row is inserted with that id as _id.
            if (st.isExistsById(tablename, eventInfo.getId() + "")) {
                rs = (long) st.updateById(tablename, eventInfo.getId() + "", values);
            } else {
                rs = st.insert(tablename, values);
            }
        }
        return rs;
    }

    @Override
    public List<EventInfo> list(Object... o) {
        // No filter is applied, so every cached activity is returned, nearest first; the varargs
        // are ignored.
        String sql = "select * from " + tablename;
        sql += " order by distance asc";
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        List<EventInfo> temps = st.queryForList(new SQLiteTemplate.RowMapper<EventInfo>() {

            @Override
            public EventInfo mapRow(Cursor cursor, int index) {
                EventInfo t = new EventInfo();
                t.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                t.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                t.setHostGroup(cursor.getString(cursor.getColumnIndex("host_group")));
                t.setEventFlag(cursor.getInt(cursor.getColumnIndex("event_flag")));
                t.setHostGroupFlag(cursor.getInt(cursor.getColumnIndex("host_group_flag")));
                t.setStartAt(new Date(cursor.getLong(cursor.getColumnIndex("start_at"))));
                t.setEndAt(new Date(cursor.getLong(cursor.getColumnIndex("end_at"))));
                t.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                t.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
                t.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                t.setPublishAt(new Date(cursor.getLong(cursor.getColumnIndex("publish_at"))));
                t.setApplyEndAt(new Date(cursor.getLong(cursor.getColumnIndex("apply_end_at"))));
                t.setMessageNumber(cursor.getInt(cursor.getColumnIndex("message_number")));
                t.setApplyNumber(cursor.getInt(cursor.getColumnIndex("apply_number")));
                t.setEventImageId(cursor.getString(cursor.getColumnIndex("event_image_id")));
                t.setPublishBy(cursor.getString(cursor.getColumnIndex("publish_by")));
                t.setPublishById(cursor.getLong(cursor.getColumnIndex("publish_by_id")));
                t.setHostGroupIcon(cursor.getString(cursor.getColumnIndex("host_group_icon")));
                t.setActivityType(cursor.getString(cursor.getColumnIndex("activity_type")));
                t.setHostGroupId(cursor.getLong(cursor.getColumnIndex("host_group_id")));
                // A NULL is_end skips the setter and leaves the bean's default value.
                if (!cursor.isNull(cursor.getColumnIndex("is_end"))) {
                    t.setEnd(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_end"))));
                }
                return t;
            }

        }, sql, null);
        return temps;
    }
}
