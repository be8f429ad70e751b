/*
 * Downloads APK files into an "appShelf" folder on external storage, shows progress notifications
 * and opens the package installer when a file completes. onStart reads an intent's extras and
 * refuses when too many downloads run or the same id is already active. It then starts a
 * DownloadThread and a ReportDownloadThread. startDownload registers a notification under the id
 * and calls downloadFile, which connects and hands the stream to writeStream. writeStream writes 4
 * KB blocks, updates the notification and retries up to DOWNLOAD_TRIES times. At 100%
 * updateNotification reports completion, opens the installer and records the package for
 * InstallerReceiver.
 */
package cn.ralvotor.adshelf.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import cn.ralvotor.adshelf.R;
import cn.ralvotor.adshelf.util.ShelfPrefs;

public class DownLoadService extends Service {

    /**
     * Tries of a download before a lasting failure ends it.
     */
    private static final int DOWNLOAD_TRIES = 3;

    /**
     * the storageDir of the Download_Path.
     */
    private String storageDir;

    /**
     * Download URL of the APK;
     */
    private String downloadUrl;
    /**
     * Name of the APK file.
     */
    private String apkFileName;

    /**
     * Date that the download has started.
     */
    private String dateString;

    /**
     * An instance of the notification manager.
     */
    private NotificationManager notificationManager;

    /**
     * Map of active downloads.
     */

    private Map<String, Notification> activeDownloads;

    /**
     * The service itself; the report threads read it to get the channel id and IMEI.
     */
    Context context;

