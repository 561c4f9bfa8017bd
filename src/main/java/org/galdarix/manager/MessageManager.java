/*
 * Keeps chat messages in the "im_msg" SQLite table: it saves new messages with defaults filled in,
 * updates single fields, pages and counts them per sender, and builds the list of latest
 * conversations. A sender is the pair of msg_from and msg_from_type, and most queries filter on
 * both. saveMessage gives each new message a group_time copied from the newest message of the same
 * sender in the last fifteen minutes, so a run of messages with short gaps shares one group time.
 * The counting queries treat status 0 as unread, and listRecentMessage reuses
 * countUnreadMessageByFrom to attach an unread count to each conversation.
 */
package org.galdarix.manager;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.List;

import org.galdarix.bean.Message;
import org.galdarix.bean.RecentMessage;
import org.galdarix.common.Constants;
import org.galdarix.common.util.StringUtil;
import org.galdarix.db.SQLiteTemplate;

public class MessageManager {

    /**
     * One shared instance, created on the first getInstance call and reused; later calls ignore
     * their Application argument.
     */
    private static MessageManager manager = null;

    private Application application;

    private static String tablename = "im_msg";

    /**判断消息是不是一组的毫秒数**/
    public static long MESSAGE_GROUP_TIME = 1000 * 60 * 15;

    private MessageManager(Application application) {
        this.application = application;
    }

    public static MessageManager getInstance(Application application) {
        if (manager == null) {
            manager = new MessageManager(application);
        }
        return manager;
    }

    /**
     * Inserts a fully populated message: every enum and date field must already be non-null, or
     * name() and getTime() throw, which is why saveMessage fills defaults first. On success the
     * generated row id is written back into the message; a -1 result leaves the message's id
     * untouched and is returned as is.
     */
    private Long save(Message message) {
        ContentValues values = new ContentValues();
        values.put("content", message.getContent());
        values.put("msg_from", message.getMsgFrom());
        values.put("msg_from_type", message.getMsgFromType().name());
        values.put("sub_from",message.getSubFrom());
        values.put("type", message.getType().name());
        values.put("status", message.getStatus());
        values.put("msg_time", message.getMsgTime().getTime());
        values.put("group_time", message.getGroupTime().getTime());
        values.put("media_type", message.getMediaType().name());
        values.put("success", message.getSuccess());

        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        long id = st.insert(tablename, values);
        if (id != -1) {
            message.setId(id);
        }
        return id;
    }

    public Long saveMessage(Message message) {
        Long rid = null;
        // Nothing is saved and null is returned when the message or its sender is null.
        if (message != null && message.getMsgFrom() != null) {
            Date now = new Date();
            if (message.getMsgFromType() == null) {
                //默认为聊天消息
                message.setMsgFromType(Message.MessageFromType.CHAT);
            }
            // Only SEND messages are forced to the read status; any other type keeps the status it
            // carries.
            if (message.getType() == Message.MessageType.SEND) {
                //默认已经阅读
                message.setStatus(Constants.MESSAGE_READ);
            }
            if (message.getMsgTime() == null) {
                //默认时间为当前时间
                message.setMsgTime(now);
            }
            if (message.getMediaType() == null) {
                message.setMediaType(RecentMessage.MediaType.TEXT);
            }
            // The lookup runs before the insert, so the new message never finds itself. Example:
            // messages from one sender saved at 10:00, 10:10 and 10:20: the first finds nothing
            // and gets 10:00, the second finds the 10:00 row and copies 10:00, the third finds the
            // 10:10 row, whose group time is 10:00, so all three share 10:00.
            Long preMsgGroupTime = getRecentChatTime(message.getMsgFrom(), message.getMsgFromType());
            if (preMsgGroupTime == null) {
                //该联系人没有之前的最近显示时间
                message.setGroupTime(now);
            } else {
                message.setGroupTime(new Date(preMsgGroupTime.longValue()));
            }
            rid = save(message);
        }
        return rid;
    }

    /**
     * Returns the group_time of this sender's messages with msg_time no older than fifteen minutes
     * before now, ordered newest first; saveMessage treats a null result as no recent message.
     */
    public Long getRecentChatTime(long from, Message.MessageFromType fromType) {
        String sql = "select group_time from " + tablename + " ";
        sql += "where msg_from = ? and msg_from_type = ? and msg_time >= ?";
        sql += " order by msg_time desc";
        final SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        Long groupTime = st.queryForObject(new SQLiteTemplate.RowMapper<Long>() {

            @Override
            public Long mapRow(Cursor cursor, int index) {
                return cursor.getLong(cursor.getColumnIndex("group_time"));
            }

        }, sql, new String[]{ String.valueOf(from), fromType.name(),
                (System.currentTimeMillis() - MESSAGE_GROUP_TIME) + ""});
        return groupTime;
    }

