package org.galdarix.activitys;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;

import org.galdarix.R;
import org.galdarix.activitys.message.TabMessageActivity;

/**
 * 主界面. Hosts the five tab screens as child activities of the TabHost (so their getParent() is
 * this activity); the radio buttons of frame_tab_rg switch the current tab. Opened with the extra
 * "source" = "notice" (notifications of several unread items), it shows the message tab; otherwise
 * the home tab.
 */
@SuppressWarnings("deprecation")
public class FrameActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {

	private static final String TAB_HOME = "home";
	private static final String TAB_FIND = "find";
	private static final String TAB_GROUP = "group";
	private static final String TAB_MESSAGE = "message";
	private static final String TAB_PERSON = "person";

	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);

		tabHost = getTabHost();
		addTab(TAB_HOME, TabHomeActivity.class);
		addTab(TAB_FIND, TabDiscoveryActivity.class);
		addTab(TAB_GROUP, TabGroupActivity.class);
		addTab(TAB_MESSAGE, TabMessageActivity.class);
		addTab(TAB_PERSON, TabMyActivity.class);

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.frame_tab_rg);
		radioGroup.setOnCheckedChangeListener(this);
		if ("notice".equals(getIntent().getStringExtra("source"))) {
			radioGroup.check(R.id.frame_tab_message_btn);
		} else {
			radioGroup.check(R.id.frame_tab_home_btn);
		}
	}

	private void addTab(String tag, Class<?> clazz) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag).setContent(new Intent(this, clazz)));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.frame_tab_home_btn:
			tabHost.setCurrentTabByTag(TAB_HOME);
			break;
		case R.id.frame_tab_find_btn:
			tabHost.setCurrentTabByTag(TAB_FIND);
			break;
		case R.id.frame_tab_group_btn:
			tabHost.setCurrentTabByTag(TAB_GROUP);
			break;
		case R.id.frame_tab_message_btn:
			tabHost.setCurrentTabByTag(TAB_MESSAGE);
			break;
		case R.id.frame_tab_person_btn:
			tabHost.setCurrentTabByTag(TAB_PERSON);
			break;
		}
	}

}
