/*
 * Shows the users who follow one community as a list that loads more pages at the bottom.
 * onCreateView reads the communityId argument and, only when it is present, wires the ListView,
 * the inner adapter and a bottom auto-load manager, then posts a first load-more. The adapter's
 * getMoreDataFromServer asks GroupFollowService for the current page, and updateContent appends to
 * or replaces the shared users list and moves the page counter. Tapping a row opens that user's
 * profile; the add-contact button opens AddContacterActivity, and a successful result flags that
 * user as a contact and redraws the list.
 */
package org.galdarix.activitys.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.AddContacterActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.GroupFollowService;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class FollowGroupUserFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Handler on the thread that creates the fragment, used to defer the first load.
	 */
	private Handler handler = new Handler();

	/**
	 * Community whose followers are listed; -1 when the argument is absent, in which case no list,
	 * adapter or loader is set up.
	 */
	private long communityId;
	private LayoutInflater inflater;
	private ListView groupFollowUserList;
	private GroupFollowService groupFollowService;
	/**
	 * Id of the signed-in user, read from shared preferences; that user's own row hides the
	 * add-contact button.
	 */
	private long loginUserId;

	/**
	 * Backing data for the adapter: replaced on a fresh load, appended to on later pages, and
	 * searched in onActivityResult.
	 */
	private List<UserInfo> users = new ArrayList<UserInfo>();
	private FollowGroupUserAdapter listAdapter;
	private ListViewPullToAutoLoadManager loadManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getArguments() must be non-null here, so the fragment has to be created with an
		// arguments bundle.
		communityId = getArguments().getLong("communityId", -1);
		View rootView = inflater.inflate(R.layout.fragment_group_follow_user,
				null);
		this.inflater = inflater;
		if (communityId != -1) {
			loginUserId = SharePreferenceUtil.getInstance(
					getActivity().getApplication()).getUserId();
			groupFollowUserList = (ListView) rootView
					.findViewById(R.id.groupFollowUserList);
			groupFollowUserList.setAdapter(listAdapter = new FollowGroupUserAdapter(
					getActivity()));
			loadManager = new ListViewPullToAutoLoadManager(getActivity(),
					LoadType.BOTTOM, groupFollowUserList);

			groupFollowService = GroupFollowService.getInstance();

			// Posting defers the first load until after onCreateView has returned the root view.
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadManager.processLoadMore();
				}
			});
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.groupFollowUserContainer:
			// The container's tag is the user id (a Long) set in fillItem, so the cast and
			// unboxing depend on that.
			long userId = (Long) v.getTag();
			Intent intent = new Intent(getActivity(), ViewUserActivity.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
			break;
		case R.id.groupFollowUserAddContactBtn:
			// The button's tag is the whole UserInfo, set in fillItem only while the user is not
			// yet a contact.
			UserInfo user = (UserInfo) v.getTag();
			doAddContacter(user);
			break;

		default:
			break;
		}

	}

	/**
	 * 加入某人为好友
	 * 
	 * @param user
	 */
	private void doAddContacter(UserInfo user) {
		Intent it = new Intent(getActivity(), AddContacterActivity.class);
		it.putExtra("userInfo", user);
		// The request code lets onActivityResult pick out this result from others.
		startActivityForResult(it, Constants.RequestCode.ADD_CONTACTER.value);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK
				&& requestCode == Constants.RequestCode.ADD_CONTACTER.value) {
			int status = data.getIntExtra("status", -1);
			long userId = data.getLongExtra("userId", 0);
			// Only SUCCESS changes anything: the first user whose id matches is flagged as a
			// contact and the list is redrawn, so fillItem shows the greyed button.
			if (status == Constants.AddContacterStatus.SUCCESS) {
				if (users != null) {
					for (UserInfo user : users) {
						if (user.getId().equals(userId)) {
							user.setContacter(true);
							listAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}

		}
	}

	/**
	 * 设置按钮状态
	 * 
	 * @param btn
	 * @param isEnable
	 *            true 设置为可用
	 */
	private void toggleBtn(Button btn, boolean isEnable) {
		// Clickability is switched along with the look, so the disabled grey button cannot fire
		// even if a recycled row still holds an old listener.
		if (isEnable) {
			btn.setBackgroundResource(R.drawable.orange_button);
			btn.setClickable(true);
			btn.setText(R.string.add_contacter);
		} else {
			btn.setBackgroundResource(R.drawable.dark_grey_button);
			btn.setClickable(false);
			btn.setText(getString(R.string.is_contacter));
		}
	}

	/**
	 * Fetches one page of followers for communityId; the result comes back through callback.
	 */
	private void loadData(ListLoadCallback callback, int page) {
		this.groupFollowService.findGroupUserFollows(getActivity(),
				communityId, page, callback);
	}

	/**
	 * Adapter over the fragment's users list that also supplies the load hooks for the auto-load
	 * manager.
	 */
	class FollowGroupUserAdapter extends SupportPullToLoadAdapter {

		public FollowGroupUserAdapter(
				Activity activity) {
			super(activity);
		}

		@Override
		public int getCount() {
			return CollectionUtil.size(users);
		}

		@Override
		public Object getItem(int position) {
			return users == null ? null : users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated only when none is offered, and fillItem
			// rewrites every field each time.
			if (convertView == null) {
				convertView = createView();
			}
			fillItem(convertView, (UserInfo) getItem(position));
			return convertView;
		}

		private void fillItem(View view, UserInfo userInfo) {
			// The holder was attached as the view's tag in createView.
			ItemPlaceHolder holder = (ItemPlaceHolder) view.getTag();

			// The icon URL is built with the "_80x80" suffix for this row's small avatar.
			YGMApplication.displayIcon(ImageUtil.getImageUrl(
					userInfo.getIconId(), "_80x80", getActivity()),
					holder.groupFollowUserIcon);
			holder.groupFollowUserName.setText(userInfo.getUserName());
			/*
			 * 名人标志
			 */
			WidgetUtil.toggleByFlagMatch(holder.groupFollowUserCertified, FlagUtil.CERTIFIED,
					userInfo.getFlag());
			WidgetUtil.setSexIcon(holder.groupFollowUserSex,
					userInfo.getSex());
			WidgetUtil.setTimeBefore(holder.groupFollowUserTimeBefore,
					userInfo.getLatestMessageAt());
			// Falls back to the no_trends text when the latest message is empty.
			WidgetUtil.setText(holder.groupFollowUserHistory, StringUtil
					.isEmpty(userInfo.getLatestMessage()) ? getString(R.string.no_trends)
					: userInfo.getLatestMessage());
			// loginUserId is boxed for the equals call; a match hides the button, since users do
			// not add themselves.
			if (userInfo.getId().equals(loginUserId)) {
				holder.groupFollowUserAddContactBtn.setVisibility(View.GONE);
			} else {
				holder.groupFollowUserAddContactBtn.setVisibility(View.VISIBLE);
				// Contacts get the disabled button and no new listener or tag.
				if (userInfo.isContacter()) {
					toggleBtn(holder.groupFollowUserAddContactBtn,
							false);
				} else {
					toggleBtn(holder.groupFollowUserAddContactBtn,
							true);
					holder.groupFollowUserAddContactBtn
							.setOnClickListener(FollowGroupUserFragment.this);
					holder.groupFollowUserAddContactBtn.setTag(userInfo);
				}
			}
			// The container always gets the listener and the user id, whatever the button state.
			holder.groupFollowUserContainer
					.setOnClickListener(FollowGroupUserFragment.this);
			holder.groupFollowUserContainer.setTag(userInfo.getId());
		}

		private View createView() {
			View view = inflater.inflate(R.layout.list_item_group_follow_user,
					null);
			// The holder caches the child views so fillItem avoids repeated lookups.
			view.setTag(new ItemPlaceHolder(view));
			return view;
		}

		/**
		 * Child views of one row, looked up once when the row is inflated.
		 */
		class ItemPlaceHolder {

			View groupFollowUserContainer;
			/**
			 * 用户头像
			 */
			ImageView groupFollowUserIcon;
			/**
			 * 名人认证标志
			 */
			ImageView groupFollowUserCertified;
			/**
			 * 性别标志
			 */
			ImageView groupFollowUserSex;
			/**
			 * 用户名
			 */
			TextView groupFollowUserName;
			/**
			 * 历史距离
			 */
			TextView groupFollowUserTimeBefore;
			/**
			 * 历史行为
			 */
			TextView groupFollowUserHistory;
			/**
			 * 加为好友按钮
			 */
			Button groupFollowUserAddContactBtn;

			ItemPlaceHolder(View view) {
				groupFollowUserContainer = view
						.findViewById(R.id.groupFollowUserContainer);
				groupFollowUserIcon = (ImageView) view
						.findViewById(R.id.groupFollowUserIcon);
				groupFollowUserCertified = (ImageView) view
						.findViewById(R.id.groupFollowUserCertified);
				groupFollowUserSex = (ImageView) view
						.findViewById(R.id.groupFollowUserSex);
				groupFollowUserName = (TextView) view
						.findViewById(R.id.groupFollowUserName);
				groupFollowUserTimeBefore = (TextView) view
						.findViewById(R.id.groupFollowUserTimeBefore);
				groupFollowUserHistory = (TextView) view
						.findViewById(R.id.groupFollowUserHistory);
				groupFollowUserAddContactBtn = (Button) view
						.findViewById(R.id.groupFollowUserAddContactBtn);
			}

		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			if (result != null) {
				if (isAppend) {
					++page;
					users.addAll((List<UserInfo>) result);
				} else {
					page = 2;
					users = (List<UserInfo>) result;
				}
			}
		}

		@Override
		public void getMoreDataFromServer(ListLoadCallback callback) {
			// Asks for whatever page currently holds.
			loadData(callback, page);
		}

		@Override
		public void reloadDataFromServer(ListLoadCallback callback) {

		}

	}

}
