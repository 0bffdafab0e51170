/*
 * Stores version 1.0 and then 2.0 of a plug-in config for each of two types, draining the worker
 * after every store, and checks that the 2.0 row is the one found: by type for the web type, by
 * name for the local one. tearDown destroys the PluginConfigManager singleton so a later test gets
 * a fresh instance from getInstance.
 */
package com.ralrara.browser.toolbar.plugin;

import static org.junit.Assert.assertEquals;

import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.utils.ThreadWrapper;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginConfigManagerTest {

    @After
    public void tearDown() {
        PluginConfigManager.destroy();
    }

    /** The old row's delete and the new row's insert both run on the worker, in that order; a local plug-in's row is found by name. */
    @Test
    public void replacingAPluginKeepsTheNewRow() {
        Toolbar.setContext(RuntimeEnvironment.getApplication());
        PluginConfigManager manager = PluginConfigManager.getInstance();
        for (int type : new int[] {PluginConfig.PLUGIN_TYPE_WEB, PluginConfig.PLUGIN_TYPE_LOCAL}) {
            manager.storePluginConfig(plugin(type, "1.0"));
            drainWorker();
            manager.storePluginConfig(plugin(type, "2.0"));
            drainWorker();
        }

        assertEquals("2.0", manager.getPluginConfigByType(PluginConfig.PLUGIN_TYPE_WEB).version);
        assertEquals("2.0", manager.getPluginConfig("local.apk").version);
    }

    private static PluginConfig plugin(int type, String version) {
        PluginConfig config = new PluginConfig();
        config.name = type == PluginConfig.PLUGIN_TYPE_LOCAL ? "local.apk" : "web.apk";
        config.type = type;
        config.version = version;
        return config;
    }

    private static void drainWorker() {
        // Queues a job that does nothing and blocks on it, with 5000 as the limit, so the store's
        // worker jobs queued before it have run when this returns.
        ThreadWrapper.executeInWorkerThreadBlocked(() -> null, new ArrayList<>(), 5000);
    }
}
