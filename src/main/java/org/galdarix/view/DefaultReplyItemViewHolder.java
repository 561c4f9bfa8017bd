/*
 * Holds a reply list row's icon, user name, text and time views, which are looked up once in the
 * constructor; fill binds one ReplyMessage to them, and the holder can be reused for another
 * message by calling fill again.
 */
package org.galdarix.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.galdarix.R;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.ReplyMessage;
import org.galdarix.common.emoji.EmojiHandler;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;

/**
 * 对话/评论列表条目ViewHolder
 */

public class DefaultReplyItemViewHolder extends BaseViewHolder {
    public final ImageView imageView;
    public final TextView replyListItemUser;
    public final TextView replyListItemText;
    public final TextView replyListItemTime;

    public DefaultReplyItemViewHolder(View item) {
        super(item);
        imageView = (ImageView) item.findViewById(R.id.replyListItemIcon);
        replyListItemUser = (TextView) item.findViewById(R.id.replyListItemUser);
        replyListItemText = (TextView) item.findViewById(R.id.replyListItemText);
        replyListItemTime = (TextView) item.findViewById(R.id.replyListItemTime);
    }

    /**
     * Loads the _42x42 icon variant through the application's display helper and tags the icon
     * view with the user id so it can be read back from the view. The text goes through
     * EmojiHandler before it is shown, and the time is set with WidgetUtil.setTimeBefore.
     */
    public void fill(Activity activity, ReplyMessage m) {
        YGMApplication.displayIcon(ImageUtil.getImageUrl(m.getIconId(),
                "_42x42", activity), imageView);
        imageView.setTag(m.getUserId());
        WidgetUtil.setText(replyListItemUser, m.getUserName());
        WidgetUtil.setText(replyListItemText, EmojiHandler.replaceEmojis(activity, m.getText()));
        WidgetUtil.setTimeBefore(replyListItemTime, m.getTime());
    }
}
