/*
 * Tests ApkList, the shelf screen: the URL it loads and the score it shows, logging in again on
 * resume, paging, exit, and the reminder dialog for an installed shelf app. Each test starts from
 * ShelfHost.start's reset state with a ShelfView built on the application context. Score and login
 * state set beforehand are what the activity reads when it is built.
 */
package cn.ralvotor.adshelf.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import cn.ralvotor.adshelf.AdshelfManager;
import cn.ralvotor.adshelf.ShelfHost;
import cn.ralvotor.adshelf.ShelfView;
import cn.ralvotor.adshelf.core.LoginManager;
import cn.ralvotor.adshelf.net.ShelfApi;
import cn.ralvotor.adshelf.util.ShelfPrefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkListTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		ShelfHost.start();
		context = RuntimeEnvironment.getApplication();
		new ShelfView(context);
	}

	@Test
	public void shelfScreenLoadsTheShelfAndShowsTheScore() {
		// The score is added before the activity is built, so the label must show 20 on first
		// display.
		new ShelfView(context).addScore(20);
		ApkList list = Robolectric.buildActivity(ApkList.class).setup().get();
		ShadowWebView web = shadowOf(list.mWebView);
		// The shelf URL carries the manifest channel, the aid, the uid from login, the device
		// model and the IMEI set by ShelfHost.
		assertEquals("http://api.example/add/shelfRequest/getShelf.do?chanId=shelfdemo&aid=YOUR_AID&uid="
				+ ShelfApi.getInstance().getUid() + "&model=" + ShelfApi.model + "&imei=860000000000001",
				web.getLastLoadedUrl());
		assertEquals("20", ((TextView) list.findViewById(10001)).getText().toString());
		// With two pages and page 1 shown, only the next button is visible.
		assertEquals(View.VISIBLE, list.nextPage.getVisibility());
		assertEquals(View.GONE, list.prePage.getVisibility());

		// The WebView stays hidden behind the progress bar until progress reaches 100.
		assertEquals(View.VISIBLE, list.progressBar.getVisibility());
		assertEquals(View.GONE, list.mWebView.getVisibility());
		web.getWebChromeClient().onProgressChanged(list.mWebView, 100);
		assertEquals(View.GONE, list.progressBar.getVisibility());
		assertEquals(View.VISIBLE, list.mWebView.getVisibility());
	}

	@Test
	public void resumingLoggedOutRestoresTheAidAndLogsIn() {
		ActivityController<ApkList> controller = Robolectric.buildActivity(ApkList.class).setup();
		// The login flag and the aid are cleared after setup, so the resume alone must log in
		// again and bring back the aid it had at start.
		LoginManager.loggedIn = false;
		AdshelfManager.setAid(null);
		controller.pause().resume();
		assertTrue(LoginManager.loggedIn);
		assertEquals("YOUR_AID", ShelfApi.getInstance().getAid());
	}

	@Test
	public void pagesFollowThePageCount() {
		ApkList list = Robolectric.buildActivity(ApkList.class).setup().get();
		// pageIndex is appended to the loaded URL. On page 2 of 2, next hides and previous shows;
		// going back reverses that.
		list.nextPage.performClick();
		assertTrue(shadowOf(list.mWebView).getLastLoadedUrl().endsWith("&pageIndex=2"));
		assertEquals(View.GONE, list.nextPage.getVisibility());
		assertEquals(View.VISIBLE, list.prePage.getVisibility());
		list.prePage.performClick();
		assertTrue(shadowOf(list.mWebView).getLastLoadedUrl().endsWith("&pageIndex=1"));
		assertEquals(View.GONE, list.prePage.getVisibility());
		assertEquals(View.VISIBLE, list.nextPage.getVisibility());
	}

	@Test
	public void exitFinishesAndLogsOut() {
		ActivityController<ApkList> controller = Robolectric.buildActivity(ApkList.class).setup();
		ApkList list = controller.get();
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED);
		// A PACKAGE_ADDED receiver is registered while the screen lives and must be gone after
		// destroy. The first child of the view with id 10000 is the exit control.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(added).isEmpty());
		((ViewGroup) list.findViewById(10000)).getChildAt(0).performClick();
		assertTrue(list.isFinishing());
		controller.destroy();
		assertFalse(LoginManager.loggedIn);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(added).isEmpty());
	}

	private static AlertDialog awaitDialog() throws InterruptedException {
		// Dialogs are raised from the app's own thread, so the looper is driven until one appears.
		ShelfHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void installedShelfAppIsRecalledAfterFourDays() throws Exception {
		ShelfHost.installDemoApp();
		// apps saved before and removed since; the installed one saved last
		for (int i = 1; i < 20; i++) {
			ShelfPrefs.saveCpaApp("cn.ralvotor.removed" + i, context);
		}
		// Saved last, after 19 packages that are not installed, so the reminder has to pass over
		// those to name the installed app.
		ShelfPrefs.saveCpaApp(ShelfHost.DEMO_PACKAGE, context);
		ApkList list = Robolectric.buildActivity(ApkList.class).setup().get();
		// The reminder's title and message name the installed app, and its positive button
		// launches that package.
		AlertDialog dialog = awaitDialog();
		assertEquals("应用使用提示", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Demo App"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShelfHost.await(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertEquals(ShelfHost.DEMO_PACKAGE, shadowOf(list).getNextStartedActivity().getComponent().getPackageName());

		// within four days of that reminder: none
		ShadowAlertDialog.reset();
		// A dialog that must not appear cannot be awaited, so the test waits a fixed 500 ms and
		// runs the looper once before checking.
		Robolectric.buildActivity(ApkList.class).setup();
		Thread.sleep(500);
		ShelfHost.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// four days later again: "取消" closes it
		ShelfPrefs.saveLoginTime(0, context);
		Robolectric.buildActivity(ApkList.class).setup();
		AlertDialog reminder = awaitDialog();
		// The negative button only has to close the dialog.
		reminder.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShelfHost.await(() -> !reminder.isShowing());
		assertFalse(reminder.isShowing());
	}
}
