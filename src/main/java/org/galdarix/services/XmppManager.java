/*
 * Exposes the XMPP connection to other processes through the IXmppManager binder stub:
 * createConnection builds a TCP connection from server config, connect opens it, login
 * authenticates and starts XmppListenerManager, sendMessage sends chat messages and disconnect
 * tears all of it down. Calls must follow that order, since connect, login and sendMessage use the
 * connection without a null check. The connection, the per-JID chat cache and the listenersInited
 * flag are shared state, and disconnect resets all three so a later createConnection starts
 * afresh.
 */
package org.galdarix.services;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.galdarix.aidl.IXmppManager;
import org.galdarix.bean.Message;
import org.galdarix.bean.RecentMessage;
import org.galdarix.common.util.ServerConfigUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.XmppUtil;

/**
 * XMPP 连接管理类
 */
public class XmppManager extends IXmppManager.Stub {

    private static final String TAG = "XMPP";

    private XMPPConnection connection;

    private XMPPConnectionListener connectionListener;

    /**
     * One Chat per JID, reused by repeated sends; synchronized because binder calls can arrive on
     * several threads, and cleared on disconnect because the chats belong to the old connection.
     */
    private Map<String, Chat> jidChats = Collections.synchronizedMap(new HashMap<String, Chat>());

    private RemoteService remoteService;

    private XmppListenerManager xmppListenerManager;

    /**
     * True between a login that ran XmppListenerManager.init and the next disconnect, so destroy
     * only runs after init.
     */
    private boolean listenersInited = false;

    @SuppressLint("InlinedApi")
    public XmppManager(RemoteService remoteService) {
        this.remoteService = remoteService;
        xmppListenerManager = new XmppListenerManager(remoteService, this);
    }

    /**
     * 创建XMPP连接
     */
    @Override
    public void createConnection() throws RemoteException {
        // Does nothing while a connection exists, so changed server config applies only after
        // disconnect. SecurityMode.enabled uses TLS when the server offers it.
        if (connection == null) {
            Application application = remoteService.getApplication();
            Log.i(TAG, "创建XMPP连接对象，host:" + ServerConfigUtil.getConfig(application, "xmpp_host"));
            // 创建连接配置
            ConnectionConfiguration connectionConfig = new ConnectionConfiguration(ServerConfigUtil.getConfig(application, "xmpp_host"),
                            ServerConfigUtil.getIntConfig(application, "xmpp_port"), ServerConfigUtil.getConfig(application, "xmpp_service_name"));
            connectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

            connectionConfig.setSendPresence(true);
            connection = new XMPPTCPConnection(connectionConfig);
        }
    }

    /**
     * 获取XMPP连接
     */
    public XMPPConnection getXMPPConnection() {
        return this.connection;
    }

    /**
     * 连接服务器
     */
    @Override
    public boolean connect() throws RemoteException {
        // Returns true without work when already connected; on failure returns false and adds no
        // listener. The listener object is created once and reused across reconnects.
        boolean ret = true;
        if (!this.connection.isConnected()) {
            try {
                this.connection.connect();
                if (connectionListener == null) {
                    connectionListener = new XMPPConnectionListener();
                }
                connection.addConnectionListener(connectionListener);
            } catch (Exception e) {
                Log.e(TAG, "XMPP连接异常！", e);
                ret = false;
            }
        }
        return ret;
    }

    /**
     * 登录
     */
    @Override
    public boolean login(long userId, String pwd) throws RemoteException {
        // Returns false while not connected, and true for an already authenticated session without
        // calling init again. The account name is "user-" plus the id, so 42 logs in as "user-42".
        boolean ret = false;
        if (this.connection.isConnected()) {
            if (connection.isAuthenticated()) {
                ret = true;
            } else {
                try {
                    Log.i(TAG, "login userId:" + userId);
                    connection.login("user-" + userId, pwd);
                    xmppListenerManager.init();
                    listenersInited = true;
                    ret = true;
                } catch (Exception e) {
                    Log.e(TAG, "XMPP登录异常！", e);
                }
            }
        }
        return ret;
    }

