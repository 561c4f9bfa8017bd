/*
 * Shows one job's detail page in the inherited web view, building its URL from the web host and
 * the viewJobUrl string with the job id filled in.
 */
package org.galdarix.activitys.job;

import org.galdarix.R;
import org.galdarix.activitys.webview.InnerResourceWebViewActivity;
import org.galdarix.common.util.StringUtil;

public class JobDetailActivity extends InnerResourceWebViewActivity {

	private long jobId;

	@Override
	public void initView() {
		// Read before super.initView() so jobId is already set during the parent's setup; a
		// missing extra gives -1.
		jobId = getIntent().getLongExtra("job.view.detail.id", -1);
		super.initView();
	}

	@Override
	public String getUrl() {
		return getWebHost() + StringUtil.replaceParams(getString(R.string.viewJobUrl), jobId);
	}

	@Override
	protected String getTitleDefine() {
		return getString(R.string.job_detail);
	}

}
