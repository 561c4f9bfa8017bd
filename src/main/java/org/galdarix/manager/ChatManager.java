/*
 * Wraps two chat-related server calls and one local check behind a lazily created singleton that
 * holds the Application. canChat decides locally, from the stored user id, whether the owner of a
 * help detail can be chatted with. getChatPermission and uploatChatPic each build an anonymous
 * async HTTP task, run it, and report back through LoadCallback objects when it finishes. Network
 * results are never returned directly, so callers must supply callbacks and react there.
 */
package org.galdarix.manager;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.bean.HelpDetail;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.AbstractMIMEHttpPostAsyncTask;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;

public class ChatManager {
	private static ChatManager chatManager = null;
	private Application application;

	private ChatManager(Application application) {
		this.application = application;
	}

	/**
	 * The first caller's Application is kept, and later arguments are ignored once the instance
	 * exists.
	 */
	public static ChatManager getInstance(Application application) {
		if (chatManager == null)
			chatManager = new ChatManager(application);
		return chatManager;
	}

	/**
	 * Returns 1 when chatting is allowed, otherwise the string resource id of the tip to show. For
	 * example, a detail whose user id equals the stored user id yields tip_cannot_chat_self, and a
	 * null detail yields tip_load_helpdetail_error.
	 */
	public int canChat(HelpDetail helpDetail) {
		int resouceid = R.string.tip_load_helpdetail_error;
		if (helpDetail == null) {
			resouceid = R.string.tip_load_helpdetail_error;
		} else if (SharePreferenceUtil.getInstance(application).getUserId().equals(helpDetail
				.getUserId())) {
			resouceid = R.string.tip_cannot_chat_self;
		} else {
			resouceid = 1;
		}
		return resouceid;
	}

	/**
	 * 
	 * @param targetId
	 *            任务发起者id
	 */
	public void getChatPermission(Activity activity, final Long targetId,
			final LoadCallback callback) {
		// Sends targetId as a GET parameter. The callback fires only on HTTP 200; any other status
		// just shows a toast.
		new AbstractHttpAsyncTask(activity) {

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("targetId", String
						.valueOf(targetId)));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.getChatPermission;
			}

			protected void onPostExecute(Integer statusCode) {
				if (statusCode != HttpStatus.SC_OK) {
					ToastUtil.showToast(context, "网络异常，加载失败");
				} else {
					// entityStr and context are inherited from the task. Any key missing from the
					// JSON keeps its default, so a body of {} reports permission false with an
					// empty name and icon id.
					String respstr = entityStr;
					JsonParser parser = new JsonParser();
					JsonElement element = parser.parse(respstr);
					JsonObject jo = element.getAsJsonObject();
					boolean permission = false;
					String targetName = "", iconId = "";
					if (jo.has("permission"))
						permission = jo.get("permission").getAsBoolean();
					if (jo.has("targetName"))
						targetName = jo.get("targetName").getAsString();
					if (jo.has("targetIconId")) {
						iconId = jo.get("targetIconId").getAsString();
					}
					callback.execute(CallbackResult.SUCCESS, permission,
							targetName, iconId);
				}
			}
		}.execute();
	}

	public void uploatChatPic(final Activity act, final Long from,
			final Long to, final String type, final String imageUri,
			final LoadCallback callback, final LoadCallback progressCallback) {
		// Posts from, to, type and the image URI as form fields. The first value of each progress
		// update is forwarded to progressCallback.
		new AbstractMIMEHttpPostAsyncTask(act, true) {
			@Override
			protected void onProgressUpdate(Integer... values) {
				progressCallback.execute(CallbackResult.SUCCESS, values[0]);
			}

			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("from", String.valueOf(from)));
				params.add(new BasicNameValuePair("to", String.valueOf(to)));
				params.add(new BasicNameValuePair("type", type));
				params.add(new BasicNameValuePair("upload", imageUri));
				return params;
			};

			@Override
			protected int getUrlResource() {
				return R.string.web_user_chatpic;
			}

			protected void onPostExecute(Integer result) {
				// The base class handles the result first, before the callbacks below run.
				super.onPostExecute(result);
				switch (result) {
				case RESULT_SUCCESS:
					if (callback != null) {
						// On success, callback receives the value of the first Location response
						// header from the inherited response. Without a callback, a toast confirms
						// the send instead.
						Header header = response.getHeaders("Location")[0];
						callback.execute(CallbackResult.SUCCESS, header.getValue());
					} else {
						Toast.makeText(context, "发送成功", Toast.LENGTH_LONG).show();
					}
					break;
				case RESULT_TIME_OUT:// 超时
					Toast.makeText(context, "连接超时", Toast.LENGTH_LONG).show();
					if (callback != null)
						callback.execute(CallbackResult.ERROR);
					break;
				// Any result other than success or timeout shows the error response's message and
				// reports ERROR to the callback.
				default:
					Toast.makeText(context, errorResponse.getMessage(),
							Toast.LENGTH_LONG).show();
					if (callback != null)
						callback.execute(CallbackResult.ERROR);
					break;
				}
			}
		}.execute();
	}
}
