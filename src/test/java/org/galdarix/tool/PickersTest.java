/*
 * Exercises the tool screens other screens open for a result: the image picker with folders, a
 * limit and camera cropping, the image pager, place picking and keyword search on the map, the
 * school picker, the map viewer and the share return entry. Each screen is started through
 * ProfileTest.start and judged by its views and the result intent it leaves. The gallery helper
 * creates files and hands their paths to a Gallery provider registered under the MediaStore
 * authority, so the picker's image query returns exactly those files. The place names, addresses
 * and coordinates expected are what the map library returns near LAT, LNG.
 */
package org.galdarix.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.galdarix.profile.ProfileTest.start;
import static org.galdarix.profile.ProfileTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galdarix.R;
import org.galdarix.Ui;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.activitys.tool.SearchPlaceActivity;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.activitys.tool.SelectPlaceActivity;
import org.galdarix.activitys.tool.SelectSchoolActivity;
import org.galdarix.activitys.tool.ViewPlaceActivity;
import org.galdarix.activitys.wxapi.WXEntryActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;

/** The pickers and viewers other screens open, with the SDK stand-ins and Robolectric's providers. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	/** Near 天安门: the stand-in's place list has several places within reach. */
	private static final double LAT = 39.915119, LNG = 116.403963;

	/** The gallery's photos by folder; several picked up to the limit and sent together. */
	@Test
	public void pickPhotosFromTheGallery() throws Exception {
		// Three photos: two in DCIM, one in Download.
		String[] photos = gallery("DCIM/a1.jpg", "DCIM/a2.jpg", "Download/b1.jpg");
		// Cropping is off, and multi-select is capped at two photos.
		Activity picker = start(SelectImageActivity.class, new Intent().putExtra("NEED_CROP", false)
				.putExtra("MULTI_SELECT", true).putExtra("MULTI_LIMIT", 2));
		GridView grid = picker.findViewById(R.id.image_grid);
		// The all-photos grid has one extra cell before the photos, the camera cell, so 3 photos
		// give 4 children.
		Ui.until(() -> grid.getChildCount() == 4);

		picker.findViewById(R.id.showAllImageBut).performClick();
		ListView folders = picker.findViewById(R.id.image_folder_list);
		// One row for all photos plus one per folder: 1 + 2 = 3 rows, each giving a name and a
		// count.
		Ui.until(() -> folders.getChildCount() == 3);
		assertEquals(Arrays.asList("所有图片", "3张", "DCIM", "2张", "Download", "1张"), Ui.texts(folders, new ArrayList<String>()));
		// Inside a folder there is no camera cell: DCIM's 2 photos give 2 cells.
		folders.performItemClick(folders.getChildAt(1), 1, 1);
		Ui.until(() -> grid.getChildCount() == 2);
		assertEquals("DCIM >", text(picker, R.id.showAllImageBut));
		for (int i = 0; i < 2; i++) {
			grid.performItemClick(grid.getChildAt(i), i, i);
		}
		// Two picks reach the limit of 2, shown as picked/limit on the send button.
		assertEquals("发送(2/2)", text(picker, R.id.select_image_ok_btn));
		picker.findViewById(R.id.showAllImageBut).performClick();
		// Row 2 is Download, with its one photo; picking it would be a third, so only the limit
		// toast follows.
		folders.performItemClick(folders.getChildAt(2), 2, 2);
		Ui.until(() -> grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("选择图片达到上限", ShadowToast.getTextOfLatestToast());
		picker.findViewById(R.id.select_image_ok_btn).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		List<String> picked = new ArrayList<String>();
		// The picked photos come back as a Uri array under EXTRA_OUTPUT; their paths are sorted
		// because the order is not fixed.
		for (Object uri : shadowOf(picker).getResultIntent().getParcelableArrayExtra(MediaStore.EXTRA_OUTPUT)) {
			picked.add(((Uri) uri).getPath());
		}
		picked.sort(null);
		// photos[0] and photos[1] are the two DCIM files.
		assertEquals(Arrays.asList(photos[0], photos[1]), picked);
	}

	/** A portrait shot with the camera and cropped to a square before it is handed back. */
	@Test
	public void shootAPortraitAndCropIt() throws Exception {
		// One photo, so the grid shows the camera cell plus 1 photo = 2 cells.
		gallery("DCIM/c1.jpg");
		// External storage reports mounted so the picker has a place for the camera file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity picker = start(SelectImageActivity.class, new Intent());
		GridView grid = picker.findViewById(R.id.image_grid);
		Ui.until(() -> grid.getChildCount() == 2);

		// Cell 0 is the camera cell, so this starts an image capture rather than a pick.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent camera = shadowOf(picker).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Answering the capture makes the picker start the crop on the camera file, named IMG_
		// with eight digits, an underscore and six digits.
		shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(picker).getNextStartedActivity();
		assertTrue(crop.getData().toString(), crop.getData().getPath().matches(".*/Pictures/Camera/IMG_\\d{8}_\\d{6}\\.jpg"));
		Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// aspect_x of 1 requests a square crop.
		assertEquals(1, crop.getIntExtra("aspect_x", 0));
		// The crop result is empty; the picker finishes and returns the crop output Uri it chose.
		shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, new Intent());

		assertTrue(picker.isFinishing());
		assertEquals(cropped, shadowOf(picker).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	/** Two images with a counter; the one shown is deleted from the draft. */
	@Test
	public void viewImagesAndDeleteOne() throws Exception {
		String[] images = { "file:///sdcard/one.jpg", "file:///sdcard/two.jpg" };
		// The images and starting position use the image loader's extra keys; position 1 of 2
		// shows "(2/2)".
		Intent intent = new Intent().putExtra("com.nostra13.universalimageloader.IMAGES", images)
				.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", 1).putExtra("com.nostra13.imageDeleteBtn", true);
		Activity viewer = start(ImagePagerActivity.class, intent);
		assertEquals("(2/2)", text(viewer, R.id.imagePagerCount));
		((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(0);
		assertEquals("(1/2)", text(viewer, R.id.imagePagerCount));

		viewer.findViewById(R.id.imageDeleteBtn).performClick();
		// The neutral button confirms the deletion; the result carries index 0, the page shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Ui.until(viewer::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertEquals(0, shadowOf(viewer).getResultIntent().getIntExtra("image.delete.position", -1));
	}

	/** The point's address and the places near it; one is picked, or one found by search. */
	@Test
	public void pickAPlaceOnTheMap() throws Exception {
		// The map opens on LAT, LNG and lists the point's address followed by nearby places.
		Activity map = start(SelectPlaceActivity.class, new Intent().putExtra("lat", LAT).putExtra("lng", LNG));
		ListView places = map.findViewById(R.id.placeList);
		// More than two rows means the nearby places have arrived after the address row.
		Ui.until(() -> places.getChildCount() > 2);
		assertEquals(Arrays.asList("[位置]", "北京市东城区东长安街", "天安门", "北京市东城区东长安街"),
				Ui.texts(places, new ArrayList<String>()).subList(0, 4));

		map.findViewById(R.id.searchBtn).performClick();
		Intent search = shadowOf(map).getNextStartedActivity();
		// The search screen gets the current point as nowPoint; the delta of 0 requires exact
		// values.
		assertArrayEquals(new double[] { LAT, LNG }, search.getDoubleArrayExtra("nowPoint"), 0);
		// The search result's point and name are fed back, after which the first row shows that
		// place.
		shadowOf(map).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("latitude", 39.931606)
				.putExtra("longitude", 116.395363).putExtra("poiName", "北海公园"));
		Ui.until(() -> Ui.texts(places.getChildAt(0), new ArrayList<String>()).contains("北海公园"));
		// Each row yields two strings, name and address, so halving a string's index gives its
		// row.
		int jingshan = Ui.texts(places, new ArrayList<String>()).indexOf("景山公园") / 2;
		places.performItemClick(places.getChildAt(jingshan), jingshan, jingshan);
		map.findViewById(R.id.confirm_btn).performClick();

		Intent result = shadowOf(map).getResultIntent();
		assertEquals("景山公园", result.getStringExtra("poiName"));
		assertEquals("北京市西城区景山西街44号", result.getStringExtra("address"));
		assertEquals(39.932218, result.getDoubleExtra("lat", 0), 1e-9);
		// The result carries the picked place and zoom 16.
		assertEquals(16f, result.getFloatExtra("zoom", 0), 0);
	}

	/** Places matching the keyword near the point, nearest first from the first page; an unknown keyword shows the tip. */
	@Test
	public void searchAPlaceByKeyword() throws Exception {
		Activity search = start(SearchPlaceActivity.class, new Intent().putExtra("nowPoint", new double[] { LAT, LNG }));
		ListView places = search.findViewById(R.id.placeList);
		// A keyword with no match shows the empty view instead of rows.
		find(search, "图书馆");
		Ui.until(() -> search.findViewById(R.id.placeEmpty).isShown());

		find(search, "公园");
		// Four parks, each row a name and an address, in the order the list shows them.
		Ui.until(() -> places.getChildCount() == 4);
		assertFalse(search.findViewById(R.id.placeEmpty).isShown());
		assertEquals(Arrays.asList("中山公园", "北京市东城区中华路4号", "东单公园", "北京市东城区东单北大街", "景山公园",
				"北京市西城区景山西街44号", "北海公园", "北京市西城区文津街1号"), Ui.texts(places, new ArrayList<String>()));
		// Clicking a row returns at once; row 1 is 东单公园 with its coordinates.
		places.performItemClick(places.getChildAt(1), 1, 1);

		Intent result = shadowOf(search).getResultIntent();
		assertEquals("东单公园", result.getStringExtra("poiName"));
		assertEquals(39.913271, result.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(116.424008, result.getDoubleExtra("longitude", 0), 1e-9);
	}

	/** Provinces, then the schools of one; back returns to the provinces. */
	@Test
	public void pickMySchool() throws Exception {
		Activity picker = start(SelectSchoolActivity.class, new Intent());
		ListView list = picker.findViewById(R.id.schoolList);
		// The first level lists three provinces.
		Ui.until(() -> list.getChildCount() == 3);
		assertEquals(Arrays.asList("北京", "上海", "浙江"), Ui.texts(list, new ArrayList<String>()));

		list.performItemClick(list.getChildAt(2), 2, 2);
		Ui.until(() -> Ui.texts(list, new ArrayList<String>()).equals(Arrays.asList("浙江大学", "浙江工业大学")));
		// Back from a school list goes up to the provinces instead of closing the picker.
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Ui.until(() -> list.getChildCount() == 3);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Ui.until(() -> Ui.texts(list, new ArrayList<String>()).equals(Arrays.asList("复旦大学", "上海交通大学")));
		// Row 0 of the second province finishes with the school's name and schoolId 3.
		list.performItemClick(list.getChildAt(0), 0, 0);

		assertTrue(picker.isFinishing());
		assertEquals("复旦大学", shadowOf(picker).getResultIntent().getStringExtra("value"));
		assertEquals(3L, shadowOf(picker).getResultIntent().getLongExtra("schoolId", 0));
	}

	/** The map is centred on the place at street zoom. */
	@Test
	public void seeAPlaceOnTheMap() throws Exception {
		Activity viewer = start(ViewPlaceActivity.class, new Intent().putExtra("lat", 39.931606).putExtra("lng", 116.395363)
				.putExtra("addr", "北京市西城区文津街1号"));
		// The map status gives the centre and zoom after the screen has set them.
		MapStatus status = ((MapView) viewer.findViewById(R.id.bmapsView)).getMap().getMapStatus();
		assertEquals(39.931606, status.target.latitude, 1e-9);
		assertEquals(116.395363, status.target.longitude, 1e-9);
		assertEquals(16f, status.zoom, 0);

		// The return button finishes the screen.
		viewer.findViewById(R.id.returnBtn).performClick();
		assertTrue(viewer.isFinishing());
	}

	/** WeChat returns to <package>.wxapi.WXEntryActivity, which leads to the app's callback screen; it closes itself. */
	@Test
	public void returnFromTheShareApp() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The share app returns to a class named under the package root; the manifest must declare
		// it as an alias whose target is WXEntryActivity.
		Intent back = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0);
		assertNotNull(target);
		assertEquals(WXEntryActivity.class.getName(), target.activityInfo.targetActivity);

		Activity entry = Robolectric.buildActivity(WXEntryActivity.class, back).setup().get();
		// The entry activity finishes during setup.
		assertTrue(entry.isFinishing());
	}

	// ---- helpers

	private static void find(Activity search, String keyword) {
		((EditText) search.findViewById(R.id.searchText)).setText(keyword);
		// The search button runs the search on the keyword just set.
		search.findViewById(R.id.searchBtn).performClick();
	}

	/** The device's photos as MediaStore lists them (oldest first): files under the pictures folder; returns their paths. */
	private static String[] gallery(String... names) throws Exception {
		// Files are created under the app's external files directory, so each path points to a
		// real empty file.
		File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		String[] paths = new String[names.length];
		// Rows are added from the last name to the first, so the cursor lists them in reverse
		// while paths keep argument order.
		for (int i = names.length - 1; i >= 0; i--) {
			File f = new File(root, names[i]);
			f.getParentFile().mkdirs();
			f.createNewFile();
			paths[i] = f.getPath();
			rows.addRow(new Object[] { paths[i] });
		}
		// Registering under MediaStore.AUTHORITY routes the picker's image queries to Gallery with
		// these rows.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY).rows = rows;
		return paths;
	}

	/** The device's media provider: answers the image query with the rows given. */
	public static class Gallery extends ContentProvider {
		/**
		 * Every query returns this same cursor, whatever its arguments.
		 */
		Cursor rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return rows;
		}

		/** The camera's file is scanned into the gallery when the shot is asked for. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The answer is always the external images URI with id 1 under EXTRA_STREAM, whatever
			// the method asked.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
