/*
 * Answers questions about installed apps by querying the PackageManager: whether a package is
 * installed, whether it is installed at a given version name, and what its label is. The two
 * checks rebuild the installedVersions map from the full package list on every call, so results
 * are current but each call scans all installed packages. getAppLabel scans the list directly and
 * never touches the map.
 */
package cn.ralvotor.adshelf.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class PackageChecker {

    /**
     * Reference to App Context.
     */
    private Context context;

    /**
     * Local stash for package names and version names.
     */
    private HashMap<String, String> installedVersions;

    /**
     * Instantiate this Class.
     * 
     * @param context
     *            App Context
     */
    public PackageChecker(Context context) {
        super();
        this.installedVersions = new HashMap<String, String>();
        this.context = context;
    }

    /**
     * Retrieve list of installed packages from PackageManager.
     * 
     * @return Installed packages information
     */
    private HashMap<String, String> loadInstalledVersions() {
        PackageManager manager = this.context.getPackageManager();
        List<PackageInfo> packagesList = manager.getInstalledPackages(0);
        PackageInfo packageInfo = null;
        // Cleared first, so packages removed since the last call drop out.
        installedVersions.clear();

        for (Iterator<PackageInfo> i = packagesList.iterator(); i.hasNext();) {
            packageInfo = i.next();
            // A package whose version name is null is still recorded, with a null value.
            installedVersions.put(packageInfo.packageName, packageInfo.versionName);
        }

        return installedVersions;
    }

    /**
     * Check whether a particular version of an app is installed.
     * 
     * @param packageName
     *            Package name of the app to be checked
     * @param versionName
     *            Version of the app
     * @return true if package is installed at that version, false otherwise
     */
    public final boolean isInstalledWithVersion(String packageName,
            String versionName) {

        // Update the local stash:
        loadInstalledVersions();

        // Check for a matching version
        if (installedVersions.containsKey(packageName)
                && versionName.equalsIgnoreCase(
                        installedVersions.get(packageName))) {
            return true;
        }

        return false;
    }

    /**
     * Checks whether an app is installed.
     * 
     * @param packageName
     *            Package name of the app to be checked
     * @return true if package is installed, false otherwise
     */
    public final boolean isInstalled(String packageName) {

        // Update the local stash:
        loadInstalledVersions();

        // Check for package existence:
        if (installedVersions.containsKey(packageName)) {
            return true;
        }

        return false;
    }

    /**
     * Gets app label using its package name.
     * 
     * @param packageName
     *            Package name of the app to retrieve label for
     * @return Label of the app, "" if package does not exist
     */
    public final String getAppLabel(String packageName) {
        // Stays empty when no installed package matches.
        String label = "";
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> appList = pm.getInstalledPackages(0);

        for (Iterator<PackageInfo> i = appList.iterator(); i.hasNext();) {
            PackageInfo appInfo = i.next();

            // Unlike isInstalled, this comparison ignores case; the first match wins and ends the
            // scan.
            if (packageName.equalsIgnoreCase(appInfo.packageName)) {
                label = appInfo.applicationInfo.loadLabel(pm).toString();
                break;
            }
        }

        return label;
    }
}
