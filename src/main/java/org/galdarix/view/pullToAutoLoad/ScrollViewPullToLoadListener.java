package org.galdarix.view.pullToAutoLoad;

/**
 * The managers clear their loading views only in finish, so implementations must call it.
 */
public interface ScrollViewPullToLoadListener {
    /**
     * reload data from server
     */
    void fireReloadDataFromServer(Pull2LoadDataCallback callback);

    /**
     * get more data from server
     */
    void fireGetMoreDataFromServer(Pull2LoadDataCallback callback);
}
