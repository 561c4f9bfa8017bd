/*
 * Creates the two fragments once in initView and gives them to a FragmentPagerAdapter, which
 * serves them by index from the fragments list. getPageTitle maps the same indexes to string
 * resources, so the list order and the title cases must stay aligned. The return button finishes
 * the screen through doOnClick, and getContentView provides the layout.
 */
package org.galdarix.activitys;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;

/**
 * 我提供的帮助. Two pages: the helps I offered that are still pending (index 0) and the accepted
 * ones (index 1).
 */
public class MyAidTabActivity extends BaseActivity {
	/**
	 * Insertion order sets the page index: the pending fragment is page 0 and the accepted one is
	 * page 1.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	ViewPager viewPager;

	@Override
	public void initView() {
		findViewById(R.id.myAidBtnReturn).setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		fragments.add(new MyPendingAidFragment());
		fragments.add(new MyAidFragment());
		viewPager.setAdapter(new MyAidPageAdapter(getSupportFragmentManager()));
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.myAidBtnReturn:
			finish();
			break;
		}
	}

	private class MyAidPageAdapter extends FragmentPagerAdapter {
		public MyAidPageAdapter(FragmentManager fm) {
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
			// Any position other than 0 or 1 gets an empty title.
			String title = "";
			switch (position) {
			case 0:
				title = getString(R.string.title_myAid_pending);
				break;
			case 1:
				title = getString(R.string.title_myAid_end);
				break;
			}
			return title;
		}

	}

	@Override
	protected int getContentView() {
		return R.layout.activity_my_aid_tab;
	}

}
