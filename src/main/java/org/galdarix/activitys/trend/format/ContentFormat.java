/*
 * Turns a feed item into styled text for display. A static map from a model's exact class to a
 * formatter is filled once in the static block. format() picks the formatter for the model's
 * runtime class, falling back to the Object entry, which only calls String.valueOf. Each formatter
 * fills an HTML template with HTML-escaped model fields and the caller's keyword color, and
 * Html.fromHtml turns the font tags into colored spans. Some formatters compare the viewing user's
 * id with a user id on the model to choose between two templates.
 */
package org.galdarix.activitys.trend.format;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.galdarix.bean.EventInfo;
import org.galdarix.bean.HelpDetail;
import org.galdarix.bean.News;
import org.galdarix.bean.ShareResource;
import org.galdarix.common.util.StringUtil;

@SuppressLint("DefaultLocale")
public class ContentFormat {
    public static final String nameColor = "#d95950"; // 暗红色

    /**
     * Per-class formatter contract; activity is passed through, but none of the shown formatters
     * read it.
     */
    private static interface IFormat {
        CharSequence format(
                Activity activity,
                Object model, String keywordColor, Long currentViewUserId);
    }

    /**
     * Keyed by exact class, and lookup uses getClass(), so a subclass of a registered bean does
     * not match its parent's entry and falls to the Object formatter.
     */
    private static Map<Class<?>, IFormat> formats = new HashMap<Class<?>, IFormat>();

    static {
        formats.put(Object.class, new IFormat() {
            @Override
            public CharSequence format(
                    Activity activity,
                    Object model, String keywordColor, Long currentViewUserId) {
                return String.valueOf(model);
            }
        });

        formats.put(EventInfo.class, new IFormat() {
            // Positional slots: 1 is the forward reason, 2 the action label, 3 the host group, 4
            // the keyword color and 5 the subject; %4$s appears twice, so the label and the
            // subject get the same color.
            String template0 = "%1$s<font color='%4$s'>%2$s</font>由<font color='#d95950'>%3$s</font>主办的活动<font color='%4$s'>%5$s</font>";
            String template1 = "在群<font color='#d95950'>%1$s</font>发起活动<font color='%2$s'>%3$s</font>";

            public CharSequence formatForHost(Activity activity, Object obj, String keywordColor) {
                EventInfo model = (EventInfo) obj;
                String str = String
                        .format(template1, htmlEncode(model.getHostGroup()), keywordColor, htmlEncode(model.getSubject()));
                return Html.fromHtml(str);
            }

            public CharSequence format(Activity activity, Object obj, String keywordColor, Long currentViewUserId) {
                CharSequence ret = null;
                EventInfo model = (EventInfo) obj;
                // Subtype "0" uses the shorter group template; every other subtype, null included,
                // goes to the else branch.
                if ("0".equals(model.getTrendSubType())) {
                    ret = formatForHost(activity, model, keywordColor);
                } else {
                    // 其他
                    String subTitleName = "";
                    String modelOPtion = "";
                    // Only subtype "2" gets its own label and may fill the reason slot, and only
                    // when the reason is non-empty; every other subtype gets the other label and
                    // an empty reason.
                    if ("2".equals(model.getTrendSubType())) {
                        subTitleName = " //转发";
                        if (StringUtils.isNotEmpty(model.getTrendReason())) {
                            modelOPtion = htmlEncode(model.getTrendReason());
                        }
                    } else {
                        subTitleName = "参与";
                    }

                    String str = String
                            .format(template0, modelOPtion, subTitleName, htmlEncode(model.getHostGroup()),
                                    keywordColor, htmlEncode(model.getSubject()));
                    ret = Html.fromHtml(str);
                }
                return ret;
            }
        });

        formats.put(HelpDetail.class, new IFormat() {
            String template0 = "为<font color='#d95950'>%1$s</font>提供帮助，<font color='%2$s'>%3$s</font>%4$s";
            String template1 = "<font color='%1$s'>[求助] </font><font color='%1$s'>%2$s</font>%3$s";

            public CharSequence format(Activity activity, Object obj, String keywordColor, Long currentViewUserId) {
                HelpDetail model = (HelpDetail) obj;
                String subj = "";
                // The subject is wrapped in # marks before escaping, so subject "abc" renders as
                // "#abc#"; a null or empty subject adds nothing.
                if (StringUtil.isEmpty(model.getSubject())) {
                    subj = "";
                } else {
                    subj = "#" + model.getSubject() + "#";
                }
                // currentViewUserId must be non-null because equals is called on it. A match with
                // the author picks template1, which has no user name; any other id picks
                // template0, which includes the escaped user name.
                if (currentViewUserId.equals(model.getUserId())) {
                    String content = String
                            .format(template1, keywordColor, htmlEncode(subj), htmlEncode(model.getDetail()));
                    return Html.fromHtml(content);
                } else {
                    String content = String
                            .format(template0, htmlEncode(model.getUserName()), keywordColor, htmlEncode(subj),
                                    htmlEncode(model.getDetail()));
                    return Html.fromHtml(content);
                }
            }
        });

        formats.put(News.class, new IFormat() {
            String template = "<font color='%1$s'>[动态] </font>%2$s";

            public CharSequence format(Activity activity, Object obj, String keywordColor, Long currentViewUserId) {
                News model = (News) obj;
                return Html.fromHtml(String.format(template, keywordColor, htmlEncode(model.getContent())));
            }
        });

        formats.put(ShareResource.class, new IFormat() {
            String template0 = "分享物品<font color='%1$s'>%2$s</font> %3$s";
            String template1 = "借得物品<font color='%1$s'>%2$s</font> %3$s";

            public CharSequence format(Activity activity, Object obj, String keywordColor, Long currentViewUserId) {
                ShareResource model = (ShareResource) obj;
                // A viewer id equal to the share user id picks template0, and any other value,
                // including a null share user id, picks template1; a null currentViewUserId throws
                // here.
                if (currentViewUserId.equals(model.getShareUserId())) {
                    return Html.fromHtml(String
                            .format(template0, keywordColor, htmlEncode(model.getName()),
                                    htmlEncode(model.getDescription())));
                } else {
                    return Html.fromHtml(String
                            .format(template1, keywordColor, htmlEncode(model.getName()),
                                    htmlEncode(model.getDescription())));
                }
            }
        });
    }

    /**
     * Escapes a field before it goes into a template; null or empty becomes "", so a template
     * never shows the text "null". For example, "a<b" becomes "a&lt;b".
     */
    private static String htmlEncode(String src) {
        return htmlEncode(src, "");
    }

    private static String htmlEncode(String src, String df) {
        return !StringUtil.isEmpty(src) ? TextUtils.htmlEncode(src) : df;
    }

    /**
     * model must be non-null because getClass() is called on it. The Object entry is always
     * registered in the static block, so f is non-null when it is called.
     */
    public static CharSequence format(Activity activity, Object model, String keywordColor, Long currentViewUserId) {
        IFormat f = formats.get(model.getClass());
        if (f == null) {
            f = formats.get(Object.class);
        }
        return f.format(activity, model, keywordColor, currentViewUserId);
    }
}
