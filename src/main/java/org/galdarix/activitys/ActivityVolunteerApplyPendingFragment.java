/*
 * Shows the volunteers whose applications to one activity are still pending, loaded page by page
 * from ActivityService with reload and auto-load. The arguments give the activity id and group id,
 * plus a flag that adds a top row with a scan-to-approve button and hides selection. Approving,
 * whether from the item dialog, the batch button or a scan result, removes those users from models
 * and refreshes the adapter. It also marks the list as changed in preferences and adds the count
 * to the tab activity's join count. batchSelectedIdSet mirrors the checked users and drives the
 * batch button label.
 */
package org.galdarix.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.galdarix.R;
import org.galdarix.activitys.gongyicode.ApproveGongyiCodeActivity;
import org.galdarix.bean.ActivityVolunteers;
import org.galdarix.bean.GroupInfo;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.UserGroupManager;
import org.galdarix.service.ActivityService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.CommonDialogBuilder;
import org.galdarix.view.CommonDialogBuilder.OnDialogClickListener;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

/**
 * 等待审核的志愿活动
 *
 */
public class ActivityVolunteerApplyPendingFragment extends Fragment {

	/**
	 * Request code for ApproveGongyiCodeActivity, matched again in onActivityResult.
	 */
	protected static final int SCAN_FOR_APPROVE = 1;

	private ListView listView;
	private ListViewPullToAutoLoadManager pullToAutoLoadManager;
	private VolunteerAdapter adapter;
	private ViewGroup batchApproveBtn;
	private TextView batchApproveBtnText;

	private ActivityService activityService;
	private static final int VOLUNTEER_PAGE_SIZE = 10;

	private Long activityId;
	private List<UserInfo> models;
	/**
	 * This and the next four fields are overwritten by processLoadResult on each successful
	 * response that carries data.
	 */
	private boolean isActivityEnd;// 该志愿活动是否已结束
	private int totalCount;
	private int joinCount;
	private Long activityPublishById = null;
	private Long groupId;

	/**
	 * Added to the row count and subtracted from every position, so it acts as the number of rows
	 * before the first user; other code tests it against 1.
	 */
	private Integer hasTopButton = 0;

	private View rootView;

	/**
	 * Apply ids of the checked users; notifyDataSetChanged rebuilds it from the models' checked
	 * flags.
	 */
	private Set<Long> batchSelectedIdSet = new HashSet<Long>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activityService = ActivityService.getInstance();
		activityId = getArguments().getLong("activityId");
		hasTopButton = getArguments().getInt("isScanApprove");
		groupId = getArguments().getLong("groupId");
		rootView = inflater.inflate(R.layout.activity_activity_volunteer_list, container, false);
		listView = (ListView) rootView.findViewById(R.id.activityVolunteerList);
		adapter = new VolunteerAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setSelector(new ColorDrawable(0));

		// 设置滑动到底部可以自动加载更多数据
		pullToAutoLoadManager = new ListViewPullToAutoLoadManager(LoadType.BOTH, getActivity(), (LinearLayout) rootView);

		// Posting defers the first reload until after onCreateView has returned the root view.
		new Handler().post(new Runnable() {
			public void run() {
				pullToAutoLoadManager.fireReload4NotPull();
			}
		});
		
