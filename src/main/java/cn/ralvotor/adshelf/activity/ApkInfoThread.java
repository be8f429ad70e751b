/*
 * Background worker started for each link clicked in the shelf web view. It fetches the app's
 * details as JSON for the clicked URL and marks the app id as downloading. It then either starts
 * DownLoadService with those details or, when the same package and version is already installed,
 * posts message 1 with the app name to ApkList's handler, which shows a toast. Running off the UI
 * thread keeps the network call from blocking the page.
 */
package cn.ralvotor.adshelf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import cn.ralvotor.adshelf.util.PackageChecker;
import cn.ralvotor.adshelf.download.DownLoadService;
import cn.ralvotor.adshelf.net.ShelfApi;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ApkInfoThread extends Thread {
    final ApkWebViewClient client;
    private final String url;

    ApkInfoThread(final ApkWebViewClient client, final String url) {
        super();
        this.client = client;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            final String apkInfoRaw = ShelfApi.getInstance().fetchApkInfo(url);
            // A null or empty reply ends the thread silently.
            if (apkInfoRaw == null || apkInfoRaw.equals(""))
                return;
            // nextValue returns whatever JSON value comes first, so a reply that is not an object
            // causes the ClassCastException caught below.
            JSONObject apkInfoJSON = (JSONObject) (new JSONTokener(apkInfoRaw))
                    .nextValue();
            final int apkID = apkInfoJSON.getInt("id");

            // This runs before the other fields are read. A field missing later still leaves this
            // id marked, and the thread then ends in the JSONException handler.
            ShelfApi.getInstance().markDownloading(apkID);

            String apkName = apkInfoJSON.getString("name");
            String downloadURL = apkInfoJSON.getString("download_url");
            String packageName = apkInfoJSON.getString("packagename");
            String version = apkInfoJSON.getString("version");

            int score = apkInfoJSON.getInt("point");

            PackageChecker packageChecker = new PackageChecker(client.apkList.mContext);

            if (!packageChecker
                .isInstalledWithVersion(packageName, version)) {
				Intent downLoadIntent = new Intent();
				// Anything reading these extras must use these exact keys and types; for example,
				// the score travels as an int under "Score".
				Bundle bundle = new Bundle();
				bundle.putInt("apkID", apkID);
				bundle.putString("apkName", apkName);
				bundle.putString("Download_Url", downloadURL);
				bundle.putInt("Score", score);
				bundle.putString("packageName", packageName);
				bundle.putString("version", version);
				downLoadIntent.putExtras(bundle);
				downLoadIntent.setClass(client.apkList.mContext,
						DownLoadService.class);
                client.apkList.startService(downLoadIntent);
            } else {
                // Handler messages are handled on the main thread, where the toast can be shown;
                // this thread itself never touches views.
                Message msgApkFound = client.apkList.handler
                .obtainMessage(1, apkName);
                client.apkList.handler.sendMessage(msgApkFound);
            }
        } catch (JSONException | ClassCastException je) {
            // No JSON, or JSON but no object:
            Log.e("AppShelf", je.getMessage());
        }
    }

}
