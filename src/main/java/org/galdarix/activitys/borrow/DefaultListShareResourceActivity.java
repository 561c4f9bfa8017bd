/*
 * Base screen for lists of shared resources, where each subclass supplies only loadData for a
 * given page. initView wires the adapter and a pull-to-auto-load manager over listViewContainer,
 * then posts a reload 100 ms later. Results flow from loadData through defaultProcessLoadResult
 * into updateContent, which fills model. Each row shows the sharer, the tagged description,
 * category, credits, distance, borrow count and publish time, and a tap opens BorrowDetailActivity
 * with the resource id; a loading row follows the items whenever there are any.
 */
package org.galdarix.activitys.borrow;

import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseListViewActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.ShareResource;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.UserViewHolder;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public abstract class DefaultListShareResourceActivity extends BaseListViewActivity {

	/**
	 * Created on the first updateContent and then reused: reloads clear and refill the same list.
	 */
	private List<ShareResource> model;

	private BorrowItemAdapter listAdapter;

	/**
	 * Read once in initView and applied to each row's borrow count.
	 */
	private String borrowHistoryTemplate;

	private OnClickListener viewDetailListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			viewDetail(((ViewHolder) v.getTag()).id);
		}
	};

	@Override
	public void initView() {
		super.initView();

		borrowHistoryTemplate = getString(R.string.borrow_his_template);

		listAdapter = new BorrowItemAdapter();

		listView.setAdapter(listAdapter);

		final ListViewPullToAutoLoadManager am = new ListViewPullToAutoLoadManager(LoadType.BOTH, this, listViewContainer);

		// The first reload runs from a Handler post 100 ms later rather than inside initView.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				am.fireReload4NotPull();
			}
		}, 100);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.borrow_home_title);
	}

	protected boolean isNeedLocate() {
		return false;
	}

	@Override
	public void doOnClick(View v) {
	}

	private class BorrowItemAdapter extends SupportPullToLoadAdapter {

		BorrowItemAdapter() {
			super(DefaultListShareResourceActivity.this);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == getCount() - 1 ? 1 : 0;
		}

		@Override
		public int getCount() {
			// With 2 resources there are 3 rows, the loading row at index 2; an empty or missing
			// list shows no rows, not even the loading row.
			return model == null || model.isEmpty() ? 0 : model.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The loading row has no resource, so it reports -1 as item and Long.MIN_VALUE as id.
			return position == getCount() - 1 ? -1 : model.get(position);
		}

		@Override
		protected boolean locateBeforeReload() {
			// Subclasses opt into locating before a reload by overriding isNeedLocate, which is
			// false here.
			return isNeedLocate();
		}

		@Override
		public long getItemId(int position) {
			return position == getCount() - 1 ? Long.MIN_VALUE : model.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == getCount() - 1) {
				return super.getBottomLoadingView();
			}

			if (convertView == null) {
				convertView = createBorrowItem();
			}
			fillBorrowItem(model.get(position), convertView);
			return convertView;
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			if (model == null) {
				model = new ArrayList<ShareResource>();
			}

			// A null page is treated as empty, so a reload that returns nothing clears the list.
			if (result == null) {
				result = Collections.emptyList();
			}

			if (isAppend) {
				model.addAll((List<ShareResource>) result);
			} else {
				model.clear();
				model.addAll((List<ShareResource>) result);
			}
		}

		@Override
		public void getMoreDataFromServer(final ListLoadCallback callback) {
			// Passes page as it stands, since this method does not advance it, whereas a reload
			// always asks for page 1.
			loadData(page, new LoadCallback() {

				@Override
				public void execute(CallbackResult result, Object... obj) {
					defaultProcessLoadResult(callback, false, result, obj);
				}
			});
		}

		@SuppressWarnings("unchecked")
		@Override
		public void reloadDataFromServer(final ListLoadCallback callback) {
			loadData(1, new LoadCallback() {

				@Override
				public void execute(CallbackResult result, Object... obj) {
					defaultProcessLoadResult(callback, true, result, obj);
				}
			});
		}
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

		ViewHolder(View v) {
			super(v, R.id.userName, R.id.sex, R.id.certified);
		}
	}

	private void viewDetail(long id) {
		Intent it = new Intent(this, BorrowDetailActivity.class);
		// BorrowUserManageActivity reads its resource id under this same key.
		it.putExtra("borrow.resource.id", id);
		startActivity(it);
	}

	private void fillBorrowItem(ShareResource res, View v) {
		ViewHolder vh = (ViewHolder) v.getTag();
		YGMApplication.displayIcon(ImageUtil.getImageUrl(res.getShareUserIcon(), "_42x42", this), vh.icon);
		WidgetUtil.setSimpleUserInfo(vh, res.getShareUserName(), res.getShareUserSex(), res.getShareUserFlag());
		// The resource name is wrapped in # marks and coloured, then followed by a space and the
		// description.
		vh.description.setText(Html.fromHtml("<font color='#bc771e'>" + "#" + res.getName() + "#" + "</font> "
				+ res.getDescription()));
		vh.category.setText(res.getCategory());
		vh.credits.setText(String.valueOf(res.getCredits()));
		WidgetUtil.setDistance(vh.distance, res.getDistance());
		WidgetUtil.setTextByTemplate(borrowHistoryTemplate, vh.count, res.getCount());
		WidgetUtil.setTimeBefore(vh.publishAt, res.getPublishAt());
		// The id is kept on the holder because the click listener reads it from the row's tag.
		vh.id = res.getId();
	}

	private View createBorrowItem() {
		View v = getLayoutInflater().inflate(R.layout.list_item_borrow, null);
		v.setTag(new ViewHolder(v));
		// The whole row is clickable; viewDetailListener reaches the id through the ViewHolder tag
		// set just above.
		v.setOnClickListener(viewDetailListener);
		return v;
	}

	/**
	 * Implementations fetch the given page and report through callback, whose result the adapter
	 * hands to defaultProcessLoadResult.
	 */
	protected abstract void loadData(int page, LoadCallback callback);

}
