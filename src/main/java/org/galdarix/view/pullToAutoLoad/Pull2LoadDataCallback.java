/*
 * Lets a reload or load-more report its result, so the managers can reset their loading views.
 */
package org.galdarix.view.pullToAutoLoad;

public interface Pull2LoadDataCallback {
    public enum Result {
        LOAD_SUCCESS, LOAD_NO_DATA, ERROR;
    }

    void finish(Result result);
}
