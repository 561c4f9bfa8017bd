/*
 * Entry screen for choosing a certification method: guarantee, Alipay or photo. initView fills
 * each option's description from HTML string resources and then starts an asynchronous GET for the
 * guarantee count, which replaces the placeholder in the guarantee description when it arrives.
 */
package org.galdarix.activitys.setting;

import android.content.Intent;
import android.text.Html;
import android.view.View;

import java.util.List;

import org.apache.http.NameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.WidgetUtil;

/**
 * @ClassName: CertifiedMethodActivity
 * @Description: 认证方入口
 */
public class CertifiedMethodActivity extends BaseActivity {

	@Override
	public void initView() {
		findViewById(R.id.certified_return_but).setOnClickListener(this);
		
		// Shows 0 in place of every question mark until the real count is loaded; String.replace
		// swaps all occurrences literally.
		WidgetUtil.setText(findViewById(R.id.certified_guarantee_des), Html.fromHtml(getString(R.string.verify_guarantee_detail).replace("?", "0")));
		WidgetUtil.setText(findViewById(R.id.certified_alipay_des), Html.fromHtml(getString(R.string.verify_alipay_detail)));
		WidgetUtil.setText(findViewById(R.id.certified_photo_des), Html.fromHtml(getString(R.string.verify_photo_detail)));
		findViewById(R.id.certified_guarantee).setOnClickListener(this);
		findViewById(R.id.certified_alipay).setOnClickListener(this);
		findViewById(R.id.certified_photo).setOnClickListener(this);
		
		getGuaranteeCount();
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.certified_return_but:
			finish();
			break;
			
		case R.id.certified_guarantee:
			Intent intent = new Intent(this, GuaranteeCertifiedActivity.class);
			startActivity(intent);
			// Each choice finishes this screen after starting the next, so going back from the
			// chosen page skips this chooser.
			finish();
			break;
			
		case R.id.certified_alipay:
			intent = new Intent(this, AlipayCertifiedActivity.class);
			startActivity(intent);
			finish();
			break;
			
		case R.id.certified_photo:
			intent = new Intent(this, PhotoCertifiedActivity.class);
			startActivity(intent);
			finish();
			break;
		}

	}

	@Override
	protected int getContentView() {
		return R.layout.activity_certified_method;
	}
	
	/**
	 * 请求担保认证数量并更新显示
	 */
	private void getGuaranteeCount() {
		new AbstractHttpAsyncTask(this) {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				// No query parameters are needed; the endpoint comes from the string resource
				// returned below.
				return null;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_guarantee_certified_count;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// On any other result the description keeps showing 0.
				if (result.intValue() == RESULT_SUCCESS) {
					// The response body in entityStr is parsed as a JSON string and put in for
					// every question mark, so a body of "12" makes the text show 12.
					WidgetUtil.setText(findViewById(R.id.certified_guarantee_des), Html.fromHtml(getString(R.string.verify_guarantee_detail).replace("?", GsonUtils.fromJson(entityStr, String.class))));
				}
			}
		}.execute(new Void[0]);
	}

}
