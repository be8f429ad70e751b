/*
 * Close-button handler that finishes ApkList. ApkList's onDestroy then unregisters the install
 * receiver and clears the login flag.
 */
package cn.ralvotor.adshelf.activity;

import android.view.View;
import android.view.View.OnClickListener;

final class ExitClickListener implements OnClickListener {

    final ApkList apkList;

    ExitClickListener(final ApkList apkList) {
        super();
        this.apkList = apkList;
    }

    @Override
    public final void onClick(View view) {
        apkList.finish();
    }

}
