/*
 * Fetches the volunteers of one help page by page and lets the help's publisher act on a single
 * row through a popup menu. initView reads the intent extras and installs the adapter, then starts
 * the first load through reload. The pull-to-load manager drives the adapter's two fetch hooks,
 * and the adapter keeps the rows in the shared models list. fillUserItem stores tags on each row,
 * and the click listeners read them back to open the user page or the menu. Accepting or refusing
 * a volunteer reloads the list from the first page.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.message.ChatActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.bean.Volunteers;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.HelpService;
import org.galdarix.service.HelpVolunteerService;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.HelpVolunteerOperateItemClickListener;
import org.galdarix.view.HelpVolunteerOperatePopupWindow;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

/**
 * 热心人管理. Lists the volunteers of the help given by the "helpId" extra, ten per request; the
 * next page is asked for with the apply time of the last row. The publisher of the help (extra
 * "isPublishUser") opens a menu per row to view, chat with, accept, give credits to or refuse a
 * volunteer; once the help has ended ("isHelpEnd") the menu only offers viewing the user. A
 * volunteer whose status is UNDONE, FORGO or DISPUTE is the accepted one.
 */
public class HelpVolunteerManageActivity extends BaseListViewActivity implements HelpVolunteerOperateItemClickListener {

	/**
	 * Both the first-page request and the append requests use this page size.
	 */
	private static final int VOLUNTEER_PAGE_SIZE = 10;

	/**
	 * Read by getLongExtra with a default of 0 when the extra is missing, then autoboxed into this
	 * Long.
	 */
	private Long helpId;
	private boolean isHelpEnd;
	/**
	 * Read when each row's view holder is built, so it decides once per inflated row whether the
	 * menu button is shown.
	 */
	private boolean isPublishUser;

	/**
	 * Stays null until the first updateContent call; until then getCount returns 0, so not even
	 * the loading footer is shown.
	 */
	private List<UserInfo> models;
	private VolunteerAdapter listAdapter;
	private ListViewPullToAutoLoadManager autoLoadManager;

	private HelpVolunteerService helpVolunteerService = HelpVolunteerService.getInstance();
	private HelpService helpService = HelpService.getInstance();

