/*
 * Shows another user's profile. The id comes from the launching intent, the screen is filled first
 * from the cached UserInfo when one exists, and then UserService is asked for fresh data, which
 * redraws through reloadView on success. reloadView fans out to the header, other-info,
 * latest-message and two group sections, and each reads the shared model and ScrollView fields, so
 * initView must set the view before any of them runs. The header step also rebuilds the overflow
 * menu, whose handler opens more details or a report dialog, or adds or removes the user from the
 * blacklist. Buttons route through doOnClick to chat, trends or the add-contact screen, whose
 * result flips the contact buttons.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;
import org.jivesoftware.smack.util.StringUtils;
import org.galdarix.R;
import org.galdarix.activitys.group.GroupHomeActivity;
import org.galdarix.activitys.group.ListUserFollowGroupActivity;
import org.galdarix.activitys.message.ChatActivity;
import org.galdarix.activitys.trend.ViewUserTrendActivity;
import org.galdarix.bean.GroupInfo;
import org.galdarix.bean.UserInfo;
import org.galdarix.cache.UserCache;
import org.galdarix.common.Constants;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.BlacklistManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.ReportService;
import org.galdarix.service.UserService;
import org.galdarix.view.FlowDisplayIconsHelper;
import org.galdarix.view.MenuWindow;

public class ViewUserActivity extends BaseActivity{

	/**
	 * Id of the profile being shown, read from the "userId" extra, where -1 means none was given.
	 * It keys the cache lookup, the server fetch, the more-info screen and reports.
	 */
	private Long userId;
	
	private View viewMoreBtn ;
	private View viewUserAddContacterBtn ;
	private View viewUserChatBtn ;
	
	/**
	 * Current profile data. It starts as the cached copy, which may be null, and is replaced by
	 * each successful server load. Every section builder and most click handlers read it.
	 */
	private UserInfo model;
	/**
	 * Overflow menu opened by the viewUserMore button. It is recreated through initHeadContent on
	 * each reloadView, so it exists only once a non-null model has been drawn.
	 */
	private MenuWindow menuWindow; 
	private BlacklistManager blacklistManager;
	private UserService userService;
	
	private ScrollView view;
	
	/**
	 * Opens the full list of groups this user joined. The "relatedType" value is the only
	 * difference from the follow listener below, and nothing happens until model is loaded.
	 */
	private View.OnClickListener viewMoreJoinGroupsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(model != null){
				Intent it = new Intent(ViewUserActivity.this, ListUserFollowGroupActivity.class);
				it.putExtra("userId", model.getId());
				it.putExtra("relatedType", "join");
				startActivity(it);
			}
		}
	};
	
	private View.OnClickListener viewMoreFollowGroupsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(model != null){
				Intent it = new Intent(ViewUserActivity.this, ListUserFollowGroupActivity.class);
				it.putExtra("userId", model.getId());
				it.putExtra("relatedType", "follow");
				startActivity(it);
			}
		}
	};
	
	/**
	 * Formats the registration time as a four-digit year, month and day joined by dashes, in the
	 * device locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	
	/**
	 * Handles menu items. The view id here is the string resource id that initMenu passed as the
	 * item id, so each case matches one menu entry.
	 */
	private View.OnClickListener onMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.string.more_info:
					Intent intent = new Intent(ViewUserActivity.this, ViewUserMoreActivity.class);
					intent.putExtra("viewUser.userId", userId);
					startActivity(intent);
					break;
				case R.string.jubao:
					// model is non-null here because the menu is only built after reloadView has
					// checked it.
					ReportService.getInstance().showReportDialog(ViewUserActivity.this, userId, 0, null, null, null, model.getUserName());
					break;
				case R.string.add_blacklist:
					// After the server confirms, the add item is replaced in place by a delete
					// item with the same listener, so the menu toggles without a rebuild.
					blacklistManager.alertAddBlacklist(ViewUserActivity.this, model.getId(), Constants.TYPE_USER, new LoadCallback() {
						@Override
						public void execute(CallbackResult result, Object... obj) {
							if(result == CallbackResult.SUCCESS){
								menuWindow.updateMenuItem("", R.string.add_blacklist, R.string.delete_blacklist, 
										getString(R.string.delete_blacklist), onMenuClickListener);
							}
						}
					});
					break;
				case R.string.delete_blacklist:
					// Reverse of the case above: a confirmed removal turns the delete item back
					// into an add item.
					blacklistManager.deleteToServer(ViewUserActivity.this, model.getId(), 0, new LoadCallback() {
						@Override
						public void execute(CallbackResult result, Object... obj) {
							if(result == CallbackResult.SUCCESS){
								menuWindow.updateMenuItem("", R.string.delete_blacklist, R.string.add_blacklist, 
										getString(R.string.add_blacklist), onMenuClickListener);
							}
						}
					});
					break;
					
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A missing "userId" extra reads as -1. In that case the activity finishes, and initView
		// then loads nothing.
		userId = getIntent().getLongExtra("userId", -1L);
		if(userId == -1){
			finish();
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getContentView() {
		return R.layout.activity_view_user;
	}

	@Override
	public void initView() {
		if (isFinishing()) {
			return;
		}
		findViewById(R.id.viewUserBtnReturn).setOnClickListener(this);
		view = (ScrollView) findViewById(R.id.viewUserScrollContainer);
		
		// The cached copy may be null, in which case nothing is drawn until the server callback
		// arrives.
		this.model = UserCache.getInstance(application).get(userId);
		blacklistManager = BlacklistManager.getInstance(getApplication());
		
		// 先使用缓存数据初始化界面
		if(model != null){
			reloadView();
		}
		
		// 再重新获取后台数据
		userService = UserService.getInstance(getApplication());
		// The result goes to reloadModel. A failed fetch leaves whatever the cache drew, or an
		// empty screen if there was no cached copy.
		userService.getUserInfo(userId, this, reloadModel);
	}

	/**
	 * On success it replaces model with the fresh user and writes it back to UserCache, so the
	 * next visit starts from it, then redraws. Any other result is ignored.
	 */
	private LoadCallback reloadModel = new LoadCallback() {

		@Override
		public void execute(CallbackResult result, Object... obj) {
			if(result == CallbackResult.SUCCESS){
				ViewUserActivity.this.model = (UserInfo) obj[0];
				UserCache.getInstance(ViewUserActivity.this.application).flush(ViewUserActivity.this.model);
				reloadView();
			}
		}
	};
	
	/**
	 * Redraws every section from model. A null model shows a toast and closes the screen. The
	 * final scroll returns to the top, because a redraw can change the content height.
	 */
	public void reloadView() {
		if(model == null){
			ToastUtil.showToast(this, "\u52a0\u8f7d\u4e2a\u4eba\u4fe1\u606f\u5931\u8d25");
			finish();
			return;
		}
		
		initHeadContent();
		initOtherInfo(); // 注册时间、个人介绍
		initMessage();
		
		initJoinGroups();
		initFollowGroups();
		
		view.scrollTo(0, 0);
	}
	
	/**
	 * Shows the joined-group count in parentheses, with a null count printed as 0; for example, 12
	 * shows "(12)". With no groups the grid is hidden and the header listener is not set here.
	 * Otherwise the header opens the full list.
	 */
	private void initJoinGroups() {
		WidgetUtil.setText(view, R.id.joinGroupCount , "(" + StringUtil.notNullString(model.getJoinGroupCount(), "0") + ")");
		List<GroupInfo> joinGroups = model.getJoinGroups();
		if(joinGroups == null || joinGroups.isEmpty()){
			WidgetUtil.hide(view, R.id.viewUserJoinGroupGrid);
		}else{
			findViewById(R.id.joinGroupCountContainer).setOnClickListener(viewMoreJoinGroupsListener);
			
			// The model carries only a preview of the groups, so a total above the preview size
			// adds a "more" icon. For example, 12 joined with 8 listed gives hasMore true, while 8
			// of 8 gives false.
			boolean hasMore = model.getJoinGroupCount().intValue() > joinGroups.size();
			// This local FlowLayout shadows the ScrollView field of the same name for the rest of
			// the branch.
			FlowLayout view = (FlowLayout)findViewById(R.id.viewUserJoinGroupGrid);
			FlowDisplayIconsHelper.displayGroupIcons(this, view, joinGroups, new FlowDisplayIconsHelper.Listener() {
				@Override
				public void onIconClick(Long id, String url) {
					viewGroup(id);
				}

				@Override
				public void onMoreClick(FlowLayout v) {
					viewMoreJoinGroupsListener.onClick(v);
				}
			}, hasMore);
		}
	}
	
	/**
	 * Same steps as initJoinGroups, applied to followed groups with their own count, grid, header
	 * and list listener.
	 */
	private void initFollowGroups() {
		WidgetUtil.setText(view, R.id.followGroupCount , "(" + StringUtil.notNullString(model.getFollowGroupCount(), "0") + ")");
		List<GroupInfo> followGroups = model.getFollowGroups();
		if(followGroups == null || followGroups.isEmpty()){
			WidgetUtil.hide(view, R.id.viewUserFollowGroupGrid);
		}else{
			findViewById(R.id.followGroupCountContainer).setOnClickListener(viewMoreFollowGroupsListener);
			
			boolean hasMore = model.getFollowGroupCount().intValue() > followGroups.size();
			FlowLayout view = (FlowLayout)findViewById(R.id.viewUserFollowGroupGrid);
			FlowDisplayIconsHelper.displayGroupIcons(this, view, followGroups, new FlowDisplayIconsHelper.Listener() {
				@Override
				public void onIconClick(Long id, String url) {
					viewGroup(id);
				}

				@Override
				public void onMoreClick(FlowLayout v) {
					viewMoreFollowGroupsListener.onClick(v);
				}
			}, hasMore);
		}
	}
	
	private void viewGroup(Long groupId) {
		Intent intent = new Intent(this, GroupHomeActivity.class);
		intent.putExtra("groupId", groupId);
		startActivity(intent);
	}
	
	private void initMessage(){
		// With no latest message a placeholder string is shown and the time field is left
		// untouched. The container opens the user's trend list either way.
		if(StringUtils.isNotEmpty(model.getLatestMessage())){
			WidgetUtil.setText(view, R.id.viewUserLatestMessage, model.getLatestMessage());
			WidgetUtil.setTimeBefore(view, R.id.viewUserLatestMessageAt, model.getLatestMessageAt());
		}else{
			WidgetUtil.setText(view, R.id.viewUserLatestMessage, getString(R.string.no_latest_message));
		}
		
		findViewById(R.id.viewUserViewLatestMessageContainer).setOnClickListener(this);
	}
	
	private void initOtherInfo(){
		WidgetUtil.setText(view, R.id.viewUserDescription, model.getDescription());
		// The registration time is optional, and when it is null the field keeps its layout text.
		if(model.getRegistTime() != null){
			WidgetUtil.setText(view, R.id.viewUserRegistTime, dateFormat.format(model.getRegistTime()));
		}
	}
	
	private void initHeadContent() {
		ImageView imageView = (ImageView)view.findViewById(R.id.viewUserIcon);
		YGMApplication.displayIcon(ImageUtil.getImageUrl(model.getIconId(), this), imageView);
		WidgetUtil.setText(view, R.id.viewUserName, model.getUserName());
		WidgetUtil.toggleByFlagMatch(view.findViewById(R.id.viewUserCertified), FlagUtil.CERTIFIED, model.getFlag());
		WidgetUtil.toggleByFlagMatch(view.findViewById(R.id.viewUserStudent), FlagUtil.STUDENT, model.getFlag());
		ImageView sexView = (ImageView)view.findViewById(R.id.viewUserSex);
		WidgetUtil.setSexIcon(sexView, model.getSex());
		
		String levelText = (model.getLevelName() == null ? model.getScore() + getString(R.string.jifen) : 
					new StringBuilder(String.valueOf(model.getLevelName())).append(" / ").append(model.getScore()).append(getString(R.string.jifen)).toString());
		WidgetUtil.setText(view, R.id.viewUserLevel, new StringBuilder(String.valueOf(getString(R.string.level))).append(": ").append(levelText).toString());
		
		// The buttons must be looked up before toggle runs, since toggle sets their visibility.
		viewUserAddContacterBtn = view.findViewById(R.id.viewUserAddContacterBtn);
		viewUserChatBtn = view.findViewById(R.id.viewUserChatBtn);
		viewUserAddContacterBtn.setOnClickListener(this);
		viewUserChatBtn.setOnClickListener(this);
		viewMoreBtn = findViewById(R.id.viewUserMore);
		viewMoreBtn.setOnClickListener(this);
		
		toggle(model.isContacter());
		initMenu();
	}
	
	/**
	 * Contacts get the chat button and non-contacts get the add button, but the add button is
	 * never shown on the viewer's own profile.
	 */
	private void toggle(boolean isContacter) {
		viewUserAddContacterBtn.setVisibility(isContacter?View.GONE:View.VISIBLE);
		if(getSp().isCurrentUser(model.getId())){
			viewUserAddContacterBtn.setVisibility(View.GONE);
		}
		viewUserChatBtn.setVisibility(isContacter?View.VISIBLE:View.GONE);
	}
	
	/**
	 * The viewer's own profile gets only the more-info entry. For anyone else, report and one
	 * blacklist entry are added, with the blacklist entry labelled by the local blacklist state so
	 * it starts as add or delete.
	 */
	private void initMenu() {
		menuWindow = new MenuWindow(this);
		menuWindow.addMenuItem("", R.string.more_info, getString(R.string.more_info), onMenuClickListener);
		if(!getSp().isCurrentUser(model.getId())){
			menuWindow.addMenuItem("", R.string.jubao, getString(R.string.jubao), onMenuClickListener);
			boolean inBlacklist = blacklistManager.exist(model.getId(), 0);
			int titleRes = inBlacklist?R.string.delete_blacklist:R.string.add_blacklist;
			menuWindow.addMenuItem("", titleRes, getString(titleRes), onMenuClickListener);
		}
	}

	@Override
	public void doOnClick(View view) {
		// One intent object serves both the trend and chat cases; other cases leave it unused.
		Intent intent = new Intent();
		switch(view.getId()){
		case R.id.viewUserBtnReturn:
			finish();
            break;
		case R.id.viewUserMore:
			menuWindow.showOrDismissAsDropDown(view, "", null);
			break;
		case R.id.viewUserViewLatestMessageContainer:
			intent.putExtra("userId", model.getId());
			intent.putExtra("className", "ViewUserActivity");
			intent.setClass(ViewUserActivity.this, ViewUserTrendActivity.class);
			startActivity(intent);
			break;
		case R.id.viewUserAddContacterBtn:
			requestAddContacter();
            break;
		case R.id.viewUserChatBtn:
			intent.setClass(this, ChatActivity.class);
			// CLEAR_TOP reuses a chat screen already in the task, clearing the activities above it
			// instead of stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("chat.targetId", model.getId());
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Passes the whole UserInfo to the add screen. The outcome returns through onActivityResult
	 * under the ADD_CONTACTER request code.
	 */
	private void requestAddContacter() {
		Intent it = new Intent(this, AddContacterActivity.class);
		it.putExtra("userInfo", model);
		startActivityForResult(it, Constants.RequestCode.ADD_CONTACTER.value);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed success switches the buttons to contact mode, and a missing status
		// reads as -1.
		if(resultCode == RESULT_OK && requestCode == Constants.RequestCode.ADD_CONTACTER.value){
			int status = data.getIntExtra("status", -1);
			if(status == Constants.AddContacterStatus.SUCCESS){
				toggle(true);
			}
		}
	}

}
