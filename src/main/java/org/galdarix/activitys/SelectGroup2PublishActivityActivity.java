/*
 * Lists the groups the user has joined so one can be chosen for publishing an activity, and offers
 * group creation when there are none. Picking a group opens PublishActivityActivity with that
 * group's id as "communityId". When it returns RESULT_OK, this screen returns RESULT_OK to its own
 * caller and closes.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.group.CreateGroupActivity;
import org.galdarix.bean.GroupInfo;
import org.galdarix.manager.UserGroupManager;

public class SelectGroup2PublishActivityActivity extends BaseActivity {
	private List<GroupInfo> groups;
	private static final int PUBLISH_ACTIVITY = 0;
	@Override
	public void initView() {
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		groups = UserGroupManager.getInstance(application).listJoinGroup();
		initGroup();
	}
	
	private void initGroup() {
		if (groups == null || groups.isEmpty()) {
			findViewById(R.id.noGroupTip).setVisibility(View.VISIBLE);
			View addBtn = findViewById(R.id.createGroupBtn);
			addBtn.setVisibility(View.VISIBLE);
			addBtn.setOnClickListener(this);
		} else {
			findViewById(R.id.noGroupTip).setVisibility(View.GONE);
			findViewById(R.id.createGroupBtn).setVisibility(View.GONE);
			ListView list = (ListView) findViewById(R.id.groupList);
			// Names are added in the order of groups, so a list position is also the index into
			// groups.
			ArrayAdapter<String> ad = new ArrayAdapter<String>(this, R.layout.list_item_group_name);
			for (GroupInfo g : groups) {
				ad.add(g.getName());
			}
			
			list.setAdapter(ad);
			list.setDivider(null);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					Long groupId = groups.get(position).getId();
					onSelectGroup(groupId);
				}
			});
		}
	}
	
	private void onSelectGroup(Long groupId) {
		Intent intent = new Intent(this, PublishActivityActivity.class);
		intent.putExtra("communityId", groupId);
		startActivityForResult(intent, PUBLISH_ACTIVITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not OK leave this screen open so another group can be picked.
		if (resultCode == RESULT_OK && requestCode == PUBLISH_ACTIVITY) {
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.createGroupBtn:
			Intent intent = new Intent(this, CreateGroupActivity.class);
			startActivity(intent);
			// The screen closes after opening group creation, so it is not shown again when
			// creation ends.
			finish();
			break;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_select_group_2_publish_activity;
	}

}
