/*
 * Keeps the local blacklist table of (target_id, target_type) pairs in step with the server
 * through background HTTP tasks. Local reads and writes go through SQLiteTemplate.getInstance.
 * addToServer and deleteToServer change the local table only after the server reports success;
 * they then set BLACKLIST_CHANGE_FLAG and, for user targets, broadcast
 * ACTION_BLACKLIST_USER_CHANGE. deltaUpdateBlacklist asks for changes since the stored
 * LOAD_BLACKLIST refresh time, applies the adds and then the deletes, and stores the new time.
 * queryFromServer fetches the remote lists and passes them to its callback without touching the
 * table.
 */
package org.galdarix.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.bean.Blacklist;
import org.galdarix.bean.Message;
import org.galdarix.bean.RefreshOperation;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.Constants;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.db.SQLiteTemplate;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;

public class BlacklistManager {
    /**
     * The single instance keeps the Application from the first getInstance call.
     */
    private static BlacklistManager manager = null;
    public static final String TABLE_NAME = "blacklist";
    public static final String TAG = "BLACKLIST";

    /**
     * These are the keys of the inner objects under "delta" in the delta response: "0" holds the
     * entries to add and "1" holds the entries to remove.
     */
    private static final int OP_ADD = 0;
    private static final int OP_DELETE = 1;


    /**
     * 黑名单发生改变的动作名
     */
    public static final String ACTION_BLACKLIST_USER_CHANGE = "ACTION_BLACKLIST_USER_CHANGE";
    /**
     * 黑名单发生改变的标志名
     */
    public static final String BLACKLIST_CHANGE_FLAG = "BLACKLIST_CHANGE_FLAG";

    private Application application;

    private BlacklistManager(Application application) {
        this.application = application;
    }

    public static BlacklistManager getInstance(Application application) {
        if (manager == null) {
            manager = new BlacklistManager(application);
        }
        return manager;
    }

    /**
     * A match needs both the id and the type, so the same id can be stored once under each target
     * type.
     */
    public boolean exist(Long targetId, Integer targetType) {
        SQLiteTemplate sqLiteTemplate = SQLiteTemplate.getInstance(application);
        boolean isExist = sqLiteTemplate.isExistsBySQL("select [_id] from blacklist where [target_id] = ? and [target_type] = ?",
                new String[]{String.valueOf(targetId), String.valueOf(targetType)});
        return isExist;
    }

    /**
     * Shared mapper for list(). It fills only targetId and targetType, because those are the only
     * columns the query selects.
     */
    private SQLiteTemplate.RowMapper<Blacklist> rowMapper = new SQLiteTemplate.RowMapper<Blacklist>() {
        public Blacklist mapRow(Cursor cursor, int i) {
            Blacklist bl = new Blacklist();
            bl.setTargetId(cursor.getLong(cursor.getColumnIndex("target_id")));
            bl.setTargetType(cursor.getInt(cursor.getColumnIndex("target_type")));
            return bl;
        }
    };

    public List<Blacklist> list() {
        SQLiteTemplate sqLiteTemplate = SQLiteTemplate.getInstance(application);
        return sqLiteTemplate.queryForList(rowMapper, "select [target_id], [target_type] from blacklist", null);
    }

    /**
     * Returns only the ids for one type; for example, targetType 1 gives the target_id of every
     * row whose target_type is 1.
     */
    public List<Long> listByTargetType(Integer targetType) {
        SQLiteTemplate sqLiteTemplate = SQLiteTemplate.getInstance(application);
        return sqLiteTemplate.queryForList(new SQLiteTemplate.RowMapper<Long>() {
            public Long mapRow(Cursor cursor, int i) {
                return cursor.getLong(cursor.getColumnIndex("target_id"));
            }
        }, "select [target_id] from blacklist where [target_type] = ?", new String[]{String.valueOf(targetType)});
    }

    public void save(Long targetId, Integer targetType) {
        // The insert is skipped for a user target whose id equals the logged-in user id stored in
        // SharePreferenceUtil, so the current user is never stored as blacklisted.
        if (targetType != Constants.TYPE_USER || !targetId.equals(SharePreferenceUtil.getInstance(application).getUserId())) {
            // The existence check keeps each (id, type) pair to one row, so a repeated save from a
            // delta or an add response changes nothing.
            if (!exist(targetId, targetType)) {
                ContentValues cv = new ContentValues();
                cv.put("target_id", targetId);
                cv.put("target_type", targetType);
                SQLiteTemplate sqLiteTemplate = SQLiteTemplate.getInstance(application);
                sqLiteTemplate.insert(TABLE_NAME, cv);
            }
        }
    }

