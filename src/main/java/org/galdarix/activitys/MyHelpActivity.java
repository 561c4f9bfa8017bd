/*
 * Shows the signed-in user's own help requests in a pull-to-load list. The list is first filled
 * from the list cached by MyHelpManager and then replaced by the server result from MyHelpService.
 * The inner adapter reads the shared model field and picks one of two row layouts, open or closed.
 * Each row's view holder wires click listeners once, and setHelpDetail later stores the bound
 * MyHelpInfoDetail or its id in view tags for those listeners to read back. Clicks open detail,
 * volunteer and user screens, and the cancel menu item calls HelpService and then reloads.
 * Returning with RESULT_OK from publishing or from volunteer management also reloads the list.
 */
package org.galdarix.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;
import org.jivesoftware.smack.util.StringUtils;
import org.galdarix.R;
import org.galdarix.bean.MyHelpInfoDetail;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.MyHelpManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.HelpService;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.MyHelpService;
import org.galdarix.view.FlowDisplayIconsHelper;
import org.galdarix.view.MenuWindow;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

/**
 * “我的求助”页
 */
public class MyHelpActivity extends BaseActivity {
	
	/**
	 * Request codes for startActivityForResult; onActivityResult reloads the list for either code,
	 * but only when the result is RESULT_OK.
	 */
	private static final int PUBLISH_HELP_ONCALL = 0;
	private static final int VIEW_VOLUNTEER_ONCALL = 1;

	/**
	 * Compared against getStatus(). UNDERWAY hides an open row's more button, SETTLE picks the
	 * settle time as the end of a closed row's range, and DISPUTE and SETTLE choose the closed
	 * row's label.
	 */
	private static final String STATUS_UNDERWAY = "UNDERWAY";
	private static final String STATUS_SETTLE = "SETTLE";
	private static final String STATUS_DISPUTE = "DISPUTE";
	private HelpService helpService = HelpService.getInstance();
	private MyHelpService myHelpService = new MyHelpService();
	private SimpleDateFormat dateTimeFormat;
	private ListView mainListView;
	private MyHelpListAdapter listAdapter;
	private MenuWindow menuWindow = null;
	/**
	 * Shared with MyHelpListAdapter and replaced as a whole by updateContent. While it is null the
	 * adapter reports zero rows.
	 */
	private List<MyHelpInfoDetail> model;
	
	/**
	 * Side length in pixels of each HelpTargetGridViewAdapter cell, set in initView to a twentieth
	 * of the display height; for example, a 1920 px display gives 96.
	 */
	private Integer iconHeight = 0;

	@Override
	public void initView() {
		
		iconHeight = getWindowManager().getDefaultDisplay().getHeight()
				/ 20;
		
		mainListView = (ListView) findViewById(R.id.myHelpScrollView);
		mainListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listAdapter = new MyHelpListAdapter(this);
		mainListView.setAdapter(listAdapter);
		// Handed this activity and the list's container layout; the instance is not kept in a
		// field.
		new ListViewPullToAutoLoadManager(LoadType.BOTH, this,
				(LinearLayout) findViewById(R.id.myHelpScrollViewLayout));
		findViewById(R.id.myHelpBtnReturn).setOnClickListener(this);
		findViewById(R.id.myHelpAddBtn).setOnClickListener(this);
		// Must be created before loadData, because binding rows in getView formats the create,
		// valid and settle times with it.
		dateTimeFormat = new SimpleDateFormat(getString(R.string.date_time_format), Locale.getDefault());

		initMenu();
		
		loadData();
	}
	
