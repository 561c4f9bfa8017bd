/*
 * Chooses the reply service for a reply type and starts ReplyWindowActivity for a result. The id
 * of the object being replied to and the reply type go in as extras. The three openReplyWindow
 * overloads differ only in which Activity or Fragment launches the screen and where the request
 * code comes from.
 */
package org.galdarix.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import org.galdarix.activitys.tool.ReplyWindowActivity;
import org.galdarix.common.Constants;
import org.galdarix.service.IReplyService;
import org.galdarix.service.ReplyServiceImpl;

/**
 * 信息回复窗口。包括创建窗口，服务注入
 */
public class ReplyWindow {

    public static enum ReplyType {
        RECOURSE, ACTIVITY, NEWS, BORROW;
    }

    /**
     * Every ReplyType constant resolves to ReplyServiceImpl.getInstance(). A null replyType throws
     * NullPointerException at the switch.
     */
    public static IReplyService getReplyService(ReplyType replyType) {
        IReplyService replyService = null;
        switch (replyType) {
            case RECOURSE:
            case ACTIVITY:
            case NEWS:
            case BORROW:
                replyService = ReplyServiceImpl.getInstance();
                break;
        }

        return replyService;
    }

    /**
     * 编写回复窗体
     */
    public static void openReplyWindow(Long replyLObjectId, Activity mContext, ReplyType replyType) {
        Intent intent = new Intent(mContext, ReplyWindowActivity.class);
        // These extra keys must match the ones that ReplyWindowActivity reads;
        // ReplyItemViewHolder.onItemClick uses the same keys.
        intent.putExtra("replyLObjectId", replyLObjectId);
        intent.putExtra("replyExecuteService", replyType);
        mContext.startActivityForResult(intent, Constants.Extra.RETURN_RESULT_REPLY);
    }
    /**
     * 编写回复窗体
     */
    public static void openReplyWindow(Long replyLObjectId, Fragment mContext, Constants.RequestCode value, ReplyType replyType) {
        Intent intent = new Intent(mContext.getActivity(), ReplyWindowActivity.class);
        intent.putExtra("replyLObjectId", replyLObjectId);
        intent.putExtra("replyExecuteService", replyType);
        // When launched from a Fragment, the result is delivered to that Fragment's
        // onActivityResult with value.value as the request code.
        mContext.startActivityForResult(intent, value.value);
    }

    /**
     * 编写回复窗体
     */
    public static void openReplyWindow(Long replyLObjectId, Activity mContext, Constants.RequestCode value, ReplyType replyType) {
        Intent intent = new Intent(mContext, ReplyWindowActivity.class);
        intent.putExtra("replyLObjectId", replyLObjectId);
        intent.putExtra("replyExecuteService", replyType);
        mContext.startActivityForResult(intent, value.value);
    }

}
