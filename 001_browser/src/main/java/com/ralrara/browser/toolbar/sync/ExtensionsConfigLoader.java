/*
 * Reads a toolbar configuration XML and applies it to stored settings, button configs and plugin
 * rows. The public entry stores two listeners and then calls the subclass's load(Context); in the
 * local loader, that call opens the bundled asset and passes the stream to load(Context,
 * InputStream). That method parses the document and stops early on a missing toolbar element or a
 * kill attribute of "1". Otherwise it walks the toolbar's children in document order and hands
 * each known element to its own parser. Settings, categories and blacklists go to the Preferences
 * singleton. Buttons and global plugins are compared with stored state and reported to the
 * listeners, or stored directly.
 */
package com.ralrara.browser.toolbar.sync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.plugin.PluginConfig;
import com.ralrara.browser.toolbar.plugin.PluginConfigManager;
import com.ralrara.browser.toolbar.plugin.PluginManager;
import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.SoftwareVersion;
import com.ralrara.browser.utils.StringUtils;
import com.ralrara.browser.utils.XMLParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public abstract class ExtensionsConfigLoader {
    private static final String ATTR_ADS = "ads";
    private static final String ATTR_ANALYTICS = "analytics";
    private static final String ATTR_AUTOSHOW_TYPE = "type";
    private static final String ATTR_AUTOSHOW_URL = "url";
    private static final String ATTR_BUTTON_STRICT = "strict";
    private static final String ATTR_BUTTON_SUFFIX = "suffix";
    private static final String ATTR_KILL = "kill";
    private static final String ELE_AUTOSHOW = "autoshow";
    private static final String ELE_BL = "bl";
    private static final String ELE_BLACKLISTS = "blacklists";
    private static final String ELE_BUTTON = "button";
    private static final String ELE_BUTTONS = "buttons";
    private static final String ELE_CATEGORIES = "categories";
    private static final String ELE_CATEGORY = "category";
    private static final String ELE_GLOBAL_ADS_PLUGIN = "globaladsplugin";
    private static final String ELE_GLOBAL_ANALYTICS_PLUGIN = "globalanalyticplugin";
    private static final String ELE_GLOBAL_SETTINGS_PLUGIN = "globalsettingsplugin";
    private static final String ELE_GLOBAL_WEB_PLUGIN = "globalwebplugin";
    private static final String ELE_SETTINGS = "settings";
    private static final String ELE_TOOLBAR = "toolbar";
    private static final String TAG = ExtensionsConfigLoader.class.getName();
    /**
     * Receives each parsed button; when null, updateExtension persists the config itself instead.
     */
    protected ExtensionChangeListener extChangeListener;
    /**
     * Only subclasses set this, after their load(Context) finishes.
     */
    protected boolean isFetchingDone;
    /**
     * Notified only for global plugins whose config differs from what is on disk or stored; may be
     * null.
     */
    protected PluginChangeListener pluginChangeListener;

    /**
     * Entry point used by loadMenuExtensionDefinations; the subclass supplies the stream and
     * passes it to load(Context, InputStream).
     */
    public abstract void load(Context context);

    /**
     * Loads from an explicit file location rather than the default source.
     */
    public abstract void load(Context context, Uri uri);

    interface ExtensionChangeListener {
        void onExtensionChanged(ExtensionConfig extensionConfig, boolean iconChanged, boolean pluginChanged);
    }

    interface PluginChangeListener {
        void onPluginChanged(PluginConfig pluginConfig, boolean downloadRequired);
    }

    /**
     * Both listeners must be set before load runs, because handlePlugin and updateExtension read
     * them during parsing. Passing null for either changes behaviour: no extension listener means
     * buttons are persisted here, and no plugin listener means plugin changes are only stored.
     */
    public final void loadMenuExtensionDefinations(Context context, ExtensionChangeListener listener, PluginChangeListener pluginListener) {
        MLog.enable(TAG);
        this.extChangeListener = listener;
        this.pluginChangeListener = pluginListener;
        load(context);
    }

    /**
     * Returns the number of buttons from the last buttons element parsed. It returns 0 for a
     * missing toolbar element, an active kill switch or any exception. The stream is closed in
     * every case, including the early returns.
     */
    protected int load(Context context, InputStream is) {
        try {
            XMLParser parser = new XMLParser(is);
            DO document = parser.parse();
            DO toolbar = document.getElementByName(ELE_TOOLBAR);
            if (toolbar == null) {
                MLog.e(TAG, "Corrupt XML response");
                return 0;
            }
            // Checked before any child is handled, so a killed config stores nothing at all.
            if (isKillSwitchActivated(context, toolbar)) {
                MLog.e(TAG, "Kill Switch attribute found!");
                Toolbar.killSwitchActivate();
                return 0;
            }
            int result = 0;
            ArrayList<DO> elements = toolbar.getElements();
            Iterator<DO> it = elements.iterator();
            while (it.hasNext()) {
                DO node = it.next();
                // Checked between children so a teardown mid-parse stops further writes; the count
                // gathered so far is still returned.
                if (Toolbar.isDestroyed()) {
                    return result;
                }
                String element = node.getName();
                if (element.equalsIgnoreCase(ELE_BUTTONS)) {
                    // Assigned rather than added, so with two buttons elements only the second
                    // one's count is returned.
                    result = parseButtons(context, node.getElementsByName(ELE_BUTTON));
                } else if (element.equalsIgnoreCase(ELE_SETTINGS)) {
                    parseSettings(node);
                } else if (element.equalsIgnoreCase(ELE_CATEGORIES)) {
                    parseCategories(node.getElementsByName(ELE_CATEGORY));
                } else if (element.equalsIgnoreCase(ELE_BLACKLISTS)) {
                    parseBlacklists(node.getElements());
                }
            }
            return result;
        } catch (Throwable e) {
            MLog.e(TAG, "Exception in parsing XML ", e);
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                MLog.i(TAG, "Error in closing input stream: ", e);
            }
            // The toast is posted through runOnUiThread because this may run on a background
            // thread, as it does from the async sync task. It needs an Activity context to do so.
            Context debugContext = Toolbar.getContext();
            if (debugContext != null && Toolbar.isShowDebugOn() && (debugContext instanceof Activity)) {
                ((Activity) debugContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(debugContext, "Toolbar Sync ends", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        // Reached only after the catch, since every path through the try returns on its own.
        return 0;
    }

    private void parseCategories(ArrayList<DO> elements) {
        MLog.i(TAG, "Parsing categories: ");
        try {
            // An empty result leaves the stored categories unchanged; any exception is logged and
            // ignored.
            ArrayList<String> categories = ExtensionConfigParser.getCategories(elements, ELE_CATEGORY);
            if (categories.size() > 0) {
                Preferences.getInstance().addExtensionCategories(categories);
            }
        } catch (Exception e) {
            MLog.e(TAG, "Exception in parsing categories: ", e);
        }
    }

    private void parseBlacklists(ArrayList<DO> doElts) {
        MLog.i(TAG, "Parsing blacklists: ");
        // A null or empty list returns before touching preferences.
        if (doElts == null || doElts.size() == 0) {
            MLog.i(TAG, "Black list is empty");
            return;
        }
        try {
            Iterator<DO> it = doElts.iterator();
            while (it.hasNext()) {
                DO ele = it.next();
                // Only autoshow children are read; other blacklist kinds are skipped without
                // error.
                if (ele != null && ele.getName().equalsIgnoreCase(ELE_AUTOSHOW)) {
                    parseAutoShowBlacklists(ele.getElementsByName(ELE_BL));
                }
            }
        } catch (Exception e) {
            MLog.e(TAG, "Exception in parsing blacklists: ", e);
        }
    }

    private void parseSettings(DO settingsNode) {
        MLog.i(TAG, "Parsing settings");
        Preferences pref = Preferences.getInstance();
        try {
            Map<String, String> atts = settingsNode.getAttributes();
            String valueAds = atts.get(ATTR_ADS);
            String valueAnalytics = atts.get(ATTR_ANALYTICS);
            MLog.i(TAG, "Ads: ", valueAds, " analytics: ", valueAnalytics);
            // A value of "1" enables and any other integer disables, so ads="0" stores false. A
            // non-numeric value throws inside this try, which also skips the analytics value
            // below.
            if (valueAds != null) {
                pref.setAdsEnabled(Integer.parseInt(valueAds) == 1);
            }
            if (valueAnalytics != null) {
                boolean enable = Integer.parseInt(valueAnalytics) == 1;
                pref.setAnalyticsEnabled(enable);
                AnalyticsProvider.getProvider().setEnabled(enable, pref.isAnalyticsOptIn());
            }
        } catch (Exception e) {
            MLog.e(TAG, "Exception in parsing settings: ", e);
        }
        // Each plugin call catches its own exceptions, so a bad or missing entry does not stop the
        // others. These calls run even when the attribute parsing above failed.
        handlePlugin(settingsNode, ELE_GLOBAL_WEB_PLUGIN, PluginConfig.PLUGIN_TYPE_WEB);
        handlePlugin(settingsNode, ELE_GLOBAL_ANALYTICS_PLUGIN, PluginConfig.PLUGIN_TYPE_ANALYTICS);
        handlePlugin(settingsNode, ELE_GLOBAL_SETTINGS_PLUGIN, PluginConfig.PLUGIN_TYPE_SETTINGS);
        handlePlugin(settingsNode, ELE_GLOBAL_ADS_PLUGIN, PluginConfig.PLUGIN_TYPE_ADS);
    }

    /**
     * Copies every attribute of the plugin element into ContentValues as strings and adds the
     * plugin type as an integer before building the config. A differing SDK major version, for
     * example 2 against a client's 3, drops the plugin with no callback. The outcome is chosen in
     * this order: not on disk or no stored row means a download; a changed checksum means a
     * download; other field differences mean a store with no download; otherwise nothing is
     * reported.
     */
    private void handlePlugin(DO settingsNode, String pluginElement, int pluginType) {
        try {
            DO ele = settingsNode.getElementByName(pluginElement);
            if (ele == null) {
                MLog.i(TAG, "No config for plugin: ", pluginElement);
                return;
            }
            Map<String, String> atts = ele.getAttributes();
            ContentValues values = new ContentValues();
            for (String k : atts.keySet()) {
                values.put(k, atts.get(k));
            }
            values.put("plugintype", pluginType);
            PluginConfig pluginConfig = new PluginConfig(values);
            MLog.i(TAG, "Plugin: ", pluginType, pluginConfig);
            SoftwareVersion pluginSDKVersion = new SoftwareVersion(pluginConfig.targetSdkVersion);
            if (pluginSDKVersion.getMajor() != ConfigConsts.SDK_VERSION.getMajor()) {
                MLog.e(TAG, "SDK version mismatch. Plugin has sdkver: ", pluginSDKVersion, " while client is having: ", ConfigConsts.SDK_VERSION);
                return;
            }
            boolean changed = false;
            boolean isDownloadRequired = false;
            boolean pluginExists = PluginManager.hasPluginDownloaded(pluginConfig.name);
            if (!pluginExists) {
                changed = true;
                isDownloadRequired = true;
                MLog.i(TAG, "Plugin ", pluginConfig.name, " is missing in file system");
            } else {
                PluginConfig oldPluginConfig = null;
                // Non-local plugins are looked up by type, so at most one stored row per type is
                // compared. Local plugins are looked up by name.
                if (pluginConfig.type != PluginConfig.PLUGIN_TYPE_LOCAL) {
                    oldPluginConfig = PluginConfigManager.getInstance().getPluginConfigByType(pluginConfig.type);
                } else {
                    oldPluginConfig = PluginConfigManager.getInstance().getPluginConfig(pluginConfig.name);
                }
                if (oldPluginConfig == null) {
                    changed = true;
                    isDownloadRequired = true;
                    MLog.i(TAG, "Plugin ", pluginConfig.name, " is missing in db");
                } else if (!oldPluginConfig.checksum.equals(pluginConfig.checksum)) {
                    changed = true;
                    isDownloadRequired = true;
                    MLog.i(TAG, "Plugin ", pluginConfig.name, " checksum is changed");
                } else if (!oldPluginConfig.equals(pluginConfig)) {
                    changed = true;
                    isDownloadRequired = false;
                    MLog.i(TAG, "Plugin ", pluginConfig.name, " config is changed");
                    // A config-only change is stored here directly, since no download will follow
                    // to write the new row.
                    PluginConfigManager.getInstance().storePluginConfig(pluginConfig);
                } else {
                    MLog.i(TAG, "Plugin ", pluginConfig.name, " is up to date");
                }
            }
            MLog.i(TAG, "Plugin ", pluginConfig.name, " changed = ", changed, " download required = ", isDownloadRequired);
            // Called only when something differs; with a null listener, only the store in the
            // config-only branch takes effect.
            if (this.pluginChangeListener != null && changed) {
                this.pluginChangeListener.onPluginChanged(pluginConfig, isDownloadRequired);
            }
        } catch (Exception e) {
            MLog.e(TAG, "Exception in handling global plugin " + pluginElement, e);
        }
    }

    /**
     * Counts only buttons that parse to a non-null result. A button that throws is logged and not
     * counted, and a destroyed toolbar stops the loop, returning the count so far. A null or empty
     * list returns 0.
     */
    private int parseButtons(Context context, ArrayList<DO> buttonElements) {
        int buttonCount = 0;
        MLog.i(TAG, "Parsing buttons");
        if (buttonElements != null && buttonElements.size() != 0) {
            Iterator<DO> it = buttonElements.iterator();
            while (it.hasNext()) {
                DO buttonNode = it.next();
                if (Toolbar.isDestroyed()) {
                    break;
                }
                try {
                    ExtensionDO extensionDO = ExtensionConfigParser.parseExtensionConfig(context, buttonNode);
                    if (extensionDO != null) {
                        updateExtension(extensionDO);
                        buttonCount++;
                    }
                } catch (Exception e) {
                    MLog.e(TAG, "Exception in parsing button: ", e);
                }
            }
            return buttonCount;
        }
        MLog.i(TAG, "Button list is empty");
        return 0;
    }

    /**
     * Works out whether the icon and the plugin need fetching, then either hands the result to the
     * listener or persists the config. For an existing extension the icon is unchanged only when
     * the file exists and both checksums are present and equal. For a new extension the icon is
     * always marked changed. Web, bookmarklet and bookmark types never need a plugin. Other types
     * need one when the plugin is not downloaded or, for an existing extension, when the checksums
     * differ ignoring case.
     */
    private void updateExtension(ExtensionDO extensionDO) {
        boolean isIconChanged;
        boolean isPluginChanged;
        ExtensionConfig newExtConfig = extensionDO.newExtConfig;
        String type = newExtConfig.getType();
        if (extensionDO.update) {
            String iconPath = newExtConfig.getLocalDrawableFile(false);
            File file = new File(iconPath);
            if (file.exists()) {
                String newIconChecksum = extensionDO.contentValues.getAsString("iconchecksum");
                String oldIconChecksum = extensionDO.existingExtConfig.getButtonIconChecksum();
                if (newIconChecksum == null || oldIconChecksum == null || !newIconChecksum.equals(oldIconChecksum)) {
                    isIconChanged = true;
                    // The outer test already excludes two equal non-null checksums, so this is
                    // true only when a checksum is missing. It chooses the log message and nothing
                    // else.
                    if (newIconChecksum == null || oldIconChecksum == null || newIconChecksum.equals(oldIconChecksum)) {
                        MLog.i(TAG, "Changing icon url for ", newExtConfig.getName() + " because icon checksum was not found ", " old=", oldIconChecksum, " new=", newIconChecksum);
                    } else {
                        MLog.i(TAG, "Changing icon url for ", newExtConfig.getName() + " because icon checksums dont match ", " old=", oldIconChecksum, " new=", newIconChecksum);
                    }
                } else {
                    // Keeps the existing icon path in the new values so the skipped download still
                    // leaves a valid icon reference.
                    extensionDO.contentValues.put("iconfilepath", extensionDO.existingExtConfig.getButtonImageFilePath());
                    isIconChanged = false;
                    MLog.i(TAG, "Skipping icon url update for ", newExtConfig.getName() + " because icon checksums match ", " old=", oldIconChecksum, " new=", newIconChecksum);
                }
            } else {
                MLog.i(TAG, "Icon for ", newExtConfig.getName(), " is deleted");
                isIconChanged = true;
            }
            if (type.equalsIgnoreCase("web") || type.equalsIgnoreCase("bookmarklet") || type.equalsIgnoreCase("bookmark")) {
                isPluginChanged = false;
            } else {
                boolean pluginExists = PluginManager.hasPluginDownloaded(newExtConfig.getPluginName());
                if (pluginExists) {
                    String newPluginCheckSum = newExtConfig.getPluginChecksum();
                    String oldPluginCheckSum = extensionDO.existingExtConfig.getPluginChecksum();
                    if (!newPluginCheckSum.equalsIgnoreCase(oldPluginCheckSum)) {
                        MLog.i(TAG, "Changing plugin for ", newExtConfig.getName(), " plugin: ", newExtConfig.getPluginName());
                        isPluginChanged = true;
                    } else {
                        MLog.i(TAG, "Skipping plugin update for ", newExtConfig.getName());
                        isPluginChanged = false;
                    }
                } else {
                    MLog.i(TAG, "Plugin ", newExtConfig.getPluginName(), " is deleted");
                    isPluginChanged = true;
                }
            }
        } else {
            isIconChanged = true;
            if (type.equalsIgnoreCase("web") || type.equalsIgnoreCase("bookmarklet") || type.equalsIgnoreCase("bookmark")) {
                isPluginChanged = false;
            } else {
                boolean pluginExists = PluginManager.hasPluginDownloaded(newExtConfig.getPluginName());
                if (pluginExists) {
                    MLog.i(TAG, "Plugin ", newExtConfig.getPluginName(), " is already downloaded.");
                    isPluginChanged = false;
                } else {
                    MLog.i(TAG, "Plugin ", newExtConfig.getPluginName(), " need to be downloaded.");
                    isPluginChanged = true;
                }
            }
        }
        // With a listener, web-type plugin info is registered here only when nothing changed;
        // changed buttons are left to the listener. Without a listener, web types are always
        // registered and the config is persisted directly.
        if (this.extChangeListener != null) {
            if (!isIconChanged && !isPluginChanged && (type.equalsIgnoreCase("web") || type.equalsIgnoreCase("bookmarklet") || type.equalsIgnoreCase("bookmark"))) {
                PluginConfigManager.getInstance().addWebPluginInfo(newExtConfig);
            }
            this.extChangeListener.onExtensionChanged(newExtConfig, isIconChanged, isPluginChanged);
            return;
        }
        if (type.equalsIgnoreCase("web") || type.equalsIgnoreCase("bookmarklet") || type.equalsIgnoreCase("bookmark")) {
            PluginConfigManager.getInstance().addWebPluginInfo(newExtConfig);
        }
        newExtConfig.persist();
    }

    /**
     * Strict domains and domain suffixes are each stored as one comma-separated string; for
     * example, two strict entries yield their two lowercase hosts joined by a comma. A list that
     * comes out empty, or fails, leaves the stored preference untouched.
     */
    private void parseAutoShowBlacklists(ArrayList<DO> doElts) {
        MLog.i(TAG, "Parsing autoShow blacklist elements: ");
        String blacklistStrictDomains = "";
        String blacklistDomainSuffixes = "";
        Preferences pref = Preferences.getInstance();
        if (doElts != null && doElts.size() > 0) {
            try {
                ArrayList<String> blacklistDomains = getBlacklistDomainsSuffixes(doElts, ATTR_BUTTON_STRICT);
                if (blacklistDomains.size() > 0) {
                    blacklistStrictDomains = StringUtils.getString(blacklistDomains, ",");
                }
                ArrayList<String> blacklistSuffixes = getBlacklistDomainsSuffixes(doElts, ATTR_BUTTON_SUFFIX);
                if (blacklistSuffixes.size() > 0) {
                    blacklistDomainSuffixes = StringUtils.getString(blacklistSuffixes, ",");
                }
            } catch (Exception e) {
                MLog.e(TAG, "Exception in parsing autoshow blacklists: ", e);
            }
        }
        if (blacklistStrictDomains != "") {
            MLog.i(TAG, "Setting autoShow strict domain blacklist: ", blacklistStrictDomains);
            pref.setAutoShowBlacklistDomains(blacklistStrictDomains);
        }
        if (blacklistDomainSuffixes != "") {
            MLog.i(TAG, "Setting autoShow domain suffix blacklist: ", blacklistDomainSuffixes);
            pref.setAutoShowBlacklistDomainSuffixes(blacklistDomainSuffixes);
        }
    }

    /**
     * Keeps entries whose type attribute matches the requested type, ignoring case, and whose url
     * attribute is non-empty. Commas are rejected because the stored form joins entries with
     * commas and would split such a url. A non-empty host from the lowercased url is used;
     * otherwise the whole lowercased url is stored.
     */
    private ArrayList<String> getBlacklistDomainsSuffixes(ArrayList<DO> elements, String type) {
        MLog.i(TAG, "Parsing blacklist domains of type: ", type);
        ArrayList<String> blacklistDomains = new ArrayList<>();
        if (elements == null) {
            MLog.e(TAG, "Blacklist domains list empty");
        } else {
            Iterator<DO> it = elements.iterator();
            while (it.hasNext()) {
                DO ele = it.next();
                Map<String, String> atts = ele.getAttributes();
                if (atts != null && atts.size() != 0) {
                    String eType = atts.get(ATTR_AUTOSHOW_TYPE);
                    String eUrl = atts.get(ATTR_AUTOSHOW_URL);
                    if (eType != null && eUrl != null && eType.equalsIgnoreCase(type) && eUrl.length() != 0) {
                        if (!eUrl.contains(",")) {
                            String host = StringUtils.getHostName(eUrl.toLowerCase());
                            if (host.equals("")) {
                                blacklistDomains.add(eUrl.toLowerCase());
                            } else {
                                blacklistDomains.add(host.toLowerCase());
                            }
                        } else {
                            MLog.e(TAG, "AutoShow blacklist url '", eUrl, "' discarded, contains illegal character '", ",", "'");
                        }
                    }
                }
            }
        }
        return blacklistDomains;
    }

    /**
     * Decodes four entities, with &amp; handled last, so "&amp;lt;" becomes "&lt;" rather than
     * "<".
     */
    protected String HtmlDecode(String input) {
        return input.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").replace('\t', '\t').replace('!', '!').replace('#', '#').replace('$', '$').replace('%', '%').replace('\'', '\'').replace('(', '(').replace(')', ')').replace('*', '*').replace('+', '+').replace(',', ',').replace('-', '-').replace('.', '.').replace('/', '/').replace(':', ':').replace(';', ';').replace('=', '=').replace('?', '?').replace('@', '@').replace('[', '[').replace('\\', '\\').replace(']', ']').replace('^', '^').replace('_', '_').replace('`', '`').replace('{', '{').replace('|', '|').replace('}', '}').replace('~', '~');
    }

    /**
     * Lets callers know whether the subclass's load has finished.
     */
    public boolean isFetchingDone() {
        return this.isFetchingDone;
    }

    /**
     * Only an exact "1" activates the kill switch; missing attributes or any other value return
     * false.
     */
    private boolean isKillSwitchActivated(Context context, DO toolbar) {
        Map<String, String> attrs = toolbar.getAttributes();
        if (attrs == null || attrs.size() == 0) {
            return false;
        }
        String valueKill = attrs.get(ATTR_KILL);
        return "1".equals(valueKill);
    }
}
