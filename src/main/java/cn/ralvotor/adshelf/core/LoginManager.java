/*
 * Performs the API login and spreads its results into shared static state: the token goes to the
 * ShelfApi singleton, the page count and login result code go to ShelfPrefs, and the loggedIn flag
 * is set here. Callers use getInstance() and then login(context). The public login stores the
 * context and sets up the API with the application context before the private login runs, and the
 * private login reads that stored context field.
 */
package cn.ralvotor.adshelf.core;

import android.content.Context;
import android.util.Log;

import cn.ralvotor.adshelf.model.LoginResponse;
import cn.ralvotor.adshelf.net.ShelfApi;
import cn.ralvotor.adshelf.util.ShelfPrefs;

public final class LoginManager {

    /**
     * The instance of this Class. Singleton.
     */
    public static LoginManager instance;

    /**
     * An instance of the Api Class.
     */
    public ShelfApi api;

    /**
     * Login state flag.
     */
    public static boolean loggedIn = false;

    /**
     * Result code value.
     */
    public static int loginResult = -1;

    /**
     * Shared counter, initially 0.
     */
    public static int attemptCount = 0;

    /**
     * Reference to container Context.
     */
    private Context context;

    /**
     * Get an instance of this Class.
     * 
     * @return An instance of this Class
     */
    public static LoginManager getInstance() {
        // Lazily creates one shared instance on the first call; later calls return that same
        // object.
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Log in by the API.
     * 
     * @param context
     *            the hosting parent context
     */
    public final void login(Context context) {
        int result;
        this.context = context;

        // Create the Api
        this.api = ShelfApi.getInstance();
        // Must come before the private login(), which calls the same ShelfApi singleton and
        // expects it to be set up.
        this.api.init(context.getApplicationContext());

        // Login through the Api:
        result = this.login();

        // The private login returns 1 only for status code 0, so only then does loggedIn become
        // true; a failure leaves the flag as it was.
        if (result != 0) {
            loggedIn = true;
        }

    }

    /**
     * Accesses internal API object to log in and saves necessary prefs.
     * 
     * @return 0 for failed login, 1 for succeeded login.
     */
    private int login() {
        int result = 0;
        LoginResponse loginResponse = ShelfApi.getInstance().login(this.context);
        // A null response and any non-zero status code both give 0 and only a log line.
        if (loginResponse == null) {
            Log.e("AppShelf", "login failure");
        } else {
            switch (loginResponse.getStatusCode()) {
            case 0:
                Log.i("AppShelf", "login success");
                result = 1;
                String token = loginResponse.getToken();
                ShelfApi.getInstance().setToken(token);

                // The response's cache version becomes the shelf's page count.
                ShelfPrefs.setPageCount(loginResponse.getCacheVersion());
                ShelfPrefs.loginResultCode = loginResponse.getResultCode();
                break;
            default:
                Log.e("AppShelf", "login failure");
                break;
            }
        }

        return result;
    }
}
