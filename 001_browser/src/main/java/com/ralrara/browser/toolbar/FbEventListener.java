package com.ralrara.browser.toolbar;

/**
 * Implemented by extensions that react to Facebook sign-in; MenuExtensionAdapter passes the events
 * on.
 */
public interface FbEventListener {

    /**
     * @param url URL of the page shown when the sign-in finished.
     */
    void onLogin(String url);

    void onLogOut();
}
