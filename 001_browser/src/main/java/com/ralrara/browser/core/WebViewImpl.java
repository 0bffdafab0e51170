package com.ralrara.browser.core;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.ralrara.browser.toolbar.WebViewWrapper;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.MLog;

import java.lang.reflect.Method;

/**
 * WebView that tracks whether it is attached and loading, and forwards page and tab events to the
 * main activity's menu bar only while it is attached.
 */
public class WebViewImpl extends WebViewWrapper {

	private static final String TAG = WebViewImpl.class.getName();
	/**
	 * Main activity instance can be used inside the callback methods. Once the
	 * {@link #destroy()} method is invoked, this reference will be set to null.
	 * Beware of problems like NPE that can follow later.
	 */
	protected MainActivity _main;

	protected String pageUrl;
	private boolean isDestroyed;
	protected boolean isLoading;
	private boolean isAttached;

	/**
	 * Only this constructor enables logging for TAG.
	 */
	public WebViewImpl(Context context) {
		super(context);
		MLog.enable(TAG);
		doInit(context);
	}

	public WebViewImpl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		doInit(context);
	}

	/**
	 * On SDK above 15 the private browsing setter is looked up on WebSettingsClassic, otherwise on
	 * WebSettings. If the lookup fails, it is logged and the view is initialized without private
	 * mode.
	 */
	public WebViewImpl(Context context, AttributeSet attrs, int defStyle, boolean privateMode) {
		super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT > 15) {
			// This is available via WebSettingsClassic which is hidden using
			// annotations
			Class<?> clazz;
			try {
				clazz = Class.forName("android.webkit.WebSettingsClassic");
				Method wvcMethod = clazz.getDeclaredMethod("setPrivateBrowsingEnabled", Boolean.TYPE);
				wvcMethod.setAccessible(true);
				wvcMethod.invoke(this.getSettings(), privateMode);
			} catch (Exception e) {
				MLog.e(TAG, "Can't set private browsing settings:", e);
			}
		} else {
			try {
				Method wvcMethod;
				wvcMethod = WebSettings.class.getDeclaredMethod("setPrivateBrowsingEnabled", Boolean.TYPE);
				wvcMethod.setAccessible(true);
				wvcMethod.invoke(this.getSettings(), privateMode);
			} catch (Exception e) {
				MLog.e(TAG, "Can't set private browsing settings:", e);
			}
		}

		doInit(context);
	}

	public WebViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit(context);
	}

	/**
	 * The context must be a MainActivity; any other context throws ClassCastException during
	 * construction.
	 */
	private void doInit(Context context) {
		_main = (MainActivity) context;

	}

	void onPageStarted(String url) {
		pageUrl = url;
	}

	/**
	 * _main is not checked here, so this must not run after destroy(). Only the attached tab's page
	 * reaches the menu bar.
	 */
	void onPageLoadStartInBkg(String url) {
		this.isLoading = true;
		if (isAttached && _main.isToolbarEnabledAndAttached()) {
			_main.getMenuBar().onPageStart(url);
		}
	}

	void onPageLoadFinish(String url) {
		this.isLoading = false;
		// Ideally webview starts the on page start url should be same as of the
		// page finish. In rare scenarios this is not the case.
		// Like, Page A starts and Page A redirect to B, Lets say Unknown state
		// is reached. User goes to page C. Now both B and C callbacks get
		// noted.
		// Now request for Page A continues to happen and browser quits loading
		// B, assuming onPageComplete will never be called. Now suppose Page C
		// successfully completes the onPageFinished will be called. So to
		// overcome that we assume after page finish if the onPageStart was not
		// called for the page, call it.

		if (isAttached) {
			// The URL comparison ignores case. A null pageUrl counts as a mismatch, so the missed
			// page start is replayed before the finish.
			if (pageUrl == null || !pageUrl.equalsIgnoreCase(url)) {
				onPageStarted(url);
				if (_main != null) {
					if (_main.getMenuBar() != null && _main.isToolbarEnabledAndAttached()) {
						_main.getMenuBar().onPageStart(url);
					}
				}
			}
		}

		if (_main != null && isAttached) {
			if (_main.isToolbarEnabledAndAttached()) {
				_main.getMenuBar().onPageFinish(url);
			}
		}
	}

	public boolean isLoading() {
		return isLoading;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && _main != null) {
			_main.onWebViewTouch();
		}
		boolean retVal = super.onTouchEvent(ev);
		// Runs only when the OS version number is from 7 to 10, since both bounds are exclusive.
		if (disableZoomController && DeviceInfoUtil.getOsVersionNumber() > 6 && DeviceInfoUtil.getOsVersionNumber() < Build.VERSION_CODES.HONEYCOMB) {
			// On these OS versions the ZoomController is shown on the webview
			// when there is a touch event, so it is hidden again here.
			disableZoomController();
		}
		return retVal;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (_main != null) {
			_main.setCurrentWebView(this);
		}
		isAttached = true;
		// pageUrl is refreshed on attach so that onWebViewAttached() reports the page this view
		// actually shows.
		pageUrl = this.getUrl();
		onWebViewAttached();
		if (_main != null) {
			if (_main.getMenuBar() != null && _main.isToolbarEnabledAndAttached()) {
				_main.getMenuBar().unhide();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Any exception while hiding the menu bar is logged and ignored, so detaching always
		// completes.
		isAttached = false;
		try {
			if (_main != null && _main.getMenuBar() != null && _main.isToolbarEnabledAndAttached()) {
				_main.getMenuBar().hide();
			}
		} catch (Exception e) {
			// We don't need to update the menubar in this case.
			MLog.e(TAG, "onDetachedFromWindow() failed..", e);
		}
	}

	/**
	 * Requires _main to be non-null, which holds only before destroy().
	 */
	final void onWebViewAttached() {
		if (_main.isToolbarEnabledAndAttached()) {
			_main.getMenuBar().onTabChanged(pageUrl);
		}
	}

	@Override
	public void destroy() {
		// isDestroyed is set only after super.destroy() returns. After this, both client getters
		// return null.
		_main = null;
		webViewClient = null;
		webChromeClient = null;
		super.destroy();
		isDestroyed = true;
	}

	private boolean disableZoomController;

	/**
	 * Disables the zoom controller. This doesn't work well for apps running
	 * Android 3.0 and above.
	 */
	public void disableZoomController(boolean disableZoomController) {
		this.disableZoomController = disableZoomController;
		// The settings method is looked up through reflection as it may not be
		// available on every version
		try {
			// getDeclaredMethod finds only methods declared on the runtime settings class itself.
			// If it is missing, the error is logged but the flag above is still stored.
			Method m = getSettings().getClass().getDeclaredMethod("setDisplayZoomControls", boolean.class);
			if (m != null) {
				// The argument is inverted: disabling the controller hides the zoom controls.
				m.invoke(getSettings(), !disableZoomController);
			}
		} catch (Exception e) {
			MLog.e(TAG, "Couldn't find WebViewSettings.setDisplayZoomControls()", e);
		}
	}

	public boolean isZoomControllerDisabled() {
		return disableZoomController;
	}

	private void disableZoomController() {
		// Hides the zoom buttons controller through reflection, as there is no
		// public API for it on these versions.
		try {
			if (DeviceInfoUtil.getOsVersionNumber() > 6) {
				// getMethod also finds inherited public methods. The controller is hidden again
				// after every qualifying touch.
				Method m = this.getClass().getMethod("getZoomButtonsController", (Class<?>[]) null);
				if (m != null) {
					Class<?> zoomButtonController = Class.forName("android.widget.ZoomButtonsController");
					Object zoomButtons = m.invoke(this, (Object[]) null);
					m = zoomButtonController.getMethod("setVisible", boolean.class);
					m.invoke(zoomButtons, false);
				}
			}
		} catch (Exception e) {
			MLog.e(TAG, "Reflection failed inside disableZoomController with exception cause: ", e);
		}
	}

	private WebViewClient webViewClient;

	private WebChromeClient webChromeClient;

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Every child passes through the Flash check before it is added.
		applyFlashPlayerSettings(child);
		super.addView(child, index, params);
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		super.setWebViewClient(client);
		// The client is kept locally so that getWebViewClient() can return it. destroy() clears
		// it.
		this.webViewClient = client;
	}

	@Override
	public WebViewClient getWebViewClient() {
		return this.webViewClient;
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		super.setWebChromeClient(client);
		this.webChromeClient = client;
	}

	@Override
	public WebChromeClient getWebChromeClient() {
		return this.webChromeClient;
	}

	public boolean isAttached() {
		return isAttached;
	}

	public static void applyFlashPlayerSettings(View child) {
		// The flash surface is identified by its class name, as given by
		// class.getName()
		if (child.getClass().getName().equalsIgnoreCase("com.adobe.flashplayer.FlashPaintSurface")) {
			SurfaceView surfaceView = (SurfaceView) child;
			try {
				Method m = surfaceView.getClass().getMethod("setZOrderOnTop", boolean.class);
				if (m != null) {
					m.invoke(surfaceView, false);
				}
			} catch (Exception e) {
				MLog.e(TAG, "Couldn't find FlashPaintSurface.setZOrderOnTop()", e);
			}
		}
	}

	public boolean isDestroyed() {
		return this.isDestroyed;
	}

}
