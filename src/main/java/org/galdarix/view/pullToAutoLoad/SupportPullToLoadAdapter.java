/*
 * Base list adapter that runs pull-to-refresh reloads and load-more requests through the server
 * calls a subclass supplies. Each kind of request has its own busy flag, so a repeat request while
 * one is pending is refused, but a reload and a load-more can run at the same time. Results go to
 * updateContent and then to notifyDataSetChanged. Subclasses can pass raw results through
 * defaultProcessLoadResult, which advances page. The footer view is created lazily, and its state
 * (empty, normal, loading, no data) lives in the BottomLoadingViewHolder stored as its tag.
 */
package org.galdarix.view.pullToAutoLoad;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.galdarix.R;
import org.galdarix.common.util.LoadDataTypeDescription;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;

/**
 * 一个封装了复杂加载方案的Adapter. <br/>
 * 包括了底部加载菊花，自动化在新数据加载后刷新UI的问题，了下拉刷新/上滑加载更多的功能.
 * 
 */
public abstract class SupportPullToLoadAdapter extends BaseAdapter {

	/**
	 * 一个正在重新加载数据的标志，用于防止在加载数据时启动其他的加载线程.
	 */
	private boolean isReloading = false;

	/**
	 * 用于标记是否正在加载更多数据.<br/>
	 * 在标记期间，不重复加载更多数据
	 */
	private boolean isLoadingMore = false;

	/**
	 * 用于存储更多数据时使用的分页参数，通过设置此参数，可以重复使用此方法获取连续分页的数据.
	 */
	protected int page = 1;

	// 用于保存正常模式下加载更多按钮里面的文本，通过在查询修改它的值，判断是否在加载更多数据状态和是否有数据可以加载.
	private CharSequence normalText = null;

	/**
	 * Every status setter casts this view's tag to BottomLoadingViewHolder, so a view passed to
	 * setBottomLoadingView must carry such a tag.
	 */
	private View bottomLoadingView;

	private Activity activity;

	public SupportPullToLoadAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 创建一个底部的正在加载数据View
	 * 
	 * @param inflater
	 * @return
	 */
	private ViewGroup createBottomLoadingView(LayoutInflater inflater) {
		// Stays null when no inflater is given, and then nothing is inflated.
		ViewGroup moreLayout = null;
		if (inflater != null) {
			moreLayout = (ViewGroup) inflater.inflate(
					R.layout.default_pulltoautoload_bottom_loading, null);

			BottomLoadingViewHolder holder = new BottomLoadingViewHolder();
			holder.progressBar = (ProgressBar) moreLayout
					.findViewById(R.id.pulltoautoload_bottom_progress_bar);
			// The progress bar starts hidden, matching the empty status.
			holder.progressBar.setVisibility(View.GONE);
			holder.textView = (TextView) moreLayout
					.findViewById(R.id.pulltoautoload_bottom_text);
			// 通过设为两个空格符，确保不会因为textView中无显示文本出现布局的跳变
			holder.textView.setText("  ");
			// Keeping the holder as the tag lets the status setters reach the child views without
			// another findViewById.
			moreLayout.setTag(holder);
		}
		return moreLayout;
	}

	/**
	 * 刷新数据，并调用updateContent进行 数据展示更新，需要重载实现reloadDataFromServer()方法以加载服务器数据
	 * 
	 * @param callback
	 */
	public final void reload(final Pull2LoadDataCallback callback) {
		// A reload requested while one is pending reports ERROR at once and starts no request;
		// only the pending callback clears the flag.
		if (isReloading) {
			if (callback != null) {
				callback.finish(Pull2LoadDataCallback.Result.ERROR);
			}
			return;
		} else {
			isReloading = true;
		}
		reloadDataFromServer(new ListLoadCallback() {

			@Override
			public void execute(CallbackResult callbackResult, List<?> data) {
				// The flag is cleared before the result is handled, so the callback passed in can
				// start a new reload.
				isReloading = false;
				if (callbackResult == CallbackResult.SUCCESS) {
					// The false argument makes this a replacement rather than an append; the list
					// is notified after the caller's callback.
					updateContent(data, false);
					if (callback != null) {
						callback.finish(Pull2LoadDataCallback.Result.LOAD_SUCCESS);
					}
					SupportPullToLoadAdapter.this.notifyDataSetChanged();
				} else {
					// On failure the content is left as it was and the list is not notified.
					if (callback != null) {
						callback.finish(Pull2LoadDataCallback.Result.ERROR);
					}
				}
			}
		});
	}
	/**
	 * reload时是否保留定位到上次加载的位置(暂不处理)
	 * 
	 * @return
	 */
	protected boolean locateBeforeReload() {
		return false; 
	}

