/*
 * Shows a community's detail page in the inner web view, using the web host plus
 * viewGroupDetailUrl with the community id filled in.
 */
package org.galdarix.activitys.group;

import org.galdarix.R;
import org.galdarix.activitys.webview.InnerResourceWebViewActivity;
import org.galdarix.common.util.StringUtil;

/**
 * 查看群组详情
 * 
 */
public class GroupDetailActivity extends InnerResourceWebViewActivity {

	private Long communityId;

	@Override
	public void initView() {
		// Read before super.initView() so getUrl can use it; defaults to 0 when the extra is
		// absent.
		communityId = getIntent().getLongExtra("communityId", 0);
		super.initView();
	}

	@Override
	public String getUrl() {
		return new StringBuilder(String.valueOf(getWebHost())).append(
				StringUtil.replaceParams(
						getString(R.string.viewGroupDetailUrl), communityId))
				.toString();
	}

	@Override
	protected String getTitleDefine() {
		return getString(R.string.title_detail_info);
	}
}
