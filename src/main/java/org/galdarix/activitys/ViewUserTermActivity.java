/*
 * A static terms screen that only closes when its cancel button is tapped.
 */
package org.galdarix.activitys;

import android.view.View;

import org.galdarix.R;

public class ViewUserTermActivity extends BaseActivity{

	@Override
	protected int getContentView() {
		return R.layout.activity_user_term;
	}

	@Override
	public void initView() {
		findViewById(R.id.cancel_btn).setOnClickListener(this);
	}

	@Override
	public void doOnClick(View view) {
		switch(view.getId()){
		case R.id.cancel_btn:
			finish();
			break;
		}
	}

}
