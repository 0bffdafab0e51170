package com.ralrara.browser.toolbar.plugin;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.ralrara.browser.core.MainActivity;

/**
 * Set in the constructor and cleared in onActivityDestroy; EditExtensionDialog.show dereferences
 * it, so callers must run while the plugin is alive.
 */
public class PluginHandle extends Plugin {

	public static PluginHandle instance;

	public PluginHandle(MainActivity _mainActivity,
			Resources _pluginResources, String _pluginPackageName) {

		super(_mainActivity, _pluginResources, _pluginPackageName);
		instance = this;
		PluginAssets.copyPluginHTMLAssetsThread(_pluginResources, _pluginPackageName);

	}

	public void onConfigurationChanged(Configuration newConfig) {
		
	}

	public void onActivityPause() {
		
	}

	public void onActivityResume() {
	
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		instance = null;
	}

}
