/*
 * Callback told whether a plugin load through PluginLoadManager succeeded.
 */
package com.ralrara.browser.toolbar.plugin;

public interface PluginLoadListener
{
	public void onPluginLoaded(boolean success);
}
