/*
 * Caches RewardItem records in the care_reward table of the non-public database, keyed by item id.
 * save inserts or updates a row, and getById and list both turn rows back into objects through
 * bulidRewardItem. list also filters rows by area. removeAll does nothing and returns 0. Dates are
 * stored as epoch milliseconds and rebuilt as Date objects.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import org.galdarix.bean.RewardItem;
import org.galdarix.db.SQLiteTemplate;

public class CareRewardManager extends BaseManager {
    private static CareRewardManager instance;
    private static String tablename = "care_reward";

    private CareRewardManager(Application application) {
        super(application);
    }

    public static CareRewardManager getInstance(Application application) {
        if (instance == null) {
            instance = new CareRewardManager(application);
        }
        return instance;
    }

    @Override
    public int removeAll() {
        return 0;
    }

    @Override
    public Long save(Object object) {
        RewardItem ri = (RewardItem) object;
        ContentValues cv = new ContentValues();
        cv.put("_id", ri.getId());
        cv.put("subject", ri.getSubject());
        cv.put("detail", ri.getDetail());
        // getTime is called on publish_at and end_at, so both must be non-null. Storing them as
        // milliseconds lets "order by publish_at" sort by time.
        cv.put("publish_at", ri.getPublishAt().getTime());
        cv.put("end_at", ri.getEndAt().getTime());
        cv.put("joined_num", ri.getJoinedUserCount());
        cv.put("area", ri.getArea());
        cv.put("icon", ri.getIconUri());
        cv.put("partner", ri.getPartner());
        cv.put("group_id", ri.getPartnerGroupId());
        SQLiteTemplate sqLiteTemplate = getSQLiteTemplate(false);
        // An existing id is updated and a new one is inserted; the result of either call is boxed
        // as a Long.
        if (sqLiteTemplate.isExistsById(tablename, ri.getId() + "")) {
            return Long.valueOf(sqLiteTemplate.updateById(tablename, ri.getId() + "", cv));
        } else {
            return Long.valueOf(sqLiteTemplate.insert(tablename, cv));
        }
    }

    /**
     * Looks up a single row by its primary key and maps it with bulidRewardItem.
     */
    public RewardItem getById(long id) {
        String sql = "select * from " + tablename + " where _id = ?";
        return getSQLiteTemplate(false).queryForObject(new SQLiteTemplate.RowMapper<RewardItem>() {
            @Override
            public RewardItem mapRow(Cursor cursor, int i) {
                return bulidRewardItem(cursor);
            }
        }, sql, new String[]{String.valueOf(id)});
    }

    /**
     * Rebuilds every field that save writes, turning the stored milliseconds back into Date
     * values.
     */
    private RewardItem bulidRewardItem(Cursor cursor) {
        RewardItem ri = new RewardItem();
        ri.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        ri.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
        ri.setIconUri(cursor.getString(cursor.getColumnIndex("icon")));
        ri.setDetail(cursor.getString(cursor.getColumnIndex("detail")));
        ri.setPublishAt(new Date(cursor.getLong(cursor.getColumnIndex("publish_at"))));
        ri.setEndAt(new Date(cursor.getLong(cursor.getColumnIndex("end_at"))));
        ri.setJoinedUserCount(cursor.getInt(cursor.getColumnIndex("joined_num")));
        ri.setArea(cursor.getString(cursor.getColumnIndex("area")));
        ri.setPartner(cursor.getString(cursor.getColumnIndex("partner")));
        ri.setPartnerGroupId(cursor.getLong(cursor.getColumnIndex("group_id")));
        return ri;
    }

    @Override
    public List<RewardItem> list(Object... objects) {
        // Needs objects[0]. It keeps rows whose area equals the fixed literal, or whose area
        // contains objects[0]; for example, "Shanghai" binds "%Shanghai%", which matches the area
        // "Shanghai Pudong". Newest publish_at comes first. With no arguments, objects[0] throws
        // ArrayIndexOutOfBoundsException.
        String sql = "select * from " + tablename + " where area = '全国' or area like ? order by publish_at desc";
        return getSQLiteTemplate(false).queryForList(new SQLiteTemplate.RowMapper<RewardItem>() {
            @Override
            public RewardItem mapRow(Cursor cursor, int i) {
                return bulidRewardItem(cursor);
            }
        }, sql, new String[]{"%" + objects[0] + "%"});
    }
}
