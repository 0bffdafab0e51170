/*
 * Installs, loads and supervises toolbar plug-ins, which are APK files kept in a private plug-in
 * folder. init picks and creates the icon and plug-in folders, and copyPlugins and copyIcons fill
 * them from the app's assets. addPlugin checks a file's SHA-512 checksum, builds its Resources and
 * DexClassLoader, and creates its PluginHandle object. It records the object and the loader in two
 * static maps keyed by the plug-in's full path. The activity lifecycle methods forward each event
 * to every registered plug-in, and filesCorrupted checks the installed files for missing or
 * zero-length entries.
 */
package com.ralrara.browser.toolbar.plugin;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.SHA512Checksum;
import com.ralrara.browser.utils.SoftwareVersion;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

public class PluginManager {
	private static final String TAG = PluginManager.class.getName();
	public static final String PLUGIN_PACKAGE_NAME = "com.ralrara.browser.toolbar";
	private static final String PLUGIN_CLASS_NAME = PLUGIN_PACKAGE_NAME + ".plugin.PluginHandle";
	private static final String PLUGIN_INFO_CLASS_NAME = PLUGIN_PACKAGE_NAME + ".plugin.PluginInfo";
	/**
	 * Live plug-in objects, keyed by full plug-in path. As a WeakHashMap, an entry can drop out
	 * once its key string is no longer strongly reachable elsewhere.
	 */
	private static WeakHashMap<String, Plugin> plugins= new WeakHashMap<String, Plugin>();
	/**
	 * Class loaders keyed by the same path. onActivityDestroy does not clear this map, so a later
	 * addPlugin can reuse a loader while its optimized dex is still valid.
	 */
	private static HashMap<String, DexClassLoader>pluginLoaders = new HashMap<String, DexClassLoader>(); 
	
	
	/**
	 * Sets up the icon folder before the plug-in folder. Dexes are preloaded only when the plug-in
	 * folder already existed, because a folder created just now is still empty.
	 */
	public static void init(ContextWrapper context)
	{
		MLog.enable(TAG);
		String iconDir = Preferences.getInstance().getIconDir();
		// An empty stored path is replaced by a folder under the app's files dir and saved, so
		// later calls and the other methods reuse the same location.
		if(iconDir.equals(""))
		{
			iconDir = context.getFilesDir().getAbsolutePath() + File.separatorChar + "toolbar_icons";
			Preferences.getInstance().setIconDir(iconDir);
		}
		File iconDirFile = new File(iconDir);
		if (!iconDirFile.exists())
		{
			try{
				  iconDirFile.mkdir();
				  MLog.i(TAG, "Icon dir is created at: ", iconDirFile);
			}
			catch(Exception e){
			   MLog.e(TAG, "Can not create icon dir: ", e);
			}        
		}
	
		String pluginDir = Preferences.getInstance().getPluginDir();
		if(pluginDir.equals(""))
		{
			pluginDir = context.getFilesDir().getAbsolutePath() + File.separatorChar + "toolbar_plugins";

			Preferences.getInstance().setPluginDir(pluginDir);
		}
		File pluginDirFile = new File(pluginDir);
		if (!pluginDirFile.exists())
		{
			try{
				  pluginDirFile.mkdir();
				  MLog.i(TAG,"Plugin dir is created at: " , pluginDirFile);
			}
			catch(Exception e){
				   MLog.e(TAG, "Can not create plugin dir: ", e);
			} 
		}
		else
		{
			preLoadPluginDexs(context);
		}
	}
	
	/**
	 * Starts dex optimization only if the plug-in folder lists at least one file; a null or empty
	 * listing returns without touching PluginDexOptimizer.
	 */
	private static void preLoadPluginDexs(ContextWrapper context) {
		File pluginsDir = new File(Preferences.getInstance().getPluginDir());
		
		// Get a list of plugins
		String[] plugins = pluginsDir.list();
		if(plugins == null || plugins.length == 0)
			return;
		PluginDexOptimizer.init(context);
	}

