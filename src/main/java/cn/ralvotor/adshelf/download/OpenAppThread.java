/*
 * Background thread that tells the shelf server an installed app was opened. It builds a query
 * from the API's aid and uid, the ad id, the channel id and the device IMEI, and sends it through
 * ShelfApi without reading the answer.
 */
package cn.ralvotor.adshelf.download;

import android.content.Context;

import cn.ralvotor.adshelf.net.ShelfApi;

final class OpenAppThread extends Thread {

    /**
     * Reference to container receiver.
     */
    final InstallerReceiver receiver;

    /**
     * Instance value of ad Id.
     */
    private final String appId;

    /**
     * Instance value of the Context.
     */
    private final Context context;

    /**
     * Initializes this thread.
     * 
     * @param receiver
     *            Container receiver
     * @param appId
     *            Ad Id
     * @param context
     *            The Context
     */
    OpenAppThread(InstallerReceiver receiver, String appId, Context context) {
        super();
        this.receiver = receiver;
        this.appId = appId;
        this.context = context;
    }

    @Override
    public final void run() {
        // The thread was created without a Runnable, so this call does nothing; the work is the
        // code below.
        super.run();

        // Construct open-app report URL:
        ShelfApi api = ShelfApi.getInstance();
        String url = "http://www.shelfserver.example/add/shelfRequest/openApp.do?aid="
                + api.getAid() + "&uid=" + api.getUid() + "&adId=" + appId
                + "&chanId=" + ShelfApi.getChannelId(context) + "&imei="
                + ShelfApi.getImei(context);

        // Send request:
        api.sendRequest(url);

    }
}
