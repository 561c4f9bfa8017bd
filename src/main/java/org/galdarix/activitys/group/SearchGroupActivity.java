/*
 * Searches groups by keyword, optionally inside one community and one group type, and shows the
 * matches with follow buttons. The activity itself is the click listener for result rows and
 * buttons, so every click goes through doOnClick, which tells them apart by view id. With no
 * community, a follow goes to FollowService as a community follow; otherwise GroupFollowService
 * links the group to that community. On success the clicked button is greyed out directly and the
 * item's relateType becomes 1, so a later rebind keeps it disabled.
 */
package org.galdarix.activitys.group;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.GroupInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.FollowService;
import org.galdarix.service.GroupFollowService;
import org.galdarix.service.GroupService;
import org.galdarix.service.LoadCallback;

/**
 * 搜索圈子Activity
 * 
 */
public class SearchGroupActivity extends BaseActivity {

	private EditText searchGroupCondition;

	private TextView noResultTip;

	private ListView searchGroupResultList;
	private SearchGroupAdapter adapter;
	private List<GroupInfo> model;
	private View searchGroupResultContainer;
	private TextView searchGroupTip;

	private GroupService groupService;
	private GroupFollowService groupFollowService;
	private FollowService followService;

	/**
	 * -1, the default when the extra is absent, means no community scope. It is sent to the search
	 * as null and picks the FollowService path on follow.
	 */
	private long communityId;

	/**
	 * Passed as the search type filter and used to pick the label appended to the tip. NORMAL and
	 * NGO each have a label, and any other non-null value gets the third.
	 */
	private String type;

