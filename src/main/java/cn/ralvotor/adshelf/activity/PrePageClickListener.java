/*
 * Moves the shared page index in ShelfPrefs back by one and reloads the list with that index. It
 * hides the previous button at page 1 and always shows the next one.
 */
package cn.ralvotor.adshelf.activity;

import android.view.View;
import android.view.View.OnClickListener;

import cn.ralvotor.adshelf.util.ShelfPrefs;

final class PrePageClickListener implements OnClickListener {

    final ApkList apkList;

    PrePageClickListener(final ApkList apkList) {
        super();
        this.apkList = apkList;
    }

    @Override
    public final void onClick(View view) {
        ShelfPrefs.setPageIndex(ShelfPrefs.getPageIndex() - 1);
        apkList.mWebView.loadUrl(apkList.apkListUrl + "&pageIndex="
                + ShelfPrefs.getPageIndex());
        // For example, moving from page 2 to page 1 hides the button. The index is not clamped, so
        // hiding the button at 1 is what stops it going lower.
        if (ShelfPrefs.getPageIndex() <= 1) {
            apkList.prePage.setVisibility(View.GONE);
        }
        apkList.nextPage.setVisibility(View.VISIBLE);
    }

}
