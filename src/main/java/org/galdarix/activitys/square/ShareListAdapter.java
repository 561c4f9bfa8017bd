/*
 * Supplies the rows for the share tab of the square list. It starts from the near-share list that
 * NearShareManager returns and draws each ShareResource into a recycled row, keeping the row's
 * ViewHolder in the view tag. Tapping a row opens BorrowDetailActivity with that resource's id.
 * updateContent replaces or extends the in-memory list and writes the whole list back to
 * NearShareManager. init must run before any other call, because it sets the activity used for
 * inflating rows, reading strings and starting screens.
 */
package org.galdarix.activitys.square;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.borrow.BorrowDetailActivity;
import org.galdarix.bean.ShareResource;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.NearShareManager;
import org.galdarix.view.UserViewHolder;

public class ShareListAdapter implements SquareItemListAdapter<ShareResource>, OnClickListener {

	private Activity activity;

	/**
	 * Null until init or updateContent sets it. getCount treats null as zero rows, but getItem and
	 * getItemId need a list to be present.
	 */
	private List<ShareResource> models;

	private String borrowHistoryTemplate;

	@Override
	public void init(BaseAdapter listAdapter, Activity activity) {
		this.activity = activity;
		borrowHistoryTemplate=activity.getString(R.string.borrow_his_template);
		models = NearShareManager.getInstance(activity.getApplication()).listAllNearShare();
	}

	/**
	 * Every row shares this one listener. It reads the id from the row's ViewHolder when the row
	 * is tapped, so it follows whichever item the recycled row shows at that moment.
	 */
	private OnClickListener viewDetailListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			viewDetail(((ViewHolder) v.getTag()).id);
		}
	};

	/**
	 * TimelineActivity.viewShareResource sends the same extra key to the same screen.
	 */
	private void viewDetail(long id) {
		Intent intent = new Intent(activity, BorrowDetailActivity.class);
		intent.putExtra("borrow.resource.id", id);
		activity.startActivity(intent);
	}

	@Override
	public int getCount() {
		return models == null ? 0 : models.size();
	}

	@Override
	public Object getItem(int position) {
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		return models.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when there is none to recycle. A reused row keeps its ViewHolder
		// and is just refilled.
		if (convertView == null) {
			convertView = createBorrowItem();
		}
		fillBorrowItem(models.get(position), convertView);
		return convertView;
	}

	private void fillBorrowItem(ShareResource res, View view) {
		ViewHolder vh = (ViewHolder) view.getTag();
		YGMApplication.displayIcon(ImageUtil.getImageUrl(res.getShareUserIcon(), "_42x42", activity), vh.icon);
		WidgetUtil.setSimpleUserInfo(vh, res.getShareUserName(), res.getShareUserSex(), res.getShareUserFlag());
		// Html.fromHtml renders the resource name between hash marks in a fixed font color,
		// followed by the plain description.
		vh.description.setText(Html.fromHtml("<font color='#bc771e'>#" + res.getName() + "#</font> " + res.getDescription()));
		vh.category.setText(res.getCategory());
		vh.credits.setText(String.valueOf(res.getCredits()));
		WidgetUtil.setDistance(vh.distance, res.getDistance());
		WidgetUtil.setTextByTemplate(borrowHistoryTemplate, vh.count, res.getCount());
		WidgetUtil.setTimeBefore(vh.publishAt, res.getPublishAt());
		// The id is stored on every fill, so a recycled row's click listener opens the resource
		// the row now shows.
		vh.id = res.getId();
	}

	private class ViewHolder extends UserViewHolder {

		ImageView icon = getIV(R.id.userIcon);

		TextView publishAt = getTV(R.id.publishAt);

		TextView description = getTV(R.id.description);

		TextView category = getTV(R.id.category);

		TextView credits = getTV(R.id.credits);

		TextView distance = getTV(R.id.distance);

		TextView count = getTV(R.id.count);

		Long id;

		ViewHolder(View view) {
			super(view, R.id.userName, R.id.sex, R.id.certified);
		}
	}

	private View createBorrowItem() {
		View view = activity.getLayoutInflater().inflate(R.layout.list_item_square_share, null);
		view.setTag(new ViewHolder(view));
		view.setOnClickListener(viewDetailListener);
		return view;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateContent(List<?> result, boolean isAppend) {
		// A null result counts as an empty page: in replace mode it empties the list, and in
		// append mode it changes nothing.
		if (result == null)
			result = new ArrayList<ShareResource>();
		if (!isAppend) {
			// Replace mode keeps the caller's list object as the model and passes false to the
			// manager. Append mode adds to the existing list and passes true.
			models = (List<ShareResource>) result;
			NearShareManager.getInstance(activity.getApplication()).updateAllNearShare(models, false);
		} else {
			if (!result.isEmpty()) {
				if (models == null) {
					models = new ArrayList<ShareResource>();
				}
				models.addAll((List<ShareResource>) result);
				NearShareManager.getInstance(activity.getApplication()).updateAllNearShare(models, true);
			}
		}
	}

	@Override
	public void onClick(View v) {
	}
}
