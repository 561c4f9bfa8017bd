/*
 * Declares the two reply operations: listing messages for an aid from a given time, and sending a
 * message with images and a nullable reference id.
 */
package org.galdarix.service;

import android.app.Activity;
import android.net.Uri;

import java.util.Date;
import java.util.List;

import org.galdarix.view.ReplyWindow;

public interface IReplyService {
    public void listReplyMessage(long aidId, final Date fromTime, ReplyWindow.ReplyType replyType, final Activity context, final LoadCallback callback);

    public void sendReplyMessage(long aidId, String message, ReplyWindow.ReplyType replyType, List<Uri> imageList, Long refId, final Activity context, final LoadCallback callback);
}
