/*
 * Shows one user's trend timeline: a mixed list of EventInfo, HelpDetail, News and ShareResource
 * objects loaded page by page from ViewUserTrendService. initView reads the user id, installs
 * ListAdapter and posts an initial reload. The adapter's load calls feed results back through
 * updateContent into the shared model list. Each row gets a cycling color and is filled by the
 * method matching its runtime type. Tapping a row opens the matching detail screen using the id
 * stored in the container's tag, and tapping a thumbnail opens a full-size image viewer.
 */
package org.galdarix.activitys.trend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;
import org.galdarix.R;
import org.galdarix.activitys.ActivityDetailActivity;
import org.galdarix.activitys.BaseListViewActivity;
import org.galdarix.activitys.HelpDetailActivity;
import org.galdarix.activitys.ViewNewsActivity;
import org.galdarix.activitys.borrow.BorrowDetailActivity;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.activitys.trend.format.ContentFormat;
import org.galdarix.bean.EventInfo;
import org.galdarix.bean.HelpDetail;
import org.galdarix.bean.News;
import org.galdarix.bean.ShareResource;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.ViewUserTrendService;
import org.galdarix.view.FlowDisplayIconsHelper;
import org.galdarix.view.TimelineNode;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class ViewUserTrendActivity extends BaseListViewActivity
{
	/**
	 * The pattern letter a puts the locale's AM/PM marker before the 12-hour time, so a time of
	 * 14:05 formats as PM02:05 in an English locale.
	 */
	protected static SimpleDateFormat timeFormat = new SimpleDateFormat("ahh:mm", Locale.getDefault());	
	protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());	
	/**
	 * Gives month and day, then the short weekday name after a bar; the weekday text follows the
	 * default locale.
	 */
	protected static SimpleDateFormat dayWeekFormat = new SimpleDateFormat("MM-dd | E", Locale.getDefault());	
	
	/**
	 * Each pair holds the parsed int color and the same color as a hex string; rows cycle through
	 * the five pairs by index, as getNodeColor shows.
	 */
	public static Object[][] colorSet = new Object[][]{
		new Object[]{Color.parseColor("#d95950"), "#d95950"},
		new Object[]{Color.parseColor("#61b2ab"), "#61b2ab"},
		new Object[]{Color.parseColor("#73c8f1"), "#73c8f1"},
		new Object[]{Color.parseColor("#7a7cc4"), "#7a7cc4"},
		new Object[]{Color.parseColor("#b4d070"), "#b4d070"}
	};
	
	public static Object[] levelColor = new Object[]{Color.parseColor("#ff6600"), "#ff6600"};
	public static String nameColor = "#d95950";
	
	/**
	 * Shared by the activity and ListAdapter: it is null until the first updateContent, then the
	 * same list is reused, and its last element drives getQueryTime.
	 */
	private List<Object> model;
	private ViewUserTrendService viewUserTrendService;
	private long userId;
	/**
	 * Width and height in pixels for each thumbnail, both 40dp converted for this screen's
	 * density.
	 */
	private int[] photoSize;
	
	@Override
    public void initView()
	{
		// -1 is the default for a missing extra; without a user id there is nothing to load, so
		// the activity closes before super.initView builds the list.
		userId = getIntent().getLongExtra("userId", -1);
		if(userId == -1){
			finish();
			return;
		}
		super.initView();
		int size = WidgetUtil.dp2Px(this, 40);
		photoSize = new int[]{size, size};
		
		ListAdapter adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		
		viewUserTrendService = ViewUserTrendService.getInstance();
		final ListViewPullToAutoLoadManager loadManager = new ListViewPullToAutoLoadManager(
				LoadType.BOTH, this, listViewContainer);
		// Posting defers the first load to a later pass of the main thread's message queue, after
		// initView has returned and the adapter is set.
		new Handler().post(new Runnable(){
			public void run(){
				loadManager.fireReload4NotPull();
			}
		});
	}
	
	@Override
	protected String getActivityTitle(){
		return getString(R.string.last_news);
	}
	
	@Override
	public void doOnClick(View view)
	{}
	
	/**
	 * Cycles by position: index 7 gives 7 % 5 = 2, the third pair, so colors repeat every five
	 * rows.
	 */
	protected Object[] getNodeColor(int index){
		return colorSet[index % colorSet.length];
	}	
	
	/** Creation time of the last loaded item, used as the paging cursor for loading more. */
	private long getQueryTime(){
		// A null or empty list falls back to the current time, the same query time a reload uses.
		if(CollectionUtil.isEmpty(model)){
			return System.currentTimeMillis();
		}
		
		Object obj = model.get(model.size() - 1);
		Date time = null;
		if(obj instanceof EventInfo){
			time = ((EventInfo)obj).getTrendCreateTime();
		} else if(obj instanceof HelpDetail){
			time = ((HelpDetail)obj).getTrendCreateTime();
		} else if(obj instanceof News){
			time = ((News)obj).getCreateTime();
		} else if(obj instanceof ShareResource){
			time = ((ShareResource)obj).getTrendCreateTime();
		}
		// Only the four known types yield a time; any other object, or a null time, also falls
		// back to the current time.
		return time == null ? System.currentTimeMillis() : time.getTime();
	}
	
	/**
	 * Inflated without a parent; the holder goes into the tag so fillView can reuse the view
	 * lookups when the row is recycled.
	 */
	protected View createView(){
		View ret = getLayoutInflater().inflate(R.layout.list_item_view_usertrend_timeline, null);
		TrendViewHolder viewHolder = new TrendViewHolder(ret);
		viewHolder.timeLine.setTextLocation(TimelineNode.TextLocation.Right);
		ret.setTag(viewHolder);
		return ret;
	}
	
	protected void fillView(View convertView, int index)
	{
		TrendViewHolder viewHolder = (TrendViewHolder)convertView.getTag();
		Object info = model.get(index);
		// The color depends on the row index, not the item, and must be set before the
		// type-specific fill because ContentFormat and TrendViewHolder.fill both read it.
		Object[] colorInfo = getNodeColor(index);
		viewHolder.setColor((Integer)colorInfo[0], (String)colorInfo[1]);
		viewHolder.timeLine.setNodeColor((Integer)colorInfo[0]);

		// An object of any other type leaves the recycled row showing whatever it last held, apart
		// from the new color.
		if(info instanceof EventInfo)
		{
			fillEventInfo(convertView, (EventInfo)info);
		} 
		else if(info instanceof HelpDetail)	
		{
			fillHelpDetail(convertView, (HelpDetail)info);
		} 
		else if(info instanceof News){
			fillNews(convertView, (News)info);
		} 
		else if(info instanceof ShareResource)
		{
			fillShareResource(convertView, (ShareResource)info);
		}
	}
	
	private void fillHelpDetail(View view, HelpDetail model) {
        TrendViewHolder viewHolder = (TrendViewHolder)view.getTag();

        CharSequence content = ContentFormat.format(this, model, viewHolder.getColorStr(), userId);
		// getDistance returns an array whose elements 0 and 1 are joined in that order to form the
		// distance text.
		String[] id = WidgetUtil.getDistance(getBaseContext(), model.getDistance());
        viewHolder.fill(
            timeFormat.format(model.getTrendCreateTime()), 
            new StringBuilder(String.valueOf(id[0])).append(id[1]).toString(), 
            dayWeekFormat.format(model.getTrendCreateTime()),
            content);
        // Help items have no pictures, so the photo area is hidden explicitly; otherwise a
        // recycled row could keep another item's thumbnails.
        viewHolder.infoPhotos.setVisibility(View.GONE);
        // The listener casts this tag back to Long, so the id stored here has to box to a Long.
        viewHolder.infoContainer.setTag(model.getId());
        viewHolder.infoContainer.setOnClickListener(viewHelpClickListener);
    }

    private void fillEventInfo(View view, EventInfo model) {
        TrendViewHolder viewHolder = (TrendViewHolder)view.getTag();

        CharSequence content = ContentFormat.format(this, model, viewHolder.getColorStr(), userId);
		String[] id = WidgetUtil.getDistance(getBaseContext(), model.getDistance());
		
		viewHolder.fill(
            timeFormat.format(model.getTrendCreateTime()), 
            new StringBuilder(String.valueOf(id[0])).append(id[1]).toString(), 
            dayWeekFormat.format(model.getTrendCreateTime()),
            content);
        // Shows only the single event image, using the URL from getImageUrl without the _80x80
        // size used for news and shares.
        if (StringUtil.isNotEmpty(model.getEventImageId())) {
			FlowDisplayIconsHelper.displayNormalImages (
				this, viewHolder.infoPhotos,
				new String[] {ImageUtil.getImageUrl(model.getEventImageId(), this)},
				photoSize, imageOnClickListener);
        } else {
            viewHolder.infoPhotos.setVisibility(View.GONE);
        }
        viewHolder.infoContainer.setTag(model.getId());
        viewHolder.infoContainer.setOnClickListener(viewActivityClickListener);
    }

    private void fillNews(View view, News model) {
        TrendViewHolder viewHolder = (TrendViewHolder)view.getTag();

        CharSequence content = ContentFormat.format(this, model, viewHolder.getColorStr(), userId);
		String distance = null;
		// News is the only type whose distance is checked for null; a null distance leaves the
		// string null, and fill then hides the distance view.
		if(model.getDistance() != null){
			String[] id = WidgetUtil.getDistance(getBaseContext(), model.getDistance());
			distance = new StringBuilder(String.valueOf(id[0])).append(id[1]).toString();
		}
		viewHolder.fill(
            timeFormat.format(model.getCreateTime()), 
            distance, 
            dayWeekFormat.format(model.getCreateTime()),
            content);
        if (!CollectionUtil.isEmpty(model.getImageIds())) {
			// Each id is replaced in place by its _80x80 thumbnail URL; the image click handler
			// strips the size again before opening the full view.
			String[] images = model.getImageIds().toArray(new String[model.getImageIds().size()]);
			for (int i = 0; i < images.length; ++i) {
				images[i] = ImageUtil.getImageUrl(images[i], "_80x80", this);
			}
			FlowDisplayIconsHelper.displayNormalImages(
				this, viewHolder.infoPhotos, 
				images, photoSize, imageOnClickListener);
			} else {
				viewHolder.infoPhotos.setVisibility(View.GONE);
        }
        viewHolder.infoContainer.setTag(model.getId());
        viewHolder.infoContainer.setOnClickListener(viewNewsClickListener);
    }

    private void fillShareResource(View view, ShareResource model) {
        TrendViewHolder viewHolder = (TrendViewHolder)view.getTag();

		CharSequence content = ContentFormat.format(this, model, viewHolder.getColorStr(), userId);
		String[] id = WidgetUtil.getDistance(getBaseContext(), model.getDistance());
		viewHolder.fill(
            timeFormat.format(model.getTrendCreateTime()), 
            new StringBuilder(String.valueOf(id[0])).append(id[1]).toString(), 
            dayWeekFormat.format(model.getTrendCreateTime()),
            content);
        String[] images = model.getImages();
        // A null or empty array hides the photo area.
        if (images == null || images.length == 0) {
            viewHolder.infoPhotos.setVisibility(View.GONE);
        } else {
			// Built as a new array so the model's own image ids stay unchanged.
			String[] newImages = new String[images.length];
			for (int i = 0; i < images.length; ++i) {
				newImages[i] = ImageUtil.getImageUrl(images[i], "_80x80", this);
			}
			FlowDisplayIconsHelper.displayNormalImages(
				this, viewHolder.infoPhotos,
				newImages, photoSize, imageOnClickListener);
        }
        viewHolder.infoContainer.setTag(model.getId());
        viewHolder.infoContainer.setOnClickListener(viewShareResourceClickListener);
    }
	
	/**
	 * Each of the four row listeners reads the id that the matching fill method left in the
	 * container's tag.
	 */
	private View.OnClickListener viewHelpClickListener = new View.OnClickListener(){
		public void onClick(View v){
			viewHelp((Long)v.getTag());
		}
	};
	
	private void viewHelp(Long id){
		Intent intent = new Intent(this, HelpDetailActivity.class);
		intent.putExtra("helpId", id);
		startActivity(intent);
	}
	
	private View.OnClickListener viewNewsClickListener = new View.OnClickListener(){
		public void onClick(View v){
			viewNews((Long)v.getTag());
		}
	};
	
	private void viewNews(Long id){
		Intent intent = new Intent(this, ViewNewsActivity.class);
		intent.putExtra("newsId", id);
		startActivity(intent);
	}
	
	private View.OnClickListener viewActivityClickListener = new View.OnClickListener(){
		public void onClick(View v){
			viewActivity((Long)v.getTag());
		}
	};
	
	private void viewActivity(Long id){
		Intent intent = new Intent(this, ActivityDetailActivity.class);
		intent.putExtra("activityId", id);
		startActivity(intent);
	}
	
	private View.OnClickListener viewShareResourceClickListener = new View.OnClickListener(){
		public void onClick(View v){
			viewShareResource((Long)v.getTag());
		}
	};
	
	private void viewShareResource(Long id){
		Intent intent = new Intent(this, BorrowDetailActivity.class);
		// Each detail screen gets the id under its own extra key.
		intent.putExtra("borrow.resource.id", id);
		startActivity(intent);
	}
	
	/**
	 * Tapping a thumbnail opens the viewer on the URL with its size suffix removed; the more
	 * button does nothing.
	 */
	FlowDisplayIconsHelper.Listener imageOnClickListener = new FlowDisplayIconsHelper.Listener() {
		public void onIconClick(Long id, String imageUrl) {
			showBigImage(ImageUtil.removeUrlSize(imageUrl));
		}
		public void onMoreClick(FlowLayout flowLayout) {}
	};

	private void showBigImage(String imageUrl){
		Intent intent = new Intent(this, ImagePagerActivity.class);
		// Passes a one-element array at position 0, so the pager shows only the tapped picture.
		intent.putExtra("com.nostra13.universalimageloader.IMAGES", new String[]{imageUrl});
		intent.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", 0);
		startActivity(intent);
	}
	
	/**
	 * Backs the list with model plus one trailing row for the loading footer, and overrides the
	 * SupportPullToLoadAdapter hooks that load data and store the results.
	 */
	private class ListAdapter extends SupportPullToLoadAdapter
	{
		ListAdapter(Activity context){
			super(context);
		}
		
		@Override
		protected boolean locateBeforeReload(){
			return defaultNeedReLocateCheck();
		}
		
		public int getViewTypeCount(){
			return 2;
		}
		
		/**
		 * The last position is type 1 and every other position is type 0, which keeps the footer
		 * from being recycled as a timeline row; with 3 items getCount is 4, so position 3 is the
		 * footer.
		 */
		public int getItemViewType(int position){
			return position == getCount() - 1? 1 : 0;
		}
		
		/** One extra row at the end for the bottom loading view. */
		public int getCount()
		{
			// An empty or null model gives 0 rows, so no footer is shown before the first results
			// arrive.
			return CollectionUtil.isEmpty(model) ? 0 : model.size() + 1;
		}
		
		public Object getItem(int position)
		{
			// Returns the position itself; rows read the model directly in fillView instead of
			// going through getItem.
			return position;
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			if(position == getCount() - 1)
			{
				view = super.getBottomLoadingView();
			}
			else
			{
				// Footer rows never reach this branch, and separate view types keep the footer out
				// of the timeline recycle pool, so a non-null convertView here carries a
				// TrendViewHolder tag.
				if(convertView == null)
				{
					convertView = createView();
				}
				fillView(convertView, position);
				view = convertView;
			}
			
			return view;
		}

		@Override
		public void updateContent(List<?> resultModel, boolean isLoadMore) {
			// A null result counts as empty: a reload then clears the list, and a load-more adds
			// nothing.
			if(resultModel == null){
				resultModel = Collections.emptyList();
			}
			if (model == null)
			{
				model = new ArrayList<Object>();
			}
			// Load-more appends after the last item, whose time getQueryTime uses for the next
			// request; a reload replaces the whole list.
			if(isLoadMore){
				model.addAll(resultModel);
			} else {
				model.clear();
				model.addAll(resultModel);
			}
		}

		@Override
		public void getMoreDataFromServer(ListLoadCallback callback) {
			// Coordinate element 1 is passed before element 0, in the service's argument order;
			// Double.valueOf throws NumberFormatException if either string is not a number.
			String[] coordinate = getSp().getCoordinate();
			// Requests 10 items, using the last loaded item's time as the query time.
			viewUserTrendService.getUserTrends(userId, Double.valueOf(coordinate[1]), Double.valueOf(coordinate[0]), getQueryTime(), 10, ViewUserTrendActivity.this, callback);
		}

		@Override
		public void reloadDataFromServer(ListLoadCallback callback) {
			String[] coordinate = getSp().getCoordinate();
			// A reload queries with the current time instead of the last item's time, so it does
			// not depend on what is already loaded.
			viewUserTrendService.getUserTrends(userId, Double.valueOf(coordinate[1]), Double.valueOf(coordinate[0]), System.currentTimeMillis(), 10, ViewUserTrendActivity.this, callback);
		}
	}
}
