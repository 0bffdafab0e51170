/*
 * Shared constants and a few mutable static settings: user-agent strings with their labels and
 * indices, feature switches, toolbar asset names and bubble size values. The only method
 * overwrites the first user-agent slot, which changes the array that every reader shares.
 */
package com.ralrara.browser.core;

import com.ralrara.browser.toolbar.Configurations;
import com.ralrara.browser.utils.SoftwareVersion;

public class ConfigConsts extends Configurations {
	
	// Indices into UASTRINGS / UAGENTS
	public static final int DEFAULT_UA_INDEX	= 2;
	public static final int DESKTOP_UA_INDEX	= 1;
	// Replaced at runtime by addDefaultUA
	public static final int ANDROID_UA_INDEX	= 0;
	
	/**
	 * Index i pairs with UAGENTS[i]; entry 2 is entry 1 with one product token appended. The array
	 * is not final, and its elements can be replaced at run time.
	 */
	public static String[] UASTRINGS={
			"Mozilla/5.0 (Linux; U; Android 2.0.1; en-us; Droid Build/ESD56)"+
			" AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17",
			"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_7; en-us) AppleWebKit/530.17 "+
							"(KHTML, like Gecko) Version/4.0 Safari/530.17", 
		   "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_7; en-us) AppleWebKit/530.17 (KHTML, like Gecko)" +
		   	" Version/4.0 Safari/530.17 Ralrara/2.0"
		};
	public static final String[] UAGENTS = { "Android", "Desktop", "Default" };	

	/**
	 * OPERATOR, VISIBLE_EXTS and EXTENSION_FILE_NAME are non-final, so any class can reassign
	 * them.
	 */
	public static String OPERATOR = "";
	public static final String ON = "ON";
	public static final String OFF = "OFF";
	public static int VISIBLE_EXTS = 5;

	public static final String COMMA_DELIM = ",";
	public static final String ICON_DIR = "toolbar_icons";
	public static final String PLUGIN_DIR = "toolbar_plugins";
	public static final String PLUGIN_ASSETSDIR_FOLDER = "html";
	public static final String PLUGIN_ASSETSDIR_SUFFIX = "_assets";
	
	public static String EXTENSION_FILE_NAME = "extensions.xml";

	// Feature, logging & analytics switches
	public static final boolean ADS_ENABLED = false;
	/**
	 * As static final compile-time constants, these booleans are inlined into the classes that
	 * read them, so changing one needs those classes rebuilt.
	 */
	public static final boolean FLURRY_ON = true;
	public static final boolean ANALYTICS_ENABLED = true;
	public static final boolean LOGGING_ENABLED = false;
	public static final boolean TOOLBAR_XML_FETCH_ENABLED = true;
	public static final boolean SHOW_DEBUG = false;
	
	public static final int MAX_BUBBLE_WIDTH_DIPS = 720;
	public static final float BUBBLE_SHORT_PORTRAIT_WIDTH = 1f;
	public static final float BUBBLE_SHORT_PORTRAIT_HEIGHT = 0.5f;
	public static final float BUBBLE_SHORT_LANDSCAPE_WIDTH = 1f;
	public static final float BUBBLE_SHORT_LANDSCAPE_HEIGHT = 0.55f;
	
	public static final float BUBBLE_TALL_PORTRAIT_WIDTH = 1f;
	public static final float BUBBLE_TALL_PORTRAIT_HEIGHT = 1f;
	public static final float BUBBLE_TALL_LANDSCAPE_WIDTH = 1f;
	public static final float BUBBLE_TALL_LANDSCAPE_HEIGHT = 1f;
	
	public static final int FAVICON_SCALING_DIPS = 16;
	public static final int MAX_LABEL_LENGTH = 13;
	public static final String SALT="SALT_PLACEHOLDER";
	
	public static SoftwareVersion SDK_VERSION = new SoftwareVersion("5.14.3");	
	
	/*
	 * Replaces the Android default UA (index zero) with the given UA.
	 */
	public static void addDefaultUA(String ua) {
		// Every later reader of index 0, which UAGENTS labels "Android", sees the new string;
		// entries 1 and 2 are untouched.
		UASTRINGS[ANDROID_UA_INDEX] = ua;
	}
}
