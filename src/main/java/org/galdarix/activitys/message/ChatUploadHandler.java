/*
 * Uploads queued chat media one message at a time through this handler's own message loop. Callers
 * fill the queue with addMsg or addAllMsgs and then call notifyUpload. That method takes the head
 * of the queue, maps its media type to a what code and posts it to handleMessage. For a picture,
 * handleMessage shows the message and uploads the local file while a progress callback updates the
 * row. The result callback clears isUploading and calls notifyUpload again, so the queue drains in
 * order.
 */
package org.galdarix.activitys.message;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.bean.Message;
import org.galdarix.bean.RecentMessage;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.StringUtil;
import org.galdarix.manager.ChatManager;
import org.galdarix.manager.MessageManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;

public class ChatUploadHandler extends Handler {
    private ChatActivity activity;
    private Long fromId;
    private Long toId;
    /**
     * Pending messages in order. The head is removed once it has been posted or skipped.
     */
    private List<Message> uploadMsgs = new ArrayList<>();
    private ChatManager chatManager;
    private MessageManager messageManager;
    /**
     * Lets notifyUpload post only while no upload is running. It is set in handleMessage and
     * cleared in the picture result callback.
     */
    private boolean isUploading = false;

    /**
     * A what code of 0 from getHandleWhat means the message is not uploaded.
     */
    protected static final int HANDLE_IMAGE = 10;
    protected static final int HANDLE_AUDIO = 20;

    public ChatUploadHandler(ChatActivity activity, Long fromId, Long toId, ChatManager chatManager, MessageManager messageManager) {
        this.activity = activity;
        this.fromId = fromId;
        this.toId = toId;
        this.chatManager = chatManager;
        this.messageManager = messageManager;
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        // Set before the switch, so that notifyUpload calls made during the upload post nothing.
        isUploading = true;
        switch (msg.what) {
            case HANDLE_IMAGE:
                final Message picMessage = (Message) msg.obj;
                activity.addMessage(picMessage);
                // Strips the file scheme prefix from the content URI, giving the local path to
                // upload.
                String uri = ImageDownloader.Scheme.FILE.crop(picMessage.getContent());
                chatManager.uploatChatPic(activity, fromId, toId, "CHAT", uri, new LoadCallback() {
                    @Override
                    public void execute(CallbackResult result, Object... obj) {
                        // Success also needs a non-empty first result, which is parsed as a JSON
                        // list of strings.
                        if (result == CallbackResult.SUCCESS && null != obj && obj.length > 0 && null != obj[0] && StringUtil.isNotEmpty(obj[0].toString())) {
                            List<String> pics = GsonUtils.fromJson((String) obj[0], new TypeToken<List<String>>() {
                            });
                            // The first returned string replaces the local path and is stored
                            // before sending, so the stored and sent content match.
                            picMessage.setContent(pics.get(0));
                            messageManager.updateContent(picMessage.getId(), picMessage.getContent());

                            activity.sendMessage(picMessage);
                        } else {
                            //TODO:显示通知无法发送图片

                            //设置发送失败
                            messageManager.updateSuccess(picMessage.getId(), 2);
                            picMessage.setSuccess(2);
                            activity.getViewInList(picMessage, true);
                        }

                        // Runs on both success and failure. Clearing the flag before notifyUpload
                        // lets the next queued message start.
                        isUploading = false;
                        notifyUpload();
                    }
                }, new LoadCallback() {
                    // Cached per upload, so the list row is searched only until it is found.
                    private TextView uploadingTv;

                    @Override
                    public void execute(CallbackResult result, Object... obj) {
                        if (null == obj || obj.length == 0)
                            return;
                        Integer progress = (Integer) obj[0];

                        picMessage.setSendProgress(progress);
                        if (null == uploadingTv) {
                            // The view can be null, for example when the row is not shown. The
                            // lookup is then retried on the next progress call.
                            View view = activity.getViewInList(picMessage, false);
                            if (null != view) {
                                uploadingTv = (TextView) view.findViewById(R.id.chat_uploading_tv);
                                view.findViewById(R.id.chat_uploading_view).setVisibility(View.VISIBLE);
                            }
                        }
                        if (null != uploadingTv)
                            uploadingTv.setText(progress + "%");
                    }
                });
                break;
            case HANDLE_AUDIO:

                break;
        }
    }

    protected void notifyUpload() {
        if (!isUploading && CollectionUtil.isNotEmpty(uploadMsgs)) {
            android.os.Message hm = new android.os.Message();
            Message message = uploadMsgs.get(0);
            int what = getHandleWhat(message);
            // For example, with the queue [text, picture] the text maps to 0 and is dropped, and
            // the recursive call posts the picture with what 10.
            if (what == 0) {
                //这条消息不属于上传类消息
                uploadMsgs.remove(0);
                notifyUpload();
            } else {
                hm.obj = message;
                hm.what = what;

                // This is the Handler's own sendMessage, so handleMessage runs later on this
                // handler's thread.
                sendMessage(hm);

                uploadMsgs.remove(0);
            }
        }
    }

    protected void addAllMsgs(List<Message> msgs) {
        uploadMsgs.addAll(msgs);
    }

    protected void addMsg(Message msg) {
        uploadMsgs.add(msg);
    }


    /**
     * Picture maps to HANDLE_IMAGE and audio to HANDLE_AUDIO. Every other media type maps to 0.
     */
    private int getHandleWhat(Message message) {
        int what = 0;
        switch (message.getMediaType()) {
            case AUDIO:
                what = HANDLE_AUDIO;
                break;
            case PICTURE:
                what = HANDLE_IMAGE;
                break;
        }
        return what;
    }
}
