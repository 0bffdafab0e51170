/*
 * Base for activity logic loaded from a plugin: ActivityWrapper, a real Activity, builds a
 * subclass reflectively through its public one-argument constructor and forwards lifecycle, key
 * and trackball callbacks to these methods.
 */
package com.ralrara.browser.core;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public abstract class AbstractActivity {

	/**
	 * Intent extra keys that ActivityWrapper reads for the class name and the plugin path.
	 */
	public static final String CLASS_NAME = "CLASS_NAME";

	public static final String PLUGIN_PATH = "PLUGIN_PATH";

	public ActivityWrapper activity;

	public AbstractActivity(ActivityWrapper a) {
		this.activity = a;
	}

	public abstract void onCreate(Bundle savedInstanceState);

	public abstract void onStart();

	public abstract void onRestart();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onStop();

	public abstract void onDestroy();

	public abstract void onConfigurationChanged(Configuration c);

	public abstract boolean onKeyDown(int keyCode, KeyEvent event);

	public abstract boolean onTrackballEvent(MotionEvent event);
}
