/*
 * Holds the browser's toolbar settings as in-memory fields backed by the default SharedPreferences
 * of the context given to loadFromDb. loadFromDb keeps that context and calls
 * syncSharedPreferences, which copies each stored key into its field, using a fallback when the
 * key is absent. Getters read only the fields. Most setters update the field and then write the
 * same key with an asynchronous apply. The generic int and string accessors skip the fields and
 * use SharedPreferences directly, and callers reach one shared instance through getInstance.
 */
package com.ralrara.browser.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;

public class Preferences extends Observable {
    /**
     * Keys under which each value is stored; the non-final ones can be reassigned at runtime,
     * which changes which stored entry later reads and writes use.
     */
    public static String MENUBAR_SETTINGS = "menu_extensions";
    public static String FACEBOOK_LOGOUT = "facebook_logout";
    public static String TOOLBAR_SETTINGS = "toolbar_settings";
    public static String PLUGIN_DIR = "toolbar_plugin_dir";
    public static String ICON_DIR = "toolbar_icon_dir";
    public static String ADS_ENABLED = "ads_enabled";
    public static String ANALYTICS_ENABLED = "analytics_enabled";
    public static String ANALYTICS_OPTIN = "analytics_optin";
    public static String KILL_SWITCH = "kill_switch";
    public static String FIRSTTIME_ANALYTICS = "firsttime_analytics";
    public static String ENABLE_TOOLBAR = "show_toolbar";
    public static String AUTOSHOW_TOOLBAR = "autoshow_toolbar";
    public static String WEBHISTORY_OPTIN = "webhistory_optin";
    public static String PREVIOUS_OS_VERSION = "previous_os_version";
    /**
     * Stored as a single string joined with ConfigConsts.COMMA_DELIM and parsed back into
     * extensionCategories on sync.
     */
    public static final String EXTENSION_CATEGORIES = "exteension_categories";
    public static final String AUTOSHOW_BLACKLIST_DOMAINS = "autoshow_blacklist_domains";
    public static final String AUTOSHOW_BLACKLIST_SUFFIXES = "autoshow_blacklist_suffixes";
    public static final boolean WEBHISTORY_OPTIN_DEFAULT = false;
    private String pluginDir;
    private String iconDir;
    private boolean isAdsEnabled;
    private boolean isAnalyticsEnabled;
    private boolean isAnalyticsOptIn;
    private boolean isKillSwitchActivated;
    private boolean isFirstTimeAnalyticsSelected;
    private boolean isToolbarEnabled;
    /**
     * Kept as a string, not a boolean; it defaults to ConfigConsts.ON when nothing is stored.
     */
    private String autoShowToolbar;
    private boolean webHistoryOptIn;
    /**
     * Raw delimited strings as stored; the list getters split them on each call rather than
     * caching a parsed form.
     */
    private String autoShowBlacklistDomains;
    private String autoShowBlacklistDomainSuffixes;
    private String previousOsVersion;

    /**
     * Filled in place by syncSharedPreferences and grown by addExtensionCategories; the same set
     * object is kept for the lifetime of this instance.
     */
    private HashSet<String> extensionCategories = new HashSet<String>();

    private Context context;
    /**
     * Any call to the constructor overwrites this, so getInstance returns the most recently
     * constructed object.
     */
    static Preferences sSingleton;
    static final String TAG = "PrefsSettings";

    /**
     * Registers itself as the shared instance, so an explicit new Preferences() replaces whatever
     * getInstance returned before.
     */
    public Preferences() {
        MLog.enable(TAG);
        sSingleton = this;
    }

    /**
     * Creates the instance on first use; afterwards returns the same object until the constructor
     * runs again.
     */
    public static Preferences getInstance() {
        if (sSingleton == null) {
            sSingleton = new Preferences();
        }
        return sSingleton;
    }

    /**
     * Must run before any persisting setter or generic accessor, because they all build
     * SharedPreferences from context.
     */
    public void loadFromDb(Context context) {
        this.context = context;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        syncSharedPreferences(p);
    }

