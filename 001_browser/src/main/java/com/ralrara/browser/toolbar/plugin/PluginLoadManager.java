/*
 * Loads a plugin into the app in the background and reports success to listeners, sharing one load
 * among concurrent requests for the same plugin name. loadPlugin stores the activity, then either
 * starts a PluginLoadTask with a new listener set or adds to the existing set for that name. The
 * task calls PluginManager.addPlugin off the UI thread and, on success, records the plugin's
 * config string under its type. Its onPostExecute then runs on the UI thread, removes the set and
 * calls each listener. getLoadedPluginConfig reads those records, and destroy clears all shared
 * state.
 */
package com.ralrara.browser.toolbar.plugin;

import android.os.AsyncTask;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.utils.MLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class PluginLoadManager
{
	private static final String TAG = PluginLoadManager.class.getName() ;
	/**
	 * Maps a plugin name to the listeners awaiting its load. It is locked for check-and-insert in
	 * loadPlugin and for take-and-remove in onPostExecute.
	 */
	private static WeakHashMap<String, Set<PluginLoadListener>> pluginTaskPool = new WeakHashMap<String, Set<PluginLoadListener>>();
	// Written by the load tasks and read or cleared on the UI thread.
	private static Map<Integer, String> pluginLoaded = Collections.synchronizedMap(new WeakHashMap<Integer, String>());
	
	// Activity kept while plugins load; the load task passes it on when adding the plugin
	private static MainActivity context = null;
	
	public static void loadPlugin(MainActivity activity, ExtensionConfig extensionConfig, PluginLoadListener pluginLoadListener)
	{
		MLog.enable(TAG);
		if (Toolbar.isDestroyed())
		{
			MLog.i(TAG, "Returning as toolbar is destroyed");
			return;
		}
		
		// Set before the task is created, because PluginLoadTask copies this field when it is
		// constructed.
		context = activity;
		
		String plugin = extensionConfig.getPluginName();

		synchronized (pluginTaskPool)
		{
			if (!pluginTaskPool.containsKey(plugin))
			{
				MLog.i(TAG,"**** Starting plugin loading task for ", extensionConfig.getLabel(), " plugin: ", plugin);
						
				// Only the first request for a name starts a task. The set created below collects
				// this caller's listener and any that join before the task finishes.
				PluginLoadTask pluginLoadTask = new PluginLoadTask();
				pluginLoadTask.execute(extensionConfig);
				Set<PluginLoadListener> observers = new HashSet<PluginLoadListener>();
				observers.add(pluginLoadListener);
				pluginTaskPool.put(plugin, observers);
			}
			else
			{
				MLog.i(TAG,"**** Adding to plugin load listener for ", extensionConfig.getLabel(), " plugin: ", plugin);
				Set<PluginLoadListener> observers = null;
				observers = pluginTaskPool.get(plugin);
				synchronized (observers)
				{
					observers.add(pluginLoadListener);
				}
			}
		}
	}
	
	/**
	 * Returns the config string of the last plugin of this type that loaded, or null if none has
	 * loaded since the last destroy.
	 */
	public static String getLoadedPluginConfig(int pluginType)
	{
		return pluginLoaded.get(pluginType);
	}

	private static class PluginLoadTask extends AsyncTask<ExtensionConfig, Void, Boolean>
	{
		ExtensionConfig extensionConfig;
		// The activity when the task was made; a later loadPlugin or destroy changes context.
		private final MainActivity activity = context;

		protected Boolean doInBackground(ExtensionConfig... extensionConfigs)
		{
			extensionConfig = extensionConfigs[0];
			MLog.i(TAG,"*** Trying to load plugin load for ", extensionConfig.getLabel(), " plugin: ", extensionConfig.getPluginName());
					
			boolean success = PluginManager.addPlugin(activity, extensionConfig);
			if (!success)
			{
				MLog.e(TAG, extensionConfig.getPluginName(), " failed to load.");
			}
			else
			{
				// A later successful load of the same type replaces the stored string.
				pluginLoaded.put(extensionConfig.getPluginType(), extensionConfig.getPluginConfigString());
			}
			MLog.i(TAG,"*** plugin loaded for ", extensionConfig.getLabel(), " plugin: ", extensionConfig.getPluginName());

			return success;
		}

		/**
		 * Runs on the UI thread, so every listener is called there. A throwing listener is logged
		 * and the others still run.
		 */
		protected void onPostExecute(final Boolean success)
		{
			String plugin = extensionConfig.getPluginName();
			Set<PluginLoadListener> observers = null;

			synchronized (pluginTaskPool)
			{
				observers = pluginTaskPool.get(plugin);
				pluginTaskPool.remove(plugin);
			}

			if (observers != null)
			{
				synchronized (observers)
				{
					Iterator<PluginLoadListener> ite = observers.iterator();
					while (ite.hasNext())
					{
						try
						{
							ite.next().onPluginLoaded(success);
						} catch (Throwable e)
						{
							MLog.e(TAG, "Failed to handle plugin load:", e);
						}
					}
				}
			}
			
			// we have done with extensionConfig, free it up
			extensionConfig = null;
		}
	}
	
	/**
	 * Clears the stored activity, the loaded-config records and the pending listener sets. Running
	 * tasks keep the activity they captured and still finish.
	 */
	public static void destroy()
	{
		context = null;
		pluginLoaded.clear();
		synchronized (pluginTaskPool)
		{
			pluginTaskPool.clear();
		}
	}
	
}
