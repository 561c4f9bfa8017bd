/*
 * Holds the application's shared constants: key names for preferences and intent extras, broadcast
 * action strings, numeric and string codes for types and statuses, date patterns, and enums for
 * notices, request codes and shared resources. Most members are plain values. The branching logic
 * lies in MemberAuth.isManager, NoticeType.instance and RelateType.getRelateType. instance turns a
 * numeric notice code back into its NoticeType, getRelateType folds that NoticeType into a coarser
 * RelateType, and isNotice then separates notice categories from the three chat-like ones, so the
 * three calls compose in that order.
 */
package org.galdarix.common;

/**
 * Holds only static members and nested types, so every value here is read directly through the
 * class name.
 */
public class Constants {

    /**
     * Six-digit #RRGGBB form with no alpha byte.
     */
    public static final String LIGHT_COLOR = "#ff670d";

    public static final int DEFAULT_IMAGE_ROUND = 10;

    public static final String CHARSET_UTF8 = "utf-8";

    /**
     * Pattern in the usual Java date-letter syntax: a two-digit month and day around the literal
     * characters 月 and 日, so 5 March formats as 03月05日.
     */
    public static final String DATE_FORMAT = "MM月dd日";

    /**
     * Adds a 24-hour time after a space, so 5 March at 2:30 pm gives 03月05日 14:30.
     */
    public static final String DATE_TIME_FORMAT = "MM月dd日 HH:mm";

    /**
     * E puts the day-of-week name between the date and the time, so the text it produces depends
     * on the formatter's locale.
     */
    public static final String DATE_WEEK_TIME_FORMAT = "MM月dd日 E HH:mm";

    public static final String XMPP_USER_PREFIX = "user-";

    public static final String XMPP_MESSAGE_KEY = "xmpp.message";
    /**
     * These hold the key names under which the host, port and service name are stored, not the
     * values themselves.
     */
    public static final String XMPP_HOST = "xmppHost";
    public static final String XMPP_PORT = "xmppPort";
    public static final String XMPP_SEIVICE_NAME = "xmppServiceName";

    /**
     * Every action string starts with xmpp.action. and each must stay distinct, because a receiver
     * matching on the string cannot tell two equal actions apart.
     */
    public static final String ACTION_NEW_MESSAGE = "xmpp.action.newmessage";
    public static final String ACTION_NEW_NOTICE = "xmpp.action.newnotice";
    public static final String ACTION_MESSAGE_UNREAD_NOTICE = "xmpp.action.message.unread.notice";

    public static final String ACTION_MYINFO_CHANGED = "xmpp.action.myinfo.changed";
    public static final String ACTION_GROUP_CHANGED = "xmpp.action.group.changed";
    public static final String ACTION_CONTACTER_CHANGED = "xmpp.action.contacter.changed";
    /**
     * Its value ends in .change, not .changed like its siblings, so senders and receivers must
     * both use this constant rather than retyping the string.
     */
    public static final String ACTION_MYGROUP_CHANGED = "xmpp.action.mygroup.change";
    public static final String ACTION_MY_RELATION_CHANGED = "xmpp.action.myrelation.changed";
    
    public static final String ACTION_XMPP_CONFLICT = "xmpp.action.conflict";

    /**
     * Target-type codes: 0 user, 1 community, 2 talk group, 3 care. The values are distinct, so
     * one int can hold any of them.
     */
    public static final int TYPE_COMMUNITY = 1;
    public static final int TYPE_TALK_GROUP = 2;
    public static final int TYPE_CARE = 3;
    public static final int TYPE_USER = 0;

    public static final String SERVER_LOGIN_URL = "serverLoginUrl";
    public static final String SERVER_HOST = "serverHost";

    public static final String SERVER_PORT = "serverPort";

    /**
     * Each of these is a key name for a stored login setting, not the setting's value.
     */
    public static final String USER_TOKEN = "userToken";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String IS_REMEMBER = "isRemember";
    public static final String IS_NOVISIBLE = "isNovisible";
    public static final String IS_AUTOLOGIN = "isAutoLogin";

    public static final String IS_ONLINE = "isOnline";

    public static final String IS_FIRSTSTART = "isFirstStart";

    public static final String LOGIN_SET = "login_set";

    public static final String USER_INFO_FILE = "user_info_file";

    /**
     * These are numbered apart from NoticeType, whose lowest code is 2, so 0 and 1 here never
     * coincide with a NoticeType value.
     */
    public static final int NOTICE_ADD_FRIEND = 0;
    public static final int NOTICE_SYSTEM = 1;

