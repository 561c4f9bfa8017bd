package org.galdarix.view.pullToAutoLoad;

/**
 * Integer codes for loadMore: 0 means success, 1 means no more data.
 */
public interface PullToAutoLoadListener {
    Integer LOAD_MORE_SUCCESS = 0;
    /**
     * no more data is there
     */
    Integer LOAD_MORE_NO_DATA = 1;

    /**
     * reload data
     */
    void reload();

    /**
     * load more data
     */
    Integer loadMore();
}