	/**
	 * The activity must be a MainActivity for the call at the end. Files are copied under their
	 * asset names, so they replace any earlier copies with the same name.
	 */
	public static void copyPlugins(Activity activity) {
		MLog.startProfiling("Copy plugins");
		try {
            String[] plugins = activity.getAssets().list("plugins");
            
            // Copy all the plugins to the plugin dir
            File pluginsDir = new File(Preferences.getInstance().getPluginDir());
            // A failed copy is logged and the loop goes on to the next plug-in, so one bad asset
            // does not stop the rest.
            for(String plugin: plugins)
            {
            	MLog.i(TAG, "Copying plugin ", plugin);
            	// Both streams are closed when the copy fails too.
            	try (InputStream in = activity.getAssets().open("plugins/" + plugin);
            			OutputStream out = new FileOutputStream(new File(pluginsDir, plugin))) {
					copyFile(in, out);
					out.flush();
				} 
            	catch (Exception e) {
					MLog.e(TAG,"Error in copying plugin ", plugin, e.getMessage());
				}      
            }
            // Runs once, after all the copies, so the optimizer sees the complete folder.
            preLoadPluginDexs((MainActivity)activity);
		}
		catch (IOException e)
		{
            MLog.e(TAG, "Can not find plugin dir in assets ", e.getMessage());
		} 
		MLog.endProfiling("Copy plugins");
	}
	
	/**
	 * Finds the asset icon folder whose density is closest to the screen's density and copies only
	 * that folder's files into the icon dir.
	 */
	public static void copyIcons(Activity activity) {
		MLog.startProfiling("Copy icons");
		try {
            String[] dpiFolders = activity.getAssets().list("icons");
            
            // Now get the matching density folder
            int[] dpis = new int[dpiFolders.length];
            int index = 0;
            // Named buckets become their dpi values, and any other folder name must be a plain
            // number. The array slot and index are taken before parseInt runs, so a name that
            // fails to parse leaves a 0 in its slot, and dpis stays aligned with dpiFolders.
            for (String dpiFolder : dpiFolders) {
	            try{
	            	if(dpiFolder.equalsIgnoreCase("ldpi"))
	            		dpis[index++] = 120;
	            	else if(dpiFolder.equalsIgnoreCase("mdpi"))
						dpis[index++] = 160;
	            	else if(dpiFolder.equalsIgnoreCase("tvdpi"))
						dpis[index++] = 213;
	            	else if(dpiFolder.equalsIgnoreCase("hdpi"))
						dpis[index++] = 240;
	            	else if(dpiFolder.equalsIgnoreCase("xhdpi"))
						dpis[index++] = 320;
	            	else if(dpiFolder.equalsIgnoreCase("xxhdpi"))
						dpis[index++] = 480;
	            	else {
	            		dpis[index ++] = Integer.parseInt(dpiFolder);
	            	}
	            }
	            catch (Exception e) {
					MLog.e(TAG, "Incorrect density folder name ", e);
				}
            }
            int currentDensity = activity.getResources().getDisplayMetrics().densityDpi;
            MLog.i(TAG, "Device density = ", currentDensity);
            // Nearest match wins, and an exact match ends the search. For example, on a 280 dpi
            // screen with mdpi, hdpi and xhdpi, the differences are 120, 40 and 40. The strict
            // less-than keeps the first tie, so hdpi is chosen.
            int prevDiff = Integer.MAX_VALUE;
            index = 0;

            for(int i= 0; i< dpis.length; i++)
            {
            	int newDiff = Math.abs(dpis[i] - currentDensity);
            	if(newDiff == 0)
            	{
            		index = i;
            		MLog.i(TAG, "Found exact match: ", dpiFolders[index]);
            		break;
            	}
            	else if(newDiff < prevDiff)
            	{
            		prevDiff = newDiff;
            		index = i;
            	}
            }
            
            // Got the matching icon folder, copy it to the icon dir
            String iconFolder = dpiFolders[index];
            MLog.i(TAG, "Copying icons from assets/", iconFolder);
            String[] icons = activity.getAssets().list("icons/" + iconFolder);
            File iconsDir = new File(Preferences.getInstance().getIconDir());
            for(String icon: icons)
            {

            	MLog.i(TAG, "Copying icon ", icon);
            	// Both streams are closed when the copy fails too.
            	try (InputStream in = activity.getAssets().open("icons/" + iconFolder + "/"+  icon);
            			OutputStream out = new FileOutputStream(new File(iconsDir, icon))) {
            		try {
            			copyFile(in, out);
            			out.flush();
					} 
            		catch (Exception e) {
            			MLog.e(TAG,"Error in copying icon ", icon, e.getMessage());
					}    
				} 
            	catch (Exception e) {
					MLog.e(TAG,"Error in copying icon ", icon, e.getMessage());
				}   
            }
        }
		catch (Exception e)
		{
            MLog.e(TAG, "Can not find icon dir in assets ", e.getMessage());
		}   
		MLog.endProfiling("Copy icons");		
	}
	
