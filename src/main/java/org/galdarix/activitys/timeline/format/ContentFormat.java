/*
 * Builds the styled text for one timeline entry. The entry's type selects an HTML template from a
 * static map, the entry's text fields are HTML-escaped and put into it, and Html.fromHtml turns
 * the result into styled text. The caller's colour paints the keyword, while related names get a
 * fixed red written into each template. A type with no template of its own uses the entry under
 * the empty key, which shows the keyword and then the content.
 */
package org.galdarix.activitys.timeline.format;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.galdarix.bean.TimelineInfo;
import org.galdarix.common.util.StringUtil;

@SuppressLint("DefaultLocale")
public class ContentFormat {
	/**
	 * Same value as the colour written literally into the templates below; those templates do not
	 * read this field.
	 */
	public static final String nameColor = "#d95950";

	private interface IFormat {
		CharSequence format(Activity context, TimelineInfo model,
				String keywordColor);
	}

	private static String htmlEncode(String string) {
		return htmlEncode(string, "");
	}

	/**
	 * Null or empty input returns defaultString as it is, without escaping. Any other string has
	 * its markup characters replaced by entities, so it shows as text inside the template.
	 */
	private static String htmlEncode(String string, String defaultString) {
		if (!StringUtil.isEmpty(string)) {
			return TextUtils.htmlEncode(string);
		} else
			return defaultString;
	}

	/**
	 * Zero returns null so the caller can tell there is nothing to show; 5, for example, gives
	 * "+5积分".
	 */
	public static String formatPoint(int point) {
		if (point == 0)
			return null;
		return String.format("+%1$d积分", point);
	}

	/**
	 * Filled once by the static block below and only read afterwards, in format, with the entry's
	 * type as the key.
	 */
	private static Map<String, IFormat> formats = new HashMap<String, IFormat>();
	static {
		formats.put("", new IFormat() {
			String template = "<font color='%1$s'>%2$s</font> %3$s";

			@Override
			public CharSequence format(Activity activity, TimelineInfo model,
					String keywordColor) {
				return Html.fromHtml(String.format(template, keywordColor,
						htmlEncode(model.getKeyword()), htmlEncode(model.getContent())));
			}

		});
		formats.put("invite", new IFormat() {
			String template = "邀请好友<font color='#d95950'>%1$s</font>加入益公民";

			@Override
			public CharSequence format(Activity activity, TimelineInfo model,
					String keywordColor) {
				return Html.fromHtml(String.format(template,
						htmlEncode(model.getRelatedName())));
			}

		});
		formats.put("aid", new IFormat() {
			// When the keyword is empty, a fixed placeholder text fills the brackets instead, so
			// they never show empty.
			String template = "为<font color='#d95950'>%1$s</font>提供首次帮助，<font color='%2$s'>[%3$s]</font>%4$s";

			@Override
			public CharSequence format(Activity activity, TimelineInfo model,
					String keywordColor) {
				return Html.fromHtml(String.format(template,
						htmlEncode(model.getRelatedName()), keywordColor,
						htmlEncode(model.getKeyword(), "求助内容"), htmlEncode(model.getContent())));
			}

		});
		formats.put("joinEvent", new IFormat() {
			String template = "参与由<font color='#d95950'>%1$s</font>主办的公益活动<font color='%2$s'>%3$s</font>";

			@Override
			public CharSequence format(Activity activity, TimelineInfo model,
					String keywordColor) {
				return Html.fromHtml(String.format(template,
						htmlEncode(model.getRelatedName()), keywordColor,
						htmlEncode(model.getKeyword())));
			}

		});

		formats.put("hostEvent", new IFormat() {
			String template = "成功发起公益活动<font color='%1$s'>%2$s</font>";

			@Override
			public CharSequence format(Activity activity, TimelineInfo model,
					String keywordColor) {
				return Html.fromHtml(String.format(template, keywordColor,
						htmlEncode(model.getKeyword())));
			}

		});
		formats.put("share", new IFormat() {
			String template = "成功借出物品<font color='%1$s'>%2$s</font>给<font color='#d95950'>%3$s</font>";

			@Override
			public CharSequence format(Activity activity, TimelineInfo model,
					String keywordColor) {
				return Html.fromHtml(String.format(template, keywordColor,
						htmlEncode(model.getKeyword()),
						htmlEncode(model.getRelatedName())));
			}

		});
		formats.put("donate", new IFormat() {
			String template = "为<font color='#d95950'>%1$s</font>捐赠<font color='%2$s'>%3$s</font>";

			@Override
			public CharSequence format(Activity activity, TimelineInfo model,
					String keywordColor) {
				return Html.fromHtml(String.format(template,
						htmlEncode(model.getRelatedName()), keywordColor,
						htmlEncode(model.getKeyword())));
			}

		});
	}

	/**
	 * A null type or one with no entry falls back to the "" template, so every type gets a result.
	 * The activity is passed through, but no template here reads it.
	 */
	public static CharSequence format(Activity activity, TimelineInfo model,
			String keywordColor) {
		IFormat format = formats.get(model.getType());
		if (format == null)
			format = formats.get("");

		return format.format(activity, model, keywordColor);
	}

}
