/*
 * Tests the download path end to end against ShelfServer. Picking a shelf link starts
 * DownLoadService, which fetches the APK to external storage, sends reports to the server, records
 * a pending install and opens the installer; installing that package then earns its score and
 * launches it. Other tests cover the service's refusals: duplicates, more than five at once,
 * unsafe names, failed connections, storage that cannot be written, and reports the server
 * rejects. Each test begins with a fresh ApkList built after ShelfHost.start.
 */
package cn.ralvotor.adshelf.activity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.ralvotor.adshelf.ShelfHost;
import cn.ralvotor.adshelf.ShelfView;
import cn.ralvotor.adshelf.download.DownLoadService;
import cn.ralvotor.adshelf.net.ShelfApi;
import cn.ralvotor.adshelf.util.ShelfPrefs;
import stubs.ShelfServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private Application app;
	private ShelfServer server;
	private ActivityController<ApkList> controller;
	private ApkList list;

	@Before
	public void setUp() throws Exception {
		server = ShelfHost.start();
		app = RuntimeEnvironment.getApplication();
		new ShelfView(app);
		controller = Robolectric.buildActivity(ApkList.class).setup();
		list = controller.get();
	}

	/** Taps the first app on the shelf page that the stand-in serves. */
	private void pickFirstApp() throws Exception {
		String page;
		// The shadow WebView only records the URL, so the page is fetched here through a plain URL
		// connection and its first href becomes the tap target.
		try (InputStream in = new URL(shadowOf(list.mWebView).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(link.find());
		// Handing the link to the WebViewClient's shouldOverrideUrlLoading is how a tap on it
		// reaches the app.
		shadowOf(list.mWebView).getWebViewClient().shouldOverrideUrlLoading(list.mWebView, link.group(1));
	}

	private static Intent download(int id, String name, String url) {
		Intent intent = new Intent();
		intent.putExtra("apkID", id);
		intent.putExtra("apkName", name);
		intent.putExtra("Download_Url", url);
		// The extras are the keys DownLoadService reads: app id, file label, source URL and score,
		// here always 10.
		intent.putExtra("Score", 10);
		return intent;
	}

	@Test
	public void pickingAnAppDownloadsItUnlessItIsInstalled() throws Exception {
		pickFirstApp();
		ShelfHost.await(() -> shadowOf(app).peekNextStartedService() != null);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DownLoadService.class.getName(), intent.getComponent().getClassName());
		assertEquals("Demo App", intent.getStringExtra("apkName"));
		// The name and the score 50 come from ShelfServer's first entry.
		assertEquals(50, intent.getIntExtra("Score", 0));

		// startCommand(0, 1) delivers the intent with start id 1, which begins the download.
		DownLoadService service = Robolectric.buildService(DownLoadService.class, intent).create().startCommand(0, 1).get();
		assertEquals("开始下载Demo App", ShadowToast.getTextOfLatestToast());
		// ShelfServer records each report as the path followed by aid, uid and adId; here adId is
		// the app id 1.
		String user = " aid=YOUR_AID uid=" + ShelfApi.getInstance().getUid() + " adId=1";
		ShelfHost.await(() -> ShelfPrefs.pendingInstalls.containsKey(ShelfHost.DEMO_PACKAGE)
				&& server.reports().contains("downloadApp.do" + user) && server.reports().contains("downloadOver.do" + user));
		// The file is named after apkName under appShelf and must match target/demo.apk byte for
		// byte.
		File apk = new File(Environment.getExternalStorageDirectory(), "appShelf/Demo App.apk");
		assertArrayEquals(Files.readAllBytes(Paths.get("target/demo.apk")), Files.readAllBytes(apk.toPath()));
		// The pending entry joins app id and score with an underscore, so id 1 and score 50 give
		// 1_50.
		assertEquals("1_50", ShelfPrefs.pendingInstalls.get(ShelfHost.DEMO_PACKAGE));
		// Notification 1 announces the finished download and opens the APK when tapped; the
		// installer is started for the same file with the package-archive type.
		Notification done = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("下载完成", shadowOf(done).getContentText().toString());
		assertEquals(Uri.fromFile(apk), shadowOf(done.contentIntent).getSavedIntent().getData());
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(server.reports().contains("downloadApp.do" + user));
		assertTrue(server.reports().contains("downloadOver.do" + user));

		ShelfHost.installDemoApp();
		// Once the package is installed, picking the same entry only shows a toast and starts no
		// service.
		pickFirstApp();
		ShelfHost.await(() -> ShadowToast.getTextOfLatestToast().startsWith("您已安装"));
		assertEquals("您已安装Demo App，请下载其它未安装应用", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		// a link that answers no JSON object: logged, nothing started
		shadowOf(list.mWebView).getWebViewClient().shouldOverrideUrlLoading(list.mWebView,
				"http://127.0.0.1:" + server.port() + "/add/shelfRequest/getShelf.do");
		// The shelf page is not a JSON object, so parsing it fails, and the logged exception text
		// contains JSONObject.
		BooleanSupplier logged = () -> ShadowLog.getLogsForTag("AppShelf").stream().anyMatch(item -> item.msg.contains("JSONObject"));
		ShelfHost.await(logged);
		assertTrue(logged.getAsBoolean());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void busyOrBadDownloadsAreRefused() throws Exception {
		DownLoadService service = Robolectric.buildService(DownLoadService.class).create().get();
		// A null intent is ignored without a toast.
		service.onStartCommand(null, 0, 10);
		assertNull(ShadowToast.getTextOfLatestToast());
		List<Socket> held = new ArrayList<>();
		// This socket accepts connections but never answers, so each download stays open; a
		// backlog of 10 leaves room for all of them.
		try (ServerSocket slow = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			String url = "http://127.0.0.1:" + slow.getLocalPort() + "/slow.apk";
			for (int id = 1; id <= 5; id++) {
				service.onStartCommand(download(id, "App" + id, url), 0, id);
				// accept returns only once the download for this id has connected, so all five are
				// running before the next request arrives.
				held.add(slow.accept());
				if (id == 1) {
					// A second request for id 1 while it is still downloading is refused with a
					// toast that names the app.
					service.onStartCommand(download(1, "App1", url), 0, 9);
					assertEquals("App1已在下载，请下载其它应用！", ShadowToast.getTextOfLatestToast());
				}
			}
			// A sixth request while five are running is refused, which makes five at once the
			// limit.
			service.onStartCommand(download(6, "App6", url), 0, 6);
			assertEquals("正在下载应用过多，请稍候下载！", ShadowToast.getTextOfLatestToast());
		} finally {
			// Closing the held sockets ends the five stalled downloads.
			for (Socket socket : held) {
				socket.close();
			}
		}

		service = Robolectric.buildService(DownLoadService.class).create().get();
		// A name with a path step is rejected before any file is written, so nothing may appear
		// outside appShelf. The request for id 2 ends in the logged connection failure and leaves
		// no Weather.apk.
		service.onStartCommand(download(7, "../outside", "http://127.0.0.1:" + server.port() + "/add/shelfRequest/apk.do?id=1"), 0, 7);
		service.onStartCommand(download(8, "Weather", "http://127.0.0.1:" + server.port() + "/add/shelfRequest/apk.do?id=2"), 0, 8);
		ShelfHost.await(() -> ShelfHost.logged("invalid file name") && ShelfHost.logged("连接失败！"));
		assertTrue(ShelfHost.logged("invalid file name"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "outside.apk").exists());
		assertTrue(ShelfHost.logged("连接失败！"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "appShelf/Weather.apk").exists());
	}

	@Test
	public void failuresEndTheDownloadAndFreeTheConnections() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "appShelf");
		folder.getParentFile().mkdirs();
		Files.write(folder.toPath(), new byte[0]); // storage that can take no download
		DownLoadService service = Robolectric.buildService(DownLoadService.class).create().get();
		// startDownload runs on a thread of its own so the join can check, within 20 seconds, that
		// the storage failure ends the download rather than leaving it hanging.
		Thread download = new Thread(() -> service.startDownload(
				"http://127.0.0.1:" + server.port() + "/add/shelfRequest/apk.do?id=1", "Demo App", 1, 50));
		download.start();
		download.join(20000);
		assertFalse(download.isAlive());

		for (int id = 97; id <= 99; id++) {
			service.onStartCommand(download(id, "Gone" + id, "http://127.0.0.1:" + server.port() + "/add/shelfRequest/apk.do?id=" + id), 0, id);
		}
		// reports of apps that the server does not know are refused, each one
		BooleanSupplier refused = () -> ShadowLog.getLogsForTag("AppShelf").stream().filter(item -> "report failure".equals(item.msg)).count() == 3;
		ShelfHost.await(refused);
		assertTrue(refused.getAsBoolean());
	}

	@Test
	public void installingAPendingAppEarnsItsScore() throws Exception {
		ShelfHost.installDemoApp();
		// A package that is not pending earns no score and launches nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:cn.ralvotor.other")));
		ShelfHost.idle();
		assertEquals(0, new ShelfView(app).getScore());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Marking the demo package pending with id 1 and score 50 puts it in the state a finished
		// download leaves.
		ShelfPrefs.pendingInstalls.put(ShelfHost.DEMO_PACKAGE, "1_50");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + ShelfHost.DEMO_PACKAGE)));
		String opened = "openApp.do aid=YOUR_AID uid=" + ShelfApi.getInstance().getUid() + " adId=1";
		ShelfHost.await(() -> server.reports().contains(opened));
		// The install adds the entry's 50, records the package for later recall and starts its
		// launcher activity.
		assertEquals(50, new ShelfView(app).getScore());
		assertEquals(ShelfHost.DEMO_PACKAGE, ShelfPrefs.pickCpaAppId(app));
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(ShelfHost.DEMO_PACKAGE, launch.getComponent().getPackageName());
		assertEquals(Intent.ACTION_MAIN, launch.getAction());
		assertTrue(server.reports().contains(opened));

		// a pending app with no launcher activity: its score, nothing launched
		PackageInfo weather = new PackageInfo();
		weather.packageName = "cn.ralvotor.weather";
		shadowOf(app.getPackageManager()).installPackage(weather);
		ShelfPrefs.pendingInstalls.put(weather.packageName, "2_30");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + weather.packageName)));
		ShelfHost.await(() -> server.reports().contains(opened.replace("adId=1", "adId=2")));
		assertEquals(80, new ShelfView(app).getScore());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Resuming refreshes the score label to the stored 80.
		controller.pause().resume();
		assertEquals("80", ((TextView) list.findViewById(10001)).getText().toString());
	}
}
