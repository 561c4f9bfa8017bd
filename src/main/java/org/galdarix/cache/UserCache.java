/*
 * Caches UserInfo by user id in an LRU kept in the application's object store under its own key,
 * reading through to ContactManager on a miss and writing contacts back on flush.
 */
package org.galdarix.cache;

import android.support.v4.util.LruCache;

import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.UserInfo;
import org.galdarix.manager.ContactManager;

public class UserCache {
    private static UserCache instance;

    private static final String cacheName = "user.cache";
    private LruCache<Long, UserInfo> cache;
    /**
     * LruCache counts each entry as size one by default, so this caps the cache at 2,097,152
     * users, not bytes.
     */
    private static final int cacheSize = 1024 * 1024 * 2;
    private YGMApplication application;

    private UserCache(YGMApplication application) {
        this.application = application;
        this.cache = (LruCache<Long, UserInfo>) application.getObject(cacheName);
        if (null == this.cache) {
            this.cache = new LruCache<Long, UserInfo>(cacheSize);
            application.putObject(cacheName, this.cache);
        }
    }

    /**
     * Created on first call; the application passed on later calls is ignored.
     */
    public static UserCache getInstance(YGMApplication application) {
        if (null == instance) {
            instance = new UserCache(application);
        }
        return instance;
    }

    public UserInfo get(Long id) {
        UserInfo info = cache.get(id);
        if (null == info) {
            info = ContactManager.getInstance(application).get(id);
        }
        return info;
    }

    public void flush(UserInfo info) {
        cache.put(info.getId(), info);
        // Only contacts are persisted, so any other user is kept only in the LRU and, once
        // evicted, is found only if ContactManager still holds it.
        if (info.isContacter()) {
            ContactManager.getInstance(application).save(info);
        }
    }


}
