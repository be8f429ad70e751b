/*
 * One shared client for the shelf server. init keeps the application Context and stores the aid
 * from AdshelfManager through ShelfPrefs. login posts the device's identity and parses the answer
 * into a LoginResponse. The token set afterwards serves as the uid of later calls, and getAid
 * always reads AdshelfManager, so a changed aid is seen at once. sendRequest posts with the
 * Context kept by init, so init must run before any report is sent.
 */
package cn.ralvotor.adshelf.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ralvotor.adshelf.AdshelfManager;
import cn.ralvotor.adshelf.model.AppInfo;
import cn.ralvotor.adshelf.model.LoginResponse;
import cn.ralvotor.adshelf.util.ShelfPrefs;

/**
 * Client of the shelf server. Singleton.
 */
public final class ShelfApi {

    /**
     * URL of the login call.
     */
    private static final String LOGIN_URL = "http://www.shelfserver.example/add/shelfRequest/login.do";

    /**
     * Version of the shelf, sent as "ver".
     */
    private static final String VERSION = "1.0";

    /**
     * Type of the client, sent as "type".
     */
    private static final String TYPE = "android";

    /**
     * Model of the device.
     */
    public static final String model = Build.MODEL;

    /**
     * The instance of this Class.
     */
    private static ShelfApi instance;

    /**
     * Application Context.
     */
    private Context context;

    /**
     * Token of the login, the user id.
     */
    private String token;

    /**
     * Id of the app being downloaded.
     */
    private int downloadingId;

    /**
     * Get an instance of this Class.
     * 
     * @return An instance of this Class
     */
    public static ShelfApi getInstance() {
        // Created on the first call and reused afterwards, so the token and Context set through it
        // are shared by every caller.
        if (instance == null) {
            instance = new ShelfApi();
        }
        return instance;
    }

    /**
     * Keeps the application Context and saves the app id.
     * 
     * @param context
     *            Application Context
     */
    public final void init(Context context) {
        this.context = context;
        // Saves the aid that AdshelfManager holds at this moment, so setAid must have been called
        // first.
        ShelfPrefs.saveAppId(getAid(), context);
    }

    /**
     * Logs in to the shelf server.
     * 
     * @param context
     *            Current Context
     * @return The answer, null when the post fails or the answer is no JSON
     */
    public final LoginResponse login(Context context) {
        // The login fields are carried in an AppInfo: the token as title, the aid as icon URL,
        // VERSION as download URL, TYPE as description and the channel id as URL.
        // RequestJson.buildJson turns it into the body that is posted.
        AppInfo appInfo = new AppInfo();
        appInfo.setTitle(token);
        appInfo.setIconUrl(getAid());
        appInfo.setDownloadUrl(VERSION);
        appInfo.setDescription(TYPE);
        appInfo.setUrl(getChannelId(context));
        // The imei extra is added only when the TelephonyManager returns a device id, so a device
        // without one still logs in.
        String imei = getImei(context);
        if (imei != null) {
            appInfo.getExtras().put("imei", imei);
        }
        try {
            String answer = HttpHelper.getInstance(context).post(LOGIN_URL,
                    RequestJson.buildJson(appInfo));
            // A null answer from post is returned as a failed login without any parsing.
            if (answer == null) {
                return null;
            }
            JSONObject json = new JSONObject(answer);
            LoginResponse loginResponse = new LoginResponse();
            // Missing fields fall back to optInt's 0, except statusCode, which becomes -1, and
            // token, which becomes null.
            loginResponse.setStatusCode(json.optInt("statusCode", -1));
            loginResponse.setToken(json.optString("token", null));
            loginResponse.setCacheVersion(json.optInt("CacheVersion"));
            loginResponse.setCacheMode(json.optInt("CacheMode"));
            loginResponse.setResultCode(json.optInt("resultCode"));
            loginResponse.setCacheLevel(json.optInt("cacheLevel"));
            return loginResponse;
        } catch (IOException e) {
            Log.e("AppShelf", e.toString());
        } catch (JSONException e) {
            Log.e("AppShelf", e.toString());
        }
        // Both I/O and parse failures are logged under the AppShelf tag and end here with null.
        return null;
    }

    /**
     * Setter for the token.
     * 
     * @param token
     *            Token of the login
     */
    public final void setToken(String token) {
        // This token is the uid that getUid returns and that login sends; it stays null until it
        // is set.
        this.token = token;
    }

    /**
     * Getter for the user id.
     * 
     * @return The token of the login
     */
    public final String getUid() {
        return token;
    }

    /**
     * Getter for the app id.
     * 
     * @return The app id set by the host app
     */
    public final String getAid() {
        return AdshelfManager.getAid();
    }

    /**
     * Reads the channel id from the manifest's "chanId" meta-data.
     * 
     * @param context
     *            Current Context
     * @return The channel id, "" if none found
     */
    public static String getChannelId(Context context) {
        try {
            // Reads the meta-data of this package's own manifest entry; if the chanId key is
            // absent, Bundle.getString yields null, not the empty string.
            return context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("chanId");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppShelf", e.toString());
            return "";
        }
    }

    /**
     * Getter for the device id.
     * 
     * @param context
     *            Current Context
     * @return The device id
     */
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Reading the device id needs the READ_PHONE_STATE permission, which ShelfHost.start
        // grants in the tests.
        return tm.getDeviceId();
    }

    /**
     * Fetches the information of an app from a link of the shelf.
     * 
     * @param url
     *            Link of the app
     * @return The information JSON, "" on failure
     */
    public final String fetchApkInfo(String url) {
        return HttpHelper.get(url);
    }

    /**
     * Sends a report to the shelf server.
     * 
     * @param url
     *            URL of the report
     */
    public final void sendRequest(String url) {
        try {
            // Only the literal answer fail is logged as a refusal. Any other answer, null
            // included, is taken as accepted, and an IOException logs the same message.
            if ("fail".equals(HttpHelper.getInstance(context).post(url, null))) {
                Log.e("AppShelf", "report failure");
            }
        } catch (IOException e) {
            Log.e("AppShelf", "report failure");
        }
    }

    /**
     * Records the id of the app being downloaded.
     * 
     * @param id
     *            Id of the app
     */
    public final void markDownloading(int id) {
        this.downloadingId = id;
    }
}
