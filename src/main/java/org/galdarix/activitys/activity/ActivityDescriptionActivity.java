/*
 * Shows an activity's details as a web page. initView reads activityId from the intent before
 * handing over to the parent. getUrl fills that id into the viewActivityDetailUrl template and
 * prefixes it with getWebHost().
 */
package org.galdarix.activitys.activity;

import org.galdarix.R;
import org.galdarix.activitys.webview.InnerResourceWebViewActivity;
import org.galdarix.common.util.StringUtil;

/**
 * 活动详情,以Web方式展示
 */
public class ActivityDescriptionActivity extends InnerResourceWebViewActivity {
	
	private Long activityId;
	
	@Override
	public void initView() {
		// Falls back to 0 when the extra is absent. It is assigned before super.initView so the id
		// is ready for anything the parent does during setup.
		activityId = this.getIntent().getLongExtra("activityId", 0);	
		super.initView();
	}

	@Override
	public String getUrl() {
		return getWebHost() + StringUtil.replaceParams(getString(R.string.viewActivityDetailUrl), activityId); 
	}


	@Override
	protected String getTitleDefine() {
		return getString(R.string.title_activity_detail_info);
	}


}
