/*
 * Shows one community's trend feed, a mixed list of event and news items fetched page by page from
 * ViewGroupTrendService and drawn by the inner TrendsAdapter. initView reads the community id,
 * builds the date formats and adapter, and requests the first page. Each page's callback appends
 * into the shared messages list. The adapter's bottom-load hook calls getGroupTrends again, which
 * takes the creation time of the last held item as the paging cursor. initView must run first,
 * because the formats, inflater and service that the fill and load methods use are only set there.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galdarix.R;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.bean.EventInfo;
import org.galdarix.bean.News;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.TimeUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.ViewGroupTrendService;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

/**
 * 浏览群的动态
 * 
 */
public class ViewGroupTrendActivity extends BaseListViewActivity {

	public static String TAG = "VIEW_GROUP_TREND";

	private static final int TREND_PAGE_SIZE = 10;

	/**
	 * Maps an item's exact runtime class to its adapter view type. The lookup uses getClass(), so
	 * only EventInfo (0) and News (1) resolve; types 2 and 3 are reserved by the adapter for the
	 * empty stub and the loading row.
	 */
	private static final Map<Class<?>, Integer> viewTypes = new HashMap<Class<?>, Integer>();

	static {
		viewTypes.put(EventInfo.class, 0);
		viewTypes.put(News.class, 1);
	}

	/**
	 * Process-wide cache of the highlight colour, filled lazily by setNofityNumber; -1 means not
	 * yet read from resources.
	 */
	static int numberHighlightColor = -1;

	private LayoutInflater inflater;

	/**
	 * 社区id
	 */
	private Long communityId;

	private SimpleDateFormat dateFormat;

	private SimpleDateFormat dateWeekTimeFormat;

	private SimpleDateFormat dateTimeFormat;

	private SimpleDateFormat appendTimeFormat;

	/**
	 * 群发布的消息
	 */
	private List<Object> messages;

	private TrendsAdapter listAdapter;

	private ViewGroupTrendService viewGroupTrendService;

