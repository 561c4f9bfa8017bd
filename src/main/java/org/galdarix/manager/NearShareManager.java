/*
 * Caches nearby shared resources (ShareResource) in the local near_share table. saveNearShare maps
 * a resource's fields onto columns, keeping the sharer's details under user_* names and dates as
 * epoch milliseconds, then updates the row with the same _id or inserts one. listAllNearShare maps
 * rows back, nearest first, and updateAllNearShare applies a batch. It holds its own Application
 * reference and is a lazily created single instance.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import org.galdarix.bean.ShareResource;
import org.galdarix.db.SQLiteTemplate;

public class NearShareManager {

    private Application application;
    private static NearShareManager manager = null;
    private static String tablename = "near_share";


    private NearShareManager(Application application){
        this.application = application;
    }

    public static NearShareManager getInstance(Application application){
        if (manager==null){
            manager = new NearShareManager(application);
        }
        return manager;
    }

    /**
     * Returns updateById's result cast to long when the id already exists, otherwise insert's
     * result. publish_at is dereferenced directly, so it must be non-null.
     */
    public Long saveNearShare(ShareResource resource){

        ContentValues values = new ContentValues();
        values.put("_id",resource.getId());

        // Sharer fields go into user_* columns and resource fields into res_* columns;
        // listAllNearShare reads the same names, so a rename must be made on both sides.
        values.put("user_image_id",resource.getShareUserIcon());
        values.put("user_name", resource.getShareUserName());
        values.put("user_sex", resource.getShareUserSex());
        values.put("user_flag",resource.getShareUserFlag());

        values.put("res_name", resource.getName());
        values.put("res_des",resource.getDescription());
        values.put("res_category",resource.getCategory());
        values.put("res_credits", resource.getCredits());
        values.put("distance",resource.getDistance());

        // The value from getCount is stored under the borrow_count column and read back into
        // setCount.
        values.put("borrow_count",resource.getCount());
        values.put("publish_at", resource.getPublishAt().getTime());

        final SQLiteTemplate t = SQLiteTemplate.getInstance(application);
        if (t.isExistsById(tablename,resource.getId()+"")){
            return (long) t.updateById(tablename,resource.getId()+"",values);
        }else{
            return t.insert(tablename,values);
        }
    }

    /**
     * Sorted by distance ascending in SQL, so the nearest resource comes first.
     */
    public List<ShareResource> listAllNearShare(){

        SQLiteTemplate t = SQLiteTemplate.getInstance(application);
        List<ShareResource> datas = t.queryForList(new SQLiteTemplate.RowMapper<ShareResource>() {
            @Override
            public ShareResource mapRow(Cursor cursor, int index) {
                ShareResource resource = new ShareResource();
                resource.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                resource.setShareUserIcon(cursor.getString(cursor.getColumnIndex("user_image_id")));
                resource.setShareUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                resource.setShareUserSex(cursor.getInt(cursor.getColumnIndex("user_sex")));
                resource.setShareUserFlag(cursor.getInt(cursor.getColumnIndex("user_flag")));

                resource.setName(cursor.getString(cursor.getColumnIndex("res_name")));
                resource.setDescription(cursor.getString(cursor.getColumnIndex("res_des")));
                resource.setCategory(cursor.getString(cursor.getColumnIndex("res_category")));

                resource.setCredits(cursor.getInt(cursor.getColumnIndex("res_credits")));
                resource.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));

                resource.setCount(cursor.getInt(cursor.getColumnIndex("borrow_count")));
                // Rebuilds the publish date from the stored epoch milliseconds.
                resource.setPublishAt(new Date(cursor.getLong(cursor.getColumnIndex("publish_at"))));

                return resource;
            }
        }, "select * from near_share order by distance asc",null);
        return datas;
    }

    /**
     * With isAll false, near_share is cleared before saving, which replaces the cache with the
     * list. With isAll true, old rows are kept and each item is upserted by id, so ids absent from
     * the list remain.
     */
    public void updateAllNearShare(List<ShareResource> dates, boolean isAll){
        if(!isAll){
            SQLiteTemplate t = SQLiteTemplate.getInstance(application);
            t.execSQL("delete from near_share");
        }

        for(ShareResource resource : dates){
            saveNearShare(resource);
        }
    }
}