    /**
     * Public so a caller can refresh every field from a given SharedPreferences without changing
     * the stored context. With nothing stored, ads are off, analytics and analytics opt-in are on,
     * the toolbar is enabled, auto-show is ConfigConsts.ON, and both blacklists are empty.
     */
    public void syncSharedPreferences(SharedPreferences p) {
        pluginDir = p.getString(PLUGIN_DIR, "");
        iconDir = p.getString(ICON_DIR, "");
        isAdsEnabled = p.getBoolean(ADS_ENABLED, false);
        isAnalyticsEnabled = p.getBoolean(ANALYTICS_ENABLED, true);

        // An absent key yields null here; that null is handed to StringUtils.parseAndFill together
        // with the comma delimiter.
        String categories = p.getString(EXTENSION_CATEGORIES, null);
        StringUtils.parseAndFill(extensionCategories, categories, ConfigConsts.COMMA_DELIM);
        autoShowToolbar = p.getString(AUTOSHOW_TOOLBAR, ConfigConsts.ON);
        isToolbarEnabled = p.getBoolean(ENABLE_TOOLBAR, true);
        webHistoryOptIn = p.getBoolean(WEBHISTORY_OPTIN, WEBHISTORY_OPTIN_DEFAULT);
        autoShowBlacklistDomains = p.getString(AUTOSHOW_BLACKLIST_DOMAINS, "");
        autoShowBlacklistDomainSuffixes = p.getString(AUTOSHOW_BLACKLIST_SUFFIXES, "");
        isAnalyticsOptIn = p.getBoolean(ANALYTICS_OPTIN, true);
        isKillSwitchActivated = p.getBoolean(KILL_SWITCH, false);
        isFirstTimeAnalyticsSelected = p.getBoolean(FIRSTTIME_ANALYTICS, false);
        // The fallback is the device's current user-visible OS version, so getPreviousOsVersion
        // equals the current version until setPreviousOsVersion stores something else.
        previousOsVersion = p.getString(PREVIOUS_OS_VERSION, DeviceInfoUtil.getUserVisibleOSVersion());
    }

    public boolean isToolbarEnabled() {
        return isToolbarEnabled;
    }

    public void setToolbarEnabled(boolean isToolbarEnabled) {
        this.isToolbarEnabled = isToolbarEnabled;
    }

    public String getPluginDir() {
        return pluginDir;
    }

    /**
     * Same pattern as the other persisting setters: the field is set first so getters see the new
     * value at once, then apply() writes to disk asynchronously; context must already be set by
     * loadFromDb.
     */
    public void setPluginDir(String pluginDir) {
        this.pluginDir = pluginDir;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putString(PLUGIN_DIR, pluginDir).apply();
    }

    public String getIconDir() {
        return iconDir;
    }

    public void setIconDir(String iconDir) {
        this.iconDir = iconDir;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putString(ICON_DIR, iconDir).apply();
    }

    public boolean isAdsEnabled() {
        return isAdsEnabled;
    }

    public void setAdsEnabled(boolean isAdsEnabled) {
        this.isAdsEnabled = isAdsEnabled;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putBoolean(ADS_ENABLED, isAdsEnabled).apply();
    }

    public boolean isAnalyticsEnabled() {
        return isAnalyticsEnabled;
    }

    public void setAnalyticsEnabled(boolean isAnalyticsEnabled) {
        this.isAnalyticsEnabled = isAnalyticsEnabled;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putBoolean(ANALYTICS_ENABLED, isAnalyticsEnabled).apply();
        
    }

    public boolean isAnalyticsOptIn() {
        return isAnalyticsOptIn;
    }

    public void setAnalyticsOptIn(boolean optIn) {
        this.isAnalyticsOptIn = optIn;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putBoolean(ANALYTICS_OPTIN, optIn).apply();
    }

    public boolean isKillSwitchActivated() {
        return isKillSwitchActivated;
    }

    public void setKillSwitchActivated(boolean activate) {
        this.isKillSwitchActivated = activate;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putBoolean(KILL_SWITCH, activate).apply();
    }

    public boolean isFirstTimeAnalyticsSelected() {
        return isFirstTimeAnalyticsSelected;
    }

    public void setFirstTimeAnalyticsSelected(boolean selected) {
        this.isFirstTimeAnalyticsSelected = selected;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putBoolean(FIRSTTIME_ANALYTICS, selected).apply();
    }