	@Override
	public void initView() {
		super.initView();
		helpId = getIntent().getLongExtra("helpId", 0);
		isHelpEnd = getIntent().getBooleanExtra("isHelpEnd", false);
		isPublishUser = getIntent().getBooleanExtra("isPublishUser", false);
		listAdapter = new VolunteerAdapter();
		listView.setAdapter(listAdapter);
		// Created after the adapter is set and before reload, because reload's posted task calls
		// this manager.
		autoLoadManager = new ListViewPullToAutoLoadManager(LoadType.BOTH, this, listViewContainer);
		reload();
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.volunteer_manage);
	}

	private void reload() {
		// Posting to a new Handler runs fireReload4NotPull on a later pass of the calling thread's
		// message loop, not inside initView or the service callback that called reload.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				autoLoadManager.fireReload4NotPull();
			}
		});
	}

	/**
	 * Implements the hooks of SupportPullToLoadAdapter: the two fetch methods query the service,
	 * and updateContent stores the rows in models.
	 */
	private class VolunteerAdapter extends SupportPullToLoadAdapter {

		VolunteerAdapter() {
			super(HelpVolunteerManageActivity.this);
		}

		@Override
		public int getCount() {
			// the volunteers, then the loading footer
			return models != null ? models.size() + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			// The last position is the loading footer and has no item. Example: with 3 volunteers
			// getCount is 4, position 3 returns null, and positions 0 to 2 return models entries.
			return position == getCount() - 1 ? null : models.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep the list from recycling the footer view as a user row: type 0 is
			// the footer and type 1 is a volunteer row.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == getCount() - 1 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == getCount() - 1) {
				return getBottomLoadingView();
			}
			// Only type 1 views reach this point, so a recycled convertView is a row built by
			// createUserItem and already carries its holder tag.
			if (convertView == null) {
				convertView = createUserItem();
			}
			fillUserItem(convertView, models.get(position));
			return convertView;
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			// A null result, which processLoadResult passes on ERROR, is handled as an empty list.
			// A non-append call still clears models, and an append adds nothing.
			if (result == null) {
				result = Collections.emptyList();
			}
			if (models == null) {
				models = new ArrayList<UserInfo>();
			}
			if (!isAppend) {
				models.clear();
			}
			// This unchecked cast expects the list to come from Volunteers.getVolunteers, so every
			// entry is a UserInfo.
			models.addAll((List<UserInfo>) result);
		}

		/**
		 * Adapts the service callback to the list callback: on ERROR it passes null, otherwise it
		 * unwraps obj[0] as Volunteers and passes its volunteer list.
		 */
		private LoadCallback processLoadResult(final ListLoadCallback callback) {
			return new LoadCallback() {

				@Override
				public void execute(CallbackResult result, Object... obj) {
					// On ERROR the service has already shown a toast.
					if (result == CallbackResult.ERROR) {
						callback.execute(result, null);
					} else {
						callback.execute(result, ((Volunteers) obj[0]).getVolunteers());
					}
				}
			};
		}

		@Override
		public void getMoreDataFromServer(ListLoadCallback callback) {
			// The cursor is the apply time, in milliseconds, of the last loaded row. With no rows
			// it stays null, so the request equals a reload. Example: if the last row applied at
			// 1000, the next ten are asked with afterTime 1000.
			Long afterTime = null;
			if (models != null && !models.isEmpty()) {
				afterTime = models.get(models.size() - 1).getApplyAt().getTime();
			}
			helpVolunteerService.getVolunteers(HelpVolunteerManageActivity.this, helpId, VOLUNTEER_PAGE_SIZE, afterTime,
					processLoadResult(callback));
		}

		@Override
		public void reloadDataFromServer(ListLoadCallback callback) {
			// A null afterTime asks for the first page; the adapter's updateContent then replaces
			// models instead of appending.
			helpVolunteerService.getVolunteers(HelpVolunteerManageActivity.this, helpId, VOLUNTEER_PAGE_SIZE, null,
					processLoadResult(callback));
		}

	}

	private View createUserItem() {
		View vg = getLayoutInflater().inflate(R.layout.list_item_help_volunteer, null);
		// The holder kept as a tag lets fillUserItem reach the child views of a recycled row
		// without searching again.
		vg.setTag(new VolunteerViewHolder(vg));
		return vg;
	}

	/**
	 * Listeners are attached once per inflated row. The data of each row is passed through the
	 * tags that fillUserItem sets.
	 */
	private class VolunteerViewHolder {
		ImageView icon;
		View main;
		TextView name;
		TextView time;
		View certified;
		View student;
		ImageView sex;
		View menuBtn;

		VolunteerViewHolder(View vg) {
			icon = (ImageView) vg.findViewById(R.id.helpVolunteerItemIcon);
			main = vg.findViewById(R.id.helpVolunteerItemMain);
			name = (TextView) vg.findViewById(R.id.helpVolunteerItemName);
			time = (TextView) vg.findViewById(R.id.helpVolunteerItemTimeBefore);
			certified = vg.findViewById(R.id.helpVolunteerItemCertified);
			student = vg.findViewById(R.id.helpVolunteerItemStudent);
			sex = (ImageView) vg.findViewById(R.id.helpVolunteerItemSex);
			menuBtn = vg.findViewById(R.id.helpVolunteerItemViewMenu);
			icon.setOnClickListener(viewUserListener);
			main.setOnClickListener(viewUserListener);
			if (isPublishUser) {
				menuBtn.setOnClickListener(showMenuListener);
			} else {
				menuBtn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The icon and the main area carry the user id as tag, the menu button the UserInfo.
	 */
	private void fillUserItem(View v, UserInfo user) {
		VolunteerViewHolder vh = (VolunteerViewHolder) v.getTag();
		YGMApplication.displayIcon(ImageUtil.getImageUrl(user.getIconId(), this), vh.icon);
		WidgetUtil.setText(vh.name, user.getUserName());
		WidgetUtil.setTimeBefore(vh.time, user.getApplyAt());
		WidgetUtil.toggleByFlagMatch(vh.certified, FlagUtil.CERTIFIED, user.getFlag());
		WidgetUtil.toggleByFlagMatch(vh.student, FlagUtil.STUDENT, user.getFlag());
		WidgetUtil.setSexIcon(vh.sex, user.getSex());
		vh.icon.setTag(user.getId());
		vh.main.setTag(user.getId());
		vh.menuBtn.setTag(user);
	}

	private View.OnClickListener viewUserListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			viewUser((Long) v.getTag());
		}
	};

	private View.OnClickListener showMenuListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showMenu((UserInfo) v.getTag());
		}
	};

	/**
	 * Compares the status against the constants, so a null status counts as not accepted.
	 */
	private boolean isAccepted(UserInfo user) {
		String status = user.getStatus();
		return HelpVolunteerOperatePopupWindow.ACCEPT_STAUTS_UNDONE.equals(status)
				|| HelpVolunteerOperatePopupWindow.ACCEPT_STAUTS_FORGO.equals(status)
				|| HelpVolunteerOperatePopupWindow.ACCEPT_STAUTS_DISPUTE.equals(status);
	}

	private void showMenu(UserInfo user) {
		// Only the rows loaded so far are scanned for an accepted volunteer.
		boolean hasAcceptedUser = false;
		for (UserInfo u : models) {
			if (isAccepted(u)) {
				hasAcceptedUser = true;
			}
		}
		// This activity is passed both as the context and as the listener whose doAction the popup
		// calls. The flags passed here are what the popup has for choosing its actions.
		new HelpVolunteerOperatePopupWindow(this, this, isHelpEnd, user, isAccepted(user), hasAcceptedUser,
				user.getStatus()).openWindowInBottom(listView);
	}

	@Override
	public void doAction(Long userId, HelpVolunteerOperatePopupWindow.Action action) {
		switch (action) {
		case VIEW_USER:
			viewUser(userId);
			break;
		case CHAT:
			Intent intent = new Intent(this, ChatActivity.class);
			// ChatActivity receives the target user id and the auth flag as extras.
			intent.putExtra("chat.targetId", userId);
			intent.putExtra("chat.auth", true);
			startActivity(intent);
			break;
		case ACCEPT:
			// The callback ignores the result. It marks this screen RESULT_OK for its caller and
			// reloads the list so the new statuses show.
			helpService.acceptHelpIntent(userId, helpId, this, new LoadCallback() {

				@Override
				public void execute(CallbackResult result, Object... obj) {
					setResult(RESULT_OK);
					reload();
				}
			});
			break;
		case GIVE:
			// No callback is passed, so giving credits leaves the list and the result code
			// unchanged.
			helpService.settleHelpIntent(userId, helpId, this);
			break;
		case REFUSE:
			// After a refusal only the list is reloaded; the result code is not set.
			helpService.forgoAcceptHelpIntent(userId, helpId, this, new LoadCallback() {

				@Override
				public void execute(CallbackResult result, Object... obj) {
					reload();
				}
			});
			break;
		}
	}

	private void viewUser(Long userId) {
		Intent intent = new Intent(this, ViewUserActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	@Override
	public void doOnClick(View v) {
	}

}