    public static final int MALE = 1;
    public static final int FEMALE = 0;

    public static final int HTTP_TIME_OUT = 30000;

    /**
     * The method names are lower case, so an equals comparison against an upper-case name such as
     * POST fails and needs equalsIgnoreCase.
     */
    public static final String HTTP_POST = "post";
    public static final String HTTP_PUT = "put";
    public static final String HTTP_DELETE = "delete";
    public static final String HTTP_GET = "get";
    
    /**
     * Header names are case-insensitive in HTTP. This header usually comes back with a 201
     * response, the code held in RESULT_CREATE.
     */
    public static final String HTTP_HEAD_LOCATION = "Location";

    /**
     * These equal the standard HTTP status codes for OK, Created and Unauthorized.
     */
    public static final int RESULT_SUCCESS = 200;
    public static final int RESULT_CREATE = 201;
    public static final int RESULT_UNAUTH = 401;

    /**
     * Both lie above 599, the top of the HTTP status range, so neither can be confused with a real
     * server status held in the same int.
     */
    public static final int RESULT_ERROR = 1000;
    public static final int RESULT_TIMEOUT = 1001;

    public static final int RE_GET_CODE_INTERVAL = 60;

    public static final String DATA_LIST = "list";
    public static final String DATA_TIME = "time";
    public static final String DATA_CARE_IDS = "careIds";

    /**
     * The same int field holds either value: 0 for unread, 1 for read.
     */
    public static final int MESSAGE_UNREAD = 0;
    public static final int MESSAGE_READ = 1;

    /**
     * The string equals ActivityApplyStauts.CHECK.name(), so a status string compared against
     * either one gives the same result.
     */
    public static final String STATUS_CHECK = "CHECK";
    
    /**
     * Trend codes are strings, so compare them with equals, not ==. TREND_TYPE_HELP and
     * TREND_SUB_TYPE_CREATE are both "0", so a type and a sub-type can only be told apart by the
     * field they come from.
     */
    public static final String TREND_TYPE_HELP = "0";
    public static final String TREND_TYPE_ACTIVITY = "1";
    public static final String TREND_TYPE_NEWS = "2";

    public static final String TREND_SUB_TYPE_CREATE = "0";
    public static final String TREND_SUB_TYPE_JOIN = "1";
    public static final String TREND_SUB_TYPE_TRANSFER = "2";
    public static final String TREND_SUB_TYPE_NEWS = "3";
    
    /**
     * The product is computed in int, then widened: 5*24 = 120, *3600 = 432,000, *1000 =
     * 432,000,000, which fits under the int maximum of about 2.1 billion. Read as milliseconds,
     * that is five days.
     */
    public static final long CHAT_SESSION_TIMEOUT = 5 * 24 * 3600 * 1000;
    
    /**
     * Six job labels, with index 0 meaning none. The array is not final, so code elsewhere can
     * reassign its elements or the reference itself.
     */
    public static String[] JOBS = {"无","在校学生","固定工作者","自由职业者","退休","其他"};
    
    /**
     * Seven category labels in a fixed order, so a label's position in the array can stand for it.
     */
    public static String[] SHARE_RESOURCE_CATEGORYS = {"生活用品", "图书", "办公用品", "电子产品", "旅游用品", "医疗设备", "食品"};

    public static class MemberAuth {
        public static final String NORMAL = "NORMAL";
        public static final String ADMIN = "ADMIN";
        public static final String MASTER = "MASTER";
        
        /**
         * Calls equals on the constants, not on the argument, so a null auth returns false instead
         * of throwing. Only MASTER and ADMIN return true, so NORMAL or any other string gives
         * false.
         */
        public static boolean isManager(String auth) {
            return MASTER.equals(auth) || ADMIN.equals(auth);
        }
    }
    
    /**
     * Declaration order fixes ordinal(): NONE is 0, NEW is 1, CHECK is 2.
     */
    public enum ActivityApplyStauts {
        NONE,
        NEW,
        CHECK
    }

    public static class ActivityType {
        public static final String DONATE = "DONATE";
        public static final String NORMAL = "NORMAL";
    }
    
    /**
     * The values are upper-case words equal to the field names. CertifiedType below uses
     * lower-case values instead, so each set must be matched exactly as written.
     */
    public static class GroupType {
        public static final String NORMAL = "NORMAL";
        public static final String NGO = "NGO";
        public static final String STUDENT = "STUDENT";
        public static final String ENTERPRISE = "ENTERPRISE";
    }
    
