/*
 * Holds the plugin SDK and plugin version strings as constants.
 */
package com.ralrara.browser.toolbar.plugin;

/**
 * Plugin SDK version information.
 */

public class PluginInfo {

    public static final String SDK_VERSION = "5.11";

    public static final String PLUGIN_VERSION = "1.0";
}
