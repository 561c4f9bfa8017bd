/*
 * Discovery tab with three entries, each starting its own activity: AroundGroupTabActivity,
 * DonateListActivity or NgoJobActivity. The back key is handed to the parent activity that hosts
 * this tab.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.view.View;

import org.galdarix.R;
import org.galdarix.activitys.donate.DonateListActivity;
import org.galdarix.activitys.group.AroundGroupTabActivity;
import org.galdarix.activitys.job.NgoJobActivity;

/**tab发现功能.
 */
public class TabDiscoveryActivity extends AbstractTabActivity  {

	@Override
	public void initView() {
		findViewById(R.id.discoveryFJQ).setOnClickListener(this);
		findViewById(R.id.discoveryJZWP).setOnClickListener(this);
		findViewById(R.id.discoveryGYZP).setOnClickListener(this);
	}

	@Override
	public void doOnClick(View v) {
		// Clicks on any other id fall through with no action.
		switch (v.getId()) {
		case R.id.discoveryFJQ:
			Intent it = new Intent(this, AroundGroupTabActivity.class);
			startActivity(it); 
			break;
		case R.id.discoveryJZWP:
			Intent it2 = new Intent(this, DonateListActivity.class);
			startActivity(it2); 
			break;
		case R.id.discoveryGYZP:
			Intent it3 = new Intent(this, NgoJobActivity.class);
			startActivity(it3);
			break;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.tab_discovery;
	}
	@Override
	public void onBackPressed() {
		// The hosting parent handles back, so this tab does not finish itself.
		getParent().onBackPressed();
	}

}
