package com.ralrara.browser.toolbar.plugin;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.ralrara.browser.core.MainActivity;

/**
 * <p>
 * Plugin with hooks into the main activity lifecycle, for plugins that need to react
 * to pause, resume, destroy or configuration changes.
 * </p>
 */

public class PluginHandle extends Plugin {

    /**
     * Every lifecycle hook below has an empty body, so a subclass overrides only the events it
     * reacts to.
     */
    public PluginHandle(MainActivity activity, Resources resources, String pluginID) {
        super(activity, resources, pluginID);
    }

    /**
     * Called when the activity has been paused.
     */
    public void onActivityPause() {
    }

    /**
     * Called when the activity has been resumed.
     */
    public void onActivityResume() {
    }

    /**
     * Called when the activity is being destroyed.
     */
    public void onActivityDestroy() {
    }

    /**
     * Subscribers can implement this method to listen to configuration changes
     *
     * @param newConfig the new configuration
     */
    public void onConfigurationChanged(final Configuration newConfig) {

    }


}