	@Override
	public void initView() {
		super.initView();
		Intent intent = getIntent();
		// -1 is the default when the extra is missing, and the screen then closes at once without
		// setting up the list.
		communityId = intent.getLongExtra("communityId", -1);
		if (communityId == -1l) {
			finish();
		} else {
			String name = intent.getStringExtra("communityName");
			if (name != null) {
				super.setActivityTitle(name);
			}
			// The formats come from string resources, so they can only be built once the activity
			// has a context.
			dateWeekTimeFormat = new SimpleDateFormat(getString(R.string.date_week_time_format), Locale.getDefault());
			dateTimeFormat = new SimpleDateFormat(getString(R.string.date_time_format), Locale.getDefault());
			dateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
			appendTimeFormat = new SimpleDateFormat(" HH:mm", Locale.getDefault());

			inflater = getLayoutInflater();

			listAdapter = new TrendsAdapter();
			listView.setAdapter(listAdapter);

			// Only bottom loading is enabled, so further pages come through getMoreDataFromServer
			// while refresh stays inactive.
			final ListViewPullToAutoLoadManager am = new ListViewPullToAutoLoadManager(LoadType.BOTTOM, this,
					listViewContainer);
			viewGroupTrendService = ViewGroupTrendService.getInstance();

			am.showTopLoadingProgressBar();
			// messages is still null here, so this first request goes out with no beforeTime
			// cursor.
			getGroupTrends(new ListLoadCallback() {

				@Override
				public void execute(CallbackResult result, List<?> data) {
					am.hideTopLoadingProgressBar();
					listAdapter.updateContent(data, true);
				}

			});

		}
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.group_trend);
	}

	/**
	 * 获得消息数量
	 * 
	 * @return
	 */
	private int getMessageNum() {
		return messages == null ? 0 : messages.size();
	}

	/**
	 * 创建消息项view
	 * 
	 * @param object
	 * @return
	 */
	private View createItemView(Object object) {
		View view = null;
		// Exact class match, not instanceof; any other type gets a null view.
		if (object.getClass() == EventInfo.class) {
			view = inflater.inflate(R.layout.list_item_view_group_trend_event, null);
			view.setTag(new EventViewHolder(view));

		} else if (object.getClass() == News.class) {
			view = inflater.inflate(R.layout.list_item_view_group_trend_new, null);
			view.setTag(new NewsViewHolder(view));
		}
		return view;

	}

	/**
	 * 给消息view设置数据
	 * 
	 * @param view
	 * @param message
	 */
	private void fillItem(View view, Object message) {
		if (message instanceof EventInfo) {
			fillEventInfo(view, (EventInfo) message);
		} else if (message instanceof News) {
			fillNews(view, (News) message);
		} else {
			throw new UnsupportedOperationException("unknow message type");
		}
	}

	/**
	 * 设置event信息
	 * 
	 * @param view
	 * @param event
	 */
	private void fillEventInfo(View view, EventInfo event) {
		Long eventId = event.getId();
		EventViewHolder vh = (EventViewHolder) view.getTag();
		// These tags carry the ids that viewEventListener and viewUserListener read when the
		// holder's views are clicked.
		WidgetUtil.setTimeBefore(vh.publishAt, event.getPublishAt());
		vh.mainContainer.setTag(eventId);
		vh.simpleUserInfo.setTag(event.getPublishById());
		WidgetUtil.setSimpleUserInfo(vh.simpleUserInfo, event.getPublishBy(), -1, 0);
		View imageViewTemp = vh.icon;
		ImageView imageView = (ImageView) imageViewTemp;
		// Uses the event's own image when it has one, otherwise the host group's icon.
		if (StringUtil.isNotEmpty(event.getEventImageId())) {
			YGMApplication.displayNormalImage(ImageUtil.getImageUrl(event.getEventImageId(), this), imageView);
		} else {
			YGMApplication.displayGroupIcon(ImageUtil.getImageUrl(event.getHostGroupIcon(), this), imageView);
		}

		imageViewTemp.setTag(eventId);
		WidgetUtil.setText(vh.subject, event.getSubject(), getString(R.string.none));
		if (FlagUtil.isMatch(FlagUtil.EVENT_GY, event.getEventFlag())) {
			WidgetUtil.show(vh.eventFlag);
		} else {
			WidgetUtil.hide(vh.eventFlag);
		}

		// Same-day events show the start with weekday and time, then only the end clock time;
		// appendTimeFormat has a leading space, so an 18:30 end gives "… -  18:30". Multi-day
		// events show two plain dates.
		if (TimeUtil.isSameDay(event.getStartAt(), event.getEndAt())) {
			String day = dateWeekTimeFormat.format(event.getStartAt());
			String end = appendTimeFormat.format(event.getEndAt());
			WidgetUtil.setText(vh.eventTime, day + " - " + end);
		} else {
			String day = dateFormat.format(event.getStartAt());
			String end = dateFormat.format(event.getEndAt());
			WidgetUtil.setText(vh.eventTime, day + " - " + end);
		}

		WidgetUtil.setText(vh.addr, (StringUtil.isEmpty(event.getPoiName()) ? event.getLocation() : event.getPoiName()));

		WidgetUtil.setDistance(vh.distance, event.getDistance());

		WidgetUtil.setText(vh.description, event.getDescription());

		// An event counts as ended only if its end falls on an earlier day; one that ended earlier
		// today still shows the apply deadline.
		Date now = new Date();
		if (!TimeUtil.isSameDay(now, event.getEndAt()) && now.getTime() > event.getEndAt().getTime()) {
			vh.endAtContainer.setVisibility(View.GONE);
			vh.endFlag.setVisibility(View.VISIBLE);
		} else {
			vh.endFlag.setVisibility(View.GONE);
			vh.endAtContainer.setVisibility(View.VISIBLE);
			WidgetUtil.setText(vh.endAt, dateTimeFormat.format(event.getApplyEndAt()));
		}
	}

	/**
	 * 填充news数据
	 * 
	 * @param view
	 * @param news
	 */
	private void fillNews(View view, final News news) {

		Log.v("view", view.toString());
		NewsViewHolder holder = (NewsViewHolder) view.getTag();
		WidgetUtil.setText(holder.newsTime, dateFormat.format(news.getCreateTime()));
		WidgetUtil.setText(holder.newsContent, news.getContent());
		WidgetUtil.setSimpleUserInfo(holder.simpleUserInfo, news.getUserName(), -1, 0);
		holder.simpleUserInfo.setTag(news.getUserId());

		final Long newsId = news.getId();
		// Set on every fill because rows are recycled; the listener captures this item's newsId.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ViewGroupTrendActivity.this, ViewNewsActivity.class);
				intent.putExtra("newsId", newsId);
				startActivity(intent);
			}
		});

		String cover = news.getCover();
		if (StringUtil.isEmpty(cover)) {
			holder.newsCover.setVisibility(View.GONE);
		} else {

			holder.newsCover.setVisibility(View.VISIBLE);
			// The cover is shown as an 80x80 variant, while the tag holds full-size URLs for every
			// image id, or null when there are none; doOnClick reads this tag and opens nothing
			// when it is null.
			YGMApplication.displayNormalImage(ImageUtil.getImageUrl(cover, "_80x80", this), holder.newsCover);
			String[] images = null;
			if (CollectionUtil.isNotEmpty(news.getImageIds())) {
				int size = news.getImageIds().size();
				images = new String[size];
				for (int i = 0; i < size; i++) {
					images[i] = ImageUtil.getOrginalImageUrl(news.getImageIds().get(i), this);
				}
			}
			holder.newsCover.setTag(images);
			holder.newsCover.setOnClickListener(this);
		}

		// The row is hidden only when both fields are empty; the POI name wins over the address
		// when both exist.
		if (StringUtil.isEmpty(news.getAddress()) && StringUtil.isEmpty(news.getPoiName())) {
			holder.newsAddress.setVisibility(View.GONE);
		} else {
			holder.newsAddress.setVisibility(View.VISIBLE);
			holder.newsAddress.setText(StringUtil.isEmpty(news.getPoiName()) ? news.getAddress() : news.getPoiName());
		}
	}

	/**
	 * 事件监听
	 */
	private View.OnClickListener viewEventListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ViewGroupTrendActivity.this, ActivityDetailActivity.class);
			intent.putExtra("activityId", (Long) v.getTag());
			startActivity(intent);
		}

	};

	/**
	 * 用户点击监听
	 */
	private View.OnClickListener viewUserListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ViewGroupTrendActivity.this, ViewUserActivity.class);
			intent.putExtra("userId", (Long) v.getTag());
			startActivity(intent);
		}

	};

	private class TrendsAdapter extends SupportPullToLoadAdapter {

		TrendsAdapter() {
			super(ViewGroupTrendActivity.this);
		}

		@Override
		public int getCount() {
			// Real items, or one empty-state stub, plus one trailing loading row: 0 messages gives
			// 2 rows, 3 messages gives 4.
			return (getMessageNum() == 0 ? 1 : getMessageNum()) + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for the loading row and for the empty stub.
			return position == getCount() - 1 || getMessageNum() == 0 ? null : messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Four types: event 0, news 1, empty stub 2, loading row 3.
			return viewTypes.size() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			// With no messages, position 0 is the stub (2) and position 1 is the loading row (3);
			// otherwise the item's class chooses the type.
			return position == getCount() - 1 ? getViewTypeCount() - 1
					: (getMessageNum() == 0 ? getViewTypeCount() - 2 : viewTypes.get(messages.get(position).getClass()));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View bottomLoadingView;
			if (position == getCount() - 1) {
				bottomLoadingView = getBottomLoadingView();
			} else if (position == 0 && getMessageNum() == 0) {
				if (convertView == null) {
					bottomLoadingView = convertView = WidgetUtil.getStub4Empty(getLayoutInflater(),
							getString(R.string.no_latest_message));
				} else {
					bottomLoadingView = convertView;
				}
			} else {
				if (convertView == null) {
					// convertView matches the type because getItemViewType separates events from
					// news, so the holder cast in fillItem holds.
					convertView = createItemView(messages.get(position));
				}
				fillItem(convertView, messages.get(position));
				bottomLoadingView = convertView;
			}
			return bottomLoadingView;
		}

		@Override
		public void reloadDataFromServer(ListLoadCallback callback) {
			// 下拉刷新暂不开放

		}

		@SuppressWarnings("unchecked")
		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			// 只处理上拉更多的情况
			if (isAppend && result != null) {
				if (messages == null) {
					messages = (List<Object>) result;
				} else {
					messages.addAll(result);
				}
				notifyDataSetChanged();
			}

		}

		@Override
		public void getMoreDataFromServer(ListLoadCallback callback) {
			getGroupTrends(callback);
		}
	}

	/**
	 * 设置未读通知数量
	 * 
	 * @param view
	 * @param textViewId
	 * @param number
	 */
	protected void setNofityNumber(View view, int textViewId, int number) {
		// The number is always written, but it is only recoloured when positive; zero or negative
		// keeps the view's current colour.
		WidgetUtil.setText(view, textViewId, "" + number);
		if (number > 0) {
			if (numberHighlightColor == -1) {
				numberHighlightColor = getResources().getColor(R.color.content_hight_text);
			}
			((TextView) view.findViewById(textViewId)).setTextColor(numberHighlightColor);
		}
	}

	public void getGroupTrends(ListLoadCallback callback) {
		Double lat = null;
		Double lng = null;
		// The stored coordinate is read as [longitude, latitude]; any other shape sends both as
		// null.
		String[] point = getSp().getCoordinate();
		if (point != null && point.length == 2) {
			lng = Double.valueOf(point[0]);
			lat = Double.valueOf(point[1]);
		}
		Long beforeTime = null;
		// Paging cursor: an event uses its trend creation time, a news item its creation time, and
		// an item of any other type or with no time sends null.
		if (CollectionUtil.isNotEmpty(messages)) {
			Object o = messages.get(messages.size() - 1);
			Date createTime = null;
			if (o instanceof EventInfo) {
				createTime = ((EventInfo) o).getTrendCreateTime();
			} else if (o instanceof News) {
				createTime = ((News) o).getCreateTime();
			}
			beforeTime = createTime == null ? null : createTime.getTime();
		}

		// Requests at most TREND_PAGE_SIZE (10) items older than the cursor, and the result goes
		// to the given callback.
		viewGroupTrendService.getGroupTrends(communityId, lat, lng, beforeTime, TREND_PAGE_SIZE,
				ViewGroupTrendActivity.this, callback);

	}

	@Override
	public void doOnClick(View view) {
		// Only the news cover is handled; it opens the image pager with the URL array stored by
		// fillNews.
		switch (view.getId()) {
		case R.id.newsCover:
			Intent intent = new Intent(this, ImagePagerActivity.class);
			String[] images = (String[]) view.getTag();
			if (images != null) {
				intent.putExtra("com.nostra13.universalimageloader.IMAGES", images);
				startActivity(intent);
			}
		}
	}

	/**
	 * Looks up an event row's child views once and attaches the user and event click listeners at
	 * creation; fillEventInfo sets the ids those listeners read.
	 */
	private class EventViewHolder {
		ViewGroup simpleUserInfo;
		View mainContainer;
		TextView publishAt;
		ImageView icon;
		TextView subject;
		View eventFlag;
		TextView eventTime;
		TextView addr;
		TextView distance;
		TextView description;
		TextView endAt;
		View endAtContainer;
		View endFlag;

		EventViewHolder(View view) {
			simpleUserInfo = (ViewGroup) view.findViewById(R.id.simpleUserInfo);
			simpleUserInfo.setOnClickListener(viewUserListener);
			mainContainer = view.findViewById(R.id.viewGroupTrendEventMainContainer);
			publishAt = (TextView) view.findViewById(R.id.viewGroupTrendEventAt);
			mainContainer.setOnClickListener(viewEventListener);
			icon = (ImageView) view.findViewById(R.id.viewGroupTrendEventIcon);
			icon.setOnClickListener(viewEventListener);
			subject = (TextView) view.findViewById(R.id.viewGroupTrendEventSubject);
			eventFlag = view.findViewById(R.id.viewGroupTrendEventFlag);
			eventTime = (TextView) view.findViewById(R.id.viewGroupTrendEventTime);
			addr = (TextView) view.findViewById(R.id.viewGroupTrendEventAddr);
			distance = (TextView) view.findViewById(R.id.viewGroupTrendEventAddrDistance);
			description = (TextView) view.findViewById(R.id.viewGroupTrendEventDescription);
			endAt = (TextView) view.findViewById(R.id.viewGroupTrendEventApplyEndAt);
			endAtContainer = view.findViewById(R.id.viewGroupTrendEventApplyAtContainer);
			endFlag = view.findViewById(R.id.viewGroupTrendEndFlag);
		}

	}

	/**
	 * 代表newsholder
	 * 
	 * 
	 */
	class NewsViewHolder {
		ViewGroup simpleUserInfo;
		TextView newsTime;
		ImageView newsCover;
		TextView newsContent;
		TextView newsAddress;

		/**
		 * Unlike the event holder, the row click is not set here but in fillNews, since it needs
		 * the item's id.
		 */
		NewsViewHolder(View view) {
			simpleUserInfo = (ViewGroup) view.findViewById(R.id.simpleUserInfo);
			simpleUserInfo.setOnClickListener(viewUserListener);
			newsTime = (TextView) view.findViewById(R.id.newsTime);
			newsCover = (ImageView) view.findViewById(R.id.newsCover);
			newsContent = (TextView) view.findViewById(R.id.newsContent);
			newsAddress = (TextView) view.findViewById(R.id.newsAddress);
		}
	}

}
