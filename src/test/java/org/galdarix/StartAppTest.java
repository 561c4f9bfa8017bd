package org.galdarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.galdarix.common.util.ServerConfigUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * The app's start (README): the launcher activity, reached through the manifest's launcher intent,
 * fetches the server config from the backend stand-in and offers the start button. Prints the
 * texts the screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void launcherFetchesTheConfigAndOffersToStart() throws Exception {
		Backend.start();
		Context context = RuntimeEnvironment.getApplication();
		Session.forgetEarlierTests();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		View start = activity.findViewById(R.id.start_btn);
		Ui.until(() -> start.getVisibility() == View.VISIBLE);

		assertEquals(Backend.host(), ServerConfigUtil.getConfig(RuntimeEnvironment.getApplication(), "web_host"));
		View root = activity.getWindow().getDecorView();
		List<String> texts = Ui.texts(root, new ArrayList<String>());
		System.out.println("Screen " + activity.getLocalClassName() + " shows: " + texts);
		Ui.savePng(root, new File("target/start.png"));
		assertTrue(texts.size() > 0);
	}
}
