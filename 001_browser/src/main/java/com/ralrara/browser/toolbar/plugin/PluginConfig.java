/*
 * Holds one plugin's configuration and converts it to and from the ContentValues that make up a
 * row of the plugin table. The ContentValues constructor and getContentValues map the same seven
 * columns, so a stored config reads back with those fields equal. downloadStatus is not stored.
 */
package com.ralrara.browser.toolbar.plugin;

import android.content.ContentValues;

import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.plugin.PluginConfigManager.PluginColumns;
import com.ralrara.browser.utils.MLog;

/**
 * Represents the configuration information
 * associated with a Plugin.
 */
public class PluginConfig {

    private static final String TAG = PluginConfig.class.getName();

    /**
     * These values are stored in the type column. PluginConfigManager keeps one row per type for
     * every value except PLUGIN_TYPE_LOCAL, which is keyed by name instead.
     */
    public static final int PLUGIN_TYPE_LOCAL = 0;
    public static final int PLUGIN_TYPE_WEB = 1;
    public static final int PLUGIN_TYPE_ANALYTICS = 2;
    public static final int PLUGIN_TYPE_SETTINGS = 3;
    public static final int PLUGIN_TYPE_ADS = 4;

    public String name = null;
    public int type;
	public String className = null;

	public String version = null;
	public String location = null;
	public String checksum = null;

	public String targetSdkVersion = null;
	public ExtensionConfig.DownloadStatus downloadStatus;

    public PluginConfig(){
        MLog.enable(TAG);
    }

    public PluginConfig(ContentValues values){
        this();
        this.className = values.getAsString(PluginColumns.CLASS_NAME);
        this.name = values.getAsString(PluginColumns.NAME);
        Integer pluginType = values.getAsInteger(PluginColumns.TYPE);
        // A missing or null type column falls back to PLUGIN_TYPE_LOCAL, so a row without a type
        // is treated as local.
        this.type = (pluginType != null) ? pluginType.intValue() : PLUGIN_TYPE_LOCAL;
        this.version = values.getAsString(PluginColumns.VERSION);
        this.location = values.getAsString(PluginColumns.LOCATION);
        this.checksum = values.getAsString(PluginColumns.CHECKSUM);
        this.targetSdkVersion = values.getAsString(PluginColumns.TARGET_SDK_VERSION);
    }

    /**
     * The _ID column is not put, so the database assigns a new row id each time these values are
     * stored.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put(PluginColumns.CLASS_NAME, this.className);
        values.put(PluginColumns.NAME, this.name);
        values.put(PluginColumns.TYPE, this.type);
        values.put(PluginColumns.VERSION, this.version);
        values.put(PluginColumns.LOCATION, this.location);
        values.put(PluginColumns.CHECKSUM, this.checksum);
        values.put(PluginColumns.TARGET_SDK_VERSION, this.targetSdkVersion);

        return values;
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("name = ").append(name);
        buff.append(" type = ").append(type);
        buff.append(" classname = ").append(className);
        buff.append(" plugin version = ").append(version);
        buff.append(" plugin location = ").append(location);
        buff.append(" plugin checksum = ").append(checksum);
        buff.append(" sdkversion = ").append(targetSdkVersion);
        return buff.toString();
    }

	/**
	 * Compares name, class name, version, checksum and SDK version ignoring case, and type
	 * exactly. location and downloadStatus play no part, so configs that differ only there are
	 * equal. For example, names Web and web match.
	 */
	@Override
    public boolean equals(Object o){
		if(!( o instanceof PluginConfig)){
			return false;
		}
        boolean ret = false;
		PluginConfig pc = (PluginConfig) o;
		if(name.equalsIgnoreCase(pc.name) &&
                type == pc.type &&
                className.equalsIgnoreCase(pc.className) &&
                version.equalsIgnoreCase(pc.version) &&
                checksum.equalsIgnoreCase(pc.checksum) &&
                targetSdkVersion.equalsIgnoreCase(pc.targetSdkVersion)){
            ret = true;
        }
		return ret;
	}
}
