/*
 * Shows one conversation with a single target, either a user or a group service, and sends text,
 * picture and location messages to it. initView reads the target from the intent, sets up the
 * managers, asks for chat permission and posts the first page query. onStart binds the remote XMPP
 * service that sendMessage relies on. onResume catches up on messages stored while paused and
 * registers the new-message receiver, and onPause unregisters it and saves the draft. The msgs
 * list, chatCount and lastSearchTime are shared by the receiver, the paging code and
 * ChatListAdapter, and msgs is only filled once the posted initial query has run.
 */
package org.galdarix.activitys.message;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.group.GroupHomeActivity;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.activitys.tool.ViewPlaceActivity;
import org.galdarix.aidl.IXmppManager;
import org.galdarix.bean.ChatSession;
import org.galdarix.bean.Location;
import org.galdarix.bean.Message;
import org.galdarix.bean.Message.MessageFromType;
import org.galdarix.bean.Message.MessageType;
import org.galdarix.bean.Picture;
import org.galdarix.bean.RecentMessage.MediaType;
import org.galdarix.common.Constants;
import org.galdarix.common.emoji.EmojiHandler;
import org.galdarix.common.image.BitmapHelper;
import org.galdarix.common.location.StaticMapHelper;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.DateUtil;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.ChatManager;
import org.galdarix.manager.ChatSessionManager;
import org.galdarix.manager.DraftManager;
import org.galdarix.manager.MessageManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserService;
import org.galdarix.services.RemoteService;
import org.galdarix.view.EmojiLayout;
import org.galdarix.view.EmojiLayoutHeightChangedListener;
import org.galdarix.view.LoadMoreListView;

/**
 * 聊天界面
 */
public class ChatActivity extends BaseActivity implements LoadMoreListView.OnLoadMoreListener, EmojiLayout.OnEmojiListener {

	/** 日志标签 */
	private static final String					TAG = "ChatActivity";

	/**
	 * 消息列表的每次加载的数量
	 */
	private static final int					CHAT_PAGE_SIZE = 7;

	/** 聊天界面标题处对方名字展示 */
	private TextView							chatFrom;

	/** 当年消息的时间展示格式 */
	private static final String					CHAT_DATE_PATTERN = "M月d日 aHH:mm";

	/** 非当年消息的时间展示格式 */
	private static final String					CHAT_DATE_PATTERN_Y = "yyyy年M月d日 aHH:mm";

	/** 编辑区域 */
	private EmojiLayout							chatSmContainer;

	/** 当没有权限与对方聊天时显示提示消息 */
	private LinearLayout						chatNopremissionContainer;

	/**
	 * Shows the temporary-chat timeout tip when a non-contact may chat; the permission callback
	 * hides it again after 5 seconds.
	 */
	private TextView							tempChatTipContainer;

	/** 查看用户详情或者群主页按钮 */
	private ImageButton							userDetailBut;

	/** 添加好友按钮 */
	private Button								chatAddContactBut;

	/** 聊天列表 */
	private LoadMoreListView					chatList;

	/** 与对方聊天的消息列表 */
	private List<Message>						msgs;

	/** 消息服务 */
	private IXmppManager						xmppManager = null;

	/** 聊天数据管理器 */
	private ChatManager							chatManager = null;

	/** 消息数据处理方法 */
	private MessageManager						messageManager = null;

	/** 用户服务 */
	private UserService							userSerivce = null;

	/** 草稿管理器 */
	private DraftManager						draftManager = null;

	/** 聊天会话管理器 */
	private ChatSessionManager					chatSessionManager = null;

	/** 新消息监听处理器 */
	private BroadcastReceiver					receiver;

	/** 消息服务链接 */
	private ServiceConnection					serviceConnect = new XmppServiceConnect();

	/** 是否已绑定消息服务 */
	private boolean								isBound = false;

	/** 聊天列表适配器 */
	private ChatListAdapter						chatListAdapter;

	/** 当前聊天对象的id */
	private Long								targetId;

	/** 上次查询时间 */
	private Date 								lastSearchTime = null;

	/** 聊天消息总记录数 */
	private Integer								chatCount = 0;

	/** 是否第一次进入onResume */
	private boolean								isFirst = true;

	/** 聊天对方的类型 */
	private MessageFromType						targetType;

	/** 用户是否已经认证 */
	private boolean								auth;

	/** 对方的头像id */
	private String								targetIcon;

	/** 对方的名称 */
	private String								targetName;

	/** 本人的头像id */
	private String								myIcon;

	/** 本人用户名称 */
	private String								myName;
	
	/** 本人id */
	private Long								myId;

	/** 聊天会话 */
	private ChatSession							session;

	/** 打开聊天界面时本地存储的聊天会话，用于判断聊天权限 */
	private ChatSession							oldSession;

