/*
 * Background check that, at most once per four-day window since the stored login time, picks a
 * still-installed CPA app from prefs, looks up its label and posts both to the ApkList handler so
 * the UI thread can show a dialog. It reads ApkList's mContext and handler, so it must only be
 * started once both are set.
 */
package cn.ralvotor.adshelf.activity;

import android.os.Message;

import java.util.Calendar;

import cn.ralvotor.adshelf.util.PackageChecker;
import cn.ralvotor.adshelf.util.ShelfPrefs;

final class CpaFetchThread extends Thread {

    /**
     * Reference to outer class.
     */
    final ApkList apkList;

    /**
     * Instantiate this thread.
     * 
     * @param apkList
     *            Reference to container Activity
     */
    CpaFetchThread(ApkList apkList) {
        super();
        this.apkList = apkList;
    }

    @Override
    public final void run() {
        // Pull last login time from prefs:
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long lastLoginTime = ShelfPrefs.getLoginTime(apkList.mContext);
        long passedTime = currentTime - lastLoginTime;

        // If 4 days have elapsed...
        if (passedTime > 345600000L) {
            // Save last login time:
            ShelfPrefs.saveLoginTime(currentTime, apkList.mContext);

            // Get a random CPA app ID from prefs:
            String appId = ShelfPrefs.pickCpaAppId(apkList.mContext);
            if (appId != null) {
                // Get its label:
                PackageChecker pc = new PackageChecker(apkList.mContext);
                String label = pc.getAppLabel(appId);

                // Post message on UI thread to show dialog:
                String[] payload = new String[] { label, appId };
                Message msg = apkList.handler.obtainMessage(0, payload);
                apkList.handler.sendMessage(msg);
            }
        }
    }
}
