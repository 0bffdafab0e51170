package com.ralrara.browser.core;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MenuItem;
import android.webkit.WebView;

import com.ralrara.browser.toolbar.BaseActivity;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.WebViewPool;
import com.ralrara.browser.toolbar.ads.AdManager;
import com.ralrara.browser.toolbar.ads.AdsProvider;
import com.ralrara.browser.toolbar.plugin.PluginConfig;
import com.ralrara.browser.toolbar.plugin.PluginConfigManager;
import com.ralrara.browser.toolbar.plugin.PluginDownloadManager;
import com.ralrara.browser.toolbar.plugin.PluginLoadListener;
import com.ralrara.browser.toolbar.plugin.PluginLoadManager;
import com.ralrara.browser.toolbar.plugin.PluginManager;
import com.ralrara.browser.toolbar.sync.LocalExtensionConfigSync;
import com.ralrara.browser.toolbar.sync.LocalExtensionsConfigLoader;
import com.ralrara.browser.toolbar.sync.RemoteExtensionsConfigLoader;
import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.ErrorHandler;
import com.ralrara.browser.utils.FbHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.SettingsProvider;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;
import com.ralrara.comms.SessionManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class MainActivity extends BaseActivity {

  public static final int REQUEST_FILE_UPLOAD = 200;
  private static final String TAG = MainActivity.class.getName();
  public static boolean mShowCorruptionDialog = false;
  private ActionMode currentActionMode;
  protected ErrorHandler errorHandler;
  protected MenuBar mMenuBar;
  private WebViewImpl currentWebView;
  private boolean isToolbarEnabled = true;
  private boolean isDestroyed;
  private boolean isVisibleOnScreen;
  private Object lock = new Object();
  protected Configuration mOldConfig;
  protected FbHelper fbHelper;
  private boolean mRestartBrowser = false;

  public abstract void createMenuBar();

  public abstract void loadInNewTab(String url);

  public abstract void applyWebSettings(WebView webview);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    MLog.setGlobalEnabled(false);
    MLog.enable(TAG);
    MLog.i(TAG, "On create");
    MLog.startProfiling("MainActivity initialization");
    super.onCreate(savedInstanceState);

    // A snapshot that onConfigurationChanged diffs against to detect orientation changes.
    mOldConfig = new Configuration(getResources().getConfiguration());

    Toolbar.setContext(this);
    Toolbar.init(this);

    // An early return leaves fbHelper null and isToolbarEnabled false, so onStart, onStop and
    // destroy_2 skip the analytics calls.
    if (Preferences.getInstance().isKillSwitchActivated()) {
      MLog.e(TAG, "Kill Switch Activated, exiting onCreate in MainActivity");
      isToolbarEnabled = false;
      return;
    }

    isToolbarEnabled = Preferences.getInstance().isToolbarEnabled();

    fbHelper = new FbHelper();
    fbHelper.init(this);

    if (isToolbarEnabled) {
      // Plugin loading and sync run off the UI thread. Throwable is caught so a failing plugin
      // cannot crash startup.
      ThreadWrapper.executeInWorkerThread(new Task() {
        @Override
        public void execute() {
          try {
            initGlobalPluginsAndSync(false);
          } catch (Throwable t) {
            MLog.e(TAG, "Error in initGlobalPluginsAndSync", t);
          }
        }
      });
    }

    MLog.endProfiling("MainActivity initialization");

    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      MLog.i(TAG, "Application is debuggable");
    } else {
      MLog.i(TAG, "Application is not debuggable");
    }

    if (mShowCorruptionDialog) {
      mShowCorruptionDialog = false;
      showFileCorruptionDialog();
    }
  }

  private void initGlobalPluginsAndSync(boolean afterToolbarEnabled) {
    // Load Analytics plugin
    PluginConfig pc = PluginConfigManager.getInstance().getPluginConfigByType(2);
    if (pc != null) {
      loadAnalyticsPlugin(pc, afterToolbarEnabled);
    } else {
      MLog.i(TAG, "Analytics PluginConfig not found in db");
    }

    // Load Settings plugin
    pc = PluginConfigManager.getInstance().getPluginConfigByType(3);
    if (pc != null) {
      loadSettingsPlugin(pc);
    } else {
      MLog.i(TAG, "Settings PluginConfig not found in db");
    }

    // Load Ads plugin
    pc = PluginConfigManager.getInstance().getPluginConfigByType(4);
    if (pc != null) {
      loadAdsPlugin(pc);
    } else {
      MLog.i(TAG, "Ads PluginConfig not found in db");
    }

    // Start local/remote sync
    if (ExtensionConfigManager.getInstance().getTotalExtensionsStored() == 0) {
      final LocalExtensionsConfigLoader ecl = new LocalExtensionsConfigLoader();
      // The sync is given the loader that was current before this call. The next line then
      // replaces it with the local loader.
      LocalExtensionConfigSync lecs = new LocalExtensionConfigSync(this, Toolbar.getExtConfigLoader(), ecl);
      lecs.execute((Void) null);

      Toolbar.setExtConfigLoader(ecl);
    } else {
      Toolbar.setExtConfigLoader(new RemoteExtensionsConfigLoader(Toolbar.getToolbarUrl()));
    }
  }

  public void loadAnalyticsPlugin(final PluginConfig pluginConfig, final boolean afterToolbarEnabled) {
    MLog.startProfiling("Loading analytics plugin");
    
    // This ExtensionConfig only carries the plugin config into loadPlugin.
    ExtensionConfig dummmy = new ExtensionConfig();
    dummmy.setPluginConfig(pluginConfig);
    PluginLoadManager.loadPlugin(this, dummmy, new PluginLoadListener() {
      @Override
      public void onPluginLoaded(boolean isSuccess) {
        if (!isSuccess) {
          MLog.e(TAG, "Could not load Analytics plugin");
          return;
        }

        MLog.i(TAG, "Analytics plugin loaded");
        if (!PluginManager.isValidPlugin(MainActivity.this, pluginConfig)) {
          MLog.e(TAG, "Invalid Analytics plugin");
          return;
        }
        
        String baseDir = Preferences.getInstance().getPluginDir();
        // For example, plugin dir "/p" and name "ads" give "/p/ads" on Android.
        String path = baseDir + File.separatorChar + pluginConfig.name;
        
        try {
          Class<? extends AnalyticsProvider> c = AnalyticsProvider.class;
          ClassLoader cl = PluginManager.getPluginLoader(path);
          Class<?> bgcls = cl.loadClass(pluginConfig.className);
          // The analytics plugin class must expose a public constructor taking a Context. The
          // settings plugin needs a no-arg constructor instead.
          Constructor<?> cons = bgcls.getConstructor(Context.class);

          Object bgobj = cons.newInstance(MainActivity.this);
          AnalyticsProvider ap = c.cast(bgobj);
          AnalyticsProvider.setProvider(ap);
          AnalyticsProvider.getProvider().setEnabled(
              Preferences.getInstance().isAnalyticsEnabled(), Preferences.getInstance().isAnalyticsOptIn());
          AnalyticsProvider.getProvider().setCaptureUncaughtExceptions(false);
        } catch (Throwable e) {
          MLog.e(TAG, "Error in analytics plugin initialization: ", e);
        }

        // The error handler is installed even if provider creation above failed. Calls on the
        // provider are wrapped for that case.
        try {
          errorHandler = new ErrorHandler(MainActivity.this);
          Thread.setDefaultUncaughtExceptionHandler(errorHandler);

          AnalyticsProvider.getProvider().startSession();

          if (afterToolbarEnabled) {
            AnalyticsProvider.getProvider().logEvent("TOOLBAR_ENABLED");
          }
        } catch (Throwable e) {
          MLog.e(TAG, "Exception in starting analytics session: ", e);
        }

        MLog.endProfiling("Loading analytics plugin");
      }
    });
  }

  public void loadSettingsPlugin(final PluginConfig pluginConfig) {
    MLog.startProfiling("Loading settings plugin");
    
    ExtensionConfig dummmy = new ExtensionConfig();
    dummmy.setPluginConfig(pluginConfig);
    PluginLoadManager.loadPlugin(this, dummmy, new PluginLoadListener() {
      @Override
      public void onPluginLoaded(boolean isSuccess) {
        if (!isSuccess) {
          MLog.e(TAG, "Could not load Settings plugin");
          return;
        }
        MLog.i(TAG, "Settings plugin loaded");
        if (!PluginManager.isValidPlugin(MainActivity.this, pluginConfig)) {
          MLog.e(TAG, "Invalid Settings plugin");
          return;
        }
        
        String baseDir = Preferences.getInstance().getPluginDir();
        String path = baseDir + File.separatorChar + pluginConfig.name;

        try {
          Class<? extends SettingsProvider> c = SettingsProvider.class;
          ClassLoader cl = PluginManager.getPluginLoader(path);
          Class<?> bgcls = cl.loadClass(pluginConfig.className);
          Object bgobj = bgcls.newInstance();
          SettingsProvider sp = c.cast(bgobj);
          SettingsProvider.setProvider(sp);        
        } catch (Throwable e) {
          MLog.e(TAG, "Error in initializing settings plugin: ", e);
        }

        MLog.endProfiling("Loading settings plugin");
      }
    });
  }

  public void loadAdsPlugin(final PluginConfig pluginConfig) {
    MLog.startProfiling("Loading ads plugin");
    
    ExtensionConfig dummmy = new ExtensionConfig();
    dummmy.setPluginConfig(pluginConfig);
    PluginLoadManager.loadPlugin(this, dummmy, new PluginLoadListener() {
      @Override
      public void onPluginLoaded(boolean isSuccess) {
        if (!isSuccess) {
          MLog.e(TAG, "Could not load ads plugin");
          return;
        }
        MLog.i(TAG, "Ads plugin loaded");
        if (!PluginManager.isValidPlugin(MainActivity.this, pluginConfig)) {
          MLog.e(TAG, "Invalid Ads plugin");
          return;
        }
        
        String baseDir = Preferences.getInstance().getPluginDir();
        String path = baseDir + File.separatorChar + pluginConfig.name;

        try {
          Class<? extends AdsProvider> c = AdsProvider.class;
          ClassLoader cl = PluginManager.getPluginLoader(path);
          Class<?> bgcls = cl.loadClass(pluginConfig.className);
          Constructor<?> cons = bgcls.getConstructor(Context.class);

          Object bgobj = cons.newInstance(MainActivity.this);
          AdsProvider ap = c.cast(bgobj);
          AdManager.setProvider(ap);
        } catch (Throwable e) {
          MLog.e(TAG, "Error in initializing ads plugin: ", e);
        }

        MLog.endProfiling("Loading ads plugin");
      }
    });
  }

  @Override
  protected void onPause() {
    MLog.i(TAG, "On pause");

    if (mMenuBar != null) {
      mMenuBar.onActivityPause();
    }
    PluginManager.onActivityPause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    MLog.i(TAG, "On resume");
    MLog.startProfiling("MainActivity resume");

    super.onResume();

    // This lets getMenuBar callers that are waiting on lock continue.
    isVisibleOnScreen = true;
    synchronized (lock) {
      lock.notifyAll();
    }

    // mMenuBar is still null only on the first resume, so first-page-load profiling starts once.
    if (mMenuBar == null) {
      MLog.startProfiling("First page load");
    }

    if (!isDestroyed) {
      mMenuBar = this.getMenuBar();
    }
    if (mMenuBar != null) {
      mMenuBar.onActivityResume();
    }

    PluginManager.onActivityResume();

    MLog.endProfiling("MainActivity resume");
  }


  @Override
  protected void onDestroy() {
    MLog.i(TAG, "On destroy");

    destroy_2();
    super.onDestroy();

    // Set only by finishAndRestart. The relaunch uses this activity's own intent after teardown.
    // The static mShowCorruptionDialog survives into the new instance's onCreate.
    if (mRestartBrowser) {
      mRestartBrowser = false;
      startActivity(getIntent());
    }

    System.gc();
  }

  @Override
  public void finish() {
    MLog.i(TAG, "On finish");
    super.finish();
    // Teardown is posted to the UI thread right after finishing rather than waiting for onDestroy.
    if (isFinishing()) {
      ThreadWrapper.executeInUiThread(this, new Task() {
        @Override
        public void execute() {
          destroy_2();
        }
      });
    }
  }

  /**
   * Runs from both finish() and onDestroy(). The synchronized isDestroyed guard makes whichever
   * call comes second a no-op, so the singletons are torn down once.
   */
  private synchronized void destroy_2() {
    if (!isDestroyed) {
      isDestroyed = true;

      MLog.i(TAG, "Destroying toolbar");

      if (isToolbarEnabled) {
        AnalyticsProvider.getProvider().endSession();
      }

      Toolbar.destroy();

      PluginManager.onActivityDestroy();
      PluginLoadManager.destroy();
      PluginDownloadManager.destroy();
      PluginConfigManager.destroy();
      ExtensionConfigManager.destroy();
      MenuExtensionAdapter.destroy();
      WebViewPool.destroy();
      SessionManager.destroy();

      if (errorHandler != null) {
        // destroy() puts the default handler from before back.
        errorHandler.destroy();
        errorHandler = null;
      }

      if (fbHelper != null) {
        fbHelper.destroy();
        fbHelper = null;
      }

      if (mMenuBar != null) {
        mMenuBar.destroy();
        mMenuBar = null;
      }

      // Reset singletons
      DeviceInfoUtil.setDeviceInfoProvider(null);
      AdManager.setProvider(null);
      AnalyticsProvider.setProvider(null);
      SettingsProvider.setProvider(null);

      // Logging is shut down last among the teardown calls, so the steps above can still log.
      MLog.destroy();

      // References
      currentWebView = null;
    }
  }

  @Override
  protected void onStart() {
    MLog.i(TAG, "On start");

    // Sessions open in onStart and close in onStop only while the toolbar is enabled.
    if (isToolbarEnabled) {
      AnalyticsProvider.getProvider().startSession();
    }
    super.onStart();
  }

  @Override
  protected void onStop() {
    MLog.i(TAG, "On stop");

    if (isToolbarEnabled) {
      AnalyticsProvider.getProvider().endSession();
    }

    if (mMenuBar != null) {
      mMenuBar.onActivityStop();
    }
    super.onStop();
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    // Only an orientation change is passed to the menu bar. Every change reaches PluginManager.
    if ((config.diff(mOldConfig) & ActivityInfo.CONFIG_ORIENTATION) != 0) {
      boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
      if (mMenuBar != null) {
        mMenuBar.onConfigurationChanged(landscape);
      }
    }

    // Stored as a copy so the next change is compared against this snapshot.
    mOldConfig = new Configuration(config);

    PluginManager.onConfigurationChanged(config);
  }

  @Override
  public void onLowMemory() {
    MLog.i(TAG, "On low memory");

    super.onLowMemory();
    // The web view pool is trimmed only while the toolbar is enabled and attached.
    if (isToolbarEnabledAndAttached()) {
      WebViewPool.onLowMemory();
    }
  }

  public void confirmExit() {
  }

  public void onWebViewTouch() {
    if (isToolbarEnabledAndAttached()) {
      mMenuBar.close(false);
    }
  }

  public void onFBLogin() {
    ThreadWrapper.executeInUiThread(this, new Task() {
      @Override
      public void execute() {
        try {
          fbHelper.fetchNotification();
          MenuExtensionAdapter.getInstance().onFBLogin(getWebView().getUrl());
        } catch (Throwable t) {
          MLog.e(TAG, "Error in handling facebook login:", t);
        }
      }
    });
  }

  public String getPageURL() {
    // An empty string is returned while no web view is set. The same holds for the title below.
    return (currentWebView == null) ? "" : currentWebView.getUrl();
  }

  public String getPageTitle() {
    return (currentWebView == null) ? "" : currentWebView.getTitle();
  }

  public FbHelper getFbHelper() {
    return fbHelper;
  }

  public void setFbHelper(FbHelper fbHelper) {
    // The previous helper is destroyed before it is replaced.
    if (this.fbHelper != null) {
      this.fbHelper.destroy();
    }
    this.fbHelper = fbHelper;
  }

  public void showMenubar() {
    mMenuBar.show();
  }

  public void logOutOfFacebook() {
    fbHelper.doLogOut();
    MenuExtensionAdapter.getInstance().onFBLogOut();
  }

  // Invokes GeolocationPermissions.Callback through reflection
  public void setGeoAccessFor(Object callback, String origin,
      boolean allow, boolean remember) {
    // The callback is invoked through reflection. If the class or method is missing, the failure
    // is only logged and the callback is never answered.
    try {
      String clsName = "android.webkit.GeolocationPermissions$Callback";
      Class<?> cls = Class.forName(clsName);
      String methodName = "invoke";
      Method method = cls.getMethod(methodName, String.class, boolean.class,
          boolean.class);
      method.invoke(callback, origin, allow, remember);
    } catch (Exception e) {
      MLog.e(TAG, "Couldn't find GeolocationPermissions$Callback.invoke()", e);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      // With a null intent there is no break, so control falls through to the default branch and
      // the superclass handles the result.
      case 100:
        if (intent != null) {
          Toolbar.getExtConfigLoader().load(this, intent.getData());
          break;
        }
      default:
        super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    // && binds tighter than ||, so super handles the item when the toolbar is not attached or the
    // adapter does not consume it.
    return isToolbarEnabledAndAttached() && MenuExtensionAdapter.getInstance().onOptionsItemSelected(item)
        || super.onOptionsItemSelected(item);
  }

  public WebViewImpl getWebView() {
    return currentWebView;
  }

  public void setCurrentWebView(WebViewImpl webViewImpl) {
    this.currentWebView = webViewImpl;
  }

  public void setToolbarEnabled(final boolean isToolbarEnabled) {
    // Enabling is refused while the kill switch is on, but disabling is still allowed. A repeated
    // value is ignored.
    if ((Preferences.getInstance().isKillSwitchActivated() && isToolbarEnabled)
        || this.isToolbarEnabled == isToolbarEnabled) {
      return;
    }

    // The field is updated on the caller's thread before the worker runs, so a second identical
    // call returns early.
    this.isToolbarEnabled = isToolbarEnabled;

    ThreadWrapper.executeInWorkerThread(new Task() {
      @Override
      public void execute() {
        try {
          enableDisableToolbar(isToolbarEnabled);
        } catch (Throwable t) {
          MLog.e(TAG, "Error in enable/disable toolbar:", t);
        }
      }
    });
  }

  private void enableDisableToolbar(final boolean isToolbarEnabled) {
    Preferences.getInstance().setToolbarEnabled(isToolbarEnabled);

    if (isToolbarEnabled) {
      initGlobalPluginsAndSync(true);
    } else {
      // When disabling, a session is opened only to log the event and is closed right away.
      AnalyticsProvider.getProvider().startSession();
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("timestamp", String.valueOf(System.currentTimeMillis()));
      AnalyticsProvider.getProvider().logEvent("TOOLBAR_DISABLED", map);
      AnalyticsProvider.getProvider().endSession();
    }

    // Attaching or detaching the menu bar must happen on the UI thread. The web view is told it is
    // attached only after the toolbar is attached.
    ThreadWrapper.executeInUiThread(this, new Task() {
      @Override
      public void execute() {
        if (mMenuBar == null) {
          MLog.i(TAG, "Menubar is destroyed");
        } else {
          if (isToolbarEnabled) {
            mMenuBar.attachToolbar();
          } else {
            mMenuBar.detachToolbar();
          }

          if (isToolbarEnabled) {
            WebViewImpl webView = getWebView();
            if (webView != null) {
              webView.onWebViewAttached();
            }
          }
        }
      }
    });
  }

  public boolean isToolbarEnabled() {
    return isToolbarEnabled;
  }

  public void setBrowserShowToolbarPreference(boolean val) {
    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
    p.edit().putBoolean(Preferences.ENABLE_TOOLBAR, val).apply();
  }

  public boolean isToolbarEnabledAndAttached() {
    return mMenuBar != null && isToolbarEnabled && mMenuBar.isAttached();
  }

  /**
   * Callers off the UI thread block here until onResume sets isVisibleOnScreen and notifies lock.
   * onResume sets the flag before calling this, so the UI thread does not wait. Returns null once
   * the activity is destroyed.
   */
  public synchronized MenuBar getMenuBar() {
    if (mMenuBar == null) {
      if (isDestroyed) {
        MLog.i(TAG, "Can not create menubar instance as Activity is exiting");
        return null;
      }

      // The flag is read under lock, so onResume's notifyAll cannot come between the check and
      // the wait.
      synchronized (lock) {
        if (!isVisibleOnScreen) {
          try {
            // A single wait with no loop: any notifyAll or interrupt lets createMenuBar run.
            lock.wait();
          } catch (InterruptedException e) {
            MLog.e(TAG, "Thread interrupted while waiting on lock", e);
          }
        }
      }

      createMenuBar();
    }

    return mMenuBar;
  }

  @TargetApi(11)
  public void onActionModeStarted(ActionMode mode) {
    currentActionMode = mode;
  }

  @TargetApi(11)
  public void onActionModeFinished(ActionMode mode) {
    currentActionMode = null;
  }

  @TargetApi(11)
  public void finishCurrentActionMode() {
    if (currentActionMode != null) {
      currentActionMode.finish();
    }
  }

  public void loadInActiveTab(String url) {
    // Loads are skipped when the current web view is missing or already destroyed.
    if (currentWebView != null && !currentWebView.isDestroyed()) {
      currentWebView.loadUrl(url);
    }
  }

  public void finishAndRestart(boolean corruption) {
    MLog.i(TAG, "finishAndRestart");
    mShowCorruptionDialog = corruption;
    mRestartBrowser = true;
    finish();
  }

  public void showFileCorruptionDialog() {
    String title = "Restarted Browser";
    String msg = "Browser detected file corruption and restarted. Some preferences were reset.";

    // The flag is cleared so the dialog shows once per restart.
    mShowCorruptionDialog = false;

    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(msg)
        .setCancelable(true)
        .setInverseBackgroundForced(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        })
        .create();

    dialog.show();
  }

}
