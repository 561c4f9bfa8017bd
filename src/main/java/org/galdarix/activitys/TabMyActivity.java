/*
 * Shows the logged-in user's profile tab and routes its buttons to other screens. On each resume
 * it loads the user cached by getSp() and draws it at once. It then asks UserService for fresh
 * details: always on the first resume, and later only when the modified flag is set. The callback
 * replaces the model and redraws. While the tab is resumed, a receiver for
 * "xmpp.action.myinfo.changed" clears that flag and refetches. The settings button toggles a
 * drop-down MenuWindow whose item ids are string resource ids.
 */
package org.galdarix.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.galdarix.R;
import org.galdarix.activitys.borrow.MyBorrowActivity;
import org.galdarix.activitys.borrow.MyLendActivity;
import org.galdarix.activitys.invite.SelectInviteTypeActivity;
import org.galdarix.activitys.setting.BlacklistActivity;
import org.galdarix.activitys.setting.CertifiedMethodActivity;
import org.galdarix.activitys.setting.UserEditorActivity;
import org.galdarix.activitys.timeline.TimelineActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserService;
import org.galdarix.view.MenuWindow;

/**
 * 
 * 我 Tabpanel
 */
public class TabMyActivity extends AbstractTabActivity {
	/**
	 * True until the first onResume, which uses it to force one server reload and then sets it
	 * false.
	 */
	boolean isCreate = true;
	/**
	 * Alias of this, used when registering and unregistering the receiver and as the Intent
	 * context in doOnClick.
	 */
	private TabMyActivity activity = this;
	private android.view.View rootView;
	/**
	 * Profile being displayed, first taken from getSp() in onResume and later replaced by
	 * loadMyInfoCallback; fillModel and toggleCertifyTip read it directly, so it must be non-null
	 * when they run.
	 */
	private UserInfo model;
	private MenuWindow topEditMenuWindow;
	
	/**
	 * On SUCCESS, args[0] is cast to UserInfo, replaces model and redraws; any other result leaves
	 * the cached profile on screen.
	 */
	private LoadCallback loadMyInfoCallback = new LoadCallback() {

		@Override
		public void execute(CallbackResult result, Object... args) {
			if (result == CallbackResult.SUCCESS) {
				model = (UserInfo) args[0];
				fillModel();
			}
		}
	};
	
