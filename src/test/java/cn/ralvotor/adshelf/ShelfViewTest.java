/*
 * Checks Homepage against ShelfServer: a normal start logs in and opens ApkList; a refused aid, a
 * missing network or an empty app list keep the shelf closed; and the score persists between
 * ShelfView instances.
 */
package cn.ralvotor.adshelf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

	@Test
	public void homepageLogsInAndOpensTheShelf() {
		Homepage home = Robolectric.buildActivity(Homepage.class).setup().get();
		assertTrue(LoginManager.loggedIn);
		assertNotNull(ShelfApi.getInstance().getUid());
		// The page count and result code come from the login answer that ShelfServer gives.
		assertEquals(2, ShelfPrefs.getPageCount());
		assertEquals(1, ShelfPrefs.loginResultCode);

		ShelfHost.pressShelf(home);
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(ApkList.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void refusedLoginLeavesTheAppLoggedOut() {
		// An empty aid makes the login fail, so pressing the shelf starts no activity.
		AdshelfManager.setAid("");
		Homepage home = Robolectric.buildActivity(Homepage.class).setup().get();
		assertFalse(LoginManager.loggedIn);
		assertTrue(ShelfHost.logged("login failure"));
		ShelfHost.pressShelf(home);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void withoutNetworkTheShelfAsksForOne() {
		Homepage home = Robolectric.buildActivity(Homepage.class).setup().get();
		// Cleared after setup, so the login has already happened and only the press finds no
		// network. The press then shows a toast and opens the wireless settings.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShelfHost.pressShelf(home);
		assertEquals("网络未连接，请连接网络", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
	}

	@Test
	public void shelfSwitchOffKeepsTheShelfClosed() throws Exception {
		// With an empty app list, login still succeeds, but the shelf refuses to start and logs
		// its message.
		Files.write(ShelfHost.appsFile, new byte[0]);
		Homepage home = Robolectric.buildActivity(Homepage.class).setup().get();
		assertTrue(LoginManager.loggedIn);
		ShelfHost.pressShelf(home);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(ShelfHost.logged("货架积分墙启动失败，请检测积分墙是否开启"));
	}

	@Test
	public void scoreIsKeptAcrossStarts() {
		Homepage home = Robolectric.buildActivity(Homepage.class).setup().get();
		home.shelfView.addScore(30);
		home.shelfView.subScore(10);
		// 30 added and then 10 taken leave 20, read back by a new ShelfView, so the score is
		// stored outside the instance.
		assertEquals(20, new ShelfView(home).getScore());
	}
}
