package org.galdarix.activitys.message;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdarix.R;
import org.galdarix.activitys.AbstractTabActivity;
import org.galdarix.activitys.ActivityDetailActivity;
import org.galdarix.activitys.HelpDetailActivity;
import org.galdarix.activitys.NewFriendsActivity;
import org.galdarix.activitys.ViewNewsActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.borrow.BorrowDetailActivity;
import org.galdarix.activitys.setting.GuaranteeApplysActivity;
import org.galdarix.bean.ChatSession;
import org.galdarix.bean.Draft;
import org.galdarix.bean.Message;
import org.galdarix.bean.Notice;
import org.galdarix.bean.RecentMessage;
import org.galdarix.common.Constants;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.NotificationUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.ChatSessionManager;
import org.galdarix.manager.DraftManager;
import org.galdarix.manager.MessageManager;
import org.galdarix.manager.NoticeManager;
import org.galdarix.service.HelpService;
import org.galdarix.view.CommonDialogBuilder;

/**
 * The static initOnce flag outlives this instance, so old notices are updated once per process,
 * not on every tab creation. Recent conversations and notices are kept both in the model list and
 * in messageMap, keyed as type + "-" + id.
 */
public class TabMessageActivity extends AbstractTabActivity implements AdapterView.OnItemClickListener {

    private static final String TAG              = "TabMessageActivity";
    /**
     * Cleared after the first initView. A recreated activity in the same process skips
     * initMsgData.
     */
    private static boolean      initOnce         = true;

    private ListView            recentMessageList;

    private RecentMessageListApadter adapter;
    private List<RecentMessage> model;
    private Map<String, RecentMessage> messageMap = new HashMap<String, RecentMessage>();

    private HelpService         helpService      = HelpService.getInstance();
    private TabMessageActivity  activity         = this;
    
    private ChatSessionManager chatSessionManager;
    private MessageManager messageManager;
    private NoticeManager   noticeManager;
    private DraftManager    draftManager;

    private Handler             handler          = new Handler();
    
    @Override
    protected int getContentView() {
        return R.layout.tab_sysmessage;
    }

    @Override
    public void initView() {
      
        noticeManager = NoticeManager.getInstance(getApplication());
        draftManager = DraftManager.getInstance(getApplication());
        chatSessionManager = ChatSessionManager.getInstance(getApplication());
        messageManager = MessageManager.getInstance(getApplication());
        recentMessageList = (ListView) findViewById(R.id.sysMessageContainer);
        recentMessageList.setSelector(new ColorDrawable(0));
        adapter = new RecentMessageListApadter(this.getLayoutInflater());
        recentMessageList.setAdapter(adapter);
        
        if (initOnce) {
            /* 第一次进系统消息的时候，更新旧消息的状态 */
            initMsgData();
            initOnce = false;
        }
        
        this.initAction();
    }

    private void initMsgData() {
        noticeManager.executeUpdateOldMessage();
    }

    @Override
    public void doOnClick(View view) {

    }

