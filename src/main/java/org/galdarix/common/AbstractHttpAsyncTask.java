/*
 * Runs one HTTP request per task on AsyncTask's background thread and reduces the outcome to a
 * result code. Subclasses supply the URL path resource, the method name and the parameters.
 * doInBackground builds the request from them, adds the user token cookie and any extra headers,
 * and runs it on the application's shared HttpClient. It then stores the body in entityStr on
 * success or fills errorResponse otherwise, and subclasses read these once the code arrives.
 * getCookie reads the response left by the last execution.
 */
package org.galdarix.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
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
import org.json.JSONObject;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.activitys.LoginActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ErrorResponse;
import org.galdarix.common.util.ServerConfigUtil;
import org.galdarix.common.util.SharePreferenceUtil;

public abstract class AbstractHttpAsyncTask extends
        AsyncTask<Void, Integer, Integer> {
    /**
     * Success reuses HTTP 200, while the other codes lie above every three-digit HTTP status, so
     * they cannot collide with one.
     */
    public static final int RESULT_SUCCESS = 200;
    public static final int RESULT_ERROR = 1000;
    /**
     * Returned for any exception, not only timeouts, including an error body that fails to parse.
     */
    public static final int RESULT_TIME_OUT = 1001;
    public static final int RESULT_LOGOUT = 1002;

    private static final String TAG = "http_task";
    protected Application context;
    protected Activity activity;
    protected ErrorResponse errorResponse;
    protected HttpClient client;
    protected HttpResponse response;
    protected String entityStr;
    /**
     * Static, so the host is read from the server config once per process and shared by every task
     * of this class.
     */
    private static String web_host;

    protected SharePreferenceUtil getSp() {
        return SharePreferenceUtil.getInstance(context);
    }

    public AbstractHttpAsyncTask(Activity context) {
        this(context.getApplication());
        this.activity = context;
    }

    public AbstractHttpAsyncTask(Application context) {
        errorResponse = new ErrorResponse();
        this.context = context;
        this.client = ((YGMApplication) context).getHttpClient();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Drops the constructor's ErrorResponse, so a RESULT_SUCCESS leaves errorResponse null;
        // each error path creates a new one.
        errorResponse = null;
    }

    private String getWebHost() {
        if(web_host==null){
            web_host = ServerConfigUtil.getConfig(context, "web_host");
        }
        return web_host;
    }

    /**
     * The resource string is appended directly to the host, so one of the two must carry the
     * separating slash.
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
     * Adds no extra headers by default; subclasses override it to return pairs, which are added
     * after the token cookie.
     */
    protected List<NameValuePair> getDefinedHttpRequestHeader() {
        return null;
    }

    private void addHttpRequestHeader(HttpUriRequest request) {
        List<NameValuePair> headerList = getDefinedHttpRequestHeader();
        if (headerList == null || headerList.isEmpty()) {
            return;
        }

        for (NameValuePair valuePair : headerList) {
            request.addHeader(valuePair.getName(), valuePair.getValue());
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            HttpUriRequest httpRequest = null;
            String httpHeader = getRequestMethod();
            String url = this.getUrl();
            // PUT and DELETE are tunnelled through POST with a _method query flag. A URL ending in
            // /items becomes /items?_method=put, while /items?a=1 becomes /items?a=1&_method=put.
            if ("put".equalsIgnoreCase(httpHeader)) {
                url = url + (url.contains("?") ? "&" : "?") + "_method=put";
                Log.v(TAG, "doPut url:" + url);
                httpRequest = new HttpPost(url);
                setParams(httpRequest);
            } else if ("post".equalsIgnoreCase(httpHeader)) {
                httpRequest = new HttpPost(url);
                Log.v(TAG, "doPost url:" + url);
                setParams(httpRequest);
            } else if ("delete".equalsIgnoreCase(httpHeader)) {
                url = url + (url.contains("?") ? "&" : "?") + "_method=delete";
                Log.v(TAG, "http delete: " + url);
                httpRequest = new HttpPost(url);
                setParams(httpRequest);
            } else {
                // GET parameters are UTF-8 form-encoded into the query string, so (q, "a b") and
                // (p, "1") append ?q=a+b&p=1.
                List<NameValuePair> values = getRequestParams();
                if (CollectionUtil.isNotEmpty(values)) {
                    for (int i = 0; i < values.size(); i++) {
                        NameValuePair nvp = values.get(i);
                        url += (i == 0 ? "?" : "&")
                                + URLEncoder.encode(nvp.getName(), "utf-8") + "="
                                + URLEncoder.encode(nvp.getValue(), "utf-8");

                    }
                }
                Log.v(TAG, "doGet Url: " + url);
                httpRequest = new HttpGet(url);
            }
            // The token cookie goes on first; setHeader replaces any earlier Cookie header, and
            // the subclass headers are then added on top.
            setToken(httpRequest);
            addHttpRequestHeader(httpRequest);
            response = client.execute(httpRequest);
            StatusLine status = response.getStatusLine();

            // Both 200 and 201 count as success, and the body is read fully here because the
            // finally block discards whatever remains.
            if (status.getStatusCode() == HttpStatus.SC_OK
                    || status.getStatusCode() == HttpStatus.SC_CREATED) {
                entityStr = EntityUtils.toString(response.getEntity());
                Log.v("mylog", entityStr);
                return RESULT_SUCCESS;
            } else {
                errorResponse = new ErrorResponse();
                if (status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    errorResponse.setMessage("login error");
                    Log.v(TAG, status.getStatusCode() + " "
                            + status.getReasonPhrase() + ", msg="
                            + "");
                    changeToLogin();
                    return RESULT_LOGOUT;
                }
                errorResponse.setCode(status.getStatusCode());
                // The error body must be a JSON object holding actionErrors.message. If it is not,
                // the exception reaches the catch below and the result becomes RESULT_TIME_OUT,
                // with errorResponse keeping the status code set just above.
                JSONTokener jsonTokener = new JSONTokener(
                        EntityUtils.toString(response.getEntity()));
                JSONObject obj = (JSONObject) jsonTokener.nextValue();
                errorResponse.setMessage(obj.getJSONObject("actionErrors")
                        .getString("message"));

                Log.v(TAG,
                        "error status,status code is "
                                + status.getStatusCode() + ", msg="
                                + errorResponse.getMessage());
                return RESULT_ERROR;
            }

        } catch (Exception e) {
            // errorResponse is still null here when the failure happened before a status was read.
            if (errorResponse == null) {
                errorResponse = new ErrorResponse();
            }
            errorResponse.setMessage(context.getString(R.string.network_error));
            Log.v(TAG, "request time out!", e);
            return RESULT_TIME_OUT;
        } finally {
            // Consuming the entity releases the connection back to the shared client. Failures are
            // swallowed so they cannot replace the result already returned.
            if (response != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only called on requests built as HttpPost. It logs parameter names but not their values, and
     * a null or empty list leaves the POST without a body.
     */
    private void setParams(HttpUriRequest httpRequest) throws UnsupportedEncodingException {
        List<NameValuePair> params = getRequestParams();
        if (null != params) {
            for (int i = 0; i < params.size(); i++) {
                Log.v(getClass().getName(), "param: " + params.get(i).getName());
            }
        }
        if (CollectionUtil.isNotEmpty(params)) {
            UrlEncodedFormEntity encodingForm = new UrlEncodedFormEntity(
                    params, "utf-8");
            ((HttpPost) httpRequest).setEntity(encodingForm);
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TASK needs API 11. The intent is started through runOnUiThread because
     * this is called from doInBackground, and the login screen then replaces the whole task.
     */
    @TargetApi(11)
    protected void changeToLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
        });
        activity.finish();
    }

    /**
     * Reads only the first Set-Cookie header, splitting it on ";" and then "=", so "sid=abc;
     * Path=/" asked for "sid" yields "abc". The result is null when the name, the response or the
     * header is missing.
     */
    protected String getCookie(String cookieName) {
        String cookie = null;
        if (cookieName == null || response == null
                || response.getFirstHeader("Set-Cookie") == null)
            return null;

        Header setCookie = response.getFirstHeader("Set-Cookie");
        String cookieStr = setCookie.getValue();
        String[] cookieFileds = cookieStr.split(";");
        for (String cookieField : cookieFileds) {
            String[] fields = cookieField.split("=");
            if (fields.length > 1 && cookieName.equalsIgnoreCase(fields[0].trim())) {
                cookie = fields[1];
                break;
            }
        }

        return cookie;
    }

    /**
     * When a user token is stored, BrowserCompatSpec formats it as a cookie named userToken into a
     * single Cookie header.
     */
    protected void setToken(HttpMessage method) {
        if(SharePreferenceUtil.getInstance(context).getUserToken()!=null){
            BasicClientCookie bCookie = new BasicClientCookie("userToken", SharePreferenceUtil.getInstance(context).getUserToken());
            CookieSpecBase specBase = new BrowserCompatSpec();
            List<Cookie> cookies = new ArrayList<Cookie>();
            cookies.add(bCookie);
            specBase.formatCookies(cookies);
            method.setHeader(specBase.formatCookies(cookies).get(0));
        }
    }
}