    /**
     * Sets the status of every stored message from this sender pair at once, unlike the overload
     * below that touches one row by id.
     */
    public void updateStatus(long from, Message.MessageFromType fromType, Integer status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        st.update(tablename, values, "msg_from = ? and msg_from_type = ?",
                new String[] { String.valueOf(from), fromType.name() });
    }

    public void updateStatus(long id, Integer status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        SQLiteTemplate.getInstance(application).updateById(tablename, id + "", values);
    }

    /**
     * Writes only the success column of one row, leaving content and status as they were.
     */
    public void updateSuccess(long id, Integer success) {
        ContentValues values = new ContentValues();
        values.put("success", success);
        SQLiteTemplate.getInstance(application).updateById(tablename, id + "", values);
    }

    public void updateContent(long id, String content) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        SQLiteTemplate.getInstance(application).updateById(tablename, id + "", values);
    }

    /**
     * Pages backwards through one sender's history: only messages strictly older than time are
     * returned, newest first, at most limit rows. Passing the msg_time of the oldest message
     * already shown fetches the next older page without repeating it.
     */
    public List<Message> listMessageByFrom(long from, Message.MessageFromType fromType,
                                           long time, int limit) {
        StringBuilder sb = new StringBuilder("select " +
                "_id, content, msg_from, type, msg_time, group_time, media_type, success");
        sb.append(" from " + tablename + " ");
        sb.append("where msg_from = ? and msg_from_type = ? and msg_time < ? ");
        sb.append("order by msg_time desc limit 0, ?");
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        List<Message> messages = st.queryForList(new SQLiteTemplate.RowMapper<Message>() {

            @Override
            public Message mapRow(Cursor cursor, int index) {
                Message m = new Message();
                m.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                m.setContent(cursor.getString(cursor.getColumnIndex("content")));
                m.setMsgFrom(cursor.getLong(cursor.getColumnIndex("msg_from")));
                // The stored type and media_type text must match enum constant names exactly, or
                // valueOf throws IllegalArgumentException for that row.
                m.setType(Message.MessageType.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
                m.setMsgTime(new Date(cursor.getLong(cursor.getColumnIndex("msg_time"))));
                m.setGroupTime(new Date(cursor.getLong(cursor.getColumnIndex("group_time"))));
                m.setMediaType(RecentMessage.MediaType.valueOf(cursor.getString(cursor.getColumnIndex("media_type"))));
                m.setSuccess(cursor.getInt(cursor.getColumnIndex("success")));
                return m;
            }

        }, sb.toString(),
                new String[] {String.valueOf(from), fromType.name(), String.valueOf(time),
                        String.valueOf(limit) });

        return messages;
    }

    /**
     * Same column set and mapping as listMessageByFrom, but filtered on an exact status, with no
     * time bound and no row limit.
     */
    public List<Message> listMessagesByFromAndStatus(long from, Message.MessageFromType fromType, Integer status) {
        StringBuilder sb = new StringBuilder("select " +
                "_id, content, msg_from, type, msg_time, group_time, media_type, success");
        sb.append(" from " + tablename + " ");
        sb.append("where msg_from = ? and msg_from_type = ? and status = ? ");
        sb.append("order by msg_time desc");
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        List<Message> messages = st.queryForList(new SQLiteTemplate.RowMapper<Message>() {

            @Override
            public Message mapRow(Cursor cursor, int index) {
                Message m = new Message();
                m.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                m.setContent(cursor.getString(cursor.getColumnIndex("content")));
                m.setMsgFrom(cursor.getLong(cursor.getColumnIndex("msg_from")));
                m.setType(Message.MessageType.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
                m.setMsgTime(new Date(cursor.getLong(cursor.getColumnIndex("msg_time"))));
                m.setGroupTime(new Date(cursor.getLong(cursor.getColumnIndex("group_time"))));
                m.setMediaType(RecentMessage.MediaType.valueOf(cursor.getString(cursor.getColumnIndex("media_type"))));
                m.setSuccess(cursor.getInt(cursor.getColumnIndex("success")));
                return m;
            }

        }, sb.toString(),
                new String[] {String.valueOf(from), fromType.name(), String.valueOf(status) });

        return messages;
    }

    /**
     * 统计某人的总共信息条数
     */
    public int countMessageByFrom(long from, Message.MessageFromType fromType) {
        String sql = "select _id from " + tablename + " "
                + "where msg_from = ? and msg_from_type = ?";
        // Each matching row yields one _id, so the count reported for this select is the number of
        // the sender's messages.
        int rs = SQLiteTemplate.getInstance(application).getCount(sql,
                new String[] { String.valueOf(from), fromType.name() });
        return rs;
    }

    /**
     * 统计某人未读信息条数
     */
    public int countUnreadMessageByFrom(long from, Message.MessageFromType fromType) {
        String sql = "select _id from " + tablename + " "
                + "where msg_from = ? and msg_from_type = ? and status = ?";
        int rs = SQLiteTemplate.getInstance(application).getCount(sql,
                new String[] { String.valueOf(from), fromType.name(), String.valueOf(0) });
        return rs;
    }

    /**
     * 统计所有未读信息条数
     */
    public int countUnreadMessage() {
        String sql = "select _id from " + tablename + " "
                + "where status = ?";
        int rs = SQLiteTemplate.getInstance(application).getCount(sql,
                new String[] { String.valueOf(0) });
        return rs;
    }

    /**
     * 统计未读信息中来源人数
     */
    public int countUnreadMessageFromNum() {
        // distinct on the sender pair makes a sender with five unread messages add one to the
        // result, not five.
        String sql = "select distinct msg_from, msg_from_type from " + tablename + " "
                + "where status = ?";
        int rs = SQLiteTemplate.getInstance(application).getCount(sql,
                new String[] { String.valueOf(0) });
        return rs;
    }

    /**
     * 根据发信人来删除聊天信息
     */
    public int deleteMessageByFrom(long from, Message.MessageFromType fromType) {
        // Removes the sender's whole history and returns the figure deleteByCondition reports.
        int rs = SQLiteTemplate.getInstance(application).deleteByCondition(tablename,
                "msg_from = ? and msg_from_type = ?",
                new String[] { String.valueOf(from), fromType.name() });
        return rs;
    }

    public List<RecentMessage> listRecentMessage() {
        // The inner query finds the latest msg_time per sender pair; joining back on that time
        // recovers the remaining columns of the newest message, giving one row per conversation,
        // newest conversation first.
        String sql = "select m.[content],m.[msg_time],m.[msg_from],m.[msg_from_type],m.[type],m.[media_type],m.[success] "
                + "from im_msg m join (select msg_from, msg_from_type,type, max(msg_time) as time from im_msg "
                + "group by msg_from, msg_from_type) as tem on "
                + "tem.time=m.msg_time and tem.msg_from=m.msg_from and tem.type=m.type order by m.[msg_time] desc";
        SQLiteTemplate st = SQLiteTemplate.getInstance(application);
        List<RecentMessage> rms = st.queryForList(
                new SQLiteTemplate.RowMapper<RecentMessage>() {

                    @Override
                    public RecentMessage mapRow(Cursor cursor, int index) {
                        RecentMessage rm = new RecentMessage();
                        rm.setContent(cursor.getString(cursor
                                .getColumnIndex("content")));
                        rm.setTime(new Date(cursor.getLong(cursor
                                .getColumnIndex("msg_time"))));
                        rm.setFrom(cursor.getLong(cursor
                                .getColumnIndex("msg_from")));
                        String fromtype = cursor.getString(cursor.getColumnIndex("msg_from_type"));
                        // An empty or null msg_from_type falls back to CHAT; otherwise the stored
                        // name must be a constant of Constants.RelateType or valueOf throws.
                        rm.setFromType(StringUtil.isEmpty(fromtype) ? Constants.RelateType.CHAT : Constants.RelateType.valueOf(fromtype));
                        rm.setType(Constants.NoticeType.instance(cursor.getInt(cursor
                                .getColumnIndex("type"))));
                        rm.setMediaType(RecentMessage.MediaType.valueOf(cursor.getString(cursor.getColumnIndex("media_type"))));
                        rm.setSuccess(cursor.getInt(cursor.getColumnIndex("success")));
                        return rm;
                    }
                }, sql, null);
        for (RecentMessage rm : rms) {
            // The RelateType is converted to Message.MessageFromType by name, so both enums need a
            // constant of that name; each conversation costs one extra count query.
            int count = countUnreadMessageByFrom(rm.getFrom(), Message.MessageFromType.valueOf(rm.getFromType().name()));
            rm.setUnreadCount(count);
        }
        return rms;
    }
}
