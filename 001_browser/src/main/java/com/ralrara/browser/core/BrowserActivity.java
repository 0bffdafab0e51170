package com.ralrara.browser.core;

import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.R;
import com.ralrara.browser.utils.SettingsProvider;

/**
 * The launcher: a web view host with the toolbar's handle and bar host over it.
 */
public class BrowserActivity extends MainActivity {

	private FrameLayout webHost;
	private FrameLayout barHost;
	private View handle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		webHost = new FrameLayout(this);
		barHost = new FrameLayout(this);
		handle = new View(this);
		root.addView(webHost);
		root.addView(barHost);
		root.addView(handle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 24, Gravity.BOTTOM));
		setContentView(root);
		String url = getIntent().getDataString();
		loadInNewTab(url != null ? url : "about:blank");
	}

	/**
	 * Runs inside getMenuBar, which holds this activity's lock: off the UI thread the menu bar is
	 * built on the UI thread while this thread waits, giving up the lock so that the UI thread can
	 * reach getMenuBar too.
	 */
	@Override
	public void createMenuBar() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			buildMenuBar();
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				synchronized (BrowserActivity.this) {
					if (mMenuBar == null) {
						buildMenuBar();
					}
				}
			}
		});
		try {
			while (mMenuBar == null) {
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void buildMenuBar() {
		mMenuBar = new MenuBar(this, handle, barHost);
		notifyAll();
	}

	@Override
	public void loadInNewTab(String url) {
		WebViewImpl webView = new WebViewImpl(this);
		webView.setWebViewClient(new WebViewClientImpl());
		applyWebSetttings(webView);
		// Loaded before it is attached: attaching reports its URL to the toolbar as the tab's page.
		webView.loadUrl(url);
		webHost.removeAllViews();
		webHost.addView(webView);
	}

	@Override
	public void applyWebSetttings(WebView webview) {
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUserAgentString(ConfigConsts.UASTRINGS[ConfigConsts.DEFAULT_UA_INDEX]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, R.string.menubar_settings_title);
		menu.add(0, 2, 0, "Add to toolbar");
		return super.onCreateOptionsMenu(menu);
	}

	/** The settings plug-in's screens, for an item no showing extension takes. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == 1) {
			SettingsProvider.getProvider().showSettingsDialog(null);
		} else if (item.getItemId() == 2 && isToolbarEnabledAndAttached()) {
			SettingsProvider.getProvider().showEditDialog(getWebView(),
					MenuExtensionAdapter.getInstance().getLastInsertPosition());
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (isToolbarEnabledAndAttached()) {
			mMenuBar.onBackKeyPressed();
		} else {
			super.onBackPressed();
		}
	}
}
