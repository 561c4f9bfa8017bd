/*
 * Reports how a data load ended, as one of three results.
 */
package org.galdarix.view.pullToAutoLoad;

public interface LoadDataCallback {
    public enum Result {
        LOAD_SUCCESS, LOAD_NO_DATA, ERROR;
    }

    void finish(Result result);
}
