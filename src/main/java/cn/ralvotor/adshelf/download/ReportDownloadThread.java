package cn.ralvotor.adshelf.download;

import cn.ralvotor.adshelf.net.ShelfApi;

final class ReportDownloadThread extends Thread {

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
    ReportDownloadThread(DownLoadService service, int adId) {
        super();
        this.service = service;
        this.adId = adId;
    }

    @Override
    public final void run() {
        super.run();

        // Construct download report URL:
        ShelfApi api = ShelfApi.getInstance();
        String url = new StringBuilder(
                "http://www.shelfserver.example/add/shelfRequest/downloadApp.do?aid=")
                .append(ShelfApi.getInstance().getAid()).append("&uid=").append(ShelfApi.getInstance().getUid()).append(
                        "&adId=").append(adId).append("&chanId=").append(
                        ShelfApi.getChannelId(service.context)).append("&imei=").append(
                        ShelfApi.getImei(service.context)).toString();

        // Send request:
        api.sendRequest(url);

    }
}
