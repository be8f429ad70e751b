/*
 * Dialog click listener that does nothing when clicked; it only holds the ApkList that created it.
 */
package cn.ralvotor.adshelf.activity;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {

    /**
     * Reference to container activity.
     */
    final ApkList activity;

    /**
     * Instantiate this listener.
     * 
     * @param apkList
     *            Container activity
     */
    EmptyClickListener(ApkList apkList) {
        activity = apkList;
    }

    /** {@inheritDoc} */
    public final void onClick(DialogInterface dialog, int which) {
        // do nothing, just dismiss dialog.
    }

}
