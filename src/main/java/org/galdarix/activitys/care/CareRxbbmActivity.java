/*
 * Shows a list of help posts for one topic, topped by a header row with the school text the server
 * returns. MyListAdapter wraps HelpListAdapter and adds the header, an empty placeholder and a
 * bottom loading row, so data rows sit one position lower. ListViewPullToAutoLoadManager triggers
 * reloads and page loads, and every response goes through processLoadResult. On the first page
 * that method sets school and allowPublish, which shows or hides the add button, and it advances
 * nextPage only when rows come back. The add button opens PublishHelpActivity bound to the
 * RXBBM_COLLEGE topic.
 */
package org.galdarix.activitys.care;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.galdarix.R;
import org.galdarix.activitys.BaseListViewActivity;
import org.galdarix.activitys.PublishHelpActivity;
import org.galdarix.activitys.square.HelpListAdapter;
import org.galdarix.common.Constants;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.RxbbmDataService;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class CareRxbbmActivity extends BaseListViewActivity {
	private ListViewPullToAutoLoadManager autoLoadManager;
	private MyListAdapter listAdapter;

	/**
	 * Holds the real post rows. MyListAdapter's constructor initializes it, which works because
	 * field initializers run before initView creates that adapter.
	 */
	private HelpListAdapter subAdapter = new HelpListAdapter();

	// service
	private RxbbmDataService dataService = new RxbbmDataService();

	/**
	 * Filled only from first-page responses; the header row reads school each time it is drawn.
	 */
	private String school;
	private boolean allowPublish = false;

	@Override
	public void initView() {
		super.initView();
		listAdapter = new MyListAdapter();
		listView.setAdapter(listAdapter);

		autoLoadManager = new ListViewPullToAutoLoadManager(LoadType.BOTH, this, listViewContainer);
		// The add button is shown before any data arrives and may be hidden once the first page
		// reports allowPublish as false.
		showTitleBarAddBtn();
		// reload
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				listAdapter.fireReload4Init();
			}
		});
	}

	@Override
	protected void onTitleBarAddBtnClicked(View view) {
		Intent intent = new Intent(this, PublishHelpActivity.class);
		// 绑定帖子的topic
		intent.putExtra("publish.help.bind.topic", Constants.HelpInnerTopic.RXBBM_COLLEGE);
		startActivity(intent);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.care_rxbbm);
	}

	private class MyListAdapter extends SupportPullToLoadAdapter {
		/**
		 * Set to 2 after a non-empty first page and raised by one after each non-empty later page.
		 */
		private int nextPage = 1;
		private CareRxbbmActivity context;
		private long lastLocateAt;

		MyListAdapter() {
			super(CareRxbbmActivity.this);
			this.context = CareRxbbmActivity.this;
			subAdapter.init4Rxbbm(this, context);
		}

		@Override
		public int getCount() {
			// With no posts, there are two rows: header and placeholder. Otherwise there are
			// header, posts and footer; for example, 5 posts give 7 rows.
			int dataCount = subAdapter.getCount();
			if (dataCount == 0) {
				return 2;
			} else {
				return 1 + dataCount + 1;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		/**
		 * 0 标题 1 占位空显示 2 正常 3 底部加载
		 */
		@Override
		public int getItemViewType(int position) {
			// With 5 posts, position 0 is type 0, positions 1 to 5 are type 2 and position 6 is
			// type 3. With no posts, every position after 0 is type 1.
			if (position == 0) {
				return 0;
			} else if (subAdapter.getCount() == 0) {
				return 1;
			} else if (position == getCount() - 1) {// 底部加载
				return 3;
			} else {
				return 2;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (position == 0) {
				// 第一个
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.list_item_care_rxbbm_title, null);
				}
				setSchoolInfo((TextView) convertView.findViewById(R.id.rxbbmSchool));
				return convertView;
			} else if (subAdapter.getCount() == 0) {
				// 占位
				if (convertView == null) {
					convertView = WidgetUtil.getStub4Empty(getLayoutInflater(), getString(R.string.care_rxbbm_empty));
				}
				return convertView;
			} else if (position == getCount() - 1) {// 底部加载
				return super.getBottomLoadingView();
			} else {
				// Subtracts one to skip the header row when mapping to the inner adapter.
				return subAdapter.getView(position - 1, convertView, parent);
			}
		}

		@Override
		protected boolean locateBeforeReload() {
			return defaultNeedReLocateCheck();
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			subAdapter.updateContent(result, isAppend);
		}

		public void fireReload4Init() {
			autoLoadManager.fireReload4NotPull();
		}

		/**
		 * 处理返回结果
		 * 
		 * @param callback
		 * @param result
		 * @param obj
		 */
		@SuppressWarnings("unchecked")
		private void processLoadResult(ListLoadCallback callback, boolean firstPage, CallbackResult result, Object... obj) {
			// On error, the callback gets null and a toast appears. Otherwise obj[0] is a map with
			// "school", "allowPublish" and "list". An empty or missing list leaves nextPage
			// unchanged, so the next load asks for the same page again.
			if (result == CallbackResult.ERROR) {
				if (callback != null) {
					callback.execute(result, null);
				}
				ToastUtil.showToast(context, getString(R.string.error_load_data));
			} else {
				Map<String, Object> resultMap = (Map<String, Object>) obj[0];
				if (firstPage) {
					// 只有第一页才初始化学校信息
					school = (String) resultMap.get("school");
					// Cast and unboxed directly, so the response must carry this key whenever
					// firstPage is true.
					allowPublish = (Boolean) resultMap.get("allowPublish");
					if (allowPublish) {
						showTitleBarAddBtn();
					} else {
						hideTitleBarAddBtn();
					}
				}

				List<?> listData = (List<?>) resultMap.get("list");
				if (listData != null && listData.size() > 0) {
					if (firstPage) {
						nextPage = 2;
					} else {
						nextPage++;
					}
				}
				if (callback != null) {
					callback.execute(result, listData);
				}
			}
		}

		@Override
		public void getMoreDataFromServer(final ListLoadCallback callback) {
			// Asks for the page in nextPage, whereas reload passes no page and is treated as the
			// first page.
			dataService.loadMore(CareRxbbmActivity.this, nextPage, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					processLoadResult(callback, false, result, obj);
				}
			});
		}

		@Override
		public void reloadDataFromServer(final ListLoadCallback callback) {
			// 查询
			dataService.reload(context, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					processLoadResult(callback, true, result, obj);
				}
			});
		}
	};

	/**
	 * 设置学校信息
	 * 
	 * @param schoolView
	 */
	private void setSchoolInfo(TextView schoolView) {
		schoolView.setText(school);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// After a reply, the inner adapter updates the post with that id (defaulting to -1 when
		// the extra is absent). The outer adapter is then notified, because it is the one attached
		// to the ListView.
		if (requestCode == Constants.RequestCode.SQUARE_HELP_REPLY.value && resultCode == RESULT_OK) {
			// 回复了一条帮帮忙
			long helpId = data.getLongExtra("replyLObjectId", -1);
			subAdapter.onReplySuccess(helpId);
			listAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void doOnClick(View view) {
		Intent intent;
		// The titleBarAddBtn case opens the same publish screen, with the same topic, as
		// onTitleBarAddBtnClicked.
		switch (view.getId()) {

		case R.id.titleBarAddBtn:
			intent = new Intent(this, PublishHelpActivity.class);
			// 绑定帖子的topic
			intent.putExtra("publish.help.bind.topic", Constants.HelpInnerTopic.RXBBM_COLLEGE);
			startActivity(intent);
			break;
		}
	}
}
