package org.galdarix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** What the tests share: waiting for the app's tasks, and reading or saving what a screen shows. */
public final class Ui {

	private Ui() {
	}

	/** Runs the main looper until the condition holds: HTTP tasks answer on pool threads. */
	public static void until(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper until every HTTP task has finished and its answer has been handled. */
	public static void untilTasksDone() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		until(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		until(() -> true);
	}

	/** Takes the step while the backend stand-in is out of reach; returns what the step returns. */
	public static <T> T whileServerDown(Callable<T> step) throws Exception {
		Backend.stop();
		try {
			return step.call();
		} finally {
			Backend.start();
		}
	}

	public static void whileServerDown(Runnable step) throws Exception {
		whileServerDown(() -> {
			step.run();
			return null;
		});
	}

	/** Drags the list down from its top and lets go: the pull-to-refresh reload. */
	public static void pull(ListView list) {
		for (int[] e : new int[][] { { MotionEvent.ACTION_MOVE, 10 }, { MotionEvent.ACTION_MOVE, 300 },
				{ MotionEvent.ACTION_UP, 300 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The texts of the shown text views under the view, in layout order. */
	public static List<String> texts(View view, List<String> out) {
		if (!view.isShown()) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
		return out;
	}

	public static void savePng(View root, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
