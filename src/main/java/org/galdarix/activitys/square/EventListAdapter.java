/*
 * Adapts a list of event records into rows for a square list, with each row showing the event's
 * icon, subject, host group, time span, place, distance, description, apply deadline and counts.
 * init must run first, because it sets the activity and the date formats that every other method
 * reads. It then loads the stored events for the constructor's event type into the model list
 * through updateContent. getView binds rows through a ViewHolder kept in each row's tag. Tapping a
 * row opens ActivityDetailActivity for the event id held in that holder, and tapping the icon
 * opens ImagePagerActivity on one image URL.
 */
package org.galdarix.activitys.square;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.galdarix.R;
import org.galdarix.activitys.ActivityDetailActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.bean.EventInfo;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.TimeUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.NearEventManager;
import org.galdarix.service.CacheNativeService;

public class EventListAdapter implements SquareItemListAdapter<EventInfo>, OnClickListener {
	public static final String TAG = "EVENT_FRAGMENT";
	private Activity context;
	private List<EventInfo> models;
	/**
	 * The three formats other than this one are built in init from string resources, so they
	 * follow the app's localized patterns.
	 */
	private SimpleDateFormat hourMinuteFormat;
	private SimpleDateFormat dateWeekTimeFormat;
	private SimpleDateFormat dateTimeFormat;
	private SimpleDateFormat dateFormat;
	/**
	 * Event type passed to NearEventManager.list and to every CacheNativeService.addCache call, so
	 * loading and caching both stay scoped to that type.
	 */
	private Integer eventType;
	
	public EventListAdapter(Integer eventType){
		this.eventType = eventType;
	}
	
	@Override
	public void init(BaseAdapter parentAdapter, Activity activity) {
		this.context = activity;
		this.hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		this.dateWeekTimeFormat = new SimpleDateFormat(getString(R.string.date_week_time_format), Locale.getDefault());
		this.dateTimeFormat = new SimpleDateFormat(getString(R.string.date_time_format), Locale.getDefault());
		this.dateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());

