/*
 * Static entry point that starts the toolbar runtime and manages its periodic extension sync. init
 * does its work once, until destroy resets it: it loads Preferences and the properties file into
 * ResourceManager, applies the logging and analytics flags, and starts a session on a background
 * thread. It then records the WebView default user agent, initializes PluginManager, and picks a
 * remote or local ExtensionsConfigLoader. doSync runs a sync with that loader and context, then
 * sets an AlarmManager alarm that starts ExtensionSyncService. cancelSync, killSwitchActivate and
 * partialClearData remove that alarm, and all state lives in static fields set by init.
 */
package com.ralrara.browser.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;

import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.plugin.PluginConfigManager;
import com.ralrara.browser.toolbar.plugin.PluginManager;
import com.ralrara.browser.toolbar.sync.ExtensionConfigSync;
import com.ralrara.browser.toolbar.sync.ExtensionSyncService;
import com.ralrara.browser.toolbar.sync.ExtensionsConfigLoader;
import com.ralrara.browser.toolbar.sync.LocalExtensionsConfigLoader;
import com.ralrara.browser.toolbar.sync.RemoteExtensionsConfigLoader;
import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.ResourceManager;
import com.ralrara.browser.utils.ResultTask;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;
import com.ralrara.comms.AndroidDeviceInfoProvider;
import com.ralrara.comms.SessionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

public class Toolbar {

    /**
     * Set by init or setContext and cleared by destroy; isDestroyed reports on this field alone.
     */
    private static ContextWrapper context;
    private static ExtensionsConfigLoader extConfigLoader;
    /**
     * Guards the body of init so repeated calls do nothing until destroy clears it.
     */
    private static boolean isInitialized;
    private final static String TAG = Toolbar.class.getName();

    public static void init(ContextWrapper context) {
        MLog.enable(TAG);
        // Runs on every init call, even after initialization, but only installs a provider when
        // none is set yet.
        if (!DeviceInfoUtil.isProviderSet()) {
            DeviceInfoUtil.setDeviceInfoProvider(new AndroidDeviceInfoProvider(context));
        }
        if (!isInitialized) {
            // Logging stays off globally until loadPreferences reads LOGGING_ENABLED from the
            // properties.
            MLog.setGlobalEnabled(false);
            MLog.startProfiling(Logs.EVENT_TOOLBAR_INIT);
            Toolbar.context = context;
            // Preferences receives the application context, not the possibly Activity-scoped one
            // kept here. This must run before loadPreferences, which reads the analytics flags
            // from Preferences.
            Preferences.getInstance().loadFromDb(context.getApplicationContext());

            // Properties are read only when ResourceManager has none loaded; loadPreferences and
            // the loader choice below depend on them.
            if (!ResourceManager.isLoaded()) {
                loadPropertiesFile();
            }
            loadPreferences();
            // Starts the session setup without waiting, so it may still be running when init
            // returns.
            doAsyncInit();

            // A temporary WebView is built only to read the default user-agent string and is
            // destroyed right away.
            WebView tempWebview = new WebView(context);
            ConfigConsts.addDefaultUA(tempWebview.getSettings().getUserAgentString());
            tempWebview.destroy();

            // The corruption check runs only when the stored context is an Activity, and on a
            // worker thread; corrupted plugin files trigger partialClearData followed by an
            // activity restart.
            if(Toolbar.context instanceof Activity){
                ThreadWrapper.executeInWorkerThread(new Task() {
                    @Override
                    public void execute() {
                        try {
                            if (PluginManager.filesCorrupted()) {
                                Toolbar.partialClearData();
                                ((MainActivity) Toolbar.context).finishAndRestart(true);
                            }
                        } catch (Throwable t) {
                            MLog.e(TAG, "Error in file corruption check", t);
                        }
                    }
                });
            }
            PluginManager.init(context);

            // The property defaults to true, so the remote loader is used unless the properties
            // file sets the flag to false.
            if (ResourceManager.getPropertyAsBoolean("TOOLBAR_XML_FETCH_ENABLED", true)) {
                extConfigLoader = new RemoteExtensionsConfigLoader(getToolbarUrl());
            } else {
                extConfigLoader = new LocalExtensionsConfigLoader();
            }
            isInitialized = true;
            MLog.endProfiling(Logs.EVENT_TOOLBAR_INIT);
        }
    }

