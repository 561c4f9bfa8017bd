/*
 * Stores guarantee requests in the local "guarantee_apply" SQLite table and reads them back,
 * through one shared instance returned by getInstance. save writes a request as an insert or as an
 * update keyed on its id. updateStatus changes only the status column of one row. list returns
 * every stored row as a request object, highest id first. All database work goes through the
 * SQLiteTemplate instance for the application held by the base manager.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import org.galdarix.bean.GuaranteeRequestInfo;
import org.galdarix.db.SQLiteTemplate;

/**
 * <p>文件描述：担保申请数据管理</p>
 */
public class GuaranteeApplyManager extends BaseManager {

    /**
     * One shared instance, created on the first getInstance call and reused afterwards; the
     * Application passed to later calls is not used.
     */
    private static GuaranteeApplyManager manager = null;

    private static String tablename = "guarantee_apply";

    private GuaranteeApplyManager(Application application) {
        super(application);
    }

    public static GuaranteeApplyManager getInstance(Application application) {
        tablename = "guarantee_apply";
        if (manager == null) {
            manager = new GuaranteeApplyManager(application);
        }
        return manager;
    }

    /**
     * Looks up a row whose _id equals the given id, which is passed to the template as its decimal
     * string.
     */
    public boolean isExistsByid(long id) {
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        return st.isExistsById(tablename, id + "");
    }

    /**
     * The argument is cast to GuaranteeRequestInfo, so passing any other type throws
     * ClassCastException before anything is written.
     */
    public Long save(Object o) {
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        GuaranteeRequestInfo guaranteeRequestInfo = (GuaranteeRequestInfo) o;
        ContentValues values = new ContentValues();
        values.put("_id", guaranteeRequestInfo.getId());
        values.put("user_id", guaranteeRequestInfo.getUserId());
        values.put("real_name", guaranteeRequestInfo.getRealName());
        values.put("user_name", guaranteeRequestInfo.getUserName());
        values.put("icon_id", guaranteeRequestInfo.getIconId());
        values.put("sex", guaranteeRequestInfo.getSex());
        values.put("status", guaranteeRequestInfo.getStatus());
        values.put("reason", guaranteeRequestInfo.getReason());
        values.put("create_at", guaranteeRequestInfo.getDate());
        long rs;
        // Upsert keyed on the request's own id: an existing row is updated in place with all nine
        // columns, otherwise a new row is inserted with that id as _id, and the result of
        // whichever call ran is returned.
        if (st.isExistsById(tablename, guaranteeRequestInfo.getId() + "")) {
            rs = st.updateById(tablename, guaranteeRequestInfo.getId() + "", values);
        } else {
            rs = st.insert(tablename, values);
        }
        return rs;
    }

    /**
     * Writes only the status column of the row with this id and leaves every other column as it
     * was.
     */
    public void updateStatus(long id, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        SQLiteTemplate.getInstance(application).updateById(tablename, id + "", values);
    }

    @Override
    public List<GuaranteeRequestInfo> list(Object... os) {
        // No filter is applied, so every stored request is returned, newest id first; the varargs
        // are ignored.
        String sql = "select * from " + tablename;
        sql += " order by _id desc";
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        List<GuaranteeRequestInfo> temps = st.queryForList(new SQLiteTemplate.RowMapper<GuaranteeRequestInfo>() {

            @Override
            public GuaranteeRequestInfo mapRow(Cursor cursor, int index) {
                GuaranteeRequestInfo t = new GuaranteeRequestInfo();
                t.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                t.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
                t.setRealName(cursor.getString(cursor.getColumnIndex("real_name")));
                t.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                t.setIconId(cursor.getString(cursor.getColumnIndex("icon_id")));
                // sex and reason may be NULL in the table; when they are, the setter is skipped
                // and the bean keeps its own default value.
                if (!cursor.isNull(cursor.getColumnIndex("sex"))) {
                    t.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
                }
                t.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                if (!cursor.isNull(cursor.getColumnIndex("reason"))) {
                    t.setReason(cursor.getString(cursor.getColumnIndex("reason")));
                }
                t.setDate(0l + cursor.getInt(cursor.getColumnIndex("create_at")));
                return t;
            }

        }, sql, null);
        return temps;
    }
}
