/*
 * Shows a paged list of the groups linked to one community, and lets the viewer follow a group or,
 * in manager mode, remove it from the community. After the view is built, a posted task starts a
 * location lookup; each location result stores the coordinates and asks the list manager to load.
 * The adapter's getMoreDataFromServer sends the inherited page counter and coordinates to
 * GroupFollowService, then updates the progress bar, the empty tip and the add button's count
 * before passing the data on. The shared model list is replaced on a first-page load and grown on
 * appends, and results from the search and group screens either reload it or patch one row.
 */
package org.galdarix.activitys.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.GroupInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.location.LocateResultCallback;
import org.galdarix.common.location.LocationManager;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.FollowService;
import org.galdarix.service.GroupFollowService;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class FollowGroupFragment extends Fragment implements View.OnClickListener {
	/**
	 * Tells the search screen's result apart from the VIEW_GROUP result in onActivityResult.
	 */
	private final static int SEARCH_GROUP_REQUEST_CODE = 100;
	/**
	 * Stays -1 when the argument is absent, and initView then builds nothing.
	 */
	private long communityId;
	private boolean isFans;
	/**
	 * Manager mode is the single case !isFans && isManager, and it gates the add button, the row
	 * button's meaning and the count label.
	 */
	private boolean isManager;
	/**
	 * Shared by the adapter and the service callbacks; a first-page load swaps in the result list,
	 * so other code must not keep an old reference.
	 */
	private List<GroupInfo> model = new ArrayList<GroupInfo>();
	private ListView followGroupList;
	private FollowGroupAdapter adapter;
	private ListViewPullToAutoLoadManager listViewManager;
	private View rootView;
	private Button followGroupAddBtn;
	/**
	 * Kept so the adapter can inflate rows later in createGroupView.
	 */
	private LayoutInflater inflater;
	/**
	 * Handler() binds to the looper of the thread that creates the fragment.
	 */
	private Handler handler = new Handler();
	private TextView noResultTip;
	private ProgressBar loadProgressBar;
	/**
	 * Both coordinates stay 0.0 until the first location result arrives, and that value is what a
	 * load sends before then.
	 */
	private double lng;
	private double lat;
	private GroupFollowService groupFollowService;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		communityId = args.getLong("communityId", -1);
		isFans = args.getBoolean("isFans", false);
		isManager = args.getBoolean("isManager", false);
		rootView = inflater.inflate(R.layout.fragment_group_follow_group, null);
		this.inflater = inflater;
		initView();
		return rootView;
	}

	public void initView() {
		// Skips all setup when no community id was given or the fragment is not attached, leaving
		// every view field null.
		if (-1 != communityId && this.isAdded()) {
			followGroupList = (ListView) rootView
					.findViewById(R.id.followGroupList);
			followGroupList.setAdapter(adapter = new FollowGroupAdapter(
					getActivity()));
			listViewManager = new ListViewPullToAutoLoadManager(getActivity(),
					LoadType.BOTTOM, followGroupList);

			followGroupAddBtn = (Button) rootView
					.findViewById(R.id.followGroupAddBtn);
			followGroupAddBtn.setOnClickListener(this);
			// Outside manager mode the button keeps the visibility set in the layout.
			if (!isFans && isManager) {
				followGroupAddBtn.setVisibility(View.VISIBLE);
			}

			noResultTip = (TextView) rootView.findViewById(R.id.noResultTip);
			loadProgressBar = (ProgressBar) rootView
					.findViewById(R.id.loadProgressBar);
			// Hidden again by the first server response in getMoreDataFromServer.
			loadProgressBar.setVisibility(View.VISIBLE);
			groupFollowService = GroupFollowService.getInstance();
			// Posting defers the location request until after onCreateView has returned the view.
			handler.post(new Runnable() {

				@Override
				public void run() {
					LocationManager.getInstnace(
							FollowGroupFragment.this.getActivity()
									.getApplication()).start(
							new LocateResultCallback() {

								@Override
								public void onReceiveLocation(Result result,
										double lng, double lat) {
									FollowGroupFragment.this.lat = lat;
									FollowGroupFragment.this.lng = lng;
									// Each location result triggers another load with the new
									// coordinates.
									listViewManager.processLoadMore();
								}
							});
				}
			});

		}
	}

	@Override
	public void onClick(View view) {
		// Final so the service callbacks below can capture them.
		final Button btn;
		final GroupInfo group;
		switch (view.getId()) {
		case R.id.followGroupAddBtn:
			Intent intent = new Intent(getActivity(), SearchGroupActivity.class);
			intent.putExtra("communityId", communityId);
			intent.putExtra("type", "NGO");
			startActivityForResult(intent, SEARCH_GROUP_REQUEST_CODE);
			break;
		case R.id.aroundGroupGroupViewContainer:
			// fillGroupItem stores the group id as a Long tag on the row container.
			long groupId = (Long) view.getTag();
			intent = new Intent(getActivity(), GroupHomeActivity.class);
			intent.putExtra("groupId", groupId);
			startActivityForResult(intent, Constants.RequestCode.VIEW_GROUP.value);
			break;
		case R.id.aroundGroupAddGroupBtn:
			btn = (Button) view;
			group = (GroupInfo) view.getTag();
			if (!isFans && isManager) {
				// Manager mode: removes the group from this community's list instead of following
				// it.
				groupFollowService.cancelGroupFollow(getActivity(), communityId,
						group.getId(), new LoadCallback() {

							@Override
							public void execute(CallbackResult result,
									Object... obj) {
								if (result == CallbackResult.SUCCESS) {
									// The row is dropped from the model even when the fragment is
									// detached; only the view updates are skipped.
									model.remove(group);
									if (!isAdded()) {
										return;
									}
									String followGroupAddText = getString(R.string.follow_more_ngo);
									// String.replace swaps every "0" character in the resource
									// text for the count, e.g. with 3 groups left each "0" becomes
									// "3".
									followGroupAddText = followGroupAddText
											.replace("0", ""
													+ model.size());
									followGroupAddBtn
											.setText(followGroupAddText);

									adapter.notifyDataSetChanged();
								}
							}
						});
			} else {
				FollowService.getInstance().addFollow(getActivity(),
						group.getId(), Constants.TYPE_COMMUNITY,
						new LoadCallback() {

							@Override
							public void execute(CallbackResult result,
									Object... obj) {
								if (result == CallbackResult.SUCCESS) {
									toggleBtn(btn, false);
									// Relate type 1 makes fillGroupItem draw the row as followed
									// when it is rebound.
									group.setRelateType(1);
								}
							}
						});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful search may have linked new groups, so the list reloads from page 1.
		if (requestCode == SEARCH_GROUP_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				adapter.reloadView();
			}
		}
		if (resultCode == Activity.RESULT_OK
				&& requestCode == Constants.RequestCode.VIEW_GROUP.value) {
			// A missing id gives -1, which matches no row unless a group really has id -1.
			long groupId = data.getLongExtra("groupId", -1);
			boolean isFollow = data.getBooleanExtra("isFollow", false);
			onGroupFollowStatusChanged(groupId, isFollow);
		}
	}

	/**
	 * Stops at the first matching row; 1 marks it followed and -1 lets fillGroupItem show the
	 * follow button again.
	 */
	private void onGroupFollowStatusChanged(long groupId, boolean isFollow) {
		if (model != null) {
			for (GroupInfo g : model) {
				if (g.getId() == groupId) {
					g.setRelateType(isFollow ? 1 : -1);
					adapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}

	/**
	 * Reads the fragment's model directly, so every model change must be followed by
	 * notifyDataSetChanged.
	 */
	private class FollowGroupAdapter extends SupportPullToLoadAdapter {

		public FollowGroupAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public int getCount() {
			return CollectionUtil.size(model);
		}

		@Override
		public Object getItem(int position) {
			return model == null ? null : model.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every bind must reset all holder fields set below.
			if (convertView == null) {
				convertView = createGroupView();
			}
			fillGroupItem(convertView, model.get(position));
			return convertView;
		}

		private void fillGroupItem(View convertView, final GroupInfo groupInfo) {
			final GroupViewHolder holder = (GroupViewHolder) convertView
					.getTag();
			YGMApplication.displayIcon(
					ImageUtil.getImageUrl(groupInfo.getIconId(),
							getActivity()), holder.aroundGroupIcon);
			holder.aroundGroupIcon.setTag(groupInfo);
			WidgetUtil.setText(holder.aroundGroupName, groupInfo.getName());
			WidgetUtil.setGroupType(holder.aroundGroupListCertifiedFlag,
					groupInfo.getType());

			// The news line is the time since the latest message, a space, then that message or
			// the no-trends text when it is empty.
			StringBuilder news = new StringBuilder();
			news.append(
					WidgetUtil.getTimeBefore(getActivity(),
							groupInfo.getLatestMessageAt())).append(" ")
					.append(StringUtil.isEmpty(groupInfo.getLatestMessage()) ? getString(R.string.no_trends)
							: groupInfo.getLatestMessage());
			WidgetUtil.setText(holder.aroundGroupNews, news.toString());

			// The resource text holds placeholders 1$ to 4$; e.g. 12 members turn "1$" into "12",
			// and the last two take the first two distance entries before the text is parsed as
			// HTML.
			String baseInfo = getString(R.string.around_group_base_info);
			baseInfo = baseInfo.replace("1$",
					String.valueOf(groupInfo.getMemberNumber()));
			baseInfo = baseInfo.replace("2$",
					String.valueOf(groupInfo.getFollowedUserNumber()));
			String[] distance = WidgetUtil.getDistance(getActivity(),
					groupInfo.getDistance());
			baseInfo = baseInfo.replace("3$", distance[0]);
			baseInfo = baseInfo.replace("4$", distance[1]);
			WidgetUtil.setText(holder.aroundGroupInfo,
					Html.fromHtml(baseInfo));

			// host has authority to remove this group from community
			if (!isFans && isManager) {
				holder.aroundGroupAddGroupBtn.setText("取消关注");
				holder.aroundGroupAddGroupBtn
						.setOnClickListener(FollowGroupFragment.this);
				holder.aroundGroupAddGroupBtn.setTag(groupInfo);
			} else {
				// Relate types 1 and 2 count as already followed and get a grey, unclickable
				// button.
				if (groupInfo.getRelateType() == 1
						|| groupInfo.getRelateType() == 2) {
					toggleBtn(holder.aroundGroupAddGroupBtn, false);
				} else {
					toggleBtn(holder.aroundGroupAddGroupBtn, true);
					holder.aroundGroupAddGroupBtn
							.setOnClickListener(FollowGroupFragment.this);
					holder.aroundGroupAddGroupBtn.setTag(groupInfo);
				}
			}

			holder.aroundGroupGroupViewContainer
					.setOnClickListener(FollowGroupFragment.this);
			// onClick casts this tag back to a Long group id.
			holder.aroundGroupGroupViewContainer.setTag(groupInfo.getId());
		}

		private View createGroupView() {
			View vg = inflater.inflate(R.layout.list_item_around_group, null);
			GroupViewHolder vh = new GroupViewHolder(vg);
			vg.setTag(vh);
			return vg;
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			if (isAppend) {
				// An append moves to the next page; a replace sets page 2, since the first page
				// has just been loaded.
				page++;
				model.addAll((List<GroupInfo>) result);
			} else {
				page = 2;
				model = (List<GroupInfo>) result;
			}
		}

		@Override
		public void getMoreDataFromServer(final ListLoadCallback callback) {
			// Sends the current page and the coordinates as strings, so "0.0" goes out before any
			// location result.
			groupFollowService.findGroupFollows(
					getActivity(),
					communityId,
					isFans,
					page,
					String.valueOf(lat),
					String.valueOf(lng),
					new ListLoadCallback() {

						@Override
						public void execute(CallbackResult result,
								List<?> data) {
							loadProgressBar.setVisibility(View.GONE);
							// The empty tip shows only when this response is empty and no earlier
							// rows stay loaded.
							noResultTip
									.setVisibility(CollectionUtil
											.isEmpty(data)
											&& (page == 1 || model.isEmpty()) ? View.VISIBLE
											: View.GONE);
							if (isManager && !isFans && isAdded()) {
								// The count covers the rows already loaded plus this response;
								// a page 1 load replaces the model.
								String followGroupAddText = getString(R.string.follow_more_ngo);
								followGroupAddText = followGroupAddText
										.replace("0",
												String.valueOf((page == 1 ? 0 : model.size())
														+ CollectionUtil.size(data)));
								followGroupAddBtn.setText(followGroupAddText);
							}
							// Callers that do not need the data may pass null.
							if (callback != null) {
								callback.execute(result, data);
							}
						}
					});
		}

		/**
		 * Left empty; full reloads go through reloadView.
		 */
		@Override
		public void reloadDataFromServer(ListLoadCallback callback) {
		}

		public void reloadView() {
			// Restarts at page 1, and the callback replaces the model with the first page before
			// redrawing.
			page = 1;
			getMoreDataFromServer(new ListLoadCallback() {

				@Override
				public void execute(CallbackResult result, List<?> data) {
					updateContent(data, false);
					FollowGroupAdapter.this.notifyDataSetChanged();
				}
			});
		}

		/**
		 * Caches the row's view lookups so binding does not search the layout again.
		 */
		private class GroupViewHolder {
			ImageView aroundGroupIcon;
			TextView aroundGroupName;
			ImageView aroundGroupListCertifiedFlag;
			TextView aroundGroupNews;
			TextView aroundGroupInfo;
			Button aroundGroupAddGroupBtn;
			View aroundGroupGroupViewContainer;

			public GroupViewHolder(View vg) {
				aroundGroupIcon = (ImageView) vg
						.findViewById(R.id.aroundGroupIcon);
				aroundGroupName = (TextView) vg
						.findViewById(R.id.aroundGroupName);
				aroundGroupListCertifiedFlag = (ImageView) vg
						.findViewById(R.id.aroundGroupListCertifiedFlag);
				aroundGroupNews = (TextView) vg
						.findViewById(R.id.aroundGroupNews);
				aroundGroupInfo = (TextView) vg
						.findViewById(R.id.aroundGroupInfo);
				aroundGroupGroupViewContainer = vg
						.findViewById(R.id.aroundGroupGroupViewContainer);
				aroundGroupAddGroupBtn = (Button) vg
						.findViewById(R.id.aroundGroupAddGroupBtn);
			}

		}

	}

	/**
	 * Active shows the orange add button; inactive shows the grey followed state and blocks
	 * clicks.
	 */
	private void toggleBtn(Button btn, boolean active) {
		if (active) {
			btn.setBackgroundResource(R.drawable.orange_button);
			btn.setClickable(true);
			btn.setText(R.string.add_group);
		} else {
			btn.setBackgroundResource(R.drawable.dark_grey_button);
			btn.setClickable(false);
			btn.setText("已关注");
		}
	}
}
