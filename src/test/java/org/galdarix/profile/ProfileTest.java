/*
 * Drives the app's profile and certification screens under Robolectric and checks each outcome
 * twice: on the screen, and through direct HTTP calls to the backend. Each test registers fresh
 * users with token() and signs one in through Session. It starts screens with start() and feeds
 * result intents back with receiveResult, the way screens hand values to each other. The HTTP
 * helpers share one rule: url() turns a string resource name into a backend address, and call()
 * sends the token as the userToken cookie and fails the test on any status but 200, so setup steps
 * double as checks.
 */
package org.galdarix.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.ShowOrdersActivity;
import org.galdarix.activitys.setting.AlipayCertifiedActivity;
import org.galdarix.activitys.setting.CertifiedMethodActivity;
import org.galdarix.activitys.setting.GuaranteeApplysActivity;
import org.galdarix.activitys.setting.GuaranteeCertifiedActivity;
import org.galdarix.activitys.setting.PhotoCertifiedActivity;
import org.galdarix.activitys.setting.UserEditorActivity;
import org.galdarix.activitys.setting.UserItemEditorActivity;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.activitys.tool.SelectSchoolActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.security.Encrypter;
import org.galdarix.common.util.FlagUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.ProfileApi;

/** My profile and certification through the setting screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** Nickname and signature through the item editor, sex and birthday through dialogs; an empty nickname is refused. */
	@Test
	public void editMyProfile() throws Exception {
		// Every user made by token() has the password secret1, which the password test relies on
		// as the old password.
		String token = token();
		UserInfo me = Session.signIn(token);
		Activity editor = start(UserEditorActivity.class, new Intent().putExtra("user", me));
		Ui.until(() -> !editor.findViewById(R.id.progressBar).isShown());

		// open() taps the row and builds the item editor from the intent that the tap fired.
		Activity item = open(editor, R.id.ue_nickname_item);
		((EditText) item.findViewById(R.id.ue_nickname)).setText("");
		// The empty nickname is refused before anything is sent, so the toast can be read at once.
		// The same item screen is then reused by save().
		item.findViewById(R.id.user_item_editor_ok_btn).performClick();
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		String nickname = "Nick" + Session.newMobile();
		save(editor, item, R.id.ue_nickname, nickname);
		// open() and save() run in pairs: each pair edits one field and hands the item's result
		// back to the editor.
		save(editor, open(editor, R.id.ue_description_item), R.id.ue_description, "Likes hiking");

		editor.findViewById(R.id.ue_school_item).performClick();
		Intent school = shadowOf(editor).getNextStartedActivity();
		assertEquals(SelectSchoolActivity.class.getName(), school.getComponent().getClassName());
		// The school picker never runs; its result is faked with a value and a schoolId extra.
		shadowOf(editor).receiveResult(school, Activity.RESULT_OK, new Intent().putExtra("value", "复旦大学").putExtra("schoolId", 3L));
		editor.findViewById(R.id.ue_sex_item).performClick();
		ListView sexes = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Picking list item 1 is what later reads back from the server as sex 0.
		sexes.performItemClick(sexes.getChildAt(1), 1, 1);
		editor.findViewById(R.id.ue_birthday_item).performClick();
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 2 is March: 1995, 2, 12 becomes 1995-03-12.
		birthday.updateDate(1995, 2, 12);
		birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The birthday reaches the server after the dialog closes, so the test waits for the
		// stored value before asserting its full form.
		Ui.until(() -> me(token).optString("birthday").startsWith("1995-03-12"));
		// sent at the midnight the picker set
		assertEquals("1995-03-12 00:00:00", me(token).getString("birthday"));

		// One fetch after all edits checks that every field reached the server, not just the last
		// one saved.
		JSONObject stored = me(token);
		assertEquals(nickname, stored.getString("userName"));
		assertEquals("Likes hiking", stored.getString("description"));
		assertEquals(0, stored.getInt("sex"));
		assertEquals("复旦大学", stored.getString("school"));
		// A second editor must show the saved values. Waiting for the nickname first gives the
		// screen time to fill the other fields before they are read.
		Activity again = start(UserEditorActivity.class, new Intent().putExtra("user", me));
		Ui.until(() -> text(again, R.id.ue_nickname).equals(nickname));
		assertEquals("Likes hiking", text(again, R.id.ue_description));
		assertEquals("女", text(again, R.id.ue_sex));
		assertEquals("1995-03-12", text(again, R.id.ue_birthday));
	}

	/** The password needs the old one and a repeated new one; the email needs the code mailed to it. */
	@Test
	public void changePasswordAndEmailWithTheirChecks() throws Exception {
		String token = token();
		UserInfo me = Session.signIn(token);
		Activity editor = start(UserEditorActivity.class, new Intent().putExtra("user", me));
		// The first attempt pairs a wrong old password with a mismatched repeat, so the two checks
		// are met one at a time.
		Activity password = open(editor, R.id.ue_modify_pwd_item);
		((EditText) password.findViewById(R.id.ue_old_pwd)).setText("wrong1");
		((EditText) password.findViewById(R.id.ue_new_pwd)).setText("newpass2");
		((EditText) password.findViewById(R.id.ue_repeat_new_pwd)).setText("newpass3");
		// The mismatched repeat is refused locally, so its toast is there at once and the old
		// password is not checked yet.
		password.findViewById(R.id.user_item_editor_ok_btn).performClick();
		assertEquals("The new passwords do not match", ShadowToast.getTextOfLatestToast());
		((EditText) password.findViewById(R.id.ue_repeat_new_pwd)).setText("newpass2");
		password.findViewById(R.id.user_item_editor_ok_btn).performClick();
		// Once the new passwords match, the request goes out; the wrong old password is refused
		// and the screen stays open.
		Ui.until(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(password.isFinishing());
		((EditText) password.findViewById(R.id.ue_old_pwd)).setText("secret1");
		// The repeat field already holds newpass2, so save() only retypes the new password.
		save(editor, password, R.id.ue_new_pwd, "newpass2");

		String email = "me" + me.getId() + "@example.com";
		Activity mail = open(editor, R.id.ue_email_item);
		((EditText) mail.findViewById(R.id.ue_email)).setText(email);
		// The code is sent to the address just typed. It is then read from the backend side rather
		// than from a mailbox.
		mail.findViewById(R.id.ue_emailCodeBtn).performClick();
		Ui.until(() -> "发送邮件成功，请及时查收".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) mail.findViewById(R.id.ue_emailVerifyCode)).setText(ProfileApi.emailCodeOf(email));
		// save() retypes the same address and submits it together with the code.
		save(editor, mail, R.id.ue_email, email);

		assertEquals(email, text(editor, R.id.ue_email));
		assertEquals(email, me(token).getString("email"));
		// The old password now gets 400 and the new one 200, showing that the change reached the
		// login check itself.
		assertEquals(400, login(me.getMobile(), "secret1"));
		assertEquals(200, login(me.getMobile(), "newpass2"));
	}

	/** The chooser shows how many guarantees I have and opens the way I pick. */
	@Test
	public void chooseHowToGetCertified() throws Exception {
		String token = token();
		UserInfo me = Session.signIn(token);
		// Each round makes a certified contact, sends it a guarantee request and has that contact
		// confirm it, so two rounds yield two guarantees.
		for (int i = 0; i < 2; i++) {
			String guarantor = certifiedContactOf(token, me.getId());
			call(token, "POST", "web_guarantee_certified", "realName=Wang&remark=hi&contacter=" + idOf(guarantor));
			// The confirm is a PUT tunnelled through call(). Its id is that of the first request
			// listed for the guarantor, which is the only one that new user has.
			call(guarantor, "PUT", "web_guarantee_certified_c", null, requestsTo(guarantor).getJSONObject(0).getLong("id"));
		}
		Activity chooser = start(CertifiedMethodActivity.class, new Intent());
		// The chooser loads the count, so the test waits until the description ends with it.
		Ui.until(() -> text(chooser, R.id.certified_guarantee_des).endsWith("Guarantees so far: 2"));

		chooser.findViewById(R.id.certified_photo).performClick();
		assertEquals(PhotoCertifiedActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
		// Picking a way opens its screen and closes the chooser.
		assertTrue(chooser.isFinishing());
	}

	/** A picked photo is previewed and sent; once the staff approve it I am certified. */
	@Test
	public void certifyWithAPhoto() throws Exception {
		String token = token();
		UserInfo me = Session.signIn(token);
		Activity photo = start(PhotoCertifiedActivity.class, new Intent());
		// Submitting before any photo is chosen is refused on the spot.
		photo.findViewById(R.id.goSendSubmitBtn).performClick();
		assertEquals("请先选择照片", ShadowToast.getTextOfLatestToast());

		photo.findViewById(R.id.selectCertifiedBtn).performClick();
		Intent pick = shadowOf(photo).getNextStartedActivity();
		assertEquals(SelectImageActivity.class.getName(), pick.getComponent().getClassName());
		// The default passed is true, so this passes only when the screen sets NEED_CROP to false
		// explicitly.
		assertFalse(pick.getBooleanExtra("NEED_CROP", true));
		File jpeg = jpeg();
		// The picker's result is faked with a real small JPEG, so the upload has a file to send.
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("output", Uri.fromFile(jpeg)));
		photo.findViewById(R.id.selectedCertifiedImage).performClick();
		Intent view = shadowOf(photo).getNextStartedActivity();
		// Tapping the preview opens a viewer whose first image is the file URI of the picked
		// photo.
		assertEquals("file://" + jpeg.getPath(), view.getStringArrayExtra("com.nostra13.universalimageloader.IMAGES")[0]);
		// With the server out of reach the upload fails, and the screen stays for another try.
		Ui.whileServerDown(() -> {
			photo.findViewById(R.id.goSendSubmitBtn).performClick();
			Ui.until(() -> photo.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		});
		// After the failed upload the screen is still open, so the next tap sends the same picked
		// photo again.
		assertFalse(photo.isFinishing());
		photo.findViewById(R.id.goSendSubmitBtn).performClick();
		Ui.until(photo::isFinishing);

		assertEquals("上传成功，请耐心等待认证通过", ShadowToast.getTextOfLatestToast());
		// The upload alone leaves the CERTIFIED bit clear; the bit is set only after approvePhoto.
		assertEquals(0, me(token).getInt("flag") & FlagUtil.CERTIFIED);
		ProfileApi.approvePhoto(me.getId());
		assertEquals(FlagUtil.CERTIFIED, me(token).getInt("flag") & FlagUtil.CERTIFIED);
	}

	/** The real name is asked for, the order is made and offered for payment; unpaid, it leaves me uncertified. */
	@Test
	public void certifyByPaying() throws Exception {
		String token = token();
		Session.signIn(token);
		Activity alipay = start(AlipayCertifiedActivity.class, new Intent());
		// A missing real name is caught before any dialog appears.
		alipay.findViewById(R.id.goPaySubmitBtn).performClick();
		assertEquals("请输入真实姓名", ShadowToast.getTextOfLatestToast());
		((EditText) alipay.findViewById(R.id.certifiedRealname)).setText("Li Lei");
		((EditText) alipay.findViewById(R.id.certifiedRemark)).setText("please");
		// The counter shows the remark's length against 50: "please" has 6 characters, giving
		// (6/50).
		assertEquals("(6/50)", text(alipay, R.id.certifiedContentCount));
		alipay.findViewById(R.id.goPaySubmitBtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button of the confirm dialog is the one that goes ahead with the order.
		confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Intent[] order = new Intent[1];
		// A lambda can't assign a local variable, so the started intent is caught in a one-slot
		// array.
		Ui.until(() -> (order[0] = shadowOf(alipay).getNextStartedActivity()) != null);

		assertEquals("CERTIFIED_ORDER", order[0].getStringExtra("orderType"));
		assertEquals(ShowOrdersActivity.class.getName(), order[0].getComponent().getClassName());
		// If the orderId extra were missing, -1 would take the place of 1$ in the detail URL.
		JSONObject made = new JSONObject(call(token, "GET", "web_orders_pay_detail", "orderType=CERTIFIED_ORDER",
				order[0].getLongExtra("orderId", -1)));
		assertEquals("实名认证：Li Lei", made.getString("description"));
		// Making the order leaves the flag bit clear; it stays clear while the order is unpaid.
		assertEquals(0, me(token).getInt("flag") & FlagUtil.CERTIFIED);
	}

	/** Only my certified contacts are offered; the request reaches the one I pick. */
	@Test
	public void askAContactToGuaranteeMe() throws Exception {
		String token = token();
		UserInfo me = Session.signIn(token);
		// Two certified contacts and one plain contact are set up, so the offer list can be
		// checked for what it leaves out.
		String first = certifiedContactOf(token, me.getId()), second = certifiedContactOf(token, me.getId());
		String plain = token();
		befriend(token, plain);
		Activity form = start(GuaranteeCertifiedActivity.class, new Intent());
		Ui.until(() -> !form.findViewById(R.id.progressContainer).isShown());

		form.findViewById(R.id.certifiedSelectContectBtn).performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		// INCLUDE_CONTACTS lists the ids as strings, in the order the contacts were made, and
		// leaves out the uncertified contact.
		assertEquals(Arrays.asList("" + idOf(first), "" + idOf(second)), pick.getStringArrayListExtra("INCLUDE_CONTACTS"));
		// The result is built from a copy of the pick intent, carrying only the second contact's
		// id and a display name.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent(pick)
				.putStringArrayListExtra("idList", new ArrayList<String>(Arrays.asList("" + idOf(second)))).putExtra("contacterNames", "B ; "));
		// The button text shows the names returned by the picker.
		assertEquals("B ; ", text(form, R.id.certifiedSelectContectBtn));
		((EditText) form.findViewById(R.id.certifiedRealname)).setText("Han Meimei");
		((EditText) form.findViewById(R.id.certifiedRemark)).setText("we work together");
		form.findViewById(R.id.goSendSubmitBtn).performClick();
		// The test waits for a confirm dialog to be showing before pressing its positive button.
		Ui.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.until(form::isFinishing);

		// The request reached only the picked contact. The form fields are stored as realName and
		// reason, with the sender's id as userId.
		assertEquals(0, requestsTo(first).length());
		JSONObject request = requestsTo(second).getJSONObject(0);
		assertEquals("Han Meimei", request.getString("realName"));
		assertEquals("we work together", request.getString("reason"));
		assertEquals(me.getId().longValue(), request.getLong("userId"));
	}

	/** The requests sent to me are listed; I confirm one and refuse the other. */
	@Test
	public void answerGuaranteeRequests() throws Exception {
		String token = token();
		UserInfo me = Session.signIn(token);
		// This user is certified first, like the guarantors in the other tests.
		certify(token);
		String alice = token(), bob = token();
		// Each asker befriends this user and sends a request naming them as contacter, with
		// realName and remark tagged by the asker's id.
		for (String asker : new String[] { alice, bob }) {
			befriend(token, asker);
			call(asker, "POST", "web_guarantee_certified", "realName=Real" + idOf(asker) + "&remark=from" + idOf(asker)
					+ "&contacter=" + me.getId());
		}
		// Opened while the server is out of reach, the list loads on a pull once it is back.
		Activity list = Ui.whileServerDown(() -> {
			Activity opened = start(GuaranteeApplysActivity.class, new Intent());
			Ui.until(() -> opened.getString(R.string.error_load_data).equals(ShadowToast.getTextOfLatestToast()));
			return opened;
		});
		// Nothing loaded while the server was down, so a pull on the list starts the load.
		ListView rows = list.findViewById(R.id.listView);
		Ui.pull(rows);
		Ui.until(() -> rows.getChildCount() == 2);

		// The first row is bob's, and shows user name, real name, type and remark in that order.
		assertEquals(Arrays.asList("user" + idOf(bob), "Real" + idOf(bob), "Guarantee", "from" + idOf(bob)),
				Ui.texts(rows.getChildAt(0), new ArrayList<String>()));
		// On the action dialog the negative button confirms the guarantee and the neutral one
		// refuses it, as the toasts that follow show.
		answer(rows, "user" + idOf(alice), DialogInterface.BUTTON_NEGATIVE);
		Ui.until(() -> "担保确认成功！".equals(ShadowToast.getTextOfLatestToast()));
		answer(rows, "user" + idOf(bob), DialogInterface.BUTTON_NEUTRAL);
		Ui.until(() -> "放弃担保成功！".equals(ShadowToast.getTextOfLatestToast()));
		// rowOf() finds rows by their text, so these checks do not depend on row positions.
		assertTrue(Ui.texts(rowOf(rows, "user" + idOf(alice)), new ArrayList<String>()).contains("Guaranteed"));
		assertTrue(Ui.texts(rowOf(rows, "user" + idOf(bob)), new ArrayList<String>()).contains("Refused"));
		// The count endpoint answers with a quoted JSON string: alice has one guarantee, bob none.
		assertEquals("\"1\"", call(alice, "GET", "web_guarantee_certified_count", null));
		assertEquals("\"0\"", call(bob, "GET", "web_guarantee_certified_count", null));
	}

	// ---- helpers

	private static void answer(ListView rows, String userName, int button) {
		// Opens the row's control dialog and presses the given button on the latest alert dialog.
		rowOf(rows, userName).findViewById(R.id.ctrlBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/**
	 * Searches only the rows the ListView currently holds as child views and matches any text
	 * shown in a row. If no row matches, it throws AssertionError, which fails the test.
	 */
	private static View rowOf(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Ui.texts(list.getChildAt(i), new ArrayList<String>()).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/**
	 * Each call makes one GET of the user info for the token and reads its id.
	 */
	private static long idOf(String token) throws Exception {
		return me(token).getLong("id");
	}

	/**
	 * Both users add each other, so each is in the other's contacts.
	 */
	private static void befriend(String token, String other) throws Exception {
		call(token, "POST", "contactsUrl", "targetId=" + idOf(other));
		call(other, "POST", "contactsUrl", "targetId=" + idOf(token));
	}

	/** Sends a certification photo as the user of the token and has the staff approve it. */
	private static void certify(String token) throws Exception {
		// The multipart body is written by hand: a text part uploadImageType=certifiedPhoto, a
		// file part named upload, then the closing boundary.
		String boundary = "b0undary";
		HttpURLConnection c = (HttpURLConnection) new URL(url("userModifyUrl")).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", "userToken=" + token);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			// Each part header ends with a blank line (two CRLFs) before the part's content
			// starts.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadImageType\"\r\n\r\ncertifiedPhoto\r\n--"
					+ boundary + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"me.jpg\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(Files.readAllBytes(jpeg().toPath()));
			// A CRLF comes before the final boundary, so the image bytes end cleanly, and the
			// trailing dashes close the body.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		// The upload is approved right away, so the user ends up certified.
		ProfileApi.approvePhoto(idOf(token));
	}

	/** A new certified user who is a contact of the user of the token; returns the new user's token. */
	private static String certifiedContactOf(String token, long userId) throws Exception {
		// Makes a new user, certifies them and befriends them with the token's user, then returns
		// the new user's token.
		String other = token();
		certify(other);
		befriend(token, other);
		return other;
	}

	/** The guarantee requests sent to the user of the token, as the server lists them. */
	private static JSONArray requestsTo(String token) throws Exception {
		// The server's answer holds the requests in its list field.
		return new JSONObject(call(token, "GET", "web_guarantee_certified", "timeAfter=0")).getJSONArray("list");
	}

	private static File jpeg() throws Exception {
		// A new INT_RGB image is all zeros, so this writes an 8 by 8 black JPEG, small but
		// decodable.
		File f = File.createTempFile("photo", ".jpg");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	private static String token() throws Exception {
		// Registers a fresh mobile with password secret1 and returns the new user's token.
		return Session.register(Session.newMobile(), "secret1");
	}

	public static Activity start(Class<? extends Activity> screen, Intent intent) {
		// setup() runs create, start and resume. The main looper is then idled for 200 ms, so work
		// posted during setup has run before the test reads the screen.
		Activity a = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return a;
	}

	public static String text(Activity a, int id) {
		// Reads the text of a TextView as a plain string.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a row of the profile editor and opens the screen it starts. */
	private static Activity open(Activity editor, int row) {
		// The row click records a started intent, and the item editor is built straight from it.
		editor.findViewById(row).performClick();
		Intent next = shadowOf(editor).getNextStartedActivity();
		return start(UserItemEditorActivity.class, next);
	}

	/** Types the value into the item editor, saves it and hands its result back to the profile editor. */
	private static void save(Activity editor, Activity item, int field, String value) {
		// The item's starting intent is kept so the result can be handed back as the answer to
		// that request.
		Intent started = item.getIntent();
		((EditText) item.findViewById(field)).setText(value);
		item.findViewById(R.id.user_item_editor_ok_btn).performClick();
		// Waits until the item is finishing, then forwards its result code and data to the editor.
		Ui.until(item::isFinishing);
		shadowOf(editor).receiveResult(new Intent(started), shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
	}

	/** The status of a login with the mobile and password, sent as the login screen sends them. */
	private static int login(String mobile, String password) throws Exception {
		// The current time is formatted as yyyy-MM-dd HH:mm:ss and encrypted like the password.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// The JSON holds loginName, the encrypted password and the encrypted time, and is sent
		// Base64-encoded as one params value.
		String params = Base64.getEncoder().encodeToString(new JSONObject().put("loginName", mobile)
				.put("password", Encrypter.encrypt(password)).put("validTime", Encrypter.encrypt(now)).toString()
				.getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL(url("web_login_url")).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			// Base64 can contain +, / and =, so the value is URL-encoded inside the form body.
			out.write(("params=" + URLEncoder.encode(params, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// Only the status is returned; the tests expect 200 for the right password and 400 for a
		// wrong one.
		return c.getResponseCode();
	}

	/** The signed-in user as the server answers getUserInfoUrl. */
	private static JSONObject me(String token) {
		// Checked exceptions become AssertionError, so me() can be called inside the lambdas given
		// to Ui.until.
		try {
			return new JSONObject(call(token, "GET", "getUserInfoUrl", null));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String url(String resource) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The resource name is looked up as a string resource of the app, and its value is
		// appended to the backend host.
		return Backend.host() + app.getString(app.getResources().getIdentifier(resource, "string", app.getPackageName()));
	}

	/** A call as the user of the token: GET with the form as query, or a form POST (method "put"/"delete" tunnelled). */
	private static String call(String token, String method, String resource, String form) throws Exception {
		// With no id given, 0 replaces any 1$ in the URL.
		return call(token, method, resource, form, 0);
	}

	/** The same, with the id in place of 1$. */
	private static String call(String token, String method, String resource, String form, long id) throws Exception {
		// Example: a PUT to web_guarantee_certified_c with id 42 puts 42 in place of 1$, appends
		// ?_method=put and POSTs an empty form.
		String u = url(resource).replace("1$", String.valueOf(id));
		// GET carries the form in the query and POST carries it as the body. Any other method is
		// sent as POST, with _method in the query and the form in the body.
		if (method.equals("GET") && form != null) {
			u += "?" + form;
		} else if (!method.equals("GET") && !method.equals("POST")) {
			u += "?_method=" + method.toLowerCase();
		}
		HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
		c.setRequestProperty("Cookie", "userToken=" + token);
		if (!method.equals("GET")) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write((form == null ? "" : form).getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		// On an error status the body comes from the error stream, which may be null, hence the
		// check below.
		InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
		}
		// The URL and response body go into the failure message, so a failing setup call shows
		// what the server said.
		assertEquals(u + " " + out, 200, status);
		return out.toString("UTF-8");
	}
}
