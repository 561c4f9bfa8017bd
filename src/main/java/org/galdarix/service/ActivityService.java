/*
 * Wraps the app's event-related server calls as one-off AbstractHttpAsyncTask subclasses. Each
 * subclass picks an HTTP method, a URL string resource and its request parameters, then reads the
 * inherited entityStr or errorResponse in onPostExecute and reports through a LoadCallback or
 * ListLoadCallback. Applying to an event starts in applyActivity, which builds a confirmation
 * prompt from the event's requirements. It then opens an extra-info screen or a donate-group
 * picker, creates an order, or posts the application directly through sendApplyMessage.
 * getAllActivitys first returns the cached list, then fetches newer or older items using a refresh
 * time kept by RefreshOperationManager and a page time kept in shared preferences. The only shared
 * state is the single instance and its date formatter.
 */
package org.galdarix.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.activity.FillApplyExtraInfoActivity;
import org.galdarix.activitys.activity.SelectDonateGroupActivity;
import org.galdarix.bean.ActivityApplyExtraField;
import org.galdarix.bean.ActivityVolunteers;
import org.galdarix.bean.EventInfo;
import org.galdarix.bean.GroupDonateInfo;
import org.galdarix.bean.GroupInfo;
import org.galdarix.bean.MyActivityInfo;
import org.galdarix.bean.RefreshOperation;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.Constants;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.manager.MyActivityManager;
import org.galdarix.manager.RefreshOperationManager;

public class ActivityService {

	/**
	 * Built eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static ActivityService instance = new ActivityService();
	/**
	 * Turns epoch milliseconds into local date-time text for the refreshTime and pageTime
	 * parameters. For example, 0L in a UTC+8 default zone becomes 1970-01-01 08:00:00.
	 */
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	private ActivityService() {
	}

	/**
	 * Returns the eagerly built instance; the null check would only create one if the field had
	 * been cleared.
	 */
	public static ActivityService getInstance() {
		if (null == instance) {
			instance = new ActivityService();
		}
		return instance;
	}
	
