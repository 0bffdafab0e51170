package com.ralrara.browser.toolbar.plugin;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.ralrara.browser.core.MainActivity;

/**
 * <p>
 * Plugin with hooks into the main activity lifecycle, for plugins that need to react
 * to pause, resume, destroy or configuration changes.
 * </p>
 * Set in the constructor and cleared in onActivityDestroy; EditExtensionDialog.show dereferences
 * it, so callers must run while the plugin is alive.
 */
public class PluginHandle extends Plugin {

	public static PluginHandle instance;

    /**
     * Every lifecycle hook below has an empty body, so a subclass overrides only the events it
     * reacts to.
     */
	public PluginHandle(MainActivity _mainActivity,
			Resources _pluginResources, String _pluginPackageName) {

		super(_mainActivity, _pluginResources, _pluginPackageName);
		// All plug-ins share this class here, so only the settings plug-in (its layouts in its resources) sets it.
		if (_pluginResources.getIdentifier("menu_settings_prefs", "layout", "com.ralrara.browser.toolbar.settings") != 0) {
			instance = this;
		}
		PluginAssets.copyPluginHTMLAssetsThread(_pluginResources, _pluginPackageName);

	}

    /**
     * Subscribers can implement this method to listen to configuration changes
     *
     * @param newConfig the new configuration
     */
	public void onConfigurationChanged(Configuration newConfig) {
		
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
	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		instance = null;
	}

}
