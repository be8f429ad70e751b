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
        String action = intent.getDataString().replace("package:", "");
        PackageManager pm = context.getPackageManager();

        if (ShelfPrefs.pendingInstalls.containsKey(action)) {
            String id = ShelfPrefs.pendingInstalls.get(action);
            String adId = id.substring(0, id.indexOf("_"));
            int score = Integer.parseInt(id.substring(id.indexOf("_") + 1));
            OpenAppThread fetchThread = new OpenAppThread(this, adId, context);
            fetchThread.start();
            ShelfPrefs.addScore(score, context);

            // Save this package in prefs in the CPA cache:
            ShelfPrefs.saveCpaApp(action, context);

            Log.i("AppShelf", "已成功获取" + score + "积分");

            // Launch, if it has a launcher activity:
            Intent nIntent = pm.getLaunchIntentForPackage(action);
            if (nIntent != null) {
                nIntent.setAction(Intent.ACTION_MAIN);

                context.startActivity(nIntent);
            }
        }
    }
}
