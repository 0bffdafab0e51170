package com.ralrara.browser.toolbar.sync;

import android.os.AsyncTask;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.MenuBar;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.plugin.PluginConfig;
import com.ralrara.browser.toolbar.plugin.PluginConfigManager;
import com.ralrara.browser.toolbar.plugin.PluginManager;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.ResultTask;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;

import java.util.ArrayList;

public class LocalExtensionConfigSync extends AsyncTask<Void, Void, Void> implements ExtensionsConfigLoader.PluginChangeListener {
    private static final String TAG = LocalExtensionConfigSync.class.getName();
    private MainActivity context;
    private ExtensionsConfigLoader originalExtConfigLoader;
    private LocalExtensionsConfigLoader localExtConfigLoader;

    public LocalExtensionConfigSync(MainActivity context, ExtensionsConfigLoader originalLoader, LocalExtensionsConfigLoader extConfigLoader) {
        this.context = context;
        this.originalExtConfigLoader = originalLoader;
        this.localExtConfigLoader = extConfigLoader;
        MLog.enable(TAG);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A start that found corrupt files has reset them and is restarting: the restarted one loads all.
            if (this.context.isFinishing()) {
                return null;
            }
            // Made before any button is stored: the initToolbar its constructor queues finds none, so
            // only the one queued below, after all the writes, attaches.
            final MenuBar menuBar = this.context.getMenuBar();
            MLog.startProfiling("First launch Toolbar init");
            PluginManager.copyPlugins(this.context);
            PluginManager.copyIcons(this.context);
            MLog.i(TAG, "### Loading local xml");
            this.localExtConfigLoader.loadMenuExtensionDefinations(this.context, null, this);
            if (!Toolbar.isDestroyed() && !Preferences.getInstance().isKillSwitchActivated()) {
                // The buttons are stored on the worker: initToolbar counts them there, after the writes.
                ThreadWrapper.executeInWorkerThread(new Task() {
                    public void execute() {
                        menuBar.initToolbar();
                    }
                });
                Toolbar.setExtConfigLoader(this.originalExtConfigLoader);
                MLog.endProfiling("First launch Toolbar init");
            }
        } catch (Throwable t) {
            MLog.e(TAG, "Error in processing local xml: ", t);
        }
        return null;
    }

    @Override
    public void onPluginChanged(PluginConfig pluginConfig, boolean downloadRequired) {
        if (Toolbar.isDestroyed()) {
            MLog.i(TAG, "Can't load plugin as toolbar is destroyed");
            return;
        }
        PluginConfigManager.getInstance().storePluginConfig(pluginConfig);
        // The row is written on the worker: waiting for it lets the web buttons parsed next find their plug-in.
        ThreadWrapper.executeInWorkerThreadBlocked(new ResultTask() {
            public Object execute() {
                return null;
            }
        }, new ArrayList<Object>(), 5000);
        if (pluginConfig.type == PluginConfig.PLUGIN_TYPE_ANALYTICS) {
            this.context.loadAnalyticsPlugin(pluginConfig, false);
        }
        if (pluginConfig.type == PluginConfig.PLUGIN_TYPE_SETTINGS) {
            this.context.loadSettingsPlugin(pluginConfig);
        }
        if (pluginConfig.type == PluginConfig.PLUGIN_TYPE_ADS) {
            this.context.loadAdsPlugin(pluginConfig);
        }
    }
}
