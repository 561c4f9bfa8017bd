/*
 * Caches the user's help requests in the "my_aid" SQLite table through one shared instance. save
 * stores one HelpDetail as an insert or an update keyed on its id, list reads all rows back sorted
 * by end time, latest first, and deleteMyAid empties the table. Dates are kept as epoch
 * milliseconds and turned back into Date objects on read.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import org.galdarix.bean.HelpDetail;
import org.galdarix.db.SQLiteTemplate;

/**
 * <p>文件描述：我的互助列表数据管理</p>
 */
public class MyAidManager extends BaseManager {

    /**
     * One shared instance, created on the first getInstance call and reused; later calls ignore
     * their Application argument.
     */
    private static MyAidManager manager = null;

    private static String tablename = "my_aid";

    private MyAidManager(Application application) {
        super(application);
    }

    public static MyAidManager getInstance(Application application) {
        if (manager == null) {
            manager = new MyAidManager(application);
        }
        return manager;
    }

    /**
     * Removes every row with a raw delete statement; nothing about how many rows went is returned.
     */
    public void deleteMyAid() {
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        st.execSQL("delete from " + tablename );
    }

    public Long save(Object o) {
        // The argument is cast to HelpDetail, so any other type throws ClassCastException before
        // the table is touched.
        HelpDetail helpDetail = (HelpDetail) o;
        ContentValues values = new ContentValues();
        values.put("_id", helpDetail.getId());
        values.put("user_id", helpDetail.getUserId());
        values.put("user_image_id", helpDetail.getUserImageId());
        values.put("user_name", helpDetail.getUserName());
        values.put("user_sex", helpDetail.getUserSex());
        values.put("user_flag", helpDetail.getUserFlag());
        values.put("provide_help_num", helpDetail.getProvideHelpNum());
        values.put("help_person_num", helpDetail.getHelpPersonNum());
        values.put("ask_help_num", helpDetail.getAskHelpNum());
        values.put("detail", helpDetail.getDetail());
        values.put("subject", helpDetail.getSubject());
        values.put("reward_num", helpDetail.getRewardNum());
        // publishAt and endAt must be non-null, since getTime() on a null date throws before
        // anything is written.
        values.put("publish_at", helpDetail.getPublishAt().getTime());
        values.put("end_at", helpDetail.getEndAt().getTime());
        values.put("message_num", helpDetail.getMessageNum());
        values.put("apply_num", helpDetail.getApplyNum());

        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        long isSuccess;
        // Upsert keyed on the help id: an existing row is overwritten with all sixteen columns,
        // otherwise a new row is inserted with that id as _id; isSuccess holds whichever call's
        // result.
        if (st.isExistsById(tablename, helpDetail.getId() + "")) {
            isSuccess = st.updateById(tablename, helpDetail.getId() + "", values);
        } else {
            isSuccess = st.insert(tablename, values);
        }
        return isSuccess;
    }

    @Override
    public List<HelpDetail> list(Object... o) {
        // No filter is applied, so every cached row is returned, latest end time first; the
        // varargs are ignored.
        String sql = "select * from " + tablename;
        sql += " order by end_at desc";
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        List<HelpDetail> temps = st.queryForList(new SQLiteTemplate.RowMapper<HelpDetail>() {

            @Override
            public HelpDetail mapRow(Cursor cursor, int index) {
                HelpDetail t = new HelpDetail();
                t.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                t.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
                t.setUserImageId(cursor.getString(cursor.getColumnIndex("user_image_id")));
                t.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                t.setUserSex(cursor.getInt(cursor.getColumnIndex("user_sex")));
                t.setUserFlag(cursor.getInt(cursor.getColumnIndex("user_flag")));
                t.setProvideHelpNum(cursor.getInt(cursor.getColumnIndex("provide_help_num")));
                t.setHelpPersonNum(cursor.getInt(cursor.getColumnIndex("help_person_num")));
                t.setAskHelpNum(cursor.getInt(cursor.getColumnIndex("ask_help_num")));
                t.setDetail(cursor.getString(cursor.getColumnIndex("detail")));
                t.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                t.setRewardNum(cursor.getInt(cursor.getColumnIndex("reward_num")));
                t.setPublishAt(new Date(cursor.getLong(cursor.getColumnIndex("publish_at"))));
                t.setEndAt(new Date(cursor.getLong(cursor.getColumnIndex("end_at"))));
                t.setMessageNum(cursor.getInt(cursor.getColumnIndex("message_num")));
                t.setApplyNum(cursor.getInt(cursor.getColumnIndex("apply_num")));
                return t;
            }

        }, sql, null);
        return temps;
    }

}
