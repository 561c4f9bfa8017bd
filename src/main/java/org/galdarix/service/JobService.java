/*
 * Loads one page of job listings, either for a group or for nearby jobs. loadJobList picks the
 * endpoint and builds the page parameter, LoadJobListAsyncTask adds a fixed page size and the
 * stored coordinates, and Gson reads the response body as a list of JobInfo for the callback.
 */
package org.galdarix.service;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.bean.JobInfo;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.StringUtil;

public class JobService {

    private static JobService instance;

    private JobService() {
    }

    public static JobService getInstance() {
        if (instance == null) {
            instance = new JobService();
        }
        return instance;
    }

    /**
     * 获取工作列表
     *
     * @param act
     * @param page
     */
    public void loadJobList(Activity act, int page, String type, long groupId, LoadCallback callback) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        // A groupId above 0 selects the group endpoint, and type is then ignored. Otherwise the
        // nearby endpoint is used, with type added only when it is non-empty.
        if (groupId > 0) {
            params.add(new BasicNameValuePair("groupId", groupId + ""));
            new LoadJobListAsyncTask(act, params, R.string.web_job_group, callback).execute();
        } else {
            if (StringUtil.isNotEmpty(type)) {
                params.add(new BasicNameValuePair("type", type));
            }
            new LoadJobListAsyncTask(act, params, R.string.web_job_near, callback).execute();
        }
    }

    public class LoadJobListAsyncTask extends AbstractHttpAsyncTask {
        private LoadCallback callback;
        /**
         * This is the list the caller passed in, not a copy; getRequestParams appends to it.
         */
        private List<NameValuePair> params = null;
        private int urlResource = 0;

        public LoadJobListAsyncTask(Activity context, List<NameValuePair> params, int urlResource, LoadCallback callback) {
            super(context);
            this.callback = callback;
            this.params = params;
            this.urlResource = urlResource;
        }

        @Override
        protected String getRequestMethod() {
            return "get";
        }

        @Override
        protected List<NameValuePair> getRequestParams() {
            //取最新坐标
            String[] coordinate = getSp().getCoordinate();

            // The page size here is fixed at 10, unlike the 5 used for the home lists.
            params.add(new BasicNameValuePair("pageSize", "10"));
            params.add(new BasicNameValuePair("lng", coordinate[0]));
            params.add(new BasicNameValuePair("lat", coordinate[1]));
            return params;
        }

        @Override
        protected int getUrlResource() {
            return urlResource;
        }

        @Override
        protected List<NameValuePair> getDefinedHttpRequestHeader() {
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result != RESULT_SUCCESS) {
                if (callback != null) {
                    // ERROR carries the server's message, or null when there is no error response.
                    callback.execute(CallbackResult.ERROR, errorResponse != null ? errorResponse.getMessage() : null);
                }
            } else {
                // The body is expected to be a JSON array of job objects.
                List<JobInfo> jobList = GsonUtils.fromJson(entityStr, new TypeToken<List<JobInfo>>() {
                });
                if (callback != null) {
                    callback.execute(CallbackResult.SUCCESS, jobList);
                }
            }
        }
    }
}
