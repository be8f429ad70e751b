/*
 * Reacts to a broadcast naming a package. If DownLoadService recorded that package in
 * ShelfPrefs.pendingInstalls, it reports the open to the server and credits the stored score. It
 * then adds the package to the CPA list and launches it when it has a launcher activity. Packages
 * not in the map are ignored.
 */
package cn.ralvotor.adshelf.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.ralvotor.adshelf.util.ShelfPrefs;

public class InstallerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The data string has the form "package:<name>"; stripping the prefix leaves the key used
        // in pendingInstalls.
        String packageName = intent.getDataString().replace("package:", "");
        PackageManager pm = context.getPackageManager();

        if (ShelfPrefs.pendingInstalls.containsKey(packageName)) {
            String idAndScore = ShelfPrefs.pendingInstalls.get(packageName);
            // Splits at the first underscore, so "42_10" gives ad id "42" and score 10.
            String adId = idAndScore.substring(0, idAndScore.indexOf("_"));
            int score = Integer.parseInt(idAndScore.substring(idAndScore.indexOf("_") + 1));
            OpenAppThread openAppThread = new OpenAppThread(this, adId, context);
            openAppThread.start();
            ShelfPrefs.addScore(score, context);

            // Save this package in prefs in the CPA cache:
            ShelfPrefs.saveCpaApp(packageName, context);

            Log.i("AppShelf", "已成功获取" + score + "积分");

            // Launch, if it has a launcher activity:
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                launchIntent.setAction(Intent.ACTION_MAIN);

                context.startActivity(launchIntent);
            }
        }
    }
}
