/*
 * Creates orders on the server and fetches what is needed to pay for and show them. The two create
 * methods post their fields, read the new order id from the first Location header of the response,
 * and open ShowOrdersActivity with that id and the matching OrderType name. getOrdersPayParams
 * fetches the gateway's submit parameters behind a progress dialog and hands them to the callback
 * as one joined string, while showOrders loads an order's details for that screen. Each method
 * runs its own task and reacts in onPostExecute after the base class's version.
 */
package org.galdarix.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.galdarix.R;
import org.galdarix.activitys.ShowOrdersActivity;
import org.galdarix.bean.Orders;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;

public class OrdersService {

	/**
	 * Built when the class loads, so getInstance returns this object from the first call on.
	 */
	private static OrdersService instance = new OrdersService();

	private OrdersService() {
	}

	public static OrdersService getInstance() {
		if (instance == null) {
			instance = new OrdersService();
		}
		return instance;
	}

	/**
	 * Posts userName and remark as form parameters; a failure only shows the server's error
	 * message as a toast.
	 */
	public void createCertifiedOrder(final String userName,final String remark, final Activity activity){
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userName",userName));
				params.add(new BasicNameValuePair("remark",remark));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_orders_certified;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				if (result != RESULT_SUCCESS) {
					ToastUtil.showToast(context,
							this.errorResponse.getMessage());
				} else {
					Header header = response.getHeaders("Location")[0];
					// The header value is parsed by Gson as a JSON number, e.g. 123 gives order id
					// 123.
					long orderId = GsonUtils.fromJson(header.getValue(),
							Long.class);
					Intent intent = new Intent();
					intent.putExtra("orderId", orderId);
					// The enum name, here CERTIFIED_ORDER, is passed as a string extra rather than
					// the enum itself.
					intent.putExtra("orderType", OrderType.CERTIFIED_ORDER.name());
					intent.setClass(activity, ShowOrdersActivity.class);
					activity.startActivity(intent);
				}

			}

		}.execute();
	}
	
	/**
	 * Same flow as createCertifiedOrder, with only activityId sent and APPLY_ORDER as the order
	 * type.
	 */
	public void createApplyOrder(final long activityId, final Activity activity) {
		new AbstractHttpAsyncTask(activity) {
			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("activityId", "" + activityId));
				
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_orders_apply;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				if (result != RESULT_SUCCESS) {
					ToastUtil.showToast(context,
							this.errorResponse.getMessage());
				} else {
					Header header = response.getHeaders("Location")[0];
					long orderId = GsonUtils.fromJson(header.getValue(),
							Long.class);
					Intent intent = new Intent();
					intent.putExtra("orderId", orderId);
					intent.putExtra("orderType", OrderType.APPLY_ORDER.name());
					intent.setClass(activity, ShowOrdersActivity.class);
					activity.startActivity(intent);
				}

			}

		}.execute();
	}
	
	
	/**
	 * 从服务段获取支付的参数
	 * @param orderId 订单id
	 * @param gatewayCode 付款方式
	 * @param orderType 订单类型
	 * @param activity
	 * @param loadCallback 回调函数
	 */
	public void getOrdersPayParams(final long orderId, 
			final String gatewayCode, 
			final String orderType,
			final Activity activity,
			final LoadCallback loadCallback) {
		new AbstractHttpAsyncTask(activity) {
			ProgressDialog pd;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog opens before the request runs; each branch of onPostExecute dismisses
				// it.
				pd = new ProgressDialog(activity);
				pd.setTitle("请稍等");
				pd.setMessage("正在请求支付参数...");
				pd.show();
			}
			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("orderId", orderId + ""));
				params.add(new BasicNameValuePair("gatewayCode", gatewayCode));
				params.add(new BasicNameValuePair("orderType", orderType));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_orders_pay;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result != RESULT_SUCCESS) {
					pd.dismiss();
					ToastUtil.showToast(context,this.errorResponse.getMessage());
				} else {
					Map<String, Object> payParams = new HashMap<String, Object>();
					// A malformed response closes the dialog with a message, and the callback
					// is not run.
					try {
						JSONTokener jsonParser = new JSONTokener(entityStr);

						JSONObject jo = (JSONObject) jsonParser.nextValue();
						// Only the submitParams object is kept; Gson turns it into a Map from
						// field name to value.
						JSONObject params = jo.getJSONObject("submitParams");
						payParams = GsonUtils.fromJson(params.toString(),
								Map.class);
					} catch (Exception e) {
						pd.dismiss();
						ToastUtil.showToast(context, "支付参数获取失败");
						return;
					}

					// StringUtil.join combines the map with & as separator, and the resulting
					// string is what the callback receives.
					String orderInfo = StringUtil.join(payParams, "&");
					if (loadCallback != null) {
						loadCallback.execute(CallbackResult.SUCCESS, orderInfo);
					}
					// The dialog stays up until the callback has returned.
					pd.dismiss();
				}
			}
		}.execute();
	}
	
	public void showOrders(final Activity context,final Long orderId,final String orderType,final LoadCallback loadCb){
		new AbstractHttpAsyncTask(context){

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Only orderType is sent as a parameter; the order id goes into the path.
				params.add(new BasicNameValuePair("orderType", orderType));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_orders_pay_detail;
			}
			
			@Override
			protected String getUrl() {
				// Every 1$ in the resolved URL becomes the order id.
				return super.getUrl().replace("1$", ""+String.valueOf(orderId));
			}
			
			@Override
			protected List<NameValuePair> getDefinedHttpRequestHeader() {
				// Returns null in place of the base class's defined request headers.
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				
				// The body is mapped to Orders with Gson and handed to loadCb with SUCCESS; loadCb
				// is called unguarded, so it must not be null.
				Orders order = GsonUtils.fromJson(entityStr, Orders.class);
				loadCb.execute(CallbackResult.SUCCESS, order);
			}
			
		}.execute();
	}
}
