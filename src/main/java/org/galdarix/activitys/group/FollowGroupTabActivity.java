/*
 * Shows a swipeable pager of follower lists built from this activity's intent extras. The first
 * tab always holds a FollowGroupUserFragment; a FollowGroupFragment is added as the second tab
 * only when the "type" extra is "NGO". An "active" extra of "group" opens the pager on the second
 * tab.
 */
package org.galdarix.activitys.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;

public class FollowGroupTabActivity extends BaseActivity {
	/**
	 * Filled by getFragments, which must run before the adapter is set because the adapter reads
	 * this list for its count.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	ViewPager viewPager;

	@Override
	public void initView() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		getFragments();
		viewPager.setAdapter(new GroupFollowPageAdapter(
				getSupportFragmentManager()));
		// Index 1 exists only when the NGO tab was added.
		if ("group".equals(getIntent().getStringExtra("active"))) {
			viewPager.setCurrentItem(1);
		}
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.followGroupTabReturn:
			finish();
			break;
		}
	}

	private void getFragments() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		Fragment f = new FollowGroupUserFragment();
		f.setArguments(bundle);
		fragments.add(f);
		// The type extra must be present, since equals is called on it directly.
		if (bundle.getString("type").equals("NGO")) {
			Fragment f1 = new FollowGroupFragment();
			f1.setArguments(bundle);
			fragments.add(f1);
		} else {
			// Other types keep only the user tab, and the pager's first child view is hidden.
			viewPager.getChildAt(0).setVisibility(View.GONE);
		}
	}

	private class GroupFollowPageAdapter extends FragmentPagerAdapter {
		public GroupFollowPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int location) {
			return fragments.get(location);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			// Positions other than 0 and 1 get an empty title.
			switch (position) {
			case 0:
				title = getString(R.string.fans);
				break;
			case 1:
				title = getString(R.string.group_fans);
				break;
			}
			return title;
		}

	}

	@Override
	protected int getContentView() {
		return R.layout.activity_follow_group_tab;
	}

}
