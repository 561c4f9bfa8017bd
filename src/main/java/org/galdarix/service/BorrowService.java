/*
 * Wraps the borrow-and-share REST calls behind one shared service object. Each public method
 * builds an anonymous AbstractHttpAsyncTask, or the MIME post variant, that supplies the HTTP
 * verb, the parameters and a string resource naming the endpoint, then runs it with execute().
 * onPostExecute shows a toast or dialog and reports to the caller's LoadCallback with
 * CallbackResult.SUCCESS or ERROR, passing parsed beans where the endpoint returns data. JSON
 * bodies become ShareResource or BorrowDetail beans through GsonUtils, one object at a time for
 * arrays. Several methods reach the same endpoint resource and differ only by verb.
 */
package org.galdarix.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.galdarix.R;
import org.galdarix.bean.BorrowDetail;
import org.galdarix.bean.ShareResource;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.AbstractMIMEHttpPostAsyncTask;
import org.galdarix.common.util.DialogFactory;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ToastUtil;

/**
 * 借物服务
 */
public class BorrowService {

    public static final String TAG = "BorrowService";
    /**
     * Created when the class loads, so getInstance normally returns this object without
     * constructing another.
     */
    private static BorrowService instance = new BorrowService();

    private BorrowService() {

    }

    /**
     * Hands out the shared instance. The null check builds a new one only if the field is empty,
     * and no locking is involved.
     */
    public static BorrowService getInstance() {
        if (instance == null) {
            instance = new BorrowService();
        }
        return instance;
    }

    @SuppressLint("SimpleDateFormat")
	private List<ShareResource> buildShareResource(JSONArray data) throws Exception {
        List<ShareResource> result = new ArrayList<ShareResource>();
        for(int i = 0; i < data.length(); i++){
            JSONObject o = data.getJSONObject(i);
            ShareResource r = GsonUtils.fromJson(o.toString(), ShareResource.class);
            result.add(r);
        }
        return result;
    }
    
    @SuppressLint("SimpleDateFormat")
	private List<BorrowDetail> buildBorrowDetail(JSONArray data) throws Exception {
        List<BorrowDetail> result = new ArrayList<BorrowDetail>();
        for(int i = 0; i < data.length(); i++){
            JSONObject o = data.getJSONObject(i);
            BorrowDetail r = GsonUtils.fromJson(o.toString(), BorrowDetail.class);
            result.add(r);
        }
        return result;
    }
    
