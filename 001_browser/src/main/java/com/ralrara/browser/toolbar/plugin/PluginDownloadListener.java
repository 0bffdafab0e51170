/*
 * Single-method callback that passes a plugin download's outcome to the listener as a boolean.
 */
package com.ralrara.browser.toolbar.plugin;

public interface PluginDownloadListener {
	void onDownloadResult(boolean result);
}
