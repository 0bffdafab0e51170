package com.ralrara.browser.toolbar.settings;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