		// 初始化批量按钮
		batchApproveBtn = (ViewGroup)rootView.findViewById(R.id.activityVolunteerBatchApprove);
		batchApproveBtnText = (TextView)batchApproveBtn.getChildAt(0);
		batchApproveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A copy is sent so later changes to the selection set, for example its rebuild on
				// refresh, do not alter the ids removed on success.
				doAcceptRequest(new HashSet<Long>(batchSelectedIdSet));
			}
		});

		return rootView;
	}

	private View.OnClickListener onItemClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			onItemClicked(view);
		}
	};
	/**
	 * Once the activity has ended, a tap opens the profile directly; otherwise it opens the
	 * operation dialog.
	 */
	private void onItemClicked(View item){
		UserInfo u = ((VolunteerViewHolder) item.getTag()).tag;
		if (isActivityEnd) {
			viewUser(u.getId());
		} else {
			showOperateWindow(item);
		}
	}
	private void showOperateWindow(View view) {
		VolunteerViewHolder vh = (VolunteerViewHolder) view.getTag();
		UserInfo user = vh.tag;
		boolean isAccpetedUser = "CHECK".equalsIgnoreCase(user.getStatus());
		boolean hasAcceptedPrem = SharePreferenceUtil.getInstance(getActivity().getApplication()).isCurrentUser(activityPublishById);
		boolean isShowAccept = true;
		// Accept is offered only when the activity is still running, the user is not in CHECK
		// status, the current user published the activity, and the scan top row is off.
		if(isActivityEnd || isAccpetedUser || !hasAcceptedPrem || hasTopButton == 1){
			isShowAccept = false;
		}
		CommonDialogBuilder b = CommonDialogBuilder.builder(getActivity()).setTitle(user.getUserName()).addItem(
				R.string.view_user);
		if (isShowAccept) {
			b.addItem(R.string.accepted_activity);
		}
		b.setTag(user);
		b.setTargetOnDialogClickListener(onOperateDialogClickListener);
		b.openWindow(listView, Gravity.CENTER);
	}

	private void doAcceptRequest(final Set<Long> applyIds) {
		// An empty set sends no request; the isAdded check stops removal once the fragment has
		// left its activity.
		if(!applyIds.isEmpty()){
			activityService.acceptUser(applyIds, getActivity(), new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					if (result == CallbackResult.SUCCESS && isAdded()) {
						removeUsers(applyIds);
					}
				}
			});
		}
	}
	/**
	 * Removes every model whose apply id is in the set and counts them. For example, ids {5,7}
	 * against apply ids 5, 6 and 7 leave only 6 and add 2 to the join count. The refresh then
	 * rebuilds the selection from what remains, so removed ids drop out of the batch label.
	 */
	private void removeUsers(Set<Long> applyIds){
		int count = 0;
		Iterator<UserInfo> iter = models.iterator();
		while(iter.hasNext()){
			Long applyId = iter.next().getApplyId();
			if(applyIds.contains(applyId)){
				count++;
				iter.remove();
			}
		}
		adapter.notifyDataSetChanged();
		setListChangedFlag();
		((ActivityVolunteerTabActivity) getActivity()).addJoinCount(count);
	}
	// 设置志愿者状态已改变的标志
	private void setListChangedFlag() {
		SharePreferenceUtil.getInstance(getActivity().getApplication()).setActivityVolunteerStatusChangedFlag(true);
	}

	private class VolunteerViewHolder {
		UserInfo tag;
		ImageView imageView;
		TextView name;
		TextView time;
		View certified;
		View student;
		ImageView sexView;
		CheckBox selectCB;
		/**
		 * Listeners are wired once per inflated row; the checkbox finds its user through the tag
		 * that fillUserItem sets.
		 */
		VolunteerViewHolder(View vg) {
			imageView = (ImageView) vg.findViewById(R.id.activityVolunteerItemIcon);
			name = (TextView) vg.findViewById(R.id.activityVolunteerItemName);
			time = (TextView) vg.findViewById(R.id.activityVolunteerItemTimeBefore);
			certified = vg.findViewById(R.id.activityVolunteerItemCertified);
			student = vg.findViewById(R.id.activityVolunteerItemStudent);
			sexView = (ImageView) vg.findViewById(R.id.activityVolunteerItemSex);
			selectCB = (CheckBox) vg.findViewById(R.id.checkbox);
			selectCB.setVisibility(View.VISIBLE);
			selectCB.setOnCheckedChangeListener(onMultiUserSelectedListener);
			vg.setOnClickListener(onItemClickedListener);
		}
	}

	private OnDialogClickListener onOperateDialogClickListener = new OnDialogClickListener() {

		@Override
		public void onClick(View v, Object tagObject) {
			final UserInfo userInfo = (UserInfo) tagObject;
			switch (v.getId()) {
			case R.string.view_user:
				viewUser(userInfo.getId());
				break;
			case R.string.accepted_activity:
				Set<Long> applyIds = new HashSet<Long>();
				applyIds.add(userInfo.getApplyId());
				doAcceptRequest(applyIds);
				break;
			default:

				break;
			}
		}
	};

	private OnCheckedChangeListener onMultiUserSelectedListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			UserInfo user = (UserInfo)buttonView.getTag();
			// The flag lives on the model so it survives row recycling and is read back by
			// notifyDataSetChanged.
			user.setUiChecked(isChecked);
			if(isChecked){
				batchSelectedIdSet.add(user.getApplyId());
			}else{
				batchSelectedIdSet.remove(user.getApplyId());
			}
			resetBatchApproveBtnStatus();
		}
	};
	private void viewUser(Long userId) {
		Intent intent = new Intent(getActivity(), ViewUserActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	private class VolunteerAdapter extends SupportPullToLoadAdapter {
		public VolunteerAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public int getCount() {
			// Counts the users, one trailing loading row and the optional top row; for example, 3
			// users with the top row give 5. Before the first load it returns hasTopButton alone.
			return (models != null ? models.size() + 1 : 0)+hasTopButton;
		}

		@Override
		public Object getItem(int position) {
			if(position == getCount() - 1){
				// The loading row and the top row have no model, so -1 is returned for them.
				return -1;
			}
			if(hasTopButton == 1 && position == 0){
				return -1;
			}
			// Subtracting hasTopButton maps a list position to a model index; with the top row,
			// position 1 is models[0].
			return models.get(position-hasTopButton);
		}

		@Override
		public long getItemId(int position) {
			if(position == getCount() - 1 || ((hasTopButton == 1) && position == 0)){
				// Long.MIN_VALUE marks the rows that are not users.
				return Long.MIN_VALUE;
			}
			return models.get(position-hasTopButton).getId();
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is the loading row; the top row and user rows share type 1, so a recycled top
			// row can arrive here as convertView.
			if (position == getCount() - 1) {
				return 0;
			}
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rview = null;
			if (position == getCount() - 1) {
				rview = super.getBottomLoadingView();
			} else {
				if(hasTopButton ==1 && position == 0){
					rview = createTopItem();
				}else{
					// A convertView with no holder tag, such as the top row, is replaced by a new
					// user row.
					if (convertView == null || convertView.getTag() == null) {
						convertView = createUserItem();
					}
					Log.v("",position+"_"+hasTopButton);
					fillUserItem(convertView, models.get(position-hasTopButton));
					rview = convertView;
				}
			}
			return rview;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			if (result == null) {
				result = Collections.emptyList();
			}
			if (models == null) {
				models = new ArrayList<UserInfo>();
			}
			// Only a full reload clears models and sets the empty-state view; appends just add, so
			// the empty view keeps its last state.
			if (!isAppend) {
				models.clear();
				if(result.isEmpty()){
					rootView.findViewById(R.id.activityVolunteerNone).setVisibility(View.VISIBLE);
				}else{
					rootView.findViewById(R.id.activityVolunteerNone).setVisibility(View.GONE);
				}
			}
			models.addAll((List<UserInfo>) result);
		}

		private void processLoadResult(ListLoadCallback callback, boolean firstPage, CallbackResult result, Object... obj) {
			// On error the callback gets null and a toast appears if the fragment is still
			// attached; page and counts stay as they were.
			if (result == CallbackResult.ERROR) {
				if (callback != null)
					callback.execute(result, null);
				if (isAdded()) {
					ToastUtil.showToast(getActivity(), getString(R.string.error_load_data));
				}
			} else {
				// A success without payload is passed on as an empty list and changes none of the
				// stored state.
				if(obj == null || obj.length == 0){
					callback.execute(result, Collections.emptyList());
					return ;
				}

				ActivityVolunteers data = (ActivityVolunteers) obj[0];
				isActivityEnd = data.isEnd();
				activityPublishById = data.getPublishById();
				totalCount = data.getTotalCount();
				joinCount = data.getJoinCount();

				List<UserInfo> listData = data.getApplyUsers();
				// page moves only when users came back: the first page sets it to 2, later pages
				// add 1. An empty page leaves the next request on the same page number.
				if (listData != null && listData.size() > 0) {
					if (firstPage) {
						page = 2;
					} else {
						page += 1;
					}
				}
				callback.execute(result, listData);
			}
		}
		@Override
		public void getMoreDataFromServer(final ListLoadCallback callback) {
			// Asks for the page held in page, filtered to applications in NEW status.
			activityService.getVolunteerActivity(activityId, VOLUNTEER_PAGE_SIZE, page,
					Constants.ActivityApplyStauts.NEW.name(), getActivity(), new LoadCallback() {
						@Override
						public void execute(CallbackResult result, Object... obj) {
							processLoadResult(callback, false, result, obj);
						}
					});
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// The selection is rebuilt from the models on every refresh, so it holds only rows
			// still present, and then the button is updated.
			batchSelectedIdSet.clear();
			if(models != null){
				for(UserInfo u : models){
					if(u.isUiChecked()){
						batchSelectedIdSet.add(u.getApplyId());
					}
				}
			}
			resetBatchApproveBtnStatus();
		}
		
		@Override
		public void reloadDataFromServer(final ListLoadCallback callback) {
			// Always requests page 1; processLoadResult then sets page to 2 if users came back.
			activityService.getVolunteerActivity(activityId, VOLUNTEER_PAGE_SIZE, 1, Constants.ActivityApplyStauts.NEW.name(),
					getActivity(), new LoadCallback() {
						@Override
						public void execute(CallbackResult result, Object... obj) {
							// processLoadResult must run first so the title uses the counts from
							// this response; on error the previous counts are shown. A screen left
							// meanwhile shows nothing.
							processLoadResult(callback, true, result, obj);
							if (isAdded()) {
								((ActivityVolunteerTabActivity) getActivity()).updateTitle(totalCount, joinCount);
							}
						}
					});
		}
	}

	private void resetBatchApproveBtnStatus(){
		// Hidden when nothing is selected; otherwise the label shows the count, for example
		// batch_approve text followed by (3) for three checked users.
		if(batchSelectedIdSet.isEmpty()){
			batchApproveBtn.setVisibility(View.GONE);
		}else{
			batchApproveBtnText.setText(new StringBuilder(getString(R.string.batch_approve)).append("(")
					.append(batchSelectedIdSet.size()).append(")").toString());
			batchApproveBtn.setVisibility(View.VISIBLE);
		}
	}
	
	private View createTopItem() {
		View vg = getActivity().getLayoutInflater().inflate(R.layout.list_item_activity_donate_approve_top, null);
		List<GroupInfo> groupList = UserGroupManager.getInstance(getActivity().getApplication()).listJoinGroup();
		// The approve button is made visible only when a joined group's id equals the groupId
		// argument; the click listener is attached either way.
		if (groupList != null) {
			for (GroupInfo gi : groupList) {
				if (gi.getId().equals(groupId)) {
					vg.findViewById(R.id.approveDonateButton).setVisibility(View.VISIBLE);
				}
			}
		}
		
		vg.findViewById(R.id.approveDonateButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ApproveGongyiCodeActivity.class);
				intent.putExtra("activityId", activityId);
				// The scan result comes back to onActivityResult under SCAN_FOR_APPROVE.
				startActivityForResult(intent, SCAN_FOR_APPROVE);
			}
		});
		return vg;
	}

	private void fillUserItem(View v, UserInfo user) {
		VolunteerViewHolder vh = (VolunteerViewHolder) v.getTag();
		vh.tag = user;
		YGMApplication.displayIcon(ImageUtil.getImageUrl(user.getIconId(), getActivity()), vh.imageView);
		vh.imageView.setTag(user.getId());
		WidgetUtil.setText(vh.name, user.getUserName());
		WidgetUtil.setTimeBefore(vh.time, user.getApplyAt());
		WidgetUtil.toggleByFlagMatch(vh.certified, FlagUtil.CERTIFIED, user.getFlag());
		WidgetUtil.toggleByFlagMatch(vh.student, FlagUtil.STUDENT, user.getFlag());
		WidgetUtil.setSexIcon(vh.sexView, user.getSex());
		// 先绑定用户，避免复用视图时勾选状态写到上一个用户
		vh.selectCB.setTag(user);
		vh.selectCB.setChecked(user.isUiChecked());
	}

	private View createUserItem() {
		View vg = getActivity().getLayoutInflater().inflate(R.layout.list_item_activity_volunteer, null);
		VolunteerViewHolder vh = new VolunteerViewHolder(vg);
		// The checkbox is hidden in the same cases where showOperateWindow offers no accept item:
		// the activity has ended or the top row is on.
		if (isActivityEnd || hasTopButton == 1) {
			vh.selectCB.setVisibility(View.GONE);
		}

		vg.setTag(vh);
		return vg;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(getClass().getName(),requestCode+"_"+resultCode);
		switch (requestCode) {
		case SCAN_FOR_APPROVE:
			if(resultCode == Activity.RESULT_OK){
				// A missing extra gives 0. Every model with this user id has its apply id
				// collected and removed locally; no acceptUser call is made here.
				Long userId = data.getLongExtra("userId", 0);
				Set<Long> ids = new HashSet<Long>();
				for (UserInfo u : models) {
					if (userId.equals(u.getId())) {
						ids.add(u.getApplyId());
					}
				}
				removeUsers(ids);
			}
			break;

		default:
			break;
		}
	}
}
