/*
 * Base screen that shows a URL in a WebView and treats pages on the configured web host specially.
 * When the starting URL is on that host, initView turns on JavaScript, exposes this activity to
 * page scripts as InnerResourceWebView, clears stored cookies and sends the user token as a Cookie
 * header. onPageStarted records whether the page now loading is on the host. forwardToActivity
 * starts nothing unless that flag is set. Subclasses supply the URL and the cancel button's title.
 */
package org.galdarix.activitys.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.IntentUtil;
import org.galdarix.common.util.ServerConfigUtil;

public abstract class InnerResourceWebViewActivity extends BaseActivity {
    /**
     * Static cache shared by every instance and subclass; it is filled on the first getWebHost
     * call and looked up again on each call while the config returns null.
     */
    private static String web_host;

    protected String getWebHost() {
        if (null == web_host) {
            web_host = ServerConfigUtil.getConfig(getApplication(), "web_host");
        }
        return web_host;
    }

    protected WebView webView;
    private ProgressBar loadingBar;
    /**
     * Written in onPageStarted and read in forwardToActivity; volatile, so a read on another
     * thread sees the latest page check.
     */
    private volatile boolean innerPageShown;

    private boolean isInnerUrl(String url) {
        String host = getWebHost();
        if (url == null || host == null || !url.startsWith(host)) {
            return false;
        }
        Uri base = Uri.parse(host);
        Uri target = Uri.parse(url);
        return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    public abstract String getUrl();

    protected abstract String getTitleDefine();

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void initView() {
        TextView cancelBtn = (TextView) findViewById(R.id.cancel_btn);
        loadingBar = (ProgressBar) findViewById(R.id.webview_pager_loading);
        cancelBtn.setText(getTitleDefine());
        cancelBtn.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recomputed on every navigation, so moving off the host also turns forwarding
                // off.
                innerPageShown = isInnerUrl(url);
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                loadingBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

        });
        webView.setBackgroundColor(0);
        String url = getUrl();
        if (isInnerUrl(url)) {// 内部网站，需要特殊处理
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(this, "InnerResourceWebView");
            // CookieSyncManager must exist before CookieManager is used on older Android versions;
            // all stored cookies are removed before the page loads with the token header.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            webView.loadUrl(getUrl(), getAdditionalHttpHeaders());
        } else {
            webView.loadUrl(getUrl());
        }
    }

    public void forwardToActivity(String classSimpleName, String ext_data) {
        // Does nothing unless the current page passed isInnerUrl.
        if (!innerPageShown) {
            return;
        }
        Intent intent = new Intent();
        // ext_data is parsed as a JSON object. Each value becomes a string (null stays null) and
        // goes to IntentUtil.putAutotypeExtra under its key; if parsing yields null, the intent
        // has no extras.
        Map<?, ?> map = GsonUtils.fromJson(ext_data, Map.class);
        if (map != null) {
            for (Object key : map.keySet()) {
                Object value = map.get(key);
                IntentUtil.putAutotypeExtra(intent, String.valueOf(key),
                        value == null ? null : String.valueOf(value));
            }
        }
        // The string is used as the target class name within this app's package context.
        intent.setClassName(this, classSimpleName);
        startActivity(intent);
    }

    /**
     * Overridable; the base version sends a single Cookie header holding the stored user token.
     */
    protected Map<String, String> getAdditionalHttpHeaders() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Cookie", "userToken=" + this.getSp().getUserToken());
        return map;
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
