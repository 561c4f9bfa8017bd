/*
 * Searches users by the typed text through UserService, lists the results with their contact
 * status, and lets the user open a profile or add the person as a contact. doQuery fills
 * queryResult through updateResult, and ResultAdapter draws the rows from it with fillItemContent.
 * Row views share ids, so doOnClick tells rows apart by the tags set in fillItemContent: the user
 * id on the icon and the whole UserSimpleInfo on the button. Adding a contact either calls
 * UserService directly or opens AddContacterActivity. Both paths update the status in queryResult
 * and redraw the list.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.galdarix.R;
import org.galdarix.bean.UserInfo;
import org.galdarix.bean.UserSimpleInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserService;

public class QueryAndAddContacterActivity extends BaseActivity {
	private ListView resultList;
	private TextView condition;
	/**
	 * Null until the first search; until then the adapter reports zero rows.
	 */
	private List<UserSimpleInfo> queryResult;
	private View noResultTip;
	private ResultAdapter adpater;

	@Override
	public void initView() {
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.queryUserSubmit).setOnClickListener(this);
		noResultTip = findViewById(R.id.noResultTip);
		resultList = (ListView) findViewById(R.id.queryUserResultList);
		resultList.setSelector(new ColorDrawable(getResources().getColor(R.color.list_select_bg)));
		// The row id passed here is the user id, because getItemId returns it.
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				viewUser(id);
			}
		});
		adpater = new ResultAdapter();
		resultList.setAdapter(adpater);
		condition = (TextView) findViewById(R.id.queryUserCondition);
		condition.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only a key event with ACTION_DOWN starts the search; editor actions that arrive
				// without a key event return false and are left to the default handling.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					doQuery();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Listeners are attached once per inflated row, not on each bind; doOnClick handles them by
	 * view id for every row.
	 */
	private View initItemView() {
		View view = getLayoutInflater().inflate(
				R.layout.list_item_query_user, null);
		ViewHolder vh = new ViewHolder();
		view.setTag(vh);
		vh.newFriendsItemIcon = (ImageView) view
				.findViewById(R.id.newFriendsItemIcon);
		vh.newFriendsItemIcon.setOnClickListener(this);
		vh.newFriendsItemName = (TextView) view
				.findViewById(R.id.newFriendsItemName);
		vh.newFriendsItemSex = (ImageView) view
				.findViewById(R.id.newFriendsItemSex);
		vh.newFriendsItemCertified = view
				.findViewById(R.id.newFriendsItemCertified);
		vh.newFriendsItemAcceptBtn = (Button) view
				.findViewById(R.id.newFriendsItemAcceptBtn);
		vh.newFriendsItemAcceptBtn.setOnClickListener(this);
		return view;
	}

	private void fillItemContent(View view, UserSimpleInfo model) {
		ViewHolder vh = (ViewHolder) view.getTag();
		ImageView imageView = vh.newFriendsItemIcon;
		YGMApplication.displayIcon(
				ImageUtil.getImageUrl(model.getIconId(), "_42x42",
						QueryAndAddContacterActivity.this), imageView);
		// Tags are reset on every bind, so a recycled row never keeps the id or model of the user
		// it showed before.
		imageView.setTag(model.getId());
		vh.newFriendsItemName.setText(model.getUserName());
		WidgetUtil.toggleByFlagMatch(vh.newFriendsItemCertified , FlagUtil.CERTIFIED, model.getFlag());
		imageView = vh.newFriendsItemSex;
		WidgetUtil.setSexIcon(imageView, model.getSex());
		vh.newFriendsItemAcceptBtn.setTag(model);
		
		// The status picks the button label, its colour and whether it can be clicked. Status 1
		// offers approval, 2 and 4 show a grey button that cannot be clicked, and any other value
		// offers to add.
		switch (model.getStatus()) {
		case 1:
			vh.newFriendsItemAcceptBtn
					.setText(R.string.add_contacter_approve);
			vh.newFriendsItemAcceptBtn.setClickable(true);
			vh.newFriendsItemAcceptBtn
					.setBackgroundResource(R.drawable.orange_button);
			break;
		case 2://等待对方接受
			vh.newFriendsItemAcceptBtn
					.setText(R.string.add_contacter_wait_approve);
			vh.newFriendsItemAcceptBtn.setClickable(false);
			vh.newFriendsItemAcceptBtn
					.setBackgroundResource(R.drawable.dark_grey_button);
			break;
		case 4://已是好友
			vh.newFriendsItemAcceptBtn.setText(R.string.is_contacter);
			vh.newFriendsItemAcceptBtn.setClickable(false);
			vh.newFriendsItemAcceptBtn
					.setBackgroundResource(R.drawable.dark_grey_button);
			break;
		default:
			vh.newFriendsItemAcceptBtn
					.setText(R.string.add_contacter);
			vh.newFriendsItemAcceptBtn.setClickable(true);
			vh.newFriendsItemAcceptBtn
					.setBackgroundResource(R.drawable.orange_button);
			break;
		}
	}
	
	private void doQuery() {
		// An empty search text sends nothing. A failed query leaves the list as it was, and a
		// successful one with no payload shows an empty list.
		if (!StringUtil.isEmpty(condition.getText())) {
			UserService.getInstance(getApplication()).query(String.valueOf(condition.getText()),
					this, new LoadCallback() {
						@Override
						public void execute(CallbackResult result, Object... obj) {
							if (result == CallbackResult.SUCCESS) {
								if (obj != null && obj.length > 0) {
									updateResult((List<UserSimpleInfo>) obj[0]);
								}else {
									updateResult(null);
								}
							}
						}
					});
		}
	}
	
	private void updateResult(List<UserSimpleInfo> users) {
		// A null list is treated as empty, which shows the no-result tip.
		if (users == null) {
			users = Collections.emptyList();
		}
		noResultTip.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
		queryResult = users;
		adpater.notifyDataSetChanged();
	}
	
	private void viewUser(Long id) {
		Intent it = new Intent(QueryAndAddContacterActivity.this,
				ViewUserActivity.class);
		it.putExtra("userId", id);
		startActivity(it);
	}

	/**
	 * Holds a row's child views so fillItemContent need not look them up on each bind.
	 */
	private class ViewHolder {
		public ImageView newFriendsItemIcon;
		public TextView newFriendsItemName;
		public ImageView newFriendsItemSex;
		public View newFriendsItemCertified;
		public Button newFriendsItemAcceptBtn;
	}

	private class ResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return queryResult == null ? 0 : queryResult.size();
		}

		@Override
		public Object getItem(int position) {
			return QueryAndAddContacterActivity.this.queryResult.get(position);
		}

		@Override
		public long getItemId(int position) {
			return QueryAndAddContacterActivity.this.queryResult.get(position)
					.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = initItemView();
			}
			fillItemContent(convertView,
					QueryAndAddContacterActivity.this.queryResult.get(position));
			return convertView;
		}

	}

	@Override
	protected int getContentView() {
		return R.layout.activity_query_add_contacter;
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.queryUserSubmit:
			doQuery();
			break;
		case R.id.newFriendsItemAcceptBtn:
			doAdd((UserSimpleInfo) view.getTag());
			break;
		case R.id.newFriendsItemIcon:
			viewUser((Long) view.getTag());
			break;
		}
	}
	
	private void doAdd(final UserSimpleInfo model) {
		// Status 1 accepts the other user's pending request at once with an empty message; any
		// other clickable status opens AddContacterActivity instead.
		switch (model.getStatus()) {
		case 1:
			UserService.getInstance(getApplication()).addContact(this, model.getId(), "", new LoadCallback() {
				
				@Override
				public void execute(CallbackResult result, Object... obj) {
					if (result == CallbackResult.SUCCESS) {
						// Only the local copy changes; redrawing then relabels the row's button.
						model.setStatus(Constants.AddContacterStatus.SUCCESS);
						adpater.notifyDataSetChanged();
					}
				}
			});
			break;
		default:
			requestAddContacter(model);
			break;
		}
	}
	
	/**
	 * Copies the listed user's fields into a UserInfo so AddContacterActivity can show who is
	 * being added.
	 */
	private void requestAddContacter(UserSimpleInfo model) {
		Intent it = new Intent(QueryAndAddContacterActivity.this,
				AddContacterActivity.class);
		UserInfo user = new UserInfo();
		user.setIconId(model.getIconId());
		user.setUserName(model.getUserName());
		user.setSex(model.getSex());
		user.setId(model.getId());
		user.setFlag(model.getFlag());
		it.putExtra("userInfo", user);
		startActivityForResult(it, Constants.RequestCode.ADD_CONTACTER.value);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is RESULT_OK. The result carries the new status and the user id; for example, status
		// 2 for user 15 turns that row's button into the waiting state. The first matching row is
		// updated and the search stops there.
		if (resultCode == -1 && requestCode == Constants.RequestCode.ADD_CONTACTER.value) {
			int status = data.getIntExtra("status", 0);
			long userId = data.getLongExtra("userId", -1);

			for (UserSimpleInfo user : queryResult) {
				if (user.getId().equals(userId)) {
					user.setStatus(status);
					adpater.notifyDataSetChanged();
					break;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
