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
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.setting.UserEditorActivity;
import org.galdarix.activitys.setting.UserItemEditorActivity;
import org.galdarix.bean.UserInfo;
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

/** My profile and certification (issue 18: S2–S7) through the setting screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** S2: nickname and signature through the item editor, sex and birthday through dialogs; an empty nickname is refused. */
	@Test
	public void editMyProfile() throws Exception {
		String token = token();
		UserInfo me = Session.signIn(token);
		Activity editor = start(UserEditorActivity.class, new Intent().putExtra("user", me));
		Ui.until(() -> !editor.findViewById(R.id.progressBar).isShown());

		Activity item = open(editor, R.id.ue_nickname_item);
		((EditText) item.findViewById(R.id.ue_nickname)).setText("");
		item.findViewById(R.id.user_item_editor_ok_btn).performClick();
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		String nickname = "Nick" + Session.newMobile();
		save(editor, item, R.id.ue_nickname, nickname);
		save(editor, open(editor, R.id.ue_description_item), R.id.ue_description, "Likes hiking");

		editor.findViewById(R.id.ue_sex_item).performClick();
		ListView sexes = ShadowAlertDialog.getLatestAlertDialog().getListView();
		sexes.performItemClick(sexes.getChildAt(1), 1, 1);
		editor.findViewById(R.id.ue_birthday_item).performClick();
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		birthday.updateDate(1995, 2, 12);
		birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.until(() -> me(token).optString("birthday").startsWith("1995-03-12"));

		JSONObject stored = me(token);
		assertEquals(nickname, stored.getString("userName"));
		assertEquals("Likes hiking", stored.getString("description"));
		assertEquals(0, stored.getInt("sex"));
		Activity again = start(UserEditorActivity.class, new Intent().putExtra("user", me));
		Ui.until(() -> text(again, R.id.ue_nickname).equals(nickname));
		assertEquals("Likes hiking", text(again, R.id.ue_description));
		assertEquals("女", text(again, R.id.ue_sex));
		assertEquals("1995-03-12", text(again, R.id.ue_birthday));
	}

	// ---- helpers

	private static String token() throws Exception {
		return Session.register(Session.newMobile(), "secret1");
	}

	public static Activity start(Class<? extends Activity> screen, Intent intent) {
		Activity a = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a row of the profile editor and opens the screen it starts. */
	private static Activity open(Activity editor, int row) {
		editor.findViewById(row).performClick();
		Intent next = shadowOf(editor).getNextStartedActivity();
		return start(UserItemEditorActivity.class, next);
	}

	/** Types the value into the item editor, saves it and hands its result back to the profile editor. */
	private static void save(Activity editor, Activity item, int field, String value) {
		Intent started = item.getIntent();
		((EditText) item.findViewById(field)).setText(value);
		item.findViewById(R.id.user_item_editor_ok_btn).performClick();
		Ui.until(item::isFinishing);
		shadowOf(editor).receiveResult(new Intent(started), shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
	}

	/** The signed-in user as the server answers getUserInfoUrl. */
	private static JSONObject me(String token) {
		try {
			return new JSONObject(call(token, "GET", "getUserInfoUrl", null));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String url(String resource) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		return Backend.host() + app.getString(app.getResources().getIdentifier(resource, "string", app.getPackageName()));
	}

	/** A call as the user of the token: GET with the form as query, or a form POST (method "put"/"delete" tunnelled). */
	private static String call(String token, String method, String resource, String form) throws Exception {
		String u = url(resource);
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
		InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
		}
		assertEquals(u + " " + out, 200, status);
		return out.toString("UTF-8");
	}
}
