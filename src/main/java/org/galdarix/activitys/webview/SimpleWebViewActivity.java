/*
 * Minimal WebView screen: it loads the subclass's URL with default settings and closes when the
 * cancel button, whose title the subclass supplies, is tapped.
 */
package org.galdarix.activitys.webview;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;

public abstract class SimpleWebViewActivity extends BaseActivity {

    protected WebView webView;

    public abstract String getUrl();

    protected abstract String getTitleDefine();

    public void initView() {
        TextView cancelBtn = (TextView) findViewById(R.id.cancel_btn);
        cancelBtn.setText(getTitleDefine());
        cancelBtn.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl(getUrl());
        webView.setBackgroundColor(android.graphics.Color.WHITE);
        // Alpha 1 out of 255 leaves the white background almost fully transparent.
        webView.getBackground().setAlpha(1);
    }

    public void doOnClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_webview;
    }
}