    /**
     * A plain thread that nobody joins; its result and any failure stay on that thread.
     */
    private static void doAsyncInit() {
        Thread worker = new Thread() {
            @Override
            public void run() {
                SessionManager sessionManager = SessionManager.getInstance();
                sessionManager.init();
            }
        };
        worker.start();
    }

    /**
     * Copies the bundled asset to internal storage when no copy exists yet, then always loads the
     * internal copy. An existing copy is never refreshed from the asset. Any exception falls back
     * to loading the asset directly, and context must already be set.
     */
    public static void loadPropertiesFile() {
        InputStream fileInputStream = null;
        try {
            File file = new File(context.getFilesDir() + File.separator + "ralrara.properties");

            // Copy the bundled properties to internal storage on first run
            if (!file.exists()) {
                fileInputStream = context.getAssets().open("ralrara.properties");
                file.createNewFile();

                BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));
                PrintWriter pw = new PrintWriter(new FileWriter(file));
                String line;
                // Copies line by line, so each line is rewritten with the platform line separator.
                while ((line = br.readLine()) != null) {
                    pw.println(line);
                }
                pw.flush();
                pw.close();
                fileInputStream.close();
            }

            // Reassigned so the finally block closes this stream, the last one opened.
            fileInputStream = new FileInputStream(file);
            ResourceManager.loadTextFile(fileInputStream);
        } catch (Exception e) {
            try {
                ResourceManager.loadTextFile(context.getAssets().open("ralrara.properties"));
            } catch (Exception ex) {
                MLog.e(TAG, "Failed to open prop file inside loadPropertiesFile", ex);
            }
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception ioe) {
                    MLog.e(TAG, "Failed to close input stream inside loadPropertiesFile", ioe);
                }
            }
        }
    }

    private static void loadPreferences() {
        try {
            MLog.setGlobalEnabled(ResourceManager.getPropertyAsBoolean("LOGGING_ENABLED", false));
            // The FLURRY_ON property wins; the stored analytics setting is only its default when
            // the property is absent, and opt-in is passed separately.
            AnalyticsProvider.getProvider().setEnabled(ResourceManager.getPropertyAsBoolean("FLURRY_ON",
                                                                                            Preferences.getInstance().isAnalyticsEnabled()),
                                                       Preferences.getInstance().isAnalyticsOptIn());
            // Properties override ConfigConsts values, and the current values serve as defaults.
            ConfigConsts.WEBVIEW_EXT_CACHE_LIMIT = ResourceManager.getPropertyAsInt("WEBVIEW_EXT_CACHE_LIMIT", ConfigConsts.WEBVIEW_EXT_CACHE_LIMIT);
            ConfigConsts.AFFILIATOR_NAME = ResourceManager.getProperty("AFFILIATOR_NAME", ConfigConsts.AFFILIATOR_NAME);
        } catch (Exception e) {
            MLog.e(TAG, "Can not load preferences: ", e);
        }
    }

    public static String getToolbarUrl() {
        return ResourceManager.getProperty("TOOLBAR_URL", "https://toolbar.example/index.php");
    }

    public static String getToolbarLogsUrl() {
        return ResourceManager.getProperty("TOOLBAR_LOGS_URL", "https://logs.example/index.php");
    }

    public static String getRecommandedExtensionsUrl() {
        return ResourceManager.getProperty("RECOMMANDED_EXTENSIONS_URL", "http://extensions.example/index.php");
    }

    public static boolean isShowDebugOn() {
        return ResourceManager.getPropertyAsBoolean("SHOW_DEBUG", false);
    }

    public static ExtensionsConfigLoader getExtConfigLoader() {
        return extConfigLoader;
    }

    public static void setExtConfigLoader(ExtensionsConfigLoader extConfigLoader) {
        Toolbar.extConfigLoader = extConfigLoader;
    }

    public static ContextWrapper getContext() {
        return context;
    }

    public static void setContext(ContextWrapper context) {
        Toolbar.context = context;
    }

    /**
     * Checks only the context, so setContext(null) also makes this report true.
     */
    public static boolean isDestroyed() {
        return context == null;
    }

    /**
     * Clears all static state so the next init runs its full setup again.
     */
    public static void destroy() {
        context = null;
        extConfigLoader = null;
        isInitialized = false;
    }

    /**
     * Cancels any pending alarm first so only one is ever set. A disabled toolbar returns before
     * syncing and leaves no alarm. After a sync, the next run is scheduled unless the kill switch
     * is on, by default one day later (AlarmManager.INTERVAL_DAY, 86,400,000 ms). A Throwable is
     * logged, and any step after the failing one, including rescheduling, is skipped.
     */
    public static void doSync() {
        try {
            cancelSync();

            if (!Preferences.getInstance().isToolbarEnabled()) {
                MLog.i(TAG, "Toolbar is disabled. Skipping sync");
                return;
            }
            MLog.i(TAG, "Performing toolbar sync");
            ExtensionConfigSync sync = new ExtensionConfigSync(context, getExtConfigLoader());
            sync.doSync();

            if (!Preferences.getInstance().isKillSwitchActivated()) {
                scheduleNextSync(ResourceManager.getPropertyAsLong("AUTO_SYNC_INTERVAL", AlarmManager.INTERVAL_DAY));
            }
        } catch (Throwable t) {
            MLog.e(TAG, "Error in toolbar sync", t);
        }
    }

    /**
     * Builds the PendingIntent exactly as scheduleNextSync does (same service intent, request code
     * 0, flags 0), so it matches and cancel removes that alarm.
     */
    public static void cancelSync() {
        MLog.i(TAG, "Cancelling sync");
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, ExtensionSyncService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        alarm.cancel(pi);
    }

    /**
     * Sets a one-shot alarm on the elapsed-realtime clock, which counts time asleep and wakes the
     * device. For example, 86,400,000 ms fires one day from now. Further runs depend on doSync
     * scheduling again.
     */
    public static void scheduleNextSync(long syncInterval) {
        MLog.i(TAG, "Rescheduling sync after ", syncInterval, " ms");
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, ExtensionSyncService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + syncInterval, pi);
    }

    /**
     * The flag is persisted before cancelling, so later doSync runs see it and do not reschedule.
     */
    public static void killSwitchActivate() {
        MLog.e(TAG, "Kill Switch Activated, Disabling Toolbar!");
        Preferences.getInstance().setKillSwitchActivated(true);
        cancelSync();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Blocks the caller on a worker task with 500L as the wait limit. If deleteAllExtensions
     * throws, deleteAllPlugins is skipped and the error is only logged.
     */
    public static void resetToDefaults() {
        MLog.i(TAG, "Resetting to defaults");
        try {
            final ExtensionConfigManager extConfigManager = ExtensionConfigManager.getInstance();
            final PluginConfigManager pluginConfigManager = PluginConfigManager.getInstance();

            ThreadWrapper.executeInWorkerThreadBlocked(new ResultTask() {
                @Override
                public Object execute() {
                    try {
                        extConfigManager.deleteAllExtensions();
                        pluginConfigManager.deleteAllPlugins();
                    } catch (Throwable t) {
                        MLog.e(TAG, "Error in reseting ext/plugins to defaults", t);
                    }
                    return null;
                }
            }, new ArrayList<>(), 500L);
        } catch (Throwable t) {
            MLog.e(TAG, "Error in reseting to defaults", t);
        }
    }

    /**
     * Cancels the alarm before deleting files so no scheduled sync starts mid-clear. It then
     * removes plugin and icon files before resetting the stored extension and plugin
     * configuration.
     */
    public static void partialClearData() {
        MLog.startProfiling(Logs.EVENT_PARTIAL_CLEAR_DATA);

        cancelSync();
        PluginManager.removePluginsAndIconsOnFileSystem();
        resetToDefaults();

        MLog.endProfiling(Logs.EVENT_PARTIAL_CLEAR_DATA);
    }


}
