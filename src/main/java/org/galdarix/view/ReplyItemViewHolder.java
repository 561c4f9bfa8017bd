/*
 * Binds one reply message to a list row and handles taps on that row. createReplyItemView inflates
 * the row and stores a new holder as the row's tag. fillReplyItem then sets the avatar, the user
 * line, the text, the time and up to three thumbnails. It also stores the ReplyMessage as the tag
 * of the user TextView, which onItemClick later reads back, so a holder must be filled before its
 * row is clicked. The imageUrls list collects full-size image URLs, and each thumbnail's tag is
 * its index in that list.
 */
package org.galdarix.view;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.tool.ReplyWindowActivity;
import org.galdarix.bean.ReplyMessage;
import org.galdarix.common.Constants;
import org.galdarix.common.emoji.EmojiHandler;
import org.galdarix.common.util.ClipboardUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.WidgetUtil;

/**
 * 封装列表项目中的显示内容和所对应的事件
 */
public class ReplyItemViewHolder {

    public ImageView imageView;
    public TextView replyListItemUser;
    public TextView replyListItemText;
    public TextView replyListItemTime;

    /**
     * Holds the three thumbnail slots in display order; handleImages fills them by index 0 to 2.
     */
    public ImageView[] imageViews = new ImageView[3];
    public View replyImageViews;

    public ReplyItemViewHolder(View item) {
        imageView = (ImageView) item.findViewById(R.id.replyListItemIcon);
        replyListItemUser = (TextView) item.findViewById(R.id.replyListItemUser);
        replyListItemText = (TextView) item.findViewById(R.id.replyListItemText);
        replyListItemTime = (TextView) item.findViewById(R.id.replyListItemTime);

        replyImageViews = item.findViewById(R.id.reply_image_linear);
        imageViews[0] = (ImageView) item.findViewById(R.id.reply_show_image_btn1);
        imageViews[1] = (ImageView) item.findViewById(R.id.reply_show_image_btn2);
        imageViews[2] = (ImageView) item.findViewById(R.id.reply_show_image_btn3);
    }

