package com.ralrara.browser.utils;

import android.content.DialogInterface.OnClickListener;
import android.webkit.WebView;

import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.MenuExtension;

/**
 * The settings screens; this default shows none. The settings plug-in installs its own through
 * setProvider, and setProvider(null) restores this one.
 */
public class SettingsProvider {
    private static final String TAG = SettingsProvider.class.getName();
    private static SettingsProvider settingsProvider = new SettingsProvider();

    public SettingsProvider() {
        MLog.enable(TAG);
    }

    public void showSettingsDialog(MenuExtension ext) {
        MLog.e(TAG, "Not implemented");
    }

    public void showManageDialog() {
        MLog.e(TAG, "Not implemented");
    }

    public void showEditDialog(WebView wv, int pos) {
        MLog.e(TAG, "Not implemented");
    }

    public void showEditDialog(ExtensionConfig extConfig) {
        MLog.e(TAG, "Not implemented");
    }

    public void showFirstTimeAnalyticsDialog(OnClickListener onOkClickListener) {
        MLog.e(TAG, "Not implemented");
    }

    public static void setProvider(SettingsProvider provider) {
        settingsProvider = provider == null ? new SettingsProvider() : provider;
    }

    public static SettingsProvider getProvider() {
        return settingsProvider;
    }
}
