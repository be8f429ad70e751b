package cn.ralvotor.adshelf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.ViewGroup;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.ralvotor.adshelf.activity.ApkList;
import cn.ralvotor.adshelf.core.LoginManager;
import cn.ralvotor.adshelf.net.ShelfApi;
import cn.ralvotor.adshelf.util.ShelfPrefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShelfViewTest {

	@Before
	public void setUp() throws Exception {
		ShelfHost.start();
	}

	private static void pressShelf(Homepage home) {
		ViewGroup parent = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		parent.getChildAt(0).performClick();
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppShelf")) {
			if (item.msg.contains(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void homepageLogsInAndOpensTheShelf() {
		Homepage home = Robolectric.buildActivity(Homepage.class).setup().get();
		assertTrue(LoginManager.loggedIn);
		assertNotNull(ShelfApi.getInstance().getUid());
		assertEquals(2, ShelfPrefs.getCacheVersion());
		assertEquals(1, ShelfPrefs.loginResultCode);

		pressShelf(home);
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(ApkList.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void refusedLoginLeavesTheAppLoggedOut() {
		AdshelfManager.setAid("");
		Homepage home = Robolectric.buildActivity(Homepage.class).setup().get();
		assertFalse(LoginManager.loggedIn);
		assertTrue(logged("login failure"));
		pressShelf(home);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void withoutNetworkTheShelfAsksForOne() {
		Homepage home = Robolectric.buildActivity(Homepage.class).setup().get();
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pressShelf(home);
		assertEquals("网络未连接，请连接网络", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
	}

	@Test
	public void shelfSwitchOffKeepsTheShelfClosed() throws Exception {
		Files.write(ShelfHost.appsFile, new byte[0]);
		Homepage home = Robolectric.buildActivity(Homepage.class).setup().get();
		assertTrue(LoginManager.loggedIn);
		pressShelf(home);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(logged("货架积分墙启动失败"));
	}

	@Test
	public void scoreIsKeptAcrossStarts() {
		Homepage home = Robolectric.buildActivity(Homepage.class).setup().get();
		home.shelview.addScore(30);
		home.shelview.subScore(10);
		assertEquals(20, new ShelfView(home).getScore());
	}
}
