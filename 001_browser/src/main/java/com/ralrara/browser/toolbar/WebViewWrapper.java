package com.ralrara.browser.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Adds nothing to WebView, so every method keeps the platform behaviour; core.WebViewImpl extends
 * it.
 */
public class WebViewWrapper extends WebView {

	public WebViewWrapper(Context context) {
		super(context);
	}

	public WebViewWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
