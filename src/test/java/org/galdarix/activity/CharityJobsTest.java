/*
 * Robolectric tests that drive the charity screens against a local backend reached over HTTP
 * through the Stage helpers. Each test creates users, groups and activities, signs in with
 * Session, opens screens with Stage.start, Stage.next or ActivityJobsTest.openDetail, and clicks
 * views. It then checks both the screens and the records Stage reads from the backend's store.
 * Results between screens are passed by hand: the test takes the intent a screen started for a
 * result, starts the target with it, and feeds the target's result code and intent back through
 * receiveResult. Stage.later and Ui.until let delayed main-looper work and background answers
 * arrive before the asserts run.
 */
package org.galdarix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.ActivityDetailActivity;
import org.galdarix.activitys.ActivityVolunteerTabActivity;
import org.galdarix.activitys.activity.ActivityDescriptionActivity;
import org.galdarix.activitys.activity.ActivityDonateDetailsActivity;
import org.galdarix.activitys.activity.FillApplyExtraInfoActivity;
import org.galdarix.activitys.activity.SelectDonateGroupActivity;
import org.galdarix.activitys.gongyicode.ApproveGongyiCodeActivity;
import org.galdarix.activitys.gongyicode.ShowQRCodeActivity;
import org.galdarix.activitys.tool.ScanQRCodeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Charity codes, donations, the extra application form and the activity's web page. */
@RunWith(RobolectricTestRunner.class)
public class CharityJobsTest {

	/** The long description opens as the backend's page, asked for with my token. */
	@Test
	public void readTheLongDescriptionPage() throws Exception {
		// hostedActivity answers {token, id}, so index 1 is the activity id as text; the host's
		// token at index 0 is not kept.
		long id = Long.parseLong(Stage.hostedActivity("书法体验课", "")[1]);
		// Stage.token reads whatever token this sign-in leaves in preferences, so the cookie check
		// below depends on this call coming first.
		Session.signIn();

		ActivityDetailActivity detail = ActivityJobsTest.openDetail(id);
		detail.findViewById(R.id.activityDiscription).performClick();
		ActivityDescriptionActivity page = Stage.next(detail, ActivityDescriptionActivity.class);
		WebView web = (WebView) page.findViewById(R.id.webView);
		String url = shadowOf(web).getLastLoadedUrl();
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		// The page must be requested with the signed-in user's token as the userToken cookie, not
		// as a query parameter.
		assertEquals("userToken=" + Stage.token(), headers.get("Cookie"));
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// Cuts off the host and turns the id segment back into the "1$" placeholder so the URL can
		// be compared with the raw string resource; with id 42, "/page/a/42/b" becomes
		// "/page/a/1$/b". Matching "/id/" replaces only a whole path segment.
		String path = url.substring(url.indexOf("/page/")).replace("/" + id + "/", "/1$/");
		assertEquals(page.getString(R.string.viewActivityDetailUrl), path);
		// The same page is fetched directly with the same token; html[1] is the body, which is
		// also the assert message if the check fails.
		String[] html = Stage.call("GET", "viewActivityDetailUrl", String.valueOf(id), null, Stage.token());
		// Stage.activity sets the body to the subject plus "，欢迎参加", so both strings must appear in
		// the served page.
		assertTrue(html[1], html[1].contains("书法体验课") && html[1].contains("书法体验课，欢迎参加"));
	}

