/*
 * Intercepts every link the shelf page navigates to and starts a new ApkInfoThread for that URL
 * instead of loading it. Returning true keeps the WebView on the current page.
 */
package cn.ralvotor.adshelf.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ApkWebViewClient extends WebViewClient {

    final ApkList apkList;

    ApkWebViewClient(final ApkList apkList) {
        super();
        this.apkList = apkList;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        ApkInfoThread apkInfoThread = new ApkInfoThread(this, url);
        apkInfoThread.start();
        return true;
    }

}
