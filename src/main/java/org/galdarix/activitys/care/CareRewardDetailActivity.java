/*
 * Shows one care reward or penalty entry and lets the current user sign up for it or cancel.
 * initView first renders the copy that CareRewardManager returns. It then asks
 * CareRewardDataService for fresh detail and re-renders from that reply, and only then wires the
 * share and join actions. The shared rewardItem field is replaced by that reply and changed in
 * place by the apply and cancel callbacks. Those callbacks patch the joined-user list and count
 * locally, then redraw the badge, icons and buttons without reloading. Clicks on views registered
 * with this activity go to doOnClick, which reads the reward or group id from each view's tag.
 */
package org.galdarix.activitys.care;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;
import org.jivesoftware.smack.util.StringUtils;
import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.FrameActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.group.GroupHomeActivity;
import org.galdarix.bean.RewardItem;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.UMShareUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.CareRewardManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.CareRewardDataService;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.FlowDisplayIconsHelper;

/**
 * 关怀-奖惩信息
 */
public class CareRewardDetailActivity extends BaseActivity {
	private CareRewardDataService dataService = new CareRewardDataService();
	private CareRewardManager careRewardManager;

	/**
	 * Built in initView from a localized pattern; fillRewardItem formats the end date with it, so
	 * no fill may run before initView sets it.
	 */
	private SimpleDateFormat endAtFormat;
	/**
	 * Starts as the locally held entry and is swapped for the server copy on a successful reload;
	 * every fill method, callback and click case reads this field.
	 */
	private RewardItem rewardItem;

