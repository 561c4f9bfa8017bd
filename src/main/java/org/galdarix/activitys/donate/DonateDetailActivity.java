/*
 * Shows one donation's detail as a web page: the id from the launching intent, defaulting to -1
 * when absent, is read before super.initView() runs and is filled into the detail URL template
 * after the web host.
 */
package org.galdarix.activitys.donate;

import org.galdarix.R;
import org.galdarix.activitys.webview.InnerResourceWebViewActivity;
import org.galdarix.common.util.StringUtil;

public class DonateDetailActivity extends InnerResourceWebViewActivity {

	private long id;

	@Override
	public void initView() {
		id = getIntent().getLongExtra("donate.view.detail.id", -1l);
		super.initView();

	}

	@Override
	public String getUrl() {
		return new StringBuilder().append(getWebHost())
				.append(StringUtil.replaceParams(getString(R.string.viewDonateUrl), id)).toString();
	}

	@Override
	protected String getTitleDefine() {
		return getString(R.string.title_donate_detail);
	}
}
