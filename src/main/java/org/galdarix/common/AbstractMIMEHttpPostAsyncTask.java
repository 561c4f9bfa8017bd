/*
 * Sends a multipart POST in the background and turns the HTTP outcome into one of four integer
 * result codes. Subclasses supply the URL string resource and the parameter list, and may add
 * headers. doInBackground builds the body, attaches the stored user token as a cookie, runs the
 * request on the application's shared client, and keeps the body text on success or an
 * ErrorResponse on failure. After execution, subclasses read the response, entityStr (through
 * getPostResponse) and errorResponse fields, which that one run fills in.
 */
package org.galdarix.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.activitys.LoginActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.PostResponse;
import org.galdarix.common.file.MultipartEntity;
import org.galdarix.common.file.ProgressListener;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ErrorResponse;
import org.galdarix.common.util.ServerConfigUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.StringUtil;

public abstract class AbstractMIMEHttpPostAsyncTask extends
		AsyncTask<Void, Integer, Integer> {
	private static final String TAG = "http_task";
	/**
	 * Success reuses the HTTP 200 value, while the failure codes sit above the HTTP status range
	 * so callers can tell them apart.
	 */
	public static final int RESULT_SUCCESS = 200;
	public static final int RESULT_TIME_OUT = 1001;
	public static final int RESULT_ERROR = 1000;
	public static final int RESULT_LOGOUT = 1002;

	protected HttpClient client;
	protected ErrorResponse errorResponse;
	protected Activity context;
	protected HttpResponse response;

	private String entityStr;

	/**
	 * Static, so it is looked up on first use and then shared by every task instance for the life
	 * of the process.
	 */
	private static String web_host;

	private boolean publishProgress = false;
	/**
	 * Set from the finished entity before the request runs, so the progress listener always
	 * divides by the full body length.
	 */
	private long totalSize = 0;

	public AbstractMIMEHttpPostAsyncTask(Activity activity) {
		this.context = activity;
		client = ((YGMApplication) context.getApplication()).getHttpClient();
	}

	public AbstractMIMEHttpPostAsyncTask(Activity activity,
			boolean publishProgress) {
		this.context = activity;
		client = ((YGMApplication) context.getApplication()).getHttpClient();
		this.publishProgress = publishProgress;
	}

	protected SharePreferenceUtil getSp() {
		return SharePreferenceUtil.getInstance(context.getApplication());
	}

	/**
	 * Returns null whenever no body was kept (any non-success result) or the text fails to parse.
	 */
	protected PostResponse getPostResponse() {
		try {
			if (StringUtil.isNotEmpty(entityStr)) {
				return PostResponse.fromText(entityStr);
			}
		} catch (Exception e) {
			Log.e(TAG, "parse response error", e);
		}
		return null;
	}

	private String getWebHost() {
		if (web_host == null) {
			web_host = ServerConfigUtil.getConfig(context.getApplication(),
					"web_host");
		}
		return web_host;
	}

	protected abstract int getUrlResource();

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Starts each run with no error, so the catch block knows whether an earlier branch
		// already recorded a status code.
		errorResponse = null;
	}

	protected String getUrl() {
		// The host prefix from server config is joined directly to the resource path, with no
		// separator added.
		return getWebHost() + context.getResources().getString(getUrlResource());
	}

	protected List<NameValuePair> getDefinedHttpRequestHeader() {
		return null;
	}

	private void addHttpRequestHeader(HttpUriRequest request) {
		List<NameValuePair> headers = getDefinedHttpRequestHeader();
		if (headers == null || headers.isEmpty()) {
			return;
		}

		for (NameValuePair nv : headers) {
			// addHeader appends rather than replaces, so duplicate names in the list are all sent.
			request.addHeader(nv.getName(), nv.getValue());
		}
	}

	protected abstract List<NameValuePair> getRequestParams();

	@Override
	protected Integer doInBackground(Void... params) {
		HttpUriRequest request = null;
		try {
			String postUrl = this.getUrl();
			request = new HttpPost(postUrl);
			Log.v(TAG, "doPost url:" + postUrl);
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE,
					this.publishProgress ? new ProgressListener() {
						@Override
						public void transferred(long num) {
							// Converts bytes sent into a percentage, e.g. 50,000 of 200,000 bytes
							// gives 0.25 * 100 = 25.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					} : null);
			List<NameValuePair> values = this.getRequestParams();
			if (CollectionUtil.isNotEmpty(values)) {
				for (NameValuePair value : values) {
					// Null values are dropped entirely, so no empty part is sent for them.
					if (value.getValue() == null) {
						continue;
					}
					// parameters named "...upload" carry a file path and are sent as JPEG files
					if (value.getName().endsWith("upload")) {
						FileBody fb = new FileBody(new File(value.getValue()),
								"image/jpeg");
						entity.addPart(value.getName(), fb);
					} else {
						Log.v(TAG, "param: " + value.getName());
						entity.addPart(value.getName(), new StringBody(value
								.getValue(), Charset.forName("UTF-8")));
					}
				}
				((HttpPost) request).setEntity(entity);
			}
			this.totalSize = entity.getContentLength();

			setToken(request);
			addHttpRequestHeader(request);
			this.response = client.execute(request);

			StatusLine status = response.getStatusLine();
			// Both 200 OK and 201 Created count as success.
			if (status.getStatusCode() == HttpStatus.SC_OK
					|| status.getStatusCode() == HttpStatus.SC_CREATED) {
				this.entityStr = EntityUtils.toString(this.response.getEntity());
				return RESULT_SUCCESS;
			} else {
				errorResponse = new ErrorResponse();
				if (status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					errorResponse.setMessage("login error");
					Log.v(TAG, status.getStatusCode() + " "
							+ status.getReasonPhrase() + ", msg="
							);
					// A 401 sends the user to the login screen instead of reading an error body.
					changeToLogin();
					return RESULT_LOGOUT;
				} else {
					errorResponse.setCode(status.getStatusCode());
					// Other statuses expect a JSON body with actionErrors.message; a body without
					// that shape throws, and the catch block turns it into the network-error
					// result while keeping the status code set above.
					JSONTokener jsonParser = new JSONTokener(EntityUtils
							.toString(response.getEntity()));
					JSONObject error = (JSONObject) jsonParser.nextValue();

					JSONObject actionErrors = error
							.getJSONObject("actionErrors");
					errorResponse.setMessage(actionErrors.getString("message"));
					Log.v(TAG, "error status,status code is "
							+ status.getStatusCode() + ", msg="
							+ errorResponse.getMessage());
					return RESULT_ERROR;
				}
			}
		} catch (Exception e) {
			// Any exception, whether I/O, timeout or JSON parsing, ends here. An ErrorResponse
			// already holding a status code is reused so that code survives.
			if (errorResponse == null) {
				errorResponse = new ErrorResponse();
			}
			errorResponse.setMessage(context.getString(R.string.network_error));
			Log.v(TAG, "request time out!", e);
			return RESULT_TIME_OUT;
		} finally {
			if (this.response != null) {
				try {
					// Consuming the entity frees the connection for the shared client; failures
					// here, such as a missing entity, are ignored.
					this.response.getEntity().consumeContent();
				} catch (Exception e) {
				}
			}

		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void changeToLogin() {
		// Prepares a Looper on a thread that has none before starting the activity.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		Intent login = new Intent(context, LoginActivity.class);
		// CLEAR_TASK with NEW_TASK empties the back stack so login becomes the only screen; that
		// flag needs API 11, hence the TargetApi annotation.
		login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(login);
	}

	/**
	 * Reads only the first Set-Cookie header. For "sid=abc; Path=/" and key "SID", the matching is
	 * case-insensitive and returns "abc"; with no match it returns null.
	 */
	protected String getCookie(String key) {
		if (key != null && this.response != null
				&& this.response.getFirstHeader("Set-Cookie") != null) {
			String sessionStr = this.response.getFirstHeader("Set-Cookie")
					.getValue();
			String[] cookies = sessionStr.split(";");
			for (String cookie : cookies) {
				String[] kv = cookie.split("=");
				if (kv.length > 1 && key.equalsIgnoreCase(kv[0].trim())) {
					return kv[1];
				}
			}
		}
		return null;
	}

	/**
	 * Runs only when a token is stored, and sends it as a "userToken" cookie header built by the
	 * browser-compatible spec. setHeader replaces any Cookie header already on the request.
	 */
	private void setToken(HttpMessage request) {
		if (SharePreferenceUtil.getInstance(context.getApplication())
				.getUserToken() != null) {
			BasicClientCookie cookie = new BasicClientCookie("userToken",
					SharePreferenceUtil.getInstance(context.getApplication())
							.getUserToken());
			CookieSpecBase cspec = new BrowserCompatSpec();
			List<Cookie> cookies = new ArrayList<Cookie>();
			cookies.add(cookie);
			cspec.formatCookies(cookies);
			request.setHeader(cspec.formatCookies(cookies).get(0));
		}
	}
}