    /**
     * Fetches one shared resource by id with a GET, sending the current coordinate when one is
     * available, and hands the parsed BorrowDetail to the callback.
     */
    public void getBorrowDetail(Activity act, final Long resourceId, final LoadCallback callback){
    	new AbstractHttpAsyncTask(act){

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The coordinate is read as a two-element array with longitude first. When
                // getCoordinate returns null, both lng and lat are left out instead of being sent
                // empty.
                String[] coordinate = getSp().getCoordinate();
                if (coordinate != null) {
                    params.add(new BasicNameValuePair("lng", coordinate[0]));
                    params.add(new BasicNameValuePair("lat", coordinate[1]));
                }
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_borrow_detail;
			}
			
			@Override
			protected String getUrl() {
				// The URL template carries the placeholder "1$", which is replaced by the id. A
				// null resourceId becomes the text "null" through String.valueOf.
				return super.getUrl().replace("1$", String.valueOf(resourceId));
			}

			@Override
			protected List<NameValuePair> getDefinedHttpRequestHeader() {
				return null;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// Any status other than 200, timeouts included, takes this branch and shows
				// errorResponse's message before reporting ERROR.
				if(result != HttpStatus.SC_OK){
					ToastUtil.showToast(context, errorResponse.getMessage());
					if(callback != null)callback.execute(CallbackResult.ERROR);
				}else{
					String str = entityStr;
					BorrowDetail model = null;
					// If the body cannot be parsed, the exception is only logged. The callback
					// still receives SUCCESS, but with a null model, so callers must handle null.
					try{
						model =  GsonUtils.fromJson(str, BorrowDetail.class);
					}catch(Exception e){
						Log.e(TAG,"获取数据失败",e);
					}
					if(callback != null)callback.execute(CallbackResult.SUCCESS, model);
				}
			}
    		
    	}.execute();
    }

    /**
     * Lists shared resources for the given page, near the current coordinate when one is known.
     * The body must be a bare JSON array.
     */
    public void query(Activity act, final int page, final LoadCallback callback) {
        new AbstractHttpAsyncTask(act) {

            @Override
            protected String getRequestMethod() {
                return "get";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String[] coordinate = getSp().getCoordinate();
                if (coordinate != null) {
                    params.add(new BasicNameValuePair("lng", coordinate[0]));
                    params.add(new BasicNameValuePair("lat", coordinate[1]));
                }
                // page is always sent, after the optional lng and lat.
                params.add(new BasicNameValuePair("page", String.valueOf(page)));
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_borrow_query;
            }

            @Override
            protected List<NameValuePair> getDefinedHttpRequestHeader() {
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result != HttpStatus.SC_OK) {
                    ToastUtil.showToast(context, errorResponse.getMessage());
                    if (callback != null) callback.execute(CallbackResult.ERROR);
                } else {
                    String str = entityStr;
                    List<ShareResource> detail = null;
                    // A parse failure leaves detail null, and the callback is still told SUCCESS.
                    try {
                        detail = buildShareResource(new JSONArray(str));
                    } catch (Exception e) {
                        Log.e(TAG, "获取数据失败", e);
                    }
                    if (callback != null) callback.execute(CallbackResult.SUCCESS, detail);
                }
            }
        }.execute();
    }

    /**
     * Lists the user's own lent resources. No parameters are sent, and the response is an object
     * whose "data" field holds the array.
     */
    public void queryMyLend(Activity act, long lastTime, final LoadCallback callback) {
        new AbstractHttpAsyncTask(act) {

            @Override
            protected String getRequestMethod() {
                return "get";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_borrow_query_myLend;
            }

            @Override
            protected List<NameValuePair> getDefinedHttpRequestHeader() {
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result != HttpStatus.SC_OK) {
                    ToastUtil.showToast(context, errorResponse.getMessage());
                    if (callback != null) callback.execute(CallbackResult.ERROR);
                } else {
                    String str = entityStr;
                    List<ShareResource> detail = null;
                    try {
                        JSONObject obj = new JSONObject(str);
                        // The value under "data" is read as a string and parsed again into a
                        // JSONArray. A missing "data" key throws and leaves detail null.
                        detail = buildShareResource(new JSONArray(obj.getString("data")));
                    } catch (Exception e) {
                        Log.e(TAG, "获取数据失败", e);
                    }
                    if (callback != null) callback.execute(CallbackResult.SUCCESS, detail);
                }
            }
        }.execute();
    }

    /**
     * Uploads a new shared resource as a multipart POST built from the model's fields plus one
     * entry per image, with a progress dialog shown while the request runs.
     */
    public void addShareResource(final Activity activity, final ShareResource model, final List<Uri> images, final LoadCallback callback) {
        new AbstractMIMEHttpPostAsyncTask(activity) {
            private ProgressDialog pd;

            // The dialog is created here, before the request starts, so pd is already set when
            // onPostExecute dismisses it.
            protected void onPreExecute() {
                super.onPreExecute();
                pd = new ProgressDialog(activity);
                pd.setTitle("请稍等");
                pd.setMessage("loading...");
                pd.show();
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("category", model.getCategory()));
                params.add(new BasicNameValuePair("name", model.getName()));
                params.add(new BasicNameValuePair("description", model.getDescription()));
                params.add(new BasicNameValuePair("poiName", model.getPoiName()));
                // The lat and lng sent here come from the model itself, not from the stored
                // coordinate.
                params.add(new BasicNameValuePair("lat", String.valueOf(model.getLat())));
                params.add(new BasicNameValuePair("lng", String.valueOf(model.getLng())));
                // The model's credits go out under the parameter name point, and needCertified is
                // sent as "true" or "false".
                params.add(new BasicNameValuePair("point", String.valueOf(model.getCredits())));
                params.add(new BasicNameValuePair("address", model.getAddress()));
                params.add(new BasicNameValuePair("needCertified", String.valueOf(model.isNeedCertified())));
                // Each image adds another files.upload pair holding the Uri's local path, so two
                // images give two pairs with the same name. An empty list adds none, and images
                // must not be null.
                for (Uri uri : images) {
                    params.add(new BasicNameValuePair("files.upload", uri.getPath()));
                }
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_borrow_add;
            }

            @Override
            protected List<NameValuePair> getDefinedHttpRequestHeader() {
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Dismissed before the switch, so the dialog closes whatever the outcome.
                pd.dismiss();
                switch (result) {
                    case HttpStatus.SC_OK:
                        Toast.makeText(activity, "分享成功", Toast.LENGTH_LONG).show();
                        // callback is called without a null check here, so this method needs a
                        // non-null callback for the success and timeout cases.
                        callback.execute(CallbackResult.SUCCESS, getPostResponse());
                        break;
                    case RESULT_TIME_OUT:
                        Toast.makeText(activity, "连接超时", Toast.LENGTH_LONG).show();
                        callback.execute(CallbackResult.ERROR);
                        break;
                    // For any other status only a dialog with the server message is shown. The
                    // callback is not invoked, so the caller receives no result.
                    default:
                        DialogFactory.ToastDialog(context, "分享物品", errorResponse.getMessage(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                }
            }
        }.execute();
    }

	public void getComments(Activity activity, Long resourceId,
			LoadCallback callback) {
		AbstractHttpAsyncTask task = new AbstractHttpAsyncTask(activity) {

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				return null;
			}

			@Override
			protected int getUrlResource() {
				return 0;
			}
			
		};
		task.execute();
	}

	/**
	 * Submits a borrow request for the resource, with the user's reason, as a POST to the apply
	 * endpoint.
	 */
	public void applyBorrow(final Activity mContext, final Long resourceId, final String reason,
			final LoadCallback callback) {
		AbstractHttpAsyncTask task = new AbstractHttpAsyncTask(mContext) {

			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// resourceId + "" turns a null id into the text "null" rather than throwing.
				params.add(new BasicNameValuePair("shareResourceId", resourceId + ""));
				params.add(new BasicNameValuePair("reason", reason));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_borrow_apply;
			}
			
			@Override
			protected void onPostExecute(final Integer result) {
				// Only 200 and the task's RESULT_TIME_OUT code reach the callback, which must be
				// non-null. Every other status just toasts errorResponse's message.
				switch (result) {
				case HttpStatus.SC_OK:
					Toast.makeText(activity, "申请成功，请等待物主与您确认", Toast.LENGTH_LONG).show();
					callback.execute(CallbackResult.SUCCESS);
					break;
				case RESULT_TIME_OUT:
					Toast.makeText(activity, "连接超时", Toast.LENGTH_LONG).show();
					callback.execute(CallbackResult.ERROR);
					break;
				default:
					Toast.makeText(activity, errorResponse.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		
		};
		task.execute();
	}

	/**
	 * Withdraws the caller's borrow request by sending a DELETE with the resource id to the cancel
	 * endpoint.
	 */
	public void cancelBorrow(Activity borrowDetailActivity, Long resourceId, final LoadCallback callback) {
		AbstractHttpAsyncTask task = new AbstractHttpAsyncTask(borrowDetailActivity) {

			@Override
			protected String getRequestMethod() {
				return "delete";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("shareResourceId", resourceId + ""));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_borrow_cancel_apply;
			}
			
			@Override
			protected void onPostExecute(final Integer result) {
				// Same outcome handling as applyBorrow: SUCCESS on 200, ERROR on timeout, and only
				// a toast otherwise.
				switch (result) {
				case HttpStatus.SC_OK:
					Toast.makeText(activity, "取消成功", Toast.LENGTH_LONG).show();
					callback.execute(CallbackResult.SUCCESS);
					break;
				case RESULT_TIME_OUT:
					Toast.makeText(activity, "连接超时", Toast.LENGTH_LONG).show();
					callback.execute(CallbackResult.ERROR);
					break;
				default:
					Toast.makeText(activity, errorResponse.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		
		};
		task.execute();
	}
	
	/**
	 * Sets the frozen flag of one resource with a PUT. isFrozen is sent as "true" or "false".
	 */
	public void frozenBorrow(Activity activity,final boolean isFrozen, final Long resourceId, final LoadCallback loadCallback) {
		AbstractHttpAsyncTask task = new AbstractHttpAsyncTask(activity) {

			@Override
			protected String getRequestMethod() {
				return "put";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("frozen", isFrozen + ""));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_borrow_shareResource_url;
			}
			
			@Override
			protected String getUrl() {
				String url = super.getUrl();
				// The resource id fills the "1$" placeholder in the path, so the id travels only
				// in the URL while the parameters carry just the flag.
				return url.replace("1$", resourceId + "");
			}
			
			@Override
			protected void onPostExecute(final Integer result) {
				switch (result) {
				case HttpStatus.SC_OK:
					Toast.makeText(activity, "操作成功", Toast.LENGTH_LONG).show();
					loadCallback.execute(CallbackResult.SUCCESS);
					break;
				case RESULT_TIME_OUT:
					Toast.makeText(activity, "连接超时", Toast.LENGTH_LONG).show();
					loadCallback.execute(CallbackResult.ERROR);
					break;
				default:
					Toast.makeText(activity, errorResponse.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		
		};
		task.execute();
	}

	/**
	 * Fetches the applicants for a resource page by page with a GET to the same endpoint resource
	 * that applyBorrow posts to. The verb is what separates the two calls.
	 */
	public void getBorrowUsers(Activity activity, Long resourceId, Integer page,
			final LoadCallback loadCallback) {
		AbstractHttpAsyncTask task = new AbstractHttpAsyncTask(activity) {

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("shareResourceId", resourceId + ""));
				// A null page is sent as the text "null", just as a null resourceId is.
				params.add(new BasicNameValuePair("page", page + ""));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_borrow_apply;
			}

			@Override
			protected void onPostExecute(final Integer result) {
				switch (result) {
				case HttpStatus.SC_OK:
					// The body is parsed straight into one BorrowDetail. No try block surrounds
					// this call, so any exception GsonUtils throws propagates out of
					// onPostExecute.
					BorrowDetail detail = GsonUtils.fromJson(entityStr, BorrowDetail.class);
					loadCallback.execute(CallbackResult.SUCCESS, detail);
					break;
				case RESULT_TIME_OUT:
					Toast.makeText(activity, "连接超时", Toast.LENGTH_LONG).show();
					loadCallback.execute(CallbackResult.ERROR);
					break;
				default:
					Toast.makeText(activity, errorResponse.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		
		};
		task.execute();
	}

	/**
	 * Picks which applicant gets the resource by posting the resource id and the chosen
	 * borrowUserId to the lend endpoint.
	 */
	public void acceptRorrow(Activity activity, Long resourceId,
			Long userId, final LoadCallback loadCallback) {
		AbstractHttpAsyncTask task = new AbstractHttpAsyncTask(activity) {

			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("shareResourceId", resourceId + ""));
				params.add(new BasicNameValuePair("borrowUserId", userId + ""));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_borrow_myLend;
			}
			
			@Override
			protected void onPostExecute(final Integer result) {
				// Only 200 and timeouts call loadCallback. Other statuses toast the server message
				// and report nothing.
				switch (result) {
				case HttpStatus.SC_OK:
					Toast.makeText(activity, "选择成功", Toast.LENGTH_LONG).show();
					loadCallback.execute(CallbackResult.SUCCESS);
					break;
				case RESULT_TIME_OUT:
					Toast.makeText(activity, "连接超时", Toast.LENGTH_LONG).show();
					loadCallback.execute(CallbackResult.ERROR);
					break;
				default:
					Toast.makeText(activity, errorResponse.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		
		};
		task.execute();
	}

	/**
	 * Lists the user's current borrows for a page. Unlike queryMyLend, the body is expected to be
	 * a bare JSON array of BorrowDetail objects.
	 */
	public void queryMyBorrow(Activity act, final int page, final LoadCallback callback) {
        new AbstractHttpAsyncTask(act) {

            @Override
            protected String getRequestMethod() {
                return "get";
            }

            @Override
            protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Only the page is sent here; no coordinate is added, unlike query.
				params.add(new BasicNameValuePair("page",page+""));
                return params;
            }

            @Override
            protected int getUrlResource() {
                return R.string.web_borrow_query_myBorrow;
            }

            @Override
            protected List<NameValuePair> getDefinedHttpRequestHeader() {
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result != HttpStatus.SC_OK) {
                    ToastUtil.showToast(context, errorResponse.getMessage());
                    if (callback != null) callback.execute(CallbackResult.ERROR);
                } else {
                    String str = entityStr;
                    List<BorrowDetail> detail = null;
                    try {
                        // A parse failure still reports SUCCESS, with detail left null.
                        detail = buildBorrowDetail(new JSONArray(str));
                    } catch (Exception e) {
                        Log.e(TAG, "获取数据失败", e);
                    }
                    if (callback != null) callback.execute(CallbackResult.SUCCESS, detail);
                }
            }
        }.execute();
    }

	/**
	 * Confirms receipt of a borrowed resource with a POST to the same endpoint resource that
	 * queryMyBorrow reads with GET.
	 */
	public void confirmBorrow(Activity activity, Long resourceId,
			final LoadCallback loadCallback) {
		new AbstractHttpAsyncTask(activity) {

			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("shareResourceId", resourceId + ""));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_borrow_query_myBorrow;
			}
			
			@Override
			protected void onPostExecute(final Integer result) {
				// A 200 reports SUCCESS with no payload, and a timeout reports ERROR. Other
				// statuses only toast.
				switch (result) {
				case HttpStatus.SC_OK:
					Toast.makeText(activity, "确认接收成功", Toast.LENGTH_LONG).show();
					loadCallback.execute(CallbackResult.SUCCESS);
					break;
				case RESULT_TIME_OUT:
					Toast.makeText(activity, "连接超时", Toast.LENGTH_LONG).show();
					loadCallback.execute(CallbackResult.ERROR);
					break;
				default:
					Toast.makeText(activity, errorResponse.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		
		}.execute();
	}

	/**
	 * Confirms the item came back by sending a DELETE with the resource id to the lend URL
	 * resource that reselect reaches with PUT.
	 */
	public void confirmReturn(Activity activity, Long resourceId,
			final LoadCallback loadCallback) {
		new AbstractHttpAsyncTask(activity) {

			@Override
			protected String getRequestMethod() {
				return "delete";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("shareResourceId", resourceId + ""));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_borrow_query_myLend_url;
			}
			
			@Override
			protected void onPostExecute(final Integer result) {
				// Same three-way outcome handling as confirmBorrow, including the same success
				// toast text.
				switch (result) {
				case HttpStatus.SC_OK:
					Toast.makeText(activity, "确认接收成功", Toast.LENGTH_LONG).show();
					loadCallback.execute(CallbackResult.SUCCESS);
					break;
				case RESULT_TIME_OUT:
					Toast.makeText(activity, "连接超时", Toast.LENGTH_LONG).show();
					loadCallback.execute(CallbackResult.ERROR);
					break;
				default:
					Toast.makeText(activity, errorResponse.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		
		}.execute();
	}

	/**
	 * Drops the currently chosen borrower so the owner can choose again, via a PUT with the
	 * resource id to the same resource that confirmReturn sends DELETE to.
	 */
	public void reselect(Activity activity, Long resourceId,
			final LoadCallback loadCallback) {
		new AbstractHttpAsyncTask(activity) {

			@Override
			protected String getRequestMethod() {
				return "put";
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("shareResourceId", resourceId + ""));
				return params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_borrow_query_myLend_url;
			}
			
			@Override
			protected void onPostExecute(final Integer result) {
				// Outcome handling matches the other write calls: only 200 and timeouts reach
				// loadCallback.
				switch (result) {
				case HttpStatus.SC_OK:
					Toast.makeText(activity, "取消成功,你可以重新选择借给谁了", Toast.LENGTH_LONG).show();
					loadCallback.execute(CallbackResult.SUCCESS);
					break;
				case RESULT_TIME_OUT:
					Toast.makeText(activity, "连接超时", Toast.LENGTH_LONG).show();
					loadCallback.execute(CallbackResult.ERROR);
					break;
				default:
					Toast.makeText(activity, errorResponse.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		
		}.execute();
	}

}
