package com.ralrara.browser.toolbar;

/**
 * Intervals are in milliseconds: sync 24*60*60*1000 = 86,400,000 (one day), refresh 30*60*1000 =
 * 1,800,000 (30 min), hide 3,000. All fit in int arithmetic before widening to long.
 */
public class Configurations {

    /**
     * AUTO_SYNC_INTERVAL: The duration in milliseconds between successive auto syncs of extensions.
     */
    public static final long AUTO_SYNC_INTERVAL = 24 * 60 * 60 * 1000;

    /**
     * AUTO_REFRESH_INTERVAL: The duration in milliseconds between successive auto refreshes of extensions.
     */
    public static final long AUTO_REFRESH_INTERVAL = 30 * 60 * 1000;

    /**
     * AUTO_HIDE_TIMEOUT: The duration in milliseconds that the toolbar waits till it is auto hidden.
     */
    public static final long AUTO_HIDE_TIMEOUT = 3 * 1000;

    /**
     * TOOLBAR_URL: URLs of the servers that provide extension configuration.
     */
    public static final String TOOLBAR_URL = "https://toolbar.example/index.php";
    public static final String TOOLBAR_LOGS_URL = "https://toolbar-logs.example/index.php";
    public static final String RECOMMENDED_EXTENSIONS_URL =
            "https://extension-recommendations.example/index.php";

    /**
     * ANALYTICS_USER_OPTIN_DEFAULT: Whether or not the Analytics tracking of user
     * activity is opted into, by default.
     * true = user is opted in.
     * false = user is not opted in.
     */
    public static final boolean ANALYTICS_USER_OPTIN_DEFAULT = true;


    /*
     * MAX_INSTALLED_EXTENSIONS: the maximum number of extensions that can be installed.
     */
    public static final int MAX_INSTALLED_EXTENSIONS = 75;

    /**
     * This field and AFFILIATOR_NAME are not final, so unlike the constants above they can be
     * reassigned at runtime.
     */
    public static int WEBVIEW_EXT_CACHE_LIMIT = 5;

    /**
     * AFFILIATOR_NAME: The affiliator name.
     */

    public static String AFFILIATOR_NAME = "Affiliator";
}
