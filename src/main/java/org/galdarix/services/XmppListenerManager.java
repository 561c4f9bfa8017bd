/*
 * Hooks three packet listeners onto the XMPP connection and two broadcast receivers onto the
 * service, turning incoming stanzas into stored chat messages, stored notices, preference flags or
 * ping replies. Chat-type messages and the non-notice normal messages both end in handleChat,
 * which filters by the cached blacklist, saves or updates the chat session, stores the message and
 * broadcasts it; notice-type normal messages go to handleNotice. init must run after login, since
 * it reads the live connection and creates the managers the listeners use, and destroy must be
 * paired with it to remove the listeners and unregister the receivers.
 */
package org.galdarix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.galdarix.bean.ChatSession;
import org.galdarix.bean.Notice;
import org.galdarix.bean.RecentMessage;
import org.galdarix.common.Constants;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.XmppUtil;
import org.galdarix.manager.BlacklistManager;
import org.galdarix.manager.ChatSessionManager;
import org.galdarix.manager.MessageManager;
import org.galdarix.manager.NoticeManager;

/**
 * XMPP 消息监听管理类，注册对消息的监听并处理
 */
public class XmppListenerManager {

    public static final String TAG = "XMPP";

    /**
     * These subject keys are named custom properties written by XmppManager.sendMessage or by the
     * server; XMPP_TIME_KEY and XMPP_NOTICE_TIME_KEY share the value "time", so both read the same
     * subject.
     */
    public static final String XMPP_MEDIA_TYPE_KEY = "mediaType";

    public static final String XMPP_NICKNAME_KEY = "nickname";

    public static final String XMPP_ICONID_KEY = "iconid";

    public static final String XMPP_SESSION_TIME_KEY = "sessionTime";

    public static final String XMPP_TIME_KEY = "time";

    public static final String XMPP_NOTICE_TYPE_KEY = "type";

    public static final String XMPP_NOTICE_RELATE_KEY = "relate";

    public static final String XMPP_NOTICE_TIME_KEY = "time";

    public static final String XMPP_NOTICE_ICON_KEY = "icon";

    public static final String XMPP_NOTICE_FROM_KEY = "fromid";

    private ChatSessionManager chatSessionManager;

    private BlacklistManager blacklistManager;

    /**
     * Blacklisted ids for target type 0, loaded in init and reloaded on
     * ACTION_BLACKLIST_USER_CHANGE; set to null by destroy.
     */
    private List<Long> blacklistUsers;

    private MessageManager messageManager;

    private NoticeManager noticeManager;

    private ReConnectReceiver reConnectReceiver;

    private RemoteService service;

    private XmppManager xmppManager;

    private NotifyManager notifyManager;

    private SharePreferenceUtil sp;

    public XmppListenerManager(RemoteService service, XmppManager xmppManager) {
        this.service = service;
        this.xmppManager = xmppManager;
        sp = SharePreferenceUtil.getInstance(service.getApplication());
    }