    /**
     * 填充数据
     *
     * @param context
     * @param item              列表项
     * @param m                 回复信息
     * @param imageClickListener
     * @param imageUrls         图片的urls
     */
    public void fillReplyItem(final Activity context, View item, final ReplyMessage m, final OnViewTransferUserListener viewTransferUserListener,
                              View.OnClickListener logoClickListener, View.OnClickListener imageClickListener, List<String> imageUrls) {

        // The avatar is requested with the "_42x42" size suffix, and the author's id goes into the
        // tag so the logo click listener can tell whose avatar was tapped.
        YGMApplication.displayIcon(ImageUtil.getImageUrl(m.getIconId(), "_42x42", context), imageView);
        imageView.setOnClickListener(logoClickListener);
        imageView.setTag(m.getUserId());

        final Long transferId = m.getTransferId();//如果有转评id，贼这是转评的item

        // A non-null transfer id turns the user line into "author回复target", and only the target's
        // name is clickable. For example, with "Ann" and "Bo" the builder is "Ann回复" (length 5),
        // so the span covers 5 to 7.
        if (transferId != null) {
            final Long toUserId = m.getToUserId();
            SpannableStringBuilder builder = new SpannableStringBuilder(m.getUserName());
            builder.append("回复");
            int start = builder.length();
            builder.append(m.getToUserName());
            int end = builder.length();
            builder.setSpan(new TouchableSpan(context.getResources().getColor(R.color.gray_2)) {
                @Override
                public void onClick(View widget) {
                    // Uses the captured toUserId, so the click reports the target user even after
                    // the holder is refilled.
                    viewTransferUserListener.view(toUserId);
                }
            }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            WidgetUtil.setText(replyListItemUser, builder);
            // A ClickableSpan receives touches only when the TextView has a link movement method.
            replyListItemUser.setMovementMethod(LinkMovementMethod.getInstance());
            // Setting a movement method makes the TextView focusable, so focus is switched off
            // again to leave row selection to the list.
            replyListItemUser.setFocusable(false);

        } else {
            WidgetUtil.setText(replyListItemUser, m.getUserName());
        }

        // onItemClick reads the message back from this tag.
        replyListItemUser.setTag(m);//供onItemClick读取

        WidgetUtil.setText(replyListItemText, EmojiHandler.replaceEmojis(context, m.getText()));

        WidgetUtil.setTimeBefore(replyListItemTime, m.getTime());

        handleImages(context, m, imageClickListener, imageUrls);
    }

    private void handleImages(Activity context, ReplyMessage m, View.OnClickListener imageClickListener, List<String> imageUrls) {
        if (imageClickListener != null) {
            imageViews[0].setOnClickListener(imageClickListener);
            imageViews[1].setOnClickListener(imageClickListener);
            imageViews[2].setOnClickListener(imageClickListener);

            List<String> urlList = m.getImages();

            // All three slots are hidden first, so a row that earlier showed more images keeps no
            // stale thumbnails.
            imageViews[0].setVisibility(View.GONE);//initialize
            imageViews[1].setVisibility(View.GONE);
            imageViews[2].setVisibility(View.GONE);

            // With a null imageClickListener, the method returns before this point and leaves the
            // image views as they were.
            if (urlList == null || urlList.isEmpty()) {
                replyImageViews.setVisibility(View.GONE);
            } else {
                replyImageViews.setVisibility(View.VISIBLE);

                // When the caller passes null, a list local to this call is used, so the indexes
                // stored in the tags refer to that list.
                if (imageUrls == null)
                    imageUrls = new ArrayList<>();

                // At most three images are shown; any further URLs are ignored.
                for (int index = 0; index < Math.min(3, urlList.size()); index++) {
                    imageViews[index].setVisibility(View.VISIBLE);
                    String imageUrl;
                    if (urlList.get(index).startsWith("file://")) {
                        imageUrl = urlList.get(index);
                        YGMApplication.displayNormalImage(imageUrl, imageViews[index]);

                    } else {
                        imageUrl = ImageUtil.getOrginalImageUrl(urlList.get(index), context);
                        YGMApplication.displayNormalImage(ImageUtil.getImageUrl(urlList.get(index), "_80x80", context), imageViews[index]);
                    }

                    // Duplicates are skipped, so every URL has exactly one index in the shared
                    // list.
                    if (!imageUrls.contains(imageUrl))
                        imageUrls.add(imageUrl);

                    // The index is read after the add so that the new URL is found. For example,
                    // with ["a","b"], a new "c" is added and gets tag 2, while a repeated "a" gets
                    // tag 0.
                    imageViews[index].setTag(imageUrls.indexOf(imageUrl));//setTag要放到后面
                }
            }
        }
    }

    public static View createReplyItemView(LayoutInflater layoutInflater) {
        // Inflates the row without a parent and keeps the holder in the tag, so a reused row can
        // get its holder back without new view lookups.
        View view = layoutInflater.inflate(R.layout.fragment_reply, null);
        view.setTag(new ReplyItemViewHolder(view));
        return view;
    }

    /**
     * 响应列表项点击
     *
     * @param context
     * @param modelId     信息的标识符，用来服务
     * @param parent      父视图，用来显示Window
     * @param replyType   回复的类型
     */
    public void onItemClick(final Activity context, final Long modelId, View parent, final ReplyWindow.ReplyType replyType) {
        // This is the message stored by fillReplyItem.
        final ReplyMessage reply = (ReplyMessage)replyListItemUser.getTag();

        CommonDialogBuilder builder = CommonDialogBuilder.builder(context);

        // The reply option appears only when the signed-in user is not the author; the copy option
        // is always offered.
        if(!SharePreferenceUtil.getInstance(context.getApplication()).getUserId().equals(reply.getUserId())){
            builder.addItem(context.getString(R.string.reply_discuss), 1);
        }

        builder.addItem(context.getString(R.string.copy), 2)
                .setTargetOnDialogClickListener(new CommonDialogBuilder.OnDialogClickListener(){
                    @Override
                    public void onClick(View v, Object tag) {
                        Intent intent = null;
                        // v.getId() is compared with the same numbers, 1 and 2, that were given to
                        // addItem.
                        switch (v.getId()) {
                            case 1:
                                // Opens the reply editor aimed at this reply. It sends the same
                                // object id and type keys as ReplyWindow.openReplyWindow, plus
                                // this reply's id and its author.
                                intent = new Intent(context, ReplyWindowActivity.class);
                                intent.putExtra("replyLObjectId", modelId);
                                intent.putExtra("replyExecuteService", replyType);
                                intent.putExtra("replyTransfer", reply.getId());
                                intent.putExtra("replyToUserId", reply.getUserId());
                                intent.putExtra("replyToUserName", reply.getUserName());
                                context.startActivityForResult(intent, Constants.Extra.RETURN_RESULT_REPLY);
                                break;
                            case 2:
                                // Copies the raw text, before emoji replacement.
                                ClipboardUtil.copy(context, reply.getText());
                                break;
                        }
                    }
                })
                .setTitle(context.getString(R.string.action_operate))
                .openWindow(parent, Gravity.CENTER);
    }

    /**
     * Called with the target user's id when the name after "回复" is tapped.
     */
    public interface OnViewTransferUserListener{
        void view(Long userId);
    }
}
