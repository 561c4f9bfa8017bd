/*
 * Builds two AroundGroupFragment instances that differ only in their "groupType" argument, adds
 * them to the fragments list, and serves them by index through a FragmentPagerAdapter. The page
 * titles are fixed strings chosen by position, so the order in getFragments and the title cases
 * must match. The return button finishes the screen through doOnClick.
 */
package org.galdarix.activitys.group;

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
import org.galdarix.common.Constants;

/**
 * 附近的群. Pages of nearby groups by type: all types (no "groupType" argument value) and NGO.
 */
public class AroundGroupTabActivity extends BaseActivity {
	private List<Fragment> fragments = new ArrayList<Fragment>();
	ViewPager viewPager;

	@Override
	public void initView() {
		findViewById(R.id.aroundGroupReturn).setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		getFragments();
		viewPager.setAdapter(new AroundGroupPageAdapter(getSupportFragmentManager()));
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.aroundGroupReturn:
			finish();
			break;
		}
	}

	private void getFragments() {
		// Page 0 stores null under "groupType". getString on the fragment side returns null for
		// it, the same as for a missing key.
		fragments.add(newFragment(null));
		fragments.add(newFragment(Constants.GroupType.NGO));
	}

	private Fragment newFragment(String groupType) {
		Fragment f = new AroundGroupFragment();
		Bundle bundle = new Bundle();
		// The type travels as a fragment argument set before the adapter attaches the fragment.
		bundle.putString("groupType", groupType);
		f.setArguments(bundle);
		return f;
	}

	private class AroundGroupPageAdapter extends FragmentPagerAdapter {
		public AroundGroupPageAdapter(FragmentManager fm) {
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
			switch (position) {
			case 0:
				// These are literal strings, not resources. Index 0 is the all-types page and
				// index 1 is the NGO page, matching getFragments.
				title = "全部";
				break;
			case 1:
				title = "公益组织";
				break;
			}
			return title;
		}

	}

	@Override
	protected int getContentView() {
		return R.layout.activity_around_group_tab;
	}

}
