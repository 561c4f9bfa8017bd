/*
 * Stores nearby help requests (HelpDetail) in the local near_help table and reads them back.
 * Unlike the managers built on BaseManager, it keeps its own Application reference and exposes
 * named methods. saveNearHelp upserts one record by _id, listAllNearHelp maps every row back, and
 * updateAllNearHelp either merges a batch into the table or clears the table first. The single
 * instance is created lazily by getInstance, and all SQL goes through the shared SQLiteTemplate.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import org.galdarix.bean.HelpDetail;
import org.galdarix.db.SQLiteTemplate;

public class NearHelpManager {

    /**
     * Used to fetch the shared SQLiteTemplate on each call; fixed by the first getInstance call.
     */
    private Application application;
    private static NearHelpManager manager = null;
    private static String tablename = "near_help";


    private NearHelpManager(Application application){
        this.application = application;
    }

    public static NearHelpManager getInstance(Application application){
        if (manager==null){
            manager = new NearHelpManager(application);
        }
        return manager;
    }

    /**
     * Upsert keyed on _id: updates the row whose id matches detail.getId(), else inserts one,
     * returning updateById's result as long or insert's result. publish_at is dereferenced without
     * a null test, so it must be set.
     */
    public Long saveNearHelp(HelpDetail detail){

        ContentValues values = new ContentValues();
        values.put("_id",detail.getId());
        values.put("user_image_id",detail.getUserImageId());
        values.put("user_name", detail.getUserName());
        values.put("user_sex", detail.getUserSex());

        values.put("user_flag",detail.getUserFlag());
        values.put("provide_help_num",detail.getProvideHelpNum());
        values.put("help_person_num",detail.getHelpPersonNum());
        values.put("ask_help_num", detail.getAskHelpNum());

        values.put("detail", detail.getDetail());
        values.put("subject", detail.getSubject());
        values.put("reward_num", detail.getRewardNum());
        values.put("publish_at", detail.getPublishAt().getTime());

        values.put("distance",detail.getDistance());
        values.put("message_num",detail.getMessageNum());
        values.put("apply_num",detail.getApplyNum());
        // The flag is stored as the text "true" or "false"; listAllNearHelp parses it back with
        // Boolean.parseBoolean.
        values.put("apply_help",detail.isApplyHelp()+"");

        final SQLiteTemplate t = SQLiteTemplate.getInstance(application);
        if (t.isExistsById(tablename,detail.getId()+"")){
            return (long) t.updateById(tablename,detail.getId()+"",values);
        }else{
            return t.insert(tablename,values);
        }
    }

    /**
     * Rows come back in whatever order SQLite yields them, because the query has no order by
     * clause.
     */
    public List<HelpDetail> listAllNearHelp(){

        SQLiteTemplate t = SQLiteTemplate.getInstance(application);
        List<HelpDetail> datas = t.queryForList(new SQLiteTemplate.RowMapper<HelpDetail>() {
            @Override
            public HelpDetail mapRow(Cursor cursor, int index) {
                HelpDetail detail = new HelpDetail();
                detail.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                detail.setUserImageId(cursor.getString(cursor.getColumnIndex("user_image_id")));
                detail.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                detail.setUserSex(cursor.getInt(cursor.getColumnIndex("user_sex")));

                detail.setUserFlag(cursor.getInt(cursor.getColumnIndex("user_flag")));
                detail.setProvideHelpNum(cursor.getInt(cursor.getColumnIndex("provide_help_num")));
                detail.setHelpPersonNum(cursor.getInt(cursor.getColumnIndex("help_person_num")));
                detail.setAskHelpNum(cursor.getInt(cursor.getColumnIndex("ask_help_num")));

                detail.setDetail(cursor.getString(cursor.getColumnIndex("detail")));
                detail.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                detail.setRewardNum(cursor.getInt(cursor.getColumnIndex("reward_num")));
                // publish_at holds the epoch milliseconds written by saveNearHelp.
                detail.setPublishAt(new Date(cursor.getLong(cursor.getColumnIndex("publish_at"))));

                detail.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
                detail.setMessageNum(cursor.getInt(cursor.getColumnIndex("message_num")));
                detail.setApplyNum(cursor.getInt(cursor.getColumnIndex("apply_num")));
                // parseBoolean returns true only for the text "true", ignoring case, so any other
                // stored value, including null, reads as false.
                detail.setApplyHelp(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("apply_help"))));
                return detail;
            }
        }, "select * from near_help",null);
        return datas;
    }

    /**
     * When isAll is false the table is emptied first, so afterwards it holds exactly the given
     * list; when true, existing rows stay and each item is upserted by id. For example, rows {1,2}
     * plus a list {2,3} give {1,2,3} with isAll true and {2,3} with false. An empty list with
     * isAll false just clears the table.
     */
    public void updateAllNearHelp(List<HelpDetail> dates, boolean isAll){
        if(!isAll){
            SQLiteTemplate t = SQLiteTemplate.getInstance(application);
            t.execSQL("delete from near_help");
        }

        for(HelpDetail detail : dates){
            saveNearHelp(detail);
        }
    }
}
