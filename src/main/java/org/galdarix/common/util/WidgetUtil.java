package org.galdarix.common.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants;
import org.galdarix.view.UserViewHolder;

/**
 * Small view helpers shared by the screens: visibility, texts, user badges, distances and
 * "time before" labels.
 */
public class WidgetUtil {

	public static void show(View view) {
		view.setVisibility(View.VISIBLE);
	}

	public static void show(View parent, int id) {
		show(parent.findViewById(id));
	}

	public static void hide(View view) {
		view.setVisibility(View.GONE);
	}

	public static void hide(View parent, int id) {
		hide(parent.findViewById(id));
	}

	/**
	 * Shown when flag is true, gone otherwise.
	 */
	public static void toggleByFlag(View view, boolean flag) {
		view.setVisibility(flag ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shown when every bit of flag is set in userFlag (see FlagUtil), gone otherwise.
	 */
	public static void toggleByFlagMatch(View view, int flag, int userFlag) {
		toggleByFlag(view, FlagUtil.isMatch(flag, userFlag));
	}

	/**
	 * Shows the text, or hides the view when the text is empty.
	 */
	public static void toggle4Text(TextView textView, String text) {
		if (StringUtil.isEmpty(text)) {
			hide(textView);
		} else {
			textView.setText(text);
			show(textView);
		}
	}

	public static void setText(View view, CharSequence text) {
		((TextView) view).setText(text);
	}

	public static void setText(View parent, int id, CharSequence text) {
		setText(parent.findViewById(id), text);
	}

	/**
	 * The text, or defaultText when the text is empty.
	 */
	public static void setText(View view, String text, String defaultText) {
		setText(view, StringUtil.isEmpty(text) ? defaultText : text);
	}

	public static void setText(View parent, int id, String text, String defaultText) {
		setText(parent.findViewById(id), text, defaultText);
	}

	/**
	 * Replaces "1$" in the template with the value.
	 */
	public static void setTextByTemplate(String template, TextView textView, int value) {
		textView.setText(StringUtil.replaceParams(template, value));
	}

	/**
	 * A count in the light colour; zero shows as an empty text.
	 */
	public static void setLightNumber(TextView textView, int number) {
		setLightNumber(textView, number, false);
	}

	/**
	 * A count in the light colour; with showZero, zero is shown as "0" instead of an empty text.
	 */
	public static void setLightNumber(TextView textView, int number, boolean showZero) {
		textView.setText(number == 0 && !showZero ? "" : String.valueOf(number));
		textView.setTextColor(Color.parseColor(Constants.LIGHT_COLOR));
	}

	/**
	 * Male and female icons; any other value (e.g. -1, unknown) hides the view.
	 */
	public static void setSexIcon(ImageView imageView, int sex) {
		if (sex == Constants.MALE) {
			imageView.setImageResource(R.drawable.male);
			show(imageView);
		} else if (sex == Constants.FEMALE) {
			imageView.setImageResource(R.drawable.female);
			show(imageView);
		} else {
			hide(imageView);
		}
	}

	/**
	 * The pronoun for the sex: he for male, she otherwise.
	 */
	public static int getSexStringRes(int sex) {
		return sex == Constants.MALE ? R.string.he : R.string.she;
	}

	/**
	 * Name, sex icon and certified badge of a user.
	 */
	public static void setSimpleUserInfo(UserViewHolder holder, String userName, int sex, int flag) {
		holder.getName().setText(userName);
		setSexIcon(holder.getSex(), sex);
		toggleByFlagMatch(holder.getCertified(), FlagUtil.CERTIFIED, flag);
	}

	/**
	 * The same for a container holding the views userName, sex and certifiedFlag.
	 */
	public static void setSimpleUserInfo(ViewGroup container, String userName, int sex, int flag) {
		setSimpleUserInfo(new UserViewHolder(container, R.id.userName, R.id.sex, R.id.certifiedFlag), userName,
				sex, flag);
	}

	/**
	 * The badge of a group type (NGO, ENTERPRISE, STUDENT); a normal group has none. An ImageView
	 * shows the badge itself, a TextView shows it right of its text.
	 */
	public static void setGroupType(View view, String groupType) {
		int icon = 0;
		if (Constants.GroupType.NGO.equals(groupType)) {
			icon = R.drawable.ic_flag_ngo;
		} else if (Constants.GroupType.ENTERPRISE.equals(groupType)) {
			icon = R.drawable.ic_flag_company;
		} else if (Constants.GroupType.STUDENT.equals(groupType)) {
			icon = R.drawable.ic_flag_stu;
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageResource(icon);
			toggleByFlag(view, icon != 0);
		} else {
			((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
		}
	}

	/**
	 * Provided helps, helped persons and help requests of a user.
	 */
	public static void setHelpHistory(TextView textView, int provideHelpNum, int helpPersonNum, int askHelpNum) {
		textView.setText("帮助" + provideHelpNum + "次 帮过" + helpPersonNum + "人 求助" + askHelpNum + "次");
	}

	public static void setHelpHistory(View parent, int id, int provideHelpNum, int helpPersonNum, int askHelpNum) {
		setHelpHistory((TextView) parent.findViewById(id), provideHelpNum, helpPersonNum, askHelpNum);
	}

	/**
	 * A distance in metres as {value, unit}, e.g. 1234 gives {"1", "KM"}.
	 */
	public static String[] getDistance(Context context, int distance) {
		return StringUtil.formatDistance(distance);
	}

	public static void setDistance(TextView textView, int distance) {
		String[] value = StringUtil.formatDistance(distance);
		textView.setText(value[0] + value[1]);
	}

	public static void setDistance(View parent, int id, int distance) {
		setDistance((TextView) parent.findViewById(id), distance);
	}

	/**
	 * How long ago the date was, e.g. "3分钟前".
	 */
	public static String getTimeBefore(Context context, Date date) {
		String[] value = StringUtil.formatBeforeTime(date, context);
		return value[0] + value[1] + context.getString(R.string.before);
	}

	public static void setTimeBefore(TextView textView, Date date) {
		textView.setText(getTimeBefore(textView.getContext(), date));
	}

	public static void setTimeBefore(View parent, int id, Date date) {
		setTimeBefore((TextView) parent.findViewById(id), date);
	}

	/**
	 * Coordinates as "latitude,longitude" with six decimals.
	 */
	public static String getLocation(Double latitude, Double longitude) {
		return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
	}

	/**
	 * The address followed by the place name in brackets; the address alone when there is no name.
	 */
	public static String getAddress(String address, String poiName) {
		return StringUtil.notNullString(address) + StringUtil.addParentheses(poiName);
	}

	public static int dp2Px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The empty-list row: layout stub_text_4_empty (a TextView) showing the text.
	 */
	public static View getStub4Empty(LayoutInflater inflater, String text) {
		TextView view = (TextView) inflater.inflate(R.layout.stub_text_4_empty, null);
		view.setText(text);
		return view;
	}

	/**
	 * Puts the signed-in user first in the list (a new list when it is null) and returns the list.
	 */
	public static List<UserInfo> addCurrentUserIcon(BaseActivity activity, List<UserInfo> users) {
		List<UserInfo> result = users == null ? new ArrayList<UserInfo>() : users;
		result.add(0, SharePreferenceUtil.getInstance(activity.getApplication()).getCurrentUser());
		return result;
	}

	/**
	 * Removes the signed-in user from the list; true when the user was in it.
	 */
	public static boolean removeCurrentUser(BaseActivity activity, List<UserInfo> users) {
		if (users == null) {
			return false;
		}
		Long userId = SharePreferenceUtil.getInstance(activity.getApplication()).getUserId();
		for (Iterator<UserInfo> it = users.iterator(); it.hasNext();) {
			if (userId.equals(it.next().getId())) {
				it.remove();
				return true;
			}
		}
		return false;
	}
}
