/*
 * Shows the progress bar while a page loads and hides it once progress reaches 100, also revealing
 * the web view. The view then stays visible for later loads while the bar reappears on top of it.
 */
package cn.ralvotor.adshelf.activity;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ApkWebChromeClient extends WebChromeClient {

    final ApkList apkList;

    ApkWebChromeClient(final ApkList apkList) {
        super();
        this.apkList = apkList;
    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);
        if (progress < 100) {
            apkList.progressBar.setVisibility(View.VISIBLE);
        } else {
            apkList.progressBar.setVisibility(View.GONE);
            apkList.mWebView.setVisibility(View.VISIBLE);
        }
    }

}
