/*
 * An Activity that hosts plugin code: onCreate reads a class name and plugin path from its intent,
 * loads that class through the plugin's class loader and builds it with a constructor taking this
 * wrapper. Each later callback is passed to that instance when one exists; without it the wrapper
 * behaves as a plain Activity.
 */
package com.ralrara.browser.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralrara.browser.toolbar.plugin.PluginManager;
import com.ralrara.browser.utils.MLog;

import java.lang.reflect.Constructor;

public class ActivityWrapper extends Activity {

	private static final String TAG = ActivityWrapper.class.getName();

	/**
	 * Stays null when loading fails, and every override checks for that.
	 */
	private AbstractActivity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MLog.enable(TAG);

		Intent intent = getIntent();
		String className = intent.getStringExtra(AbstractActivity.CLASS_NAME);
		String pluginPath = intent
				.getStringExtra(AbstractActivity.PLUGIN_PATH);

		MLog.i(TAG, "Creating activity: ", className, pluginPath);

		ClassLoader classLoader = PluginManager.getPluginLoader(pluginPath);

		// Any exception here, such as a missing class, no public ActivityWrapper constructor or a
		// class that is not an AbstractActivity, is logged and swallowed, leaving activity null.
		try {
			final Class<AbstractActivity> abstractClass = AbstractActivity.class;
			final Class<?> clazz = classLoader.loadClass(className);
			final Constructor<?> c = clazz
					.getConstructor(ActivityWrapper.class);
			final Object instance = c.newInstance(this);
			this.activity = abstractClass.cast(instance);
			this.activity.onCreate(savedInstanceState);
		} catch (Exception e) {
			MLog.e(TAG, "Can not find activity impl: " + className, e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (activity != null) {
			activity.onStart();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (activity != null) {
			activity.onRestart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (activity != null) {
			activity.onResume();
		}
	}

	/**
	 * Teardown callbacks run the delegate before super, the mirror of onStart, onRestart and
	 * onResume, which call super first.
	 */
	@Override
	protected void onPause() {
		if (activity != null) {
			activity.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (activity != null) {
			activity.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (activity != null) {
			activity.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration c) {
		super.onConfigurationChanged(c);
		if (activity != null) {
			activity.onConfigurationChanged(c);
		}
	}

	/**
	 * When a delegate exists its answer is final and super.onKeyDown is not called, so the
	 * Activity's default key handling is skipped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (activity != null) {
			return activity.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (activity != null) {
			return activity.onTrackballEvent(event);
		}
		return super.onTrackballEvent(event);
	}

}
