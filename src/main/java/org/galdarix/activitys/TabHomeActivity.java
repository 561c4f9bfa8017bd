/*
 * Runs the home tab screen: one ListView whose adapter is swapped among three per-tab adapters,
 * each of which shows the care-list view at row 0, the tab-selector strip at row 1, then the tab's
 * items from squareMgr and a trailing loading row. A floating copy of the tab strip sits below the
 * title bar and is shown once the inline strip scrolls off, and the radio buttons in both strips
 * are kept checked in step. Data comes from HomeDataService through autoLoadManager's reload and
 * load-more calls, with each adapter keeping its own page counter. The selected tab is saved with
 * setSquareTab and restored on start.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.galdarix.R;
import org.galdarix.activitys.borrow.AddShareResourceActivity;
import org.galdarix.activitys.square.EventListAdapter;
import org.galdarix.activitys.square.HelpListAdapter;
import org.galdarix.activitys.square.SquareItemListAdapter;
import org.galdarix.activitys.square.SquareListAdapterMgr;
import org.galdarix.common.Constants.RequestCode;
import org.galdarix.common.util.LoadDataTypeDescription;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.UmengUpdateUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.HomeDataService;
import org.galdarix.service.HomeDataService.LIST_DATA_TYPE;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.MenuWindow;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class TabHomeActivity extends AbstractTabActivity implements OnClickListener {
	public static final String TAG = "HOME";
	/**
	 * These indices select entries in adapters and tabInitFlag (both length 3) and are the values
	 * saved and read back through getSquareTab/setSquareTab.
	 */
	public static final int TAB_GYHD = 0;
	public static final int TAB_SYHD = 1;
	public static final int TAB_SHARE = 2;

	private HomeCareListFragmentMgr careListMgr;
	private View fragmentTabCtlContainer;
	private View squareTabFloatCtlView;
	private View careListContainer;
	private SquareListAdapterMgr squareMgr;
	private ListViewPullToAutoLoadManager autoLoadManager;
	private ListView mainListView;
	private MyListViewAdapter[] adapters;
	private HomeDataService homdDataService = new HomeDataService();
	private MenuWindow topAddMenuWindow;
	@Override
	protected int getContentView() {
		return R.layout.tab_home;
	}

	/**
	 * Starts at -1 so the first switchToTab call, for any tab, is never skipped as a repeat.
	 */
	private int lastViewTabIndex = -1;
	/**
	 * Marks tabs whose data has already been loaded once, so the first visit to each tab triggers
	 * a reload and later visits reuse the loaded list.
	 */
	private boolean[] tabInitFlag;
	public TabHomeActivity() {
		adapters = new MyListViewAdapter[3];
		tabInitFlag = new boolean[3];
	}
	@Override
	public void initView() {
		UmengUpdateUtil.umengUpdateAgent(mContext);

		LayoutInflater inflater = this.getLayoutInflater();

		squareTabFloatCtlView = findViewById(R.id.homeSquareTabFloatCtl);

		// init care list
		careListContainer = inflater.inflate(R.layout.fragment_home_care, null);
		careListMgr = new HomeCareListFragmentMgr(this, careListContainer);
		careListMgr.init(inflater);

		// init square
		fragmentTabCtlContainer = inflater.inflate(R.layout.fragment_home_square, null);

		// The inline strip's height is only known after layout, so the floating strip is sized
		// here once; the init flag stops repeat work if removing the listener fails, since that
		// exception is swallowed.
		ViewTreeObserver vo = fragmentTabCtlContainer.getViewTreeObserver();
		vo.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			boolean init = false;
			@Override
			public void onGlobalLayout() {
				if (init)
					return;
				init = true;
				try {
					fragmentTabCtlContainer.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
				} catch (Exception e) {
				}
				// E.g. a 100 px inline strip on a screen where 5 dp is 10 px gives a floating
				// strip 110 px tall, placed below the title bar.
				int height = fragmentTabCtlContainer.getHeight();
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						height + WidgetUtil.dp2Px(TabHomeActivity.this, 5.0f));
				p.addRule(RelativeLayout.BELOW, R.id.home_titlebar_container);
				squareTabFloatCtlView.setLayoutParams(p);
			}
		});

		squareMgr = new SquareListAdapterMgr(this);
		adapters[0] = new MyListViewAdapter(TAB_GYHD, LIST_DATA_TYPE.GYHD);
		adapters[1] = new MyListViewAdapter(TAB_SYHD, LIST_DATA_TYPE.SYHD);
		adapters[2] = new MyListViewAdapter(TAB_SHARE, LIST_DATA_TYPE.SHARE);

		initActions();

		mainListView = (ListView) findViewById(R.id.homeListView);
		// transparent selector
		mainListView.setSelector(new ColorDrawable(0));

		mainListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (totalItemCount == 0) {
					return;
				}

				// Row 0 is the care list and row 1 the inline tab strip: with row 0 first the
				// strip is still on screen, past row 1 it is gone, and with row 1 first the
				// floating copy shows only once its top has scrolled above the list edge.
				if (firstVisibleItem == 0) {
					squareTabFloatCtlView.setVisibility(View.INVISIBLE);
				} else if (firstVisibleItem > 1) {
					squareTabFloatCtlView.setVisibility(View.VISIBLE);
				} else {
					if (view.getChildAt(0).getTop() < 0) {
						squareTabFloatCtlView.setVisibility(View.VISIBLE);
					} else {
						squareTabFloatCtlView.setVisibility(View.INVISIBLE);
					}
				}

				// Auto-load runs only for the tab adapters, only when more than the two header
				// rows are laid out, and not while the list rests at its very top.
				if (mainListView.getAdapter() == null) {
					return;
				}
				if (!(mainListView.getAdapter() instanceof MyListViewAdapter)) {
					return;
				}
				if (view.getChildCount() <= 2) {
					return;
				}
				if (view.getFirstVisiblePosition() <= 0 && view.getChildAt(0).getTop() >= 0) {
					return;
				}

				MyListViewAdapter adapter = (MyListViewAdapter) mainListView.getAdapter();
				// The last row is the loading indicator, so seeing it asks for the next page; e.g.
				// 2 headers + 20 items + 1 loading row gives 23, and first 15 with 8 visible
				// reaches it.
				if ((firstVisibleItem + visibleItemCount == totalItemCount)) {
					if (!adapter.isLoadingMore()) {
						autoLoadManager.processLoadMore();
					}
				}
			}
		});

		initPullToRefresh(inflater, (LinearLayout) findViewById(R.id.homeListViewContainer));

		// Passing false makes switchToTab use the list's current scroll position instead of
		// jumping to the tab strip.
		switchToTab(restoreLastTab(), false);

		initMenuWindow();

	}

	/**
	 * Menu items are registered with string resource ids as their view ids in initMenuWindow,
	 * which is why this switch matches R.string values.
	 */
	private OnClickListener topAddMenuClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.string.publish_activity:
				Intent intent = new Intent(TabHomeActivity.this, SelectGroup2PublishActivityActivity.class);
				startActivity(intent);
				break;
			case R.string.publish_news:
				intent = new Intent(TabHomeActivity.this, PublishNewsActivity.class);
				startActivity(intent);

				break;
			case R.string.add_share_resource:
				intent = new Intent(TabHomeActivity.this, AddShareResourceActivity.class);
				startActivity(intent);
				break;
			}

		}
	} ;

	private void initMenuWindow() {
		topAddMenuWindow = new MenuWindow(this);
		topAddMenuWindow.addMenuItem("", R.string.add_share_resource, getString(R.string.add_share_resource), topAddMenuClickListener ); 
		topAddMenuWindow.addMenuItem("", R.string.publish_activity,   getString(R.string.publish_activity), topAddMenuClickListener ) ;
		topAddMenuWindow.addMenuItem("", R.string.publish_news,       getString(R.string.publish_news), topAddMenuClickListener ) ;
	}

	/**
	 * Checks the saved tab's radio in both strips so they agree; a value matching no tab index
	 * checks nothing and is still returned unchanged.
	 */
	private int restoreLastTab() {
		int lastTabId = getSp().getSquareTab();
		switch (lastTabId) {
		case TAB_GYHD:
			((RadioButton) fragmentTabCtlContainer.findViewById(R.id.home_square_gyhd_rb))
					.setChecked(true);
			((RadioButton) squareTabFloatCtlView.findViewById(R.id.home_square_gyhd_rb))
					.setChecked(true);
			break;
		case TAB_SYHD:
			((RadioButton) fragmentTabCtlContainer.findViewById(R.id.home_square_syhd_rb))
					.setChecked(true);
			((RadioButton) squareTabFloatCtlView.findViewById(R.id.home_square_syhd_rb))
					.setChecked(true);
			break;
		case TAB_SHARE:
			((RadioButton) fragmentTabCtlContainer.findViewById(R.id.home_square_share_rb))
					.setChecked(true);
			((RadioButton) squareTabFloatCtlView.findViewById(R.id.home_square_share_rb))
					.setChecked(true);
			break;
		default:
			break;
		}

		return lastTabId;
	}

	private void initPullToRefresh(LayoutInflater inflater, LinearLayout container) {
		autoLoadManager = new ListViewPullToAutoLoadManager(LoadType.BOTH, this, container);
	}

	/**
	 * Only a non-empty id string replaces the stored care ids and rebuilds the care list.
	 */
	private void onCareInfoChanged(String careInfoFromServer) {
		if (StringUtils.isNotEmpty(careInfoFromServer)) {
			getSp().setMyCareIds(careInfoFromServer);
			if (careListMgr != null)
				careListMgr.reset();
		}
	}

	private void initActions() {
		ImageView addBtn = (ImageView) findViewById(R.id.homeAddBtn);
		addBtn.setOnClickListener(this);

		ImageView searchBtn = (ImageView) findViewById(R.id.homeSearchBtn);
		searchBtn.setOnClickListener(this);

		// Inline strip radios carry no tag, so their clicks pass null to switchToTab and keep the
		// current scroll offset.
		Button radio = (Button) fragmentTabCtlContainer.findViewById(R.id.home_square_gyhd_rb);
		radio.setOnClickListener(this);
		radio.setFocusable(false);
		radio.setFocusableInTouchMode(false);
		radio = (Button) fragmentTabCtlContainer.findViewById(R.id.home_square_syhd_rb);
		radio.setOnClickListener(this);
		radio.setFocusable(false);
		radio.setFocusableInTouchMode(false);
		radio = (Button) fragmentTabCtlContainer.findViewById(R.id.home_square_share_rb);
		radio.setOnClickListener(this);
		radio.setFocusable(false);
		radio.setFocusableInTouchMode(false);

		// Floating strip radios are tagged true, so choosing a tab from the floating strip scrolls
		// the new list to row 1, putting the tab strip at the top.
		radio = (Button) squareTabFloatCtlView.findViewById(R.id.home_square_gyhd_rb);
		radio.setOnClickListener(this);
		radio.setFocusable(false);
		radio.setFocusableInTouchMode(false);
		radio.setTag(Boolean.valueOf(true));

		radio = (Button) squareTabFloatCtlView.findViewById(R.id.home_square_syhd_rb);
		radio.setOnClickListener(this);
		radio.setFocusable(false);
		radio.setFocusableInTouchMode(false);
		radio.setTag(Boolean.valueOf(true));

		radio = (Button) squareTabFloatCtlView.findViewById(R.id.home_square_share_rb);
		radio.setOnClickListener(this);
		radio.setFocusable(false);
		radio.setFocusableInTouchMode(false);
		radio.setTag(Boolean.valueOf(true));
	}

	@Override
	public void doOnClick(View v) {
		// Each tab click checks the same radio in both strips, because they are separate views
		// that do not share checked state.
		switch (v.getId()) {
		case R.id.home_square_gyhd_rb:
			((RadioButton) squareTabFloatCtlView.findViewById(R.id.home_square_gyhd_rb))
					.setChecked(true);
			((RadioButton) fragmentTabCtlContainer.findViewById(R.id.home_square_gyhd_rb))
					.setChecked(true);
			switchToTab(TAB_GYHD, (Boolean) v.getTag());
			break;
		case R.id.home_square_syhd_rb:
			((RadioButton) squareTabFloatCtlView.findViewById(R.id.home_square_syhd_rb))
					.setChecked(true);
			((RadioButton) fragmentTabCtlContainer.findViewById(R.id.home_square_syhd_rb))
					.setChecked(true);
			switchToTab(TAB_SYHD, (Boolean) v.getTag());
			break;
		case R.id.home_square_share_rb:
			((RadioButton) squareTabFloatCtlView.findViewById(R.id.home_square_share_rb))
					.setChecked(true);
			((RadioButton) fragmentTabCtlContainer.findViewById(R.id.home_square_share_rb))
					.setChecked(true);
			switchToTab(TAB_SHARE, (Boolean) v.getTag());
			break;
		case R.id.homeSearchBtn:
			ToastUtil.showToast(this, "request search clicked");
			break;
		case R.id.homeAddBtn:
			topAddMenuWindow.showOrDismissAsDropDown(v, "", null);
			break;
		default:
			break;
		}
	}

	/**
	 * Clicking the tab already shown does nothing; otherwise the scroll target is taken before the
	 * adapter changes, so it reflects the old tab's list.
	 */
	public void switchToTab(final int newTabIndex, Boolean fromFloat) {
		if (newTabIndex == lastViewTabIndex)
			return;

		final int[] scroll;
		if (fromFloat != null && fromFloat.booleanValue()) {
			scroll = new int[] { 1, 0 };
		} else {
			scroll = getCurrentScrollPosition();
		}
		lastViewTabIndex = newTabIndex;
		// Both runnables are posted to the same list, so the scroll below runs after the adapter
		// swap and the first-visit reload in this one.
		mainListView.post(new Runnable() {
			@Override
			public void run() {
				mainListView.setAdapter(adapters[newTabIndex]);
				if (!tabInitFlag[newTabIndex]) {
					tabInitFlag[newTabIndex] = true;
					adapters[newTabIndex].fireReload4Init();
				}
			}
		});

		// A target of {0,0} means the top of the list, which a freshly set adapter already shows,
		// so no scroll is posted.
		if (scroll[0] != 0 || scroll[1] != 0) {
			final int[] startScroll = scroll;
			mainListView.post(new Runnable() {
				@Override
				public void run() {
					scrollToPosition(startScroll);
				}
			});
		}

		getSp().setSquareTab(newTabIndex);
	}

	/**
	 * position[0] is the adapter row and position[1] its pixel offset from the list's top edge.
	 */
	private void scrollToPosition(int[] position) {
		mainListView.setSelectionFromTop(position[0], position[1]);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reply result is routed to the tab that owns that item type: help replies go to the
		// share tab's HelpListAdapter and event replies to the matching event tab; a missing id
		// extra arrives as -1.
		if (requestCode == RequestCode.SQUARE_HELP_REPLY.value) {
			if (resultCode == RESULT_OK) {
				long helpId = data.getLongExtra("replyLObjectId", -1);
				((HelpListAdapter) adapters[TAB_SHARE].getModelListAdapter())
						.onReplySuccess(helpId);
				// The wrapper is notified, not the inner adapter, because the ListView observes
				// the wrapper.
				adapters[TAB_SHARE].notifyDataSetChanged();
			}
		} else if (requestCode == RequestCode.SQUARE_SY_EVENT_REPLY.value) {
			if (resultCode == RESULT_OK) {
				long activiId = data.getLongExtra("replyLObjectId", -1);
				((EventListAdapter) adapters[TAB_SYHD].getModelListAdapter())
						.onReplySuccess(activiId);
				adapters[TAB_SYHD].notifyDataSetChanged();
			}
		} else if (requestCode == RequestCode.SQUARE_GY_EVENT_REPLY.value) {
			if (resultCode == RESULT_OK) {
				long activiId = data.getLongExtra("replyLObjectId", -1);
				((EventListAdapter) adapters[TAB_GYHD].getModelListAdapter())
						.onReplySuccess(activiId);
				adapters[TAB_GYHD].notifyDataSetChanged();
			}
		} else if (requestCode == RequestCode.HOME_CARE_EDIT.value) {
			if (resultCode == RESULT_OK) {
				// The care list is rebuilt only when the editor reports the list was changed.
				boolean modifiedFlag = data.getBooleanExtra(
						"home.care.careList.edit.result", false);
				if (modifiedFlag) {
					careListMgr.reset();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns {first visible row, pixel top of that row}, with 0 as the offset when no row is laid
	 * out.
	 */
	private int[] getCurrentScrollPosition() {
		int index = mainListView.getFirstVisiblePosition();
		View v = mainListView.getChildAt(0);
		return new int[] { index, (v == null) ? 0 : v.getTop() };
	}

	@Override
	public void onBackPressed() {
		// Back presses are handed to the parent activity that hosts this tab instead of closing
		// this one.
		this.getParent().onBackPressed();
	}

	/**
	 * Wraps the tab's model adapter from squareMgr, adding the two shared header rows before its
	 * items and a loading row after them, and translates positions between the two.
	 */
	private class MyListViewAdapter extends SupportPullToLoadAdapter {
		final int tab;
		/**
		 * Header rows before the first model item: care list at 0, tab strip at 1.
		 */
		private int viewBeforeRealListItem = 2;
		/**
		 * Page number the next load-more will request; only non-empty results move it forward.
		 */
		private int nextPage = 1;
		private LIST_DATA_TYPE listDataType;

		public MyListViewAdapter(int tab, LIST_DATA_TYPE listDataType) {
			super(TabHomeActivity.this);
			this.tab = tab;
			this.listDataType = listDataType;
		}

		@Override
		protected LoadDataTypeDescription getDataTypeDescription() {
			return squareMgr.getDataTypeDescription(tab);
		}

		@Override
		protected boolean locateBeforeReload() {
			return defaultNeedReLocateCheck();
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			getModelListAdapter().updateContent(result, isAppend);
		}

		/**
		 * switchToTab calls this right after setting this adapter on the list, so the shared
		 * autoLoadManager reloads the tab now shown.
		 */
		public void fireReload4Init() {
			autoLoadManager.fireReload4NotPull();
		}

		/**
		 * @param args
		 *            args[0] is a map holding "list" and "careIds"
		 */
		@SuppressWarnings("unchecked")
		private void processLoadResult(ListLoadCallback callback, boolean firstPage,
				CallbackResult result, Object... args) {
			// On error the callback gets a null list and nextPage stays as it was, so a retry asks
			// for the same page.
			if (result == CallbackResult.ERROR) {
				if (callback != null)
					callback.execute(result, null);
				ToastUtil.showToast(TabHomeActivity.this,
						getString(R.string.error_load_data));
			} else {
				Map<String, Object> data = (Map<String, Object>) args[0];

				// Care ids may arrive with any tab's data and are applied straight away to the
				// shared care list.
				String careIds = (String) data.get("careIds");
				if (careIds != null && careIds.length() > 0) {
					onCareInfoChanged(careIds);
				}

				List<?> listData = (List<?>) data.get("list");
				// A reload with items sets nextPage to 2; load-more from page 2 with items makes
				// it 3; an empty result leaves it unchanged.
				if (listData != null && listData.size() > 0) {
					if (firstPage)
						nextPage = 2;
					else
						nextPage++;
				}

				callback.execute(result, (List<?>) data.get("list"));
			}
		}

		@Override
		public void getMoreDataFromServer(final ListLoadCallback callback) {
			// Load-more asks for nextPage, while reload sends no page and its result is treated as
			// the first page.
			homdDataService.loadMore(TabHomeActivity.this, listDataType, nextPage,
					new LoadCallback() {
						@Override
						public void execute(CallbackResult result, Object... args) {
							processLoadResult(callback, false, result, args);
						}
					});
		}

		@Override
		public void reloadDataFromServer(final ListLoadCallback callback) {
			homdDataService.reload(TabHomeActivity.this,
					listDataType, new LoadCallback() {
						@Override
						public void execute(CallbackResult result, Object... args) {
							processLoadResult(callback, true, result, args);
						}
					});

		}

		/**
		 * Types are 0 care list, 1 tab strip, 2 model item and 3 loading row; the last-row check
		 * comes first, so with no items the count is 3 and row 2 is type 3, not 2.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == getCount() - 1) {
				position = 3;
			} else if (position >= viewBeforeRealListItem) {
				position = 2;
			}

			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover every value getItemViewType returns, 0 to 3.
			return 4;
		}

		/**
		 * Maps a list row to the model index, e.g. row 5 to item 3.
		 */
		private int itemPosition(int position) {
			return position - viewBeforeRealListItem;
		}

		@Override
		public int getCount() {
			// + 1 for loading indicator
			return viewBeforeRealListItem + getModelListAdapter().getCount() + 1;
		}

		/**
		 * Looked up from squareMgr on each call by tab, so every method uses whatever list adapter
		 * the manager holds now.
		 */
		public SquareItemListAdapter<?> getModelListAdapter() {
			return squareMgr.getListAdapter(this, tab);
		}

		@Override
		public Object getItem(int position) {
			// Header and loading rows carry no data item.
			if (position < viewBeforeRealListItem || position == getCount() - 1)
				return null;
			return getModelListAdapter().getItem(itemPosition(position));
		}

		@Override
		public long getItemId(int position) {
			// Headers get ids 0 and -1 and the loading row -1000, values set apart from the model
			// ids passed through below.
			if (position < viewBeforeRealListItem)
				return -position;
			else if (position == getCount() - 1)
				return -1000;
			return getModelListAdapter().getItemId(itemPosition(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Header rows always return the same shared view instances whatever convertView is;
			// convertView goes only to the model adapter for item rows, and the separate view
			// types keep recycled item views away from header slots.
			return (position == 0) ? careListContainer :
					((position == 1) ? fragmentTabCtlContainer :
							((position == getCount() - 1) ? getBottomLoadingView() : getModelListAdapter().getView(
									itemPosition(position), convertView, parent)));
		}
	}

}