		NearEventManager manager = NearEventManager.getInstance(context.getApplication());
		// Loading goes through the append path, so an empty stored list leaves models null and
		// getCount returns 0.
		updateContent(manager.list(eventType), true);
		Log.d(TAG, ""+eventType);
	}

	private String getString(int resId) {
		return context.getString(resId);
	}

	@Override
	public int getCount() {
		return models != null ? models.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end return null instead of throwing.
		return position < models.size() ? models.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Positions past the end return -1 as the id.
		return position < models.size() ? models.get(position).getId() : -1;
	}

	private final int VIEW_ID = R.layout.fragment_home_square_event;
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View result = null;
		// Positions past the end get a null row view.
		if (position < models.size()) {
			if (view == null) {
				// A recycled view is reused as it is; only a new one is inflated, with no parent
				// attached.
				view = context.getLayoutInflater().inflate(VIEW_ID, null);
			}
			setEventInfo(view, models.get(position));
			result = view;
		}

		return result;
	}

	protected void setEventInfo(final View view, EventInfo event) {
		final Long eventId = event.getId();
		// The holder is built once per row view, and its constructor installs the click listeners,
		// so recycled rows keep them.
		ViewHolder vh = (ViewHolder) view.getTag();
		if (vh == null) {
			vh = new ViewHolder(view);
			view.setTag(vh);
		}
		// The id is refreshed on every bind so the row click opens the event now shown, not the
		// one the recycled view last held.
		vh.activityId = eventId;
		ImageView imageView = vh.squareEventIcon;
		if (StringUtil.isNotEmpty(event.getEventImageId())) {
			YGMApplication.displayNormalImage(ImageUtil.getImageUrl(event.getEventImageId(), "_80x80", context), imageView);
			// The icon's tag keeps the raw image id, which onClick turns into an unsized image
			// URL.
			imageView.setTag(event.getEventImageId());
		} else {
			YGMApplication.displayGroupIcon(ImageUtil.getImageUrl(event.getHostGroupIcon(), "_80x80", context), imageView);
			imageView.setTag(event.getHostGroupIcon());
		}
		vh.squareEventSubject.setText(event.getSubject());
		vh.squareEventGroup.setText(event.getHostGroup());
		WidgetUtil.setGroupType(vh.squareEventCertifiedFlag, event.getHostGroupType());
		// On the same day the text reads as the start in the date-week-time pattern, then "-",
		// then the end as HH:mm, for example start 09:00 and end 11:30 gives "...-11:30". Across
		// days it reads as two dates joined by " - ".
		if (TimeUtil.isSameDay(event.getStartAt(), event.getEndAt())) {
			String day = dateWeekTimeFormat.format(event.getStartAt());
			String end = hourMinuteFormat.format(event.getEndAt());
			vh.squareEventTime.setText(day + "-" + end);
		} else {
			String day = dateFormat.format(event.getStartAt());
			String end = dateFormat.format(event.getEndAt());
			vh.squareEventTime.setText(day + " - " + end);
		}
		vh.squareEventAddr.setText(event.getLocation());
		WidgetUtil.setDistance(vh.squareEventAddrDistance, event.getDistance());
		vh.squareEventDiscription.setText(event.getDescription());
		vh.squareEventApplyEndAt.setText(dateTimeFormat.format(event.getApplyEndAt()));
		WidgetUtil.setLightNumber(vh.squareEventApplyNumber, event.getApplyNumber(), true);
		WidgetUtil.setLightNumber(vh.squareEventMessageNumber, event.getMessageNumber(), true);
	}

	@Override
	public void updateContent(List<?> result, boolean isAppend) {
		// A null result is treated as an empty list.
		if (result == null) {
			result = new ArrayList<EventInfo>();
		}
		NearEventManager manager = NearEventManager.getInstance(context.getApplication());
		if (!isAppend) {
			// Replacing takes the caller's list itself as the model list, and then caches it with
			// the first flag set to true.
			models = (List<EventInfo>) result;
			CacheNativeService.addCache(context.getApplication(), result, manager, true, false, null, null, false, eventType);
		} else if (!result.isEmpty()) {
			CacheNativeService.addCache(context.getApplication(), result, manager, false, false, null, null, false, eventType);
			if (models == null) {
				models = new ArrayList<EventInfo>();
			}
			// Appended items are cached first and then added after the existing ones; models is
			// created if no list existed yet.
			models.addAll((List<EventInfo>) result);
		}
	}

	private class ViewHolder {
		Long activityId;
		ImageView squareEventIcon;
		TextView squareEventSubject;
		TextView squareEventGroup;
		ImageView squareEventCertifiedFlag;
		TextView squareEventTime;
		TextView squareEventAddr;
		TextView squareEventAddrDistance;
		TextView squareEventDiscription;
		TextView squareEventApplyEndAt;
		TextView squareEventApplyNumber;
		TextView squareEventMessageNumber;

		ViewHolder(View view) {
			// Row clicks go to viewActivityDetailListener, which reads this holder back from the
			// row's tag, set just after construction.
			view.setOnClickListener(viewActivityDetailListener);
			squareEventIcon = (ImageView) view.findViewById(R.id.squareEventIcon);
			squareEventIcon.setOnClickListener(EventListAdapter.this);
			squareEventSubject = (TextView) view.findViewById(R.id.squareEventSubject);
			squareEventGroup = (TextView) view.findViewById(R.id.squareEventGroup);
			squareEventCertifiedFlag = (ImageView) view.findViewById(R.id.squareEventCertifiedFlag);
			squareEventTime = (TextView) view.findViewById(R.id.squareEventTime);
			squareEventAddr = (TextView) view.findViewById(R.id.squareEventAddr);
			squareEventAddrDistance = (TextView) view.findViewById(R.id.squareEventAddrDistance);
			squareEventDiscription = (TextView) view.findViewById(R.id.squareEventDiscription);
			squareEventApplyEndAt = (TextView) view.findViewById(R.id.squareEventApplyEndAt);
			squareEventApplyNumber = (TextView) view.findViewById(R.id.squareEventApplyNumber);
			squareEventMessageNumber = (TextView) view.findViewById(R.id.squareEventMessageNumber);
		}
	}

	private OnClickListener viewActivityDetailListener= new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ActivityDetailActivity.class);
			// v is the row view, so its tag is the ViewHolder and its activityId is the event last
			// bound.
			intent.putExtra("activityId", ((ViewHolder) v.getTag()).activityId);
			context.startActivity(intent);
		}
	};

	/**
	 * Adds one to the message count of the first event with a matching id and saves it through
	 * NearEventManager. The list is not redrawn here, so the new count shows on the row's next
	 * bind.
	 */
	public void onReplySuccess(long activityId) {
		if (models != null) {
			for (EventInfo d : models) {
				if (d.getId() == activityId) {
					d.setMessageNumber(d.getMessageNumber() + 1);
					NearEventManager.getInstance(context.getApplication()).save(d);
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.squareEventIcon:
			Intent intent = new Intent(context, ImagePagerActivity.class);
			// The icon tag is either the event image id or the host group icon, whichever
			// setEventInfo bound.
			String[] imageUrls = new String[] { ImageUtil.getImageUrl((String) v.getTag(), "", context) };
			// One URL is passed under the image loader's extra keys, with starting position 0.
			intent.putExtra("com.nostra13.universalimageloader.IMAGES", imageUrls);
			intent.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", 0);
			context.startActivity(intent);
			break;
		
		default:
			// Any other view id shows a toast with that id and the view's tag.
			ToastUtil.showToast(context, v.getId() + " clicked, event id:" + v.getTag());
		}
	}

}