	/**
	 * Shared so that the "more" icon in the grid and the count container both open the full
	 * applicant list.
	 */
	private View.OnClickListener viewMoreUserClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			viewAllApplyUser();
		}
	};

	/**
	 * 报名成功后调用
	 */
	private LoadCallback applyRewardCallback = new LoadCallback() {
		@Override
		public void execute(CallbackResult result, Object... obj) {
			if (result == CallbackResult.SUCCESS) {
				if (rewardItem.getJoinedUserCount() < 10) {
					List<UserInfo> joinedUsers = rewardItem.getJoinedUsers();
					if (joinedUsers == null) {
						joinedUsers = new ArrayList<UserInfo>();
					}
					UserInfo u = new UserInfo();
					u.setId(getSp().getUserId());
					u.setIconId(getSp().getIconId());
					u.setUserName(getSp().getUserName());
					joinedUsers.add(u);
					rewardItem.setJoinedUsers(joinedUsers);
				}
				rewardItem.setJoined(true);
				rewardItem.setJoinedUserCount(rewardItem.getJoinedUserCount() + 1);
				fillJoinedUser(findViewById(R.id.rewardJoinedUserContainer), rewardItem);
				reToggleJoinCtlButton(rewardItem.isJoined());
			}
		}
	};

	/**
	 * 取消报名成功后调用
	 */
	private LoadCallback cancelApplyRewardCallback = new LoadCallback() {
		@Override
		public void execute(CallbackResult result, Object... obj) {
			if (result == CallbackResult.SUCCESS) {
				rewardItem.setJoinedUserCount(rewardItem.getJoinedUserCount() - 1);
				List<UserInfo> joinedUsers = rewardItem.getJoinedUsers();
				if (joinedUsers == null) {
					joinedUsers = new ArrayList<UserInfo>();
				}
				UserInfo tmpu = null;
				for (UserInfo u : joinedUsers) {
					if (u.getId().equals(getSp().getUserId())) {
						tmpu = u;
					}
				}
				if (tmpu != null) {
					joinedUsers.remove(tmpu);
					rewardItem.setJoinedUsers(joinedUsers);
				}
				rewardItem.setJoined(false);
				fillJoinedUser(findViewById(R.id.rewardJoinedUserContainer), rewardItem);
				reToggleJoinCtlButton(rewardItem.isJoined());
			}
		}
	};

	@Override
	protected int getContentView() {
		return R.layout.activity_care_reward_detail;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				List<String> userIdList = data.getStringArrayListExtra("idList");
				dataService.transferReward(rewardItem.getId(), "", userIdList, this);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void initView() {
		// -1 is the default when the extra is missing, and in that case the screen closes without
		// rendering anything.
		Long rewardId = getIntent().getLongExtra("care.reward.id", -1);
		if (rewardId == -1) {
			finish();
		} else {
			// 加载模型
			careRewardManager = CareRewardManager.getInstance(getApplication());
			endAtFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
			// Must run before the fills below so they have an item to draw.
			initModels(rewardId);

			fillRewardItem(findViewById(R.id.rewardInfoContainer), rewardItem);
			fillPartner(findViewById(R.id.rewardPartnerContainer), rewardItem);
			findViewById(R.id.rewardDetailBtnReturn).setOnClickListener(this);
			// 拉取数据
			dataService.loadRewardDetail(this, rewardId, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					if (result == CallbackResult.SUCCESS) {
						rewardItem = (RewardItem) obj[0];
						fillRewardItem(findViewById(R.id.rewardInfoContainer), rewardItem);
						fillPartner(findViewById(R.id.rewardPartnerContainer), rewardItem);
						fillJoinedUser(findViewById(R.id.rewardJoinedUserContainer), rewardItem);
						initActions(rewardItem);
					} else {
						ToastUtil.showToast(CareRewardDetailActivity.this, "刷新失败，请检查网络设置!");
					}
				}
			});
		}
	}

	/**
	 * The badge shows the total count, while the grid shows only the loaded icons. The grid is
	 * made invisible, not gone, when no icons are loaded. The count container's click listener is
	 * attached only when there is at least one icon.
	 */
	private void fillJoinedUser(View view, RewardItem rewardItem) {
		List<UserInfo> joinedUsers = rewardItem.getJoinedUsers();
		// tag
		view.setTag(rewardItem.getId());
		int number;
		if (joinedUsers == null) {
			number = 0;
		} else {
			number = joinedUsers.size();
		}
		// The badge shows getJoinedUserCount(), not the size of the loaded list.
		WidgetUtil.setLightNumber((TextView) view.findViewById(R.id.rewardJoinedUserCount), rewardItem.getJoinedUserCount(), true);

		FlowLayout userGrid = (FlowLayout) view.findViewById(R.id.rewardJoinedUserGrid);
		if (number == 0) {
			userGrid.setVisibility(View.INVISIBLE);
		} else {
			userGrid.setVisibility(View.VISIBLE);
			// True when more users joined than icons were loaded; for example, count 15 with 10
			// icons gives true and adds a "more" entry.
			boolean hasMore = rewardItem.getJoinedUserCount() > CollectionUtil.size(joinedUsers) ? true : false;

			FlowDisplayIconsHelper.displayUserIcons(this, userGrid, joinedUsers, new FlowDisplayIconsHelper.Listener() {
				@Override
				public void onIconClick(Long id, String url) {
					viewUser(id);
				}

				@Override
				public void onMoreClick(FlowLayout v) {
					viewMoreUserClickListener.onClick(null);
				}
			},
					hasMore);
			view.findViewById(R.id.rewardJoinedUserCountContainer).setOnClickListener(viewMoreUserClickListener);
		}

	}

	private void viewUser(Long userId) {
		Intent intent = new Intent();
		intent.putExtra("userId", userId);
		intent.setClass(this, ViewUserActivity.class);
		startActivity(intent);
	}

	/**
	 * 更多
	 */
	public void viewAllApplyUser() {
		Intent intent = new Intent(this, ViewApplyUsersActivity.class);
		intent.putExtra("targetId", rewardItem.getId());
		intent.putExtra("targetTitle", rewardItem.getSubject());
		startActivity(intent);
	}

	/**
	 * 填充合作者
	 * 
	 * @param view
	 */
	private void fillPartner(View view, RewardItem rewardItem) {
		// The container becomes clickable only when a partner name exists; its tag holds the
		// partner group id that doOnClick opens. Otherwise the whole container is hidden.
		if (StringUtils.isNotEmpty(rewardItem.getPartner())) {
			((TextView) view.findViewById(R.id.rewardPartner)).setText(rewardItem.getPartner());
			view.setOnClickListener(this);
			view.setTag(rewardItem.getPartnerGroupId());
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化模型数据
	 * 
	 * @param rewardId
	 */
	private void initModels(Long rewardId) {
		Log.d("CareRewardDetail", rewardId.toString());
		rewardItem = careRewardManager.getById(rewardId);
	}

	/**
	 * 填充信息，并初始化时间显示
	 * 
	 * @param view
	 */
	private void fillRewardItem(View view, RewardItem rewardItem) {
		// A new holder looks up the views on every call. When the item has no icon URI, a bundled
		// drawable is shown instead.
		ItemViewHolder vh = new ItemViewHolder(view);

		// 加载图片
		if (StringUtil.isNotEmpty(rewardItem.getIconUri())) {
			YGMApplication.displayNormalImage(ImageUtil.getOrginalImageUrl(rewardItem.getIconUri(), this), vh.icon);
		} else {
			vh.icon.setImageResource(R.drawable.yhd_card_50);
		}
		vh.area.setText(rewardItem.getArea());
		vh.detail.setText(rewardItem.getDetail());
		vh.subject.setText(rewardItem.getSubject());
		vh.endAt.setText(endAtFormat.format(rewardItem.getEndAt()));
	}

	/**
	 * 初始化动作
	 * 
	 * @param rewardItem
	 */
	private void initActions(RewardItem rewardItem) {
		// 分享
		View view = findViewById(R.id.rewardShareBtn);
		view.setOnClickListener(this);
		view.setTag(rewardItem.getId());
		// 返回,
		view = findViewById(R.id.rewardDetailBtnReturn);
		WidgetUtil.setText(view, rewardItem.getSubject());
		// 是否加入
		toggleJoinCtlButton(rewardItem.isJoined());
	}

	/**
	 * 是否加入隐藏显示按钮
	 * 
	 * @param isJoined
	 */
	private void toggleJoinCtlButton(boolean isJoined) {
		// 初始化
		View btn = (TextView) findViewById(R.id.rewardJoinBtn);
		Date now = new Date();
		if (now.after(rewardItem.getEndAt())) {
			// 超时已结束
			btn.setVisibility(View.VISIBLE);
			((TextView) btn).setText(R.string.status_event_end);
			btn.setClickable(false);
			// GONE
			findViewById(R.id.rewardCancelJoinBtn).setVisibility(View.GONE);
		} else {
			// 加入
			btn.setOnClickListener(this);
			btn.setTag(rewardItem.getId());
			if (isJoined) {
				btn.setVisibility(View.GONE);
			} else {
				btn.setVisibility(View.VISIBLE);
			}
			// 取消
			btn = findViewById(R.id.rewardCancelJoinBtn);
			btn.setOnClickListener(this);
			btn.setTag(rewardItem.getId());
			if (!isJoined) {
				btn.setVisibility(View.GONE);
			} else {
				btn.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * 再次切换按钮
	 * 
	 * @param isJoined
	 */
	private void reToggleJoinCtlButton(boolean isJoined) {
		Date now = new Date();
		if (now.after(rewardItem.getEndAt())) {
			// 超时已结束
			findViewById(R.id.rewardJoinBtn).setVisibility(View.GONE);
			findViewById(R.id.rewardCancelJoinBtn).setVisibility(View.GONE);
		} else {
			// 未超时
			if (isJoined) {
				// 加入
				findViewById(R.id.rewardJoinBtn).setVisibility(View.GONE);
				// 取消
				findViewById(R.id.rewardCancelJoinBtn).setVisibility(View.VISIBLE);
			} else {
				// 加入
				findViewById(R.id.rewardJoinBtn).setVisibility(View.VISIBLE);
				// 取消
				findViewById(R.id.rewardCancelJoinBtn).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void doOnClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.rewardDetailBtnReturn:
			// 返回
			if (getIntent().getBooleanExtra("web.forward", false)) {
				// 若是web跳转打开，则跳转到Frame,再finish自己
				intent = new Intent(this, FrameActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.rewardShareBtn:
			UMShareUtil.openShareCareReward(this, rewardItem.getIconUri(), rewardItem.getSubject(), rewardItem.getDetail(),
					rewardItem.getId(), "/reward/detail/");
			break;

		case R.id.rewardPartnerContainer:
			// 组动态
			intent = new Intent(this, GroupHomeActivity.class);
			intent.putExtra("groupId", (Long) view.getTag());
			startActivity(intent);
			break;
		case R.id.rewardJoinedUserContainer:
			viewAllApplyUser();
			break;
		case R.id.rewardJoinBtn:
			// 报名
			dataService.applyReward((Long) view.getTag(), getSp().getCity(), this, applyRewardCallback);
			break;
		case R.id.rewardCancelJoinBtn:
			// 取消报名
			dataService.cancelApplyReward((Long) view.getTag(), this, cancelApplyRewardCallback);
			break;
		}
	}

	/**
	 * Holds the five views of the info section, looked up inside the container it is given.
	 */
	private class ItemViewHolder {
		ImageView icon;
		TextView subject;
		TextView area;
		TextView detail;
		TextView endAt;

		ItemViewHolder(View view) {
			this.icon = (ImageView) view.findViewById(R.id.rewardIcon);
			this.subject = (TextView) view.findViewById(R.id.rewardSubject);
			this.area = (TextView) view.findViewById(R.id.rewardArea);
			this.detail = (TextView) view.findViewById(R.id.rewardDetail);
			this.endAt = (TextView) view.findViewById(R.id.rewardEndAt);
		}
	}
}
