/*
 * Keeps a table of login accounts used before, in the public SQLite database with one row per user
 * id, and hands them back newest first. insertOrUpdate is the write path: it looks up the row for
 * a user id, then either inserts it or refreshes it, and stamps the current time so that list()
 * returns that account first. deleteById removes a row by its _id. Every method gets its
 * SQLiteTemplate from the Application held by the single instance.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import org.galdarix.bean.AccountHistory;
import org.galdarix.db.SQLiteTemplate;

public class AccountHistoryManager {
    private Application application;
    private String tablename = "account_history";
    /**
     * The single instance keeps the Application from the first getInstance call; later arguments
     * are ignored.
     */
    private static AccountHistoryManager instance;


    private AccountHistoryManager(Application application) {
        this.application = application;
    }

    public static AccountHistoryManager getInstance(Application application) {
        if (instance == null) {
            instance = new AccountHistoryManager(application);
        }
        return instance;
    }

    /**
     * Rows are sorted by last_login_time descending, so the account saved most recently is element
     * 0. The user_id column is not read into the bean.
     */
    public List<AccountHistory> list() {
        SQLiteTemplate sqLiteTemplate = SQLiteTemplate.getPublicInstance(application);
        return sqLiteTemplate.queryForList(new SQLiteTemplate.RowMapper<AccountHistory>() {
            public AccountHistory mapRow(Cursor cursor, int i) {
                AccountHistory ah = new AccountHistory();
                ah.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                ah.setAccount(cursor.getString(cursor.getColumnIndex("account")));
                ah.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                ah.setIconId(cursor.getString(cursor.getColumnIndex("icon_id")));
                return ah;
            }
        }, "select * from " + tablename + " order by last_login_time desc", null);
    }

    public void deleteById(long id) {
        SQLiteTemplate sqLiteTemplate = SQLiteTemplate.getPublicInstance(application);
        sqLiteTemplate.deleteById(tablename, String.valueOf(id));
    }

    public void insertOrUpdate(String account, String password, String iconId, long userId) {
        SQLiteTemplate sqLiteTemplate = SQLiteTemplate.getPublicInstance(application);
        // A null id is taken to mean there is no row yet for this user id; otherwise the existing
        // _id becomes the key for the update below.
        Long id = sqLiteTemplate.queryForObject(new SQLiteTemplate.RowMapper<Long>() {
            public Long mapRow(Cursor cursor, int i) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
        }, "select _id from " + tablename + " where user_id = ?", new String[]{String.valueOf(userId)});

        ContentValues contentValues = new ContentValues();
        contentValues.put("account", account);
        contentValues.put("password", password);
        contentValues.put("icon_id", iconId);
        // The current time in epoch milliseconds; list() sorts on this value.
        contentValues.put("last_login_time", new Date().getTime());
        if (id == null) {
            // user_id is written only on insert. An update keeps the row's user_id and changes
            // only the account, password, icon and time.
            contentValues.put("user_id", userId);
            sqLiteTemplate.insert(tablename, contentValues);
        } else {
            sqLiteTemplate.update(tablename, contentValues, "_id = ?", new String[]{String.valueOf(id)});
        }
    }
}
