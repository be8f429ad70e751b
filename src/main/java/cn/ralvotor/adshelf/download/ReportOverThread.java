/*
 * Background thread that reports a finished download to the shelf server; DownLoadService starts
 * it when a file reaches 100%. It builds the query from the API's aid and uid, the ad id, the
 * channel id and the IMEI, and ignores the answer.
 */
package cn.ralvotor.adshelf.download;

import cn.ralvotor.adshelf.net.ShelfApi;

final class ReportOverThread extends Thread {

    /**
     * Reference to container service.
     */
    final DownLoadService service;

    /**
     * Instance value of ad Id.
     */
    private final int adId;

    /**
     * Initializes this thread.
     * 
     * @param service
     *            Container service
     * @param adId
     *            Ad Id
     */
    ReportOverThread(DownLoadService service, int adId) {
        super();
        this.service = service;
        this.adId = adId;
    }

    @Override
    public final void run() {
        super.run();

        // Construct download-finished report URL:
        ShelfApi api = ShelfApi.getInstance();
        String url = "http://www.shelfserver.example/add/shelfRequest/downloadOver.do?aid="
                + api.getAid() + "&uid=" + api.getUid() + "&adId=" + adId
                + "&chanId=" + ShelfApi.getChannelId(service.context) + "&imei="
                + ShelfApi.getImei(service.context);

        // Send request:
        api.sendRequest(url);

    }
}
