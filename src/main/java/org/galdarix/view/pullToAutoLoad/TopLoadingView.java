/*
 * Header view for pull to refresh whose height the caller drives through setHeight, which
 * onMeasure then forces exactly. When a size change crosses PREPARE_HEIGHT, the arrow icon and
 * prompt switch between pull and release; while loading these changes are ignored. showLoading
 * shows the progress bar and the last refresh time. finishLoading records the time in memory, and
 * also in shared preferences through the application when a data type was given, so setApplication
 * must come first in that case. Child views are looked up by id.
 */
package org.galdarix.view.pullToAutoLoad;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

import org.galdarix.R;
import org.galdarix.common.util.LoadDataTypeDescription;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.WidgetUtil;

public class TopLoadingView extends LinearLayout {

	// 在应用内部使用的调试标记的Tag
	public static final String TAG = "TOP_LOADING_VIEW";

	// currentHeight界限之一，小于该高度时显示为prepare状态，大于则显示为ready状态
	public final static int PREPARE_HEIGHT = 100;

	// currentHeight界限之二，大于该高度时不允许拖动
	public final static int MAX_HEIGHT = 130;

	// 刷新图标
	private ImageView iconView;

	// 加载进度条
	private ProgressBar progressBar;

	// view的实时高度
	private int height;

	private boolean isLoading = false;

	/**
	 * Prompt strings are read from resources on first use and cached.
	 */
	private String prepare;
	private String ready;
	private String loading;
	private String locating;

	private LoadDataTypeDescription currentLoadingDataType;

	/**
	 * Used when no stored time exists for the data type.
	 */
	private Date lastRefreshAt = null;
	
	private Application application;

	public TopLoadingView(Context context) {
		super(context);
	}

	public TopLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TopLoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setHeight(int height) {
		this.height = height;
		// requestLayout makes onMeasure run again with the new height, and invalidate redraws it.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's width spec passes through, and the height is always exactly the stored
		// value.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY));
	}

	/**
	 * 改变显示文本
	 * 
	 * @param text
	 */
	public void setText(String text) {
		// Passing an empty time clears the tip line.
		setText(text, "");
	}

	/**
	 * 改变显示文本
	 * 
	 * @param text
	 */
	public void setText(String text, String time) {
		if (text == null) {
			text = "";
		}
		if (time == null) {
			time = "";
		}
		((TextView) findViewById(R.id.pulltoautoload_text)).setText(text);
		((TextView) findViewById(R.id.pulltoautoload_tip)).setText(time);
	}

	private ImageView getIconView() {
		if (iconView == null) {
			iconView = (ImageView) findViewById(R.id.pulltoautoload_icon);
		}
		return iconView;
	}

	private ProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = (ProgressBar) findViewById(R.id.pulltoautoload_progress_bar);
		}
		return progressBar;
	}

	/**
	 * 改变显示图标
	 * 
	 * @param res
	 */
	public void setIcon(int res) {
		getProgressBar().setVisibility(View.GONE);
		getIconView().setImageResource(res);
		getIconView().setVisibility(View.VISIBLE);
	}

	public void showProgress() {
		getIconView().setVisibility(View.GONE);
		getProgressBar().setVisibility(View.VISIBLE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// An unchanged height or an active load skips the icon and text update, so the loading
		// text is not overwritten while dragging.
		if (h == oldh || isLoading) {
			super.onSizeChanged(w, h, oldw, oldh);
			return;
		}
		// Only a crossing updates the display. For example, 80 to 120 shows the up arrow and the
		// release prompt, 120 to 90 brings back the pull prompt, and 90 to 95 changes nothing.
		if (h <= PREPARE_HEIGHT) {
			if (oldh > PREPARE_HEIGHT) {
				if (prepare == null) {
					prepare = getContext().getString(R.string.pull_to_refresh);
				}
				setIcon(R.drawable.arrown_down);
				setText(prepare);
			}
		} else if (oldh <= PREPARE_HEIGHT) {
			setIcon(R.drawable.arrown_up);
			if (ready == null) {
				ready = getContext()
						.getString(R.string.release_to_refresh);
			}
			setText(ready);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * 检查以显示菊花
	 * 
	 * @return
	 */
	public boolean isReadyToLoading() {
		// 高度超过prepare界限且不在加载中
		return this.getHeight() > PREPARE_HEIGHT && !isLoading;
	}

	public boolean isLoading() {
		return this.isLoading;
	}

	/**
	 * 显示Loading
	 * @param isClickToRefreshLocation 是否是点击定位
	 */
	public void showLoading(boolean isClickToRefreshLocation, LoadDataTypeDescription dataType) {
		currentLoadingDataType = dataType;
		// The progress bar is shown only on the first call; later calls only update the text and
		// the data type.
		boolean alreadyLoading = isLoading;
		isLoading = true;

		if (loading == null) {
			loading = getContext().getString(R.string.on_loading);
		}
		if(locating == null){
			locating = getContext().getString(R.string.on_locating);
		}
		setText(isClickToRefreshLocation ? locating : loading, getLastRefreshAt(dataType));
		if (!alreadyLoading) {
			showProgress();
		}

	}

	/**
	 * 以人性化的方式获得上次刷新时间，如2小时前
	 * @param dataType
	 * @return
	 */	
	private String getLastRefreshAt(LoadDataTypeDescription dataType) { 
		String lastRefreshTime = "";
		Date lastRefreshAtThis = lastRefreshAt;
		// A time stored for this data type takes precedence over the in-memory lastRefreshAt.
		if(dataType != null){
			 Long lastSetDate = SharePreferenceUtil.getInstance(application).getSquareLoadTime(dataType);
			 if(lastSetDate != null){
				 lastRefreshAtThis = new Date(lastSetDate);
			 }			 
		}

		if (lastRefreshAtThis == null) {
			lastRefreshTime = "";
		} else {
			String refreshStart =  getContext().getString(R.string.refresh_at);
			// The "?" in the refresh_at string is replaced with the relative time from WidgetUtil.
			lastRefreshTime = refreshStart.replace("?", WidgetUtil.getTimeBefore(getContext(), lastRefreshAtThis));
		}

		return lastRefreshTime;
	}

	/**
	 * 完成Loading
	 */
	public void finishLoading() {
		// Clearing the flag re-enables threshold updates in onSizeChanged; the icon and text are
		// not reset here.
		isLoading = false;
		// 保存最近刷新时间
		lastRefreshAt = new Date();
		// The time is saved only when the last showLoading call was given a data type.
		if(currentLoadingDataType != null){
			SharePreferenceUtil.getInstance(application).setSquareLoadTime(currentLoadingDataType, lastRefreshAt.getTime());
		}
	}

	public void setApplication(Application application) {
		this.application = application;
	}

}