    public static class CertifiedType {
        public static final String CERTIFIED_ALIPY = "alipay";
        public static final String CERTIFIED_GUARANTEE = "guarantee";
    }
    

    /**
     * Mixes string keys for passing data between screens with int codes for returned results. The
     * int codes 8, 19, 20 and 21 are all distinct, so a result handler can branch on them without
     * overlap.
     */
    public static class Extra {
        public static final String CHAT_TARGET_ID = "chat.targetId";
        public static final String CHAT_TARGET_TYPE = "chat.targetType";
        public static final String CHAT_AUTH = "chat.auth";

        /**
         * These three keys begin with a library package prefix. Only the string value matters, so
         * the sender and the receiver must both use these constants.
         */
        public static final String IMAGE_POSITION = "com.nostra13.universalimageloader.IMAGE_POSITION";
        public static final String IMAGES = "com.nostra13.universalimageloader.IMAGES";
        public static final String IMAGE_DELETE = "com.nostra13.imageDeleteBtn";
        public static final String IMAGE_DELETE_POSITION = "image.delete.position";
        
        public static final String MESSAGE_READ_FROM = "message.read";
        
        public static final String PUBLISH_ACTIVITY_GROUP_ID = "communityId";
        
        public static final int RETURN_RESULT_DELETE_IMAGE = 19;

        public static final int APPLY_ACTIVITY_BY_SELECT_DONATE_GROUP = 20;
        public static final int APPLY_ACTIVITY_BY_FILL_EXTRA_INFO = 21;
        
        public static final String ACTIVITY_ID = "activityId";

        /**
         * Together these keys carry one reply's target, author, text and options from one screen
         * to the next; RETURN_RESULT_REPLY is the code that marks the reply result coming back.
         */
        public static final String REPLY_ID = "replyLObjectId";
        public static final String REPLY_TO_USER_ID = "replyToUserId";
        public static final String REPLY_TO_USER_NAME = "replyToUserName";
        public static final String REPLY_CONTENT = "replyContent";
        public static final String REPLY_EXECUTE_SERVICE = "replyExecuteService";
        public static final String REPLY_TRANSFER = "replyTransfer";
        public static final int RETURN_RESULT_REPLY = 8;

        public static final String REPLY_UPLOAD_IMAGES = "replyImages";
        
        public static final String SELECT_CONTACT_IDS = "idList";
        public static final String SELECT_CONTACT_NAMES = "contacterNames";

        public static final String TRANSFER_TITLE = "transferTitle";
        public static final String TRANSFER_ID_NAME = "transferId";
        public static final String TRANSFER_ICON = "transferIcon";
        
        public static final String CARE_LIST_EDIT_RESULT = "home.care.careList.edit.result";
        
        public static final String NEW_FRIENDS_FROM_TAB_GROUP = "newFriends.from.tab.group";

        public static final String BORROW_RESOURCE_ID = "borrow.resource.id";
        
        public static final String PUBLISH_HELP_BIND_TOPIC = "publish.help.bind.topic";
        
        public static final String VIEW_JOB_DETAIL_ID = "job.view.detail.id";
        public static final String VIEW_DONATE_DETAIL_ID = "donate.view.detail.id";
        
        public static final String PUBLISHBY_ID = "publishById";

        public static final String WEB_FORWARD = "web.forward";
        
        public static final String CARE_REWARD_ID = "care.reward.id";
        
        public static final String IS_END = "isEnd";
    }
    
    /**
     * Each constant carries an explicit numeric code, and that code, not ordinal(), is what
     * getValue returns and instance accepts. The codes are not in declaration order:
     * REPLY_ACTIVITY is 32 but sits among the 2–7 codes.
     */
    public enum NoticeType {
        /**
         *  求助通知
         */
        ASK_RECOURSE(2),
        TRANSFER_RECOURSE(3),
        TRANSFER_RECOURSE_FRIEND(4),
        REPLY_RECOURSE(5),
        REPLY_ACTIVITY(32),
        AID_INTENT(6),
        MY_HELP(7),

        /**
         * 好友通知
         */
        ADD_FRIEND(8),
        CONFRIM_FIREND(9),

        /**
         *  帮忙通知
         */
        AID_ACCEPT(10),
        AID_FORGO(11),
        AID_CONFIRM_FORGO(12),
        AID_SYS_CONFIRM_FORGO(13),
        AID_DISPUTE_FORGO(14),
        AID_INTENT_CANCEL(15),
        AID_INTENT_MY_CANCEL(16),
        AID_PAY_POINT(17),
        AID_SYS_PAY_POINT(18),
        EXPIRED_HELP(19),
        