    /**
     * Constructor.
     */
    public DownLoadService() {
        super();
        this.activeDownloads = new HashMap<String, Notification>();
        this.storageDir = Environment.getExternalStorageDirectory() + "/";

        this.context = this;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because system services are only reachable
        // once the service is attached to its context.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // A sticky restart brings no intent, and no download to start:
        if (intent == null) {
            return;
        }

        // Expected extras are apkID (also the notification id and ad id), apkName, Download_Url
        // and Score; a missing int extra reads as 0.
        int notificationId = intent.getExtras().getInt("apkID");

        String apkName = intent.getExtras().getString("apkName");
        String downloadUrl = intent.getExtras().getString("Download_Url");
        int score = intent.getExtras().getInt("Score");
        long currentTime = System.currentTimeMillis();

        SimpleDateFormat formatter = new SimpleDateFormat("yy/MM/dd");
        dateString = formatter.format(new Date(currentTime));

        // Refuses once more than four downloads are active: with four running a fifth starts, and
        // with five running a sixth is turned away.
        if (activeDownloads.size() > 4) {
            Toast
                    .makeText(this, "正在下载应用过多，请稍候下载！", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // A request whose id is already downloading is dropped with a toast, so no second writer
        // works on the same notification.
        if (activeDownloads.containsKey(String.valueOf(notificationId))) {
            Toast.makeText(
                    this,
                    apkName + "已在下载，请下载其它应用！", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this,
                "开始下载" + apkName,
                Toast.LENGTH_SHORT).show();

        // Download and start report run on separate threads; the report is sent whether or not the
        // download later succeeds.
        DownloadThread downThread = new DownloadThread(this, downloadUrl, apkName,
                notificationId, score);
        downThread.start();

        ReportDownloadThread reportThread = new ReportDownloadThread(this,
                notificationId);
        reportThread.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts downloading an APK file from URL.
     * 
     * @param downloadUrl
     *            The URL where this APK file can be downloaded
     * @param apkName
     *            Name of the app, used to label the file
     * @param notificationId
     *            Identification value for this app
     * @param score
     *            Score granted for this app
     */
    public final void startDownload(String downloadUrl, String apkName,
            int notificationId, int score) {

        // The app name becomes the file name, so "Foo" is written to <storage>/appShelf/Foo.apk.
        String outFolder = storageDir + "appShelf";
        this.apkFileName = apkName + ".apk";
        // Rejects names that escape the folder, such as one containing "../", before any
        // notification or download state is touched.
        if (!isInsideFolder(outFolder, outFolder + "/" + this.apkFileName)) {
            Log.e("AppShelf", "invalid file name");
            return;
        }
        this.downloadUrl = downloadUrl;
        // The app name is the notification's ticker text; updateNotification later reads it back
        // as the title.
        Notification notification = new Notification(R.drawable.icon,
                apkName, System.currentTimeMillis());

        try {

            // Add notification to active downloads:
            activeDownloads.put(String.valueOf(notificationId), notification);

            // Start download:
            this.downloadFile(downloadUrl, outFolder, this.apkFileName,
                    notificationId, score, 1);

            // Remove notification from active downloads:
            activeDownloads.remove(String.valueOf(notificationId));
        } catch (MalformedURLException e) {
            Log.e("AppShelf", e.getMessage());
        } catch (IOException e) {
            Log.e("AppShelf", e.getMessage());
        }
    }

    /**
     * Checks that a file path resolves to a location inside a folder.
     * 
     * @param folder
     *            The containing folder
     * @param filePath
     *            Path of the file
     * @return true if the file lies inside the folder, false otherwise
     */
    private static boolean isInsideFolder(String folder, String filePath) {
        try {
            // Canonical paths resolve "." and "..", so real locations are compared. Adding the
            // separator stops a sibling such as appShelfX from matching appShelf by prefix, and
            // the folder itself fails because it has no trailing separator.
            String base = new File(folder).getCanonicalPath();
            String path = new File(filePath).getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            // Any failure to resolve a path counts as outside.
            return false;
        }
    }

    /**
     * Connects to the server and requests an application.
     * 
     * @param url
     *            The URL where this APK file can be downloaded
     * @param outputDir
     *            Directory of the file
     * @param fileName
     *            Name of the file, with the .apk extension
     * @param id
     *            Identification value for this app
     * @param score
     *            Score granted for this app
     * @param tries
     *            Number of this try, from 1
     * @return always null
     * @throws IOException
     * @throws MalformedURLException
     */
    private File downloadFile(String url, String outputDir, String fileName,
            int id, int score, int tries) throws MalformedURLException, IOException {

        URL apkUrl;
        HttpURLConnection httpConnection;
        InputStream inputStream = null;

        try {

            // Delete existing file:
            File existingFile = new File(outputDir + "/" + fileName);
            // Removes a partial file from an earlier try, so writeStream starts from an empty
            // file.
            if (existingFile.exists()) {
                existingFile.delete();
            }

            // Prepare for connection:
            apkUrl = new URL(url);
            httpConnection = (HttpURLConnection) apkUrl.openConnection();
            // Seven-second limits on connecting and on each read. A read timeout surfaces as an
            // exception inside writeStream and so triggers its retry.
            httpConnection.setConnectTimeout(7000);
            httpConnection.setReadTimeout(7000);

            // Connect to server:
            httpConnection.connect();

            // Only HTTP 200 proceeds; any other code is logged with no retry.
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try {

                    // Is the server ready to respond to requests?
                    inputStream = httpConnection.getInputStream();
                    // getContentLength gives -1 when the length is unknown, and such a response
                    // writes nothing, since the percentage needs the total.
                    long totalFileSize = httpConnection.getContentLength();

                    // If both ready and returning a file:
                    if (inputStream != null && totalFileSize > 0) {
                        // Write file to disk:
                        writeStream(outputDir, fileName, inputStream, id,
                                totalFileSize, score, tries);
                    }
                } catch (Exception e) {

                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception e) {

                    }
                }
            } else {
                Log.e("AppShelf", "连接失败！");
            }

            httpConnection.disconnect();
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Writes bytes to an output file from an input stream.
     * 
     * @param outputDir
     *            Directory of the file
     * @param fileName
     *            Name of the file, with the .apk extension
     * @param inputStream
     *            the content stream that contains the file
     * @param id
     *            Identification value for this app
     * @param totalFileSize
     *            Expected size of the file in bytes
     * @param score
     *            Score granted for this app
     * @param tries
     *            Number of this try, from 1
     * @return The file that is created to hold the download
     */
    private File writeStream(String outputDir, String fileName,
            InputStream inputStream, int id, long totalFileSize, int score,
            int tries) {

        // 4 KB buffer; each read adds its count of bytes to the progress.
        byte[] bufferArray = new byte[4096];

        File apkFile = null;
        OutputStream outputStream = null;
        int downloadedBytes = 0;
        int downloadedPercent;
        int count;

        try {
            try {
                // Create the file:
                new File(outputDir).mkdir();
                apkFile = new File(outputDir + "/" + fileName);
                apkFile.createNewFile();

                // Prepare the streaming:
                outputStream = new FileOutputStream(apkFile);

                // Display initial 0% in status bar:
                updateNotification(id, 0, null, score);

                // Read/write the 4K bytes array:
                while ((count = inputStream.read(bufferArray)) != -1) {
                    outputStream.write(bufferArray, 0, count);
                    downloadedBytes = downloadedBytes + count;

                    // Calculate percentage:
                    downloadedPercent = (int) (downloadedBytes * 1.0
                            / totalFileSize * 100.0);
                    // Do not update again for 100%, allow the next block
                    // to do it.
                    if (downloadedPercent < 100) {
                        updateNotification(id, downloadedPercent, null, score);
                    }

                    // Download complete: show 100% with the file and stop
                    // reading.
                    if (downloadedPercent >= 100) {
                        updateNotification(id, 100, apkFile, score);
                        break;
                    }
                }

                // Flush streams:
                outputStream.flush();
            } catch (Exception e) {
                Log.e("AppShelf", e.getMessage());
                // Try again, until the last try:
                if (tries >= DOWNLOAD_TRIES) {
                    return apkFile;
                }
                try {
                    // The retry restarts from downloadFile, which deletes this file and
                    // reconnects.
                    Thread.sleep(3000);
                    this
                            .downloadFile(downloadUrl, outputDir, fileName, id,
                                    score, tries + 1);
                } catch (MalformedURLException me) {
                    Log.e("AppShelf", me.getMessage());
                } catch (IOException ie) {
                    Log.e("AppShelf", ie.getMessage());
                } catch (InterruptedException ie) {
                    Log.e("AppShelf", ie.getMessage());
                }
            }
        } finally {
            try {
                // Dispose of resources held by the stream:
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                Log.e("AppShelf", e.getMessage());
            }

        }

        return apkFile;
    }

    /**
     * Updates the download notification. Sets percentage of download
     * completion, and starts the installer if already 100%.
     * 
     * @param id
     *            The notification ID to be updated
     * @param downloadedPercent
     *            Percentage that the download has completed so far, 0-100
     * @param apkFile
     *            APK file to be installed in case download has completed
     * @param score
     *            Score granted for this app
     */
    private void updateNotification(int id, int downloadedPercent, File apkFile,
            int score) {

        // The notification must still be in activeDownloads, so this is only called while
        // startDownload's download is running.
        Notification notification = activeDownloads.get(String
                .valueOf(id));
        String contentText;
        String contentTitle;
        Intent notificationIntent = new Intent();

        // Trim ".apk" suffix:
        contentTitle = notification.tickerText.toString();
        // Example: a ticker of "Foo.apk" becomes "Foo"; startDownload passes the bare app name, so
        // usually nothing is removed.
        contentTitle = contentTitle.replace(".apk", "");
        // Determine notification:
        if (downloadedPercent == 100) {
            contentText = "下载完成";

            // The completion report, installer launch and pending-install record run once per
            // finished file, since writeStream stops reading after the 100% call.
            ReportOverThread reportThread = new ReportOverThread(this,
                    id);
            reportThread.start();
            // Auto-cancel makes the completed notification disappear when tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationIntent
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The installer is opened at once, and the same intent also becomes the notification's
            // tap target.
            notificationIntent.setAction(Intent.ACTION_VIEW);
            notificationIntent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");

            this.startActivity(notificationIntent);

            PackageManager pm = this.getPackageManager();
            // The package name is read from the downloaded archive itself. If the archive cannot
            // be parsed, no pending install is recorded and InstallerReceiver awards nothing.
            PackageInfo pi = pm.getPackageArchiveInfo(apkFile.getPath(),
                    PackageManager.GET_ACTIVITIES);

            if (pi != null) {
                String packageName = pi.applicationInfo.packageName;

                // Stored as "adId_score", so id 42 with score 10 gives "42_10", which
                // InstallerReceiver splits at the underscore.
                ShelfPrefs.pendingInstalls.put(packageName, id + "_" + score);

            }

        } else {
            contentText = "已下载\n" + downloadedPercent + "%";
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,
                notificationIntent, 0);
        notification.setLatestEventInfo(this.getApplicationContext(),
                contentTitle, contentText, pendingIntent);
        // Posting under the same id replaces the previous progress state for that download.
        notificationManager.notify(id, notification);
    }

}
