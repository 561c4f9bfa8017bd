/*
 * Lists the events the current user published or joined, with the most recently published first.
 * The publisher can cancel an event that is still running, and anyone can open an event or its
 * applicants. A refresh first shows the list stored by MyActivityManager and then asks
 * ActivityService for a fresh one. Both results pass through the adapter's updateContent, which
 * replaces and sorts the shared model field. Each row is bound by setActivityDetail through a
 * ViewHolder kept in the row's tag, and the tags set there are what the click listeners read back.
 */
package org.galdarix.activitys;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.galdarix.R;
import org.galdarix.bean.EventInfo;
import org.galdarix.common.util.DateUtil;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.TimeUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.MyActivityManager;
import org.galdarix.service.ActivityService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.MenuWindow;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class MyActivityActivity extends BaseListViewActivity {
	/**
	 * Request code for the publish screen; onActivityResult refreshes the list only for this code
	 * combined with RESULT_OK.
	 */
	private static final int PUBLISH_ACTIVITY = 0;

	private MenuWindow menuWindow = null;
	SimpleDateFormat dateTimeFormat;
	MyActivityListAdapter listAdapter;

	/**
	 * Backing list for the adapter; updateContent swaps in a whole new list each time rather than
	 * adding to this one.
	 */
	List<EventInfo> model = new ArrayList<EventInfo>();
	ActivityService activityService = ActivityService.getInstance();

	/**
	 * Handles taps on the drop-down menu built in initMenu. The cancel item was added with
	 * R.string.cancel as its id, so that resource id is what is matched here. The event id comes
	 * from the item's tag, the value toggleMenuListener passes when it opens the menu. In the
	 * callback the event is deleted from the local store before flushData, so the stored list
	 * shown first no longer contains it.
	 */
	View.OnClickListener myActivityMenuListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.string.cancel:
				final long eventId = (Long) v.getTag();
				activityService.cancelActivity(MyActivityActivity.this,
						eventId, new LoadCallback() {

							@Override
							public void execute(CallbackResult result,
									Object... obj) {

								MyActivityManager.getInstance(getApplication())
										.deleteByid(eventId);
								flushData();
							}
						});
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Used for the first load and for reloads; the result status is not checked, and the data
	 * replaces the whole list.
	 */
	ListLoadCallback getActivitysCallback = new ListLoadCallback() {

		@Override
		public void execute(CallbackResult result, List<?> data) {
			listAdapter.updateContent(data, false);
		}
	};

	/**
	 * The row's tag is the ViewHolder set in setActivityDetail, whose eventId is rewritten on
	 * every bind, so a recycled row opens the event it currently shows.
	 */
	private View.OnClickListener mainContainerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Long activityId = ((ViewHolder) v.getTag()).eventId;

			Intent intent = new Intent(MyActivityActivity.this,
					ActivityDetailActivity.class);
			intent.putExtra("activityId", activityId);
			startActivity(intent);

		}
	};

	/**
	 * Order matters here: the date format and menu must exist before any row is bound, and
	 * listAdapter must be assigned before flushData, which calls it.
	 */
	@Override
	public void initView() {
		super.initView();
		showTitleBarAddBtn();
		dateTimeFormat = new SimpleDateFormat(
				getString(R.string.date_time_format), Locale.getDefault());
		initMenu();
		listAdapter = new MyActivityListAdapter(this);
		listView.setAdapter(listAdapter);
		// No reference to the manager is kept; it is created only for its effect on
		// listViewContainer.
		new ListViewPullToAutoLoadManager(LoadType.BOTH, this, listViewContainer);

		flushData();
	}
	
	@Override
	protected void onTitleBarAddBtnClicked(View view) {
		Intent intent=new Intent(this, SelectGroup2PublishActivityActivity.class);
		startActivityForResult(intent, PUBLISH_ACTIVITY);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.title_myActivity);
	}

	/**
	 * Only the applicant button reaches the handled case, and its tag is the EventInfo set in
	 * setActivityDetail.
	 */
	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.activityViewApplyUser:
			Intent intent = new Intent(this, ActivityVolunteerTabActivity.class);
			intent.putExtra("activityId", ((EventInfo) view.getTag()).getId());
			intent.putExtra("publishById", ((EventInfo) view.getTag())
					.getPublishById());
			// Ended is worked out from the end time at tap time: an event whose end is before the
			// current moment is passed as ended.
			intent.putExtra(
					"isEnd",
					((EventInfo) view.getTag()).getEndAt().compareTo(
							new Date()) < 0);
			// activityType is 1 for a DONATE event and 0 for any other type, a null type included,
			// because the constant is the receiver of equals.
			intent.putExtra("activityType",
					"DONATE".equals(((EventInfo) view.getTag()).getActivityType()) ? 1 : 0);
			intent.putExtra("groupId",
					((EventInfo) view.getTag()).getHostGroupId());
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	private void initMenu() {

		menuWindow = new MenuWindow(this);
		menuWindow.addMenuItem(1, R.string.cancel,
				getString(R.string.cancel), myActivityMenuListener);
	}

	/**
	 * Shows the locally stored events at once, then replaces them when reloadDataFromServer calls
	 * back. The adapter passes false for a reload and true when loading more.
	 */
	private void flushData() {

		listAdapter.updateContent(MyActivityManager.getInstance(getApplication()).list(),
				false);
		listAdapter.reloadDataFromServer(getActivitysCallback);
	}

	/**
	 * Binds one event to a row. The ViewHolder is created only for a fresh row view and stays in
	 * its tag when the view is reused, so every value that differs per event must be set on each
	 * call.
	 */
	private void setActivityDetail(View convertView, EventInfo event) {

		ViewHolder vh = (ViewHolder) convertView.getTag();
		if (vh == null) {
			vh = new ViewHolder(convertView, event);
			convertView.setTag(vh);
		}

		vh.viewApplyUserBtn.setOnClickListener(this);
		vh.viewApplyUserBtn.setTag(event);

		vh.eventId = event.getId();
		convertView.setOnClickListener(mainContainerListener);

		// The more button is visible only for the user's own events that have not ended, so the
		// cancel menu can be reached only from those rows.
		if (getSp().isCurrentUser(event.getPublishById())) {
			vh.myActivityListHeadTip.setText(R.string.my_publish_event);
			if (event.isEnd()) {
				vh.myActivityListBtnMore.setVisibility(View.INVISIBLE);
			} else {
				vh.myActivityListBtnMore.setVisibility(View.VISIBLE);
				vh.myActivityListBtnMore
						.setOnClickListener(toggleMenuListener);
				vh.myActivityListBtnMore.setTag(event);
			}

		} else {
			vh.myActivityListBtnMore.setVisibility(View.INVISIBLE);
			vh.myActivityListHeadTip.setText(R.string.my_join_event);
		}

		if (event.isEnd()) {
			vh.endFlag.setVisibility(View.VISIBLE);
			vh.runFlag.setVisibility(View.GONE);
		} else {
			vh.endFlag.setVisibility(View.GONE);
			vh.runFlag.setVisibility(View.VISIBLE);
		}

		ImageView imageView = vh.groupIcon;

		// The event's own image is preferred; without one, the host group's icon is shown, both
		// requested with the 80x80 size suffix. The tag records the event image id even when the
		// group icon is displayed.
		if (StringUtil.isNotEmpty(event.getEventImageId())) {
			YGMApplication.displayNormalImage(ImageUtil.getImageUrl(event.getEventImageId(), "_80x80", this), imageView);
		} else {
			YGMApplication.displayGroupIcon(ImageUtil.getImageUrl(event.getHostGroupIcon(), "_80x80", this), imageView);
		}
		imageView.setTag(event.getEventImageId());

		vh.activitySubject.setText(event.getSubject());
		if (FlagUtil.isMatch(FlagUtil.EVENT_GY, event.getEventFlag()))
			WidgetUtil.show(vh.activityFlag);
		else
			WidgetUtil.hide(vh.activityFlag);

		vh.activityGroup.setText(event.getHostGroup());
		if (FlagUtil.isMatch(FlagUtil.CERTIFIED, event.getHostGroupFlag()))
			WidgetUtil.show(vh.activityCertifiedFlag);
		else
			WidgetUtil.hide(vh.activityCertifiedFlag);

		// A same-day event shows its start with date, weekday and time, followed only by the end's
		// hour and minute. An event that spans days shows just the two dates, joined by " - ".
		if (TimeUtil.isSameDay(event.getStartAt(), event.getEndAt())) {
			String day = DateUtil.formatByDateWeekTime(event.getStartAt());
			String end = DateUtil.formatByHourMinute(event.getEndAt());
			vh.activityTime.setText(new StringBuilder(String.valueOf(day)).append(" - ").append(
					end).toString());
		} else {
			String day = DateUtil.formatByDate(event.getStartAt());
			String end = DateUtil.formatByDate(event.getEndAt());
			vh.activityTime.setText(new StringBuilder(String.valueOf(day)).append(" - ").append(
					end).toString());
		}
		vh.activityAddr.setText(event.getLocation());
		WidgetUtil.setDistance(vh.activityAddrDistance, event.getDistance());

		vh.activityDiscription.setText(event.getDescription());

		vh.activityApplyEndAt.setText(dateTimeFormat
				.format(event.getApplyEndAt()));

		WidgetUtil.setLightNumber(vh.activityApplyNumber,
				event.getApplyNumber(), true);
		WidgetUtil.setLightNumber(vh.activityMessageNumber,
				event.getMessageNumber(), true);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == PUBLISH_ACTIVITY) {
				flushData();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener toggleMenuListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			EventInfo event = (EventInfo) v.getTag();
			menuWindow.showOrDismissAsDropDown(v, 1,
					event.getId());
		}
	};

	/**
	 * Sorts by publication time, newest first, by comparing rhs to lhs: events published at 10:00
	 * and 12:00 come out as 12:00, then 10:00.
	 */
	Comparator<EventInfo> sortComparator = new Comparator<EventInfo>() {

		@Override
		public int compare(EventInfo lhs, EventInfo rhs) {
			return rhs.getPublishAt().compareTo(lhs.getPublishAt());
		}
	};

	/**
	 * Both loading paths go through ActivityService.getAllActivitys and differ only in the boolean
	 * passed.
	 */
	private class MyActivityListAdapter extends SupportPullToLoadAdapter {

		public MyActivityListAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public int getCount() {
			// A null model gives an empty list; the lookups below assume the position lies inside
			// model.
			return model == null ? 0 : model.size();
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

			if (convertView == null) {
				convertView = getActivityView();
			}
			setActivityDetail(convertView, model.get(position));
			return convertView;
		}

		private View getActivityView() {
			ViewGroup view = (ViewGroup) getLayoutInflater().inflate(
					R.layout.list_item_my_activity, null);
			return view;
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			// isAppend is not used: each result replaces model and is then sorted in place, so the
			// list passed in is reordered as well.
			model = (List<EventInfo>) result;
			Collections.sort(model, sortComparator);
			listAdapter.notifyDataSetChanged();
		}

		@Override
		public void getMoreDataFromServer(ListLoadCallback callback) {
			activityService.getAllActivitys(MyActivityActivity.this, true,
					callback);
		}

		@Override
		public void reloadDataFromServer(ListLoadCallback callback) {
			activityService.getAllActivitys(MyActivityActivity.this, false,
					callback);
		}

	}

	/**
	 * Holds the row's child views, found once per inflated row. eventInfo keeps the event given at
	 * creation, while eventId is rewritten on each bind.
	 */
	class ViewHolder {
		View runFlag;
		View endFlag;
		View viewApplyUserBtn;
		TextView myActivityListHeadTip, myActivityListBtnMore;
		ImageView groupIcon;
		TextView activitySubject;
		ImageView activityFlag;

		TextView activityGroup;
		TextView activityCertifiedFlag;
		TextView activityTime;
		TextView activityAddr;
		TextView activityAddrDistance;

		TextView activityDiscription;
		TextView activityApplyEndAt;

		TextView activityMessageNumber;

		TextView activityApplyNumber;

		EventInfo eventInfo;

		Long eventId;

		ViewHolder(View view, EventInfo eventInfo) {
			this.eventInfo = eventInfo;
			runFlag = view.findViewById(R.id.myActivityRunFlag);
			endFlag = view.findViewById(R.id.myActivityEndFlag);
			viewApplyUserBtn = view.findViewById(R.id.activityViewApplyUser);
			myActivityListHeadTip = (TextView) view
					.findViewById(R.id.myActivityListHeadTip);
			myActivityListBtnMore = (TextView) view
					.findViewById(R.id.myActivityListBtnMore);
			groupIcon = (ImageView) view.findViewById(R.id.groupIcon);
			activitySubject = (TextView) view
					.findViewById(R.id.activitySubject);
			activityFlag = (ImageView) view.findViewById(R.id.activityFlag);
			activityGroup = (TextView) view.findViewById(R.id.activityGroup);
			activityCertifiedFlag = (TextView) view
					.findViewById(R.id.activityCertifiedFlag);
			activityTime = (TextView) view.findViewById(R.id.activityTime);
			activityAddr = (TextView) view.findViewById(R.id.activityAddr);
			activityAddrDistance = (TextView) view
					.findViewById(R.id.activityAddrDistance);

			// The distance view starts hidden for every newly built row.
			activityAddrDistance.setVisibility(View.GONE);

			activityDiscription = (TextView) view
					.findViewById(R.id.activityDiscription);
			activityApplyEndAt = (TextView) view
					.findViewById(R.id.activityApplyEndAt);
			activityMessageNumber = (TextView) view
					.findViewById(R.id.activityMessageNumber);
			activityApplyNumber = (TextView) view
					.findViewById(R.id.activityApplyNumber);
		}

	}
}
