/*
 * Robolectric tests of the borrow screens against a local backend. Setup goes straight to HTTP
 * endpoints through post and get. Each endpoint is named by a string resource whose "1$"
 * placeholder takes an id, and every call sends a user's token as the userToken cookie. The app is
 * then signed in as one user, screens are started with start or openDetail, and assertions read
 * the texts on screen through waitForTexts and rowOf, together with the server's own answers.
 * answer fails any helper call that does not return 200. The tall h2000dp screen lets lists lay
 * out more rows as children, which is what rowOf searches.
 */
package org.galdarix.borrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.borrow.AddShareResourceActivity;
import org.galdarix.activitys.borrow.BorrowDetailActivity;
import org.galdarix.activitys.borrow.BorrowHomeActivity;
import org.galdarix.activitys.borrow.BorrowUserManageActivity;
import org.galdarix.activitys.borrow.MyBorrowActivity;
import org.galdarix.activitys.borrow.MyLendActivity;
import org.galdarix.activitys.tool.ReplyWindowActivity;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.common.util.SharePreferenceUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Borrowing shared items through the borrow screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BorrowTest {

	/** The device's fix (the location stand-in's default): items shared there are 0 m away. */
	private static final String LAT = "39.915119", LNG = "116.403963";

	@Test
	public void shareAnItemWithPhotos() throws Exception {
		String me = token();
		Session.signIn(me);
		// A stored coordinate lets the screen fill the place field by itself, which is awaited
		// next.
		SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setCoordinate(116.4, 39.9);
		Activity add = start(AddShareResourceActivity.class, new Intent());
		EditText place = add.findViewById(R.id.selectPlace);
		Ui.until(() -> place.getText().length() > 0);

		add.findViewById(R.id.submit_btn).performClick();
		// Submitting with no name shows the name-invalid toast and posts nothing.
		assertEquals(add.getString(R.string.borrow_new_name_invalid), ShadowToast.getTextOfLatestToast());

		((EditText) add.findViewById(R.id.resourceName)).setText("Tent");
		((EditText) add.findViewById(R.id.description)).setText("A two-person tent");
		((EditText) add.findViewById(R.id.credits)).setText("5");
		// Two passes through the image picker, each returning a temporary JPEG as the "output"
		// extra, so two images are expected at the end.
		for (int i = 0; i < 2; i++) {
			add.findViewById(R.id.selectImageBtn).performClick();
			Intent pick = shadowOf(add).getNextStartedActivity();
			assertEquals(SelectImageActivity.class.getName(), pick.getComponent().getClassName());
			shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("output", Uri.fromFile(jpeg())));
		}
		add.findViewById(R.id.submit_btn).performClick();
		Intent[] detail = new Intent[1];
		// The submit answers in the background; the lambda stores the started intent in an array
		// because lambdas can only capture effectively final locals.
		Ui.until(() -> (detail[0] = shadowOf(add).getNextStartedActivity()) != null);

		assertEquals(BorrowDetailActivity.class.getName(), detail[0].getComponent().getClassName());
		// The detail intent carries the new item's id; -1 is only the default if the extra is
		// missing.
		JSONObject res = get(me, "web_borrow_detail", detail[0].getLongExtra("borrow.resource.id", -1), "")
				.getJSONObject("resource");
		assertEquals("Tent", res.getString("name"));
		assertEquals("A two-person tent", res.getString("description"));
		assertEquals(5, res.getInt("credits"));
		// No category was entered, so this is the value the screen sends on its own.
		assertEquals("生活用品", res.getString("category"));
		assertEquals(2, res.getJSONArray("images").length());
		assertTrue(add.isFinishing());
	}

	@Test
	public void browseItemsNearMe() throws Exception {
		String other = token();
		long drill = share(other, "Drill");
		// Ladder is shared after Drill, at the same place, and is expected above it in the list.
		share(token(), "Ladder");
		Session.signIn();
		Activity home = start(BorrowHomeActivity.class, new Intent());
		// Rows show "#name# description", and share() sets the description to the name plus " to
		// lend".
		List<String> texts = waitForTexts(home, "#Drill# Drill to lend");

		assertTrue(texts.indexOf("#Ladder# Ladder to lend") < texts.indexOf("#Drill# Drill to lend"));
		assertTrue(texts.contains("Lent 0 times"));
		rowOf((ListView) home.findViewById(R.id.listView), "#Drill# Drill to lend").performClick();
		// Clicking a row opens the detail with that item's id.
		assertEquals(drill, shadowOf(home).getNextStartedActivity().getLongExtra("borrow.resource.id", -1));
	}

	@Test
	public void myLendListsOnlyMyItems() throws Exception {
		String me = token();
		share(me, "Kettle");
		share(me, "Stool");
		share(token(), "Someone's lamp");
		Session.signIn(me);
		Activity lend = start(MyLendActivity.class, new Intent());
		List<String> texts = waitForTexts(lend, "#Kettle# Kettle to lend");

		assertTrue(texts.contains("#Stool# Stool to lend"));
		// An item shared by another user must not appear in my lend list.
		assertFalse(texts.contains("#Someone's lamp# Someone's lamp to lend"));
	}

	@Test
	public void viewAnItemWithItsReplies() throws Exception {
		String owner = token(), reader = token();
		long id = share(owner, "Camera");
		post(reader, "web_reply", "", "relateId=" + id + "&type=BORROW&body=" + enc("Is it digital?"));
		post(owner, "web_reply", "", "relateId=" + id + "&type=BORROW&body=" + enc("Yes, 20 MP"));
		Session.signIn(reader);
		Activity detail = openDetail(id);
		List<String> texts = waitForTexts(detail, "Yes, 20 MP");

		assertTrue(texts.contains("#Camera# Camera to lend"));
		assertTrue(texts.contains("Is it digital?"));
		// A reader who is not the owner sees the borrow action and no menu button.
		assertEquals(detail.getString(R.string.borrow_op_borrow), ctrl(detail).getText().toString());
		assertFalse(detail.findViewById(R.id.menu_btn).isShown());
		post(owner, "web_reply", "", "relateId=" + id + "&type=BORROW&body=" + enc("Come by at six"));
		// A pull refresh must bring in the newer reply while keeping the earlier ones.
		Ui.pull((ListView) detail.findViewById(R.id.detailListView));
		assertTrue(waitForTexts(detail, "Come by at six").contains("Is it digital?"));

		Session.signIn(owner);
		Activity mine = openDetail(id);
		waitForTexts(mine, "Yes, 20 MP");
		assertEquals(View.VISIBLE, mine.findViewById(R.id.menu_btn).getVisibility());
		// For the owner, the menu shows and the control offers freezing instead of borrowing.
		assertEquals(mine.getString(R.string.borrow_op_frozen), ctrl(mine).getText().toString());
	}

	@Test
	public void borrowLifecycleThroughTheDetailButton() throws Exception {
		String owner = token(), borrower = token();
		long id = share(owner, "Bike");
		long borrowerId = Session.signIn(borrower).getId();
		Activity detail = openDetail(id);
		press(detail, R.string.borrow_op_borrow);
		// The borrow dialog's view is the reason edit box.
		EditText reason = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		reason.setText("for a trip");
		confirm();
		// The label changes to cancel once the application is stored, and the server confirms
		// isApplied.
		Ui.until(() -> ctrl(detail).getText().toString().equals(detail.getString(R.string.borrow_op_cancel)));
		assertTrue(get(borrower, "web_borrow_detail", id, "").getBoolean("isApplied"));

		// The owner picks this borrower directly through the server, and the borrower then reopens
		// the detail to confirm.
		post(owner, "web_borrow_myLend", "", "shareResourceId=" + id + "&borrowUserId=" + borrowerId);
		Activity again = openDetail(id);
		press(again, R.string.borrow_op_confirm_in);
		confirm();
		Ui.until(() -> ctrl(again).getText().toString().equals(again.getString(R.string.borrow_op_requestReturn)));
		// Once the borrower confirms receipt the item is OUT and the control offers a return
		// request.
		assertEquals("OUT", get(owner, "web_borrow_detail", id, "").getString("status"));

		Session.signIn(owner);
		Activity mine = openDetail(id);
		press(mine, R.string.borrow_op_return);
		confirm();
		Ui.until(() -> ctrl(mine).getText().toString().equals(mine.getString(R.string.borrow_op_frozen)));
		JSONObject back = get(owner, "web_borrow_detail", id, "");
		assertEquals("FREE", back.getString("status"));
		// Marking the return frees the item and raises its lent count to 1.
		assertEquals(1, back.getJSONObject("resource").getInt("count"));

		press(mine, R.string.borrow_op_frozen);
		confirm();
		Ui.until(() -> ctrl(mine).getText().toString().equals(mine.getString(R.string.borrow_op_cancel_frozen)));
		// Freezing sets the status to FROZEN and the label to cancel-frozen.
		assertEquals("FROZEN", get(owner, "web_borrow_detail", id, "").getString("status"));
	}

	@Test
	public void ownerPicksOneApplicant() throws Exception {
		String owner = token(), first = token(), second = token();
		long id = share(owner, "Projector");
		post(first, "web_borrow_apply", "", "shareResourceId=" + id + "&reason=" + enc("club meeting"));
		post(second, "web_borrow_apply", "", "shareResourceId=" + id + "&reason=" + enc("movie night"));
		// get with a null id puts "null" in place of any "1$"; this resource answers the user of
		// the token.
		long secondId = get(second, "web_login_url", null, "").getJSONObject("user").getLong("id");
		Session.signIn(owner);
		Activity manage = start(BorrowUserManageActivity.class, new Intent().putExtra("borrow.resource.id", id));
		List<String> texts = waitForTexts(manage, "movie night");

		assertTrue(texts.contains("club meeting"));
		assertTrue(texts.contains(manage.getString(R.string.borrow_apply_users)));
		View row = rowOf((ListView) manage.findViewById(R.id.listView), "movie night");
		row.findViewById(R.id.menuBtn).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The menu entry is looked up by the string resource id used as a view id.
		menu.getContentView().findViewById(R.string.borrow_select_lend_to).performClick();
		waitForTexts(manage, manage.getString(R.string.borrow_current_borrow_user));

		assertEquals("选择成功", ShadowToast.getTextOfLatestToast());
		JSONObject detail = get(owner, "web_borrow_detail", id, "");
		assertEquals("WAIT_CONFIRM", detail.getString("status"));
		// Picking an applicant puts the item in WAIT_CONFIRM with that applicant as the borrower.
		assertEquals(secondId, detail.getLong("borrowUserId"));
		assertTrue(Ui.texts(manage.getWindow().getDecorView(), new ArrayList<String>())
				.contains(manage.getString(R.string.borrow_apply_user_title_2)));
	}

	@Test
	public void replyFromMyBorrowRecords() throws Exception {
		String owner = token(), me = token();
		long id = share(owner, "Guitar");
		post(me, "web_borrow_apply", "", "shareResourceId=" + id + "&reason=x");
		// A numeric methodOrId fills "1$" and is sent as a tunnelled PUT, here freezing the item.
		post(owner, "web_borrow_shareResource_url", String.valueOf(id), "frozen=true");
		Session.signIn(me);
		Activity records = start(MyBorrowActivity.class, new Intent());
		waitForTexts(records, "#Guitar# Guitar to lend");
		menuOf(records, "#Guitar# Guitar to lend", R.string.borrow_my_borrow_menu_reply);
		Intent open = shadowOf(records).getNextStartedActivity();
		assertEquals(ReplyWindowActivity.class.getName(), open.getComponent().getClassName());

		Activity reply = start(ReplyWindowActivity.class, open);
		((EditText) reply.findViewById(R.id.sendContent)).setText("Thanks anyway");
		reply.findViewById(R.id.sendBtn).performClick();
		Ui.until(reply::isFinishing);

		JSONArray replies = get(me, "web_reply", null, "relateId=" + id + "&type=BORROW").getJSONArray("data");
		// The newest reply is expected first in the returned data.
		assertEquals("Thanks anyway", replies.getJSONObject(0).getString("text"));
	}

	@Test
	public void myBorrowRecordsShowTheirStateAndCancel() throws Exception {
		String owner = token(), me = token();
		long pending = share(owner, "Scooter");
		long returned = share(owner, "Tripod");
		post(me, "web_borrow_apply", "", "shareResourceId=" + pending + "&reason=x");
		post(me, "web_borrow_apply", "", "shareResourceId=" + returned + "&reason=y");
		long meId = Session.signIn(me).getId();
		post(owner, "web_borrow_myLend", "", "shareResourceId=" + returned + "&borrowUserId=" + meId);
		// returned goes through pick, confirm and the owner's delete, so it ends as a finished
		// record, while pending stays at the applied state.
		post(me, "web_borrow_query_myBorrow", "", "shareResourceId=" + returned);
		post(owner, "web_borrow_query_myLend_url", "delete", "shareResourceId=" + returned);
		Activity records = start(MyBorrowActivity.class, new Intent());
		List<String> texts = waitForTexts(records, "#Scooter# Scooter to lend");

		int s = texts.indexOf("#Scooter# Scooter to lend"), t = texts.indexOf("#Tripod# Tripod to lend");
		// Each record's title is followed by its two status texts, so they are read at title index
		// +1 and +2.
		assertEquals(records.getString(R.string.borrow_status_apply), texts.get(s + 1));
		assertEquals(records.getString(R.string.borrow_status_going), texts.get(s + 2));
		assertEquals(records.getString(R.string.borrow_status_apply_success), texts.get(t + 1));
		assertEquals(records.getString(R.string.borrow_status_done), texts.get(t + 2));

		// With the server out of reach the cancel fails, and the record stays.
		Ui.whileServerDown(() -> {
			// The cancel is tried while the server is unreachable; the timeout toast is expected
			// and the record must stay.
			menuOf(records, "#Scooter# Scooter to lend", R.string.borrow_my_borrow_menu_cancel);
			Ui.until(() -> "连接超时".equals(ShadowToast.getTextOfLatestToast()));
		});
		assertTrue(Ui.texts(records.getWindow().getDecorView(), new ArrayList<String>()).contains("#Scooter# Scooter to lend"));

		// The same cancel with the server back removes the row and clears isApplied on the server.
		menuOf(records, "#Scooter# Scooter to lend", R.string.borrow_my_borrow_menu_cancel);
		Ui.until(() -> !Ui.texts(records.getWindow().getDecorView(), new ArrayList<String>())
				.contains("#Scooter# Scooter to lend"));
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertFalse(get(me, "web_borrow_detail", pending, "").getBoolean("isApplied"));
	}

	// ---- helpers

	private static String token() throws Exception {
		// Registers a new user with a new phone number and answers that user's token.
		return Session.register(Session.newMobile(), "secret1");
	}

	/** Shares an item at the device's place, as the share screen posts it (no photos). */
	private static long share(String token, String name) throws Exception {
		// Posts the item at LAT/LNG with 3 points and no certification, and reads the new id from
		// the JSON answer.
		return new JSONObject(post(token, "web_borrow_add", "", "name=" + enc(name) + "&description="
				+ enc(name + " to lend") + "&category=" + enc("工具") + "&point=3&lat=" + LAT + "&lng=" + LNG
				+ "&needCertified=false")).getLong("id");
	}

	/** Starts a screen with its caller's intent and lets its delayed first load (100 ms) go. */
	public static Activity start(Class<? extends Activity> screen, Intent intent) {
		Activity a = Robolectric.buildActivity(screen, intent).setup().get();
		// Idles 200 ms so the screen's first load, delayed by 100 ms, has run before the test
		// reads the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return a;
	}

	private static Activity openDetail(long id) {
		Activity a = start(BorrowDetailActivity.class, new Intent().putExtra("borrow.resource.id", id));
		// The detail is ready only once the control button is shown.
		Ui.until(() -> ctrl(a) != null && ctrl(a).isShown());
		return a;
	}

	private static Button ctrl(Activity detail) {
		return detail.findViewById(R.id.ctrlBtn);
	}

	private static void press(Activity detail, int label) {
		// Waits for the expected label before clicking, so a click never acts on a label left from
		// before the last change.
		Ui.until(() -> ctrl(detail).getText().toString().equals(detail.getString(label)));
		ctrl(detail).performClick();
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the positive button of the latest dialog, so it must be called right after the
		// action that opened it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.until(() -> true);
	}

	/** Waits until the screen shows the text; returns the texts it shows then. */
	public static List<String> waitForTexts(Activity a, String wanted) {
		List<List<String>> seen = new ArrayList<List<String>>();
		Ui.until(() -> {
			// Each snapshot is put at index 0, so seen.get(0) is always the latest one, and it is
			// returned as the snapshot that matched.
			seen.add(0, Ui.texts(a.getWindow().getDecorView(), new ArrayList<String>()));
			return seen.get(0).contains(wanted);
		});
		return seen.get(0);
	}

	public static View rowOf(ListView list, String text) {
		// Only rows laid out as children are searched; rows scrolled out of view are not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Ui.texts(list.getChildAt(i), new ArrayList<String>()).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	private static void menuOf(Activity a, String rowText, int item) {
		rowOf((ListView) a.findViewById(R.id.listView), rowText).findViewById(R.id.menuBtn).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = menu.getContentView().findViewById(R.id.popup_list);
		String label = a.getString(item);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Menu items are matched by their toString containing the label; the click passes a
			// freshly built item view, with the position as the id.
			if (items.getAdapter().getItem(i).toString().contains(label)) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	private static File jpeg() throws Exception {
		File f = File.createTempFile("borrow", ".jpg");
		// An 8×8 all-black RGB image, written as a real JPEG file so the share screen can read it.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String url(String resource) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Turns a resource name into its string id and prefixes the backend host; the "1$"
		// placeholder stays for the caller to fill.
		return Backend.host() + app.getString(app.getResources().getIdentifier(resource, "string", app.getPackageName()));
	}

	/** A form POST as the user of the token; method "put"/"delete" is tunnelled, else "1$" gets it. */
	private static String post(String token, String resource, String methodOrId, String form) throws Exception {
		String u = url(resource);
		// "put" or "delete" adds _method; any other non-empty value fills "1$" and sends a PUT,
		// for example "42" with frozen=true updates item 42; an empty value sends a plain POST.
		if (methodOrId.equals("put") || methodOrId.equals("delete")) {
			u += "?_method=" + methodOrId;
		} else if (!methodOrId.isEmpty()) {
			u = u.replace("1$", methodOrId) + "?_method=put";
		}
		HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", "userToken=" + token);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return answer(c, u);
	}

	private static JSONObject get(String token, String resource, Long id, String query) throws Exception {
		// An empty query still adds a trailing "?", and a null id turns "1$" into "null".
		String u = url(resource).replace("1$", String.valueOf(id)) + "?" + query;
		HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
		c.setRequestProperty("Cookie", "userToken=" + token);
		return new JSONObject(answer(c, u));
	}

	private static String answer(HttpURLConnection c, String u) throws Exception {
		int status = c.getResponseCode();
		// Non-200 answers are read from the error stream so their body reaches the assert message.
		InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
		}
		// Fails with the URL and body whenever the status is not 200.
		assertEquals(u + " " + out, 200, status);
		return out.toString("UTF-8");
	}
}