	/** 发送消息的handler，处理消息发送的各个状态 */
	private ChatUploadHandler					handler;

	/** 打开界面时的时间，用于首次查询及判断消息年份 */
	private Date								now;

	/** 聊天图片的查看图片真实地址 */
	private TreeSet<Picture>					pictrues = new TreeSet<Picture>();

	/** 第一次发送消息时，把本人的头像和名称一同发送给对方，之后不需要发送 */
	private boolean								firstSend = true;
	
	/** 键盘打开状态 */
	private boolean 							isKewboardOpened = false;
	
	/**
	 * 接受消息处理器，接受到消息的处理方法<br>
	 * 当接受到的消息是发送给正在聊天的对象，则将该消息添加到消息列表中<br>
	 * 并将该消息的状态改为已读状态
	 */
	{
		// Built in an instance initializer so the receiver already exists when onResume registers
		// it and when onPause unregisters it.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Message msg = intent.getParcelableExtra("xmpp.message");
				// Both the sender id and the sender type must match, so a message from the same id
				// under another MessageFromType is ignored here.
				if (targetId.equals(msg.getMsgFrom())
						&& targetType == msg.getMsgFromType()) {
					msgs.add(msg);
					// chatCount is kept in step with msgs so onLoadComplete still compares loaded
					// messages against the total correctly.
					chatCount++;
					// Status 1 is written at once because the message is being shown on screen,
					// which matches how onResume marks the whole conversation.
					messageManager.updateStatus(msg.getId(), 1);
					chatListAdapter.notifyDataSetChanged();
					scrollToButtom();
				}
			}

		};
	}

	/**
	 * 根据目标用户id和用户的信息初始化整个聊天界面
	 */
	@Override
	public void initView() {
		Intent it = this.getIntent();
		// A missing extra yields the default -1, and the activity then finishes without building
		// anything else.
		targetId = it.getLongExtra("chat.targetId", -1);
		if (targetId == -1) {
			this.finish();
		} else {

			String type = it.getStringExtra("chat.targetType");
			// An empty type defaults to CHAT; any other value must be an exact MessageFromType
			// name, or valueOf throws.
			targetType = StringUtil.isEmpty(type) ? MessageFromType.CHAT : MessageFromType.valueOf(type);
			auth = it.getBooleanExtra("chat.auth", false);

			chatManager = ChatManager.getInstance(getApplication());
			userSerivce = UserService.getInstance(getApplication());
			messageManager = MessageManager.getInstance(getApplication());
			draftManager = DraftManager.getInstance(getApplication());

			// The user's own icon, id and name are used for the avatars on sent messages and are
			// attached to the first message sent.
			myIcon = getSp().getIconId();
			myId = getSp().getUserId();
			myName = getSp().getUserName();

			chatFrom = (TextView) findViewById(R.id.chatFrom);
			chatFrom.setOnClickListener(this);

			userDetailBut = (ImageButton) findViewById(R.id.userDetailBut);
			userDetailBut.setOnClickListener(this);

			chatAddContactBut = (Button) findViewById(R.id.chatAddContactBut);
			chatAddContactBut.setOnClickListener(this);

			chatSmContainer = (EmojiLayout) findViewById(R.id.chatSmContainer);
			chatSmContainer.setShowFunc(true);
			// Scrolling when the input area changes height keeps the newest message visible above
			// the emoji or function panel.
			chatSmContainer.setLayoutHeightChangedListener(new EmojiLayoutHeightChangedListener() {
				@Override
				public void onHeightChanged() {
					scrollToButtom();
				}
			});
			chatNopremissionContainer = (LinearLayout) findViewById(R.id.chatNopremissionContainer);
			chatSmContainer.setOnEmojiListener(this);

			tempChatTipContainer = (TextView) findViewById(R.id.tempChatTipContainer);

			chatList = (LoadMoreListView) findViewById(R.id.chatList);
			chatListAdapter = new ChatListAdapter();
			chatList.setAdapter(chatListAdapter);
			chatList.setOnLoadMoreListener(this);

			chatSessionManager = ChatSessionManager.getInstance(getApplication());
			// Only CHAT targets ask for permission. The callback is the only place that assigns
			// session, and sendMessage needs session to send. GROUP_SERVICE targets get no input
			// area at all.
			if (targetType == MessageFromType.CHAT) {
				chatManager.getChatPermission(this, targetId, chatPermissionCallback);
			} else if (targetType == MessageFromType.GROUP_SERVICE) {
				chatSmContainer.setVisibility(View.GONE);
			}

			// The stored session supplies the name and icon straight away, before the permission
			// answer arrives, and it is later passed to hasPermission.
			oldSession = chatSessionManager.getChatSession(targetId, targetType);
			if (oldSession != null) {
				targetIcon = oldSession.getIconId();
				targetName = oldSession.getFromName();
				chatFrom.setText(targetName);
			}

			// Created after myId and targetId are set because the upload handler is given both.
			handler = new ChatUploadHandler(this, myId, targetId, chatManager, messageManager);

			// 聊天界面初始化的消息查询操作通过handler投递执行
			handler.post(new Runnable() {
				@Override
				public void run() {
					now = new Date();
					// Loads the newest CHAT_PAGE_SIZE (7) messages before the current time, and
					// counts all stored messages for this target.
					msgs = messageManager.listMessageByFrom(targetId, targetType, now.getTime(), CHAT_PAGE_SIZE);
					chatCount = messageManager.countMessageByFrom(targetId, targetType);

					if (msgs != null && !msgs.isEmpty()) {
						Collections.sort(msgs);
						// After sorting, element 0 is taken as the earliest loaded time, and
						// onLoadMore uses it as the cursor for fetching older pages.
						lastSearchTime = msgs.get(0).getMsgTime();
					}
					// The stored draft is restored with emoji replacement applied. A null draft
					// becomes an empty string so the input is simply cleared.
					String draft = draftManager.getDraft(targetId, 0);// 读取草稿
					chatSmContainer.getSendContent().setText(EmojiHandler.replaceEmojis(mContext, draft==null ? "" : draft));
					
					chatListAdapter.notifyDataSetChanged();
					chatList.scrollToButtom();
				}
			});
			
			setListenerToRootView();
		}

	}

	/**
	 * 执行与xmpp服务链接的操作
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent service = new Intent(this, RemoteService.class);
		// onStart runs each time the activity becomes visible and binds again. The OR keeps
		// isBound true once any bind has succeeded, and onDestroy then unbinds once.
		isBound |= bindService(service, serviceConnect, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * xmpp 服务解除绑定
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isBound) {
			unbindService(serviceConnect);
			isBound = false;
		}
	}

	/**
	 * 界面恢复是在注册消息监听，防止处于后台时接受到的消息不能在界面展示<br>
	 * 并将此次聊天的所有新消息标志位已读<br>
	 * 注册消息处理器
	 */
	@Override
	protected void onResume() {
		// On the first resume msgs may not be loaded yet. The posted initial query reads the store
		// itself, so there is nothing to catch up.
		if (isFirst) {
			isFirst = false;
		} else {
			// Fetches status-0 messages that were stored while the receiver was unregistered
			// during the pause, and appends them to the list.
			List<Message> newMegs = messageManager.listMessagesByFromAndStatus(targetId, targetType, 0);
			if (CollectionUtil.isNotEmpty(newMegs)) {
				msgs.addAll(newMegs);
				chatListAdapter.notifyDataSetChanged();
				chatList.scrollToButtom();
			}
		}
		// Marks every message from this target as status 1, after the catch-up query has already
		// picked up the status-0 ones.
		messageManager.updateStatus(targetId, targetType, 1);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("xmpp.action.newmessage");
		// Registered here and unregistered in onPause, so the receiver is active only while the
		// activity is in the foreground.
		registerReceiver(receiver, intentFilter);
		
		SharePreferenceUtil sp = SharePreferenceUtil.getInstance(getApplication());
		// Records the current chat target in preferences; onPause resets it to a null type and -1.
		sp.setChatTarget(targetType, targetId);
		
		super.onResume();
	}

	/**
	 * 页面停止时，取消消息监听并保存草稿
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		
		// 保存草稿
		String draft = chatSmContainer.getSendContent().getText().toString();
		// Non-empty text is saved as the draft. Empty text deletes the stored draft, so a cleared
		// input does not bring an old draft back.
		if(StringUtil.isNotEmpty(draft)) {
			draftManager.saveOrUpdate(targetId, 0, draft);
		} else {
			draftManager.delete(targetId, 0);
		}
		
		SharePreferenceUtil sp = SharePreferenceUtil.getInstance(getApplication());
		sp.setChatTarget(null, -1L); 
		
		super.onPause();
	}

	/**
	 * 按键监听
	 *
	 * <p>
	 * 返回、添加好友、进入好友/群主页、重发消息、查看图片大图、查看位置信息
	 * </p>
	 */
	@Override
	public void doOnClick(View v) {
		Intent it = null;
		switch (v.getId()) {
		case R.id.chatFrom:
			this.finish();
			break;
		case R.id.userDetailBut:
			// Users open their profile and group services open their group home page; each is
			// keyed by targetId.
			if (targetType == MessageFromType.CHAT) {
				it = new Intent(mContext, ViewUserActivity.class);
				it.putExtra("userId", targetId);
			} else if (targetType == MessageFromType.GROUP_SERVICE) {
				it = new Intent(mContext, GroupHomeActivity.class);
				it.putExtra("groupId", targetId);
			}
			startActivity(it);
			break;
		case R.id.chatAddContactBut:
			// The add succeeds when result[0] equals AddContacterStatus.SUCCESS, and the input
			// area is then shown. Otherwise a toast says the request was sent.
			userSerivce.addContact(this, targetId, "", new LoadCallback() {

				@Override
				public void execute(CallbackResult callbackResult, Object... result) {
					if (callbackResult == CallbackResult.SUCCESS) {
						if ((Integer) result[0] == Constants.AddContacterStatus.SUCCESS) {
							toggleView(true);
						} else {
							ToastUtil.showToast(mContext, getString(R.string.add_contacter_request_send));
						}
					}
				}
			});
			break;
		case R.id.chatSendFlag:
			// The tag is the list position that fillItem stored on the failure flag, so it indexes
			// msgs directly.
			final int position = (Integer) v.getTag();
			final Message message = msgs.get(position);
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.is_repeat_send))
					.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							repeatSendMessage(message);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			break;
		case R.id.chatImageMask:
			// pictrues holds only the http images the adapter has displayed. The tapped URL's
			// index in that array becomes the starting page, or -1 if it is absent.
			if (!CollectionUtil.isEmpty(pictrues)) {
				Intent i = new Intent(ChatActivity.this, ImagePagerActivity.class);
				String[] urls = Picture.getUris(pictrues);
				String curPicUrl = (String) v.getTag();
				i.putExtra("com.nostra13.universalimageloader.IMAGES", urls);
				i.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", Arrays.asList(urls).indexOf(curPicUrl));
				startActivity(i);
			}
			break;
		case R.id.chat_location_mask:
			Location loc = (Location) v.getTag();
			Intent intent = new Intent(this, ViewPlaceActivity.class);
			intent.putExtra("lng", loc.getLongitude());
			intent.putExtra("lat", loc.getLatitude());
			intent.putExtra("addr", loc.getAddress());
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 重新发送消息
	 * @param message
	 */
	private void repeatSendMessage(Message message) {
		// Status 0 is resent over XMPP. The message is already saved and listed, so it is not
		// added again. Status 2 is reset to 1 with progress 0 and queued for upload again. Any
		// other status is ignored.
		switch (message.getSuccess()) {
		case 0:
			sendMessage(message);
			break;
		case 2:
			message.setSuccess(1);
			message.setSendProgress(0);
			handler.addMsg(message);
			handler.notifyUpload();
			break;
		}
	}
	
	/**
	 * 发送文字、图片或位置消息
	 */
	@Override
	public void send(Object content, MediaType mediaType) {
		
		// The input is closed before the null check, so it closes even when nothing is sent.
		chatSmContainer.closeInput();
		
		if (content == null || mediaType == null) {
			return;
		}
		
		Message msg;
		switch (mediaType) {
		case TEXT:
			msg = createMessage((String) content, mediaType);
			Log.v("XMPP", msg.toString());
			addMessage(msg);
			sendMessage(msg);
			break;
		case PICTURE:
			// Pictures go to the upload handler rather than through addMessage and sendMessage
			// here. Each one is saved first by createMessage, and then a single upload
			// notification covers the whole batch.
			List<Uri> uris = (List<Uri>) content;
			if (CollectionUtil.isNotEmpty(uris)) {
				for (Uri uri : uris) {
					// Wrapping the path in the file scheme lets fillItem recognise a local image.
					// It shows the image without building a remote URL and leaves it out of the
					// viewer set.
					handler.addMsg(createMessage(Scheme.FILE.wrap(uri.getPath()), mediaType));
				}
				handler.notifyUpload();
			}
			break;
		case LOCATION:
			Location loc = (Location) content;
			// The location is stored and sent as its JSON form in the message content.
			msg = createMessage(GsonUtils.toJson(loc), mediaType);
			addMessage(msg);
			sendMessage(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * 创建需要发送的消息
	 * @param content
	 * @param mediaType
	 * @return
	 */
	protected Message createMessage(String content, MediaType mediaType) {
		// msgFrom is set to the target even for outgoing messages, so the store groups them by
		// conversation; type SEND tells them apart from received ones.
		Date date = new Date();
		Message msg = new Message();
		msg.setMsgFrom(targetId);
		msg.setContent(content);
		msg.setMediaType(mediaType);
		msg.setMsgFromType(targetType);
		msg.setMsgTime(date);
		msg.setType(MessageType.SEND);
		// Status starts at 1, and pictures also start at progress 0, which is what makes fillItem
		// show the upload percentage.
		msg.setSuccess(1);
		if (mediaType == MediaType.PICTURE) {
			msg.setSendProgress(0);
		}
		// The id returned by the store is used later for de-duplication in addMessage and for
		// status updates.
		Long insertId = messageManager.saveMessage(msg);
		msg.setId(insertId);
		return msg;
	}

	protected void addMessage(Message msg) {
		// A linear scan by id, so adding a message that is already in the list does nothing and
		// chatCount stays unchanged.
		for (Message e : msgs) {
			if (e.getId().equals(msg.getId())) {
				return;
			}
		}
		msgs.add(msg);
		chatCount++;
		chatListAdapter.notifyDataSetChanged();
		scrollToButtom();
	}

	protected void sendMessage(Message msg) {

		// Without a session or its creation time, the user sees the timeout toast. If the service
		// is not connected, the send fails silently. Both cases set status 0, which shows the
		// resend flag.
		if (session == null || session.getCreateTime() == null) {
			ToastUtil.showToast(this, getString(R.string.tip_chat_session_timeout));
			msg.setSuccess(0);
		} else if (xmppManager == null) {
			msg.setSuccess(0);
		} else {
			try {
				// Only the first send attempt from this screen carries the user's nickname and
				// icon. The flag is cleared before the remote call.
				if (firstSend) {
					msg.setNickname(myName);
					msg.setIconId(myIcon);
					firstSend = false;
				}
				msg.setSessionTime(session.getCreateTime());
				xmppManager.sendMessage(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "发送消息，remoteService异常", e);
				msg.setSuccess(0);
			}
		}

		// The final status is stored, and the visible row is redrawn so its failure flag matches.
		messageManager.updateSuccess(msg.getId(), msg.getSuccess());
		getViewInList(msg, true);
	}

	/**
	 * 通过msg获取当前在列表中的view
	 * @param message
	 * @param forceReload 是否强制刷新此item
	 * @return 此消息在列表中可见的view，不可见时为null
	 */
	protected View getViewInList(Message message, boolean forceReload) {
		// Only rows currently on screen are checked. The match uses object identity, so the
		// message must be the same instance held in msgs.
		int firstVisiblePosition = chatList.getFirstVisiblePosition();
		int lastVisiblePosition = chatList.getLastVisiblePosition();

		for (int pos = firstVisiblePosition; pos <= lastVisiblePosition; pos++) {
			if (message == chatList.getItemAtPosition(pos)) {
				View view = chatList.getChildAt(pos - firstVisiblePosition);
				if (forceReload) {
					// Calling getView with the existing child view rebinds that row in place
					// without notifying the whole list.
					chatList.getAdapter().getView(pos, view, chatList);
				}
				return view;
			}
		}
		return null;
	}

	/**
	 * 初始化主界面<br>
	 * 获取主界面的布局
	 */
	@Override
	protected int getContentView() {
		return R.layout.activity_chat;
	}

	/**
	 * 加载更早的消息
	 */
	@Override
	public void onLoadMore() {
		// Before any message has been loaded there is no cursor, so the request does nothing.
		if (lastSearchTime != null) {
			// 增量查找消息前先等待半秒
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					try {
						// The half-second wait runs on the background thread, and the query and
						// list changes then run on the UI thread.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Fetches up to 7 messages older than the cursor. For example, if the
							// loaded messages start at 10:00, the next page holds up to 7 messages
							// before 10:00. They are prepended, and the cursor moves to the
							// earliest of them.
							List<Message> newMsgs = messageManager.listMessageByFrom(targetId, targetType, lastSearchTime.getTime(), CHAT_PAGE_SIZE);
							if (newMsgs != null && !newMsgs.isEmpty()) {

								Collections.sort(newMsgs);
								lastSearchTime = newMsgs.get(0).getMsgTime();

								msgs.addAll(0, newMsgs);

								chatListAdapter.notifyDataSetChanged();
							}
							// Completion is always reported, even when nothing older was found, so
							// the list leaves its loading state.
							chatList.onLoadMoreComplete();
						}
					});
					return null;
				}
			}.execute();
		}
	}

	/**
	 * 当已经加载的记录数超过了总记录数时，则不产生下拉刷新按钮
	 */
	@Override
	public boolean onLoadComplete() {
		// With chatCount 20, loaded sizes of 7 and 14 return false and allow more paging. After a
		// third page brings the size to 20, it returns true.
		return (msgs.size() >= chatCount);
	}
	
	private void toggleView(boolean hasPermission) {
		chatSmContainer.setVisibility(hasPermission ? View.VISIBLE : View.GONE);
		chatNopremissionContainer.setVisibility(!hasPermission ? View.VISIBLE : View.GONE);
	}

	private void scrollToButtom() {
		if(chatList != null) {
			chatList.post(new Runnable() {
				@Override
				public void run() {
					// Posted to the list so the selection happens after the list has taken in the
					// latest adapter change.
					chatList.setSelection(chatListAdapter.getCount() - 1);
				}
			});
		}
	}

	/**
	 * 获取xmpp服务，当服务处于连接状态时，获取服务接口
	 * <p>
	 *  当结束页面时，要解除xmpp
	 * </p>
	 */
	private class XmppServiceConnect implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Until this runs, and again after a disconnect, xmppManager is null and sendMessage
			// marks messages as failed.
			xmppManager = IXmppManager.Stub.asInterface(service);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			xmppManager = null;
		}
	}

	/**
	 * 聊天权限查询回调，根据结果切换输入区域并显示临时聊天提示
	 */
	private LoadCallback chatPermissionCallback = new LoadCallback() {

		@Override
		public void execute(CallbackResult callbackResult, Object... results) {
			// The results are read by position: [0] is whether the target is a contact, [1] is the
			// target name and [2] is the target icon.
			Boolean isContacter = (Boolean) results[0];
			targetName = (String) results[1];
			targetIcon = (String) results[2];

			boolean hasPermission = chatSessionManager.hasPermission(oldSession, targetId, targetType, isContacter, targetName, targetIcon, auth);
			// The session is re-read after the permission check, and sendMessage uses it for the
			// session time.
			session = chatSessionManager.getChatSession(targetId, targetType);
			toggleView(hasPermission);

			// The timeout tip appears only for a non-contact who has permission and has a stored
			// session timeout.
			if (!isContacter && hasPermission) {
				String tempChatTime = chatSessionManager.getSessionTimeout(targetId, targetType);
				if (tempChatTime != null) {
					tempChatTipContainer.setVisibility(View.VISIBLE);
					// The literal "1$" in the string resource is replaced by the timeout text.
					tempChatTipContainer.setText(getString(R.string.temp_chat_tip).replace("1$", tempChatTime));

					// 5秒之后隐藏提示界面
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tempChatTipContainer.setVisibility(View.GONE);
						}
					}, 5000);
				}
			}

			chatFrom.setText(targetName);
			// Redrawing the list lets received messages pick up the newly loaded target icon.
			chatListAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			if (requestCode == EmojiLayout.SELECT_PIC_REQUEST_CODE) {
				// The picker returns its selection as a Parcelable array under "output", and each
				// element is cast to a Uri.
				Parcelable[] picArray = intent.getParcelableArrayExtra("output");
				List<Uri> uris = new ArrayList<Uri>();
				if (picArray != null) {
					for (Parcelable parcelable : picArray) {
						uris.add((Uri) parcelable);
					}
					send(uris, MediaType.PICTURE);
				}
			} else if (requestCode == EmojiLayout.SELECT_LOC_REQUEST_CODE) {
				Location location = new Location();
				location.setAddress(intent.getStringExtra("address"));
				location.setPoiName(intent.getStringExtra("poiName"));

				// The saved coordinates are the fallback when the picker sends no lng or lat.
				// Index 0 is the longitude and index 1 the latitude.
				String[] coordinate = getSp().getCoordinate();
				
				location.setLongitude(intent.getDoubleExtra("lng", Double.valueOf(coordinate[0])));
				location.setLatitude(intent.getDoubleExtra("lat", Double.valueOf(coordinate[1])));
				// The float zoom is truncated to an int, and the default is 11.
				location.setZoom((int) intent.getFloatExtra("zoom", 11));
				send(location, MediaType.LOCATION);
			}
		}
	}
	
    @Override 
    public void onConfigurationChanged(Configuration newConfig) { 
        super.onConfigurationChanged(newConfig); 
        // Both a hardware keyboard appearing and one being hidden show a toast and scroll to the
        // newest message.
        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){  
            Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
            scrollToButtom();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
            Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
            scrollToButtom();        
        }
    } 
	
	public void setListenerToRootView(){
	    final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
	    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
	    new ViewTreeObserver.OnGlobalLayoutListener(){
	            @Override
	            public void onGlobalLayout() {
	                // A gap of more than 100 px between the root and the content heights counts as
	                // an open soft keyboard. For example, 1920 minus 1100 gives 820, which is
	                // open. Scrolling happens only when the state changes.
	                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
	                if (heightDiff > 100) {
	                    if (!isKewboardOpened) {
	                        scrollToButtom();
	                    }
	                	isKewboardOpened = true;
	                } else if(isKewboardOpened){
	                	isKewboardOpened = false;
	                	scrollToButtom();
	                }
	            }
	    });
	}

	/**
	 * 聊天列表适配器：
	 * 纯文字，图片，位置三种模式，各个模式只有内容部分不同，其他部分公用，
	 *
	 * <p>
	 *     每种模式下项目的头部时间相同，头像部分相同，发送与接受状态下背景部分相同
	 * </p>
	 */
	protected class ChatListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ChatListAdapter() {
			inflater = LayoutInflater.from(mContext);
		}

		/**
		 * 列表项布局的种类数
		 */
		@Override
		public int getViewTypeCount() {
			// Android requires every getItemViewType value to lie from 0 up to this count minus 1,
			// so getLayoutType must stay inside that range.
			return 8;
		}

		/**
		 * 根据消息的类型，展示不同的布局
		 */
		@Override
		public int getItemViewType(int position) {
			Message msg = (Message) getItem(position);
			return msg.getLayoutType();
		}

		@Override
		public int getCount() {
			return CollectionUtil.size(msgs);
		}

		@Override
		public Object getItem(int pos) {
			return msgs.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The row id is just the position, so ids change when older messages are prepended.
			return pos;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Message msg = (Message) getItem(position);

			// A recycled view already has a matching holder, because list recycling keeps views of
			// the same layout type together. A null media type gets a text holder.
			if (view == null) {
				view = inflater.inflate(msg.getLayout(), null);

				MediaType mediaType = msg.getMediaType();

				if (mediaType == null || mediaType == MediaType.TEXT) {
					view.setTag(new TextViewHolder(view));
				} else if (mediaType == MediaType.PICTURE) {
					view.setTag(new PictureViewHolder(view));
				} else if(mediaType == MediaType.LOCATION) {
					view.setTag(new LocationViewHolder(view));
				} else {
					view.setTag(new ViewHolder(view));
				}
			}
			fillItem(position, view, msg);
			return view;
		}

		private void fillItem(int position, View view, Message msg) {

			ViewHolder holder = (ViewHolder) view.getTag();

			// A time header is shown for the first row, or when the group time differs from the
			// previous row. Two messages in the same group show only one header.
			boolean showTime = position == 0
					|| !msgs.get(position - 1).getGroupTime().equals(msg.getGroupTime());

			if (showTime) {
				Date msgTime = msg.getMsgTime();
				String datePattern;
				// getYear compares the calendar year against the time the screen opened, so only
				// messages from other years show the year in the header.
				if (now.getYear() == msg.getMsgTime().getYear()) {
					datePattern = CHAT_DATE_PATTERN;
				} else {
					datePattern = CHAT_DATE_PATTERN_Y;
				}
				WidgetUtil.setText(holder.chatTime, DateUtil.format(msgTime, datePattern));
				WidgetUtil.show(holder.chatTime);
			} else {
				WidgetUtil.hide(holder.chatTime);
			}

			String imageUri;
			switch (msg.getMediaType()) {
			case TEXT:
				TextViewHolder th = (TextViewHolder) holder;
				WidgetUtil.setText(th.chatText, EmojiHandler.replaceEmojis(mContext, msg.getContent()));
				break;
			case PICTURE:
				PictureViewHolder ph = (PictureViewHolder) holder;
				imageUri = (String) msg.getMediaContent();
				if (StringUtil.isNotEmpty(imageUri)) {
					String imageUrl;
					// Local file URIs are shown as they are. Anything else is turned into a
					// 300x300 image URL.
					if (Scheme.ofUri(imageUri) == Scheme.FILE) {
						imageUrl = imageUri;
					} else {
						imageUrl = ImageUtil.getImageUrl(imageUri, "_300x300", ChatActivity.this);
					}
					
					BitmapHelper
							.maskChatImage(ChatActivity.this, 
								imageUrl, 
								msg.getType() == MessageType.RECEIVE,
								ph.chatImage, 
								ph.chatImageMask, 
								ph.chatUploadingView);

					// 发送中且进度未满100%时显示上传进度
					if (msg.getSendProgress() != null && msg.getSuccess() == 1) {
						if (msg.getSendProgress() < 100) {
							ph.chatUploadingView.setVisibility(View.VISIBLE);
							ph.chatUploadingTv.setText(msg.getSendProgress() + "%");
						} else {
							ph.chatUploadingView.setVisibility(View.GONE);
						}
					} else {
						ph.chatUploadingView.setVisibility(View.GONE);
					}

					// Only http images join the viewer set and become clickable; local images
					// still uploading have no click handler.
					if (Scheme.ofUri(imageUrl) == Scheme.HTTP) {
						pictrues.add(new Picture(imageUrl, msg.getMsgTime()));
						ph.chatImageMask.setOnClickListener(ChatActivity.this);
						ph.chatImageMask.setTag(imageUrl);
					} else {
						ph.chatImageMask.setOnClickListener(null);
					}
				}
				break;
			case LOCATION:
				LocationViewHolder lh = (LocationViewHolder) holder;
				if(StringUtil.isNotEmpty(msg.getContent())) {
					Location loc = (Location) msg.getMediaContent();
					StaticMapHelper.displayMap(ChatActivity.this, loc,
							msg.getType() == MessageType.RECEIVE, 
							lh.chatLocationBg, lh.chatLoadProgress, lh.chatLocationPanel, lh.chatLocationPin);

					// The info panel hides when both the address and POI name are empty. When a
					// POI name exists it is the title with the address below; otherwise the
					// address alone is the title.
					if (StringUtil.isEmpty(loc.getAddress()) && StringUtil.isEmpty(loc.getPoiName())) {
						lh.chatLocationPanel.setVisibility(View.GONE);
					} else {
						lh.chatLocationPanel.setVisibility(View.VISIBLE);
						if (StringUtil.isNotEmpty(loc.getPoiName())) {
							lh.chatLocationTitle.setText(loc.getPoiName());
							lh.chatLocationInfo.setText(loc.getAddress());
							lh.chatLocationInfo.setVisibility(View.VISIBLE);
						} else {
							lh.chatLocationTitle.setText(loc.getAddress());
							lh.chatLocationInfo.setVisibility(View.GONE);
						}
					}

					// The location is stored as the tag so that doOnClick can open it in
					// ViewPlaceActivity.
					lh.chatLocationMask.setOnClickListener(ChatActivity.this);
					lh.chatLocationMask.setTag(loc);
				}
				break;
			default:
				break;
			}

			// Received messages show the target's avatar, and sent messages show the user's own
			// avatar, both at 160x160.
			imageUri = ImageUtil.getImageUrl(msg.getType() == MessageType.RECEIVE
							? targetIcon : myIcon, "_160x160", ChatActivity.this);
			YGMApplication.displayIcon(imageUri, holder.portrait);

			// The resend flag shows for any status other than 1. Its position tag is what
			// doOnClick uses to find the message to resend.
			holder.chatSendFlag.setVisibility(msg.getSuccess() == 1 ? View.GONE	: View.VISIBLE);
			holder.chatSendFlag.setTag(position);
			holder.chatSendFlag.setOnClickListener(ChatActivity.this);
		}

		/**
		 * Holds the views shared by all row layouts: the time header, the avatar and the resend
		 * flag.
		 */
		class ViewHolder {
			TextView							chatTime;
			ImageView							chatSendFlag;
			ImageView							portrait;

			ViewHolder(View view) {
				chatTime = (TextView) view.findViewById(R.id.chatTime);
				portrait = (ImageView) view.findViewById(R.id.portrait);
				chatSendFlag = (ImageView) view.findViewById(R.id.chatSendFlag);
			}
		}

		/**
		 * Adds the image, its tap mask and the upload progress overlay for picture rows.
		 */
		class PictureViewHolder extends ViewHolder {
			ImageView							chatImage;
			ImageView							chatImageMask;
			ProgressBar							chatUploadingPd;
			View								chatUploadingView;
			TextView							chatUploadingTv;

			PictureViewHolder(View view) {
				super(view);
				chatImage = (ImageView) view.findViewById(R.id.chatImage);
				chatImageMask = (ImageView) view.findViewById(R.id.chatImageMask);
				chatUploadingPd = (ProgressBar) view.findViewById(R.id.chat_uploading_pd);
				chatUploadingView = view.findViewById(R.id.chat_uploading_view);
				chatUploadingTv = (TextView) view.findViewById(R.id.chat_uploading_tv);
			}
		}

		class TextViewHolder extends ViewHolder {
			TextView							chatText;

			TextViewHolder(View view) {
				super(view);
				chatText = (TextView) view.findViewById(R.id.chatText);
			}
		}

		/**
		 * Adds the static map image, the pin, a loading spinner and the title and address panel
		 * for location rows.
		 */
		class LocationViewHolder extends ViewHolder {
			ImageView chatLocationBg;
			ImageView chatLocationMask;
			ImageView chatLocationPin;
			ProgressBar chatLoadProgress;
			View chatLocationPanel;
			TextView chatLocationTitle;
			TextView chatLocationInfo;

			LocationViewHolder(View view) {
				super(view);
				chatLocationBg = (ImageView) view.findViewById(R.id.chat_location_bg);
				chatLocationMask = (ImageView) view.findViewById(R.id.chat_location_mask);
				chatLocationPin = (ImageView) view.findViewById(R.id.chat_location_pin);
				chatLoadProgress = (ProgressBar) view.findViewById(R.id.chat_load_progress);
				chatLocationPanel = view.findViewById(R.id.chat_location_panel);
				chatLocationTitle = (TextView) view.findViewById(R.id.chat_location_title);
				chatLocationInfo = (TextView) view.findViewById(R.id.chat_location_info);
			}
		}
	}
}
