/*
 * Reuses the user trend screen and reveals the title bar's add button, which opens
 * PublishNewsActivity to publish a new trend.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.view.View;

import org.galdarix.R;
import org.galdarix.activitys.trend.ViewUserTrendActivity;

/**
 * 浏览我的动态
 * 
 */
public class ViewMyTrendActivity extends ViewUserTrendActivity {

	@Override
	public void initView() {
		super.initView();
		// The button is shown after super.initView() has set up the title bar layout.
		View addBtn = findViewById(R.id.titleBarAddBtn);
		addBtn.setVisibility(View.VISIBLE);
		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				publishNewTrend();
			}
		});
	}

	private void publishNewTrend() {
		Intent intent = new Intent(this, PublishNewsActivity.class);
		startActivity(intent);
	}

}
