/*
 * Shows a list of help entries from MyAidService, with a loading row that always stays last.
 * Tapping an entry's icon or user area opens that user, and tapping its detail text opens the
 * entry. onCreateView builds the list and starts the first load; each result reaches
 * updateContent, which replaces myAids and redraws. createMyAidItem stores a HelpDetailViewHolder
 * in each row's tag, and fillItem reads it back and tags the clickable views with the ids onClick
 * uses.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.galdarix.R;
import org.galdarix.bean.HelpDetail;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.MyAidService;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class MyAidFragment extends Fragment implements View.OnClickListener{

	private View rootView;
	private ListView listView;
	private MyAidListAdapter listAdapter;
	
	private List<HelpDetail> myAids;
	
	private String listTitleTemplate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_my_aid, container, false);
		
		listTitleTemplate=getString(R.string.my_aid_list_title_template1);
		
		listView = (ListView) rootView.findViewById(R.id.myAidListView);
		// A transparent selector removes the default highlight when a row is pressed.
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listAdapter = new MyAidListAdapter();
		listView.setAdapter(listAdapter);
		// Only bottom loading is attached, matching the loading row the adapter keeps last.
		new ListViewPullToAutoLoadManager(getActivity(), LoadType.BOTTOM,
				listView);
		// dataCallback is a field initialized when the fragment is constructed, so it is already
		// set here; false is the same flag the adapter uses for a reload.
		MyAidService.getInstance(getActivity().getApplication()).getAids(
				getActivity(), false, dataCallback);
		return rootView;
	}

	ListLoadCallback dataCallback = new ListLoadCallback() {

		@Override
		public void execute(CallbackResult result, List<?> data) {
			listAdapter.updateContent(data, false);
		}
	};

	private View createMyAidItem() {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.list_item_my_aid, null);
		view.setTag(new HelpDetailViewHolder(view));
		return view;
	}

	/**
	 * Built once per inflated row. The fragment is made the click listener for the icon, user area
	 * and detail text here, so fillItem only has to update their tags.
	 */
	private class HelpDetailViewHolder {
		ImageView icon;
		ImageView sex;
		TextView title;
		TextView reward;
		TextView user;
		View userContainer;
		View certified;
		View student;
		TextView history;
		TextView detail;

		HelpDetailViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.myAidListIcon);
			icon.setOnClickListener(MyAidFragment.this);
			sex = (ImageView) view.findViewById(R.id.myAidListUserSex);
			title = (TextView) view.findViewById(R.id.myAidListTitle1);
			title.setVisibility(View.VISIBLE);
			reward = (TextView) view.findViewById(R.id.myAidListReward);
			reward.setVisibility(View.VISIBLE);
			user = (TextView) view.findViewById(R.id.myAidListUser);
			userContainer = view.findViewById(R.id.myAidListUserContainer);
			userContainer.setOnClickListener(MyAidFragment.this);
			certified = view.findViewById(R.id.myAidListCertified);
			student = view.findViewById(R.id.myAidListStudent);
			history = (TextView) view.findViewById(R.id.myAidListHistory);
			detail = (TextView) view.findViewById(R.id.myAidListDetail);
			detail.setOnClickListener(MyAidFragment.this);

		}
	}

	private class MyAidListAdapter extends SupportPullToLoadAdapter {

		public MyAidListAdapter() {
			super(MyAidFragment.this.getActivity());
		}

		// The last row is always the bottom loading view
		@Override
		public int getItemViewType(int position) {
			// Type 0 marks the loading row and 1 every entry row; declaring two types keeps the
			// ListView from passing a loading view back as convertView for an entry row.
			return position == getCount() - 1 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			// One extra row is counted for loading: with three entries the count is 4 and position
			// 3 is the loading row; with no list yet, the loading row is the only row.
			return myAids == null ? 1 : myAids.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == getCount() - 1 ? null : myAids
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position == getCount() - 1 ? -1 : myAids.get(position)
					.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The loading row ignores convertView. Entry rows always get a view from
			// createMyAidItem, whose tag fillItem needs.
			if (position == getCount() - 1)
				return getBottomLoadingView();

			if (convertView == null) {
				convertView = createMyAidItem();
			}
			fillItem(convertView, myAids.get(position));
			return convertView;
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			// isAppend is not used: each result replaces myAids entirely before the list is
			// redrawn.
			myAids = (List<HelpDetail>) result;
			listAdapter.notifyDataSetChanged();
		}

		@Override
		public void getMoreDataFromServer(ListLoadCallback callback) {
			MyAidService.getInstance(getActivity().getApplication()).getAids(
					getActivity(), true, callback);
		}

		@Override
		public void reloadDataFromServer(ListLoadCallback callback) {
			MyAidService.getInstance(getActivity().getApplication()).getAids(
					getActivity(), false, callback);
		}

	}

	private void fillItem(View view, HelpDetail model) {
		HelpDetailViewHolder vh = (HelpDetailViewHolder) view.getTag();
		YGMApplication.displayIcon(
				ImageUtil.getImageUrl(model.getUserImageId(), getActivity()),
				vh.icon);
		vh.icon.setTag(model.getUserId());
		WidgetUtil.setSexIcon(vh.sex, model.getUserSex());

		vh.user.setText(model.getUserName());

		WidgetUtil.setHelpHistory(vh.history, model.getProvideHelpNum(),
				model.getHelpPersonNum(), model.getAskHelpNum());

		vh.userContainer.setTag(model.getUserId());

		vh.detail.setText(model.getDetail());
		vh.detail.setTag(model.getId());

		WidgetUtil.toggleByFlagMatch(vh.certified, FlagUtil.CERTIFIED, model.getUserFlag());
		WidgetUtil.toggleByFlagMatch(vh.student, FlagUtil.STUDENT, model.getUserFlag());
		// The template marks two slots as 1$ and 2$: 1$ becomes the getTimeBefore text for the end
		// time and 2$ the user name. The filled string is then parsed as HTML, so markup in the
		// template is rendered.
		String title = listTitleTemplate.replace("1$",
				WidgetUtil.getTimeBefore(getActivity().getBaseContext(),
						model.getEndAt()));
		title = title.replace("2$", model.getUserName());
		vh.title.setText(Html.fromHtml(title));

		// A reward of 5, for example, shows as +5 followed by the credits text.
		vh.reward.setText("+" + model.getRewardNum() + getString(R.string.credits));
	}

	@Override
	public void onClick(View view) {
		// The icon and the user area both carry the user id, so they share one branch, while the
		// detail text carries the entry id; any other view id does nothing.
		switch(view.getId()){
		case R.id.myAidListIcon:
		case R.id.myAidListUserContainer:
			Intent intent = new Intent(getActivity(), ViewUserActivity.class);
			intent.putExtra("userId", (Long) view.getTag());
			startActivity(intent);
			break;
		case R.id.myAidListDetail:
			intent = new Intent(getActivity(), HelpDetailActivity.class);
			intent.putExtra("helpId", (Long) view.getTag());
			startActivity(intent);
			break;
		}
		
	}
}
