/*
 * Robolectric tests of the home tab: its square activity and share lists, the my-cares rows and
 * editor, and the discovery menu. Data is seeded with form POSTs to the backend (post, publish),
 * or by placing an item straight into the backend's borrows table by reflection (share). signIn
 * also copies the server config into the current Application's preferences before any screen
 * starts. Lists are read by having the adapter bind every position (rowTexts, row by list), so
 * rows off screen count too, while row by activity climbs from a matching text to its nearest
 * clickable ancestor.
 */
package org.galdarix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.ActivityDetailActivity;
import org.galdarix.activitys.TabDiscoveryActivity;
import org.galdarix.activitys.TabHomeActivity;
import org.galdarix.activitys.borrow.BorrowDetailActivity;
import org.galdarix.activitys.care.CareRewardActivity;
import org.galdarix.activitys.care.CareRxbbmActivity;
import org.galdarix.activitys.care.EditCareListActivity;
import org.galdarix.activitys.donate.DonateListActivity;
import org.galdarix.activitys.group.AroundGroupTabActivity;
import org.galdarix.activitys.job.NgoJobActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants.RequestCode;
import org.galdarix.common.util.LoadDataTypeDescription;
import org.galdarix.common.util.SharePreferenceUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Obj;

/** The home tab's square lists and rows, my cares on it, the discovery menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

	/** A place of these tests only (other tests use the default fix), so the nearest rows are ours. */
	static final double LAT = 30.2741, LNG = 120.1551;

	@Test
	public void squareTabsListRunningActivitiesNearestOrNewestFirst() throws Exception {
		// The coordinate is set before the home screen starts, so its nearby queries use this
		// file's point.
		String token = Session.register(Session.newMobile(), "secret1");
		signIn(token);
		sp().setCoordinate(LNG, LAT);
		// The Location header of the group POST holds the new group's id; the nanoTime suffix
		// keeps the name unique across runs.
		String group = post(token, "createCommunity", "com.name=西湖志愿队" + System.nanoTime() + "&com.lat=" + LAT
				+ "&com.lng=" + LNG).getString("Location");
		long near = publish(token, group, "湖边捡垃圾", LAT, LNG);
		// The far event lies 0.05 degrees of latitude north, about 5.6 km, while the near one sits
		// on the point itself.
		long far = publish(token, group, "山上种树", LAT + 0.05, LNG);

		TabHomeActivity home = Robolectric.buildActivity(TabHomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TabHomeActivity.class)).setup().get();
		TextView nearby = home.findViewById(R.id.home_square_gyhd_rb), others = home.findViewById(R.id.home_square_syhd_rb);
		// Both tab labels must fit on a single line.
		assertEquals(List.of("Nearby events", 1, "Other events", 1), List.of(nearby.getText().toString(),
				nearby.getLineCount(), others.getText().toString(), others.getLineCount()));
		nearby.performClick();
		ListView list = home.findViewById(R.id.homeListView);
		waitFor(() -> rowTexts(list), "湖边捡垃圾", "山上种树");
		List<String> texts = rowTexts(list);
		// The nearby tab orders by distance, so the near event comes before the far one.
		assertTrue(texts.toString(), texts.indexOf("湖边捡垃圾") < texts.indexOf("山上种树"));

		home.findViewById(R.id.home_square_syhd_rb).performClick();
		// The other tab puts the far event first; it was published second, which fits newest-first
		// order.
		Ui.until(() -> rowTexts(list).indexOf("山上种树") >= 0
				&& rowTexts(list).indexOf("山上种树") < rowTexts(list).indexOf("湖边捡垃圾"));
		// Choosing the second tab stores tab index 1 in the preferences.
		assertEquals(1, sp().getSquareTab());

		row(list, "湖边捡垃圾").performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(near, open.getLongExtra("activityId", 0));
		row(list, "山上种树").performClick();
		assertEquals(far, shadowOf(home).getNextStartedActivity().getLongExtra("activityId", 0));
	}

	@Test
	public void shareTabListsItemsToBorrowAndOpensOne() throws Exception {
		UserInfo owner = signIn(Session.register(Session.newMobile(), "secret1"));
		sp().setCoordinate(LNG, LAT);
		// The kettle sits 0.01 degrees north of the ladder, so the ladder, though stored later,
		// must come first.
		long kettle = share(owner.getId(), "电水壶", "可以借用一周", LAT + 0.01);
		share(owner.getId(), "折叠梯", "两米高的梯子", LAT);

		TabHomeActivity home = Robolectric.buildActivity(TabHomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TabHomeActivity.class)).setup().get();
		// the screen first loads the tab it opens on; a tab tapped while that load runs is left unloaded
		Ui.until(() -> sp().getSquareLoadTime(LoadDataTypeDescription.SQUARE_GYHD) != null);
		home.findViewById(R.id.home_square_share_rb).performClick();
		ListView list = home.findViewById(R.id.homeListView);
		waitFor(() -> rowTexts(list), "#电水壶# 可以借用一周", "#折叠梯# 两米高的梯子");
		List<String> texts = rowTexts(list);
		assertTrue(texts.toString(), texts.indexOf("#折叠梯# 两米高的梯子") < texts.indexOf("#电水壶# 可以借用一周"));
		// Each row also shows the lender's user name.
		assertTrue(texts.contains(owner.getUserName()));

		row(list, "#电水壶# 可以借用一周").performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(BorrowDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(kettle, open.getLongExtra("borrow.resource.id", 0));
	}

	@Test
	public void myCaresOpenTheirScreensAndEditingThemRebuildsTheList() throws Exception {
		String token = Session.register(Session.newMobile(), "secret1");
		// The care is followed before sign-in, so the home screen's first load includes it.
		post(token, "addFollowUrl", "targetId=2&targetType=3");
		signIn(token);
		TabHomeActivity home = Robolectric.buildActivity(TabHomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TabHomeActivity.class)).setup().get();
		home.findViewById(R.id.home_square_gyhd_rb).performClick();
		waitFor(() -> texts(home), "爱心悬赏", "入学帮帮忙");
		row(home, "爱心悬赏").performClick();
		assertEquals(CareRewardActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		row(home, "入学帮帮忙").performClick();
		assertEquals(CareRxbbmActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.homeCareEditBtn).performClick();
		// The edit button is started for result with the HOME_CARE_EDIT code; the editor is built
		// from that same intent.
		ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(RequestCode.HOME_CARE_EDIT.value, edit.requestCode);
		EditCareListActivity editor = Robolectric.buildActivity(EditCareListActivity.class, edit.intent).setup().get();
		waitFor(() -> texts(editor), "入学帮帮忙", "Unfollow");
		row(editor, "Unfollow").performClick();
		Ui.until(() -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// After unfollowing, the stored care ids hold only 1, as sorted joins them.
		assertEquals("1", sorted(sp().getMyCareIds()));
		// Handing the editor's result back to home makes it rebuild its care rows, and the
		// unfollowed one disappears.
		shadowOf(home).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		Ui.until(() -> !shows(home, "入学帮帮忙"));
		assertTrue(shows(home, "爱心悬赏"));
	}

	@Test
	public void discoveryMenuOpensNearbyGroupsDonationPointsAndJobs() throws Exception {
		signIn(Session.register(Session.newMobile(), "secret1"));
		TabDiscoveryActivity discovery = Robolectric.buildActivity(TabDiscoveryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TabDiscoveryActivity.class)).setup().get();
		int[] items = { R.id.discoveryFJQ, R.id.discoveryJZWP, R.id.discoveryGYZP };
		Class<?>[] screens = { AroundGroupTabActivity.class, DonateListActivity.class, NgoJobActivity.class };
		String[] words = { "Groups near me", "Donation points", "NGO jobs" };
		// The three arrays are parallel: each index pairs a menu item, the screen it opens and its
		// label.
		for (int i = 0; i < items.length; i++) {
			assertTrue(discovery.findViewById(items[i]).isShown());
			assertEquals(words[i], ((TextView) discovery.findViewById(items[i])).getText().toString());
			discovery.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(discovery).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/**
	 * Session.signIn, plus the server config in this test's own preferences: SharePreferenceUtil
	 * keeps the first test's Application, while ServerConfigUtil reads the current one's file once.
	 */
	public static UserInfo signIn(String token) throws Exception {
		UserInfo user = Session.signIn(token);
		// commit writes synchronously, so the value is in the file before the next screen reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info_file", 0).edit()
				.putString("server.config", sp().getServerConfig()).commit();
		return user;
	}

	public static SharePreferenceUtil sp() {
		return SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
	}

	public static String sorted(Integer[] ids) {
		// The array passed in is sorted in place; ids are joined with commas, and an empty array
		// gives "".
		Arrays.sort(ids);
		StringBuilder s = new StringBuilder();
		for (Integer i : ids) {
			s.append(s.length() == 0 ? "" : ",").append(i);
		}
		return s.toString();
	}

	public static List<String> texts(Activity a) {
		return Ui.texts(a.getWindow().getDecorView(), new ArrayList<String>());
	}

	/** The texts of every row of the list as the adapter binds them (the rows a user scrolls through). */
	public static List<String> rowTexts(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh view for each position, so every row
			// counts whether laid out or not, in adapter order.
			collect(list.getAdapter().getView(i, null, list), out);
		}
		return out;
	}

	public static void collect(View v, List<String> out) {
		// Views that are not VISIBLE are skipped with their children, and empty texts are left
		// out.
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The list row (as bound by the adapter) that shows the text. */
	public static View row(ListView list, String text) {
		// Returns the first position whose bound view holds the text; that view is not attached to
		// the list.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			List<String> texts = new ArrayList<String>();
			collect(v, texts);
			if (texts.contains(text)) {
				return v;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Waits until the texts shown hold the wanted ones (the error names what is shown instead). */
	public static void waitFor(Supplier<List<String>> shown, String... wanted) {
		try {
			Ui.until(() -> shown.get().containsAll(Arrays.asList(wanted)));
		} catch (AssertionError e) {
			// The shown texts are read again when the wait fails, so the message reflects the
			// screen at that moment.
			throw new AssertionError(Arrays.toString(wanted) + " not in " + shown.get());
		}
	}

	public static boolean shows(Activity a, String text) {
		return texts(a).contains(text);
	}

	/** The clickable row (a list row or a care row) that shows the text. */
	public static View row(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the query, ignoring case, so
		// the exact check below filters the hits.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (text.equals(((TextView) v).getText().toString())) {
				// The climb starts at the text view itself and stops at the root, whose parent is
				// not a View.
				for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
					if (p.hasOnClickListeners()) {
						return p;
					}
				}
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** An activity of the group from now + 1 h to now + 3 h, at the given point. */
	public static long publish(String token, String group, String subject, double lat, double lng) throws Exception {
		// Sign-up closes 30 minutes from now, the event starts in one hour (3600000 ms) and ends
		// in three.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		return post(token, "web_publish_activity", "activity.communityId=" + group + "&activity.subject=" + enc(subject)
				+ "&activity.body=" + enc(subject + "，欢迎参加") + "&activity.startTime=" + enc(f.format(new Date(now + 3600000)))
				+ "&activity.endTime=" + enc(f.format(new Date(now + 3 * 3600000))) + "&activity.dueTime="
				+ enc(f.format(new Date(now + 1800000))) + "&activity.address=" + enc("西湖") + "&activity.lat=" + lat
				+ "&activity.lng=" + lng).getLong("id");
	}

	/**
	 * An item free to borrow. Items are lent through the borrow screens (another area); here it is
	 * put into the backend's store as its add call stores it.
	 */
	public static long share(long userId, String name, String description, double lat) throws Exception {
		// The static borrows field of backend.Store is read, and its add(Obj) method is called on
		// it, even though both are private.
		Field borrows = Class.forName("backend.Store").getDeclaredField("borrows");
		borrows.setAccessible(true);
		Object table = borrows.get(null);
		Method add = table.getClass().getDeclaredMethod("add", Obj.class);
		add.setAccessible(true);
		Obj item = (Obj) add.invoke(table, new Obj().with("userId", userId).with("name", name)
				.with("description", description).with("category", "生活用品").with("credits", 2).with("count", 0)
				.with("publishAt", new Date()).with("images", new ArrayList<String>()).with("needCertified", false)
				.with("lat", lat).with("lng", LNG).with("status", "FREE"));
		// The id comes from the Obj that add returns.
		return item.longNum("id");
	}

	public static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** A form POST to the backend as the token's user: its JSON answer, plus the Location header. */
	public static JSONObject post(String token, String resource, String form) throws Exception {
		// The backend is started before connecting, since these tests may post before any screen
		// has run.
		Backend.start();
		Application app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier(resource, "string", app.getPackageName());
		HttpURLConnection c = (HttpURLConnection) new URL(Backend.host() + app.getString(id)).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", "userToken=" + token);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		(c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()).transferTo(body);
		assertEquals(resource + ": " + body, 200, c.getResponseCode());
		String text = body.toString("UTF-8");
		// An empty body becomes an empty object; a missing Location header puts null, which leaves
		// no Location key.
		JSONObject answer = new JSONObject(text.isEmpty() ? "{}" : text);
		return answer.put("Location", c.getHeaderField("Location"));
	}
}
