package cn.ralvotor.adshelf.activity;

import android.view.View;
import android.view.View.OnClickListener;

import cn.ralvotor.adshelf.util.ShelfPrefs;

final class NextPageClickListener implements OnClickListener {

    final ApkList apkList;

    NextPageClickListener(final ApkList apkList) {
        super();
        this.apkList = apkList;
    }

    @Override
    public final void onClick(View view) {
        ShelfPrefs.setCacheLevel(ShelfPrefs.getCacheLevel() + 1);
        apkList.mWebView.loadUrl(apkList.apkListUrl + "&pageIndex="
                + ShelfPrefs.getCacheLevel());
        if (ShelfPrefs.getCacheLevel() >= ShelfPrefs.getCacheVersion()) {
            apkList.nextPage.setVisibility(View.GONE);
        }
        apkList.prePage.setVisibility(View.VISIBLE);
    }

}
