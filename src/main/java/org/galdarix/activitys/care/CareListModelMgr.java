/*
 * Keeps the list of care items and records which of them the user follows. The list lives in a
 * static field shared by every instance. The first instance fills it from the local CareManager
 * store. loadCareFromServer replaces it with a fresh server list at most once an hour and saves it
 * through CacheNativeService, with a RefreshOperation that records the server's time. Followed
 * items are stored as an array of subject ids in SharePreferenceUtil. getMyCareSet reads that
 * array, addMyCare and removeMyCare rewrite it, and getMyCareInfoList joins it with the list and
 * sets each item's follow flag.
 */
package org.galdarix.activitys.care;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.bean.CareInfo;
import org.galdarix.bean.RefreshOperation;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.manager.CareManager;
import org.galdarix.manager.RefreshOperationManager;
import org.galdarix.service.CacheNativeService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;

public class CareListModelMgr {

    /**
     * Filled once from the local store, then replaced only after a server load. An instance
     * created earlier keeps the list it was given until that instance runs a load itself.
     */
    private static List<CareInfo> shareCareListModel;
    
    private List<CareInfo> careListModel;
    private Activity activity;
    private CareManager careManager;
    
    public CareListModelMgr(Activity activity) {
        this.activity = activity;
        this.careManager = CareManager.getInstance(activity.getApplication());
        if (shareCareListModel == null) {
            shareCareListModel = careManager.list();
        }
        this.careListModel = shareCareListModel;
    }
    /**
     * Reloads the care list from the server and refreshes the local cache,
     * unless it was loaded less than an hour ago.
     */
    public void loadCareFromServer(final LoadCallback callback) {
        final RefreshOperationManager refreshOperationManager = RefreshOperationManager
                .getInstance(activity.getApplication());
        Long lastLoadTime = refreshOperationManager
                .getRefreshOperationTimeById(RefreshOperation.LOAD_CARE);
        // Example: a list loaded at time T counts as fresh until T + 3 599 999 ms and is reloaded
        // from T + 3 600 000 ms. A stored time later than the device clock fails the lastLoadTime
        // <= currentTime test and forces a reload. The stored time is the server's systemTime, so
        // the two clocks are compared with each other.
        long currentTime = System.currentTimeMillis();
        // Within one hour (3 600 000 ms) of the last load this passes the cached list to the
        // callback without reloading.
        if (lastLoadTime != null && lastLoadTime <= currentTime
                && (currentTime - lastLoadTime < 3600 * 1000)) {
            if (callback != null) {
                // The cached path passes this instance's list object itself, so the callback sees
                // the same CareInfo objects the manager holds.
                callback.execute(CallbackResult.SUCCESS, careListModel);
            }
            return;
        }
        AbstractHttpAsyncTask task = new AbstractHttpAsyncTask(activity) {
            @Override
            protected String getRequestMethod() {
                return "get";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                // The request is a plain GET with no parameters and no extra headers.
                return null;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_care_info;
            }
            @Override
            protected List<NameValuePair> getDefinedHttpRequestHeader() {
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // On failure only a toast is shown; callback is not run.
                if (result.intValue() != RESULT_SUCCESS) {
                    ToastUtil.showToast(context, "更新失败");
                    return;
                } else {
                    JSONTokener jsonParser = new JSONTokener(entityStr);
                    try {
                        // The body must be a JSON object holding a systemTime number and a list
                        // array. If either key is missing, a JSONException is printed and the load
                        // ends without running callback.
                        JSONObject jsonResult = (JSONObject) jsonParser.nextValue();
                        long loadTime = jsonResult.getLong("systemTime");
                        JSONArray ja = jsonResult.getJSONArray("list");
                        List<CareInfo> list = new ArrayList<CareInfo>();
                        JSONObject jo;
                        CareInfo model;
                        for (int i = 0; i < ja.length(); i++) {
                            jo = ja.getJSONObject(i);
                            // Each array element is serialized back to text and mapped onto
                            // CareInfo by Gson.
                            model = GsonUtils.fromJson(jo.toString(), CareInfo.class);
                            list.add(model);
                        }

                        // The server's systemTime, not the device clock, is stored and used by the
                        // next freshness check.
                        CacheNativeService.addCache(activity.getApplication(), list,
                                careManager, true, true, 
                                new RefreshOperation(RefreshOperation.LOAD_CARE, Long.valueOf(loadTime)),
                                new LoadCallback() {
                                    
                                    @SuppressWarnings("unchecked")
                                    @Override
                                    public void execute(CallbackResult result, Object... obj) {
                                        // obj[0] is the list handed back by the cache step; both
                                        // the shared field and this instance's field now point to
                                        // it.
                                        careListModel = shareCareListModel = (List<CareInfo>) obj[0];
                                        if (callback != null) {
                                            callback.execute(result, obj);
                                        }
                                    }
                                }, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        };

        task.execute();
    }
    
    public List<CareInfo> getModels() {
        // Falls back to the local store without changing the shared field.
        if (careListModel == null) {
            careListModel = CareManager.getInstance(this.activity.getApplication()).list();
        }
        return careListModel;
    }

    /**
     * @return the activity to next page.
     */
    public static Class<?> getIntentClass(int careId) {
        // careId 1 opens CareRewardActivity and 2 opens CareRxbbmActivity. Any other id returns
        // null, so callers must check the result before building an intent.
        Class<?> c = null;
        switch (careId) {
            case 1:
                c = CareRewardActivity.class;
                break;
            case 2:
                c = CareRxbbmActivity.class;
                break;
        }
        return c;
    }
    
    public void setMyCareIds(Integer[] ids) {
        // Replaces the whole stored id array.
        SharePreferenceUtil.getInstance(activity.getApplication()).setMyCareIds(ids);
    }

    /**
     * Marks each loaded care as followed or not and returns the followed ones.
     */
    public List<CareInfo> getMyCareInfoList() {
        List<CareInfo> r;
        if (careListModel == null) {
            // Collections.emptyList() is immutable, so callers must not add to this result.
            r = Collections.emptyList();
        } else {
            Set<Integer> n = getMyCareSet();
            r = new ArrayList<CareInfo>();
            // The follow flag is set on the shared CareInfo objects themselves, so every holder of
            // the list sees the change.
            for (CareInfo c : careListModel) {
                if (n.contains(c.getSubjectId())) {
                    c.setFollow(true);
                    r.add(c);
                } else {
                    c.setFollow(false);
                }
            }
        }
        return r;
    }
    public void getMyCareInfoList(final LoadCallback callback) {
        // An empty list triggers a server load. If that load fails, callback is never run.
        if (CollectionUtil.isEmpty(careListModel)) {
            loadCareFromServer(new LoadCallback() {

                @Override
                public void execute(CallbackResult result, Object... obj) {
                    if (callback != null) {
                        // The caller gets a list rebuilt by getMyCareInfoList, not the raw list in
                        // obj.
                        callback.execute(result, getMyCareInfoList());
                    }
                }
            });
        } else {
            callback.execute(CallbackResult.SUCCESS, getMyCareInfoList());
        }
    }
    
    public Set<Integer> getMyCareSet() {
        Integer[] careIds =
                SharePreferenceUtil.getInstance(this.activity.getApplication()).getMyCareIds();
        // A new set is built on every call. A null stored array gives an empty set, and repeated
        // ids collapse into one.
        Set<Integer> n = new HashSet<Integer>();
        if (careIds != null) {
            for (Integer i : careIds) {
                n.add(i);
            }
            return n;
        }
        return n;
    }

    public void addMyCare(Integer id) {
        // Read, modify and write back the stored ids. Adding an id already present leaves the set
        // unchanged but still saves it. The saved order follows HashSet iteration, not the order
        // in which ids were added.
        Set<Integer> n = getMyCareSet();
        n.add(id);
        SharePreferenceUtil.getInstance(this.activity.getApplication()).setMyCareIds(
                n.toArray(new Integer[n.size()]));
    }

    public void removeMyCare(Integer id) {
        Set<Integer> n = getMyCareSet();
        // Removing an id that is not there changes nothing, but the array is written back either
        // way.
        n.remove(id);
        SharePreferenceUtil.getInstance(this.activity.getApplication()).setMyCareIds(
                n.toArray(new Integer[n.size()]));
    }
    
}
