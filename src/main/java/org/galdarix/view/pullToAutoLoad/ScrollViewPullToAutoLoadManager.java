/*
 * Adds pull-to-reload and load-more to a ScrollView that is the first child of a LinearLayout, and
 * reports both through a ScrollViewPullToLoadListener. Depending on loadType, a TopLoadingView is
 * inserted above the ScrollView and a hidden bottom loading view is appended below it. Touch
 * handling tracks drags in isPulling, startAtY and initHeight, and a release on a ready top view
 * fires the listener's reload. Load-more is checked only on move events while the view is scrolled
 * to its bottom. The bottom view's visibility doubles as the flag for a load in progress.
 */
package org.galdarix.view.pullToAutoLoad;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.galdarix.R;
import org.galdarix.common.util.LoadDataTypeDescription;

public class ScrollViewPullToAutoLoadManager {
    public final static String TAG = "AUTO_LOAD_VIEW";

    private TopLoadingView topLoadingView;
    private ViewGroup bottomLoadingView = null;

    private LoadType loadType;

    private boolean isPulling = false;
    private float startAtY;
    private int initHeight = 0;

    private LoadDataTypeDescription dataType;

    private Activity activity;
    private LinearLayout container;
    private ScrollView scrollView;

    private ScrollViewPullToLoadListener listener;

    /**
     * Calls init at once, so the container must already hold the ScrollView at index 0.
     */
    public ScrollViewPullToAutoLoadManager(LoadType loadType, Activity activity, LinearLayout linearLayoutContainer,
                                           ScrollViewPullToLoadListener listener) {
        this.activity = activity;
        this.loadType = loadType;
        this.container = linearLayoutContainer;
        this.listener = listener;

        init(activity.getLayoutInflater());
    }

