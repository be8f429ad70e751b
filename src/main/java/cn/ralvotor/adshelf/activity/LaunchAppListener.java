/*
 * Dialog click listener that launches one package, fixed at construction, through the ApkList
 * activity that created it.
 */
package cn.ralvotor.adshelf.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class LaunchAppListener implements DialogInterface.OnClickListener {

    /**
     * Reference to outer or parent class.
     */
    final ApkList activity;

    /**
     * Cached value of the package to be launched.
     */
    private final String packageName;

    /**
     * Constructor.
     * 
     * @param parent
     *            The ApkList instance that instantiated this listener
     * @param pkg
     *            Package to be launched by this listener
     */
    LaunchAppListener(ApkList parent, String pkg) {
        activity = parent;
        packageName = pkg;
    }

    /** {@inheritDoc} */
    public final void onClick(DialogInterface dialog, int which) {
        // Resolved at click time rather than at construction, so it reflects what is installed
        // when the button is pressed; the action is then forced to MAIN.
        Intent newIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        newIntent.setAction(Intent.ACTION_MAIN);
        activity.startActivity(newIntent);
    }

}
