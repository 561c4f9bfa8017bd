/*
 * Lists the users who applied to borrow one shared resource and lets the owner chat with them or
 * pick one to lend to. initModel loads page 0 into model and applyUsers, sorts the users and
 * refreshes the adapter. The adapter's pull-to-load methods later replace or extend applyUsers
 * from further pages. Rows are a title built from model's status, one row per user, and a trailing
 * loading row. Tapping a user's icon or body opens their profile, and the menu button opens a
 * dialog whose choice goes through onDialogClickListener; lending re-runs initModel so the list
 * follows the new status.
 */
package org.galdarix.activitys.borrow;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.galdarix.R;
import org.galdarix.activitys.BaseListViewActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.message.ChatActivity;
import org.galdarix.bean.BorrowDetail;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants.ShareResourceStatus;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.BorrowService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.CommonDialogBuilder;
import org.galdarix.view.CommonDialogBuilder.OnDialogClickListener;
import org.galdarix.view.UserViewHolder;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class BorrowUserManageActivity extends BaseListViewActivity {

	/**
	 * Read from the "borrow.resource.id" extra and stays -1 when the launching intent lacks it; it
	 * is sent with every request.
	 */
	private Long resourceId;

	private View titleView;

	private ApplyUsersListAdapter listAdapter;

	/**
	 * Null until the first successful load.
	 */
	private List<UserInfo> applyUsers;

	/**
	 * Latest BorrowDetail from the server; every successful page load overwrites it, and its
	 * status decides the title, the per-row timestamps and which menu items appear.
	 */
	private BorrowDetail model;

	private OnClickListener showMenuListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			UserInfo user = (UserInfo) v.getTag();
			showMenu(user);
		}
	};

	/**
	 * Dialog items are identified by the string resource id they were added with, so the switch
	 * matches R.string values rather than view ids.
	 */
	private OnDialogClickListener onDialogClickListener = new OnDialogClickListener() {

		@Override
		public void onClick(View v, Object tag) {
			UserInfo user = (UserInfo) tag;
			switch (v.getId()) {
			case R.string.chat:
				chat(user);
				break;

			case R.string.borrow_select_lend_to:
				BorrowService.getInstance().acceptRorrow(BorrowUserManageActivity.this, resourceId, user.getId(),
						new LoadCallback() {

							@Override
							public void execute(CallbackResult result, Object... obj) {
								// The list is reloaded whatever the result, so a successful pick
								// shows up as a changed status, title and row labels.
								initModel();
							}
						});
				break;
			default:
				break;
			}
		}
	};

	private OnClickListener viewUserListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			viewUser((Long) v.getTag());
		}
	};

	@Override
	protected String getActivityTitle() {
		return getString(R.string.borrow_user_manage);
	}

	@Override
	public void initView() {
		super.initView();
		resourceId = getIntent().getLongExtra("borrow.resource.id", -1);
		listAdapter = new ApplyUsersListAdapter();
		listView.setAdapter(listAdapter);
		// The first load goes through initModel rather than the adapter's reload, so the users are
		// sorted before the first bind.
		initModel();
	}

	private class ApplyUsersListAdapter extends SupportPullToLoadAdapter {

		ApplyUsersListAdapter() {
			super(BorrowUserManageActivity.this);
		}

		// title row, then the users followed by the loading row when there are any
		@Override
		public int getCount() {
			// With 3 users this gives 5 rows: title at 0, users at 1 to 3, loading row at 4. With
			// no users it is just the title row, and before model arrives the list is empty.
			return model == null ? 0 : (CollectionUtil.isEmpty(applyUsers) ? 0 : applyUsers.size() + 1) + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 is checked first, so a lone title row (count 1) gets type 0 rather than
			// the loading type.
			return position == 0 ? 0 : (position == (getCount() - 1) ? 2 : 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				// The title is rebuilt on each bind, so it follows the status after a pick.
				initTitleView();
				return titleView;
			}

			if (position == (getCount() - 1)) {
				return super.getBottomLoadingView();
			}

			if (convertView == null) {
				convertView = createItem();
			}
			// Positions are shifted by one because row 0 is the title.
			fillItem(convertView, applyUsers.get(position - 1));
			return convertView;
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			List<UserInfo> users = (List<UserInfo>) result;
			// Appended pages keep server order; sortUser runs only in initModel.
			if (isAppend) {
				applyUsers.addAll(users);
			} else {
				applyUsers = users;
			}
		}

		@Override
		public void getMoreDataFromServer(final ListLoadCallback callback) {
			// page is advanced before the request and reset to 0 on reload, so the first load-more
			// after a reload asks for page 1.
			page++;
			BorrowService.getInstance().getBorrowUsers(BorrowUserManageActivity.this, resourceId, page,
					new LoadCallback() {
						@Override
						public void execute(CallbackResult result, Object... obj) {
							if (result == CallbackResult.SUCCESS) {
								// model is replaced with the BorrowDetail of the newest page, so
								// status and counts follow the latest response.
								model = (BorrowDetail) obj[0];
								callback.execute(result, model.getApplyUsers());
							} else {
								callback.execute(CallbackResult.ERROR, null);
							}

						}
					});
		}

		@Override
		public void reloadDataFromServer(final ListLoadCallback callback) {
			page = 0;
			BorrowService.getInstance().getBorrowUsers(BorrowUserManageActivity.this, resourceId, page,
					new LoadCallback() {
						@Override
						public void execute(CallbackResult result, Object... obj) {
							if (result == CallbackResult.SUCCESS) {
								model = (BorrowDetail) obj[0];
								callback.execute(result, model.getApplyUsers());
							} else {
								callback.execute(CallbackResult.ERROR, null);
							}
						}
					});
		}

	}

	@Override
	public void doOnClick(View v) {
	}

	private void initModel() {
		BorrowService.getInstance().getBorrowUsers(this, resourceId, 0, new LoadCallback() {

			@Override
			public void execute(CallbackResult result, Object... obj) {
				if (result == CallbackResult.SUCCESS) {
					model = (BorrowDetail) obj[0];
					applyUsers = model.getApplyUsers();
					sortUser(applyUsers);
					listAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void sortUser(List<UserInfo> users) {
		Collections.sort(users, new Comparator<UserInfo>() {

			@Override
			public int compare(UserInfo lhs, UserInfo rhs) {
				// A user with an agreed application ranks before one without.
				// Otherwise applications go by apply time, earliest first.
				boolean lhsAgreed = lhs.isAgreeApply();
				boolean rhsAgreed = rhs.isAgreeApply();
				if (lhsAgreed != rhsAgreed) {
					return lhsAgreed ? -1 : 1;
				}
				return lhs.getApplyAt().compareTo(rhs.getApplyAt());
			}
		});
	}

	private View createItem() {
		View v = getLayoutInflater().inflate(R.layout.list_item_borrow_user, null);
		v.setTag(new ViewHolder(v));
		return v;
	}

	private class ViewHolder extends UserViewHolder {

		/**
		 * These fields are initialised after the UserViewHolder constructor has run and before the
		 * listeners in the constructor body are attached.
		 */
		ImageView icon = getIV(R.id.userIcon);

		View menuBtn = get(R.id.menuBtn);

		View userContainer = get(R.id.userItemMain);

		TextView reason = getTV(R.id.applyReason);

		TextView time = getTV(R.id.timeBefore);

		TextView type = getTV(R.id.itemType);

		ViewHolder(View v) {
			super(v, R.id.userName, R.id.sex, R.id.certified);
			// The icon and the row body share one listener that reads the user id tag set in
			// fillItem; the menu button's tag is the whole UserInfo instead.
			icon.setOnClickListener(viewUserListener);
			userContainer.setOnClickListener(viewUserListener);
			menuBtn.setOnClickListener(showMenuListener);
		}
	}

	private void fillItem(View v, UserInfo user) {
		ViewHolder vh = (ViewHolder) v.getTag();
		WidgetUtil.setSimpleUserInfo(vh, user.getUserName(), user.getSex(), user.getFlag().intValue());
		YGMApplication.displayIcon(ImageUtil.getImageUrl(user.getIconId(), this), vh.icon);
		if (!StringUtils.isNullOrEmpty(user.getApplyReason())) {
			vh.reason.setVisibility(View.VISIBLE);
			vh.reason.setText(user.getApplyReason());
		} else {
			vh.reason.setVisibility(View.GONE);
		}

		// For a lent resource only the agreed user shows the agreement or confirmation time; other
		// users, and everyone while FREE, show their own apply time. For example, status
		// WAIT_CONFIRM with an agreed user gives agreeAt and title_2.
		if (model.getStatus() != ShareResourceStatus.FREE && user.isAgreeApply()) {
			if (model.getStatus() == ShareResourceStatus.WAIT_CONFIRM) {
				WidgetUtil.setTimeBefore(vh.time, model.getAgreeAt());
				vh.type.setText(R.string.borrow_apply_user_title_2);
			} else {
				WidgetUtil.setTimeBefore(vh.time, model.getConfirmAt());
				vh.type.setText(R.string.borrow_apply_user_title_1);
			}
		} else {
			WidgetUtil.setTimeBefore(vh.time, user.getApplyAt());
			vh.type.setText(R.string.borrow_apply_user_title_0);
		}
		vh.icon.setTag(user.getId());
		vh.menuBtn.setTag(user);
		vh.userContainer.setTag(user.getId());
	}

	private void initTitleView() {
		// A fresh view is inflated on each call, so nothing from the previous status carries over.
		titleView = getLayoutInflater().inflate(R.layout.list_item_borrow_users_title, null);
		if (model.getStatus() == ShareResourceStatus.FREE) {
			WidgetUtil.setText(titleView, R.id.itemSubject, getString(R.string.borrow_apply_users));
			TextView tv = (TextView) titleView.findViewById(R.id.userCount);
			WidgetUtil.show(tv);
			WidgetUtil.setLightNumber(tv, model.getApplyUserCount(), true);
		} else {
			WidgetUtil.setText(titleView, R.id.itemSubject, getString(R.string.borrow_current_borrow_user));
			WidgetUtil.hide(titleView, R.id.userCount);
		}
	}

	private void showMenu(UserInfo user) {

		// Lending is offered only while the resource is FREE; otherwise the menu holds chat alone.
		if (model.getStatus() == ShareResourceStatus.FREE) {
			// The lend-to label fills the template's parameter with the string for the user's sex.
			String lendTo = StringUtil.replaceParams(getString(R.string.borrow_select_lend_to),
					getString(WidgetUtil.getSexStringRes(user.getSex())));
			CommonDialogBuilder.builder(this).addItem(R.string.chat)
					.addItem(lendTo, R.string.borrow_select_lend_to).setTitle(user.getUserName()).setTag(user)
					.setTargetOnDialogClickListener(onDialogClickListener).openWindow(listView, Gravity.CENTER);
		} else {
			CommonDialogBuilder.builder(this).addItem(R.string.chat).setTitle(user.getUserName()).setTag(user)
					.setTargetOnDialogClickListener(onDialogClickListener).openWindow(listView, Gravity.CENTER);
		}
	}

	private void chat(UserInfo user) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("chat.targetId", user.getId());
		intent.putExtra("chat.auth", true);
		this.startActivity(intent);
	}

	private void viewUser(Long userId) {
		Intent intent = new Intent(this, ViewUserActivity.class);
		intent.putExtra("userId", userId);
		this.startActivity(intent);
	}

}