	/**
	 * Streams the data through a 1 KB buffer until read returns -1. It neither flushes nor closes
	 * either stream; the callers do that.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }
	
	/**
	 * Every lifecycle forwarder catches Throwable for each plug-in, so one failing plug-in does
	 * not stop the others from getting the event.
	 */
	public synchronized static void onActivityPause() {
		Iterator<Plugin> itr = plugins.values().iterator();
		while (itr.hasNext())
		{
			Plugin plugin = itr.next();
			try
			{
				plugin.onActivityPause();
			}
			catch (Throwable t)
			{
				MLog.e(TAG, "Plugin pause failed:", t);
			}
		}
	}
	
	public synchronized static void onActivityResume() {
		Iterator<Plugin> itr = plugins.values().iterator();
		while (itr.hasNext())
		{
			Plugin plugin = itr.next();
			try
			{
				plugin.onActivityResume();				
			}
			catch (Throwable t)
			{
				MLog.e(TAG, "Plugin resume failed:", t);
			}
		}
	}
	
	public synchronized static void onActivityDestroy() {
		Iterator<Plugin> itr = plugins.values().iterator();
		while (itr.hasNext())
		{
			Plugin plugin = itr.next();
			try
			{
				plugin.onActivityDestroy();				
			}
			catch (Throwable t)
			{
				MLog.e(TAG, "Plugin destroy failed:", t);
			}
		}
		
		// Only the object map is emptied. The loaders stay cached in pluginLoaders.
		plugins.clear();
	}
	
	public synchronized static void onConfigurationChanged(Configuration config) {
		Iterator<Plugin> itr = plugins.values().iterator();
		while (itr.hasNext())
		{
			Plugin plugin = itr.next();
			try
			{
				plugin.onConfigurationChanged(config);							
			}
			catch (Throwable t)
			{
				MLog.e(TAG, "Error in handling orientation change for plugin:", t);
			}
		}		
	}

