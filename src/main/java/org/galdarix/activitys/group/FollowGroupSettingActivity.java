/*
 * Hosts a single FollowGroupFragment, built from this activity's intent extras with isFans set to
 * false.
 */
package org.galdarix.activitys.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;

public class FollowGroupSettingActivity extends BaseActivity {

	@Override
	public void initView() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();  
		Fragment f=new FollowGroupFragment();
		Bundle bundle=getIntent().getExtras();
		// With isFans false, the fragment enters manager mode whenever the intent also carries
		// isManager true.
		bundle.putBoolean("isFans", false);
		f.setArguments(bundle);
		ft.add(R.id.followGroupSettingFrame, f);
		ft.commit();
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.followGroupSettingReturn:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_follow_group_setting;
	}

}
