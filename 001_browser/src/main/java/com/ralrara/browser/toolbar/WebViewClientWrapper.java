/*
 * Empty WebViewClient subclass; it inherits every callback unchanged.
 */
package com.ralrara.browser.toolbar;

import android.webkit.WebViewClient;

public class WebViewClientWrapper extends WebViewClient {
}
