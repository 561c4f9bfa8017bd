/*
 * Shows the user's blacklist as two swipeable pages, blocked users and blocked groups, each a
 * BlacklistFragment fed a JSON string from BlacklistManager.queryFromServer. The first successful
 * load builds the fragments and the pager adapter; later loads, started from onResume when the
 * shared-preference flag BLACKLIST_CHANGE_FLAG is set, only rewrite the fragments' data arguments
 * and ask the adapter to refresh. The fragments list is shared state: index 0 is the user page and
 * index 1 the group page, and getFragments, reloadFragments and getPageTitle all depend on that
 * order.
 */
package org.galdarix.activitys.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.common.Constants;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.manager.BlacklistManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;

/**
 * 
 * @ClassName: BlacklistActivity
 * @Description: 用户黑名单页面
 */
public class BlacklistActivity extends BaseActivity {
	/**
	 * Filled once by getFragments; reloadFragments and the adapter read it by position.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private ViewPager viewPager;
	private BlacklistFragmentAdapter pagerAdapter;

	private ProgressBar blacklistTabPb;
	private SharePreferenceUtil sp;

	@Override
	public void initView() {
		blacklistTabPb = (ProgressBar) findViewById(R.id.blacklistPb);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		sp = SharePreferenceUtil.getInstance(getApplication());
		// Clears any flag left set before this screen opened, so onResume reloads only for changes
		// made after this point.
		sp.getAndClearModifiedFlag("BLACKLIST_CHANGE_FLAG");
		loadBlacklist(true);
	}

	/**
	 * When no adapter exists yet, this builds the two fragments and the adapter. Otherwise it
	 * rewrites the data of the existing fragments, indexing fragments 0 and 1 and using
	 * pagerAdapter.
	 */
	private void loadBlacklist(final boolean isFirst) {
		BlacklistManager blacklistManager = BlacklistManager.getInstance(getApplication());
		blacklistManager.queryFromServer(this, new LoadCallback() {
			@Override
			public void execute(CallbackResult result, Object... obj) {
				// A usable result needs exactly two entries, the users JSON and then the groups
				// JSON; anything else leaves the pager as it is.
				if (result == CallbackResult.SUCCESS && obj != null && obj.length == 2) {
					if (pagerAdapter == null) {
						viewPager.setVisibility(View.VISIBLE);
						getFragments((String) obj[0], (String) obj[1]);

						pagerAdapter = new BlacklistFragmentAdapter(getSupportFragmentManager());
						viewPager.setAdapter(pagerAdapter);
					} else {
						reloadFragments((String) obj[0], (String) obj[1]);
						pagerAdapter.notifyDataSetChanged();
					}
				}
				// The progress bar is hidden whether or not the load succeeded.
				blacklistTabPb.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading the flag also clears it, so each change causes at most one reload.
		if (sp.getAndClearModifiedFlag("BLACKLIST_CHANGE_FLAG")) {
			loadBlacklist(false);
		}
	}

	private void getFragments(String users, String groups) {
		// 用户
		Fragment f = new BlacklistFragment();
		Bundle uBundle = new Bundle();
		uBundle.putInt("targetType", Constants.TYPE_USER);
		uBundle.putString("data", users);
		f.setArguments(uBundle);
		fragments.add(f);

		// 群组
		Fragment f1 = new BlacklistFragment();
		Bundle gBundle = new Bundle();
		gBundle.putInt("targetType", Constants.TYPE_COMMUNITY);
		gBundle.putString("data", groups);
		f1.setArguments(gBundle);
		fragments.add(f1);
	}

	private void reloadFragments(String users, String groups) {
		// Assumes getFragments already ran; the new data reaches each page when its view is
		// rebuilt and onCreateView parses the argument again.
		fragments.get(0).getArguments().putString("data", users);
		fragments.get(1).getArguments().putString("data", groups);
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
			case R.id.blacklistReturnBtn:
				finish();
				break;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_blacklist_tab;
	}

	private class BlacklistFragmentAdapter extends FragmentPagerAdapter {
		public BlacklistFragmentAdapter(FragmentManager fm) {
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
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and re-add every page on notifyDataSetChanged,
			// which recreates the fragment views so they re-parse their updated data argument.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String string = "";
			switch (position) {
				case 0:
					string = getString(R.string.user);
					break;
				case 1:
					string = getString(R.string.group);
					break;
			}
			return string;
		}
	}

}