        /**
         * 活动通知
         */
        ACTIVITY_APPLY(20),
        ACTIVITY_APPLY_CANCEL(21),
        ACTIVITY_APPLY_CHECK(22),
        ACTIVITY_CANCEL(23),
        ACTIVITY_TRANSFER_FRIEND(24),
        ACTIVITY_TRANSFER(25),
        
        /**
         * 认证通知
         */
        CERTIFIED_APPLY(26),
        CERTIFIED_ACCEPT(27),
        CERTIFIED_APPLY_CANCEL(28),
        REWARD_TRANSFER_FRIEND(29),
        CERTIFIED_FORGO(30),
        AID_GET_POINT(31),
        /**
         * 新闻通知
         */
        NEWS_AGREE(33),
        NEWS_REPLY(34),
        
        /**
         * 图书资源
         */
        BORROW_CONFIRM_RETURN(35),
        BORROW_AGREE_LEND(36),
        BORROW_RESELECT(37),
        BORROW_FROZEN(38),
        BORROW_APPLY(39),
        BORROW_CANCEL_APPLY(40),
        BORROW_SUCCESS(41),
        REPLY_RECOURSE_TRANSFER(42),
        REPLY_ACTIVITY_TRANSFER(43),
        NEWS_REPLY_TRANSFER(44),
        BORROW_REPLY(45),
        ACTIVITY_APPLY_SUCCESS(46),
        
        /**
         * 组内通知
         */
        GROUP_CHANGED(100),
        CONTACTER_CHANGED(101),
        MY_INFO_CHANGED(102),
        MY_GROUP_CHANGED(103),
        
        GROUP(1000);

        /**
         * The code fixed by the constructor argument. No setter exists, so it does not change
         * after the enum is built.
         */
        private int v;

        private NoticeType(int v) {
            this.v = v;
        }

        public int getValue() {
            return v;
        }

        /**
         * Maps a code back to its constant through an explicit switch, not through values(). For
         * example, instance(32) returns REPLY_ACTIVITY and instance(1000) returns GROUP. Adding a
         * constant needs a matching case here, or its code maps to null.
         */
        public static NoticeType instance(int v) {
            NoticeType m = null;
            // The cases are grouped by topic, not sorted, so the order is free; each case only
            // sets m and breaks.
            switch (v) {
                case 6: {
                    m = AID_INTENT;
                    break;
                }
                case 7: {
                    m = MY_HELP;
                    break;
                }
                case 8: {
                    m = ADD_FRIEND;
                    break;
                }
                case 9: {
                    m = CONFRIM_FIREND;
                    break;
                }
                case 10: {
                    m = AID_ACCEPT;
                    break;
                }
                case 11: {
                    m = AID_FORGO;
                    break;
                }
                case 12: {
                    m = AID_CONFIRM_FORGO;
                    break;
                }
                case 13: {
                    m = AID_SYS_CONFIRM_FORGO;
                    break;
                }
                case 14: {
                    m = AID_DISPUTE_FORGO;
                    break;
                }
                case 15: {
                    m = AID_INTENT_CANCEL;
                    break;
                }
                case 16: {
                    m = AID_INTENT_MY_CANCEL;
                    break;
                }
                case 17: {
                    m = AID_PAY_POINT;
                    break;
                }
                case 18: {
                    m = AID_SYS_PAY_POINT;
                    break;
                }
                case 31: {
                    m = AID_GET_POINT;
                    break;
                }
                case 19:{
                    m = EXPIRED_HELP;
                    break;
                }
                case 20: {
                    m = ACTIVITY_APPLY;
                    break;
                }
                case 21: {
                    m = ACTIVITY_APPLY_CANCEL;
                    break;
                }
                case 32: {
                    m = REPLY_ACTIVITY;
                    break;
                }
                case 43: {
                    m = REPLY_ACTIVITY_TRANSFER;
                    break;
                }
                case 22: {
                    m = ACTIVITY_APPLY_CHECK;
                    break;
                }
                case 23: {
                    m = ACTIVITY_CANCEL;
                    break;
                }
                case 24: {
                    m = ACTIVITY_TRANSFER_FRIEND;
                    break;
                }
                case 25: {
                    m = ACTIVITY_TRANSFER;
                    break;
                }
                case 46: {
                    m = ACTIVITY_APPLY_SUCCESS;
                    break;
                }
                case 26:{
                    m = CERTIFIED_APPLY;
                    break;
                }
                case 27:{
                    m = CERTIFIED_ACCEPT;
                    break;
                }
                case 28:{
                    m = CERTIFIED_APPLY_CANCEL;
                    break;
                }
                case 29: {
                    m = REWARD_TRANSFER_FRIEND;
                    break;
                }
                case 30: {
                    m = CERTIFIED_FORGO;
                    break;
                }
                case 33:{
                    m = NEWS_AGREE;
                    break;
                }
                case 34: {
                    m = NEWS_REPLY;
                    break;
                }
                case 44: {
                    m = NEWS_REPLY_TRANSFER;
                    break;
                }
                case 35: {
                    m = BORROW_CONFIRM_RETURN;
                    break;
                }
                case 37: {
                    m = BORROW_RESELECT;
                    break;
                }
                case 38:{
                    m = BORROW_FROZEN;
                    break;
                }
                case 39:{
                    m = BORROW_APPLY;
                    break;
                }
                case 36:{
                    m = BORROW_AGREE_LEND;
                    break;
                }
                case 40:{
                    m = BORROW_CANCEL_APPLY;
                    break;
                }
                case 45:{
                    m = BORROW_REPLY;
                    break;
                }
                case 41:{
                    m = BORROW_SUCCESS;
                    break;
                }
                case 42:{
                    m = REPLY_RECOURSE_TRANSFER;
                    break;
                }
                case 4:{
                    m = TRANSFER_RECOURSE_FRIEND;
                    break;
                }
                case 5:{
                    m = REPLY_RECOURSE;
                    break;
                }
                case 3:{
                    m = TRANSFER_RECOURSE;
                    break;
                }
                case 2:{
                    m = ASK_RECOURSE;
                    break;
                }
                case 1000:{
                    m = GROUP;
                    break;
                }
                // Any code with no case lands here and leaves m null. That includes 100 to 103,
                // the codes of the four group-change constants, and any negative or unknown
                // number.
                default:
                    break;
            }

            // Callers must check for null before using the result; passing null straight to
            // getRelateType throws a NullPointerException, because a switch on a null enum does.
            return m;
        }
    }

