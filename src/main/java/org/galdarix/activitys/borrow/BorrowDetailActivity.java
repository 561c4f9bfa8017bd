/*
 * Shows one shared resource's detail screen: a head row describing the resource with an action
 * button, followed by a paged list of replies. initView reads the resource id from the intent and
 * wires the list, the adapter and the pull-to-load manager, then posts a reload. The adapter's
 * reloadDataFromServer fetches both the detail model and the newest replies, and
 * getMoreDataFromServer pages further back using the last reply's time. initCtrlBtn picks the head
 * button's ShareResourceOperation tag from the model status and the current user's role.
 * operateOnClickListener dispatches on that tag, mostly to a confirm dialog and a BorrowService
 * call whose success callback sets the next label and tag directly.
 */
package org.galdarix.activitys.borrow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.message.ChatActivity;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.bean.BorrowDetail;
import org.galdarix.bean.ReplyMessage;
import org.galdarix.bean.ShareResource;
import org.galdarix.common.Constants.ShareResourceOperation;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.DialogFactory;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.BorrowService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.ReplyServiceImpl;
import org.galdarix.view.DefaultReplyItemViewHolder;
import org.galdarix.view.MenuWindow;
import org.galdarix.view.ReplyWindow.ReplyType;
import org.galdarix.view.UserViewHolder;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class BorrowDetailActivity extends BaseActivity {
	/**
	 * Read from the "borrow.resource.id" extra; -1 is the default when the extra is absent, and
	 * initView finishes the screen in that case.
	 */
	private Long resourceId;
	private BorrowService borrowService;
	/**
	 * Stays null until the first successful getBorrowDetail, and getCount returns 0 while it is
	 * null, so nothing is drawn before the detail arrives.
	 */
	private BorrowDetail model;
	/**
	 * Filled with the resource's borrow count by WidgetUtil.setTextByTemplate in fillHead.
	 */
	private String borrowHistoryTemplate;
	/*
	 * head
	 */
	private View headView;

	/**
	 * Its tag holds the ShareResourceOperation that a click performs. A null tag means there is no
	 * action, and the button is then greyed and not clickable.
	 */
	private Button headCtrlBtn;

	/*
	 * list
	 */
	private ListView listView;
	/**
	 * Floating copy of the comment count, shown once the head row has scrolled far enough out of
	 * view.
	 */
	private View floatCommentNumberContainer;
	private TextView floatCommentNumber;
	/**
	 * Null until the first updateContent, which replaces a null result with an empty list. Reply i
	 * is drawn at list position i + 1.
	 */
	private List<ReplyMessage> comments;
	private BorrowDetailAdapter listAdapter;
	private ListViewPullToAutoLoadManager autoLoadmanager;

	/**
	 * menu
	 */
	private MenuWindow menuWindow;
	/**
	 * Matches on R.string.borrow_user_manage, the same value initMenu passes to addMenuItem for
	 * the item's id.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.string.borrow_user_manage:// 用户管理
				Intent it = new Intent(BorrowDetailActivity.this,
						BorrowUserManageActivity.class);
				// Uses the same extra key this screen reads, so the manage screen gets the same
				// resource.
				it.putExtra("borrow.resource.id", resourceId);
				startActivity(it);
				break;

			default:
				break;
			}
		}

	};

	private OnClickListener viewUserListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the share user's id, set on the icon and the user container by fillHead.
			viewUser((Long) v.getTag());
		}

	};

	@Override
	public void initView() {
		borrowService = BorrowService.getInstance();
		resourceId = getIntent().getLongExtra(
				"borrow.resource.id", -1);
		if (resourceId == -1) {
			finish();
		} else {
			// The menu button listener is set here for every viewer; fillHead sets it again and
			// also makes the button visible for the owner.
			findViewById(R.id.cancel_btn).setOnClickListener(this);
			findViewById(R.id.menu_btn).setOnClickListener(this);

			floatCommentNumberContainer = findViewById(R.id.detailFloatCommentNumberContainer);
			floatCommentNumber = (TextView) floatCommentNumberContainer
					.findViewById(R.id.detailFloatCommentNumber);

			borrowHistoryTemplate = getString(R.string.borrow_his_template);
			listView = (ListView) findViewById(R.id.detailListView);
			// A fully transparent selector, so tapping a row draws no highlight.
			listView.setSelector(new ColorDrawable(0));
			listAdapter = new BorrowDetailAdapter();
			listView.setAdapter(listAdapter);

			initMenu();
			initHead();
			listView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// With this adapter, a count of 2 or more occurs only when at least one
					// comment is loaded. For example, 3 comments give 5 rows: head, 3 replies and
					// the loading row.
					if (totalItemCount >= 2) {
						if (firstVisibleItem != 0) {
							floatCommentNumberContainer.setVisibility(View.VISIBLE);
						} else if (view.getChildAt(0).getBottom() < floatCommentNumberContainer.getHeight()) {
							floatCommentNumberContainer.setVisibility(View.VISIBLE);
						} else {
							floatCommentNumberContainer.setVisibility(View.INVISIBLE);
						}

						// More is loaded only after the list has left its top, so a short first
						// page does not chain loads. When the last row is visible and no load is
						// running, the next page is requested; otherwise the bottom view is reset.
						if (listAdapter != null
								&& view.getChildCount() > 2
								&& (view.getFirstVisiblePosition() > 0 || view
										.getChildAt(0).getTop() < 0)) {
							if (firstVisibleItem + visibleItemCount == totalItemCount) {// last
								if (!listAdapter.isLoadingMore()) {
									autoLoadmanager.processLoadMore();
								}
							} else {
								listAdapter.setBottomLoadingViewToNormalStatus();
							}
						}
					}
				}
			});

			// Receives the list's container layout rather than the list itself.
			autoLoadmanager = new ListViewPullToAutoLoadManager(LoadType.BOTH,
					BorrowDetailActivity.this, (LinearLayout) findViewById(R.id.detailListViewContainer));
			//延期100ms后开始加载
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Starts the first load without a pull gesture; posting it lets initView
					// finish before loading begins.
					autoLoadmanager.fireReload4NotPull();
				}
			}, 100);
		}
	}
	
	/**
	 * Loads asynchronously and replaces the model only on success. A failure keeps the previous
	 * model. On success the list is refreshed, which redraws the head.
	 */
	private void initModel(){
		// The first success makes getCount non-zero, so notifyDataSetChanged is what makes the
		// head appear at all.
		borrowService.getBorrowDetail(BorrowDetailActivity.this, resourceId,
				new LoadCallback() {
					@Override
					public void execute(CallbackResult result, Object... obj) {
						if (result == CallbackResult.SUCCESS) {
							model = (BorrowDetail) obj[0];
							listAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	/**
	 * Each call builds a new MenuWindow and replaces the previous one; fillHead calls it again for
	 * the owner.
	 */
	private void initMenu() {
		menuWindow = new MenuWindow(BorrowDetailActivity.this);
		menuWindow.addMenuItem("", R.string.borrow_user_manage,
				getString(R.string.borrow_user_manage), menuClickListener);
	}

	/**
	 * Writes the same count to both the floating bar and the head. It needs initHead to have run,
	 * because it reads headView's tag.
	 */
	private void setCommentsCount(int commentsCount) {
		WidgetUtil.setLightNumber(floatCommentNumber, commentsCount, true);
		HeadViewHolder vh = (HeadViewHolder) headView.getTag();
		WidgetUtil.setLightNumber(vh.commentNumber, commentsCount, true);
	}

	private void fillReplyMessage(View view, ReplyMessage message) {
		DefaultReplyItemViewHolder vh = (DefaultReplyItemViewHolder) view
				.getTag();
		vh.fill(this, message);
	}

	/*
	 * Start Head
	 */
	private void initHead() {
		// Inflated once with no parent. getView returns this same instance for row 0 every time.
		headView = getLayoutInflater().inflate(
				R.layout.list_item_borrow_detail_head, null);
		headView.setTag(new HeadViewHolder(headView));
		headCtrlBtn = (Button) headView.findViewById(R.id.ctrlBtn);
	}

	/**
	 * Needs a non-null model; getView calls it on every draw of row 0, which also reruns
	 * initCtrlBtn.
	 */
	private void fillHead() {
		ShareResource res=model.getResource();
		if (getSp().isCurrentUser(res.getShareUserId())) {
			View menuBtn = findViewById(R.id.menu_btn);
			menuBtn.setOnClickListener(this);
			menuBtn.setVisibility(View.VISIBLE);
			initMenu();
		}
		HeadViewHolder vh = (HeadViewHolder) headView.getTag();
		YGMApplication.displayIcon(
				ImageUtil.getImageUrl(res.getShareUserIcon(),
						"_42x42", this), vh.icon);
		WidgetUtil.setSimpleUserInfo(vh, res.getShareUserName(),
				res.getShareUserSex(), res.getShareUserFlag());

		// Puts the resource name between # marks in a coloured font tag, followed by the
		// description, and renders the result through Html.fromHtml.
		vh.description.setText(Html.fromHtml("<font color='#bc771e'>#"
				+ res.getName() + "#</font> " + res.getDescription()));

		vh.category.setText(res.getCategory());
		vh.credits.setText(String.valueOf(res.getCredits()));
		WidgetUtil.setDistance(vh.distance, res.getDistance());
		WidgetUtil.setTextByTemplate(borrowHistoryTemplate, vh.count,
				res.getCount());
		WidgetUtil.setTimeBefore(vh.publishAt, res.getPublishAt());
		
		// These tags are the ids viewUserListener passes to viewUser.
		vh.icon.setTag(res.getShareUserId());
		vh.userContainer.setTag(res.getShareUserId());

		// Fills as many slots as there are both images and child views. For example, 2 images and
		// 4 slots show slots 0 and 1 and hide slots 2 and 3; images beyond the slot count are not
		// shown.
		if (res.getImages() != null && res.getImages().length > 0) {
			vh.images.setVisibility(View.VISIBLE);
			int i = 0;
			for (; i < res.getImages().length && i < vh.images.getChildCount(); i++) {
				ImageView iv = (ImageView) vh.images.getChildAt(i);
				iv.setOnClickListener(showBigImageListener);
				// The slot index becomes the starting position in showBigImage.
				iv.setTag(i);
				iv.setVisibility(View.VISIBLE);
				String imageUrl = ImageUtil.getImageUrl(res.getImages()[i],
						"_80x80", this);
				YGMApplication.displayNormalImage(imageUrl, iv);
			}
			for (; i < vh.images.getChildCount(); i++) {
				ImageView iv = (ImageView) vh.images.getChildAt(i);
				iv.setVisibility(View.GONE);
			}
		} else {
			vh.images.setVisibility(View.GONE);
		}
		initCtrlBtn();
	}
	
	//撤销借出
	private void reselect(){
		headCtrlBtn.setText(headCtrlBtn.getText());
		DialogFactory.ToastDialog(BorrowDetailActivity.this, "撤销借出",
				"是否真的要撤销借出?", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						borrowService
								.reselect(BorrowDetailActivity.this,resourceId,
										new LoadCallback() {
											@Override
											public void execute(
													CallbackResult result,
													Object... obj) {
												if (CallbackResult.SUCCESS == result) {
													headCtrlBtn
															.setText(R.string.borrow_op_frozen);
													headCtrlBtn
															.setTag(ShareResourceOperation.FROZEN);
												} else {
													// initModel's success calls notifyDataSetChanged,
													// which redraws the head and resets the button
													// through initCtrlBtn.
													initModel();
												}
											}
										});
					}
				});
	}

	// 确认收到归还物
	private void confirmReturn() {
		headCtrlBtn.setText(headCtrlBtn.getText());
		DialogFactory.ToastDialog(BorrowDetailActivity.this, "确认收到了归还物?",
				"注意!请在确定收到归还物后再确认!",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						borrowService
								.confirmReturn(BorrowDetailActivity.this,resourceId,
										new LoadCallback() {
											@Override
											public void execute(
													CallbackResult result, Object...obj) {
												if (CallbackResult.SUCCESS == result) {
													headCtrlBtn
															.setText(R.string.borrow_op_frozen);
													headCtrlBtn
															.setTag(ShareResourceOperation.FROZEN);
												} else {
													initModel();
												}
											}

										});
					}
				});
	}

	// 要求归还
	private void requestReturn() {
		// Makes no service call and just opens a chat with the resource owner's id, with
		// "chat.auth" set to true.
		Intent intent = new Intent(BorrowDetailActivity.this,
				ChatActivity.class);
		intent.putExtra("chat.targetId", model.getResource().getShareUserId());
		intent.putExtra("chat.auth", true);
		startActivity(intent);
	}

	// 确认收到物品
	private void confirmBorrow() {
		headCtrlBtn.setText(headCtrlBtn.getText());
		DialogFactory.ToastDialog(BorrowDetailActivity.this, "确认收到了物品?",
				"注意!请在确定收到物品后再确认!",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						borrowService
								.confirmBorrow(BorrowDetailActivity.this,resourceId,
										new LoadCallback() {
											@Override
											public void execute(
													CallbackResult result,
													Object... obj) {
												if (CallbackResult.SUCCESS == result) {
													headCtrlBtn
															.setText(R.string.borrow_op_requestReturn);
													headCtrlBtn
															.setTag(ShareResourceOperation.REQUEST_RETURN);
												} else {
													initModel();
												}
											}

										});
					}
				});
	}

	// 停止(恢复)借出
	// @isFrozen 是否停止借出
	private void frozen(final boolean isFrozen) {
		// isFrozen true stops lending and false restores it; on success the button flips to the
		// opposite action, FREE after a stop and FROZEN after a restore.
		String title, s;
		if (isFrozen) {
			title = "停止借出物品";
		} else {
			title = "恢复借出物品";
		}
		if (isFrozen) {
			s = "请确认是否停止借出?";
		} else {
			s = "请确实是否恢复至可借出状态?";
		}

		headCtrlBtn.setText(headCtrlBtn.getText());
		DialogFactory.ToastDialog(BorrowDetailActivity.this, title, s,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						borrowService.frozenBorrow(BorrowDetailActivity.this,isFrozen,
								resourceId, new LoadCallback() {
									@Override
									public void execute(CallbackResult result,
											Object... obj) {
										if (CallbackResult.SUCCESS == result) {
											if (isFrozen) {
												headCtrlBtn
														.setText(R.string.borrow_op_cancel_frozen);
												headCtrlBtn
														.setTag(ShareResourceOperation.FREE);
											} else {
												headCtrlBtn
														.setText(R.string.borrow_op_frozen);
												headCtrlBtn
														.setTag(ShareResourceOperation.FROZEN);
											}
										} else {
											initModel();
										}
									}
								});
					}
				});
	}

	// 取消申请
	private void cancelApply() {
		headCtrlBtn.setText(headCtrlBtn.getText());
		DialogFactory.ToastDialog(BorrowDetailActivity.this, "取消借出申请",
				"是否要真的取消?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						borrowService.cancelBorrow(BorrowDetailActivity.this,resourceId,
								new LoadCallback() {
									@Override
									public void execute(CallbackResult result,
											Object... obj) {
										if (CallbackResult.SUCCESS == result) {
											// Updating the applied flag matters because every
											// redraw of the head rebuilds the button from the
											// model in initCtrlBtn; without it, a redraw would
											// show the cancel action again.
											model.setApplied(false);
											headCtrlBtn
													.setText(R.string.borrow_op_borrow);
											headCtrlBtn
													.setTag(ShareResourceOperation.REQUSET_BORROW);
										} else {
											initModel();
										}
									}

								});
					}
				});
	}

	// 借出申请
	private void applyBorrow() {
		headCtrlBtn.setText(headCtrlBtn.getText());
		// The typed reason is sent as is, including when it is empty; cancelling the dialog sends
		// nothing.
		final EditText inputServer = new EditText(BorrowDetailActivity.this);
		AlertDialog.Builder builder = new AlertDialog.Builder(BorrowDetailActivity.this);
		builder.setTitle("请输入借用理由").setView(inputServer)
				.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String reason = inputServer.getText().toString();
						borrowService.applyBorrow(BorrowDetailActivity.this,resourceId, reason,
								new LoadCallback() {
									@Override
									public void execute(CallbackResult result,
											Object... obj) {
										// Failure has no branch here, so the button and the model
										// stay as they were.
										if (CallbackResult.SUCCESS == result) {
											model.setApplied(true);
											headCtrlBtn
													.setText(R.string.borrow_op_cancel);
											headCtrlBtn
													.setTag(ShareResourceOperation.CANCEL_BORROW);
										}
									}
								});
					}
				});
		builder.show();
	}

	/**
	 * 操作处理
	 */
	private View.OnClickListener operateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				ShareResourceOperation command = (ShareResourceOperation) v
						.getTag();
				switch (command) {
				case FROZEN:// 停止借出分享源
					frozen(true);
					break;
				case FREE:// 恢复借出分享源
					frozen(false);
					break;
				case REQUEST_RETURN:// 要求归还
					requestReturn();
					break;
				case CONFIRM_RETURN:// 确认收到归还物
					confirmReturn();
					break;
				case REQUSET_BORROW:// 申请借
					applyBorrow();
					break;
				case CONFIRM_BORROW:// 确认收到借出物
					confirmBorrow();
					break;
				case RESELECT:
					reselect();
					break;
				case CANCEL_BORROW:// 取消借出申请
					cancelApply();
					break;
				}
			}
		}

	};

	/**
	 * The tag is cleared first, so any status and role pair without an action leaves it null. For
	 * example, status OUT seen by someone who is neither owner nor borrower shows the "is out"
	 * text and leaves the button grey and not clickable.
	 */
	private void initCtrlBtn() {
		headCtrlBtn.setTag(null);
		headCtrlBtn.setClickable(true);
		headCtrlBtn.setOnClickListener(operateOnClickListener);
		switch (model.getStatus()) {
		case FREE:
			if (getSp().isCurrentUser(model.getResource().getShareUserId())) {
				headCtrlBtn.setText(R.string.borrow_op_frozen);
				headCtrlBtn.setTag(ShareResourceOperation.FROZEN);
			} else {
				if (!model.isApplied()) {
					headCtrlBtn.setText(R.string.borrow_op_borrow);
					headCtrlBtn.setTag(ShareResourceOperation.REQUSET_BORROW);
				} else {
					headCtrlBtn.setText(R.string.borrow_op_cancel);
					headCtrlBtn.setTag(ShareResourceOperation.CANCEL_BORROW);
				}
			}
			break;
		case OUT:
			if (getSp().isCurrentUser(model.getResource().getShareUserId())) {
				headCtrlBtn.setText(R.string.borrow_op_return);
				headCtrlBtn.setTag(ShareResourceOperation.CONFIRM_RETURN);
			} else if (getSp().isCurrentUser(model.getBorrowUserId())) {
				headCtrlBtn.setText(R.string.borrow_op_requestReturn);
				headCtrlBtn.setTag(ShareResourceOperation.REQUEST_RETURN);
			} else {
				headCtrlBtn.setText(R.string.borrow_op_is_out);
			}
			break;
		case FROZEN:
			if (getSp().isCurrentUser(model.getResource().getShareUserId())) {
				headCtrlBtn.setText(R.string.borrow_op_cancel_frozen);
				headCtrlBtn.setTag(ShareResourceOperation.FREE);
			} else {
				headCtrlBtn.setText(R.string.borrow_op_is_frozen);
			}
			break;
		case WAIT_CONFIRM:
			if (getSp().isCurrentUser(model.getResource().getShareUserId())) {
				headCtrlBtn.setText(R.string.borrow_op_reselect);
				headCtrlBtn.setTag(ShareResourceOperation.RESELECT);
			} else if (getSp().isCurrentUser(model.getBorrowUserId())) {
				headCtrlBtn.setText(R.string.borrow_op_confirm_in);
				headCtrlBtn.setTag(ShareResourceOperation.CONFIRM_BORROW);
			} else {
				headCtrlBtn.setText(R.string.borrow_op_is_out);
			}
			break;
		}
		
		// Background and clickability follow the tag alone, so the look always matches whether a
		// click will act.
		if(headCtrlBtn.getTag()==null){
			headCtrlBtn.setClickable(false);
			headCtrlBtn.setBackgroundResource(R.drawable.dark_grey_button);
		}else{
			headCtrlBtn.setClickable(true);
			headCtrlBtn.setBackgroundResource(R.drawable.orange_button);
		}
	}

	/*
	 * List
	 */
	private class BorrowDetailAdapter extends SupportPullToLoadAdapter {
		BorrowDetailAdapter() {
			super(BorrowDetailActivity.this);
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is the head, 2 is the loading row and 1 is a reply. With 3 comments the count
			// is 5: position 0 gives 0, position 4 gives 2, and positions 1 to 3 give 1. With no
			// comments the single row is the head.
			return position == 0 ? 0 : position == getCount() - 1&&CollectionUtil.isNotEmpty(comments) ? 2 : 1;
		}

		@Override
		public int getCount() {
			// Returns 0 without a model, 1 for the head alone when there are no comments, and
			// comments.size() + 2 otherwise.
			int i = 0;
			if (model != null) {
				if (!CollectionUtil.isEmpty(comments)) {
					i = comments.size() + 1;
				}
				i++;
			} 
			return i;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int viewType = getItemViewType(position);
			if (viewType == 0) {
				// A single headView instance is reused, so it is refilled each time it is drawn.
				fillHead();
				view = headView;
			}else if (viewType == 2) {
				view = super.getBottomLoadingView();
			} else {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.fragment_reply, null);
					convertView
							.setTag(new DefaultReplyItemViewHolder(convertView));
				}
				// Subtracts 1 because position 0 is the head.
				fillReplyMessage(convertView, comments.get(position - 1));
				view = convertView;
			}
			return view;
		}
		
		@Override
		public void updateContent(List<?> result,boolean isAppend) {
			if (!isAppend) {
				comments = (List<ReplyMessage>) result;
			} else {
				if (result != null)
					comments.addAll((List<ReplyMessage>) result);
			}
			if (comments == null)
				comments = new ArrayList<ReplyMessage>();
			setCommentsCount(comments.size());
		}

		@Override
		public void getMoreDataFromServer(final ListLoadCallback callback) {
			// The paging cursor is the time of the last loaded comment; with no comments it stays
			// null. On failure the callback gets the failed result and no list.
			int i = comments == null ? 0 : comments.size();
			// For example, with 20 comments loaded, the cursor is the time of comments.get(19).
			Date pageTime = null;
			if (i > 0) {
				pageTime = comments.get(i - 1).getTime();
			}
			ReplyServiceImpl.getInstance().listReplyMessage(resourceId, pageTime,
					ReplyType.BORROW, BorrowDetailActivity.this ,new LoadCallback(){
						@Override
						public void execute(CallbackResult result,Object...obj){
							if(result == CallbackResult.SUCCESS){
								callback.execute(CallbackResult.SUCCESS, (List<ReplyMessage>)obj[0]);
							} else {
								callback.execute(result, null);
							}
						}
					});
		}
		
		@Override
		public void reloadDataFromServer(final ListLoadCallback callback) {
			// The model is refetched asynchronously alongside the replies, which reload from the
			// newest.
			initModel();
			// A null page time asks for the first page.
			ReplyServiceImpl.getInstance().listReplyMessage(resourceId, null,
					ReplyType.BORROW, BorrowDetailActivity.this ,new LoadCallback(){
						@Override
						public void execute(CallbackResult result,Object...obj){
							if(result == CallbackResult.SUCCESS){
								callback.execute(CallbackResult.SUCCESS, (List<ReplyMessage>)obj[0]);
							} else {
								callback.execute(result, null);
							}
						}
					});
			
		}
	}

	/*
	 * Start Holder
	 */
	private class HeadViewHolder extends UserViewHolder {
		ImageView icon = getIV(R.id.userIcon);
		ViewGroup userContainer;
		TextView publishAt;
		TextView description;
		TextView category;
		TextView credits;
		TextView distance;
		TextView count;
		ViewGroup images;
		TextView commentNumber;

		HeadViewHolder(View view) {
			super(view, R.id.userName, R.id.sex, R.id.certified);
			icon.setOnClickListener(viewUserListener);
			userContainer = getVG(R.id.userContainer);
			userContainer.setOnClickListener(viewUserListener);
			publishAt = getTV(R.id.publishAt);
			description = getTV(R.id.description);
			category = getTV(R.id.category);
			credits = getTV(R.id.credits);
			distance = getTV(R.id.distance);
			count = getTV(R.id.count);
			images = getVG(R.id.images);
			commentNumber = getTV(R.id.commentNumber);

		}
	}

	/**
	 * Passes the id under the "userId" extra to ViewUserActivity.
	 */
	private void viewUser(Long id) {
		Intent intent = new Intent();
		intent.putExtra("userId", id);
		intent.setClass(this, ViewUserActivity.class);
		startActivity(intent);
	}

	/**
	 * Handles the title bar buttons: cancel closes the screen, and the menu button toggles the
	 * drop-down from initMenu.
	 */
	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.menu_btn:
			menuWindow.showOrDismissAsDropDown(view, "", null);
			break;
		}
	}
	
	/**
	 * Built on the first showBigImage and kept for the life of the screen, so later model reloads
	 * do not rebuild it.
	 */
	private String[] imageUris = null;
	
	private OnClickListener showBigImageListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showBigImage((Integer) v.getTag());
		}
	};

	/**
	 * Opens nothing unless both the model and its image array exist. position is the tapped slot
	 * index.
	 */
	private void showBigImage(int position) {		
		Intent intent = new Intent(this, ImagePagerActivity.class);
		if(model!=null && model.getResource().getImages()!=null){
			String[] orgins=model.getResource().getImages();
			if(imageUris==null){
				imageUris=new String[orgins.length];
				for(int i=0;i<orgins.length;i++)
					imageUris[i] = ImageUtil.getOrginalImageUrl(orgins[i], this);
			}
			// Sends the full-size URLs and the starting index to ImagePagerActivity under these
			// two keys.
			intent.putExtra("com.nostra13.universalimageloader.IMAGES", imageUris);
			intent.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", position);
			startActivity(intent);
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_borrow_detail;
	}

}