    private AdapterView.OnItemLongClickListener doDeleteMessageClickListener =  new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            RecentMessageListApadter.ViewHolder holder = (RecentMessageListApadter.ViewHolder) view.getTag();
            RecentMessage message = holder.message;
            showConfirmDeleteDialog(view, message);
            // Returning true consumes the long press so onItemClick does not also open the entry.
            return true;
        }
    };

    private void showConfirmDeleteDialog(View view, RecentMessage message) {
        CommonDialogBuilder.builder(this)
                           .addItem(getString(R.string.confirm_delete_sysmessage), 1)
                           .setTargetOnDialogClickListener(new CommonDialogBuilder.OnDialogClickListener() {

                               @Override
                               public void onClick(View view, Object tag) {
                                   deleteMessage(view, (RecentMessage) tag);
                               }
                           }).setTag(message)
                           .setTitle(message.getTitle())
                           .openWindow(recentMessageList, Gravity.CENTER);
    }

    private void deleteMessage(View view, RecentMessage message) {
        if (message.getFromType().isNotice()) {
            noticeManager.deleteByRelate(message.getFrom(), message.getFromType().name());
        } else {
            // This requires MessageFromType to have a constant with the same name as the
            // RelateType. Otherwise valueOf throws IllegalArgumentException.
            Message.MessageFromType fromType = Message.MessageFromType.valueOf(message.getFromType().name());
            messageManager.deleteMessageByFrom(message.getFrom(), fromType);
            // Drafts are keyed by the enum ordinal, so reordering MessageFromType constants
            // changes which draft is deleted.
            draftManager.delete(message.getFrom(), fromType.ordinal());
        }
        this.model.remove(message);
        // The key must match the type + "-" + id format used by userInfoTask and the receivers, or
        // the stale map entry stays.
        this.messageMap.remove(message.getFromType() +"-" +message.getFrom());
        adapter.notifyDataSetChanged();
        // The notification id is the source type's value, not the single conversation.
        NotificationUtil.cancelNotify(this, message.getFromType().getValue());
        // Other screens are told to recount unread messages only when this entry actually had
        // unread items.
        if (message.getUnreadCount() > 0) {
            this.sendBroadcast(new Intent("xmpp.action.message.unread.notice"));
        }
    }

    @Override
    public void onResume() {
        // The list is rebuilt after onResume returns. The model is replaced on every resume, so
        // unsaved in-memory changes to entries are dropped.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                model = messageManager.listRecentMessage();
                model.addAll(noticeManager.listRecentNotice());
                if (CollectionUtil.isEmpty(model)) {
                    toggleView(false);
                } else {
                    toggleView(true);
                    Collections.sort(model);
                    // Must run before loadDraft, because loadDraft looks entries up in the
                    // messageMap filled here.
                    userInfoTask();
                    loadDraft();
                    adapter.notifyDataSetChanged();
                }
            }

        });
        
        IntentFilter intentNoticeFilter = new IntentFilter();
        intentNoticeFilter.addAction("xmpp.action.newnotice");
        registerAppReceiver(noticeReceiver, intentNoticeFilter);
        
        IntentFilter intentChatFilter = new IntentFilter();
        intentChatFilter.addAction("xmpp.action.newmessage");
        registerAppReceiver(chatReceiver, intentChatFilter);
        super.onResume();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33, RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts. Older
        // releases have no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    private void toggleView(boolean has) {
        findViewById(R.id.sysMessageContainer).setVisibility(has ? View.VISIBLE : View.GONE);
        findViewById(R.id.sysMessage4Empty).setVisibility(!has ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        // 注销广播接收器
        activity.unregisterReceiver(noticeReceiver);
        activity.unregisterReceiver(chatReceiver);
        super.onPause();
        
    }

    private void initAction() {
        // 为最近消息列表条目添加事件
        recentMessageList.setOnItemClickListener(this);
        recentMessageList.setOnItemLongClickListener(doDeleteMessageClickListener);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecentMessageListApadter.ViewHolder holder = (RecentMessageListApadter.ViewHolder) view.getTag();
        RecentMessage message = holder.message;
        Log.v("clickMessage", message.toString());
        WidgetUtil.hide(holder.messageUnreadNumber);
        message.setUnreadCount(0);
        
        // As in deleteMessage, this cancels by source type value.
        NotificationUtil.cancelNotify(this, message.getFromType().getValue());
        
        Intent intent = new Intent();
        // Status is set to 1 for every source type, chats included, before the switch decides
        // where to go.
        noticeManager.updateStatus(message.getFrom(), message.getFromType().name(), 1);
        sendBroadcast(new Intent("xmpp.action.message.unread.notice"));
        
        switch (message.getFromType()) {
        case ACTIVITY:{
            if (message.getType() == Constants.NoticeType.REPLY_ACTIVITY) {
                intent.putExtra("isReply", true);
            }
            intent.setClass(activity, ActivityDetailActivity.class);
            intent.putExtra("activityId", message.getFrom());
            break;
        }
        case NEWS:{
            intent.setClass(activity, ViewNewsActivity.class);
            intent.putExtra("newsId", message.getFrom());
            break;
        }
        case AID:
        case HELP:{
            if (message.getType() == Constants.NoticeType.AID_FORGO) {
                // A forgone aid shows a dialog instead of opening a detail screen, so
                // startActivity is skipped.
                executeForgoAid(message);
                return;
            }
            if (message.getType() == Constants.NoticeType.REPLY_RECOURSE) {
                intent.putExtra("isReply", true);
            }
            intent.setClass(activity, HelpDetailActivity.class);
            intent.putExtra("helpId", message.getFrom());
            break;
        }
        case FRIEND:{
            if (message.getType() == Constants.NoticeType.CONFRIM_FIREND) {
                intent.putExtra("userId", message.getFrom());
                intent.setClass(activity, ViewUserActivity.class);
            } else if (message.getType() == Constants.NoticeType.ADD_FRIEND) {
                intent.setClass(activity, NewFriendsActivity.class);
            }
            break;
        }
        case CERTIFIED:{
            if (message.getType() == Constants.NoticeType.CERTIFIED_APPLY) {
                intent.setClass(activity, GuaranteeApplysActivity.class);
                intent.putExtra("applyId", message.getFrom());
                intent.putExtra("applyReason", message.getContent());
            } else {
                // Only CERTIFIED_APPLY notices lead anywhere. Other certification notices are
                // marked read and nothing opens.
                return;
            }
            break;
        }
        case BORROW:{
            intent.setClass(activity, BorrowDetailActivity.class);
            intent.putExtra("borrow.resource.id", message.getFrom());
            break;
        }
        case CHAT:
        case TALK_GROUP:
        case GROUP_SERVICE:{
            intent.setClass(activity, ChatActivity.class);
            intent.putExtra("chat.targetId", message.getFrom());
            intent.putExtra("chat.targetType", message.getFromType().name());
            // CLEAR_TOP reuses a ChatActivity already in the task and finishes the activities
            // above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            break;
        }
        default :return;
        }
        startActivity(intent);
    }
    
    /**
     * Offers two actions for a forgone aid. The neutral button opens a complaint dialog, and the
     * negative button, labelled confirm, accepts the forgo.
     */
    private void executeForgoAid(RecentMessage message) {
        final long helpId = message.getFrom();
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(message.getContent())
                .setTitle(getString(R.string.title_myAid))
                .setNeutralButton(getString(R.string.complaints), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final EditText reasonText = new EditText(activity);
                        new AlertDialog.Builder(activity)
                                .setTitle("请输入投诉原因")
                                .setIcon(android.R.drawable.ic_dialog_info).setView(reasonText)
                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {//设置确定按钮
                                    public void onClick(DialogInterface dialog, int which) {
                                        String reason = reasonText.getText().toString();
                                        // An empty reason only shows a toast. No complaint is
                                        // sent.
                                        if (StringUtil.isEmpty(reason)) {
                                            ToastUtil.showToast(activity,"请输入投诉原因！");
                                        } else {
                                            helpService.complaintsAidIntent(helpId, reason, activity, null);
                                            dialog.cancel();
                                        }
                                    }

                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {//设置取消按钮
                                            public void onClick( DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).show();//在按键响应事件中显示此对话框
                        // Closes the first dialog so only the complaint dialog stays on screen.
                        dialog.cancel();
                    }
                }).setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        helpService.confirmForgo(helpId, activity, null);
                        dialog.cancel();
                    }
                }).show();
    }

    private class RecentMessageListApadter extends BaseAdapter {
        private LayoutInflater inflater;

        public RecentMessageListApadter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        public int getCount() {
            // Uses CollectionUtil.size so the list shows no rows while model has not been loaded
            // yet.
            return CollectionUtil.size(model);
        }

        public Object getItem(int position) {
            return model.get(position);
        }

        public long getItemId(int position) {
            // Ids are row positions, not message ids, so they change whenever the list is
            // reordered or an entry is removed.
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder = null;
            // Rows are recycled, and the ViewHolder is stored as the view tag to avoid repeated
            // lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.fragment_sysmessage_item, null);
                holder = new ViewHolder();
                holder.messageUserIcon = (ImageView) view.findViewById(R.id.sysMessageIcon);
                holder.messageSubject = (TextView) view.findViewById(R.id.sysMessageSubject);
                holder.messageTime = (TextView) view.findViewById(R.id.sysMessageTimeBefore);
                holder.messageBody = (TextView) view.findViewById(R.id.sysMessageDetail);
                holder.messageUnreadNumber = (TextView) view.findViewById(R.id.messageUnreadNumber);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            RecentMessage message = model.get(position);
            if (message != null) {
                String iconId = message.getIconId();
                // "SYSTEM" and "DEFAULT" use the bundled launcher icon. Any other id is fetched as
                // an 80x80 image URL.
                if ("SYSTEM".equals(iconId)) {
                    holder.messageUserIcon.setImageResource(R.drawable.ic_launcher);
                } else if ("DEFAULT".equals(iconId)) {
                    holder.messageUserIcon.setImageResource(R.drawable.ic_launcher);
                }else {
                    String img = ImageUtil.getImageUrl(iconId, "_80x80", activity);
                    YGMApplication.displayIcon(img, holder.messageUserIcon);
                }
                if (message.getUnreadCount() > 0) {
                    WidgetUtil.show(holder.messageUnreadNumber);
                    WidgetUtil.setText(holder.messageUnreadNumber, String.valueOf(message.getUnreadCount()));
                } else {
                    WidgetUtil.hide(holder.messageUnreadNumber);
                }
                WidgetUtil.setText(holder.messageSubject, message.getTitle());
                holder.messageBody.setText(message.getMediaType().createText(activity, message.getContent()));
                WidgetUtil.setTimeBefore(holder.messageTime, message.getTime());
                // Click and long-click handlers read the bound entry from here, so it must be set
                // on every bind.
                holder.message = message;
            }
            return view;
        }

        private class ViewHolder {
            public ImageView messageUserIcon;
            public TextView messageSubject;
            public TextView messageTime;
            public TextView messageBody;
            public TextView messageUnreadNumber;

            public RecentMessage message;
        }
    }

    /**
     * Rebuilds messageMap from the current model. Then, for every chat session whose key matches,
     * it replaces the title and icon with the session's name and icon.
     */
    private void userInfoTask() {
        // On an empty model the map is not rebuilt.
        if (CollectionUtil.isEmpty(model)) {
            return;
        }
        messageMap.clear();
        for (RecentMessage rm : model) {
            messageMap.put(rm.getFromType() +"-" +rm.getFrom(), rm);
        }
        List<ChatSession> sessions = chatSessionManager.listChatSession();
        for (ChatSession session : sessions) {
            String key = session.getFromType() +"-" +session.getFrom();
            if (messageMap.containsKey(key)) {
                RecentMessage rm = messageMap.get(key);
                rm.setTitle(session.getFromName());
                rm.setIconId(session.getIconId());
            }
        }
    }
    
    /**
     * Only CHAT keys are built, so drafts never change notice or group entries. A matching entry
     * shows the draft text with the DRAFT media type.
     */
    private void loadDraft() {
        List<Draft> drafts = draftManager.listDrafts();
        if (CollectionUtil.isEmpty(drafts)) {
            return;
        }
        for (Draft draft : drafts) {
            String key = Message.MessageFromType.CHAT.name() +"-" +draft.getFrom();
            if (messageMap.containsKey(key)) {
                RecentMessage rm = messageMap.get(key);
                rm.setContent(draft.getContent());
                rm.setMediaType(RecentMessage.MediaType.DRAFT);
            }
        }
    }
    
    /**
     * A notice for a known key updates that entry in place, and it keeps its list position. An
     * unknown key is inserted at the top.
     */
    private BroadcastReceiver noticeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Notice notice = (Notice) intent.getParcelableExtra("xmpp.message");
            String key = notice.getRelateType().name() + "-" + notice.getRelateId();
            RecentMessage rm;
            if (messageMap.containsKey(key)) {
                rm = messageMap.get(key);
            } else {
                rm = new RecentMessage();
                model.add(0, rm);
                messageMap.put(key, rm);
            }
            rm.setTitle(notice.getTitle());
            rm.setContent(notice.getContent());
            rm.setFrom(notice.getRelateId());
            rm.setFromType(notice.getRelateType());
            rm.setTime(notice.getNoticeTime());
            rm.setType(notice.getType());
            rm.setIconId(notice.getIconId());
            // Each broadcast adds one unread item to the entry.
            rm.addUnreadCount();
            toggleView(true);
            adapter.notifyDataSetChanged();
        }
    };
    
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Message message = (Message) intent.getParcelableExtra("xmpp.message");
            String key = message.getMsgFromType().name() + "-" + message.getMsgFrom();
            RecentMessage rm;
            if (messageMap.containsKey(key)) {
                rm = messageMap.get(key);
            } else {
                rm = new RecentMessage();
                model.add(0, rm);
                messageMap.put(key, rm);
            }
            rm.setTitle(message.getNickname());
            rm.setContent(message.getContent());
            rm.setFrom(message.getMsgFrom());
            // The conversion requires RelateType to have a constant with the same name as the
            // message's source type. Otherwise valueOf throws IllegalArgumentException.
            rm.setFromType(Constants.RelateType.valueOf(message.getMsgFromType().name()));
            rm.setTime(message.getMsgTime());
            // Chat entries carry no notice subtype. The chat branches of onItemClick do not read
            // it.
            rm.setType(null);
            rm.setIconId(message.getIconId());
            rm.addUnreadCount();
            toggleView(true);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onBackPressed() {  
        // Back is handled by the parent tab host activity rather than finishing this tab.
        getParent().onBackPressed();  
    }  
}
