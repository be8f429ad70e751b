/*
 * Plain data holder for one app on the shelf: title, icon URL, download URL, a further URL, a
 * description and a table of extra key/value pairs. Every field starts null except the extras
 * table, which the constructor creates.
 */
package cn.ralvotor.adshelf.model;

import java.util.Hashtable;

/**
 * Class for app information.
 * 
 */

public final class AppInfo {

    public AppInfo() {
        super();
        // The table is made here and never replaced, since there is no setter; callers add extras
        // through the object that getExtras returns.
        this.extras = new Hashtable<String, Object>();
    }

    /**
     * Title of this app, as "name".
     */
    private String title;

    /**
     * URL of the app icon.
     */
    private String iconUrl;

    /**
     * Main down load URL of this app.
     */
    private String downloadUrl;

    /**
     * Descriptive text describing this app.
     */
    private String description;

    /**
     * Additional key/value pairs.
     */
    private Hashtable<String, Object> extras;

    /**
     * A further URL of this app.
     */
    private String url;

    /**
     * Getter for "title".
     * 
     * @return "title"
     */
    public final String getTitle() {
        return title;
    }

    /**
     * Setter for "title".
     * 
     * @param title
     *            The new title of this app
     */
    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Getter for "icon_url".
     * 
     * @return "icon_url"
     */
    public final String getIconUrl() {
        return iconUrl;
    }

    /**
     * Setter for "icon_url".
     * 
     * @param iconUrl
     *            The new icon URL value
     */
    public final void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Getter for "download_url".
     * 
     * @return "download_url"
     */
    public final String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Setter for "download_url".
     * 
     * @param downloadUrl
     *            The new download URL for this app
     */
    public final void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Getter for "desc".
     * 
     * @return value of "desc"
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Setter for "description".
     * 
     * @param value
     *            The new description for this app
     */
    public final void setDescription(String value) {
        this.description = value;
    }

    /**
     * Getter for the Hashtable for extra values.
     * 
     * @return The Hashtable
     */
    public final Hashtable<String, Object> getExtras() {
        // Returns the live table, not a copy, so changes a caller makes are seen by every later
        // reader.
        return extras;
    }

    /**
     * Getter for "url".
     * 
     * @return Current string value
     */
    public final String getUrl() {
        return url;
    }

    /**
     * Setter for "url".
     * 
     * @param url
     *            New value to be set
     */
    public final void setUrl(String url) {
        this.url = url;
    }
}