	/**
	 * Returns true only when the plug-in object is created and registered. Any Throwable along the
	 * way is logged and returns false, and nothing is stored in either map.
	 */
	public synchronized static boolean addPlugin(MainActivity context, ExtensionConfig extensionConfig) {
		String plugin = extensionConfig.getPluginPath();
		try
		{
			MLog.i(TAG, "Adding plugin: ", plugin);		
			boolean checkPassed = pluginIntegrityCheck(extensionConfig);
			if (!checkPassed)
				return false;
			
			// Create resources for the plugin
			ApplicationInfo aInfo = new ApplicationInfo(context.getApplicationInfo());
			aInfo.packageName = PLUGIN_PACKAGE_NAME;
			aInfo.publicSourceDir = plugin;
			aInfo.sourceDir = plugin;
			Resources res = context.getResources();
			try
			{
				res = context.getPackageManager().getResourcesForApplication(aInfo);
	    	} 
			catch (PackageManager.NameNotFoundException e) 
	    	{
	        	MLog.e(TAG, "Couldn't find plugin resources for " + plugin, e);
	    	}
			MLog.i(TAG, "Resources created for plugin: ", plugin);		

			// Create the dex file for the plugin
			String optimizedDexOutputPath = context.getCacheDir().getAbsolutePath() + File.separatorChar + extensionConfig.getPluginName().replace(".apk", ".dex");
			DexClassLoader classLoader = pluginLoaders.get(plugin);
			// A cached loader is trusted only while the optimizer still reports its dex as
			// optimized. Otherwise the loader is dropped and the dex is rebuilt.
			if (!PluginDexOptimizer.isOptimized(optimizedDexOutputPath)) {
				// remove classLoader from cache when we have to re-optimize
				pluginLoaders.remove(plugin);
				classLoader = null;
			}
			if (classLoader == null) 
			{
				// Any leftover dex is deleted before optimizing, so optimize starts from a missing
				// output file rather than a stale one.
				File dexFile= new File(optimizedDexOutputPath);
				if (dexFile.exists())
				{
			    	 MLog.i(TAG, "classloader null: Deleting dex file: ", optimizedDexOutputPath);
				     boolean isDeleted = dexFile.delete();
				     MLog.i(TAG, "Dex file ", optimizedDexOutputPath, " deleted = ", isDeleted);
				}
				boolean isSuccess = PluginDexOptimizer.optimize(plugin, optimizedDexOutputPath);
				if (!isSuccess) {
					MLog.e(TAG, "Can not optimize plugin " + plugin);
					return false;
				} else {
					MLog.i(TAG, "Optimized the dex for plugin: ", plugin);		
				}
				// Uses the cache dir as the optimized-output dir and the host class loader as
				// parent, so plug-in classes resolve shared types such as Plugin and MainActivity
				// from the host.
				classLoader = new DexClassLoader(plugin, context.getCacheDir().getAbsolutePath(), null, context.getClassLoader());
			}
			MLog.i(TAG, "Created classloader for plugin: ", plugin);		
			
			// Load the class and instantiate the object
			Class<?> clasz = classLoader.loadClass(PLUGIN_CLASS_NAME);
			MLog.i(TAG, "Class loaded for plugin: ", plugin);		
			// The plug-in entry class must have a public constructor taking (MainActivity,
			// Resources, String); the String passed is the plug-in's path.
			Constructor<?> constructor = clasz.getConstructor(new Class[] {MainActivity.class, Resources.class, String.class});
			Object pluginObject = constructor.newInstance(new Object[] {context, res, plugin});
			MLog.i(TAG, "Object created for plugin: ", plugin);		
	
			// Add it to the list
			plugins.put(plugin, Plugin.class.cast(pluginObject));
			pluginLoaders.put(plugin, classLoader);
	
			return true;
		}
		catch (Throwable e)
		{
			MLog.e(TAG, "Error in creating plugin: " + plugin, e);
			return false;
		}
	}
	
	/**
	 * Needs a loader already registered by addPlugin, and returns false if there is none. Only the
	 * major part of the plug-in's SDK_VERSION is compared with the host's: for example, "2.5"
	 * against "2.1" passes, but "3.0" does not. Reflection errors are thrown to the caller.
	 */
	public static boolean isValidPlugin(MainActivity context, String plugin, SoftwareVersion reqVerNum) throws Exception 
	{
		boolean compatible = false;
		ClassLoader classLoader = pluginLoaders.get(plugin);
		if (classLoader == null) 
		{
			MLog.e(TAG, plugin, " is not loaded yet");
			return compatible;
		}
		
		
		Class<?> clasz = classLoader.loadClass(PLUGIN_INFO_CLASS_NAME);
		Field sdkVer = clasz.getDeclaredField("SDK_VERSION");
		String sdkVerStr = (String) sdkVer.get(null);
		SoftwareVersion pluginSdkVer = new SoftwareVersion(sdkVerStr);
		
		if (pluginSdkVer.getMajor() != ConfigConsts.SDK_VERSION.getMajor())
		{
			MLog.e(TAG, "SDK version incompatible. Required sdk version is ", ConfigConsts.SDK_VERSION
				, " while present is ", pluginSdkVer, " for: ", plugin);
		}
		else
			compatible = true;
		
		return compatible;
	}
	