	/**
	 * Shows the cached list at once, then asks the server for a fresh first page, which
	 * dataCallback puts in its place. Cancel callbacks and onActivityResult also call this.
	 */
	private void loadData(){
		listAdapter.updateContent(MyHelpManager.getInstance(getApplication()).list(), false);
		listAdapter.reloadDataFromServer(dataCallback);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_my_help;
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.myHelpBtnReturn:
			finish();
			break;
		case R.id.myHelpAddBtn:
			Intent intent = new Intent(this, PublishHelpActivity.class);
			startActivityForResult(intent, PUBLISH_HELP_ONCALL);
			break;
		default:
			break;
		}

	}

	/**
	 * Passes the server data straight to the adapter without checking the result. If data is null
	 * the model becomes null and the list shows no rows, not even the loading footer.
	 */
	private ListLoadCallback dataCallback = new ListLoadCallback() {
		@Override
		public void execute(CallbackResult result, List<?> data) {
			listAdapter.updateContent(data, false);
		}
	};
	

	/**
	 * Adds one trailing row for the loading footer after the help items; for example, 3 items give
	 * getCount 4, and position 3 is the footer.
	 */
	private class MyHelpListAdapter extends SupportPullToLoadAdapter {

		public MyHelpListAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public int getCount() {
			// An empty list still yields 1 for the footer row; a null model yields 0.
			return model == null ? 0 : model.size() + 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The footer returns -1, the ListView value for a type it does not recycle. Open rows
			// use type 0 and closed rows type 1, so a recycled convertView always carries the
			// holder type that setHelpDetail casts to.
			return position == getCount() - 1 ? -1 : model.get(position).isClose() ? 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return position == getCount() - 1 ? null : model.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The footer reports id -1 because it has no backing item.
			return position == getCount() - 1 ? -1 : model.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == getCount() - 1) {
				return getBottomLoadingView();
			}
			MyHelpInfoDetail detail = model.get(position);
			if (convertView == null) {
				// A layout is inflated only for new views; a reused convertView keeps its layout
				// and holder, which is correct only because getItemViewType splits rows by
				// isClose.
				convertView = !model.get(position).isClose() ? getNotSettleHelpView() : getResolvedHelpView();
			}
			setHelpDetail(convertView, detail);
			return convertView;
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			// The list is replaced whether or not isAppend is set.
			model = (List<MyHelpInfoDetail>) result;
			notifyDataSetChanged();
		}

		@Override
		public void getMoreDataFromServer(ListLoadCallback callback) {
			// Passes true for a further-page request, while reloadDataFromServer passes false for
			// a fresh load.
			myHelpService.getHelpList(MyHelpActivity.this, true, callback);
		}

		@Override
		public void reloadDataFromServer(ListLoadCallback callback) {
			myHelpService.getHelpList(MyHelpActivity.this, false, callback);
		}
	}

	/**
	 * Inflated without a parent; the holder stored as the tag is read back by setHelpDetail on
	 * every bind.
	 */
	private View getNotSettleHelpView(){
		ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.list_item_my_help_run, null);
		NotSettleHelpViewHolder vh = new NotSettleHelpViewHolder(view);
		view.setTag(vh);
		return view;
	}

	private View getResolvedHelpView() {
		ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.list_item_my_help_end, null);
		ResolvedViewHolder vh = new ResolvedViewHolder(view);
		view.setTag(vh);
		return view;
	}
	
	/**
	 * Holder for open rows. Listeners are attached once here, and setHelpDetail updates the tags
	 * they read each time the row is rebound.
	 */
	class NotSettleHelpViewHolder {
		
		TextView time;
		TextView detail;
		TextView rewardCredits;
		TextView expiredTime;
		
		TextView location;
		TextView subject;
		
		TextView volunteerNumber;
		TextView warmheartedNum;
		View warmheartedNumContainer;
		TextView messageNumber;
		FlowLayout myHelpIconGrid;
		
		View myHelpBtnMessage;
		View myHelpBtnApply;
		View myHelpListDetail_1;
		View myHelpListBtnMore;
		ViewGroup myHelpIconGridContainer;

		NotSettleHelpViewHolder(View view) {
			time = (TextView) view.findViewById(R.id.myHelpListHeadTime);
			detail = (TextView) view.findViewById(R.id.myHelpListDetail);
			rewardCredits = (TextView) view.findViewById(R.id.myHelpListRewardCredits);
			expiredTime = (TextView) view.findViewById(R.id.myHelpListExpiredTime);

			location = (TextView) view.findViewById(R.id.myHelpListLocation);
			subject = (TextView) view.findViewById(R.id.myHelpListSubject);

			volunteerNumber = (TextView) view.findViewById(R.id.myHelpVolunteerNumber);
			warmheartedNum = (TextView) view.findViewById(R.id.warmheartedNum);
			warmheartedNumContainer = view.findViewById(R.id.warmheartedNumContainer);
			// The volunteer container and the apply button share viewVolunteerListener, so both
			// need the detail object as their tag.
			warmheartedNumContainer.setOnClickListener(viewVolunteerListener);
			
			messageNumber = (TextView) view.findViewById(R.id.myHelpMessageNumber);
			myHelpIconGrid = (FlowLayout) view.findViewById(R.id.myHelpIconGrid);

			myHelpBtnMessage = view.findViewById(R.id.myHelpBtnMessage);
			myHelpBtnMessage.setOnClickListener(viewLeaveMessageListener);
			
			myHelpBtnApply = view.findViewById(R.id.myHelpBtnApply);
			myHelpBtnApply.setOnClickListener(viewVolunteerListener);
			
			detail.setOnClickListener(viewHelpDetailListener);
			myHelpListDetail_1 = view.findViewById(R.id.myHelpListDetail_1);
			myHelpListDetail_1.setOnClickListener(viewHelpDetailListener);

			myHelpListBtnMore = view.findViewById(R.id.myHelpListBtnMore);
			myHelpListBtnMore.setOnClickListener(toggleMenuListener);

			myHelpIconGridContainer = (ViewGroup) view.findViewById(R.id.myHelpIconGridContainer);
		}
	
	}

	/**
	 * Holder for closed rows, which have no apply button or more menu, so they expose fewer views
	 * than open rows.
	 */
	private class ResolvedViewHolder {
		TextView time;
		TextView status;
		TextView detail;
		ViewGroup myHelpIconGridContainer;
		View warmheartedNumContainer;
		FlowLayout myHelpIconGrid;
		TextView warmheartedNum;

		TextView myHelpMessageNumber;
		View myHelpBtnMessage;

		ResolvedViewHolder(View view) {
			time = (TextView) view.findViewById(R.id.myHelpListHeadTime);
			status = (TextView) view.findViewById(R.id.myHelpListStatus);
			detail = (TextView) view.findViewById(R.id.myHelpListDetail);
			detail.setOnClickListener(viewHelpDetailListener);
			myHelpIconGridContainer = (ViewGroup) view.findViewById(R.id.myHelpIconGridContainer);
			warmheartedNumContainer = view.findViewById(R.id.warmheartedNumContainer);
			warmheartedNumContainer.setOnClickListener(viewVolunteerListener);
			myHelpIconGrid = (FlowLayout) view.findViewById(R.id.myHelpIconGrid);
			warmheartedNum = (TextView) view.findViewById(R.id.warmheartedNum);
			myHelpMessageNumber = (TextView) view.findViewById(R.id.myHelpMessageNumber);

			myHelpBtnMessage = view.findViewById(R.id.myHelpBtnMessage);
			myHelpBtnMessage.setOnClickListener(viewLeaveMessageListener);
		}
	}

	/**
	 * Branches on isClose to match the holder type chosen in getView. Volunteer views and the icon
	 * grid get the whole detail as their tag, while message and detail views get only the id,
	 * because their listeners read those types.
	 */
	private void setHelpDetail(View container, MyHelpInfoDetail d) {
		if (!d.isClose()) {
			NotSettleHelpViewHolder vh = (NotSettleHelpViewHolder) container.getTag();
			WidgetUtil.setText(vh.time, dateTimeFormat.format(d.getCreateTime()));
			WidgetUtil.setText(vh.detail, d.getBody());
			WidgetUtil.setText(vh.rewardCredits, String.valueOf(d.getPoint()));
			WidgetUtil.setText(vh.expiredTime, dateTimeFormat.format(d.getValidTime()));
			vh.warmheartedNumContainer.setTag(d);
			
			// When StringUtils.isNotEmpty rejects the destination or topic, a placeholder string
			// resource is shown instead.
			if(StringUtils.isNotEmpty(d.getDestination())){
				WidgetUtil.setText(vh.location, d.getDestination());
			}else{
				WidgetUtil.setText(vh.location, getString(R.string.no_location));
			}
			if(StringUtils.isNotEmpty(d.getTopic())){
				WidgetUtil.setText(vh.subject, d.getTopic());
			}else{
				WidgetUtil.setText(vh.subject, getString(R.string.no_subject));
			}
			WidgetUtil.setLightNumber(vh.volunteerNumber, d.getAidIntentCount());
			WidgetUtil.setLightNumber(vh.messageNumber, d.getReplyCount());
			vh.myHelpBtnMessage.setTag(d.getId());
			vh.myHelpBtnApply.setTag(d);
			vh.detail.setTag(d.getId());
			vh.myHelpListDetail_1.setTag(d.getId());
			
			vh.myHelpListBtnMore.setTag(d);
			// The more menu, whose only item is cancel, is hidden while the request is UNDERWAY
			// and shown for any other status.
			if (STATUS_UNDERWAY.equals(d.getStatus())) {
				vh.myHelpListBtnMore.setVisibility(View.GONE);
			} else {
				vh.myHelpListBtnMore.setVisibility(View.VISIBLE);
			}
			// Shows the icon row only when at least one volunteer user is listed. showMore is true
			// when more volunteers exist than are listed; for example, a count of 8 with 5 users
			// listed shows a "more" entry.
			if (d.getAidIntentUserList() != null && !d.getAidIntentUserList().isEmpty()) {
				vh.myHelpIconGridContainer.setVisibility(View.VISIBLE);
				boolean showMore = d.getAidIntentCount().intValue() > d.getAidIntentUserList().size();
				FlowDisplayIconsHelper.displayUserIcons(this, vh.myHelpIconGrid, d.getAidIntentUserList(),
						gridIconClickListener, showMore);
				// The grid's tag lets the more-click path, through viewMoreUserClickListener,
				// recover the detail.
				vh.myHelpIconGrid.setTag(d);
				// Shows the full volunteer count in parentheses, for example "(8)", not the number
				// of listed icons.
				vh.warmheartedNum.setText("(" + d.getAidIntentCount() + ")");
			} else {
				vh.myHelpIconGridContainer.setVisibility(View.GONE);
			}
		} else {
			ResolvedViewHolder vh = (ResolvedViewHolder) container.getTag();
			vh.warmheartedNumContainer.setTag(d);
			// The range is shown only when the create time and the chosen end time exist. Its end is the
			// settle time for SETTLE and the valid time for every other status, for example
			// "created ~ valid" for a DISPUTE.
			if (d.getCreateTime() != null
					&& (STATUS_SETTLE.equals(d.getStatus()) ? d.getSettleTime() : d.getValidTime()) != null) {
				WidgetUtil.setText(
						vh.time,
						new StringBuilder(dateTimeFormat.format(d.getCreateTime())).append(" ~ ")
								.append(STATUS_SETTLE.equals(d.getStatus()) ? dateTimeFormat.format(d.getSettleTime())
										: dateTimeFormat.format(d.getValidTime())).toString());
			} else {
				WidgetUtil.setText(vh.time, "");
			}

			// DISPUTE and SETTLE get their own labels, and any other closed status gets the
			// generic end label.
			if (STATUS_DISPUTE.equals(d.getStatus())) {
				WidgetUtil.setText(vh.status, getString(R.string.help_dispute));
			} else if (STATUS_SETTLE.equals(d.getStatus())) {
				WidgetUtil.setText(vh.status, getString(R.string.help_success));
			} else {
				WidgetUtil.setText(vh.status, getString(R.string.help_end));
			}
			WidgetUtil.setText(vh.detail, d.getBody());
			vh.detail.setTag(d.getId());
			
			if (d.getAidIntentUserList() != null && !d.getAidIntentUserList().isEmpty()) {
				vh.myHelpIconGridContainer.setVisibility(View.VISIBLE);
				boolean showMore = d.getAidIntentCount().intValue() > d.getAidIntentUserList().size();
				FlowDisplayIconsHelper.displayUserIcons(this, vh.myHelpIconGrid, d.getAidIntentUserList(),
						gridIconClickListener, showMore);
				vh.myHelpIconGrid.setTag(d);
				vh.warmheartedNum.setText("(" + d.getAidIntentCount() + ")");
			} else {
				vh.myHelpIconGridContainer.setVisibility(View.GONE);
			}

			WidgetUtil.setLightNumber(vh.myHelpMessageNumber, d.getReplyCount());
			vh.myHelpBtnMessage.setTag(d.getId());
		}
	}

	/**
	 * Sends a click on a volunteer icon to that user's profile and a click on "more" to the
	 * volunteer list.
	 */
	FlowDisplayIconsHelper.Listener gridIconClickListener = new FlowDisplayIconsHelper.Listener() {
		@Override
		public void onIconClick(Long id, String url) {
			viewUser(id);
		}

		@Override
		public void onMoreClick(FlowLayout view) {
			viewMoreUserClickListener.onClick(view);
		}
	};

	/**
	 * “查看更多用户”点击事件，进入志愿者列表界面
	 */
	private View.OnClickListener viewMoreUserClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Expects a MyHelpInfoDetail tag, which setHelpDetail puts on the icon grid.
			MyHelpInfoDetail d = (MyHelpInfoDetail) v.getTag();
			Intent intent = new Intent(MyHelpActivity.this, HelpVolunteerManageActivity.class);
			intent.putExtra("helpId", d.getId());
			intent.putExtra("isHelpEnd", d.isClose());
			intent.putExtra("isPublishUser", true);
			startActivity(intent);
		}
	};

	/**
	 * The tag is an id set in setHelpDetail; toString followed by Long.valueOf turns it back into
	 * the Long extra. viewLeaveMessageListener below opens the same screen in the same way.
	 */
	private View.OnClickListener viewHelpDetailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyHelpActivity.this, HelpDetailActivity.class);
			intent.putExtra("helpId", Long.valueOf(v.getTag().toString()));
			startActivity(intent);
		}
	};

	private View.OnClickListener viewLeaveMessageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyHelpActivity.this, HelpDetailActivity.class);
			intent.putExtra("helpId", Long.valueOf(v.getTag().toString()));
			startActivity(intent);
		}
	};

	/**
	 * Started for a result so that a RESULT_OK from volunteer management reloads this list.
	 */
	private View.OnClickListener viewVolunteerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyHelpActivity.this, HelpVolunteerManageActivity.class);
			MyHelpInfoDetail mh = (MyHelpInfoDetail) v.getTag();
			intent.putExtra("helpId", mh.getId());
			intent.putExtra("isHelpEnd", mh.isClose());
			intent.putExtra("isPublishUser", true);

			startActivityForResult(intent, VIEW_VOLUNTEER_ONCALL);
		}
	};

	private void viewUser(Long id) {
		Intent intent = new Intent(this, ViewUserActivity.class);
		intent.putExtra("userId", id);
		startActivity(intent);
	};

	/**
	 * The only menu item uses R.string.cancel as its id, and myHelpListBtnMoreListener matches
	 * clicks on that id.
	 */
	private void initMenu() {
		menuWindow = new MenuWindow(this);
		menuWindow.addMenuItem(1, R.string.cancel, getString(R.string.cancel), myHelpListBtnMoreListener);
	}

	private View.OnClickListener myHelpListBtnMoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Switches on view ids equal to string resource ids, since menu items are registered
			// under those ids.
			switch (v.getId()) {
			case R.string.edit:
				ToastUtil.showToast(MyHelpActivity.this, "请求编辑求助【" + v.getTag() + "】");
				break;
			case R.string.cancel:
				// Casts the tag to Long, and toggleMenuListener hands the help id to the menu; the
				// callback reloads the list afterward.
				helpService.cancelHelp((Long) v.getTag(), MyHelpActivity.this, new CancelHelpCallback(null));
				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener toggleMenuListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MyHelpInfoDetail d = (MyHelpInfoDetail) v.getTag();
			// Shows the menu under the tapped button, or dismisses it if it is already shown,
			// passing the row's help id for the menu items.
			menuWindow.showOrDismissAsDropDown(v, 1, d.getId());
		}
	};

	/**
	 * Reloads the list whatever the cancel result is, so the list shows the server's state either
	 * way.
	 */
	private class CancelHelpCallback implements LoadCallback {

		private View view = null;

		public CancelHelpCallback(View view) {
			this.view = view;
		}

		@Override
		public void execute(CallbackResult result, Object... obj) {
			loadData();
		}
	}

	/**
	 * Adapter that shows each UserInfo as a square icon of iconHeight pixels.
	 */
	public class HelpTargetGridViewAdapter extends BaseAdapter {
		List<UserInfo> model;

		public HelpTargetGridViewAdapter(List<UserInfo> model) {
			this.model = model;
		}

		public void updateModel(List<UserInfo> model) {
			this.model = model;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null model shows no cells; getItem and getItemId index the model directly and need
			// a non-null list.
			return model != null ? model.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return model.get(position);
		}

		@Override
		public long getItemId(int position) {
			return model.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Reuses convertView as an ImageView; only new cells get the scale type and square
			// size.
			if (convertView == null) {
				imageView = new ImageView(getBaseContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setLayoutParams(new AbsListView.LayoutParams(iconHeight, iconHeight));
			} else {
				imageView = (ImageView) convertView;
			}

			// Builds the icon URL from the user's icon id with the "_42x42" suffix.
			YGMApplication.displayIcon(
					ImageUtil.getImageUrl(model.get(position).getIconId(), "_42x42", MyHelpActivity.this), imageView);
			return imageView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK leave the list as it is.
		if (resultCode == RESULT_OK && requestCode == PUBLISH_HELP_ONCALL) {
			loadData();
		} else if (resultCode == RESULT_OK && requestCode == VIEW_VOLUNTEER_ONCALL) {
			loadData();
		}
	}
}
