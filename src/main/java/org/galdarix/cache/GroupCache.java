/*
 * Caches GroupInfo by group id in an LRU kept in the application's object store, so every
 * GroupCache built on that application shares it. Reads fall back to UserGroupManager, and flush
 * writes to both the LRU and the manager.
 */
package org.galdarix.cache;

import android.support.v4.util.LruCache;

import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.GroupInfo;
import org.galdarix.manager.UserGroupManager;

public class GroupCache {
    private static GroupCache instance;

    private static final String cacheName = "group.cache";
    private LruCache<Long, GroupInfo> cache;
    /**
     * LruCache counts each entry as size one by default, so this caps the cache at 2,097,152
     * groups, not bytes.
     */
    private static final int cacheSize = 1024 * 1024 * 2;
    private YGMApplication application;


    private GroupCache(YGMApplication application) {
        this.application = application;
        this.cache = (LruCache<Long, GroupInfo>) application.getObject(cacheName);
        if (null == this.cache) {
            this.cache = new LruCache<Long, GroupInfo>(cacheSize);
            application.putObject(cacheName, this.cache);
        }
    }

    public static GroupCache getInstance(YGMApplication application) {
        if (null == instance) {
            instance = new GroupCache(application);
        }
        return instance;
    }

    public GroupInfo get(Long id) {
        GroupInfo info = cache.get(id);
        // A miss is answered by UserGroupManager and is not written back into the LRU.
        if (null == info) {
            info = UserGroupManager.getInstance(application).get(id);
        }
        return info;
    }

    public void flush(GroupInfo info) {
        cache.put(info.getId(), info);
        // Relate types 1 and 2 are persisted, and type 3 is removed from storage but stays in the
        // LRU; any other type is only cached.
        if (info.getRelateType() == 1 || info.getRelateType() == 2) {
            UserGroupManager.getInstance(application).save(info);
        } else if (info.getRelateType() == 3) {
            UserGroupManager.getInstance(application).removeGroup(info.getId());
        }
    }


}