    /**
     * Returns the live set rather than a copy; changes made through it alter in-memory state but
     * are not written to storage.
     */
    public HashSet<String> getExtensionCategories() {
        return this.extensionCategories;
    }

    /**
     * The set drops duplicates before the whole set is re-joined and stored. For example, {news,
     * video} plus [video, games] gives {news, video, games}, stored in the set's iteration order.
     */
    public void addExtensionCategories(ArrayList<String> categories) {
        this.extensionCategories.addAll(categories);
        String allCategories = StringUtils.getString(this.extensionCategories, ConfigConsts.COMMA_DELIM);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putString(EXTENSION_CATEGORIES, allCategories).apply();
    }

    public String getAutoShowToolbar() {
        return autoShowToolbar;
    }

    public void setAutoShowToolbar(String toolbar) {
        autoShowToolbar = toolbar;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putString(AUTOSHOW_TOOLBAR, autoShowToolbar).apply();
    }

    public boolean isWebHistoryOptIn() {
        return webHistoryOptIn;
    }

    public void setWebHistoryOptIn(boolean optIn) {
        webHistoryOptIn = optIn;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putBoolean(WEBHISTORY_OPTIN, webHistoryOptIn).apply();
    }

    public String getAutoShowBlacklistDomainsStr() {
        return autoShowBlacklistDomains;
    }
    public String getAutoShowBlacklistDomainSuffixesStr() {
        return autoShowBlacklistDomainSuffixes;
    }

    /**
     * An empty string yields an empty list rather than one empty entry. Otherwise String.split is
     * used, which treats the delimiter as a regex and drops trailing empty pieces, so
     * "a.com,b.com," gives [a.com, b.com].
     */
    public ArrayList<String> getAutoShowBlacklistDomains() {
        ArrayList<String> domAry = new ArrayList<String>();

        if (!"".equals(autoShowBlacklistDomains)) {
            String[] strAry = autoShowBlacklistDomains.split(ConfigConsts.COMMA_DELIM);

            for (String str : strAry) {
                domAry.add(str);
            }
        }
        return domAry;
    }

    /**
     * Same parsing as getAutoShowBlacklistDomains, applied to the suffix string.
     */
    public ArrayList<String> getAutoShowBlacklistDomainSuffixes() {
        ArrayList<String> domAry = new ArrayList<String>();
        if (!"".equals(autoShowBlacklistDomainSuffixes)) {
            String[] strAry = autoShowBlacklistDomainSuffixes.split(ConfigConsts.COMMA_DELIM);

            for (String str : strAry) {
                domAry.add(str);
            }
        }

        return domAry;
    }

    /**
     * Stores the delimited string as given; parsing happens only later, in
     * getAutoShowBlacklistDomains.
     */
    public void setAutoShowBlacklistDomains(String domains) {
        autoShowBlacklistDomains = domains;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putString(AUTOSHOW_BLACKLIST_DOMAINS, autoShowBlacklistDomains).apply();
    }

    public void setAutoShowBlacklistDomainSuffixes(String suffixes) {
        autoShowBlacklistDomainSuffixes= suffixes;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putString(AUTOSHOW_BLACKLIST_SUFFIXES, autoShowBlacklistDomainSuffixes).apply();
    }

    /**
     * Reads storage on every call for any key, so the value is never cached in a field here.
     */
    public int getIntSetting(String key, int defaultVal) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getInt(key, defaultVal);
    }

    public void setIntSetting(String key, int val) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putInt(key, val).apply();
    }

    public String getStringSetting(String key, String defaultVal) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString(key, defaultVal);
    }

    public void setStringSetting(String key, String val) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putString(key, val).apply();
    }

    /**
     * Persists through setStringSetting under PREVIOUS_OS_VERSION, the same key
     * syncSharedPreferences reads back.
     */
    public void setPreviousOsVersion(String ver) {
        this.previousOsVersion = ver;
        this.setStringSetting(PREVIOUS_OS_VERSION, ver);
    }

    public String getPreviousOsVersion() {
        return previousOsVersion;
    }
}
