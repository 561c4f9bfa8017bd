/*
 * Keeps incoming friend requests in the local new_friend table, one row per requesting user,
 * because the user id serves as _id. save and saveAll upsert requests, list returns them newest
 * first, updateStatus marks one as accepted and removeByUserId deletes one. All methods share the
 * SQLiteTemplate fetched from the application, and the single instance is created lazily by
 * getInstance.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import org.galdarix.bean.ContacterRequestInfo;
import org.galdarix.common.Constants;
import org.galdarix.db.SQLiteTemplate;

/**
 * 用来保存好友的请求
 */
public class NewFriendManager extends BaseManager {
    private static NewFriendManager manager = null;
    /**
     * Used by the id-based update and delete calls; list names new_friend literally in its SQL, so
     * both must match.
     */
    private static String tablename = "new_friend";

    private NewFriendManager(Application application) {
        super(application);
    }

    public static NewFriendManager getInstance(Application application) {
        if (manager == null) {
            manager = new NewFriendManager(application);
        }
        return manager;
    }

    @Override
    public Long save(Object obj) {
        ContacterRequestInfo newfriend = (ContacterRequestInfo) obj;
        ContentValues values = new ContentValues();

        values.put("_id", newfriend.getUserId());
        values.put("icon", newfriend.getIconId());
        values.put("user_name", newfriend.getUserName());
        values.put("flag", newfriend.getFlag());
        values.put("status", newfriend.getStatus());
        values.put("sex", newfriend.getSex());
        // The request time is stored as the long from getRequestAt and read back with getLong;
        // list sorts on this column.
        values.put("date", newfriend.getRequestAt());
        values.put("reason", newfriend.getReason());

        SQLiteTemplate t = SQLiteTemplate.getInstance(application);
        if (t.isExistsById(tablename, "" + newfriend.getUserId())) {
            return (long) t.updateById(tablename, "" + newfriend.getUserId(), values);
        } else {
            return t.insert(tablename, values);
        }
    }

    @Override
    public List<?> list(Object... params) {
        String sql = "select * from new_friend order by date desc";
        SQLiteTemplate t = SQLiteTemplate.getInstance(application);
        return t.queryForList(new SQLiteTemplate.RowMapper<ContacterRequestInfo>() {
            @Override
            public ContacterRequestInfo mapRow(Cursor cursor, int rowNum) {
                ContacterRequestInfo newFriend = new ContacterRequestInfo();
                newFriend.setUserId(cursor.getLong(cursor.getColumnIndex("_id")));
                newFriend.setIconId(cursor.getString(cursor.getColumnIndex("icon")));
                newFriend.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                newFriend.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
                newFriend.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                newFriend.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
                newFriend.setRequestAt(cursor.getLong(cursor.getColumnIndex("date")));

                // reason is set only when the column is not NULL, which leaves the bean's own
                // default otherwise.
                int reasonIndex = cursor.getColumnIndex("reason");
                if (!cursor.isNull(reasonIndex)) {
                    newFriend.setReason(cursor.getString(reasonIndex));
                }
                return newFriend;
            }
        }, sql, null);
    }

    /**
     * Saves each request in turn through save, so every item gets its own existence check and
     * write.
     */
    public void saveAll(List<ContacterRequestInfo> newFriends) {
        for (ContacterRequestInfo newFriend : newFriends) {
            save(newFriend);
        }
    }

    /**
     * 接受好友请求
     */
    public int updateStatus(Long userId) {
        // 4 is the status written when a request is accepted. The method returns updateById's
        // result, and a user id with no row updates nothing.
        ContentValues values = new ContentValues();
        values.put("status", Constants.AddContacterStatus.SUCCESS);
        SQLiteTemplate t = SQLiteTemplate.getInstance(application);
        return t.updateById(tablename, "" + userId, values);

    }

    /**
     * 删除好友请求
     */
    public void removeByUserId(Long friendId) {
        // friendId.toString() is called directly, so a null id throws NullPointerException before
        // any database call.
        SQLiteTemplate t = SQLiteTemplate.getInstance(application);
        t.deleteById(tablename, friendId.toString());
    }
}