    /**
     * 断开连接
     */
    @Override
    public boolean disconnect() throws RemoteException {
        // Listeners are destroyed first, while connection is still set, because destroy reads it
        // through getXMPPConnection. Returns true when there is no connection and false only if
        // Smack reports it is not connected.
        if (this.connection != null) {
            try {
                Log.i(TAG, "XMPP尝试断开连接！");
                if (listenersInited) {
                    this.xmppListenerManager.destroy();
                    listenersInited = false;
                }
                this.connection.disconnect();
                connection.removeConnectionListener(connectionListener);
                connection = null;
                jidChats.clear();
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "XMPP断开连接异常！", e);
                return false;
            }
        }
        return true;
    }

    /**
     * 发送消息
     */
    @Override
    public void sendMessage(Message msg) throws RemoteException {
        // The JID comes from msg's msgFrom value. Extra data rides in named subjects read by the
        // receiving listener: send time, session time, nickname with icon when a nickname is set,
        // and media type only for non-text. An empty body is sent as one space. The outcome goes
        // to msg.setSuccess: 1 after sending, 0 on any exception, including a null session time.
        ChatManager chatmanager = ChatManager.getInstanceFor(this.connection);
        String jid = XmppUtil.getJid(msg.getMsgFrom(), remoteService.getApplication());
        Chat chat = null;
        if (jidChats.containsKey(jid)) {
            chat = jidChats.get(jid);
        } else {
            chat = chatmanager.createChat(jid, null);
            jidChats.put(jid, chat);
        }

        if (chat != null) {
            Date now = new Date();
            try {
                org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
                // 消息的发送时间也在消息中了
                message.addSubject(XmppListenerManager.XMPP_TIME_KEY, String.valueOf(now.getTime()));
                message.addSubject(XmppListenerManager.XMPP_SESSION_TIME_KEY, String.valueOf(msg.getSessionTime().getTime()));
                // 消息带有nickname时附带昵称和头像
                if (StringUtil.isNotEmpty(msg.getNickname())) {
                    message.addSubject(XmppListenerManager.XMPP_NICKNAME_KEY, msg.getNickname());
                    message.addSubject(XmppListenerManager.XMPP_ICONID_KEY, msg.getIconId());
                }
                if(msg.getMediaType() != null && msg.getMediaType() != RecentMessage.MediaType.TEXT){
                    message.addSubject(XmppListenerManager.XMPP_MEDIA_TYPE_KEY, msg.getMediaType().name());
                }
                // subject会当成自定义属性……
                message.setBody(StringUtil.isEmpty(msg.getContent()) ? " " : msg.getContent());
                chat.sendMessage(message);
                msg.setSuccess(1);
            } catch (Exception e) {
                Log.e(TAG, "XMPP发送消息异常！", e);
                msg.setSuccess(0);
            }
        }
    }

    private class XMPPConnectionListener implements ConnectionListener {

        @Override
        public void authenticated(XMPPConnection arg0) {
            Log.d(TAG, "XMPP登录..." );
        }

        @Override
        public void connected(XMPPConnection arg0) {
            Log.d(TAG, "XMPP连接建立..." );
        }

        @Override
        public void connectionClosed() {
            Log.d(TAG, "XMPP连接关闭...");
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.d(TAG, "XMPP连接因错误关闭...", e);
            // A closing error whose message contains "conflict" is broadcast as
            // "xmpp.action.conflict"; other errors are only logged.
            if (e.getMessage() != null && e.getMessage().contains("conflict")) {
                remoteService.sendBroadcast(new Intent("xmpp.action.conflict"));
            }
        }

        @Override
        public void reconnectingIn(int value) {
            Log.d(TAG, "XMPP重新连接..., value: " + value);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log.d(TAG, "XMPP重新连接失败...", e);
        }

        @Override
        public void reconnectionSuccessful() {
            Log.d(TAG, "XMPP重新连接成功...");
        }

    }
}
