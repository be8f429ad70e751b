/*
 * Holds shared app state in two ways. Static fields live only as long as the process: pending
 * installs, page count and index, and the login result code. SharedPreferences files persist
 * across runs: "Config" holds the app id and last login time, "ScoreFile" the running score, and
 * "CpaAppFile" a count plus a 1-based list of CPA package names. DownLoadService and
 * InstallerReceiver meet in pendingInstalls, and CpaFetchThread uses the login time and the CPA
 * list.
 */
package cn.ralvotor.adshelf.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Random;

public final class ShelfPrefs {

    /**
     * Pending installs: package name mapped to "adId_score".
     */
    public static HashMap<String, String> pendingInstalls = new HashMap<String, String>();

    /**
     * Number of pages of the shelf, the login answer's "CacheVersion".
     */
    private static int pageCount = 1;

    /**
     * Page of the shelf being shown, from 1.
     */
    private static int pageIndex = 1;

    /**
     * Result code from the login process.
     */
    public static int loginResultCode = -1;

    /**
     * Getter for the page being shown.
     * 
     * @return number of the page, from 1.
     */
    public static int getPageIndex() {
        return pageIndex;
    }

    /**
     * Setter for the page being shown.
     * 
     * @param index
     *            number of the page, from 1.
     */
    public static void setPageIndex(int index) {
        // Stored as given, with no check against pageCount.
        ShelfPrefs.pageIndex = index;
    }

    /**
     * Getter for the number of pages.
     * 
     * @return number of pages of the shelf.
     */
    public static int getPageCount() {
        return pageCount;
    }

    /**
     * Setter for the number of pages.
     * 
     * @param count
     *            number of pages of the shelf
     */
    public static void setPageCount(int count) {
        ShelfPrefs.pageCount = count;
    }

    /**
     * Save a newly received app id.
     * 
     * @param appId
     *            The app id to be saved
     * @param context
     *            Current application Context
     */
    public static void saveAppId(String appId, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "Config", Context.MODE_PRIVATE).edit();
        // commit() writes synchronously before returning.
        editor.putString("aid", appId).commit();
    }

    /**
     * Retrieve the saved app id.
     * 
     * @param context
     *            Current application Context
     * @return Saved app id, "" if none found
     */
    public static String getAppId(Context context) {
        SharedPreferences sh = context.getSharedPreferences("Config",
                Context.MODE_PRIVATE);
        String appId = sh.getString("aid", "");
        return appId;
    }

    /**
     * Save the login time.
     * 
     * @param time
     *            Current time in milliseconds
     * @param context
     *            Current application Context
     */
    public static void saveLoginTime(long time, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "Config", Context.MODE_PRIVATE).edit();
        editor.putLong("LoginTime", time).commit();
    }

    /**
     * Retrieve the last saved login time.
     * 
     * @param context
     *            Current application Context
     * @return Last login time in milliseconds
     */
    public static long getLoginTime(Context context) {
        SharedPreferences sh = context.getSharedPreferences("Config",
                Context.MODE_PRIVATE);
        // Returns 0 when nothing was saved, which makes CpaFetchThread's elapsed-time check pass
        // on the first run.
        long time = sh.getLong("LoginTime", 0);
        return time;
    }

    /**
     * Add a value to the user's score.
     * 
     * @param value
     *            Amount to add
     * @param context
     *            Current application Context
     */
    public static void addScore(int value, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "ScoreFile", Context.MODE_PRIVATE);
        // Read, add, write: with a stored 30 and a value of 10, 40 is written; a missing key
        // counts as 0.
        int currentScore = ShelfPrefs.getTotalScore(context) + value;

        preferences.edit().putInt("totleScore", currentScore).commit();
    }

    /**
     * Retrieve the user's current score.
     * 
     * @param context
     *            Current application Context
     * @return Saved score value, 0 if none found
     */
    public static int getTotalScore(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "ScoreFile", Context.MODE_PRIVATE);
        int currentScore = preferences.getInt("totleScore", 0);
        return currentScore;
    }

    /**
     * Save a package name of a newly installed CPA app.
     * 
     * @param pkg
     *            Package name to be saved
     * @param context
     *            Current application Context
     */
    public static void saveCpaApp(String pkg, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "CpaAppFile", Context.MODE_PRIVATE);
        // Entries are numbered from 1, so the first save sets CpaAppNum to 1 and writes CpaAppID1.
        // The count and the entry are committed separately, and saving the same package again
        // takes a second slot.
        int currentNum = preferences.getInt("CpaAppNum", 0) + 1;

        preferences.edit().putInt("CpaAppNum", currentNum).commit();
        preferences.edit()
                .putString("CpaAppID".concat(String.valueOf(currentNum)), pkg)
                .commit();
    }

    /**
     * Pick a random package name from all CPA app package names previously
     * saved.
     * 
     * @param context
     *            Current application Context
     * @return A package name that is installed, or null
     */
    public static String pickCpaAppId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "CpaAppFile", Context.MODE_PRIVATE);
        int cpaAppNum = preferences.getInt("CpaAppNum", 0);
        int savedNum = cpaAppNum;
        // The random start falls in 0..savedNum-1; the loop adds 1 before each read, so every slot
        // from 1 to savedNum is visited exactly once.
        int index = savedNum > 0 ? new Random().nextInt(savedNum) : 0;

        // Try each of the CpaAppNum entries once, from a randomly chosen one
        // on, and return the first one that is still installed.
        while (cpaAppNum > 0) {
            // Example with savedNum 3 and start 2: indexes 3, 1 and 2 are tried in turn, and the
            // wraparound keeps them within 1..savedNum.
            index = index % savedNum + 1;

            String cpaAppId = preferences.getString(
                    "CpaAppID".concat(String.valueOf(index)), "");

            // A fresh PackageChecker reloads the whole package list for each slot, so an
            // uninstalled app is skipped and the next slot is tried.
            if (new PackageChecker(context).isInstalled(cpaAppId)) {
                return cpaAppId;
            }

            cpaAppNum--;
        }

        // Reached when nothing was saved or no saved package is still installed.
        return null; // no match found.
    }
}
