/*
 * Fetches the server configuration from an address kept in string resources, sending along the
 * config version last stored in preferences. A response that carries a "version" has that version
 * saved, and the raw body is then passed to the callback. An empty body, or a body with no
 * version, reports SUCCESS with no data. A failed request shows a toast and reports ERROR.
 */
package org.galdarix.service;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.galdarix.R;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;

public class InitServerService {

    /**
     * Created lazily by getInstance on first use and reused after that.
     */
    private static InitServerService instance = null;

    private InitServerService() {

    }

    /**
     * Read from resources on the first getConfigUrl call and cached for the life of the process.
     */
    private static String url = null;

    private static String getConfigUrl(Context context) {
        if (url != null) {
            return url;
        } else {
            url = context.getString(R.string.server_config_url);
            return url;
        }
    }

    public static InitServerService getInstance() {
        if (instance == null) {
            instance = new InitServerService();
        }
        return instance;
    }

    public void getServerConfig(final Activity context, final LoadCallback callback) {
        AbstractHttpAsyncTask task = new AbstractHttpAsyncTask(context) {

            @Override
            protected String getRequestMethod() {
                return "get";
            }

            @Override
            protected int getUrlResource() {
                // No URL resource is used here; the address comes from the getUrl override below.
                return -1;
            }

            @Override
            protected String getUrl() {
                return InitServerService.getConfigUrl(this.context);
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                String version = getSp().getServerConfigVersion();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // String concatenation means a null stored version goes out as the text "null",
                // not as an empty value.
                params.add(new BasicNameValuePair("version", "" + version));
                return params;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // callback is called here without a null check, so it must not be null. The toast
                // shows the server's error message, or a fixed network-error text when there is no
                // error response.
                if (result != RESULT_SUCCESS) {
                    ToastUtil.showToast(this.context, errorResponse == null ? "网络异常" : errorResponse.getMessage());
                    callback.execute(CallbackResult.ERROR);
                } else {
                    String res = entityStr;
                    // An empty body means there is no new configuration: SUCCESS with no payload.
                    if (StringUtil.isEmpty(res)) {
                        callback.execute(CallbackResult.SUCCESS);
                    } else {
                        try {
                            JSONObject jo = new JSONObject(res);
                            if (jo.has("version")) {
                                String version = jo.getString("version");
                                // The version is saved before the callback runs, so the next
                                // request already sends the new version.
                                getSp().setServerConfigVersion(version);
                                callback.execute(CallbackResult.SUCCESS, res);
                            } else {
                                callback.execute(CallbackResult.SUCCESS);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.execute(CallbackResult.ERROR);
                        }
                    }
                }
            }
        };
        task.execute();
    }
}