	/**
	 * 自己的信息改变后的通知广播
	 */
	private BroadcastReceiver noticeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action string must match the one added to the filter in onResume, or the
			// receiver never fires.
			if ("xmpp.action.myinfo.changed".equals(intent.getAction())) { // 自己的信息改变后的通知广播
				// The flag is cleared because the details are refetched right away, so the next
				// onResume's reloadMyDetail(false) will not fetch them again.
				getSp().setMyInfoModifiedFlag(false); // 清除变化标志
				UserService.getInstance(getApplication()).getLoginUserDetail(
						TabMyActivity.this, loadMyInfoCallback);
			}
		}
	};
	/**
	 * Zero-padded year-month-day pattern used for the registration time shown by fillModel.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

	@Override
	protected int getContentView() {
		return R.layout.tab_my;
	}

	@Override
	public void initView() {
		// fillModel looks up every profile view inside this container.
		rootView = findViewById(R.id.myScrollContainer);
		initActions();
		initMenuWindow();
	}
	
	/**
	 * 重新从服务器上载用户详细信息
	 * @param force 是否强制上载
	 */
	private void reloadMyDetail(boolean force) {
		// Because of short-circuit evaluation, a forced reload neither reads nor clears the
		// modified flag.
		if (force || getSp().getAndClearMyInfoModifiedFlag())
			UserService.getInstance(getApplication()).getLoginUserDetail(this, loadMyInfoCallback);
	}

	@Override
	public void onResume() {
		// The cached user is drawn immediately; the server reply, if requested, arrives later
		// through loadMyInfoCallback.
		model = getMyInfo();
		if (isCreate) {
			isCreate = false;
			reloadMyDetail(true);
		} else {
			reloadMyDetail(false);
		}
		
		fillModel();
		IntentFilter noticeFilter = new IntentFilter();
		noticeFilter.addAction("xmpp.action.myinfo.changed");
		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// tab is resumed; the two calls must stay paired, since unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		activity.registerReceiver(noticeReceiver, noticeFilter);
		super.onResume();
	}
	
	/**
	 * 
	 * 判断是否认证并处理不同
	 */
	private void toggleCertifyTip() {
		// The certification tip shows only when the CERTIFIED flag does not match; clicking it
		// reaches doOnClick, which opens CertifiedMethodActivity.
		if (!FlagUtil.isMatch(FlagUtil.CERTIFIED, model.getFlag())) {
			findViewById(R.id.mySMRZ).setVisibility(View.VISIBLE);
			findViewById(R.id.mySMRZ).setOnClickListener(this);
		} else {
			findViewById(R.id.mySMRZ).setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		// Pairs with the registerReceiver call in onResume.
		activity.unregisterReceiver(noticeReceiver);
		super.onPause();
	}

	/**
	 * These buttons dispatch through doOnClick; myTrendBtn and mySMRZ get their listeners in
	 * fillModel and toggleCertifyTip instead.
	 */
	private void initActions() {
		findViewById(R.id.myShareBtn).setOnClickListener(this);
		findViewById(R.id.myEventBtn).setOnClickListener(this);
		findViewById(R.id.myBorrowBtn).setOnClickListener(this);
		findViewById(R.id.myTimelineBtn).setOnClickListener(this);
		findViewById(R.id.settingBtn).setOnClickListener(this);
	}

	/**
	 * 
	 * 填充界面
	 */
	@SuppressWarnings("deprecation")
	private void fillModel() {
		ImageView imageView = (ImageView) rootView.findViewById(R.id.viewUserIcon);
		if (model.getIconId() != null && model.getIconId().startsWith("file://"))
			YGMApplication.displayIconByConsider(model.getIconId(), imageView);
		else
			YGMApplication.displayIcon(ImageUtil.getImageUrl(model.getIconId(), this), imageView);
		WidgetUtil.setText(rootView, R.id.viewUserName, model.getUserName());
		WidgetUtil.toggleByFlagMatch(rootView.findViewById(R.id.viewUserCertified),
				FlagUtil.CERTIFIED, model.getFlag());
		WidgetUtil.toggleByFlagMatch(rootView.findViewById(R.id.viewUserStudent),
				FlagUtil.STUDENT, model.getFlag());

		imageView = (ImageView) rootView.findViewById(R.id.viewUserSex);
		WidgetUtil.setSexIcon(imageView, model.getSex());
		// A null level name drops the "name / " part and a null score shows 0; for example, level
		// name A with score 12 gives the level label, ": A / 12" and the jifen string.
		WidgetUtil.setText(rootView, R.id.viewUserLevel, getString(R.string.level) + ": " + 
				(model.getLevelName() == null ? "" : model.getLevelName() + " / ") + (model.getScore() == null ? 0 : model.getScore()) + getString(R.string.jifen));
		WidgetUtil.setText(rootView, R.id.viewUserDescription, model.getDescription());

		WidgetUtil.setText(
				rootView,
				R.id.viewUserRegistTime,
				model.getRegistTime() == null ? "" : dateFormat.format(model
						.getRegistTime()));
		// Tenths are found by multiplying by 10 and truncating: 3.04 gives 30, whose last digit is
		// 0, so "3" is shown; 3.57 gives 35, so "3.5" is shown.
		if ((int) (model.getFreeCredits() * 10.0f) % 10 == 0) {
			WidgetUtil.setText(rootView, R.id.myFreeCredits,
					String.valueOf(model.getFreeCredits().intValue()));
		} else {
			WidgetUtil.setText(rootView, R.id.myFreeCredits,
					String.valueOf((int) (model.getFreeCredits() * 10.0f) / 10.0));
		}
		// Frozen credits are truncated to a whole number.
		WidgetUtil.setText(rootView, R.id.myFrozenCredits,
				String.valueOf(model.getFrozenCredits().intValue()));
		rootView.findViewById(R.id.myTrendBtn).setOnClickListener(this);

		toggleCertifyTip();
	}

	/**
	 * 返回当前登录用户
	 * @return 返回当前登录用户
	 */
	private UserInfo getMyInfo() {
		return getSp().getCurrentUser();
	}

	@Override
	public void doOnClick(View v) {
		// Clicks are ignored until a profile exists, since the timeline and trend cases need
		// model.getId().
		if (model == null)
			return;
		Intent intent;
		switch (v.getId()) {
		case R.id.settingBtn:
			topEditMenuWindow.showOrDismissAsDropDown(v, "", null);
			break;
		case R.id.mySMRZ:
			intent = new Intent(activity, CertifiedMethodActivity.class);
			startActivity(intent);
			break;
		case R.id.myShareBtn:
			intent = new Intent(activity, MyLendActivity.class);
			startActivity(intent);
			break;
		case R.id.myBorrowBtn:
			intent = new Intent(activity, MyBorrowActivity.class);
			startActivity(intent);
			break;
		case R.id.myEventBtn:
			intent = new Intent(activity, MyActivityActivity.class);
			startActivity(intent);
			break;
		case R.id.myTimelineBtn:
			intent = new Intent(activity, TimelineActivity.class);
			intent.putExtra("userId", model.getId());
			startActivity(intent);
			break;
		case R.id.myTrendBtn:
			intent = new Intent(activity, ViewMyTrendActivity.class);
			intent.putExtra("userId", model.getId());
			// Besides the user id, the trend screen receives the fixed className extra
			// "ViewUserActivity".
			intent.putExtra("className", "ViewUserActivity");
			startActivity(intent);
			break;
		}
	}

	private void initMenuWindow() {
		// Each item is registered under its string resource id, which topEditMenuClickListener
		// later reads back through v.getId().
		topEditMenuWindow = new MenuWindow(this);
		topEditMenuWindow.addMenuItem("", R.string.tab_my_edit,
				getString(R.string.tab_my_edit), topEditMenuClickListener);
		topEditMenuWindow.addMenuItem("", R.string.tab_my_invite,
				getString(R.string.tab_my_invite), topEditMenuClickListener);
		topEditMenuWindow.addMenuItem("", R.string.blacklist,
				getString(R.string.blacklist), topEditMenuClickListener);
		topEditMenuWindow.addMenuItem("", R.string.tab_my_logout,
				getString(R.string.tab_my_logout), topEditMenuClickListener);
		topEditMenuWindow.addMenuItem("", R.string.tab_my_exit,
				getString(R.string.tab_my_exit), topEditMenuClickListener);
	}

	


	/**
	 * The case labels are the string resource ids given to addMenuItem in initMenuWindow.
	 */
	private View.OnClickListener topEditMenuClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.string.tab_my_edit:
				intent = new Intent(TabMyActivity.this, UserEditorActivity.class);
				intent.putExtra("user", model);
				startActivity(intent);
				break;
			case R.string.tab_my_invite:
				intent = new Intent(TabMyActivity.this,
						SelectInviteTypeActivity.class);
				startActivity(intent);
				break;
			case R.string.tab_my_logout:
				// logout and confirmExit are not defined here and come from the superclass chain.
				logout();
				break;
			case R.string.tab_my_exit:
				confirmExit();
				break;
			case R.string.blacklist:
				intent = new Intent(TabMyActivity.this,
						BlacklistActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back is handed to the parent activity, so it acts on the container that holds this tab.
		getParent().onBackPressed();
	}
}
