/*
 * Prepares the shared test environment. start launches ShelfServer once and routes the app's HTTP
 * traffic to it through the JVM proxy properties. On every call it then restores the served app
 * list, clears the recorded reports, and resets the device and the app's static login and install
 * state. The other helpers install an app the shelf lists, click the shelf button, look up log
 * lines, and drive the main looper while the app's own threads finish.
 */
package cn.ralvotor.adshelf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import cn.ralvotor.adshelf.core.LoginManager;
import cn.ralvotor.adshelf.util.ShelfPrefs;
import stubs.ShelfServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the start: the shelf server stand-in, the proxy setting that
 * points the app's hosts at it, the device and a logged-out app.
 */
public final class ShelfHost {

	public static final String DEMO_PACKAGE = "cn.ralvotor.demoapp";
	public static ShelfServer server;
	public static Path appsFile;

	public static ShelfServer start() throws IOException {
		if (server == null) {
			// The server and its temp file live in static fields, so every test in the JVM reuses
			// one server. The proxy properties send plain HTTP requests, such as those to the host
			// in LOGIN_URL, to its port on loopback.
			appsFile = Files.createTempFile("apps", ".txt");
			server = new ShelfServer(0, appsFile);
			System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		// Copied again on each start because a test may rewrite the file; the shelf switch test
		// empties it.
		Files.copy(Paths.get("stubs/apps.txt"), appsFile, StandardCopyOption.REPLACE_EXISTING);
		server.reports().clear();
		Application app = RuntimeEnvironment.getApplication();
		// Granting READ_PHONE_STATE lets ShelfApi.getImei read the device id set next, and the
		// shelf URL assertions expect that id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		// Reset so every test starts logged out with the same aid and no pending installs,
		// whatever an earlier test left behind.
		AdshelfManager.setAid("YOUR_AID");
		LoginManager.loggedIn = false;
		ShelfPrefs.loginResultCode = -1;
		ShelfPrefs.pendingInstalls.clear();
		return server;
	}

	/** Installs the app that the stand-in's first shelf entry hands out, with a launcher activity. */
	public static void installDemoApp() {
		PackageInfo info = new PackageInfo();
		// DEMO_PACKAGE and the label Demo App match the names the tests expect in toasts and
		// dialogs for the first shelf entry.
		info.packageName = DEMO_PACKAGE;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = DEMO_PACKAGE;
		info.applicationInfo.nonLocalizedLabel = "Demo App";
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		// The MAIN/LAUNCHER filter lets the package manager resolve a launch intent for the
		// package; without it the app counts as installed but cannot be launched.
		ComponentName main = new ComponentName(DEMO_PACKAGE, DEMO_PACKAGE + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	/** Presses Homepage's "货架" button as a user would. */
	public static void pressShelf(Homepage home) {
		// Relies on Homepage's layout: the shelf button is the first child of the first view under
		// the content frame.
		ViewGroup parent = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		parent.getChildAt(0).performClick();
	}

	/** Whether the app logged this message under its tag. */
	public static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppShelf")) {
			// Only exact matches among messages under the AppShelf tag count.
			if (message.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}

	/** Runs what is posted to the main looper: messages, broadcasts, dialog clicks. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for the app's own threads. */
	public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls at most 200 times with 50 ms pauses, about 10 seconds in all, and returns without
		// failing when time runs out, so callers assert the condition afterwards.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}
}
