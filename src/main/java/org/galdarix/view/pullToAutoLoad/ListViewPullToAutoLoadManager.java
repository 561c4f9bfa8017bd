/*
 * Adds pull-to-reload and automatic load-more to a ListView. With the container constructor, the
 * ListView must be the container's first child, and a TopLoadingView is inserted above it at
 * height 0. A touch listener grows that view as the user drags down from the top, up to 130. The
 * drag state lives in isPulling, startAtY and initHeight, and a release on a ready view starts
 * processReLoad, which may first get a location from LocationManager before calling the adapter's
 * reload. Load-more comes from a scroll listener that calls the adapter's loadMore once the last
 * item is visible. The adapter must be a SupportPullToLoadAdapter, since it is cast without a
 * check.
 */
package org.galdarix.view.pullToAutoLoad;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.lang.reflect.Field;

import org.galdarix.R;
import org.galdarix.common.location.LocateResultCallback;
import org.galdarix.common.location.LocationManager;
import org.galdarix.common.util.ToastUtil;

public class ListViewPullToAutoLoadManager {
    public final static String TAG = "LIST_VIEW_PULL_TO_LOAD";

    private TopLoadingView topLoadingView;

    private LoadType loadType;

    /**
     * Set when a move starts with the list at its top, and cleared by the next non-move event;
     * startAtY and initHeight are captured at that moment.
     */
    private boolean isPulling = false;
    private float startAtY;
    /**
     * The top view's height when the drag began, so a drag that starts on a partly open bar
     * continues from that height instead of from zero.
     */
    private int initHeight = 0;

    private Activity activity;
    private LinearLayout container;
    private ListView listView;

    /**
     * Here container stays null, so the top progress bar methods return at once; only BOTTOM is
     * accepted, and the fields are assigned before the check throws.
     */
    public ListViewPullToAutoLoadManager(Activity activity, LoadType loadType, ListView listView) {
        this.activity = activity;
        this.loadType = loadType;
        this.listView = listView;
        if (loadType != LoadType.BOTTOM)
            throw new UnsupportedOperationException("only support loading more!");
        initBottomLoadingCtrl();
    }

    /**
     * Calls init at once, so the container must already hold the ListView at index 0.
     */
    public ListViewPullToAutoLoadManager(LoadType loadType, Activity activity, LinearLayout linearLayoutContainer) {
        this.activity = activity;
        this.loadType = loadType;
        this.container = linearLayoutContainer;
        init(activity.getLayoutInflater());
    }

