/*
 * Shows the guarantee requests the current user has received and lets them confirm or refuse each
 * one that is still pending. On startup a pull-to-load manager is created for the list, and its
 * first reload is fired from a posted Runnable. The adapter's reloadDataFromServer asks
 * UserService for the requests and passes the response, with the list callback, to
 * defaultProcessLoadResult. Each row's button carries the request id in its view tag, and the icon
 * and name area carry the user id; doOnClick reads these tags to open either the operate dialog or
 * the user's profile. After a confirm or refuse call, the local status is updated through
 * GuaranteeApplyManager and the list is read again from that manager.
 */
package org.galdarix.activitys.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseListViewActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.GuaranteeRequestInfo;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.GuaranteeApplyManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserService;
import org.galdarix.view.BaseViewHolder;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class GuaranteeApplysActivity extends BaseListViewActivity {

	private ApplyUserListAdapter applyUserListAdapter;

	/**
	 * Backs the adapter. updateContent and reloadModels replace it as a whole rather than editing
	 * it in place, and getCount treats null as an empty list.
	 */
	private List<GuaranteeRequestInfo> applys = new ArrayList<GuaranteeRequestInfo>();

	public void initView() {
		super.initView();
		applyUserListAdapter = new ApplyUserListAdapter(this);
		listView.setAdapter(applyUserListAdapter);
		// lazy load here
		final ListViewPullToAutoLoadManager loadManager = new ListViewPullToAutoLoadManager(LoadType.TOP, this,
				listViewContainer);
		// Posting to a Handler runs the first reload after initView has returned, not inside it.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				loadManager.fireReload4NotPull();
			}
		});
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.verify_guarantee);
	}

	/**
	 * Replaces the list with the manager's copy, not a fresh server load, so status changes made
	 * through updateStatus appear right away.
	 */
	private void reloadModels() {
		this.applys = GuaranteeApplyManager.getInstance(getApplication()).list();
		applyUserListAdapter.notifyDataSetChanged();
	}

	/**
	 * Called only when the adapter has no view to recycle. The ViewHolder is stored as the tag so
	 * fillItemContent can find the child views, and all three clickable parts report to this
	 * activity's doOnClick.
	 */
	private View initItemView() {
		View view = getLayoutInflater().inflate(R.layout.list_item_guarantee_request, null);
		final ViewHolder vh = new ViewHolder(view);
		view.setTag(vh);
		vh.icon.setOnClickListener(this);
		vh.userContainer.setOnClickListener(this);
		vh.ctrlBtn.setOnClickListener(this);
		return view;
	}

	private void fillItemContent(View view, GuaranteeRequestInfo model) {
		final ViewHolder vh = (ViewHolder) view.getTag();
		ImageView imageView = vh.icon;
		String imgUrl = ImageUtil.getImageUrl(model.getIconId(), "_42x42", this);
		YGMApplication.displayIcon(imgUrl, imageView);
		// The same user id goes on the icon and on userContainer; doOnClick's default branch reads
		// it back to open the profile.
		imageView.setTag(model.getUserId());
		vh.userContainer.setTag(model.getUserId());
		vh.userName.setText(model.getUserName());
		vh.realName.setText(model.getRealName());
		imageView = vh.sex;
		WidgetUtil.setSexIcon(imageView, model.getSex());

		// Maps status to g_status entries: NEW uses index 0 with an enabled orange button, and N,
		// Y and D use indices 1 to 3 with a disabled grey button, so only NEW rows can be acted
		// on.
		if ("NEW".equals(model.getStatus())) {
			toggleCtrlBtn(vh.ctrlBtn, true, getResources().getStringArray(R.array.g_status)[0]);
		} else if ("N".equals(model.getStatus())) {
			toggleCtrlBtn(vh.ctrlBtn, false, getResources().getStringArray(R.array.g_status)[1]);
		} else if ("Y".equals(model.getStatus())) {
			toggleCtrlBtn(vh.ctrlBtn, false, getResources().getStringArray(R.array.g_status)[2]);
		} else if ("D".equals(model.getStatus())) {
			toggleCtrlBtn(vh.ctrlBtn, false, getResources().getStringArray(R.array.g_status)[3]);
		}
		WidgetUtil.toggle4Text(vh.reason, model.getReason());
		// The request id on the button is what selectOperate unboxes as its gcId.
		vh.ctrlBtn.setTag(model.getId());
	}

	/**
	 * The enable flag decides both whether the button is clickable and which background it uses;
	 * the label is always replaced.
	 */
	private void toggleCtrlBtn(Button btn, boolean enable, String text) {
		if (enable) {
			btn.setClickable(true);
			btn.setBackgroundResource(R.drawable.orange_button);
		} else {
			btn.setClickable(false);
			btn.setBackgroundResource(R.drawable.dark_grey_button);
		}
		btn.setText(text);
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.ctrlBtn:
			selectOperate(view);
			break;
		default:
			// This branch covers the icon and userContainer. The instanceof check skips any view
			// whose tag is not a Long user id.
			if (view.getTag() instanceof Long) {
				viewUser((Long) view.getTag());
			}
		}
	}

	/**
	 * 弹出对话框,选择操作方式
	 */
	private void selectOperate(View view) {
		// Unboxes the request id that fillItemContent put on the button.
		final long gcId = (Long) view.getTag();
		new AlertDialog.Builder(this).setTitle(R.string.select_guarantee_operate)
				.setNeutralButton(getString(R.string.refuse_guarantee), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						UserService.getInstance(getApplication()).cancelCertified(gcId, GuaranteeApplysActivity.this,
								new LoadCallback() {
									@Override
									public void execute(CallbackResult result, Object... obj) {
										// The request id comes back as the callback's first
										// argument. Setting it to N and reloading redraws that row
										// with a disabled button and the matching status text.
										Long id = ((Long) obj[0]);

										GuaranteeApplyManager.getInstance(getApplication()).updateStatus(id, "N");
										reloadModels();
									}
								});
					}
				}).setNegativeButton(getString(R.string.confirm_guarantee), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						UserService.getInstance(getApplication()).confirmCertified(gcId, GuaranteeApplysActivity.this,
								new LoadCallback() {
									@Override
									public void execute(CallbackResult result, Object... obj) {
										Long id = ((Long) obj[0]);

										GuaranteeApplyManager.getInstance(getApplication()).updateStatus(id, "Y");
										reloadModels();
									}
								});
					}
				}).show();
	}

	private void viewUser(Long userId) {
		Intent intent = new Intent(this, ViewUserActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	private class ViewHolder extends BaseViewHolder {
		public final ImageView icon = getIV(R.id.icon);
		public final View userContainer = get(R.id.userContainer);
		public final TextView userName = getTV(R.id.userName);
		public final ImageView sex = getIV(R.id.sex);
		public final TextView reason = getTV(R.id.reason);
		public final Button ctrlBtn = getBtn(R.id.ctrlBtn);
		public final TextView realName = getTV(R.id.realName);

		ViewHolder(View view) {
			super(view);
		}
	}

	private class ApplyUserListAdapter extends SupportPullToLoadAdapter {

		ApplyUserListAdapter(Activity act) {
			super(act);
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the adapter can be drawn before any load
			// finishes.
			return applys != null ? applys.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return applys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return applys.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = initItemView();
			}
			fillItemContent(convertView, applys.get(position));
			return convertView;
		}

		/**
		 * Replaces the list with the loaded result, whatever the value of isAppend.
		 */
		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			applys = (List<GuaranteeRequestInfo>) result;
		}

		@Override
		public void getMoreDataFromServer(ListLoadCallback callback) {
			// do nothing
		}

		@Override
		public void reloadDataFromServer(final ListLoadCallback callback) {
			// The LoadCallback from UserService is bridged to the pull-to-load ListLoadCallback
			// through defaultProcessLoadResult.
			UserService.getInstance(application).findGuaranteeApply(application, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					defaultProcessLoadResult(callback, true, result, obj);
				}
			});
		}
	}
}
