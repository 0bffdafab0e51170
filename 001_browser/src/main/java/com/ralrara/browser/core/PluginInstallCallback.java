package com.ralrara.browser.core;

/**
 * Implemented by components that need notifying once a plugin install completes.
 */
public interface PluginInstallCallback {

	/**
	 * Called when a plugin has been installed.
	 */
	public void onInstall();
}
