/*
 * Posts a reply, optionally with images and a transfer id, and fetches the replies for an object,
 * both against the web_reply resource. Each public method builds an anonymous task. Its
 * getRequestParams supplies the form fields, and its onPostExecute shows the outcome and hands any
 * results to the LoadCallback. The shared instance holds no state; everything a request needs is
 * captured from the method arguments.
 */
package org.galdarix.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.bean.ReplyMessage;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.AbstractMIMEHttpPostAsyncTask;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.DialogFactory;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.view.ReplyWindow;

public class ReplyServiceImpl implements IReplyService {
	/**
	 * Created lazily by getInstance. The class has no other fields, so the instance serves only as
	 * a shared entry point.
	 */
	private static ReplyServiceImpl service;

	public static ReplyServiceImpl getInstance() {
		if (service == null) {
			service = new ReplyServiceImpl();
		}
		return service;
	}

	@Override
	public void sendReplyMessage(final long replyLObjectId, final String body,
			final ReplyWindow.ReplyType type, final List<Uri> imageUris, final Long transferId,
			final Activity act, final LoadCallback callback) {

		new AbstractMIMEHttpPostAsyncTask(act) {
			// Created in onPreExecute and dismissed at the end of onPostExecute, so the dialog
			// stays up for the whole request whichever result comes back.
			private ProgressDialog pd;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd = new ProgressDialog(act);
				pd.setTitle("请稍等");
				pd.setMessage("loading...");
				pd.show();
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// relateId, body and the constant name of type are always sent, and transferId
				// only when it is non-null. Each image adds its own "upload" field holding the URI
				// path, so two images yield two fields with the same key.
				params.add(new BasicNameValuePair("relateId", replyLObjectId + ""));
				params.add(new BasicNameValuePair("body", body));
				params.add(new BasicNameValuePair("type", type.name()));
				if (transferId != null) {
					params.add(new BasicNameValuePair("transferId", transferId + ""));
				}
				if (CollectionUtil.isNotEmpty(imageUris)) {
					for (Uri imageUri : imageUris) {
						params.add(new BasicNameValuePair("upload", imageUri
								.getPath()));
					}
					return params;
				}
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_reply;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// On success it shows a toast and passes the posted body and image URIs back to
				// the callback. A timeout only shows a toast, and any other code opens a dialog
				// with the server's error message. The callback is not called when the post fails.
				switch (result) {
				case RESULT_SUCCESS:
					Toast.makeText(context, "发布留言成功", Toast.LENGTH_LONG).show();
					if (callback != null) {
						callback.execute(CallbackResult.SUCCESS, body, imageUris);
					}
					break;
				case RESULT_TIME_OUT:
					Toast.makeText(context, "连接超时", Toast.LENGTH_LONG).show();
					break;
				default:
					DialogFactory.ToastDialog(context, "发布留言", errorResponse.getMessage(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					break;
				}
				pd.dismiss();
			}
		}.execute();
	}

	@Override
	public void listReplyMessage(final long relateId, final Date pageTime,
			final ReplyWindow.ReplyType type, Activity context, final LoadCallback callback) {
		new AbstractHttpAsyncTask(context) {

			// One formatter per task instance, used only to format this task's pageTime in the
			// device's default time zone.
			@SuppressLint("SimpleDateFormat")
			private SimpleDateFormat df = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("relateId", relateId + ""));
				// pageTime is optional; when it is null the request carries only relateId and
				// type.
				if (pageTime != null) {
					params.add(new BasicNameValuePair("pageTime", df.format(pageTime)));
				}
				params.add(new BasicNameValuePair("type", type.name()));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_reply;
			}

			@Override
			protected List<NameValuePair> getDefinedHttpRequestHeader() {
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result != RESULT_SUCCESS) {
					ToastUtil.showToast(this.context, "加载失败");
				} else {
					try {
						String responseText = entityStr;
						JSONTokener jsonParser = new JSONTokener(responseText);
						List<ReplyMessage> messages = new ArrayList<ReplyMessage>();

						// An empty body leaves more() false, so the callback gets SUCCESS with an
						// empty list. Otherwise the first value must be an object holding a "data"
						// array. Each element is turned back into text and mapped to ReplyMessage
						// by Gson, and a top level that is not an object fails the cast and lands
						// in the catch.
						if (jsonParser.more()) {
							JSONArray messageList = ((JSONObject) jsonParser
									.nextValue()).getJSONArray("data");
							for (int i = 0; i < messageList.length(); i++) {
								messages.add(GsonUtils.fromJson(messageList
										.getJSONObject(i).toString(),
										ReplyMessage.class));// 解析Json数据
							}
						}
						// Unlike sendReplyMessage, callback is not null-checked here. On non-200
						// it is never called; a parse failure reports ERROR with an empty list.
						callback.execute(CallbackResult.SUCCESS, messages);
					} catch (Exception e) {
						Log.e("activity", "获取回复失败", e);
						ToastUtil.showToast(this.context, "加载失败");
						callback.execute(CallbackResult.ERROR, new ArrayList<ReplyMessage>());
					}
				}
			}
		}.execute();
	}
}