	/** The extra form stops at an empty name, then sends both answers with the application. */
	@Test
	public void fillTheExtraApplicationForm() throws Exception {
		long id = Long.parseLong(Stage.hostedActivity("试镜", "")[1]);
		// Two extra fields: id 1 is a TEXT field with no options, and id 2 is a RADIO field whose
		// two options are given in one options string.
		Stage.record("activities", id).put("extraFields", Arrays.asList(
				field(1, "姓名", "TEXT", null), field(2, "性别", "RADIO", "{'男', '女'}")));
		Session.signIn();

		ActivityDetailActivity detail = ActivityJobsTest.openDetail(id);
		detail.findViewById(R.id.activityDetailBtnApply).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog lists the field names one per line, in the order of extraFields.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("姓名\n性别"));
		// The neutral button leads to the form; Stage.later idles 500 ms so the screen's delayed
		// start of the form has run.
		confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Stage.later();
		ShadowActivity.IntentForResult asked = shadowOf(detail).getNextStartedActivityForResult();
		FillApplyExtraInfoActivity form = Stage.start(FillApplyExtraInfoActivity.class, asked.intent);
		LinearLayout body = (LinearLayout) form.findViewById(R.id.fillApplyExtraInfoBody);
		// The test relies on the form's layout order: child 1 is the name edit box and child 3 is
		// the radio group.
		EditText name = (EditText) body.getChildAt(1);
		form.findViewById(R.id.fillApplyExtraInfoOKbtn).performClick();
		// Submitting with an empty name sets a drawable at index 2 of the compound drawables (the
		// right side) and leaves the form open.
		assertNotNull(name.getCompoundDrawables()[2]);
		assertTrue(!form.isFinishing());

