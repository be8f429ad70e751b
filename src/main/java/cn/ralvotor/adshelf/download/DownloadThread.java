/*
 * A Thread that holds the arguments of one download and, once started, passes them to the owning
 * DownLoadService's startDownload, so the file is fetched on this thread and not on the caller's.
 */
package cn.ralvotor.adshelf.download;

final class DownloadThread extends Thread {

    /**
     * Reference to container service.
     */
    final DownLoadService service;

    /**
     * Download URL of the APK.
     */
    private final String url;

    /**
     * Name of the app, used to label the file.
     */
    private final String apkName;

    /**
     * Identification value for this app.
     */
    private final int id;

    /**
     * Score granted for this app.
     */
    private final int score;

    /**
     * Initializes this thread.
     * 
     * @param service
     *            Container service
     * @param url
     *            The URL where the APK file can be downloaded
     * @param apkName
     *            Name of the app
     * @param id
     *            Identification value for this app
     * @param score
     *            Score granted for this app
     */
    DownloadThread(DownLoadService service, String url, String apkName, int id,
            int score) {
        super();
        this.service = service;
        this.url = url;
        this.apkName = apkName;
        this.id = id;
        this.score = score;
    }

    @Override
    public final void run() {
        // Thread.run only runs a Runnable handed to the constructor, and super() here hands none,
        // so this call does nothing before the download starts.
        super.run();

        // Download the APK file:
        service.startDownload(url, apkName, id, score);

    }
}
