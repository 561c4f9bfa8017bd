/*
 * Shows one user's timeline as a list that supports both pull-to-refresh and load-more, and starts
 * with an automatic reload. The inner ListAdapter fetches pages through TimelineService and stores
 * them in the activity's model list. fillView reads that list to draw each row through a
 * TimelineInfoViewHolder. Each row gets a cycling color, a formatted time, a date and an optional
 * point label, and thumbnails. Help, event and share entries also get a click that opens the
 * related detail screen, with the resource id carried in the view tag.
 */
package org.galdarix.activitys.timeline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.galdarix.R;
import org.galdarix.activitys.ActivityDetailActivity;
import org.galdarix.activitys.BaseListViewActivity;
import org.galdarix.activitys.HelpDetailActivity;
import org.galdarix.activitys.borrow.BorrowDetailActivity;
import org.galdarix.activitys.timeline.format.ContentFormat;
import org.galdarix.bean.TimelineInfo;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.TimelineService;
import org.galdarix.view.FlowDisplayIconsHelper;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class TimelineActivity extends BaseListViewActivity {

	/**
	 * The "a" letter puts the AM/PM marker before a 12-hour time. SimpleDateFormat is not
	 * thread-safe, and these static instances are shared by every instance of the activity.
	 */
	protected static SimpleDateFormat timeFormat = new SimpleDateFormat("ahh:mm", Locale.getDefault());

	protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	
	protected static SimpleDateFormat dayWeekFormat = new SimpleDateFormat("MM-dd | E", Locale.getDefault());

	/**
	 * Each entry pairs a parsed color int with its hex string. The int colors the views, and the
	 * string is passed to ContentFormat for the text markup.
	 */
	public static Object[][] colorSet = { { Color.parseColor("#d95950"), "#d95950" }, { Color.parseColor("#61b2ab"), "#61b2ab" }, { Color.parseColor("#73c8f1"), "#73c8f1" }, { Color.parseColor("#7a7cc4"), "#7a7cc4" }, { Color.parseColor("#b4d070"), "#b4d070" } };
	public static Object[] levelColor = { Color.parseColor("#ff6600"), "#ff6600" };
	public static String nameColor = "#d95950";

	/**
	 * Colors cycle by row position: position 7 gives 7 % 5 = 2, the third entry, the same as
	 * position 2.
	 */
	protected Object[] getNodeColor(int position) {
		return colorSet[position % colorSet.length];
	}

	private long userId;

	private ListAdapter listAdapter;

	private TimelineService service;

	@Override
	public void initView() {
		// Without a userId extra there is nothing to load, so the activity closes before the base
		// view is set up.
		userId = getIntent().getLongExtra("userId", -1l);
		if (userId == -1) {
			finish();
			return;
		}
		super.initView();
		// Thumbnails are drawn 40dp square, converted to pixels once here.
		int size = WidgetUtil.dp2Px(this, 40);
		photoSize = new int[] { size, size };
		listAdapter = new ListAdapter(this);
		listView.setAdapter(listAdapter);
		service = TimelineService.getInstance();
		final ListViewPullToAutoLoadManager loadManager = new ListViewPullToAutoLoadManager(LoadType.BOTH, this, listViewContainer);
		// Posting the first reload to the message queue runs it after initView has returned, not
		// in the middle of setup.
		Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				loadManager.fireReload4NotPull();
			}
		});
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.time_line);
	}

	private class ListAdapter extends SupportPullToLoadAdapter {

		ListAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public int getCount() {
			return CollectionUtil.size(model);
		}

		@Override
		public Object getItem(int position) {
			return model.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = createView();
			}
			fillView(convertView, position);
			return convertView;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			// A null page counts as empty, so a reload with null clears the list. Items are copied
			// into model, so the caller's page list stays separate from it.
			if (result == null)
				result = Collections.emptyList();
			if (model == null) {
				model = new ArrayList<TimelineInfo>();
			}
			if (isAppend) {
				model.addAll((List<TimelineInfo>) result);
			} else {
				model.clear();
				model.addAll((List<TimelineInfo>) result);
			}
		}

		@Override
		public void getMoreDataFromServer(final ListLoadCallback callback) {
			// The time of the last loaded item is the cursor sent to TimelineService. With no
			// items it sends the current time, the same as a reload.
			long time = System.currentTimeMillis();
			if (CollectionUtil.isNotEmpty(model)) {
				TimelineInfo i = model.get(model.size() - 1);
				time = i.getTime();
			}
			service.get(TimelineActivity.this, userId, time, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					// Differs from reloadDataFromServer only in the false flag passed to
					// defaultProcessLoadResult.
					defaultProcessLoadResult(callback, false, result, obj);
				}
			});
		}

		@Override
		public void reloadDataFromServer(final ListLoadCallback callback) {
			service.get(TimelineActivity.this, userId, System.currentTimeMillis(), new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					defaultProcessLoadResult(callback, true, result, obj);
				}
			});
		}

	}

	/**
	 * Belongs to the activity but only ListAdapter.updateContent fills it. It is null until the
	 * first page arrives.
	 */
	private List<TimelineInfo> model;

	private int[] photoSize;

	protected View createView() {
		View view = getLayoutInflater().inflate(R.layout.list_item_timeline, null);
		view.setTag(new TimelineInfoViewHolder(view));
		return view;
	}

	protected void fillView(View view, int position) {
		TimelineInfoViewHolder vh = (TimelineInfoViewHolder) view.getTag();
		TimelineInfo data = model.get(position);
		Object[] colorDefine = getNodeColor(position);
		// The color must be set on the holder before vh.fill, which applies it to the point and
		// date text.
		vh.setColor((Integer) colorDefine[0], (String) colorDefine[1]);
		vh.timeLine.setNodeColor((Integer) colorDefine[0]);
		CharSequence content = ContentFormat.format(this, data, (String) colorDefine[1]);
		String pointStr = null;
		// A point value of zero or less leaves pointStr null, which hides the point label.
		if (data.getPoint() > 0) {
			pointStr = ContentFormat.formatPoint(data.getPoint());
		}
		vh.fill(timeFormat.format(data.getTime()), pointStr, dayWeekFormat.format(data.getTime()), content);
		// Thumbnail URLs are resolved to the 80x80 variant once and cached on the item, so binding
		// a recycled row to the same item skips the work.
		if (data.getImageUrls() != null && data.getResolvedImageUrls() == null) {
			String[] resolvedImageUrls = new String[data.getImageUrls().length];
			for (int i = 0; i < data.getImageUrls().length; i++) {
				resolvedImageUrls[i] = ImageUtil.getImageUrl(data.getImageUrls()[i], "_80x80", this);
			}
			data.setResolvedImageUrls(resolvedImageUrls);
		}
		FlowDisplayIconsHelper.displayNormalImages(this, vh.infoPhotos, data.getResolvedImageUrls(), photoSize, null);
		// The tag holds the related resource id as a Long, and each listener casts it back, so
		// every type branch must set a Long id together with its listener.
		if ("aid".equals(data.getType())) {
			vh.infoContainer.setTag(data.getRelatedResourceId());
			vh.infoContainer.setOnClickListener(viewHelpClickListener);
		} else if ("joinEvent".equals(data.getType()) || "hostEvent".equals(data.getType())) {
			vh.infoContainer.setOnClickListener(viewActivityClickListener);
			vh.infoContainer.setTag(data.getRelatedResourceId());
		} else if ("share".equals(data.getType())) {
			vh.infoContainer.setOnClickListener(viewShareResourceClickListener);
			vh.infoContainer.setTag(data.getRelatedResourceId());
		} else {
			// A recycled row may still carry a listener from an earlier item, so rows of other
			// types are made non-clickable explicitly.
			vh.infoContainer.setClickable(false);
		}
	}

	private OnClickListener viewHelpClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			viewHelp((Long) v.getTag());
		}

	};
	private OnClickListener viewActivityClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			viewActivity((Long) v.getTag());
		}

	};
	private OnClickListener viewShareResourceClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			viewShareResource((Long) v.getTag());
		}

	};

	private void viewHelp(Long id) {
		Intent intent = new Intent(this, HelpDetailActivity.class);
		intent.putExtra("helpId", id);
		startActivity(intent);
	}

	private void viewActivity(Long id) {
		Intent intent = new Intent(this, ActivityDetailActivity.class);
		intent.putExtra("activityId", id);
		startActivity(intent);
	}

	/**
	 * Uses the same extra key as ShareListAdapter.viewDetail for the same screen.
	 */
	private void viewShareResource(Long id) {
		Intent intent = new Intent(this, BorrowDetailActivity.class);
		intent.putExtra("borrow.resource.id", id);
		startActivity(intent);
	}

	@Override
	public void doOnClick(View v) {
	}

}
