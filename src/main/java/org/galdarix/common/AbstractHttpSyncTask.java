/*
 * Runs an HTTP request synchronously on the calling thread and returns the response body as a
 * string. It builds the request the same way as AbstractHttpAsyncTask: PUT and DELETE are
 * tunnelled through POST, GET parameters go in the query string, and the user token cookie comes
 * before the subclass headers. Everything runs on the application's shared HttpClient, but failure
 * is reported only as an empty string, with no error details and no login redirect.
 */
package org.galdarix.common;

import android.app.Activity;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.apache.http.util.EntityUtils;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ServerConfigUtil;
import org.galdarix.common.util.SharePreferenceUtil;

public abstract class AbstractHttpSyncTask {
    private static final String TAG = "http_task";
    protected Activity context;
    protected HttpClient client;
    protected HttpResponse response;
    /**
     * Static, so the configured host is read once per process for all tasks of this class.
     */
    private static String web_host;

    protected SharePreferenceUtil getSp() {
        return SharePreferenceUtil.getInstance(context.getApplication());
    }

    public AbstractHttpSyncTask(Activity context) {
        this.context = context;
        this.client = ((YGMApplication) context.getApplication()).getHttpClient();
    }

    private String getWebHost() {
        if(web_host==null){
            web_host = ServerConfigUtil.getConfig(context.getApplication(), "web_host");
        }
        return web_host;
    }

    /**
     * Concatenates the host and the resource path with no separator added between them.
     */
    protected String getUrl() {
        StringBuilder url = new StringBuilder();
        url.append(this.getWebHost());
        url.append(this.context.getResources().getString(getUrlResource()));
        return url.toString();
    }

    abstract protected int getUrlResource();

    abstract protected List<NameValuePair> getRequestParams();

    abstract protected String getRequestMethod();

    /**
     * Abstract here, so each subclass must answer, returning null or an empty list when it has no
     * extra headers.
     */
    abstract protected List<NameValuePair> getDefinedHttpRequestHeader();

    /**
     * Blocks the caller until the response body has been read or the request fails.
     */
    public String doTask() {
        try {
            HttpUriRequest httpRequest = null;
            String httpHeader = getRequestMethod();
            String url = this.getUrl();
            if ("put".equalsIgnoreCase(httpHeader)) {
                // For example, a URL ending in /items becomes /items?_method=put, while /items?a=1
                // becomes /items?a=1&_method=put.
                url = url + (url.contains("?") ? "&" : "?") + "_method=put";
                Log.v(TAG, "doPut url:" + url);
                httpRequest = new HttpPost(url);
                setParams(httpRequest);
            } else if ("post".equalsIgnoreCase(httpHeader)) {
                Log.v(TAG, "doPost url:" + url);
                httpRequest = new HttpPost(url);
                setParams(httpRequest);
            } else if ("delete".equalsIgnoreCase(httpHeader)) {
                url = url + (url.contains("?") ? "&" : "?") + "_method=delete";
                Log.v(TAG, "http delete: " + url);
                httpRequest = new HttpPost(url);
                setParams(httpRequest);
            } else {
                // Names and values are UTF-8 form-encoded, so (q, "a b") and (p, "1") append
                // ?q=a+b&p=1.
                List<NameValuePair> params = getRequestParams();
                if (CollectionUtil.isNotEmpty(params)) {
                    for (int i = 0; i < params.size(); i++) {
                        NameValuePair nvp = params.get(i);
                        url += (i == 0 ? "?" : "&")
                                + URLEncoder.encode(nvp.getName(), "utf-8") + "="
                                + URLEncoder.encode(nvp.getValue(), "utf-8");

                    }
                }
                Log.v(TAG, "doGet Url: " + url);
                httpRequest = new HttpGet(url);
            }
            setToken(httpRequest);
            addHttpRequestHeader(httpRequest);
            response = client.execute(httpRequest);
            StatusLine status = response.getStatusLine();

            // Only 200 and 201 return the body. Any other status and any exception both yield "",
            // the same value as an empty successful body, so callers cannot tell them apart.
            if (status.getStatusCode() == HttpStatus.SC_OK
                    || status.getStatusCode() == HttpStatus.SC_CREATED) {
                return EntityUtils.toString(response.getEntity());
            } else {
                return "";
            }

        } catch (Exception e) {
            Log.v(TAG, "request time out!", e);
            return "";
        } finally {
            // Consuming the entity frees the connection for the shared client; an error here is
            // ignored so the chosen return value stands.
            if (response != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reached only for requests built as HttpPost; a null or empty list sends the POST without a
     * body.
     */
    private void setParams(HttpUriRequest httpRequest) throws UnsupportedEncodingException {
        List<NameValuePair> params = getRequestParams();
        if (CollectionUtil.isNotEmpty(params)) {
            UrlEncodedFormEntity encodingForm = new UrlEncodedFormEntity(
                    params, "utf-8");
            ((HttpPost) httpRequest).setEntity(encodingForm);
        }
    }

    /**
     * Sets a single Cookie header carrying userToken whenever a token is stored, replacing any
     * Cookie header already on the request.
     */
    protected void setToken(HttpMessage method) {
        if(SharePreferenceUtil.getInstance(context.getApplication()).getUserToken()!=null) {
            BasicClientCookie bCookie = new BasicClientCookie("userToken", SharePreferenceUtil.getInstance(context.getApplication()).getUserToken());
            CookieSpecBase specBase = new BrowserCompatSpec();
            List<Cookie> cookies = new ArrayList<Cookie>();
            cookies.add(bCookie);
            specBase.formatCookies(cookies);
            method.setHeader(specBase.formatCookies(cookies).get(0));
        }
    }

    /**
     * Runs after setToken. Each pair is added with addHeader, so a repeated name produces repeated
     * headers rather than replacing one.
     */
    private void addHttpRequestHeader(HttpUriRequest request) {
        List<NameValuePair> headerList = getDefinedHttpRequestHeader();
        if (headerList == null || headerList.isEmpty()) {
            return;
        }

        for (NameValuePair valuePair : headerList) {
            request.addHeader(valuePair.getName(), valuePair.getValue());
        }
    }
}