    /**
     * The condition matches both columns, so only the entry of that target type is removed.
     */
    public void delete(Long targetId, Integer targetType) {
        SQLiteTemplate.getInstance(application).deleteByCondition(TABLE_NAME, "[target_id] = ? and [target_type] = ?",
                new String[]{String.valueOf(targetId), String.valueOf(targetType)});
    }

    /**
     * 增量更新黑名单信息
     */
    public void deltaUpdateBlacklist(final Application ctx){
        // The request runs in the background. A non-success result or an empty body leaves both
        // the table and the stored refresh time unchanged.
        new AbstractHttpAsyncTask(ctx) {
            @Override
            protected int getUrlResource() {
                return R.string.web_blacklist_delta;
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                // The last saved LOAD_BLACKLIST time. When none is stored, the request carries no
                // updateTime parameter.
                Long updateTime=RefreshOperationManager.
                        getInstance(BlacklistManager.this.application).getRefreshOperationTimeById(RefreshOperation.LOAD_BLACKLIST);
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                if(updateTime!=null) {
                    pairs.add(new BasicNameValuePair("updateTime", StringUtil.notNullString(updateTime)));
                }
                return pairs;
            }
            @Override
            protected String getRequestMethod() {
                return "get";
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == RESULT_SUCCESS) {
                    if(StringUtil.isNotEmpty(entityStr)){
                        deltaUpdate(context,entityStr);
                    }
                }
            }
        }.execute();
    }

    /**
     * Expects a body such as {"updateTime":1000,"delta":{"0":{"0":[5,6]},"1":{"1":[9]}}}. That
     * body saves (5,0) and (6,0), deletes (9,1), and then stores 1000 as the new refresh time.
     */
    private void deltaUpdate(Application context,String entityStr){
        try {
            JSONObject root = (JSONObject) new JSONTokener(entityStr).nextValue();
            // optLong gives 0 when updateTime is missing, and that 0 is what gets stored below.
            Long updateTime= root.optLong("updateTime");
            JSONObject deltaJson=root.optJSONObject("delta");
            if(deltaJson!=null){
                JSONObject addItem=deltaJson.optJSONObject(String.valueOf(OP_ADD));
                JSONObject deleteItem=deltaJson.optJSONObject(String.valueOf(OP_DELETE));
                // Adds run before deletes, so an id listed under both for the same type ends up
                // removed. Only target types 0 and 1 are read; any other key is ignored.
                if(addItem!=null){
                    addOrDelete(addItem,0,false);
                    addOrDelete(addItem,1,false);
                }
                if(deleteItem!=null){
                    addOrDelete(deleteItem,0,true);
                    addOrDelete(deleteItem,1,true);
                }
            }
            // This runs even when "delta" is missing, so the refresh time still moves forward. A
            // parse error skips to the catch and keeps the old time, but any rows already saved or
            // deleted stay changed.
            RefreshOperationManager refreshManager=RefreshOperationManager.getInstance(application);
            refreshManager.saveOrUpdate(new RefreshOperation(RefreshOperation.LOAD_BLACKLIST, updateTime));
        } catch (Exception e) {
            Log.e(TAG, "黑名单增量更新失败，解析返回的增量数据错误", e);
        }
    }

    /**
     * Reads the array stored under the target type key and calls save or delete for each element.
     * A missing or empty array returns at once.
     */
    private void addOrDelete(JSONObject jo,Integer targetType,boolean isDelete){
        JSONArray ja = jo.optJSONArray(String.valueOf(targetType));
        if(ja==null || ja.length()<=0)return;
        for(int i=0;i<ja.length();i++){
            // optLong returns 0 for an element that is not a number, so such an element is handled
            // as id 0.
            Long targetId=ja.optLong(i);
            if(targetId!=null){
                if(isDelete){
                    delete(targetId,targetType);
                }else{
                    save(targetId,targetType);
                }
            }
        }
    }

    /**
     * 同步到服务器加入黑名单
     */
    public void addToServer(final Activity context, final Long targetId, final Integer targetType,final LoadCallback callback) {
        // Sends targetId and targetType with method "post"; onPostExecute handles the outcome.
        AbstractHttpAsyncTask addTask = new AbstractHttpAsyncTask(context) {

            @Override
            protected int getUrlResource() {
                return R.string.web_blacklist_add;
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("targetId", String.valueOf(targetId)));
                pairs.add(new BasicNameValuePair("targetType", String.valueOf(targetType)));
                return pairs;
            }

            @Override
            protected String getRequestMethod() {
                return "post";
            }

            @Override
            protected void onPostExecute(Integer result) {
                boolean isSuccess = result == RESULT_SUCCESS;
                ToastUtil.showToast(this.context, isSuccess ? "加入黑名单成功" : "加入黑名单失败");
                // The local row is written only after the server accepts the add, so the table
                // follows the server. The preference flag records that the blacklist changed, and
                // only user targets trigger the broadcast.
                if (isSuccess) {
                    save(targetId, targetType);
                    SharePreferenceUtil.getInstance(context).setModifiedFlag(BLACKLIST_CHANGE_FLAG, true);
                    if (targetType == Constants.TYPE_USER) {
                        context.sendBroadcast(new Intent(ACTION_BLACKLIST_USER_CHANGE));
                    }
                }
                // The callback runs on success and on failure alike, so callback must not be null.
                callback.execute(isSuccess ? CallbackResult.SUCCESS :CallbackResult.ERROR );
            }
        };
        addTask.execute();
    }

    /**
     * 黑名单操作提示
     */
    public void alertAddBlacklist(final Activity context, final Long targetId, final Integer targetType,final LoadCallback callback) {
        // Nothing is sent until the user confirms. The message resource depends on whether the
        // target is a user, confirm calls addToServer with the same arguments, and cancel only
        // dismisses the dialog.
        new AlertDialog.Builder(context).setTitle(R.string.add_blacklist)
                .setMessage(targetType == Constants.TYPE_USER ? R.string.tip_add_user_blacklist : R.string.tip_add_group_blacklist)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        addToServer(context, targetId, targetType,callback);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 同步到服务器移除黑名单
     */
    public void deleteToServer(final Activity context, final Long targetId, final Integer targetType,final LoadCallback callback) {
        // Works like addToServer but with method "delete". The local row is removed, the flag set
        // and the broadcast sent only when the server reports success.
        new AbstractHttpAsyncTask(context) {
            @Override
            protected int getUrlResource() {
                return R.string.web_blacklist_delete;
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("targetId", String.valueOf(targetId)));
                pairs.add(new BasicNameValuePair("targetType", String.valueOf(targetType)));
                return pairs;
            }

            @Override
            protected String getRequestMethod() {
                return "delete";
            }

            @Override
            protected void onPostExecute(Integer result) {
                boolean isSuccess = result == RESULT_SUCCESS;
                ToastUtil.showToast(this.context, isSuccess ? "移出黑名单成功" : "移出黑名单失败");
                if (isSuccess) {
                    delete(targetId, targetType);
                    SharePreferenceUtil.getInstance(context).setModifiedFlag(BLACKLIST_CHANGE_FLAG, true);
                    if (targetType == Constants.TYPE_USER) {
                        context.sendBroadcast(new Intent(ACTION_BLACKLIST_USER_CHANGE));
                    }
                }
                callback.execute(isSuccess ? CallbackResult.SUCCESS :CallbackResult.ERROR );
            }
        }.execute();
    }

    /**
     * 同步查询黑名单好友
     *
     * @param context 上下文
     */
    public void queryFromServer(final Activity context, final LoadCallback loadCallback) {
        // Sends a "get" with no parameters and reports the result only through loadCallback.
        new AbstractHttpAsyncTask(context) {

            @Override
            protected int getUrlResource() {
                return R.string.web_blacklist_show;
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                return null;
            }

            @Override
            protected String getRequestMethod() {
                return "get";
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The else branch covers both a non-success result and an empty body and shows a
                // toast; a parse error only logs. Both cases report ERROR.
                if (result == RESULT_SUCCESS && StringUtils.isNotEmpty(entityStr)) {
                    try {
                        JSONObject root = (JSONObject) new JSONTokener(entityStr).nextValue();
                        // The arrays under keys "0" and "1" go to the callback as strings through
                        // notNullString after SUCCESS; the local table is not updated here.
                        JSONArray jaUser = root.optJSONArray(String.valueOf(0));
                        JSONArray jaGroup = root.optJSONArray(String.valueOf(1));
                        loadCallback.execute(CallbackResult.SUCCESS,StringUtil.notNullString(jaUser),StringUtil.notNullString(jaGroup));
                    } catch (JSONException e) {
                        Log.e(TAG, "查询黑名单失败，解析返回的数据错误", e);
                        loadCallback.execute(CallbackResult.ERROR);
                    }

                } else {
                    ToastUtil.showToast(this.context, "网络异常，查询黑名单失败");
                    loadCallback.execute(CallbackResult.ERROR);
                }
            }
        }.execute();
    }

    /**
     * Only CHAT messages are checked, by comparing the sender id with the list. Every other
     * message type, and an empty list, gives false.
     */
    public static boolean inBlacklist(Message message,List<Long> blacklist){
        if(CollectionUtil.isNotEmpty(blacklist)){
            if(message.getMsgFromType()== Message.MessageFromType.CHAT){
                return blacklist.contains(message.getMsgFrom());
            }
        }
        return false;
    }

}
