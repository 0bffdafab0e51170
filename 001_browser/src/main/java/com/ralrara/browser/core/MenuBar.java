/*
 * Manages a slide-up bottom toolbar of extension buttons. Construction starts a worker-thread
 * check; if the toolbar is enabled, the kill switch is off and extensions are stored, attachment
 * is posted to the UI thread. Attachment inflates the menu view once, wires drawer and click
 * listeners, reads enabled configs on a worker thread, then adds the buttons on the UI thread,
 * sets the attached flag and shows the bar. Page, tab, activity and configuration events go to the
 * shared MenuExtensionAdapter. A Handler-posted runnable closes the drawer after a timeout; it
 * starts on page finish and is cancelled on page start or a button click.
 */
package com.ralrara.browser.core;

import android.content.res.Configuration;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.StringUtils;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;
import com.ralrara.browser.widget.Gallery;
import com.ralrara.browser.widget.SlidingDrawer;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuBar {

	private MainActivity mMain;
	private ViewGroup mBarHost;
	private HandleWrapper mHandleWrapper;

	private boolean isAttached;
	/**
	 * Drawer state captured by hide(), so unhide() reopens the drawer instead of only showing the
	 * handle.
	 */
	private boolean wasOpened;
	private ViewGroup mMenuView;
	private Gallery mBottomBar;
	private SlidingDrawer toolbarSlider;

	private MenuExtensionAdapter menuExtensionAdapter;

	private Handler mAutoHideHandler;
	/**
	 * Gate for non-forced startAutoHideTimer calls: cleared by button clicks, set back to true by
	 * onPageStart and after the buttons are added.
	 */
	private boolean canStartAutoHideTimer = true;
	/**
	 * A single shared instance, so removeCallbacks in disableAutoHideTimer and destroy cancels
	 * exactly what startAutoHideTimer posted; close(true) logs the hide as automatic.
	 */
	private Runnable autoHideRunner = new Runnable() {
		public void run() {
			MLog.i(TAG, "AutoHide timed out, closing toolbar");
			if (!Toolbar.isDestroyed()) {
				close(true);
			}
		}
	};

	private static final String TAG = MenuBar.class.getName();

	public MenuBar(MainActivity main, View handle, ViewGroup barHost) {
		mMain = main;
		mBarHost = barHost;
		mHandleWrapper = new HandleWrapper(main, handle);
		MLog.enable(TAG);

		// Runs initToolbar off the UI thread, and its UI work is posted back; any Throwable is
		// logged, leaving the bar detached rather than failing the constructor.
		ThreadWrapper.executeInWorkerThread(new Task() {
			public void execute() {
				try {
					initToolbar();
				} catch (Throwable t) {
					MLog.e(TAG, "Error in attaching toolbar", t);
				}
			}
		});
	}

	/**
	 * Attaches only when enabled, the kill switch is off, not yet attached and at least one
	 * extension is stored; otherwise it detaches. For example, enabled with 0 stored extensions
	 * posts nothing, while disabled posts detachToolbar even if nothing was ever attached.
	 */
	public void initToolbar() {
		if (mMain.isToolbarEnabled()
				&& !(Preferences.getInstance().isKillSwitchActivated())) {
			if (!isAttached) {
				if (ExtensionConfigManager.getInstance().getTotalExtensionsStored() != 0) {
					MLog.startProfiling(Logs.EVENT_TOOLBAR_IS_VISIBLE);
					MLog.startProfiling(Logs.EVENT_BUTTONS_ARE_FUNCTIONAL);
					MLog.startProfiling(Logs.EVENT_INIT_TOOLBAR_UI);
					ThreadWrapper.executeInUiThread(mMain, new Task() {
						public void execute() {
							MLog.i(TAG, "### Creating extensions and attaching toolbar");
							// On a re-attach the slider from the previous attach is still
							// referenced, so it is closed before the listeners are rewired.
							if (toolbarSlider != null) {
								toolbarSlider.animateClose();
							}
							attachToolbar();
						}
					});
				}
			}
		} else {
			ThreadWrapper.executeInUiThread(mMain, new Task() {
				public void execute() {
					MLog.i(TAG, "### detaching toolbar");
					detachToolbar();
				}
			});
		}
	}

	/**
	 * Must run on the UI thread; clearing isAttached lets a later initToolbar attach again, while
	 * mMenuView and the handler are kept for reuse.
	 */
	public final void detachToolbar() {
		mBarHost.removeAllViews();
		mBarHost.setVisibility(View.GONE);
		mHandleWrapper.hide();
		if (menuExtensionAdapter != null) {
			menuExtensionAdapter.clear();
		}
		if (toolbarSlider != null && toolbarSlider.isOpened()) {
			toolbarSlider.close();
		}
		isAttached = false;

	}

	public final void attachToolbar() {
		// Handler() binds to the calling thread's Looper, so the auto-hide runnable runs on the UI
		// thread that attachToolbar is posted to. It is kept across attaches, so that a pending
		// run can still be cancelled.
		if (mAutoHideHandler == null) {
			mAutoHideHandler = new Handler();
		}
		// The menu view is inflated once and reused across attach cycles; detach removes it from
		// the host and createAndAddButtons adds it back.
		if (mMenuView == null) {
			mMenuView = (ViewGroup) LayoutInflater.from(mMain).inflate(
					ResourceMappings.layout.menubar, null);
		}

		// Handle the sliding up and down of the bottom bar
		toolbarSlider = (SlidingDrawer) mMenuView.findViewById(ResourceMappings.id.menubar);

		// Pass the slider to the handles to have them hidden and shown
		mHandleWrapper.setToolbarSlider(toolbarSlider);

		// The close and open listeners keep the extension popups and the handle in step with the
		// drawer state.
		toolbarSlider
				.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
					public void onDrawerClosed() {
						if (menuExtensionAdapter != null) {
							menuExtensionAdapter.closeAll();
						}
						mHandleWrapper.onDrawerClosed();
					}
				});

		toolbarSlider
				.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
					public void onDrawerOpened() {
						if (menuExtensionAdapter != null) {
							menuExtensionAdapter.rePopupExtension();
						}
						mHandleWrapper.onDrawerOpened();
					}
				});

		// A manual open by drag or by click both log SHOW_MANUAL with a timestamp; manual hides
		// log nothing here.
		toolbarSlider          
				.setOnManualActionListener(new SlidingDrawer.OnManualActionListener() {

					public void onShowByDrag() {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put(Events.PARAM_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
						AnalyticsProvider.getProvider().logEvent(Events.SHOW_MANUAL, params);
					}
					public void onShowByClick() {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put(Events.PARAM_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
						AnalyticsProvider.getProvider().logEvent(Events.SHOW_MANUAL, params);
					}
					public void onHideByDrag() {}
					public void onHideByClick() {}
				});

		// Once the slider is attached, the adapter is told so it can react to the new height.
		toolbarSlider.setOnAttachListener(new SlidingDrawer.OnAttachListener() {
			public void onAttached() {
				if (menuExtensionAdapter != null) {
					menuExtensionAdapter.onHeightChanged();
				}
			}
		});

		// Returning false lets touches on the host pass through to views beneath it.
		mBarHost.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return false;
			}
		});
		mBarHost.setVisibility(View.VISIBLE);

		MLog.i(TAG, "attachToolbar: showing handle");
		mHandleWrapper.show();

		View itemCountBar =
			mMenuView.findViewById(ResourceMappings.id.dots_holder);

		// swallows touch events
		itemCountBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});

		mBottomBar = (Gallery) mMenuView.findViewById(ResourceMappings.id.menuitem_gallery);
		mBottomBar.setCallbackDuringFling(false);

		// The same adapter reference serves every forwarding method; onPageStart and
		// onBackKeyPressed use it without a null check, so they rely on attachToolbar having run.
		menuExtensionAdapter = MenuExtensionAdapter.getInstance(mMain);
		mBottomBar.setClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A button the user opens stays open: no auto-hide until the next page start.
				disableAutoHideTimer();
				disableAutoHideTimerStart();
				boolean didHide = menuExtensionAdapter.onExtensionSelected(v
						.getId());
				// If the adapter did not hide anything itself for this selection, the drawer is
				// closed and logged as a user hide.
				if (!didHide) {
					close(false);
				}
			}
		});

		ThreadWrapper.executeInWorkerThread(new Task() {
			public void execute() {
				try {
					createAndAddButtons();
				} catch (Throwable t) {
					MLog.e(TAG,	"Error in creating and adding buttons to toolbar", t);
				}
			}
		});
	}

	/**
	 * Reads enabled configs on the calling worker thread, then builds the buttons, adds the menu
	 * view, applies the current orientation and shows the bar on the UI thread.
	 */
	private void createAndAddButtons() {
		final ArrayList<ExtensionConfig> extensionConfigs = ExtensionConfigManager
				.getInstance().getAllEnabledConfigs();

		ThreadWrapper.executeInUiThread(mMain, new Task() {
			public void execute() {
				try {
					menuExtensionAdapter.createAndAddExtensions(mMain, mBottomBar,
							mMenuView, extensionConfigs);
					mBarHost.addView(mMenuView);
					boolean landscape = mMain.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
					onConfigurationChanged(landscape);
					isAttached = true;

					MLog.endProfiling(Logs.EVENT_INIT_TOOLBAR_UI);

					show();
					MLog.endProfiling(Logs.EVENT_TOOLBAR_IS_VISIBLE);

					WebViewImpl wv = mMain.getWebView();
					// Starts the timer here only if the page is already loaded; otherwise
					// onPageFinish starts it. The gate is reset first so a click from an earlier
					// attach cannot block it.
					if (wv != null && !(wv.isLoading)) {
						MLog.i(TAG, "url not loading, startAutoHideTimer from createAndAddButtons");
						canStartAutoHideTimer = true;
						startAutoHideTimer(false);
					}
				} catch (Throwable t) {
					MLog.e(TAG, "Error in creating and adding buttons to toolbar", t);
				}
			}
		});
	}

	/**
	 * Acts only while the drawer is open. For example, a timer firing after the user already
	 * closed the drawer logs nothing.
	 */
	public void close(boolean auto) {
		MLog.i(TAG, "close");
		if (mMain.isToolbarEnabledAndAttached()) {
			if (toolbarSlider.isOpened()) {
				hideBottomBar();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(Events.PARAM_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
				if (auto)
					AnalyticsProvider.getProvider().logEvent(Events.HIDE_AUTO, params);
				else
					AnalyticsProvider.getProvider().logEvent(Events.HIDE_USER, params);        
			}
		}
	}

	public void dismiss() {
		MLog.i(TAG, "dismiss");
		if (mMain.isToolbarEnabledAndAttached()) {
			menuExtensionAdapter.closeAll();
		}
	}

	public boolean isMenuShowing() {
		return (toolbarSlider != null && toolbarSlider.isOpened());
	}

	private boolean isMenuMoving() {
		return (toolbarSlider != null && toolbarSlider.isMoving());
	}

	protected void showBottomBar() {
		MLog.i(TAG, "show bottom bar");
		toolbarSlider.animateOpen();
	}

	public void show() {
		// Opens when attached and closed, or whenever the drawer is mid-animation; an auto-show
		// setting of OFF suppresses the open in both cases.
		if ((mMain.isToolbarEnabledAndAttached() && !isMenuShowing()) || isMenuMoving()) {
			// Don't show the toolbar if auto-show is OFF.
			if (!Preferences.getInstance().getAutoShowToolbar().equals(ConfigConsts.OFF)) {
				showBottomBar();
			}
		}
	}

	public void hideBottomBar() {
		if (toolbarSlider.isOpened()) {
			MLog.i(TAG, "hide bottom bar");
			toolbarSlider.animateClose();
		}
	}

	/**
	 * Cancels any pending auto-hide and re-enables timer starts for the new page. SHOW_AUTOSHOW is
	 * logged for a non-blacklisted URL even when show() ends up not opening the drawer.
	 */
	public void onPageStart(String url) {
		MLog.i(TAG, "MenuBar onPageStart for ", url);
		disableAutoHideTimer();
		canStartAutoHideTimer = true;
		menuExtensionAdapter.onPageStart(url);
		if (!isAutoShowBlacklisted(url)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(Events.PARAM_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
			AnalyticsProvider.getProvider().logEvent(Events.SHOW_AUTOSHOW, params);        
			show();
		} else {
			hideBottomBar();
		}
	}

	/**
	 * Prevents the auto-hide timer from being started unless forced,
	 * until the next page start.
	 */
	public void disableAutoHideTimerStart() {
		canStartAutoHideTimer = false;
	}

	/**
	 * mAutoHideHandler is created in attachToolbar, so this needs an attach to have happened
	 * first.
	 */
	public void disableAutoHideTimer() {
		MLog.i(TAG, "AutoHide timeout disabled");
		mAutoHideHandler.removeCallbacks(autoHideRunner);
	}

	public void onPageFinish(String url) {
		if (mMain.isToolbarEnabledAndAttached()) {
			menuExtensionAdapter.onPageFinish(url);

			MLog.i(TAG, "MenuBar onPageFinish for ", url);
			// Non-forced, so a button click since the last page start keeps the drawer open.
			startAutoHideTimer(false);
		}
	}

	/**
	 * Posts only when auto-show is exactly ON. A pending run is not removed here; onPageStart and
	 * button clicks remove all pending runs.
	 */
	public void startAutoHideTimer(boolean forced) {
		if (Preferences.getInstance().getAutoShowToolbar().equals(ConfigConsts.ON) && 
		(forced || canStartAutoHideTimer)) {
			mAutoHideHandler.postDelayed(autoHideRunner, ConfigConsts.AUTO_HIDE_TIMEOUT);
		}
	}

	public void onTabChanged(String url) {
		if (mMain.isToolbarEnabledAndAttached()) {
			menuExtensionAdapter.onTabChanged(url);
		}
	}

	public void onActivityStop() {
		if (mMain.isToolbarEnabledAndAttached()) {
			mHandleWrapper.removeSATHandle();
			menuExtensionAdapter.onActivityStop();
		}		
	}

	public void onActivityPause() {
		if (mMain.isToolbarEnabledAndAttached()) {
			menuExtensionAdapter.onActivityPause();
		}
	}

	public void onActivityResume() {
		if (mMain.isToolbarEnabledAndAttached()) {
			// The handle is restored only while the drawer is closed.
			if (!isMenuShowing()) {
				mHandleWrapper.restoreSATHandle();
			}
			menuExtensionAdapter.onActivityResume();
		}
	}

	public void onConfigurationChanged(boolean isLandscape) {
		if (mMain.isToolbarEnabledAndAttached()) {
			mHandleWrapper.onConfigurationChanged();
			menuExtensionAdapter.onConfigurationChanged(isLandscape);
		}		
	}

	public boolean isAttached() {
		return isAttached;
	}

	public void onBackKeyPressed() {
		// The adapter gets the back key first; if it does not consume it, the drawer closes as a
		// user hide.
		boolean isHandled = menuExtensionAdapter.onBackKeyPressed();
		if (!isHandled) {
			close(false);
		}
	}

	public int getHeight() {
		// Reports 0 when not attached, so callers can use it as an offset without a separate
		// check.
		return mMain.isToolbarEnabledAndAttached() ? toolbarSlider.getMeasuredHeight() : 0;
	}

	public void hide() {
		if (mMain.isToolbarEnabledAndAttached()) {
			mBarHost.setVisibility(View.GONE);
			mHandleWrapper.hide();
			// Recorded after the host is hidden; the drawer's own open state is unchanged by
			// hiding the host.
			wasOpened = toolbarSlider.isOpened();
		}
	}

	public void unhide() {
		if (mMain.isToolbarEnabledAndAttached()) {
			mBarHost.setVisibility(View.VISIBLE);
			// Reopens without animation if the drawer was open at hide(); otherwise only the
			// handle comes back.
			if (wasOpened) {
				 toolbarSlider.open();
			} else {
				MLog.i(TAG, "unhide: showing handle");
				mHandleWrapper.show();
			}
		 }
	}

	/**
	 * Check if the current url matches any blacklist.
	 * @param url Current url loading in WebView
	 * @return true if url is blacklisted from auto-show
	 */
	private boolean isAutoShowBlacklisted(String url) {
		boolean blacklisted = false;
		String autoShowBlacklistDomains =
			Preferences.getInstance().getAutoShowBlacklistDomainsStr();

		if ((autoShowBlacklistDomains != "") ||
			(Preferences.getInstance().getAutoShowBlacklistDomainSuffixesStr()
				 != "")) {
			// The hostname comes from the lowercased URL. Because strict matching searches the
			// whole list string, a list containing "gmail.com" also matches the host "mail.com".
			String hostname = StringUtils.getHostName(url.toLowerCase());

			// Strict domains are matched by substring search on the whole list string, not entry
			// by entry; a URL without a host (file:, about:) matches none.
			if (hostname.length() > 0 && autoShowBlacklistDomains.contains(hostname)) {
				MLog.i(TAG, "AutoShow blacklisted by strict domain" +
					" for url '", url);
				blacklisted = true;
			} else if (matchesAnyAutoShowBlacklistSuffix(hostname)) {
				MLog.i(TAG, "AutoShow blacklisted by host suffix" +
					" for url '", url);
				blacklisted = true;
			}
		}

		return blacklisted;
	}

	/**
	 * Check if hostname suffix matches any blacklisted suffix
	 * @param hostname Hostname of url loading in WebView
	 * @return true if suffix is blacklisted from auto-show
	 */
	private boolean matchesAnyAutoShowBlacklistSuffix(String hostname) {
		// Entries are compared as stored, against a lowercased host, with no dot boundary: the
		// suffix "ample.com" matches "example.com".
		ArrayList<String> suffAry = Preferences.getInstance()
			.getAutoShowBlacklistDomainSuffixes();

		if (suffAry.size() == 0) return false;

		String lhostname = hostname.toLowerCase();
		for (int i = 0; i < suffAry.size(); i++) {
			if (lhostname.endsWith(suffAry.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Index 1 of the location array is the gallery's top edge in screen coordinates.
	 */
	public int getY() {
		int[] bottomBarLoc = new int[2];
		mBottomBar.getLocationOnScreen(bottomBarLoc);
		return bottomBarLoc[1];
	}

	/**
	 * Cancels any pending auto-hide before releasing the views, so the runnable cannot call
	 * close() on a destroyed bar.
	 */
	public void destroy() {
		mMain = null;
		menuExtensionAdapter = null;

		if (mAutoHideHandler != null) {
			mAutoHideHandler.removeCallbacks(autoHideRunner);
		}

		if (mMenuView != null) {
			mMenuView.removeAllViews();
			mMenuView = null;
		}
		if (mBarHost != null) {
			mBarHost.removeAllViews();
			mBarHost = null;
		}
		if (mBottomBar != null) {
			mBottomBar.destroy();
			mBottomBar = null;
		}
		if (toolbarSlider != null) {
			toolbarSlider.destroy();
			toolbarSlider = null;
		}
	}
}