    /**
     * A null loadType leaves everything unwired.
     */
    public void init(LayoutInflater inflater) {
        if (loadType == null)
            return;

        // Child 0 must be read before the TopLoadingView is inserted at index 0, or the cast would
        // hit the loading view instead of the list.
        listView = (ListView) container.getChildAt(0);
        if (loadType == LoadType.BOTH || loadType == LoadType.TOP) {
            topLoadingView = LoadingViewFactory.createTopLoadingView(activity);
            container.addView(topLoadingView, 0);
            topLoadingView.setHeight(0);
        }

        // Returning true from onTouch consumes the event, so the list does not scroll while the
        // bar is being dragged or released.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return checkTouch(event);
            }
        });

        if (loadType == LoadType.BOTH || loadType == LoadType.BOTTOM)
            initBottomLoadingCtrl();
    }

    /**
     * Reads AbsListView's private mOnScrollListener by reflection; when a listener is already set
     * it installs nothing, and if the reflection throws it only logs and installs its own listener
     * anyway.
     */
    private void initBottomLoadingCtrl() {
        try {
            Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            AbsListView.OnScrollListener onScrollListener = (AbsListView.OnScrollListener) field.get(listView);
            if (onScrollListener != null) {
                // DO NOT inject default OnScrollListener
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "initBottomLoadingCtrl error", e);
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Parsed as a || (b && c): it skips when at most two rows are laid out, or when
                // position 0 is visible with its top not above the list's top, so a short list or
                // one resting at the top never triggers load-more.
                if (view.getChildCount() <= 2 || view.getFirstVisiblePosition() <= 0
                        && view.getChildAt(0).getTop() >= 0)
                    return;

                final SupportPullToLoadAdapter listViewAdapter = (SupportPullToLoadAdapter) listView.getAdapter();
                // True when the last item is on screen, e.g. first 10 + visible 5 == total 15;
                // otherwise the bottom row is put back to normal.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!listViewAdapter.isLoadingMore())
                        processLoadMore();

                }
                else {
                    listViewAdapter.setBottomLoadingViewToNormalStatus();
                }
            }
        });

    }

    /**
     * Reuses a ProgressBar already at index 0, or inflates one and inserts it at index 0, ahead of
     * the other children; does nothing without a container.
     */
    public void showTopLoadingProgressBar() {
        if (container == null)
            return;

        View topView = null;
        if (container.getChildCount() > 0) {
            View topChild = container.getChildAt(0);
            if (topChild instanceof ProgressBar)
                topView = (ProgressBar) topChild;
        }

        if (topView == null) {
            topView = (ProgressBar) activity.getLayoutInflater().inflate(R.layout.default_loading_progress_bar, null);
            container.addView(topView, 0);
        }

        topView.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the first child only when it is a ProgressBar, so a bar at index 0 that is not one
     * is left alone.
     */
    public void hideTopLoadingProgressBar() {
        if (container == null)
            return;

        if (container.getChildCount() > 0) {
            View topChild = container.getChildAt(0);
            if (topChild instanceof ProgressBar) {
                topChild.setVisibility(View.GONE);
                container.removeViewAt(0);
            }
        }
    }

    /**
     * Opens the top view to its full 130 height and starts a reload without any drag.
     */
    public void fireReload4NotPull() {
        showTopLoadingView(130);
        processReLoad();
    }

    /**
     * True when the list has no rows or row 0 sits exactly at the top; this is stricter than the
     * onScroll check, which accepts any top >= 0.
     */
    private boolean isScrollTop() {
        return listView.getChildCount() == 0
                || listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0;
    }

    /**
     * Every non-move event, including ACTION_DOWN, ends an active drag and is consumed. Move
     * events either start a drag or resize the bar.
     */
    private boolean checkTouch(MotionEvent ev) {
        boolean nextState = false;

        if (ev.getAction() != MotionEvent.ACTION_MOVE) {
            if (isPulling) {
                processEndPullEvent();
                nextState =  true;
            }
            return nextState;
        }

        // if list view up to top
        if (!isPulling) {
            nextState = processNotPullingState(ev);

        }
        else {
            nextState = processPullingEvent(ev);
        }
        return nextState;
    }

    /**
     * A ready view triggers a reload and one that is not loading collapses. A loading view
     * collapses only when it is under 10 px tall; otherwise it keeps its height.
     */
    private void processEndPullEvent() {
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
    }

    /**
     * pullHeight is the finger travel since the drag began. A closed bar needs more than 5 px down
     * to open, which ignores jitter. Example: initHeight 0, startAtY 400, raw Y 460 gives 60;
     * initHeight 80 and a pull of -75 gives 5, which snaps to 0.
     */
    private boolean processPullingEvent(MotionEvent ev) {
        boolean isGetProcessed = false;

        float currentY = ev.getRawY();
        int pullHeight = Math.round(currentY - startAtY);
        if (initHeight != 0 || pullHeight > 5) {
            int barHeight = Math.max(0, initHeight + pullHeight);
            if (barHeight < 10)
                barHeight = 0;
            showTopLoadingView(barHeight);
            isGetProcessed = true;
        }

        return isGetProcessed;
    }

    /**
     * Always returns false, so the move still scrolls the list. At the top it arms a drag, and
     * elsewhere it collapses the bar, e.g. after the user scrolls away.
     */
    private boolean processNotPullingState(MotionEvent ev) {
        boolean nextState = false;

        if (isScrollTop()) {
            if (loadType == LoadType.BOTH || loadType == LoadType.TOP) {
                isPulling = true;
                initHeight = topLoadingView.getHeight();
                startAtY = ev.getRawY();
            }
        }
        else {
            if (loadType == LoadType.BOTH || loadType == LoadType.TOP)
                showTopLoadingView(0);
        }

        return nextState;
    }

    private void showTopLoadingView(int barHeight) {
        // Caps the height at 130 and calls setHeight only when the height changes.
        int newBarHeight = Math.min(130, barHeight);
        if (topLoadingView.getHeight() != newBarHeight)
            topLoadingView.setHeight(newBarHeight);
    }

    /**
     * loadMore runs only when the adapter's switch to loading status returns true. In finish,
     * LOAD_NO_DATA sets the no-data status and any other result, ERROR included, sets normal.
     */
    public void processLoadMore() {
        final SupportPullToLoadAdapter listViewAdapter = (SupportPullToLoadAdapter) listView.getAdapter();
        if (listViewAdapter.setBottomLoadingViewToLoadingStatus()) {
            listViewAdapter.loadMore(listView, new Pull2LoadDataCallback() {
                @Override
                public void finish(Result result) {
                    if (result == Result.LOAD_NO_DATA)
                        listViewAdapter.setBottomLoadingViewToNoDataStatus();
                    else
                        listViewAdapter.setBottomLoadingViewToNormalStatus();
                }
            });
        }

    }

    /**
     * Ignored while the top view is already loading, and does nothing without an adapter. When the
     * adapter asks to locate first, reload waits for the location result.
     */
    private void processReLoad() {
        if (topLoadingView.isLoading())
            return;
        final SupportPullToLoadAdapter listViewAdapter = (SupportPullToLoadAdapter) listView.getAdapter();

        if (listViewAdapter != null) {
            if (listViewAdapter.locateBeforeReload()) {
                topLoadingView.showLoading(true, listViewAdapter.getDataTypeDescription());
                LocationManager manager = LocationManager.getInstnace(activity.getApplication());
                manager.start(new LocateResultCallback() {
                    @Override
                    public void onReceiveLocation(Result result, double longitude, double latitude) {
                        // SUCCESS continues with the reload, and ERROR collapses the bar and shows
                        // a toast; any other result is not handled here.
                        switch (result) {
                            case SUCCESS:
                                processReloadAfterLocate(listViewAdapter);
                                break;
                            case ERROR:
                                topLoadingView.finishLoading();
                                topLoadingView.setHeight(0);
                                onLocateError();
                                break;
                        }
                    }
                });
                // Returns so the reload runs only from the location callback, never both now and
                // after locating.
                return;
            }

            processReloadAfterLocate(listViewAdapter);
        }

    }

    private void onLocateError() {
        ToastUtil.showToast(activity, activity.getString(R.string.locate_error_load_error));
    }

    /**
     * Shows loading with false, then collapses the bar for any result; in BOTH mode it also sets
     * the bottom row to its empty status.
     */
    private void processReloadAfterLocate(final SupportPullToLoadAdapter listViewAdapter) {
        topLoadingView.showLoading(false, listViewAdapter.getDataTypeDescription());
        listViewAdapter.reload(new Pull2LoadDataCallback() {
            @Override
            public void finish(Result result) {
                topLoadingView.finishLoading();
                topLoadingView.setHeight(0);

                if (loadType == LoadType.BOTH)
                    listViewAdapter.setBottomLoadingViewToEmptyStatus();
            }
        });
    }
}
