/*
 * Passes page-load callbacks to WebViewImpl and times each load with profiling. Every WebView
 * passed in must be a WebViewImpl, or the cast fails.
 */
package com.ralrara.browser.core;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.ralrara.browser.toolbar.WebViewClientWrapper;
import com.ralrara.browser.utils.MLog;

public class WebViewClientImpl extends WebViewClientWrapper {

	private static final String TAG = WebViewClientImpl.class.getName();

	public WebViewClientImpl() {
		MLog.enable(TAG);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Started per page, this profile is ended in onPageFinished.
		MLog.startProfiling(Logs.EVENT_PAGE_LOAD);

		// The url is set on the current web view before the background
		// page start handling runs.
		if (isCurrent(view)) {
			((WebViewImpl) view).onPageStarted(url);
		}
		((WebViewImpl) view).onPageLoadStartInBkg(url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		((WebViewImpl) view).onPageLoadFinish(url);
		MLog.endProfiling(Logs.EVENT_FIRST_PAGE_LOAD);
		MLog.endProfiling(Logs.EVENT_PAGE_LOAD);
	}

	/**
	 * A null view counts as not current; otherwise the result is whether the view is attached.
	 */
	public boolean isCurrent(WebView wv) {
		if (wv != null) {
			return ((WebViewImpl) wv).isAttached();
		}
		return false;
	}
}