		name.setText("李雷");
		RadioGroup sex = (RadioGroup) body.getChildAt(3);
		((RadioButton) sex.getChildAt(1)).setChecked(true);
		form.findViewById(R.id.fillApplyExtraInfoOKbtn).performClick();
		assertTrue(form.isFinishing());
		// The detail screen only submits the application once it receives the form's result.
		shadowOf(detail).receiveResult(asked.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		Ui.until(() -> "申请成功".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, Object> apply = applyOf(id);
		// The field ids are stored as strings ("1", "2") even though field() built them as longs,
		// and the values come in the same field order.
		assertEquals(Arrays.asList("1", "2"), apply.get("extraIds"));
		assertEquals(Arrays.asList("李雷", "女"), apply.get("extraValues"));
	}

	/** Applying to a DONATE activity for a donor group gives my charity code as a QR image. */
	@Test
	public void applyForADonorGroupAndShowTheCode() throws Exception {
		Session.signIn();
		String host = Stage.token();
		// The nanoTime suffix keeps group names unique in the shared store, so
		// ActivityJobsTest.row finds exactly this group's row.
		long id = Stage.activity(host, Stage.donateGroup(host, "爱心咖啡" + System.nanoTime()), "公益早餐", "");
		String donor = "面包坊" + System.nanoTime();
		long donorId = Stage.donateGroup(host, donor);
		Session.signIn();

		ActivityDetailActivity detail = ActivityJobsTest.openDetail(id);
		detail.findViewById(R.id.applyGetCodeBtn).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(detail).getNextStartedActivityForResult();
		// The group picker must be started with request code 20.
		assertEquals(20, asked.requestCode);
		SelectDonateGroupActivity select = Stage.start(SelectDonateGroupActivity.class, asked.intent);
		Stage.later();
		ListView groups = (ListView) select.findViewById(R.id.activityDonateGroupList);
		// The list fills in after a background load, so the donor's row is awaited rather than
		// read at once.
		Ui.until(() -> ActivityJobsTest.row(groups, donor) != null);

		// Clicking the row's container picks that group; the picker then applies and finishes with
		// RESULT_OK.
		ActivityJobsTest.row(groups, donor).findViewById(R.id.aroundGroupGroupViewContainer).performClick();
		Ui.until(select::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

		// applyOf with no user id is used here because only one application to this activity
		// exists.
		String code = (String) applyOf(id).get("charityCode");
		assertEquals(donorId, ((Number) applyOf(id).get("donateCommunityId")).longValue());
		// The QR screen is started by the picker, not by the detail screen.
		ShowQRCodeActivity qr = Stage.next(select, ShowQRCodeActivity.class);
		// The label is the scan_qrcode_text resource with "$1" replaced by the stored charity
		// code.
		assertEquals(qr.getString(R.string.scan_qrcode_text).replace("$1", code),
				((TextView) qr.findViewById(R.id.qrcodeText)).getText().toString());
		assertNotNull(((ImageView) qr.findViewById(R.id.qrcodeImage)).getDrawable());

		// Once the picker's OK result is handed back, the apply button's label switches to the
		// view-QR-code text.
		shadowOf(detail).receiveResult(asked.intent, Activity.RESULT_OK, null);
		TextView button = (TextView) detail.findViewById(R.id.activityDetailBtnApplyText);
		Ui.until(() -> detail.getString(R.string.action_view_qrcode).equals(button.getText().toString()));
	}

	/** The publisher scans an applicant's code; the approved row leaves the waiting list. */
	@Test
	public void scanACodeToRecordTheDonation() throws Exception {
		Session.signIn();
		String host = Stage.token();
		long groupId = Stage.donateGroup(host, "公益书店" + System.nanoTime());
		long donorId = Stage.donateGroup(host, "文具店" + System.nanoTime());
		// Extra form field appended to the publish request; both applications below use the second
		// group as donor.
		long id = Stage.activity(host, groupId, "捐书活动", "&activity.joinValid=true");
		String[] b = Stage.user(), c = Stage.user();
		Stage.assertOk(Stage.call("POST", "web_activity_applys", null, "activityId=" + id + "&donateCommunityId=" + donorId, b[0]));
		String[] applied = Stage.call("POST", "web_activity_applys", null, "activityId=" + id + "&donateCommunityId=" + donorId, c[0]);
		// The charity code comes back as the "data" field of the apply answer.
		String code = new org.json.JSONObject(applied[1]).getString("data");
		// Loads the signed-in user's groups into the app's local store so the volunteer tab can
		// show this group's lists.
		Stage.syncGroups();

		Intent intent = new Intent(Stage.app(), ActivityVolunteerTabActivity.class).putExtra("activityId", id)
				.putExtra("activityType", 1).putExtra("groupId", groupId);
		ActivityVolunteerTabActivity tab = Stage.start(ActivityVolunteerTabActivity.class, intent);
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this is
		// the fragment at page 1.
		View pending = tab.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1").getView();
		ListView list = (ListView) pending.findViewById(R.id.activityVolunteerList);
		// The click below waits until the adapter reports 4 entries; after one approval the count
		// is expected to drop to 3.
		Ui.until(() -> list.getAdapter().getCount() == 4);
		list.getChildAt(0).findViewById(R.id.approveDonateButton).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(tab).getNextStartedActivityForResult();
		ApproveGongyiCodeActivity approve = Stage.start(ApproveGongyiCodeActivity.class, asked.intent);

		approve.findViewById(R.id.approveGongyiCodeByScanf).performClick();
		ShadowActivity.IntentForResult scanAsked = shadowOf(approve).getNextStartedActivityForResult();
		ScanQRCodeActivity scan = Stage.start(ScanQRCodeActivity.class, scanAsked.intent);
		// A 240×320 frame with the code drawn into it is decoded directly, so no camera is
		// involved.
		scan.decode(frame(code, 240, 320), 240, 320);
		// A successful decode finishes the scanner at once.
		assertTrue(scan.isFinishing());
		shadowOf(approve).receiveResult(scanAsked.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		// The scanner's result intent fills the code field of the approve screen.
		assertEquals(code, ((EditText) approve.findViewById(R.id.approveGongyiCodeText)).getText().toString());
		((EditText) approve.findViewById(R.id.gongyiMoney)).setText("30");
		approve.findViewById(R.id.submitCodeButton).performClick();
		Ui.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("30元"));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// The message names the applicant as "user" followed by c's id, which shows the scanned
		// code was matched to c and not to b.
		assertEquals("操作成功，您需要为user" + c[1] + "的消费捐赠30元。", shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog's delayed step run before the finish check.
		Stage.later();
		assertTrue(approve.isFinishing());

		shadowOf(tab).receiveResult(asked.intent, shadowOf(approve).getResultCode(), shadowOf(approve).getResultIntent());
		Ui.until(() -> list.getAdapter().getCount() == 3);
		// b is still waiting and c has left the list.
		assertTrue(ActivityJobsTest.row(list, "user" + b[1]) != null && ActivityJobsTest.row(list, "user" + c[1]) == null);
		// applyOf is given c's id because two applications exist for this activity.
		assertEquals(30, ((Number) applyOf(id, Long.parseLong(c[1])).get("donation")).intValue());
	}

	/** Which donor groups gave how much, opened from the activity's donation row. */
	@Test
	public void seeWhichGroupsDonatedHowMuch() throws Exception {
		Session.signIn();
		String host = Stage.token();
		long id = Stage.activity(host, Stage.donateGroup(host, "助学会" + System.nanoTime()), "助学义卖", "");
		String first = "花店" + System.nanoTime(), second = "书店" + System.nanoTime();
		long[] donors = { Stage.donateGroup(host, first), Stage.donateGroup(host, second) };
		// The two donations are 30 and 20, which add up to the 50 expected on the detail screen.
		int[] costs = { 30, 20 };
		for (int i = 0; i < 2; i++) {
			String[] applied = Stage.call("POST", "web_activity_applys", null, "activityId=" + id + "&donateCommunityId="
					+ donors[i], Stage.user()[0]);
			String code = new org.json.JSONObject(applied[1]).getString("data");
			// The host checks each code with its cost; the code is URL-encoded because it goes
			// into a form body.
			Stage.assertOk(Stage.call("POST", "web_activity_check", null, "activityId=" + id + "&cost=" + costs[i]
					+ "&charityCode=" + Stage.enc(code), host));
		}

		ActivityDetailActivity detail = ActivityJobsTest.openDetail(id);
		List<String> donated = Ui.texts(detail.findViewById(R.id.activityDonateNumLayout), new ArrayList<String>());
		// 30 + 20 gives "已捐赠50.0元", shown with one decimal place, and nothing is left pending.
		assertTrue(donated.toString(), donated.contains("已捐赠50.0元/待捐赠0.0元"));
		detail.findViewById(R.id.activityDonateNumLayout).performClick();
		ActivityDonateDetailsActivity details = Stage.next(detail, ActivityDonateDetailsActivity.class);
		Stage.later();
		ListView list = (ListView) details.findViewById(R.id.activityDonateGroupList);
		// Each donor group gets one row.
		Ui.until(() -> list.getChildCount() == 2);
		assertTrue(Ui.texts(ActivityJobsTest.row(list, first), new ArrayList<String>()).contains("捐赠金额:30元"));
		assertTrue(Ui.texts(ActivityJobsTest.row(list, second), new ArrayList<String>()).contains("捐赠金额:20元"));
	}

	/**
	 * Builds one extraFields entry; LinkedHashMap keeps the keys in insertion order, and options
	 * is null for the TEXT field.
	 */
	private static Map<String, Object> field(long id, String name, String type, String options) {
		Map<String, Object> f = new java.util.LinkedHashMap<String, Object>();
		f.put("id", id);
		f.put("name", name);
		f.put("type", type);
		f.put("options", options);
		return f;
	}

	/** The stored application to the activity (of the user, or the only one). */
	private static Map<String, Object> applyOf(long activityId, long... userId) throws Exception {
		// With no user id, the first matching record in the store map's iteration order is
		// returned; with one, it must match that user too.
		for (Map<String, Object> ap : Stage.records("applies")) {
			if (((Number) ap.get("activityId")).longValue() == activityId
					&& (userId.length == 0 || ((Number) ap.get("userId")).longValue() == userId[0])) {
				return ap;
			}
		}
		// Fails the test when no application to the activity matches.
		throw new AssertionError("no application");
	}

	/** A camera preview frame (NV21) showing the QR code of the text. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// The QR matrix is width×width (240×240 here), so it fits across the frame's width.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, width);
		// NV21 holds a full-size Y plane (width*height bytes) followed by interleaved chroma at
		// half that size: 240*320*3/2 = 115200 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// Starts from all 255, so the area around the code is white in the Y plane.
		Arrays.fill(nv21, (byte) 255);
		for (int y = 0; y < width; y++) {
			for (int x = 0; x < width; x++) {
				// Writes only the Y plane, using width as the row stride; with 240×320 the code is
				// shifted down by (320-240)/2 = 40 rows, filling rows 40 to 279, and a set module
				// becomes 0 (black).
				nv21[(y + (height - width) / 2) * width + x] = m.get(x, y) ? 0 : (byte) 255;
			}
		}
		return nv21;
	}
}