	/**
	 * 根据活动ID获取活动详情
	 * @param activityId
	 * @param loadCb
	 */
	public void loadActivityDetail(final Activity context,final Long activityId,final LoadCallback loadCb) {
		// A GET for one event's details, with the device location attached when it is known.
		new AbstractHttpAsyncTask(context) {
			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> paramsPairs = new ArrayList<NameValuePair>();
				// Index 0 is sent as lng and index 1 as lat; when no coordinate is stored, the
				// request carries no parameters.
				String[] coordinate = getSp().getCoordinate();
				if (coordinate != null) {
					paramsPairs.add(new BasicNameValuePair("lng", coordinate[0]));
					paramsPairs.add(new BasicNameValuePair("lat", coordinate[1]));
				}
				return paramsPairs;
			}
			@Override
			protected int getUrlResource() {
				return R.string.web_activity_detail;
			}
			@Override
			protected String getUrl() {
				// Substitutes the event id for the "1$" placeholder in the resolved resource URL,
				// so id 42 puts "42" where "1$" stood.
				return super.getUrl().replace("1$", ""+String.valueOf(activityId));
			}
			@Override
			protected void onPostExecute(Integer result) {
				// The status code is not inspected here and super.onPostExecute is not called; the
				// body is parsed into EventInfo and handed on with SUCCESS.
				EventInfo event = GsonUtils.fromJson(entityStr, EventInfo.class);
				loadCb.execute(CallbackResult.SUCCESS, event);
			}
		}.execute();
	}

	/**
	 * 报名某个活动
	 * @param activity  
	 * @param loadCallback
	 */
	public void applyActivity(final EventInfo event,final Activity activity, final LoadCallback loadCallback) {
		// Any apply status other than NONE counts as already applied: a toast is shown, nothing is
		// sent and loadCallback is not called.
		if(Constants.ActivityApplyStauts.NONE != event.getApplyStatus()){
			Toast.makeText(activity, "已报名", Toast.LENGTH_LONG).show();
		}else {
			// Collects one line per requirement the user must meet; when no line is collected, the
			// confirmation dialog is skipped entirely.
			List<String> message = new ArrayList<>();
			if(event.isNeedCertified()){
				String info = "提供实名信息;";
				message.add(info);
			}
			// Prepay method 1 adds a line with the bean count, and method 2 adds a line with a
			// money amount. In both, the fee replaces "$1", so a fee of 5 with method 2 yields
			// "捐赠5元;".
			if("Y".equals(event.getNeedPrepay())&& Integer.valueOf(1).equals(event.getPrepayMethod())){
				String info = "支付爱心豆$1个;";
				message.add(info.replace("$1",""+event.getPrepayFee()));
			}
			if("Y".equals(event.getNeedPrepay())&& Integer.valueOf(2).equals(event.getPrepayMethod())){
				String info = "捐赠$1元;";
				message.add(info.replace("$1",""+event.getPrepayFee()));
			}
			final List<ActivityApplyExtraField> extraFields = event.getExtraFields();
			// Held in a final local so the dialog's click listener below can read it.
			final boolean hasExtraField = CollectionUtil.isNotEmpty(extraFields);
			if(hasExtraField){
				// Each extra field adds its own name as a line, so the user sees every field they
				// will be asked to fill.
				for (ActivityApplyExtraField extraField:extraFields) {
					message.add(extraField.getName());
				}
			}
			// Worked case: a certified event with two extra fields named A and B gives the
			// heading, then three lines ("提供实名信息;", A, B), then a blank line and the confirm
			// question.
			if(message.size()>0){
				String info="报名该活动需要您提供以下信息:";
				for (String str:message) {
					info+="\n"+str;
				}
				info+="\n\n请确认您是否要报名?";
				new AlertDialog.Builder(activity)
						.setTitle("活动报名").setMessage(info)
						.setNeutralButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// On confirm, the order of checks is: extra fields first, then
								// DONATE-type events, then method-2 prepay, which creates an order
								// instead of posting an application. Otherwise the application is
								// posted with no extra info.
								if(hasExtraField){
									fillExtraField(activity,event);
								}else if("DONATE".equals(event.getActivityType())) {
									selectDonateGroup(activity, event.getId());
								}else if("Y".equals(event.getNeedPrepay())&& Integer.valueOf(2).equals(event.getPrepayMethod())){
									//捐赠支付
									OrdersService.getInstance().createApplyOrder(event.getId(), activity);
								}else {
									// A null extraField means no extraInfo parameters are sent.
									sendApplyMessage(activity, event, null, loadCallback);
								}
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								// Cancelling only dismisses the dialog; no request is made and no
								// callback runs.
								dialog.cancel();
							}
						}
								 ).show();
			}else {
				// The order-creation branch is absent here because method-2 prepay always adds a
				// prompt line, so an empty message list can never have that case.
				if(hasExtraField){
					fillExtraField(activity,event);
				}else if("DONATE".equals(event.getActivityType())) {
					selectDonateGroup(activity, event.getId());
				}else {
					sendApplyMessage(activity, event, null, loadCallback);
				}
			}
		}
	}
	/**
	 * 捐赠类活动报名
	 * @param activity
	 * @param eventId
	 * @param groupId
	 * @param extraField
	 * @param loadCallback
	 */
	public void applyDonateActivity(final Activity activity, final Long eventId, final Long groupId, final ActivityApplyExtraField extraField, final LoadCallback loadCallback) {
		// Posts to the same apply endpoint as sendApplyMessage but adds donateCommunityId. On
		// success the callback receives only the data string from the QRData response.
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> paramsPairs = new ArrayList<NameValuePair>();
				paramsPairs.add(new BasicNameValuePair("activityId", String.valueOf(eventId)));
				paramsPairs.add(new BasicNameValuePair("donateCommunityId", String.valueOf(groupId)));
				// Extra info is sent only when ids is non-empty and matches values in size;
				// otherwise all of it is dropped. Ids and values go as repeated keys paired by
				// position, e.g. ids [a,b] and values [x,y] send extraInfo.ids=a, extraInfo.ids=b,
				// extraInfo.values=x, extraInfo.values=y.
				if (extraField != null && CollectionUtil.isNotEmpty(extraField.getIds()) &&
						extraField.getIds().size() == extraField.getValues().size()) {
					for (String id : extraField.getIds())
						paramsPairs.add(new BasicNameValuePair("extraInfo.ids", id));
					for (String value : extraField.getValues())
						paramsPairs.add(new BasicNameValuePair("extraInfo.values", value));
				}
				return paramsPairs;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_activity_applys;
			}
			@Override
			protected void onPostExecute(Integer result) {
				// The superclass handler runs before the status check, matching the other apply
				// and cancel calls.
				super.onPostExecute(result);
				if(result != HttpStatus.SC_OK){
					ToastUtil.showToast(context, errorResponse.getMessage());
				} else {
					ToastUtil.showToast(context, "申请成功");
					// The response body is read as QRData and only its data field is passed to the
					// callback.
					QRData qrcode = GsonUtils.fromJson(entityStr, QRData.class);
					if(loadCallback!=null) {
						loadCallback.execute(CallbackResult.SUCCESS, qrcode.getData());
					}
				}
			}
		}.execute();
	}

	/**
	 * 为捐赠类型活动选择爱心商家
	 * @param activity
	 * @param eventId
	 */
	private void selectDonateGroup(Activity activity,long eventId) {
			// The request code APPLY_ACTIVITY_BY_SELECT_DONATE_GROUP lets the calling activity
			// tell this result apart in onActivityResult.
			Intent intent = new Intent(activity,SelectDonateGroupActivity.class);
			intent.putExtra("activityId",eventId);
			activity.startActivityForResult(intent,Constants.Extra.APPLY_ACTIVITY_BY_SELECT_DONATE_GROUP);
	}

	/**
	 * 填报额外信息
	 * @param event
	 */
	private void fillExtraField(Activity activity,EventInfo event) {
		Intent intent = new Intent(activity,FillApplyExtraInfoActivity.class);
		intent.putExtra("subject",event.getSubject());
		// Copying into an ArrayList makes the Serializable putExtra overload apply whatever List
		// type getExtraFields returns.
		intent.putExtra("extraFields",new ArrayList(event.getExtraFields()));
		intent.putExtra("activityId",event.getId());
		intent.putExtra("activityType",event.getActivityType());
		// APPLY_ACTIVITY_BY_FILL_EXTRA_INFO identifies this screen's result to the caller; the
		// event's subject, id and type travel with the fields.
		activity.startActivityForResult(intent,Constants.Extra.APPLY_ACTIVITY_BY_FILL_EXTRA_INFO);
	}

	/**
	 * Posts an application for the event, optionally with filled-in extra info. On success it
	 * shows a toast and calls back with SUCCESS and no data; on failure it shows the server
	 * message and makes no callback.
	 */
	public void sendApplyMessage(final Activity activity,final EventInfo event,
								 final ActivityApplyExtraField extraField,
								 final LoadCallback loadCallback){
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "post";
			}
			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> paramsPairs = new ArrayList<NameValuePair>();
				paramsPairs.add(new BasicNameValuePair("activityId", String.valueOf(event.getId())));
				if (extraField != null && CollectionUtil.isNotEmpty(extraField.getIds()) &&
						extraField.getIds().size() == extraField.getValues().size()) {
					for (String id : extraField.getIds())
						paramsPairs.add(new BasicNameValuePair("extraInfo.ids", id));
					for (String value : extraField.getValues())
						paramsPairs.add(new BasicNameValuePair("extraInfo.values", value));
				}
				return paramsPairs;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_activity_applys;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(result != HttpStatus.SC_OK){
					ToastUtil.showToast(context, errorResponse.getMessage());
				} else {
					ToastUtil.showToast(context, "申请成功");
					if(loadCallback!=null) {
						loadCallback.execute(CallbackResult.SUCCESS);
					}
				}
			}
		}.execute();
	}


	/**
	 * 取消某个活动的报名
	 * @param activity  
	 * @param loadCallback
	 */
	public void giveupActivity(final EventInfo event,final Activity activity, final LoadCallback loadCallback) {
		// Withdraws the current user's application with a DELETE on the action URL, with the event
		// id in the path and no body parameters.
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "delete";
			}
			@Override
			protected List<NameValuePair> getRequestParams() {
				return null;
			}
			@Override
			protected int getUrlResource() {
				return R.string.web_activity_action;
			}
			@Override
			protected String getUrl() {
				return super.getUrl().replace("1$", ""+(event.getId()));
			}
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(result != HttpStatus.SC_OK){
					ToastUtil.showToast(context, errorResponse.getMessage());
				} else {
					ToastUtil.showToast(context, "取消报名成功");
					if(loadCallback!=null) {
						loadCallback.execute(CallbackResult.SUCCESS);
					}
				}
			}
		}.execute();
	}
	/**
	 * 查看活动的报名志愿者列表
	 * @param activity  
	 * @param loadCallback
	 */
	public void getVolunteerActivity(final Long activityId, final Integer pageSize, final Integer page, final String status, final Activity activity, final LoadCallback loadCallback) {
		// Fetches one page of applicants. status is added only when non-empty. Unlike the apply
		// calls, a failure also reports ERROR so the caller can stop loading.
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "get";
			}
			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("activityId",""+String.valueOf(activityId)));
				nvp.add(new BasicNameValuePair("pageSize",""+String.valueOf(pageSize)));
				nvp.add(new BasicNameValuePair("page",""+String.valueOf(page)));
				if(status!=null&&status.length()>0) {
					nvp.add(new BasicNameValuePair("status", status));
				}
				return nvp;
			}
			@Override
			protected int getUrlResource() {
				return R.string.web_activity_applys;
			}
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(result != HttpStatus.SC_OK){
					ToastUtil.showToast(context, errorResponse.getMessage());
					if(loadCallback!=null) {
						loadCallback.execute(CallbackResult.ERROR);
					}
				} else {
					// The body is parsed as ActivityVolunteers and passed on as the single
					// callback argument.
					ActivityVolunteers av = GsonUtils.fromJson(entityStr, ActivityVolunteers.class);
					if(loadCallback!=null) {
						loadCallback.execute(CallbackResult.SUCCESS,av);
					}
				}
			}
		}.execute();
	}
	
	public void acceptUser(final Set<Long> applyIds, final Activity activity, final LoadCallback loadCallback) {
		// A null or empty set returns at once, with no request and no callback.
		if(applyIds==null||applyIds.size()<1)return;
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "put";
			}
			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> nvp = new ArrayList<NameValuePair>();
				// One "ids" parameter per applicant, in the set's iteration order.
				for(Long id:applyIds) {
					nvp.add(new BasicNameValuePair("ids",""+id));
				}
				return nvp;
			}
			@Override
			protected int getUrlResource() {
				return R.string.web_activity_action;
			}
			@Override
			protected String getUrl() {
				// The path placeholder takes the first id the set yields. For example, a set
				// iterating as 7 then 9 puts 7 in the path and still sends ids=7 and ids=9.
				return super.getUrl().replace("1$", ""+(applyIds.iterator().next()));
			}
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(result != HttpStatus.SC_OK){
					ToastUtil.showToast(context, errorResponse.getMessage());
				} else {
					// A successful response is read as ActivityVolunteers, the same shape as the
					// volunteer list.
					ActivityVolunteers av = GsonUtils.fromJson(entityStr, ActivityVolunteers.class);
					if(loadCallback!=null) {
						loadCallback.execute(CallbackResult.SUCCESS,av);
					}
				}
			}
		}.execute();
	}
	
	/**
	 * 获取我发布的活动列表
	 * @param activity
	 * @param callback
	 */
	public void getAllActivitys(final Activity activity, final Boolean isAppend, final ListLoadCallback callback) {
		// On a fresh load, the cached list is delivered at once before the network call, so the
		// callback can fire twice: cached, then merged.
		if(!isAppend) {
			callback.execute(CallbackResult.SUCCESS,
					MyActivityManager.getInstance(activity.getApplication()).list());
		}
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "get";
			}
			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> paramsPairs = new ArrayList<NameValuePair>();
				// A null stored time sets the parameter list to null, so no refreshTime or
				// pageTime is sent.
				Long refreshTime = RefreshOperationManager.getInstance(
						activity.getApplication()).getRefreshOperationTimeById(RefreshOperation.LOAD_MY_ACTIVITY);
				if(refreshTime==null) {
					paramsPairs = null;
				}else {
					// refreshTime goes only with a fresh load and pageTime only with an append. A
					// stored value of 0 means none, so nothing is added.
					if(!refreshTime.equals(0l) && !isAppend) {
						paramsPairs.add(new BasicNameValuePair("refreshTime", ""
								+ dateTimeFormat.format(new Date(refreshTime))));
					}
					Long pageTime = getSp().getMyActivityLastPageTime();
					if(!pageTime.equals(0l) && isAppend) {
						paramsPairs.add(new BasicNameValuePair("pageTime", ""
								+ dateTimeFormat.format(new Date(pageTime))));
					}
				}
				return paramsPairs;
			}
			@Override
			protected int getUrlResource() {
				return R.string.web_publish_activity;
			}
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result != HttpStatus.SC_OK) {
					ToastUtil.showToast(context, errorResponse.getMessage());
				} else {
					final MyActivityInfo av = GsonUtils.fromJson(entityStr,MyActivityInfo.class);
					if(av.getData()!=null&&!av.getData().isEmpty()) {
						// Finds the oldest publish time in the batch by starting at Long.MAX_VALUE
						// and keeping the smaller value. Publish times 1000, 500 and 800 give 500,
						// saved as the pageTime for the next append.
						Long lastTime = Long.MAX_VALUE;
						for(EventInfo detail:av.getData()) {
							lastTime = (lastTime>detail.getPublishAt().getTime())?
									detail.getPublishAt().getTime():lastTime;
						}
						getSp().putMyActivityLastPageTime(lastTime);
						// Merges the batch into the local cache through MyActivityManager. The
						// merged list arrives as obj[0] and goes to the caller; only then is the
						// server's systemTime stored as the next refreshTime.
						CacheNativeService.addCache(
								activity.getApplication(), av.getData(),
								MyActivityManager.getInstance(activity.getApplication()),
								false, false, null, new LoadCallback() {
						@Override
						public void execute(CallbackResult result, Object... obj) {
							if(callback!=null) {
								callback.execute(CallbackResult.SUCCESS,(List)obj[0]);
							}
							RefreshOperationManager.getInstance(activity.getApplication()).saveOrUpdate(
									new RefreshOperation(RefreshOperation.LOAD_MY_ACTIVITY,
											av.getSystemTime()));
						}}, false);
					} else {
						// An empty or missing batch is reported as ERROR together with the cached
						// list, so the caller still has data to show.
						callback.execute(CallbackResult.ERROR,
								MyActivityManager.getInstance(
										activity.getApplication()).list());
					}
				}
			}
			}.execute();
	}

	/**
	 * Deletes the whole event with a DELETE on the detail URL, the same resource
	 * loadActivityDetail reads, with the id filling "1$".
	 */
	public void cancelActivity(final Activity activity, final Long eventId, final LoadCallback loadCallback) {
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "delete";
			}
			@Override
			protected List<NameValuePair> getRequestParams() {
				return null;
			}
			@Override
			protected int getUrlResource() {
				return R.string.web_activity_detail;
			}
			@Override
			protected String getUrl() {
				return super.getUrl().replace("1$", ""+(eventId));
			}
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(result != HttpStatus.SC_OK){
					ToastUtil.showToast(context, errorResponse.getMessage());
				} else {
					ToastUtil.showToast(context, "取消活动成功");
					if(loadCallback!=null) {
						loadCallback.execute(CallbackResult.SUCCESS);
					}
				}
			}
		}.execute();
	}

	/**
	 * 签到
	 * @param context
	 * @param callback
	 */
	public void doSignIn(Activity context, final Long activityId, final double lng, final double lat, final LoadCallback callback) {
		// Posts a check-in with the given coordinates. Failures fall back to a generic message
		// when errorResponse is null, and then report ERROR.
		new AbstractHttpAsyncTask(context) {
			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_activity_signIn;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<>();
				pairs.add(new BasicNameValuePair("activityId",String.valueOf(activityId)));
				pairs.add(new BasicNameValuePair("lng",String.valueOf(lng)));
				pairs.add(new BasicNameValuePair("lat",String.valueOf(lat)));
				return pairs;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result != HttpStatus.SC_OK) {
					// The fallback text covers failures where no error body was parsed.
					ToastUtil.showToast(context,
							errorResponse != null ? errorResponse.getMessage() : "网络异常，操作失败");
					callback.execute(CallbackResult.ERROR);
				}
				else {
					callback.execute(CallbackResult.SUCCESS);
				}
			}
		}.execute();
	}

	/**
	 * 获取活动中所有参加的爱心社团
	 * @param activityId
	 * @param activity
	 */
	public void getAllDonateGroup(final Long activityId,final Activity activity,final LoadCallback loadCallback){
		// Loads the groups taking part in an event; the body must be a JSON array.
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_community_donor;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<>();
				pairs.add(new BasicNameValuePair("activityId", ""+String.valueOf(activityId)));
				return pairs;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result != HttpStatus.SC_OK) {
					ToastUtil.showToast(context,
							errorResponse != null ? errorResponse.getMessage() : "网络异常，操作失败");
					loadCallback.execute(CallbackResult.ERROR);
				}else{
					List<GroupInfo> groupList = new ArrayList<>();
					// getAsJsonArray throws if the body is not an array. Each element is turned
					// back into text and parsed on its own into GroupInfo.
					JsonArray ja = new JsonParser().parse(entityStr).getAsJsonArray();
					for (JsonElement el : ja) {
						groupList.add(GsonUtils.fromJson(el.toString(),GroupInfo.class));
					}
					loadCallback.execute(CallbackResult.SUCCESS,groupList);
				}
			}
		}.execute();
	}

	/**
	 * 获取活动中所有参加的爱心社团捐赠信息
	 * @param activityId
	 * @param activity
	 */
	public void getAllDonateDetail(final Long activityId,final Activity activity,final LoadCallback loadCallback){
		// Same flow as getAllDonateGroup against the donation resource, with each array element
		// parsed into GroupDonateInfo.
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_activity_donation;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<>();
				pairs.add(new BasicNameValuePair("activityId", ""+String.valueOf(activityId)));
				return pairs;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result != HttpStatus.SC_OK) {
					ToastUtil.showToast(context,
							errorResponse != null ? errorResponse.getMessage() : "网络异常，操作失败");
					loadCallback.execute(CallbackResult.ERROR);
				}else{
					List<GroupDonateInfo> groupList = new ArrayList<>();
					JsonArray ja = new JsonParser().parse(entityStr).getAsJsonArray();
					for (JsonElement el : ja) {
						groupList.add(GsonUtils.fromJson(el.toString(),GroupDonateInfo.class));
					}
					loadCallback.execute(CallbackResult.SUCCESS,groupList);
				}
			}
		}.execute();
	}
	
	/**
	 * Posts a check of a scanned code for an event, with the amount as cost. String concatenation
	 * turns a null donateNumStr or qrcode into the text "null" instead of leaving the parameter
	 * out.
	 */
	public void checkApply(final Long activityId, final String qrcode, final String donateNumStr, final Activity activity, final LoadCallback loadCallback){
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_activity_check;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<>();
				pairs.add(new BasicNameValuePair("activityId", ""+String.valueOf(activityId)));
				pairs.add(new BasicNameValuePair("cost",""+donateNumStr));
				pairs.add(new BasicNameValuePair("charityCode",""+qrcode));
				return pairs;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result != HttpStatus.SC_OK) {
					ToastUtil.showToast(context,
							errorResponse != null ? errorResponse.getMessage() : "网络异常，操作失败");
					loadCallback.execute(CallbackResult.ERROR);
				}else{
					QRData info = GsonUtils.fromJson(entityStr,QRData.class);
					// The callback receives three values in this order: the record id, its status
					// and the data string.
					loadCallback.execute(CallbackResult.SUCCESS,info.getId(),info.getStatus(),info.getData());
				}
			}
		}.execute();
	}

	/**
	 * 给报名用户发送消息
	 * @param activity
	 * @param message
	 * @param activityId
	 */
	public void sendMessageToApply(final Activity activity,final String message,final long activityId){
		// Sends a text notice to an event's applicants. There is no callback; the outcome is only
		// shown as a toast.
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<>();
				pairs.add(new BasicNameValuePair("message", message));
				pairs.add(new BasicNameValuePair("activityId", String.valueOf(activityId)));
				return pairs;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_activity_send_msg;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result != HttpStatus.SC_OK) {
					ToastUtil.showToast(context,
							errorResponse != null ? errorResponse.getMessage() : "网络异常，操作失败");
				}else {
					ToastUtil.showToast(context,"通知发送成功！");
				}
			}
		}.execute();
	}


	/**
	 * Gson target for the apply and check responses, filled by field name; the enclosing service
	 * reads id, status and data from it.
	 */
	private class QRData{
		Long id;
		String data;
		Double num;
		String status;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public Double getNum() {
			return num;
		}

		public void setNum(Double num) {
			this.num = num;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}
	}
}
