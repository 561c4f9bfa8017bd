/*
 * Makes a ListView load more entries when the user drags at the top of the list and then releases.
 * A header holding a progress bar sits at position 0, and the view listens to its own touches. The
 * gesture only works while a listener is set and that listener's onLoadComplete returns false. A
 * load runs from the release until the caller calls onLoadMoreComplete. That call hides the bar
 * and scrolls so the row that was first before the load stays in place.
 */
package org.galdarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.galdarix.R;

public class LoadMoreListView extends ListView implements View.OnTouchListener {
	private static final String TAG = "LoadMoreListView";
	private LayoutInflater mInflater;
	private RelativeLayout mHeaderView;
	private ProgressBar mProgressBar;
	private OnLoadMoreListener mOnLoadMoreListener;
	/**
	 * Set when a load is triggered and cleared only by onLoadMoreComplete.
	 */
	private boolean mIsLoadingMore = false;
	/**
	 * Records that a move happened with the top of the list visible since the last release.
	 */
	private boolean mIsPress = false;
	/**
	 * Item count at the moment a load is triggered, used to restore the position.
	 */
	private int viewCount = 0;
	private int mHeaderViewHeight = 0;

	public interface OnLoadMoreListener {
		public void onLoadMore();
		public boolean onLoadComplete();
	}

	public LoadMoreListView(Context context) {
		super(context);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHeaderView = (RelativeLayout) mInflater.inflate(
				R.layout.load_more_header, this, false);
		mProgressBar = (ProgressBar) mHeaderView
				.findViewById(R.id.load_more_progressBar);
		mProgressBar.setVisibility(View.GONE);
		// The header takes position 0, so a first visible position of 0 means the top of the list
		// is showing.
		addHeaderView(mHeaderView);
		super.setOnTouchListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}

	public boolean onTouch(View v, MotionEvent event) {
		boolean ret=false;
		// With no listener, or once the listener reports completion, touches pass through
		// unchanged.
		if (mOnLoadMoreListener!=null&&mOnLoadMoreListener.onLoadComplete()==false) {
			if (mIsLoadingMore) {
				// While a load runs, touches are consumed, so the list cannot be scrolled.
				return true;
			}
			// dragging at the top followed by a release triggers loading
			if (event.getAction() == MotionEvent.ACTION_MOVE
					&& getFirstVisiblePosition() == 0) {
				mIsPress = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (getFirstVisiblePosition() == 0&&mIsPress) {
					viewCount = getCount();
					mProgressBar.setVisibility(View.VISIBLE);
					mIsLoadingMore = true;
					mIsPress = false;
					onLoadMore();
				} else {
					mIsPress = false;
				}
			}
		}
		// Returning false leaves normal scrolling to the ListView.
		return ret;
	}

	public void onLoadMore() {
		if (mOnLoadMoreListener != null) {
			mOnLoadMoreListener.onLoadMore();
		}
	}

	public void onLoadMoreComplete() {
		mHeaderViewHeight = mHeaderView.getHeight();
		// For example, with 21 items before the load (the header plus 20 rows) and 31 after, cnt
		// is 11; that is the old first row when 10 rows are added ahead of it.
		int cnt = getCount() - viewCount + 1;
		// The row is placed one header height below the top.
		setSelectionFromTop(cnt, mHeaderViewHeight);
		Log.e(TAG, getCount() + "," + viewCount + "," + mHeaderViewHeight);
		mIsLoadingMore = false;
		mProgressBar.setVisibility(View.GONE);
	}
	public void scrollToButtom(){
		// Scrolls to the last position in the list.
		setSelection(getCount()-1);
	}
}
