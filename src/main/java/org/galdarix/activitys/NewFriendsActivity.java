/*
 * Lists contact requests held in a local cache by NewFriendManager and lets the user accept
 * incoming ones. initModels shows the cached list at once, then asks UserService for new requests
 * and reads the cache again on success. One click handler serves every row. The accept button
 * carries its request model in its tag, while the avatar and the main area carry a user id that
 * opens that user's profile. Accepting updates the model, the cache and the list in place.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.bean.ContacterRequestInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.NewFriendManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserService;

public class NewFriendsActivity extends BaseListViewActivity {

	private NewFriendManager newFriendManager;

	/**
	 * Starts empty and is later replaced with the list returned by newFriendManager.list().
	 */
	private List<ContacterRequestInfo> newFriends = new ArrayList<ContacterRequestInfo>();

	private NewFriendsListAdapter newFriendsListAdapter;

	public void initView() {
		super.initView();
		newFriendsListAdapter = new NewFriendsListAdapter();
		listView.setSelector(new ColorDrawable(0));
		listView.setAdapter(newFriendsListAdapter);
		// The add button appears only when the caller sets this extra to true; it defaults to
		// false.
		if (getIntent().getBooleanExtra("newFriends.from.tab.group", false)) {
			super.showTitleBarAddBtn();
		}

		newFriendManager = NewFriendManager.getInstance(getApplication());
		// Must come after the adapter is created, because loadFromLocalCache calls
		// notifyDataSetChanged on it.
		initModels();
	}

	protected void onTitleBarAddBtnClicked(View view) {
		Intent it = new Intent(this, QueryAndAddContacterActivity.class);
		startActivity(it);
	}

	protected boolean isShowListDivider() {
		return true;
	}

	protected String getActivityTitle() {
		return getString(R.string.new_contacter);
	}

	private void initModels() {

		// Reading the cache first lets rows show while the server query is still running.
		loadFromLocalCache();

		UserService.getInstance(application).queryNewContacterRequest(this, new LoadCallback() {
			public void execute(CallbackResult result, Object... obj) {
				// Only SUCCESS reloads from the cache; on any other result the list from the first
				// read stays on screen.
				if (result == CallbackResult.SUCCESS) {
					loadFromLocalCache();
				}
			}
		});
	}

	private void loadFromLocalCache() {
		newFriends = (List<ContacterRequestInfo>) newFriendManager.list();
		newFriendsListAdapter.notifyDataSetChanged();
	}

	private class NewFriendsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Guards against a null list from the manager, which would show zero rows.
			return newFriends != null ? newFriends.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return newFriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// 不存在可以重用的convertView对象时，创建新的convertView对象
				convertView = initItemView();
			}

			// 将各个领域值填充到View中
			fillItemContent(convertView, newFriends.get(position));
			return convertView;
		}

	}

	/**
	 * The activity is the listener for the icon, the main area and the accept button; doOnClick
	 * tells them apart by view id and tag type.
	 */
	private View initItemView() {
		View view = getLayoutInflater().inflate(R.layout.list_item_new_friends, null);
		ViewHolder vh = new ViewHolder();
		view.setTag(vh);
		vh.newFriendsItemIcon = (ImageView) view.findViewById(R.id.newFriendsItemIcon);
		vh.newFriendsItemIcon.setOnClickListener(this);
		vh.newFriendsItemMain = view.findViewById(R.id.newFriendsItemMain);
		vh.newFriendsItemMain.setOnClickListener(this);
		vh.newFriendsItemName = (TextView) view.findViewById(R.id.newFriendsItemName);
		vh.newFriendsItemSex = (ImageView) view.findViewById(R.id.newFriendsItemSex);
		vh.newFriendsItemCertified = view.findViewById(R.id.newFriendsItemCertified);
		vh.newFriendsItemStudent = view.findViewById(R.id.newFriendsItemStudent);
		vh.newFriendsItemReason = (TextView) view.findViewById(R.id.newFriendsItemReason);
		vh.newFriendsItemStatus = (TextView) view.findViewById(R.id.newFriendsItemStatus);
		vh.newFriendsItemAcceptBtn = (Button) view.findViewById(R.id.newFriendsItemAcceptBtn);
		vh.newFriendsItemAcceptBtn.setOnClickListener(this);
		return view;
	}

	private void fillItemContent(View view, ContacterRequestInfo model) {
		ViewHolder vh = (ViewHolder) view.getTag();
		ImageView imageView = vh.newFriendsItemIcon;
		YGMApplication.displayIcon(ImageUtil.getImageUrl(model.getIconId(), "_42x42", this), imageView);
		imageView.setTag(model.getUserId());

		// The main area gets the same user id as the icon, so clicking either one opens the same
		// profile.
		vh.newFriendsItemMain.setTag(model.getUserId());
		vh.newFriendsItemName.setText(model.getUserName());

		WidgetUtil.toggleByFlagMatch(vh.newFriendsItemCertified, FlagUtil.CERTIFIED, model.getFlag());
		WidgetUtil.toggleByFlagMatch(vh.newFriendsItemStudent, FlagUtil.STUDENT, model.getFlag());

		imageView = vh.newFriendsItemSex;
		WidgetUtil.setSexIcon(imageView, model.getSex());

		// Statuses 1 to 4 set the button, the status label and the reason; any other value leaves
		// whatever a recycled row last showed.
		switch (model.getStatus()) {
		case 1://收到新朋友请求
			WidgetUtil.show(vh.newFriendsItemAcceptBtn);
			WidgetUtil.hide(vh.newFriendsItemStatus);
			vh.newFriendsItemReason.setText(model.getReason());
			break;
		case 2://对方收到请求
			WidgetUtil.hide(vh.newFriendsItemAcceptBtn);
			WidgetUtil.show(vh.newFriendsItemStatus);
			vh.newFriendsItemStatus.setText("待对方接受");
			vh.newFriendsItemReason.setText(model.getReason());
			// Also passes "(无)" to WidgetUtil.setText, after the plain setText on the line above.
			WidgetUtil.setText(vh.newFriendsItemReason, model.getReason(), "(无)");
			break;
		case 3://被拒绝
			WidgetUtil.hide(vh.newFriendsItemAcceptBtn);
			WidgetUtil.show(vh.newFriendsItemStatus);
			vh.newFriendsItemStatus.setText("已拒绝");
			vh.newFriendsItemReason.setText(model.getReason());
			break;
		case 4://添加成功
			WidgetUtil.hide(vh.newFriendsItemAcceptBtn);
			WidgetUtil.show(vh.newFriendsItemStatus);
			vh.newFriendsItemStatus.setText("已加联系人");
			vh.newFriendsItemReason.setText(model.getReason());
			break;
		}

		// This tag is the whole request model, unlike the Long user id tags on the icon and the
		// main area.
		vh.newFriendsItemAcceptBtn.setTag(model);
	}

	/**
	 * The accept button is matched by id first; any other view opens a profile only when its tag
	 * is a Long.
	 */
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.newFriendsItemAcceptBtn:
			acceptAddFriendsRequest((ContacterRequestInfo) view.getTag());
			break;
		default:
			if (view.getTag() instanceof Long) {
				viewUser((Long) view.getTag());
			}
		}
	}

	/**
	 * On success the row is set to status 4, in the cache and on screen, without reloading. On
	 * failure nothing changes.
	 */
	private void acceptAddFriendsRequest(final ContacterRequestInfo model) {
		UserService.getInstance(application).addContact(this, model.getUserId(), "", new LoadCallback() {
			public void execute(CallbackResult result, Object... obj) {
				if (result == CallbackResult.SUCCESS) {
					// model is the same object held in newFriends, so the refresh below shows the
					// new status.
					model.setStatus(Constants.AddContacterStatus.SUCCESS);
					newFriendManager.updateStatus(model.getUserId());
					newFriendsListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void viewUser(Long userId) {
		Intent intent = new Intent(this, ViewUserActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	private class ViewHolder {
		public ImageView newFriendsItemIcon;
		public View newFriendsItemMain;
		public TextView newFriendsItemName;
		public ImageView newFriendsItemSex;
		public View newFriendsItemCertified;
		public View newFriendsItemStudent;
		public TextView newFriendsItemReason;
		public TextView newFriendsItemStatus;
		public Button newFriendsItemAcceptBtn;
	}
}
