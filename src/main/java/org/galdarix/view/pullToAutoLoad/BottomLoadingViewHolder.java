/*
 * Groups a bottom loading row's text, progress bar, and loading and end flags.
 */
package org.galdarix.view.pullToAutoLoad;

import android.widget.ProgressBar;
import android.widget.TextView;

public class BottomLoadingViewHolder {
    boolean isLoading;
    boolean isEnd;
    TextView textView;
    ProgressBar progressBar;
}