    public void init(LayoutInflater inflater) {
        if (loadType == null)
            return;

        // Read before the top view is inserted at index 0, which would otherwise shift the
        // ScrollView.
        scrollView = (ScrollView) container.getChildAt(0);
        if (loadType == LoadType.BOTH || loadType == LoadType.TOP) {
            topLoadingView = LoadingViewFactory.createTopLoadingView(activity);
            container.addView(topLoadingView, 0);
            topLoadingView.setHeight(0);
        }

        // The bottom view is added below the ScrollView. This class only switches its visibility
        // and texts.
        if (loadType == LoadType.BOTH || loadType == LoadType.BOTTOM) {
            bottomLoadingView = initBottomLoadingView(inflater);
            bottomLoadingView.setVisibility(View.GONE);
            container.addView(bottomLoadingView);
        }

        // Returning true consumes the event, so the ScrollView does not scroll while the bar is
        // being dragged or released.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return checkTouch(event);
            }
        });

    }

    private boolean isScrollTop() {
        // At the top only when the scroll offset is exactly zero.
        return scrollView.getScrollY() == 0;
    }

    private boolean checkTouch(MotionEvent ev) {
        boolean nextState = false;

        // Any non-move event, including ACTION_DOWN, ends an active drag and is consumed.
        if (ev.getAction() != MotionEvent.ACTION_MOVE) {
            if (isPulling) {
                isPulling = false;

                if (topLoadingView.isReadyToLoading()) {
                    processReLoad();
                }
                else if (!topLoadingView.isLoading()) {
                    topLoadingView.setHeight(0);
                }
                else if (topLoadingView.getHeight() < 10) {
                    topLoadingView.setHeight(0);
                }

                nextState =  true;
            }
            return nextState;
        }

        // if scrollview up to top
        if (!isPulling) {
            // Away from the top the bar collapses; load-more is tried only on a move made at the
            // bottom, so a fling that reaches the bottom waits for the next move.
            if (!isScrollTop()) {
                if (loadType == LoadType.BOTH || loadType == LoadType.TOP)
                    showTopLoadingView(0);

                // if scrollview down to bottom
                if (loadType == LoadType.BOTH || loadType == LoadType.BOTTOM) {
                    if (isScrollBottom())
                        nextState = checkLoadMore(ev);
                }
            }
            else if (loadType == LoadType.BOTH || loadType == LoadType.TOP) {
                isPulling = true;
                initHeight = topLoadingView.getHeight();
                startAtY = ev.getRawY();
            }
        }
        else {
            float currentY = ev.getRawY();
            int pullHeight = Math.round(currentY - startAtY);
            // Same as the list manager: a closed bar opens only after more than 5 px down; heights
            // under 10 snap to 0 and heights over 130 are capped.
            if (initHeight != 0 || pullHeight > 5) {
                int barHeight = Math.max(0, initHeight + pullHeight);
                if (barHeight < 10)
                    barHeight = 0;
                showTopLoadingView(barHeight);
                nextState = true;
            }
        }

        return nextState;
    }

    /**
     * Always returns false, so the move still scrolls. A visible bottom view means a load is under
     * way, so nothing starts; otherwise it shows the spinner and the loading text, then asks the
     * listener.
     */
    private boolean checkLoadMore(MotionEvent ev) {
        boolean nextState = false;

        if (bottomLoadingView.getVisibility() == View.VISIBLE) {
            nextState =  false;
        }
        else {
            bottomLoadingView.findViewById(R.id.pulltoautoload_bottom_progress_bar).setVisibility(View.VISIBLE);
            TextView tips = (TextView) bottomLoadingView.findViewById(R.id.pulltoautoload_bottom_text);
            tips.setText(R.string.on_loading);
            bottomLoadingView.setVisibility(View.VISIBLE);

            processLoadMore();

            nextState =  false;
        }

        return nextState;
    }

    private ViewGroup initBottomLoadingView(LayoutInflater inflater) {
        ViewGroup bottomLoadingView = (ViewGroup) inflater.inflate(R.layout.default_pulltoautoload_bottom_loading, null);
        View spinner = bottomLoadingView.findViewById(R.id.pulltoautoload_bottom_progress_bar);
        // INVISIBLE, not GONE, so the spinner keeps its space in the row.
        spinner.setVisibility(View.INVISIBLE);

        return bottomLoadingView;
    }

    private boolean isScrollBottom() {
        // Bottom when content height <= viewport height + scroll offset, e.g. 2000 <= 800 + 1200;
        // it is also true when the content is shorter than the viewport.
        return scrollView.getChildAt(0).getMeasuredHeight() <= scrollView.getHeight() + scrollView.getScrollY();
    }

    private void showTopLoadingView(int barHeight) {
        int newBarHeight = Math.min(130, barHeight);
        if (topLoadingView.getHeight() != newBarHeight)
            topLoadingView.setHeight(newBarHeight);
    }

    /**
     * Does nothing without a listener.
     */
    private void processLoadMore() {
        if (listener != null) {
            listener.fireGetMoreDataFromServer(new Pull2LoadDataCallback() {
                @Override
                public void finish(Result result) {
                    // On LOAD_NO_DATA the row shows the no-data text for 10 s before hiding. While
                    // it stays visible, checkLoadMore starts no new load. Every other result hides
                    // it at once.
                    if (result == Result.LOAD_NO_DATA) {
                        bottomLoadingView.findViewById(R.id.pulltoautoload_bottom_progress_bar).setVisibility(View.GONE);
                        TextView tips = (TextView) bottomLoadingView.findViewById(R.id.pulltoautoload_bottom_text);
                        tips.setText(R.string.no_data_to_load);
                        // new Handler() binds to the calling thread's Looper, so the delayed hide
                        // runs on that thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bottomLoadingView.setVisibility(View.GONE);
                            }
                        }, 10000);
                    }
                    else {
                        bottomLoadingView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Label passed to the top view on reload; it stays null until this is called.
     */
    public void setDataTypeDescription(LoadDataTypeDescription dataType) {
        this.dataType = dataType;
    }
    /**
     * Ignored while the top view is already loading; any result collapses the bar.
     */
    private void processReLoad() {
        if (!topLoadingView.isLoading()) {
            topLoadingView.showLoading(false, dataType);
            if (listener != null) {
                listener.fireReloadDataFromServer(new Pull2LoadDataCallback() {
                    @Override
                    public void finish(Result result) {
                        topLoadingView.finishLoading();
                        topLoadingView.setHeight(0);
                    }
                });
            }
        }
    }
}
