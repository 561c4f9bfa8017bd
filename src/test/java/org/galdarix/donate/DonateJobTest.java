/*
 * Robolectric tests for the donation point and NGO job screens. Each test creates groups with
 * group() over raw HTTP and adds points or jobs through DonateApi. It then calls signIn, which
 * also stores the device coordinate, and starts a screen with BorrowTest.start, waiting for row
 * texts via waitForTexts. The lists need that stored coordinate; the last test signs in without
 * one and expects a load-failure toast. Detail screens are WebViews, and their last loaded URL is
 * fetched with read to check the served HTML.
 */
package org.galdarix.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.galdarix.borrow.BorrowTest.rowOf;
import static org.galdarix.borrow.BorrowTest.start;
import static org.galdarix.borrow.BorrowTest.waitForTexts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.donate.DonateDetailActivity;
import org.galdarix.activitys.donate.DonateListActivity;
import org.galdarix.activitys.group.GroupHomeActivity;
import org.galdarix.activitys.job.JobDetailActivity;
import org.galdarix.activitys.job.NgoJobActivity;
import org.galdarix.common.util.SharePreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.DonateApi;
import backend.Obj;

/** Donation points and NGO jobs through their screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DonateJobTest {

	/** Where the device was last located (pref coordinate, as the home screen's locating leaves it). */
	private static final double LAT = 30.5, LNG = 114.3;

	@Test
	public void donationPointsNearMeAndOfOneGroup() throws Exception {
		String token = Session.register(Session.newMobile(), "secret1");
		long ngo = group(token, "NGO"), shop = group(token, "NORMAL");
		// The NGO point lies 0.01° of latitude (about 1.1 km) north of me and the shop's point
		// exactly at my coordinate, so the shop's comes first.
		DonateApi.addDonatePoint(point(ngo, "Warm coats box", 0.01));
		long near = DonateApi.addDonatePoint(point(shop, "Book corner", 0));
		signIn(token);

		Activity list = start(DonateListActivity.class, new Intent());
		// The farther point's text is awaited, so both rows are present when order is compared.
		List<String> texts = waitForTexts(list, "Warm coats box");
		assertTrue(texts.indexOf("Book corner") < texts.indexOf("Warm coats box"));
		// group() names groups "Group <type> <nanoTime>", so this finds the NGO group's name in a
		// row.
		assertTrue(texts.stream().anyMatch(t -> t.startsWith("Group NGO ")));
		View row = rowOf((ListView) list.findViewById(R.id.listView), "Book corner");
		// The row's detail area must open DonateDetailActivity with the point's id.
		row.findViewById(R.id.detailContainer).performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(DonateDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(near, detail.getLongExtra("donate.view.detail.id", -1));
		// The row's group name must open that group's home with its id.
		row.findViewById(R.id.groupName).performClick();
		Intent home = shadowOf(list).getNextStartedActivity();
		assertEquals(GroupHomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(shop, home.getLongExtra("groupId", -1));

		// With a communityId extra, only that group's points are listed.
		Activity ofGroup = start(DonateListActivity.class, new Intent().putExtra("communityId", ngo));
		assertFalse(waitForTexts(ofGroup, "Warm coats box").contains("Book corner"));
	}

	@Test
	public void donationPointDetailPage() throws Exception {
		String token = Session.register(Session.newMobile(), "secret1");
		long id = DonateApi.addDonatePoint(point(group(token, "NGO"), "Winter shoes wanted", 0));
		signIn(token);
		Activity page = start(DonateDetailActivity.class, new Intent().putExtra("donate.view.detail.id", id));

		// The WebView's URL is built from the host and the point id, and the page served there
		// must contain the description.
		String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(Backend.host() + "/page/donate/" + id, url);
		assertTrue(read(url).contains("Winter shoes wanted"));
	}

	@Test
	public void ngoJobsNearMeAndOfOneGroup() throws Exception {
		String token = Session.register(Session.newMobile(), "secret1");
		long ngo = group(token, "NGO"), firm = group(token, "ENTERPRISE");
		// Tutor has 3 vacancies; Volunteer lead has 0 with no-limit values; Sales belongs to an
		// ENTERPRISE group.
		long tutor = DonateApi.addJob(job(ngo, "Tutor", 3, "本科", "1-3年"));
		DonateApi.addJob(job(ngo, "Volunteer lead", 0, "无限制", "无要求"));
		DonateApi.addJob(job(firm, "Sales", 2, "大专", "无要求"));
		signIn(token);

		Activity list = start(NgoJobActivity.class, new Intent());
		List<String> texts = waitForTexts(list, "Tutor");
		// A row joins vacancies, education and experience with two spaces.
		assertTrue(texts.contains("招聘3人  本科  1-3年"));
		// 0 vacancies together with those no-limit values is rendered as the all-unlimited line.
		assertTrue(texts.contains("招聘人数无限制  学历无限制  工作经验无限制"));
		// The unfiltered list leaves out the ENTERPRISE group's job.
		assertFalse(texts.contains("Sales"));
		rowOf((ListView) list.findViewById(R.id.listView), "Tutor").findViewById(R.id.detailContainer).performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(JobDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(tutor, detail.getLongExtra("job.view.detail.id", -1));

		Activity ofGroup = start(NgoJobActivity.class, new Intent().putExtra("communityId", firm));
		texts = waitForTexts(ofGroup, "Sales");
		// Filtered to the firm, the list shows the hire_info heading and only its own job.
		assertTrue(texts.contains(ofGroup.getString(R.string.hire_info)));
		assertFalse(texts.contains("Tutor"));
	}

	@Test
	public void jobDetailPage() throws Exception {
		String token = Session.register(Session.newMobile(), "secret1");
		long id = DonateApi.addJob(job(group(token, "NGO"), "Event planner", 1, "本科", "无要求"));
		signIn(token);
		Activity page = start(JobDetailActivity.class, new Intent().putExtra("job.view.detail.id", id));

		String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(Backend.host() + "/page/job/" + id, url);
		String html = read(url);
		assertTrue(html.contains("Event planner"));
		// Every job made by job() has the description "Plans events", which the page must include.
		assertTrue(html.contains("Plans events"));
	}

	/** With no place stored yet, both lists fail to load: each says so, without a row. */
	@Test
	public void listsWithoutAPlaceTellTheLoadFailed() throws Exception {
		// Signing in through Session directly skips storing a coordinate.
		Session.signIn(Session.register(Session.newMobile(), "secret1"));
		for (Class<? extends Activity> screen : Arrays.asList(DonateListActivity.class, NgoJobActivity.class)) {
			// The toast is reset for each screen so the first screen's error cannot satisfy the
			// second's wait.
			ShadowToast.reset();
			Activity list = start(screen, new Intent());
			Ui.until(() -> list.getString(R.string.error_load_data).equals(ShadowToast.getTextOfLatestToast()));
			// A failed load leaves the screen open.
			assertFalse(list.isFinishing());
		}
	}

	// ---- helpers

	private static void signIn(String token) throws Exception {
		Session.signIn(token);
		// setCoordinate takes longitude before latitude.
		SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setCoordinate(LNG, LAT);
	}

	private static Obj point(long groupId, String description, double north) {
		// north shifts only latitude, and the address is derived from the group id.
		return new Obj().with("groupId", groupId).with("description", description).with("address", "Gate " + groupId)
				.with("lat", LAT + north).with("lng", LNG);
	}

	private static Obj job(long groupId, String title, int vacancies, String edu, String limit) {
		// Salary and description are fixed, and the job sits exactly at the stored coordinate.
		return new Obj().with("groupId", groupId).with("jobTitle", title).with("salary", "3000").with("vacancies", vacancies)
				.with("eduBackground", edu).with("jobLimit", limit).with("description", "Plans events")
				.with("address", "Hall " + groupId).with("lat", LAT).with("lng", LNG);
	}

	/** A group of the given type made by the token's user (createCommunity); its id. */
	private static long group(String token, String type) throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The path comes from the app's createCommunity string resource, posted with the token as
		// the userToken cookie.
		HttpURLConnection c = (HttpURLConnection) new URL(Backend.host() + app.getString(R.string.createCommunity))
				.openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", "userToken=" + token);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// nanoTime keeps names unique across calls.
		String name = "Group " + type + " " + System.nanoTime();
		try (OutputStream out = c.getOutputStream()) {
			out.write(("com.name=" + URLEncoder.encode(name, "UTF-8") + "&com.type=" + type + "&com.lat=" + LAT
					+ "&com.lng=" + LNG).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		// The new id is parsed from the Location header, which must be a bare number or parseLong
		// throws.
		return Long.parseLong(c.getHeaderField("Location"));
	}

	private static String read(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole body is copied, then decoded as UTF-8 so Chinese text compares correctly.
		c.getInputStream().transferTo(out);
		return out.toString("UTF-8");
	}
}