    /**
     * The value field is public and final, so callers read it directly; no getter exists. The
     * codes 10001–10006 and 20002–20006 are all distinct.
     */
    public enum RequestCode {
        SQUARE_HELP_REPLY(10001),
        SQUARE_HELP_APPLY(10002),
        SQUARE_HELP_CANCEL_APPLY(10003),
        SQUARE_GY_EVENT_REPLY(10004),
        SQUARE_SY_EVENT_REPLY(10005),
        HOME_CARE_EDIT(10006),
        
        MODIFY_GROUP(20002),
        PUBLISEH_NEWS(20003),
        VIEW_GROUP(20004),
        ADD_CONTACTER(20005),
        REQUEST_LOGIN(20006);

        public final int  value;
        RequestCode(int code) {
            value = code;
        }
    }

    /**
     * Fields of an interface are implicitly public static final, so these four are constants
     * without the modifiers written out.
     */
    public interface AddContacterStatus {
        int WAIT_MY_CONFIRM = 1;
        int WAIT_CONFIRM = 2;
        int REFUSED = 3;
        int SUCCESS = 4;
    }
    
    /**
     * Coarse categories that notices are sorted into. getValue is not unique: CHAT, TALK_GROUP and
     * GROUP_SERVICE all return 1, so only the enum constant, not its number, tells those three
     * apart.
     */
    public enum RelateType {
        ACTIVITY(2),
        NEWS(3),
        HELP(4),
        AID(5),
        FRIEND(6),
        CERTIFIED(7),
        BORROW(8),
        GROUP(9),
        OTHER(0),
        /**
         * chat
         */
        CHAT(1),
        TALK_GROUP(1),
        GROUP_SERVICE(1);

        private int v;

        private RelateType(int v) {
            this.v = v;
        }

        public int getValue() {
            return v;
        }
        
