/*
 * Caches help posts of type MyHelpInfoDetail in the local my_help table and reads them back. save
 * turns one object into column values, storing dates as epoch milliseconds and the three lists as
 * JSON text. It then updates the row with the same _id or inserts a new one. list maps every row
 * back, newest create_time first, undoing those conversions, and clear empties the table. All of
 * them go through the shared SQLiteTemplate obtained from the application, and the one instance is
 * created lazily by getInstance.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.galdarix.bean.MyHelpInfoDetail;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.db.SQLiteTemplate;

public class MyHelpManager extends BaseManager {

    /**
     * Created on the first getInstance call and reused afterwards; the Application passed on any
     * later call is ignored.
     */
    private static MyHelpManager manager = null;
    /**
     * Table name used by the upsert in save; clear and list spell my_help out in their own SQL, so
     * all three must stay in step.
     */
    private static String tablename = "my_help";

    private MyHelpManager(Application application) {
        super(application);
    }

    public static MyHelpManager getInstance(Application application) {
        if (manager == null) {
            manager = new MyHelpManager(application);
        }
        return manager;
    }

    @Override
    public Long save(Object obj) {
        MyHelpInfoDetail help = (MyHelpInfoDetail) obj;
        ContentValues values = new ContentValues();
        values.put("_id", help.getId());
        values.put("topic", help.getTopic());
        values.put("point", help.getPoint());
        values.put("body", help.getBody());
        values.put("aid_intent_count", help.getAidIntentCount());
        values.put("reply_count", help.getReplyCount());
        values.put("status", help.getStatus());
        values.put("transfer_count", help.getTransferCount());
        // Null dates are left out of values instead of being written, so this save writes nothing
        // for them; list turns a SQL NULL column back into a null Date.
        if (help.getCreateTime() != null) {
            values.put("create_time", help.getCreateTime().getTime());
        }

        if (help.getValidTime() != null) {
            values.put("valid_time", help.getValidTime().getTime());
        }

        if (help.getSettleTime() != null) {
            values.put("settle_time", help.getSettleTime().getTime());
        }
        values.put("is_settle", help.getIsSettle());
        values.put("close", help.isClose());

        values.put("destination", help.getDestination());
        // The lists are stored as JSON text; list parses a column only when its text is longer
        // than two characters, so an empty array written here reads back as an unset list.
        values.put("image_path", GsonUtils.toJson(help.getImagePath()));
        values.put("aid_intent_user_list", GsonUtils.toJson(help.getAidIntentUserList()));
        values.put("recourse_user_list", GsonUtils.toJson(help.getRecourseUserList()));

        // The id is checked in string form before choosing between update and insert, which makes
        // save an upsert keyed on _id.
        SQLiteTemplate t = SQLiteTemplate.getInstance(application);
        if (t.isExistsById(tablename, "" + help.getId())) {
            return (long) t.updateById(tablename, "" + help.getId(), values);
        } else {
            return t.insert(tablename, values);
        }
    }

    public void clear() {
        // The always-true condition matches every row, so the whole table is emptied.
        String sql = "delete from my_help where 1 = 1";
        SQLiteTemplate.getInstance(application).execSQL(sql);
    }

    @Override
    public List<MyHelpInfoDetail> list(Object... params) {
        String sql = "select * from my_help ";
        sql += " order by create_time desc";
        SQLiteTemplate t = SQLiteTemplate.getInstance(application);
        return t.queryForList(new SQLiteTemplate.RowMapper<MyHelpInfoDetail>() {
            @Override
            public MyHelpInfoDetail mapRow(Cursor cursor, int rowNum) {
                MyHelpInfoDetail help = new MyHelpInfoDetail();
                help.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                help.setTopic(cursor.getString(cursor.getColumnIndex("topic")));
                help.setPoint(cursor.getInt(cursor.getColumnIndex("point")));
                help.setBody(cursor.getString(cursor.getColumnIndex("body")));
                help.setAidIntentCount(cursor.getInt(cursor.getColumnIndex("aid_intent_count")));
                help.setReplyCount(cursor.getInt(cursor.getColumnIndex("reply_count")));
                help.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                help.setTransferCount(cursor.getInt(cursor.getColumnIndex("transfer_count")));

                // Each date column is tested with isNull first so a missing date comes back as
                // null; a stored 1000 becomes new Date(1000).
                help.setCreateTime(cursor.isNull(cursor.getColumnIndex("create_time")) ? null
                        : new Date(cursor.getLong(cursor.getColumnIndex("create_time"))));
                help.setValidTime(cursor.isNull(cursor.getColumnIndex("valid_time")) ? null
                        : new Date(cursor.getLong(cursor.getColumnIndex("valid_time"))));
                help.setSettleTime(cursor.isNull(cursor.getColumnIndex("settle_time")) ? null
                        : new Date(cursor.getLong(cursor.getColumnIndex("settle_time"))));
                // Booleans are read back as integers, so any nonzero stored value counts as true.
                help.setIsSettle(cursor.getInt(cursor.getColumnIndex("is_settle")) != 0);
                help.setClose(cursor.getInt(cursor.getColumnIndex("close")) != 0);

                help.setDestination(cursor.getString(cursor.getColumnIndex("destination")));

                // list columns hold JSON; "[]" or shorter means nothing stored
                String imagePath = cursor.getString(cursor.getColumnIndex("image_path"));
                if (imagePath.length() > 2) {
                    // The anonymous TypeToken subclass keeps the ArrayList<String> element type at
                    // runtime so Gson can build a typed list.
                    help.setImagePath(GsonUtils.fromJson(imagePath, new TypeToken<ArrayList<String>>() {
                    }));
                }


                String aid = cursor.getString(cursor.getColumnIndex("aid_intent_user_list"));
                if (aid.length() > 2) {
                    // Same length test as image_path; each entry is rebuilt as a UserInfo object.
                    help.setAidIntentUserList(GsonUtils.fromJson(aid, new TypeToken<ArrayList<UserInfo>>() {
                    }));
                }

                String recourse = cursor.getString(cursor.getColumnIndex("recourse_user_list"));
                if (recourse.length() > 2) {
                    help.setRecourseUserList(GsonUtils.fromJson(recourse, new TypeToken<ArrayList<UserInfo>>() {
                    }));
                }
                return help;
            }
        }, sql, null);
    }
}