	/**
	 * Builds the plug-in path from the plug-in dir and the config name. Every failure, including a
	 * version string that cannot be parsed, is logged and turned into false.
	 */
	public static boolean isValidPlugin(MainActivity context, PluginConfig pconfig)
	{
		boolean result = false;
		
		String plugin = Preferences.getInstance().getPluginDir() + File.separatorChar  + pconfig.name;
		try {
			SoftwareVersion reqVerNum =  new SoftwareVersion(pconfig.version);
			boolean isPluginCompatible =
				isValidPlugin(context, plugin, reqVerNum);
			if(!isPluginCompatible)
				MLog.e(TAG, pconfig.name + " plugin is not compatible");
			else
				result = true;
		}
		catch(Throwable th)
		{
        	MLog.e(TAG, "Couldn't retrive PluginInfo for plugin" + pconfig.name, th);
		}
		return result;
	}

	/**
	 * Is the plugin safe to load?  Verifies SHA-512 checksum.
	 * @param extension
	 * @return true if OK to load; false means don't load it!
	 */
	public static boolean pluginIntegrityCheck(ExtensionConfig extension) {
		boolean result = false;
		String pluginPath = extension.getPluginPath();
		String expectedChecksum = extension.getPluginChecksum();

		if (expectedChecksum == null) {
			MLog.e(TAG, "Failed plugin integrity check: Plugin ", extension.getName(), " configuration does not include a signature.");
		} else {
			MLog.i(TAG, "Plugin signature will need to match ", expectedChecksum);
			try {
				String localChecksum = SHA512Checksum.getSHA512Checksum(pluginPath);
				MLog.i(TAG, "Local plugin signature:'",localChecksum,"'");
				if (localChecksum == null) {
					MLog.e(TAG, "Failed plugin integrity check: Local plugin file ", pluginPath, " signature could not be determined.");
				} else if (!localChecksum.equals(expectedChecksum)) {
					MLog.e(TAG, "Failed plugin integrity check: Plugin ", extension.getName(), " signature did not match.");
				} else {
					// everything is good...plugin is okay to load
					result = true;
					MLog.i(TAG, "Plugin file ", pluginPath, " passed integrity check.");
				}
			} catch (Exception e) {
				MLog.e(TAG, "Failed plugin integrity check: Plugin ", extension.getName(), " threw an exception while processing its MD5:", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Lookups use the full plug-in path, the same key addPlugin stores.
	 */
	public static Plugin getPlugin(String plugin) {
		return plugins.get(plugin);
	}
	
	public static DexClassLoader getPluginLoader(String path)
	{
		return pluginLoaders.get(path);
	}
	
	public static boolean isPluginLoaded(String plugin) {
		if (plugins.containsKey(plugin))
			return true;
		return false;
	}
	/**
	 * Delete all the downloaded plugins.
	 * @return The number of plugins deleted.
	 */
	public static int deleteAllPlugins() {
		int numFilesDeleted = 0;
		File dir = new File(Preferences.getInstance().getPluginDir());
		
		String[] fileList = dir.list();

		if (fileList != null && fileList.length != 0)
		{
			for (String filename : fileList) {
				File file = new File(dir, filename);

				if (file.delete()) {
					// increase the count
					numFilesDeleted++;
				}
			}
		}
		return numFilesDeleted;
	}
	
	/**
	 * Check if the plugin has downloaded in plugin directory by PluginName
	 * @return plugin status
	 */
	public static boolean hasPluginDownloaded(String pluginName) {
			
		File dir = new File(Preferences.getInstance().getPluginDir());
			
		String[] fileList = dir.list();
			
		if (!(fileList != null && fileList.length != 0)) {
			return false;
		}
			
		for (String filename : fileList) {
			if (filename.equalsIgnoreCase(pluginName)) {
				return true;
			}
		}
		return false;
	} 
	
	/**
	 * Simple check for files corruption, looks for zero length files and missing files.
	 * @return <code>true</code> if corrupted files were found, <code>false</code> there are no corrupted files
	 */
	public static boolean filesCorrupted() {
		MLog.enable(TAG);
		MLog.i(TAG, "checking file corruption");
		MLog.startProfiling("File Corruption Check");
		boolean isCorrupt = checkFilesCorrupted();
		if (isCorrupt) {
			MLog.e(TAG, "file corruption detected!");
		} else {
			MLog.i(TAG, "no file corruption detected");
		}
		MLog.endProfiling("File Corruption Check");
		return isCorrupt;
	}
	
	/**
	 * Simple check for plugin assets, icons and plugin files existence and zero length, based on the
	 * unexpired extension configs and the global plugins.
	 * @return <code>true</code> if corrupted files were found, <code>false</code> there are no corrupted files
	 */
	private static boolean checkFilesCorrupted() {
		boolean isCorrupt = false;
		HashMap<String, Integer> pluginChecked = new HashMap<String, Integer>();
		String pluginsDir = Preferences.getInstance().getPluginDir();
		boolean pluginDirExists = pluginsDirExists(pluginsDir);
		boolean iconDirExists = iconsDirExists();
		
		// These two checks test only that the stored paths are non-empty, not that the folders
		// exist on disk.
		if (!pluginDirExists && !iconDirExists) {
			MLog.i(TAG, "no plugin or icon dirs exist for file corruption check");
			return isCorrupt;
		} else if (pluginAssetsFilesCorrupted(pluginsDir)) {
			MLog.e(TAG, "Found plugin asset file corrupted");
			isCorrupt = true;
			return isCorrupt;
		}
				
		ArrayList<ExtensionConfig> configs = null;
		ExtensionConfigManager manager = ExtensionConfigManager.getInstance();
		configs = manager.getAllUnExpiredCMSDrivenExtensionConfigs();
		if (configs.size() == 0) {
			MLog.i(TAG, "No extensions found for file corruption check");
			return isCorrupt;
		}
		MLog.i(TAG, "found ", configs.size(), " extensions to check for file corruption");
		for (ExtensionConfig ext : configs) {
			// check ext icon file
			if (isIconCorrupted(ext)) {
				isCorrupt = true;
				break;
			}
			// check ext's plugin file
			if (!pluginChecked.containsKey(ext.getPluginName())) {
				String pluginFilename = pluginsDir + File.separator + ext.getPluginName();
				if (isPluginCorrupted(pluginFilename)) {
					isCorrupt = true;
					break;
				}
				pluginChecked.put(ext.getPluginName(), 1);
			}

		}
		
		if (isCorrupt) {
			return isCorrupt;
		}
				
		isCorrupt = anyGlobalPluginsCorrupted(pluginsDir);
		
		return isCorrupt;
	}

	/**
	 * Missing and empty icons both count as corrupted; otherwise the icon's contents are not
	 * inspected.
	 */
	private static boolean isIconCorrupted(ExtensionConfig extConfig) {
		boolean isCorrupt = false;
		String iconFilename = extConfig.getLocalDrawableFile(false);
		File iconFile = new File(iconFilename);
		if (!iconFile.exists() || iconFile.length() == 0) {
			MLog.e(TAG,"Icon '",iconFilename,"' corrupted (zero length file or does not exist)");
			isCorrupt = true;
			return isCorrupt;
		}
		return isCorrupt;
	}

	/**
	 * Missing and empty plug-in files both count as corrupted; the checksum is not computed here.
	 */
	private static boolean isPluginCorrupted(String pluginFilename) {
		boolean isCorrupt = false;
		File pluginFile = new File(pluginFilename);

		if (!pluginFile.exists() || pluginFile.length() == 0) {
			MLog.e(TAG,"Plugin '",pluginFilename,"' corrupted (zero length file or does not exist)");
			isCorrupt = true;
			return isCorrupt;
		}
		return isCorrupt;
	}

	/**
	 * Check the global plugin files (plugin types 2, 3, 4 and 1) for corruption.
	 */
	private static boolean anyGlobalPluginsCorrupted(String pluginsDir) {
		
		MLog.i(TAG, "checking global plugins corruption using integrity check");

		return globalPluginCorrupt(PluginConfig.PLUGIN_TYPE_ANALYTICS, pluginsDir)
			|| globalPluginCorrupt(PluginConfig.PLUGIN_TYPE_SETTINGS, pluginsDir)
			|| globalPluginCorrupt(PluginConfig.PLUGIN_TYPE_ADS, pluginsDir)
			|| globalPluginCorrupt(PluginConfig.PLUGIN_TYPE_WEB, pluginsDir);

	}

	private static boolean globalPluginCorrupt(int pluginType, String pluginsDir) {
		PluginConfig globalPlugin = PluginConfigManager.getInstance().getPluginConfigByType(pluginType);
		if (globalPlugin != null) {
			return globalPluginFileCorrupt(globalPlugin, pluginsDir);
		}
		return false;
	}

	/**
	 * The result depends only on the file named by the config inside pluginsDir.
	 */
	private static boolean globalPluginFileCorrupt(PluginConfig globalPlugin, String pluginsDir) {
		ExtensionConfig dummy = new ExtensionConfig();
		dummy.setPluginConfig(globalPlugin);
		String pluginFilename = pluginsDir + File.separator + globalPlugin.name;
		return isPluginCorrupted(pluginFilename);

	}

	private static boolean pluginsDirExists(String pluginsDir) {
		return pluginsDir != null && !pluginsDir.equals("");
	}

	private static boolean iconsDirExists() {
		String iconsDir = Preferences.getInstance().getIconDir();
		return iconsDir != null && !iconsDir.equals("");
	}
	
	/**
	 * Children are deleted first because File.delete cannot remove a non-empty directory.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }
	    }
	    fileOrDirectory.delete();
	}
	
	/**
	 * Recursively remove the plugins and icons dirs.
	 */
	public static void removePluginsAndIconsOnFileSystem() {
		String pluginsDirPath = Preferences.getInstance().getPluginDir();
		File pluginsDirFile = new File(pluginsDirPath);
		MLog.i(TAG, "removing plugins dir: ", pluginsDirFile);
		deleteRecursive(pluginsDirFile);
		String iconsDirPath = Preferences.getInstance().getIconDir();
		File iconsDirFile = new File(iconsDirPath);
		MLog.i(TAG, "removing icons dir: ", iconsDirFile);
		deleteRecursive(iconsDirFile);
	}

	/**
	 * Check the 'html' dir of every '_assets' dir in the plugins dir for zero length files.
	 */
	private static boolean pluginAssetsFilesCorrupted(String pluginsDirPath) {
		boolean result = false;
		
		if (TextUtils.isEmpty(pluginsDirPath)) {
			return result;
		}
		File pdir = new File(pluginsDirPath);
		if (!pdir.exists()) {
			return result;
		}
		
		MLog.i(TAG, "checking plugin assets for corruption");
		
		File[] children = pdir.listFiles();
		for (File childFile : children) {
			if (childFile.isDirectory()) {
				// its a 'xx_assets' dir, check 'html' dir
				if (childFile.getAbsolutePath().endsWith("_assets")) {
					String htmlDirPath = childFile.getAbsolutePath() + File.separator + "html";
					MLog.i(TAG, "checking plugin assets dir for corruption: ", htmlDirPath);
					File htmlFiles = new File(htmlDirPath);
					// A plug-in without html assets leaves no 'html' dir: nothing to check there.
					result = htmlFiles.exists() && checkZeroLengthFilesRecursive(htmlFiles);
					if (result) {
						return result;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Depth-first search that stops at the first zero-length regular file. An empty directory has
	 * no children and is not flagged itself.
	 */
	private static boolean checkZeroLengthFilesRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	        	boolean isZeroLength = checkZeroLengthFilesRecursive(child);
	        	if (isZeroLength) {
		            return true;
	        	}
	        }
	    } else {
	    	boolean isZeroLength = fileOrDirectory.length() == 0;
	    	if (isZeroLength) {
	    		MLog.e(TAG, "Corrupted assets file: ", fileOrDirectory.getAbsolutePath());
	            return true;
	    	}
	    }
	    return false;
	}

}
