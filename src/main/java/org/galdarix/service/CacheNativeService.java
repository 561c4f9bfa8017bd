/*
 * Saves lists of entities into a local store through a BaseManager on a background AsyncTask,
 * optionally clearing the store first, and records a RefreshOperation through
 * RefreshOperationManager. The first overload then reports to a LoadCallback on the UI thread,
 * with either the list passed in or a list re-read from the manager. The second overload only
 * persists and reports nothing.
 */
package org.galdarix.service;

import android.app.Application;
import android.os.AsyncTask;

import java.util.List;

import org.galdarix.bean.RefreshOperation;
import org.galdarix.manager.BaseManager;
import org.galdarix.manager.RefreshOperationManager;

/**
 * @describe 统一编写存储到本地数据库的方法
 */
public class CacheNativeService {
    
    /**
     *  存储实体类到本地数据库实现代码
     * @param applicationCtx 上下文
     * @param list 存储的实体类
     * @param manager 所使用的Manager
     * @param isRemoveAll 存储之前是否移除原有的数据
     * @param addRefreshOperation 是否更新请求数据表
     * @param operation 请求数据
     * @param callback 回调
     * @param isExecuteLoadResult 返回的结果恢复成当前传入对象(若为false则返回本地数据结果，此项会影响页面数据实现时效性)
     * @param params 格式化数据
     */
    public static void addCache(final Application applicationCtx, final List<?> list, final BaseManager manager,
            final boolean isRemoveAll, final boolean addRefreshOperation, final RefreshOperation operation,
            final LoadCallback callback, final boolean isExecuteLoadResult, final Object... params){
        // All store writes run in doInBackground off the UI thread. The callback is invoked from
        // onPostExecute, which runs back on the UI thread.
        new AsyncTask<Void, Void, List<?>>(){
            @Override
            protected List<?> doInBackground(Void... arg0) {
                // A null or empty list never clears the store, so the old cache survives. The
                // refresh operation can still be saved, and returning null suppresses the
                // callback.
                if(list == null || list.isEmpty()){
                    if(addRefreshOperation){
                        RefreshOperationManager.getInstance(applicationCtx).saveOrUpdate(operation);
                    }
                    return null;
                }
                // removeAll runs before any save, so the new list replaces the old rows instead of
                // being merged with them.
                if(isRemoveAll){
                    manager.removeAll();
                }
                for(Object obj:list){
                    manager.save(obj);
                }
                if(addRefreshOperation){
                    RefreshOperationManager.getInstance(applicationCtx).saveOrUpdate(operation);
                }
                // When the flag is true, the caller's own list comes back. When it is false, the
                // store is re-read with params, so the caller gets everything cached, not just
                // this batch.
                return isExecuteLoadResult?list:manager.list(params);
            }
            
            @Override
            protected void onPostExecute(List<?> result) {
                // A null result means neither SUCCESS nor ERROR is delivered, so a caller that
                // saved an empty list hears nothing.
                if(result!=null&&callback!=null)callback.execute(CallbackResult.SUCCESS, result);
                super.onPostExecute(result);
            }
            
        }.execute();
    }
    
    
    
    /**
     *  存储交流，活动------//首页，社群,
     * @param applicationCtx 上下文
     * @param list 存储的实体类
     * @param manager 所使用的Manager
     * @param isRemoveAll 存储之前是否移除原有的数据
     * @param operation 请求数据
     */
    public static void addCache(final Application applicationCtx, final List<?> list, final BaseManager manager,
            final boolean isRemoveAll,
            final RefreshOperation operation) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... arg0) {
                // An empty or null list leaves the store untouched even when isRemoveAll is true.
                if (list != null && !list.isEmpty()) {
                    if (isRemoveAll) {
                        manager.removeAll();
                    }
                    for (Object obj : list) {
                        manager.save(obj);
                    }
                }
                // The operation is saved whenever it is non-null, independent of whether the list
                // had items.
                if (operation != null) {
                    RefreshOperationManager.getInstance(applicationCtx).saveOrUpdate(operation);
                }
                return 0;
            }
            
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
            };
        }.execute();
        
    }
    
}