        /**
         * Sorts notice types into categories through grouped fall-through cases. For example,
         * REPLY_RECOURSE (code 5) gives HELP, whose value is 4, while ADD_FRIEND gives FRIEND. A
         * null argument throws a NullPointerException from the switch.
         */
        public static RelateType getRelateType(NoticeType mType) {
            // OTHER is the fallback for every type that no case lists, such as ACTIVITY_TRANSFER,
            // REWARD_TRANSFER_FRIEND, CERTIFIED_FORGO and the four group-change types.
            RelateType type = OTHER;
            switch (mType) {
                case ASK_RECOURSE:
                case TRANSFER_RECOURSE:
                case AID_ACCEPT:
                case AID_FORGO:
                case AID_CONFIRM_FORGO:
                case AID_SYS_CONFIRM_FORGO:
                case AID_INTENT_MY_CANCEL:
                case AID_GET_POINT:{
                    type = AID;
                    break;
                }
                case TRANSFER_RECOURSE_FRIEND:
                case REPLY_RECOURSE:
                case AID_INTENT:
                case AID_DISPUTE_FORGO:
                case AID_INTENT_CANCEL:
                case AID_PAY_POINT:
                case AID_SYS_PAY_POINT:
                case EXPIRED_HELP:
                case REPLY_RECOURSE_TRANSFER:{
                    type = HELP;
                    break;
                }
                case REPLY_ACTIVITY:
                case ACTIVITY_APPLY:
                case ACTIVITY_APPLY_CANCEL:
                case ACTIVITY_TRANSFER_FRIEND:
                case REPLY_ACTIVITY_TRANSFER:{
                    type = ACTIVITY;
                    break;
                }
                // MY_HELP is put in the chat category, so isNotice reports false for it.
                case MY_HELP:{
                    type = CHAT;//同会话类型
                    break;
                }
                case ADD_FRIEND:
                case CONFRIM_FIREND:{
                    type = FRIEND;
                    break;
                }
                // These types go to GROUP_SERVICE, which isNotice also reports as false, even
                // though the other activity types above go to ACTIVITY.
                case ACTIVITY_APPLY_CHECK:
                case ACTIVITY_CANCEL:
                case ACTIVITY_APPLY_SUCCESS:
                case GROUP:{
                    type = GROUP_SERVICE;//组服务
                    break;
                }
                case CERTIFIED_APPLY:
                case CERTIFIED_ACCEPT:
                case CERTIFIED_APPLY_CANCEL:{
                    type = CERTIFIED;
                    break;
                }
                case NEWS_AGREE:
                case NEWS_REPLY:
                case NEWS_REPLY_TRANSFER:{
                    type = NEWS;
                    break;
                }
                case BORROW_CONFIRM_RETURN:
                case BORROW_AGREE_LEND:
                case BORROW_RESELECT:
                case BORROW_FROZEN:
                case BORROW_APPLY:
                case BORROW_CANCEL_APPLY:
                case BORROW_REPLY:
                case BORROW_SUCCESS:{
                    type = BORROW;
                    break;
                }
                // Types with no case reach here and keep OTHER, which isNotice counts as a notice.
                default:
                    break;
            }
            
            return type;
        }
        
        /**
         * Compares identities, not getValue: all three excluded constants share the value 1, but
         * OTHER (0) and the other categories pass. For example, HELP.isNotice() is true and
         * TALK_GROUP.isNotice() is false.
         */
        public boolean isNotice() {
            return this != CHAT && this != GROUP_SERVICE && this != TALK_GROUP;
        }
    }
    
    //借阅参与者操作
    public enum ShareResourceOperation {
        /**
         * Operations a participant can take on a borrowed item. Each one is listed once with its
         * meaning in the trailing comment, and declaration order fixes ordinal().
         */
        FROZEN,//冻结
        FREE,//解冻
        REQUEST_RETURN,//主动求还
        CONFIRM_RETURN,//确认归还
        REQUSET_BORROW,//申请借阅
        CONFIRM_BORROW,//同意借出
        RESELECT,//重选借阅人
        CANCEL_BORROW;//取消借阅
    }
    
    //借阅共享资源状态
    public enum ShareResourceStatus {
        /**
         * Declaration order fixes ordinal() and the order of values(), from FREE (0) to DONE (4),
         * so inserting a constant shifts every later ordinal.
         */
        FREE,//可借
        OUT,//已借出
        FROZEN,//冻结
        WAIT_CONFIRM,//申请中
        DONE;//已归还 
    }
    
    /**
     * Each constant carries a display label, read through description(). RXBBM_COLLEGE is the only
     * constant declared.
     */
    public enum HelpInnerTopic {
        RXBBM_COLLEGE("入学帮帮忙");
        
        String description;
        
        private HelpInnerTopic(String description) {
            this.description = description;
        }
        
        /**
         * Returns the label given to the constructor. The field is package-private and not final,
         * so code in the same package can change it.
         */
        public String description() {
            return description;
        }
    };
    
}
