/*
 * Inflates the top loading layout as a TopLoadingView with no parent, hands it the activity's
 * Application, and returns it for the caller to add to a container.
 */
package org.galdarix.view.pullToAutoLoad;

import android.app.Activity;

import org.galdarix.R;

public class LoadingViewFactory {
    public static TopLoadingView createTopLoadingView(Activity activity) {
        TopLoadingView topLoadingView = (TopLoadingView) activity.getLayoutInflater().inflate(R.layout.default_pulltoautoload_top_loading, null);
        topLoadingView.setApplication(activity.getApplication());
        return topLoadingView;
    }
}
