package com.ralrara.browser.toolbar.plugin;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.ralrara.browser.core.MainActivity;

/**
 * Base class that every plugin extends.
 */
public abstract class Plugin {

	public MainActivity mainActivity;
	public Resources resources;
	public String path;

	/**
	 * <p/>MainActivity is passed as a reference to support callbacks<br/>
	 * Please ensure the MainActivity is not memory leaked!<br/>
	 * Resources is also passed for the plugin to get
	 *  the plugin assets (layout, images, ...)
	 */
	public Plugin(MainActivity mainActivity, Resources resources, String path) {
		this.mainActivity = mainActivity;
		this.resources = resources;
		this.path = path;
	}

	/**
	 * Drops the activity and resources references so a destroyed activity is not kept alive.
	 * Afterwards, getLayout throws a NullPointerException, so no plugin call may follow this one.
	 */
	public void onActivityDestroy() {
		mainActivity = null;
		resources = null;
	}

	public abstract void onActivityPause();
	public abstract void onActivityResume();
	public abstract void onConfigurationChanged(Configuration newConfig);

	/**
	 * Resolves a layout id against the plugin's own resources, not those of the host activity.
	 */
	public XmlResourceParser getLayout(int id) {
		return resources.getLayout(id);
	}
}