	@Override
	public void initView() {
		Intent intent = getIntent();

		communityId = intent.getLongExtra("communityId", -1);
		type = intent.getStringExtra("type");

		searchGroupCondition = (EditText) findViewById(R.id.searchGroupCondition);
		noResultTip = (TextView) findViewById(R.id.noResultTip);
		searchGroupResultContainer = findViewById(R.id.searchGroupResultContainer);
		searchGroupResultList = (ListView) findViewById(R.id.searchGroupResultList);

		searchGroupResultList.setAdapter(adapter = new SearchGroupAdapter());

		searchGroupTip = (TextView) findViewById(R.id.searchGroupTip);
		if (type != null) {
			searchGroupTip.append(type.equals("NORMAL") ? "普通群" : (type.equals("NGO") ? "公益群" : "企业群"));
		}

		groupService = GroupService.getInstance();
		groupFollowService = GroupFollowService.getInstance();
		followService = FollowService.getInstance();
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.cancel_btn:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.searchGroupSubmit:
			String keyword = searchGroupCondition.getText().toString();
			// An empty keyword sends no request and leaves the current results as they are.
			if (!StringUtil.isEmpty(keyword)) {
				// A communityId of -1 is mapped to null, so the search is not scoped to a
				// community.
				groupService.search(this, keyword, communityId == -1 ? null : communityId, type, new LoadCallback() {
					@Override
					public void execute(CallbackResult result, Object... obj) {
						// Only a successful call whose first payload is a non-empty list shows the
						// list. Failure, a missing payload or zero matches all show the no-result
						// tip.
						if (result == CallbackResult.SUCCESS && obj != null && obj.length > 0 && ((List<?>) obj[0]).size() > 0) {
							model = (List<GroupInfo>) obj[0];
							adapter.notifyDataSetChanged();
							toggleListView(true);
						} else {
							toggleListView(false);
							// The list is emptied instead of left stale, so the adapter draws no
							// rows behind the tip.
							model = Collections.emptyList();
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
			break;
		case R.id.aroundGroupGroupViewContainer:
			// The tag is the group id that fillItem set on the row container.
			long groupId = (Long) view.getTag();
			Intent intent = new Intent(this, GroupHomeActivity.class);
			intent.putExtra("groupId", groupId);
			startActivity(intent);
			break;
		case R.id.aroundGroupAddGroupBtn:
			// The tag is the GroupInfo that fillItem set, and it is attached only while the button
			// is enabled.
			final GroupInfo group = (GroupInfo) view.getTag();

			if (communityId == -1) {
				followService.addFollow(this, group.getId(), Constants.TYPE_COMMUNITY, new LoadCallback() {
					@Override
					public void execute(CallbackResult result, Object... obj) {
						if (result == CallbackResult.SUCCESS) {
							// The button is updated in place instead of through
							// notifyDataSetChanged, and relateType 1 keeps it disabled if the row
							// is bound again.
							toggleBtn((Button) view, false);
							group.setRelateType(1);
						}
					}
				});
			} else {
				// Inside a community, the group is added to that community's follows instead of
				// being followed by the user.
				groupFollowService.addGroupFollow(this, communityId, group.getId(), new LoadCallback() {
					@Override
					public void execute(CallbackResult result, Object... obj) {
						if (result == CallbackResult.SUCCESS) {
							toggleBtn((Button) view, false);
							group.setRelateType(1);
						}
					}
				});
			}

			break;

		default:
			break;
		}
	}

	private void toggleBtn(Button btn, boolean enable) {
		if (enable) {
			btn.setBackgroundResource(R.drawable.orange_button);
			btn.setClickable(true);
			btn.setText(R.string.add_group);
		} else {
			btn.setBackgroundResource(R.drawable.dark_grey_button);
			btn.setClickable(false);
			btn.setText(getString(R.string.has_followed));
		}
	}

	private void toggleListView(boolean has) {
		// The result container and the no-result tip are shown one at a time.
		searchGroupResultContainer.setVisibility(has == true ? View.VISIBLE : View.GONE);
		noResultTip.setVisibility(has == true ? View.GONE : View.VISIBLE);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_search_group;
	}

	private class SearchGroupAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater.from(SearchGroupActivity.this);

		@Override
		public int getCount() {
			// Row count follows the current model, which a search replaces wholesale.
			return CollectionUtil.size(model);
		}

		@Override
		public Object getItem(int position) {
			// A null model yields a null item, which fillItem does not handle, so rows are only
			// drawn once a search has set the model.
			return model == null ? null : model.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = createView();
			}
			fillItem(convertView, (GroupInfo) getItem(position));
			return convertView;
		}

		private void fillItem(View convertView, GroupInfo item) {
			SearchGroupPlaceHolder holder = (SearchGroupPlaceHolder) convertView.getTag();

			YGMApplication.displayGroupIcon(ImageUtil.getImageUrl(item.getIconId(), "_80x80", SearchGroupActivity.this), holder.aroundGroupIcon);
			holder.aroundGroupName.setText(item.getName());

			WidgetUtil.setGroupType(holder.aroundGroupListCertifiedFlag, item.getType());

			String baseInfo = SearchGroupActivity.this.getString(R.string.search_grou_base_info);
			// Placeholders are replaced by literal text, so a template containing 1$ and 2$, with
			// 5 members and 3 followers, reads 5 and 3 in those places. notNullString keeps
			// missing counts from breaking the template.
			baseInfo = baseInfo.replace("1$", StringUtil.notNullString(item.getMemberNumber()));
			baseInfo = baseInfo.replace("2$", StringUtil.notNullString(item.getFollowedUserNumber()));
			holder.aroundGroupNews.setText(Html.fromHtml(baseInfo));

			holder.aroundGroupInfo.setText(StringUtil.notNullString(item.getDescription()));

			int relateType = item.getRelateType();
			// Relate types 1 and 2 mean the group is already followed. A recycled disabled button
			// may keep an earlier tag, but it is made non-clickable.
			if ((relateType == 1) || (relateType == 2)) {
				toggleBtn(holder.aroundGroupAddGroupBtn, false);
			} else {
				toggleBtn(holder.aroundGroupAddGroupBtn, true);
				holder.aroundGroupAddGroupBtn.setOnClickListener(SearchGroupActivity.this);
				holder.aroundGroupAddGroupBtn.setTag(item);
			}

			// The container's click reaches doOnClick, which opens the group home using the id
			// tag.
			holder.aroundGroupGroupViewContainer.setOnClickListener(SearchGroupActivity.this);
			holder.aroundGroupGroupViewContainer.setTag(item.getId());

		}

		/**
		 * Each inflated row keeps its holder in its tag, and fillItem reads the holder back on
		 * every bind.
		 */
		private View createView() {
			View rootView = inflater.inflate(R.layout.list_item_around_group, null);
			rootView.setTag(new SearchGroupPlaceHolder(rootView));
			return rootView;
		}

		class SearchGroupPlaceHolder {
			ImageView aroundGroupIcon;
			TextView aroundGroupName;
			ImageView aroundGroupListCertifiedFlag;
			TextView aroundGroupNews;
			TextView aroundGroupInfo;
			View aroundGroupGroupViewContainer;
			Button aroundGroupAddGroupBtn;

			public SearchGroupPlaceHolder(View vg) {
				this.aroundGroupIcon = (ImageView) vg.findViewById(R.id.aroundGroupIcon);
				this.aroundGroupName = (TextView) vg.findViewById(R.id.aroundGroupName);
				this.aroundGroupListCertifiedFlag = (ImageView) vg.findViewById(R.id.aroundGroupListCertifiedFlag);
				this.aroundGroupNews = (TextView) vg.findViewById(R.id.aroundGroupNews);
				this.aroundGroupInfo = (TextView) vg.findViewById(R.id.aroundGroupInfo);
				this.aroundGroupGroupViewContainer = vg.findViewById(R.id.aroundGroupGroupViewContainer);
				this.aroundGroupAddGroupBtn = (Button) vg.findViewById(R.id.aroundGroupAddGroupBtn);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Sets RESULT_OK, the same result the cancel button sets.
		setResult(RESULT_OK);
	}
}
