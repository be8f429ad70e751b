/*
 * Runs the shelf end to end as a program, with one JUnit test driving Homepage and then ApkList.
 * ApkList is built from the intent Homepage actually started, so it receives whatever extras
 * Homepage attached.
 */
package cn.ralvotor.adshelf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.ralvotor.adshelf.activity.ApkList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, against the shelf server stand-in. Homepage is
 * launched, "货架" pressed as a user would, the shelf screen started from the intent Homepage sent,
 * each screen written as a PNG under target/screens, and what the shelf loaded printed.
 * Run: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfStart {

	public static void main(String[] args) {
		// Failures are printed as stack traces; the exit status is 1 when any test failed and 0
		// otherwise.
		Result result = JUnitCore.runClasses(ShelfStart.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShelfHost.start();
		// setup drives the activity through create, start and resume, so Homepage's startup work,
		// its login included, has run before the screenshot.
		Homepage home = Robolectric.buildActivity(Homepage.class).setup().get();
		show(home, "homepage.png");

		ShelfHost.pressShelf(home);
		Intent intent = shadowOf(home).getNextStartedActivity();
		ApkList list = Robolectric.buildActivity(ApkList.class, intent).setup().get();
		show(list, "shelf.png");

		// 10001 is the id of the score label, the same view ApkListTest reads.
		System.out.println("shelf URL: " + shadowOf(find(list.getWindow().getDecorView())).getLastLoadedUrl());
		System.out.println("我的积分: " + ((TextView) list.findViewById(10001)).getText());
	}

	private static WebView find(View view) {
		// Depth-first search that returns the first WebView it meets, or null when the tree holds
		// none.
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView web = find(((ViewGroup) view).getChildAt(i));
				if (web != null) {
					return web;
				}
			}
		}
		return null;
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the
		// drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", name);
		// Creates target/screens when it is missing; each run overwrites the file of the same
		// name.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file.getPath());
	}
}
