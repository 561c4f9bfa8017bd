/*
 * Shows the user's pending aid requests, as HelpDetail rows, in a list that loads both on reload
 * and on reaching the end. The first load starts shortly after the view is built. Both load paths
 * call MyAidService.getPendingAids, and the results pass into updateContent through
 * defaultProcessLoadResult. Rows are drawn through a view holder kept in each row's tag. Tags on
 * the avatar, the name area and the detail text carry ids, and onClick reads them back to open the
 * matching activity.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.bean.HelpDetail;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.MyAidService;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class MyPendingAidFragment extends Fragment implements View.OnClickListener {

	private View rootView;

	private ListView listView;

	/**
	 * Stays null until the first result arrives; the adapter treats null as an empty list plus its
	 * footer row.
	 */
	private List<HelpDetail> myAids;

	private MyAidListAdapter listAdapter;

	/**
	 * Holds the placeholders "1$" and "2$", which fillItem fills for each row.
	 */
	private String listTitleTemplate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.activity_my_aid, container, false);

		listTitleTemplate = getString(R.string.my_aid_list_title_template0);
		listView = (ListView) rootView.findViewById(R.id.myAidListView);
		// A fully transparent colour, so pressed rows show no selector highlight.
		listView.setSelector(new ColorDrawable(0));
		listAdapter = new MyAidListAdapter();
		listView.setAdapter(listAdapter);
		// The manager is built on the list's container and is referenced only by the delayed
		// runnable below.
		final ListViewPullToAutoLoadManager loadManager = new ListViewPullToAutoLoadManager(LoadType.BOTH, getActivity(), (LinearLayout) rootView.findViewById(R.id.myAidListContainer));

		// 延迟启动数据加载
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Fires once, 100 ms after onCreateView posts it, on the handler of the thread
				// that created the view.
				loadManager.fireReload4NotPull();
			}
		}, 100);

		return rootView;
	}

	private class MyAidListAdapter extends SupportPullToLoadAdapter {

		public MyAidListAdapter() {
			super(getActivity());
		}

		/**
		 * The footer gets type 0 and data rows get type 1, so ListView never hands a recycled
		 * footer to a data row; with 3 items, position 3 is type 0 and positions 0 to 2 are type
		 * 1.
		 */
		public int getItemViewType(int position) {
			return position == getCount() - 1 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			// Always one more than the data size, for the loading footer: null gives 1, and 5
			// items give 6.
			return myAids == null ? 1 : myAids.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == getCount() - 1 ? null : myAids.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The footer has no backing item, so it reports id -1.
			return position == getCount() - 1 ? -1 : myAids.get(position).getId();
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			// Appending creates the list on first use; replacing stores the given list itself, so
			// a later append adds to that same list object.
			if (isAppend) {
				if (myAids == null) {
					myAids = new ArrayList<HelpDetail>();
				}
				myAids.addAll((List) result);
			} else {
				myAids = (List<HelpDetail>) result;
			}
		}

		@Override
		public void getMoreDataFromServer(final ListLoadCallback callback) {
			// 加载下一页数据的Service逻辑调用
			MyAidService.getInstance(getActivity().getApplication()).getPendingAids(getActivity(), true, new LoadCallback() {

				public void execute(CallbackResult result, Object... obj) {
					defaultProcessLoadResult(callback, false, result, obj);
				}
			});
		}

		@Override
		public void reloadDataFromServer(final ListLoadCallback callback) {

			// reload数据的Service逻辑调用
			MyAidService.getInstance(getActivity().getApplication()).getPendingAids(getActivity(), false, new LoadCallback() {

				public void execute(CallbackResult result, Object... obj) {
					defaultProcessLoadResult(callback, true, result, obj);
				}
			});
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// The footer check comes first, so fillItem never sees the extra position past the end
			// of myAids.
			if (position == getCount() - 1) {
				// 最后一个项目，返回固定的(加载中的)View
				return getBottomLoadingView();
			}

			if (convertView == null) {
				// 不存在可以重用的convertView对象时，创建新的convertView对象
				convertView = createMyAidItem();
			}

			// 将各个领域值填充到View中
			fillItem(convertView, myAids.get(position));
			return convertView;
		}
	}

	private View createMyAidItem() {
		View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_my_aid, null);
		// The holder looks up the child views once and wires their click listeners; fillItem gets
		// it back from the tag.
		view.setTag(new HelpDetailViewHolder(view));
		return view;
	}

	private void fillItem(View view, HelpDetail model) {
		@SuppressWarnings("deprecation")
		HelpDetailViewHolder vh = (HelpDetailViewHolder) view.getTag();
		// The icon and the user container are tagged with the user id, and the detail text with
		// the help id; onClick casts these tags to Long.
		YGMApplication.displayIcon(ImageUtil.getImageUrl(model.getUserImageId(), getActivity()), vh.icon);
		vh.icon.setTag(model.getUserId());
		WidgetUtil.setSexIcon(vh.sex, model.getUserSex());
		vh.user.setText(model.getUserName());
		WidgetUtil.setHelpHistory(vh.history, model.getProvideHelpNum(), model.getHelpPersonNum(), model.getAskHelpNum());
		vh.userContainer.setTag(model.getUserId());
		vh.detail.setText(model.getDetail());
		vh.detail.setTag(model.getId());
		WidgetUtil.toggleByFlagMatch(vh.certified, FlagUtil.CERTIFIED, model.getUserFlag());
		WidgetUtil.toggleByFlagMatch(vh.student, FlagUtil.STUDENT, model.getUserFlag());

		// Fills "1$" with relative time text, or with nothing when applyAt is null, then "2$" with
		// the user name. For example, "1$ 2$" becomes the time text, a space, and the name. The
		// result is rendered as HTML.
		String title = listTitleTemplate.replace("1$", model.getApplyAt() == null ? "" : WidgetUtil.getTimeBefore(getActivity().getBaseContext(), model.getApplyAt()));
		title = title.replace("2$", model.getUserName());
		vh.title.setText(Html.fromHtml(title));
	}

	@Override
	public void onClick(View view) {

		Intent intent;

		// Each branch reads the Long that fillItem stored in the clicked view's tag.
		switch (view.getId()) {
		case R.id.viewFinishAidBtn:// 已完成的帮助的按钮
			intent = new Intent(getActivity(), MyAidTabActivity.class);
			startActivity(intent);
			break;
		case R.id.myAidListIcon:
		case R.id.myAidListUserContainer:// 用户的头像和名字
			intent = new Intent(getActivity(), ViewUserActivity.class);
			intent.putExtra("userId", (Long) view.getTag());
			startActivity(intent);
			break;
		case R.id.myAidListDetail:// 跳到帮助详情页面
			intent = new Intent(getActivity(), HelpDetailActivity.class);
			intent.putExtra("helpId", (Long) view.getTag());
			startActivity(intent);
		}
	}

	private class HelpDetailViewHolder {
		// 用来显示帮助的发布时间和发布人
		TextView title;
		ImageView icon;
		ImageView sex;
		TextView user;
		TextView detail;
		TextView history;
		View certified;
		View student;
		View userContainer;

		HelpDetailViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.myAidListIcon);
			icon.setOnClickListener(MyPendingAidFragment.this);
			sex = (ImageView) view.findViewById(R.id.myAidListUserSex);
			title = (TextView) view.findViewById(R.id.myAidListTitle0);
			// The title view is forced visible whatever the layout sets.
			title.setVisibility(View.VISIBLE);
			user = (TextView) view.findViewById(R.id.myAidListUser);
			userContainer = view.findViewById(R.id.myAidListUserContainer);
			userContainer.setOnClickListener(MyPendingAidFragment.this);
			certified = view.findViewById(R.id.myAidListCertified);
			student = view.findViewById(R.id.myAidListStudent);
			history = (TextView) view.findViewById(R.id.myAidListHistory);
			detail = (TextView) view.findViewById(R.id.myAidListDetail);
			detail.setOnClickListener(MyPendingAidFragment.this);
		}
	}

}