	/**
	 * 加载更多的数据，需要重载方法getMoreDataFromServer()实现对服务器加载数据的动作，
	 * 然后自动更新内容.
	 * 
	 * @param listView
	 * @param callback
	 */
	public final void loadMore(final ListView listView,
			final Pull2LoadDataCallback callback) {
		// This guard works like the one in reload but uses its own flag, so it does not block a
		// reload.
		if (isLoadingMore) {
			if (callback != null) {
				callback.finish(Pull2LoadDataCallback.Result.ERROR);
			}
			return;
		} else {
			isLoadingMore = true;
		}
		getMoreDataFromServer(new ListLoadCallback() {

			@Override
			public void execute(CallbackResult callbackResult, List<?> data) {
				isLoadingMore = false;

				// An error, a null list and an empty list all report LOAD_NO_DATA, so the caller
				// cannot tell a failure from the end of the data.
				if (callbackResult == CallbackResult.ERROR || data == null
						|| data.isEmpty()) {
					if (callback != null) {
						callback.finish(Pull2LoadDataCallback.Result.LOAD_NO_DATA);
					}
				} else {
					if (callback != null) {
						callback.finish(Pull2LoadDataCallback.Result.LOAD_SUCCESS);
					}
					// New rows are appended, and only after the callback has been told
					// LOAD_SUCCESS.
					updateContent(data, true);
				}
				// The list is notified on both branches, including when there was no data.
				SupportPullToLoadAdapter.this.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 默认的执行过程
	 * 
	 * @param callback
	 * @param firstPage
	 * @param callbackResult
	 * @param obj
	 */
	protected void defaultProcessLoadResult(ListLoadCallback callback,
			boolean firstPage, CallbackResult callbackResult,
			Object... obj) {
		// On error the callback gets null data, and a toast is shown through the activity given to
		// the constructor.
		if (callbackResult == CallbackResult.ERROR) {
			if (callback != null) {
				callback.execute(callbackResult, null);
			}
			// 暂时不对callback进行ui更新，这由loadMore更新UI
			ToastUtil.showToast(activity,
					activity.getString(R.string.error_load_data));
		} else {
			if (obj == null || obj.length == 0) {
				// A missing payload becomes an empty list, which loadMore reports as LOAD_NO_DATA.
				callback.execute(callbackResult, Collections.emptyList());
			} else {
				// The first vararg must be a List, or this cast throws.
				List<?> listData = (List<?>) obj[0];
				// The page moves on only for a non-empty list. A first page with items sets 2, the
				// next non-empty load sets 3, and an empty result leaves the page unchanged.
				if (listData != null && listData.size() > 0) {
					// 第一页加载成功后下一页为2，否则页码加1
					if (firstPage) {
						page = 2;
					} else {
						page++;
					}
				}
				callback.execute(callbackResult, listData);
			}

		}
	}

	/**
	 * 获取底部加载View，不存在时创建
	 * 
	 * @return
	 */
	public View getBottomLoadingView() {
		if (bottomLoadingView == null) {
			bottomLoadingView = createBottomLoadingView(activity
					.getLayoutInflater());
		}
		return bottomLoadingView;
	}

	public void setBottomLoadingView(View v) {
		bottomLoadingView = v;
	}

	public boolean isLoadingMore() {
		return isLoadingMore;
	}

	/**
	 * 把底部加载更多设为空状态
	 */
	public void setBottomLoadingViewToEmptyStatus() {
		BottomLoadingViewHolder holder = (BottomLoadingViewHolder) getBottomLoadingView()
				.getTag();
		holder.progressBar.setVisibility(View.GONE);
		holder.textView.setText("  ");
		// Clearing isEnd lets setBottomLoadingViewToLoadingStatus succeed again after a no-data
		// state.
		holder.isEnd = false;
		holder.isLoading = false;
	}

	/**
	 * 把底部加载更多设为普通状态
	 */
	public void setBottomLoadingViewToNormalStatus() {
		BottomLoadingViewHolder holder = (BottomLoadingViewHolder) getBottomLoadingView()
				.getTag();
		// The text is compared by reference with the text this method last set, so an unchanged
		// footer is not rewritten. A footer at the end keeps its no-data text.
		if (!holder.isEnd && holder.textView.getText() != normalText) {
			holder.progressBar.setVisibility(View.GONE);
			holder.textView.setText(R.string.pull_up_to_load);
			normalText = holder.textView.getText();
			holder.isLoading = false;
		}
	}

	/**
	 * 把底部加载更多设为正在加载状态
	 */
	public boolean setBottomLoadingViewToLoadingStatus() {
		boolean ready = false;
		BottomLoadingViewHolder holder = (BottomLoadingViewHolder) getBottomLoadingView()
				.getTag();
		// Returns true only on the change into loading; a second call, or any call after no data,
		// returns false, so the caller can start a load only when this returns true.
		if (!holder.isLoading && !holder.isEnd) {
			holder.isLoading = true;
			ready = true;
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.textView.setText(R.string.on_loading);
		}
		return ready;
	}

	/**
	 * 把底部加载更多设为无数据状态
	 */
	public void setBottomLoadingViewToNoDataStatus() {
		BottomLoadingViewHolder holder = (BottomLoadingViewHolder) getBottomLoadingView()
				.getTag();
		// isEnd stays set until setBottomLoadingViewToEmptyStatus clears it.
		holder.isEnd = true;
		holder.progressBar.setVisibility(View.GONE);
		holder.textView.setText(R.string.no_data_to_load);
	}

	/**
	 * 获取数据类型的描述，暂没用
	 * 
	 * @return 数据类型的描述
	 */
	protected LoadDataTypeDescription getDataTypeDescription() {
		return null;
	}

	/**
	 * 从服务器更新数据，新数据需要存入到对应的界面数据中
	 * 
	 * @param callback
	 */
	public abstract void reloadDataFromServer(ListLoadCallback callback);

	/**
	 * 获取更多数据，且更多数据需要自行合并到对应的界面数据部分中
	 * 
	 * @param callback
	 */
	public abstract void getMoreDataFromServer(ListLoadCallback callback);

	/**
	 * 更多数据加载完
	 * @param data
	 * @param addToEnd
	 */
	public abstract void updateContent(List<?> data, boolean addToEnd); 

}