    /**
     * Handles chat-type messages: those XmppUtil reports as empty are dropped, and the rest are
     * converted into the app's Message bean and passed to handleChat.
     */
    private PacketListener chatPacketListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            Message message = (Message)packet;
            if (!XmppUtil.isEmpty(message)) {
                org.galdarix.bean.Message msg = new org.galdarix.bean.Message().transfer(message);
                handleChat(msg);
            }
        }

    };

    /**
     * Handles normal-type messages, where the "type" subject picks the route: the four *_CHANGED
     * types only set a preference flag and broadcast, while the others need a non-empty message, a
     * non-empty type and a numeric "relate" subject.
     */
    private PacketListener noticePacketLister = new PacketListener() {

        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            Message message = (Message)packet;
            String type = message.getSubject(XMPP_NOTICE_TYPE_KEY);
            Log.v("message", message.toString());
            if (Constants.NoticeType.GROUP_CHANGED.name().equals(type) || Constants.NoticeType.CONTACTER_CHANGED.name().equals(type)
                            || Constants.NoticeType.MY_INFO_CHANGED.name().equals(type) || Constants.NoticeType.MY_GROUP_CHANGED.name().equals(type)) {
                handleChangeFlag(type);
            } else {
                // A missing or non-numeric relate subject becomes -1, which makes the check below
                // drop the message.
                long relateId = StringUtil.parseLong(message.getSubject(XMPP_NOTICE_RELATE_KEY), -1);
                if (!XmppUtil.isEmpty(message) && !StringUtil.isEmpty(type) && relateId != -1) {
                    String subject = message.getSubject();
                    String content = message.getBody();
                    String timeSubject = message.getSubject(XMPP_NOTICE_TIME_KEY);
                    // Milliseconds since the epoch; a missing subject falls back to the arrival
                    // time, while a non-numeric one makes Long.valueOf throw
                    // NumberFormatException.
                    Long timestamp = timeSubject == null ? null : Long.valueOf(timeSubject);
                    Date time = null;
                    if (timestamp == null) {
                        time = new Date();
                    } else {
                        time = new Date(timestamp);
                    }
                    String iconId = message.getSubject(XMPP_NOTICE_ICON_KEY);
                    // The sender id is optional and stays null when the "fromid" subject is
                    // absent.
                    Long fromId = null;
                    if (message.getSubject(XMPP_NOTICE_FROM_KEY) == null) {
                        fromId = null;
                    } else {
                        fromId = Long.valueOf(message.getSubject(XMPP_NOTICE_FROM_KEY));
                    }

                    // valueOf throws IllegalArgumentException unless the type subject is an exact
                    // NoticeType constant name.
                    Constants.NoticeType noticeType = Constants.NoticeType.valueOf(type);
                    Constants.RelateType relateType = Constants.RelateType.getRelateType(noticeType);
                    // Relate types that are not notices are shown as chat messages; the others are
                    // stored as notices and also raised as a notification.
                    if (!relateType.isNotice()) {
                        convertNoticeToMsg(subject, content, time, iconId, fromId, relateType);
                    } else {
                        handleNotice(relateId, relateType, subject, content, iconId, time, noticeType);
                        notifyManager.notifyNotice(relateId, subject, content, noticeType, fromId);
                    }

                }
            }
        }

        /**
         * 将非通知类的消息转换为文本聊天消息处理
         */
        private void convertNoticeToMsg(String subject, String content, Date time, String iconId, Long fromId, Constants.RelateType relateType) {
            org.galdarix.bean.Message msg = new org.galdarix.bean.Message();
            msg.setNickname(subject);
            msg.setIconId(iconId);
            msg.setContent(content);
            msg.setMsgTime(time);
            msg.setMsgFrom(fromId);
            msg.setSessionTime(time);
            msg.setMediaType(RecentMessage.MediaType.TEXT);
            // The mapping is by name, so the relate type needs a MessageFromType constant with the
            // same name or valueOf throws.
            msg.setMsgFromType(org.galdarix.bean.Message.MessageFromType.valueOf(relateType.name()));
            handleChat(msg);
        }

        // Looks up the broadcast action for the change type, stores it as a modified flag in
        // preferences, which outlasts the broadcast, then broadcasts that action; e.g.
        // GROUP_CHANGED sets and sends "xmpp.action.group.changed". Types missing from
        // changeFlagMap are ignored.
        private void handleChangeFlag(String type) {
            Constants.NoticeType noticeType = Constants.NoticeType.valueOf(type);
            String flag = changeFlagMap.get(noticeType);
            if (flag != null) {
                sp.setModifiedFlag(flag, true);
                Intent intent = new Intent(flag);
                service.sendBroadcast(intent);
            }

        }
    };

    /**
     * Answers server keep-alive pings: a GET IQ whose child XML contains "ping" gets a result IQ
     * built from it by createResultIQ, and any other GET IQ gets no reply.
     */
    private PacketListener pingPacketListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            Log.e(TAG, packet.toString());
            IQ iq = (IQ)packet;
            String ext = iq.getChildElementXML() != null ? iq.getChildElementXML().toString() : "";
            if (ext.indexOf("ping") != -1) {
                IQ result = IQ.createResultIQ(iq);
                xmppManager.getXMPPConnection().sendPacket(result);
            }
        }
    };

    // 注册黑名单用户列表变动广播接收器
    private BroadcastReceiver blacklistUserChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces the cached list wholesale, so the next handleChat filters against the
            // current blacklist.
            if ("ACTION_BLACKLIST_USER_CHANGE".equals(intent.getAction())) {
                blacklistUsers = blacklistManager.listByTargetType(0);
                Log.v(TAG, "blacklist user : " + GsonUtils.toJson(blacklistUsers));
            }
        }

    };

    /**
     * Maps each change notice type to the broadcast action that also serves as its preference flag
     * key; read by handleChangeFlag.
     */
    public static Map<Constants.NoticeType, String> changeFlagMap = new HashMap<Constants.NoticeType, String>();
    static {
        changeFlagMap.put(Constants.NoticeType.GROUP_CHANGED, "xmpp.action.group.changed");
        changeFlagMap.put(Constants.NoticeType.CONTACTER_CHANGED, "xmpp.action.contacter.changed");
        changeFlagMap.put(Constants.NoticeType.MY_INFO_CHANGED, "xmpp.action.myinfo.changed");
        changeFlagMap.put(Constants.NoticeType.MY_GROUP_CHANGED, "xmpp.action.mygroup.change");
    }

    /**
     * Must run after a successful login: it reads the current connection and builds the managers
     * and notifyManager that the listeners use before any listener is added, so no packet reaches
     * a null manager. XmppManager calls it once per login and records that in listenersInited.
     */
    public void init() {
        messageManager = MessageManager.getInstance(service.getApplication());
        noticeManager = NoticeManager.getInstance(service.getApplication());
        chatSessionManager = ChatSessionManager.getInstance(service.getApplication());
        notifyManager = new NotifyManager(messageManager, noticeManager, service);
        XMPPConnection conn = xmppManager.getXMPPConnection();
        // 加载黑名单列表
        blacklistManager = BlacklistManager.getInstance(service.getApplication());
        blacklistUsers = blacklistManager.listByTargetType(0);
        Log.v(TAG, "blacklist user : " + GsonUtils.toJson(blacklistUsers));
        service.registerReceiver(blacklistUserChangeReceiver, new IntentFilter("ACTION_BLACKLIST_USER_CHANGE"));
        // 聊天消息监听
        PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
        conn.addPacketListener(chatPacketListener, filter);
        // 通知消息监听（与聊天消息分开处理）
        PacketFilter noticeFilter = new MessageTypeFilter(Message.Type.normal);
        conn.addPacketListener(noticePacketLister, noticeFilter);
        // 心跳保持监听
        conn.addPacketListener(pingPacketListener, new IQTypeFilter(IQ.Type.GET));
        // Registered here, so reconnection on network changes runs only while init's listeners are
        // active; destroy unregisters it.
        reConnectReceiver = new ReConnectReceiver();
        IntentFilter noticeIntentFilter = new IntentFilter();
        noticeIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        service.registerReceiver(reConnectReceiver, noticeIntentFilter);
    }

    /**
     * Undoes init and needs init to have run first: unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and the connection must
     * still be set. XmppManager calls it before nulling its connection.
     */
    public void destroy() {
        XMPPConnection conn = xmppManager.getXMPPConnection();
        conn.removePacketListener(chatPacketListener);
        conn.removePacketListener(noticePacketLister);
        conn.removePacketListener(pingPacketListener);
        service.unregisterReceiver(reConnectReceiver);
        service.unregisterReceiver(blacklistUserChangeReceiver);
        blacklistUsers = null;
    }

    /**
     * Blacklisted senders are dropped with nothing stored. For a known sender the session is
     * updated with the incoming nickname, icon and session time, and the message then takes the
     * nickname and icon from the session object read before that update; a new sender gets a
     * session built from the message.
     */
    private void handleChat(org.galdarix.bean.Message message) {
        if (!BlacklistManager.inBlacklist(message, blacklistUsers)) {
            // 保存会话记录
            ChatSession chatSession = this.chatSessionManager.getChatSession(message.getMsgFrom(), message.getMsgFromType());
            if (chatSession == null) {
                this.chatSessionManager.save(message.getMsgFrom(), message.getMsgFromType(), message.getNickname(), message.getIconId(),
                                message.getSessionTime());
            } else {
                this.chatSessionManager.update(message.getMsgFrom(), message.getMsgFromType(), message.getNickname(), message.getIconId(),
                                message.getSessionTime());
                message.setNickname(chatSession.getFromName());
                message.setIconId(chatSession.getIconId());
            }

            message.setType(org.galdarix.bean.Message.MessageType.RECEIVE);
            message.setSuccess(1);
            // 设置消息阅读状态
            SharePreferenceUtil sp = SharePreferenceUtil.getInstance(service.getApplication());
            // A message from the sender the preferences mark as the current chat target is stored
            // as read; any other is stored as unread.
            if (sp.isChatTarget(message.getMsgFromType(), message.getMsgFrom())) {
                message.setStatus(Constants.MESSAGE_READ);
            } else {
                message.setStatus(Constants.MESSAGE_UNREAD);
            }
            // Saved before broadcasting, so receivers of the new-message and unread-count actions
            // find it in storage.
            messageManager.saveMessage(message);
            Intent intent = new Intent("xmpp.action.newmessage");
            intent.putExtra("xmpp.message", message);
            service.sendBroadcast(intent);
            service.sendBroadcast(new Intent("xmpp.action.message.unread.notice"));
            notifyManager.notifyChat(message);
        }
    }

    /**
     * Stores the notice as status 0, then broadcasts it and the unread-count action; the caller
     * raises the notification separately.
     */
    private void handleNotice(Long relateId, Constants.RelateType relateType, String title, String content, String iconId, Date time,
                    Constants.NoticeType type) {
        Notice notice = new Notice();
        notice.setTitle(title);
        notice.setContent(content);
        notice.setRelateId(relateId);
        notice.setRelateType(relateType);
        notice.setIconId(iconId);
        notice.setNoticeTime(time);
        notice.setType(type);
        notice.setStatus(0);
        noticeManager.save(notice);
        Intent intent = new Intent("xmpp.action.newnotice");
        intent.putExtra("xmpp.message", notice);
        service.sendBroadcast(intent);
        service.sendBroadcast(new Intent("xmpp.action.message.unread.notice"));
    }

    /**
     * 网络状态接收器
     */
    class ReConnectReceiver extends BroadcastReceiver {

        private ConnectivityManager connectivityManager;

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                Log.i(XmppListenerManager.TAG, "网络情况发生变化……");
                connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                // When a network is available and the connection exists but is down, it
                // reconnects; a null connection, before createConnection or after disconnect, is
                // left alone. With no usable network a short toast is shown.
                if (netInfo != null && netInfo.isAvailable()) {
                    XMPPConnection conn = xmppManager.getXMPPConnection();
                    if (conn != null && !conn.isConnected()) {
                        reConnect(conn);
                    }
                } else {
                    Toast.makeText(context, "您的网络状态不可用", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * 重新连接xmpp servers
         */
        private void reConnect(XMPPConnection connection) {

            // Reconnects only when a user id is stored, 0 meaning none. connect only reopens the
            // socket and adds the connection listener; it does not log in again. Failures are
            // logged and otherwise ignored.
            Long userId = sp.getUserId();
            if (userId != 0) {
                try {
                    Log.i(TAG, "开始断线重连");
                    xmppManager.connect();
                } catch (Exception e) {
                    Log.e(TAG, "断线重连失败!", e);
                }
            }
        }
    }
}
