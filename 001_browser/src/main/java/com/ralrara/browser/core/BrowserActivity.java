package com.ralrara.browser.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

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
	private View geoPrompt;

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
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				showGeoPrompt(origin, callback);
			}

			@Override
			public void onGeolocationPermissionsHidePrompt() {
				hideGeoPrompt();
			}
		});
		applyWebSettings(webView);
		// Loaded before it is attached: attaching reports its URL to the toolbar as the tab's page.
		webView.loadUrl(url);
		WebViewImpl replaced = getWebView();
		webHost.removeAllViews();
		webHost.addView(webView);
		if (replaced != null) {
			replaced.destroy();
		}
	}

	/** The location prompt over the page; each answer goes to setGeoAccessFor and takes it away. */
	private void showGeoPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		hideGeoPrompt();
		geoPrompt = getLayoutInflater().inflate(R.layout.geopermissions_prompt, webHost, false);
		((TextView) geoPrompt.findViewById(R.id.message)).setText(
				getString(R.string.geoprompt_message, origin));
		final CheckBox remember = (CheckBox) geoPrompt.findViewById(R.id.remember);
		View.OnClickListener answer = new View.OnClickListener() {
			public void onClick(View v) {
				setGeoAccessFor(callback, origin, v.getId() == R.id.share_button, remember.isChecked());
				hideGeoPrompt();
			}
		};
		geoPrompt.findViewById(R.id.share_button).setOnClickListener(answer);
		geoPrompt.findViewById(R.id.dont_share_button).setOnClickListener(answer);
		webHost.addView(geoPrompt);
	}

	private void hideGeoPrompt() {
		if (geoPrompt != null) {
			webHost.removeView(geoPrompt);
			geoPrompt = null;
		}
	}

	@Override
	public void applyWebSettings(WebView webview) {
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUserAgentString(ConfigConsts.UASTRINGS[ConfigConsts.DEFAULT_UA_INDEX]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, R.string.menubar_settings_title);
		menu.add(0, 2, 0, R.string.add_to_toolbar);
		menu.add(0, 3, 0, R.string.import_toolbar);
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
		} else if (item.getItemId() == 3) {
			// The picked file's buttons are imported by onActivityResult.
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("text/xml"), 100);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (isToolbarEnabledAndAttached() && mMenuBar.isMenuShowing()) {
			mMenuBar.onBackKeyPressed();
		} else {
			super.onBackPressed();
		}
	}
}
