/*
 * Keeps one shared set of toolbar menu extensions, built from configs, and lays their buttons out
 * in pages of ConfigConsts.VISIBLE_EXTS buttons, shown through a gallery that scrolls around
 * endlessly. The extensions Vector holds display order: list position i sits on page i /
 * VISIBLE_EXTS, slot i % VISIBLE_EXTS, and each runtime add, change or remove edits that list and
 * then rebalances the pages and renumbers the indices. Setup needs getInstance(activity) and then
 * createAndAddExtensions, which stores the gallery and the view host that later calls rely on.
 * Browser and lifecycle events go to each extension in turn, and a failing extension is logged so
 * the rest still run.
 */
package com.ralrara.browser.toolbar;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery.LayoutParams;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.plugin.Plugin;
import com.ralrara.browser.toolbar.plugin.PluginManager;
import com.ralrara.browser.toolbar.sync.ExtensionSyncService;
import com.ralrara.browser.toolbar.sync.ExtensionsConfigLoader;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.SoftwareVersion;
import com.ralrara.browser.widget.ContextualAction;
import com.ralrara.browser.widget.Dots;
import com.ralrara.browser.widget.Gallery;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public final class MenuExtensionAdapter
{
    /**
     * Equals 1073741823. getLastInsertPosition uses it as the floor for positions given to
     * extensions added at runtime, so they sort after every configured one.
     */
    public static final int LAST_POSITION_OFFSET = Integer.MAX_VALUE / 2;

    /**
     * Log tag.
     */
    private static final String TAG = MenuExtensionAdapter.class.getName();

    /**
     * Created by the first getInstance(activity) call and set back to null by destroy().
     */
    private static MenuExtensionAdapter instance;

    /**
     * Activity context.
     */
    private MainActivity mMain;

    /**
     * Contextualmenu for the extension
     */
    protected ContextualAction contextualMenu;

    /**
     * View in which to add extension views.
     */
    private ViewGroup viewHost;

    /**
     * Gallery hosting the extension buttons.
     */
    private Gallery gallery;

    /**
     * Gallery adapter whose items are the page layouts, one LinearLayout per page of buttons.
     */
    private ExtensionGalleryAdapter adapter;

    /**
     * All the loaded extensions.
     */
    private Vector<MenuExtension> extensions;

    /**
     * Set through setToolbarChanged. When it is true, onActivityStop applies the pending configs
     * in updateToolbar, which sets it back to false.
     */
    private boolean isToolbarChanged;
    /**
     * Created only when setToolbarChanged switches the flag to true, so that call must come before
     * extensionUpdated adds to it. It is also the lock shared by extensionUpdated and
     * updateToolbar.
     */
    private ArrayList<ExtensionConfig> extsToUpdate;

    /**
     * Creates the adapter bound to the given activity.
     * @param activity Activity handle.
     */
    private MenuExtensionAdapter(MainActivity activity) {
        mMain = activity;
        MLog.enable(TAG);
        extensions = new Vector<MenuExtension>();
        adapter = new ExtensionGalleryAdapter();
    }

    /**
     * Kept so that destroy() can stop the service that forceSync started.
     */
    private Intent syncService;

    /**
     * Rebuilds the extension list and the empty pages, but attaches no buttons; addExtensions does
     * that afterwards. Each extension's index is its position in the config list. The old entries
     * are only dropped from the lists here; clear() is what destroys them and detaches their
     * views.
     */
    public synchronized void createExtensions(MainActivity activity, ArrayList<ExtensionConfig> extensionConfigs) {
        long t = System.currentTimeMillis();
        extensions.clear();
        adapter.clear();

        int index = 0;
        for(ExtensionConfig extConfig : extensionConfigs) {
            MenuExtension ext = createExtension(extConfig);
            ext.setIndex(index);
            extensions.add(ext);
            ++index;
        }

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int totalExts = extensions.size();
        // Ceiling division. With 4 buttons per page, 9 extensions give 9 / 4 = 2, plus 1 for the
        // remainder, so 3 pages; 8 extensions give exactly 2.
        int numOfParents = (totalExts / ConfigConsts.VISIBLE_EXTS)
                + (((totalExts % ConfigConsts.VISIBLE_EXTS) == 0) ? 0 : 1);
        for (int j = 0; j < numOfParents; j++) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setWeightSum(ConfigConsts.VISIBLE_EXTS);
            // Each page is as wide as the screen, so one gallery item fills the toolbar.
            // onConfigurationChanged resets this width on rotation.
            LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            adapter.add(layout);
        }
        adapter.notifyDataSetChanged();
        MLog.i(TAG, "@#@#@# creating all extension took " + (System.currentTimeMillis() - t));
    }

    /**
     * Creates all the extensions and adds them to the toolbar.
     * @param activity Handle to Main activity.
     * @param _gallery Gallery into which extension buttons are added.
     * @param viewHostLayout Layout into which extension view is added.
     * @param extensionConfigs Configs of the extensions to create.
     */
    public void createAndAddExtensions(MainActivity activity,
            Gallery _gallery, ViewGroup viewHostLayout,
             ArrayList<ExtensionConfig> extensionConfigs) {
        MLog.startProfiling("Extensions creation");
        // Stored before addExtensions, which attaches buttons and views through them. The runtime
        // add, remove and rearrange methods reuse them later.
        this.gallery = _gallery;
        viewHost = viewHostLayout;
        createExtensions(activity, extensionConfigs);
        addExtensions();
        MLog.endProfiling("Extensions creation");
        // When no ExtensionProxy is counted, every button already has its real extension, so the
        // profiling mark ends here; otherwise recreateExtension ends it once the count reaches
        // zero.
        if(ExtensionProxy.getTotal() == 0) MLog.endProfiling("All the buttons are functional");
    }

    /**
     * Remove all the extensions.
     */
    public synchronized void clear() {
        // Destroys each extension and pulls its view out of viewHost and its button out of its
        // page. A failing destroy is logged so the loop still finishes, and then both lists are
        // emptied.
        Iterator<MenuExtension> it = extensions.iterator();
        while (it.hasNext()) {
            MenuExtension ext = it.next();
            if(ext != null) {
                try { ext.destroy(); } catch (Throwable t) {
                    MLog.e(TAG, "Error in extension destroy: ", t); }
                if (ext.view != null) viewHost.removeView(ext.view);
                if(ext.button != null) ((ViewGroup)ext.button.getParent()).removeView(ext.button);
                ext.button = null;
                ext.view = null;
            }
        }
        adapter.clear();
        extensions.clear();
    }

    /**
     * "Options" and "Send Log", matched without regard to case, get built-in classes; every other
     * name goes through createLocalExtension, which never returns null. Each result gets the
     * long-click handler, so a button must exist on it.
     */
    private synchronized MenuExtension createExtension(ExtensionConfig extConfig) {
        MLog.i(TAG, "Creating extension from config: ", extConfig);
        MLog.startProfiling("Creating extension " + extConfig.getName());

        MenuExtension extension;

        String name = extConfig.getName();
        if(name.equalsIgnoreCase("Options")) {
        	extension = new DebugExtension(mMain, extConfig);
        } else if(name.equalsIgnoreCase("Send Log")) {
            extension = new SendLogExt(mMain, extConfig);
        } else {
            extension = createLocalExtension(extConfig);
        }

        extension.button.setLongClickListener(new ExtensionLongClickHandler(extension.button, extConfig));
        MLog.endProfiling("Creating extension " + extConfig.getName());
        return extension;
    }

    /**
     * Returns an ExtensionProxy in each case where the real plugin class can't be used yet. With
     * no plugin name it is a bare proxy. With a missing plugin file the proxy may start a
     * download, and with a plugin not yet loaded it loads it on a thread. A loaded plugin that
     * fails the version check, or whose check throws, also gets a proxy. Only a loaded, valid
     * plugin is built by reflection, and a null from that falls back to a proxy.
     */
    private MenuExtension createLocalExtension(ExtensionConfig extConfig) {
        MenuExtension extension;
        String plugin;
        String pluginName = extConfig.getPluginName();
        if(pluginName == null || pluginName.equals("")) {
            MLog.e(TAG, "Plugin is null for: ", extConfig.getName());
            extension = new ExtensionProxy(mMain, extConfig);
        } else {
            // The file comes from the plugin path; the plugin name only decides whether there is a
            // plugin at all.
            plugin = extConfig.getPluginPath();

            File pluginFile = new File(plugin);
            if (!pluginFile.exists()) {
                MLog.e(TAG, "Plugin: ", plugin, " is missing for: "
                        , extConfig.getName());
                extension = new ExtensionProxy(mMain, extConfig);
                ((ExtensionProxy)extension).runDownloadTaskIfRequired();
            } else {
                // Loaded state is tracked by PluginManager per plugin path.
                boolean isPluginLoaded = PluginManager.isPluginLoaded(extConfig.getPluginPath());
                if(!isPluginLoaded) {
                    extension = new ExtensionProxy(mMain, extConfig);
                    ((ExtensionProxy)extension).loadPluginInThread();
                } else {
                    try
                    {
                        // The version in the config is checked against the plugin file at the same
                        // path.
                        SoftwareVersion pluginVersion = new SoftwareVersion(
                                extConfig.getPluginVersion());
                        boolean isPluginCompatible = PluginManager.isValidPlugin(mMain,
                                plugin, pluginVersion);
                        if (!isPluginCompatible)
                        {
                            MLog.e(TAG, "Plugin is not compatible: ", plugin);
                            return new ExtensionProxy(mMain, extConfig);
                        }
                    } catch (Throwable e) {
                        MLog.e(TAG, "Couldn't retrive ExtensionInfo for: "
                                + extConfig.getName(), e);
                        return new ExtensionProxy(mMain, extConfig);
                    }
                    MenuExtension pluginExtension = createExtensionFromPlugin(extConfig, plugin);
                    extension = (pluginExtension == null) ? new ExtensionProxy(mMain, extConfig) : pluginExtension;
                }
            }
        }
        return extension;
    }

    /**
     * Loads the config's class name through the plugin's own ClassLoader and calls its public
     * constructor taking (MainActivity, ExtensionConfig, Plugin). A missing class, a missing
     * constructor, a constructor that throws or a failed cast is logged and gives null, and the
     * finally block closes the profiling mark in every case.
     */
    public MenuExtension createExtensionFromPlugin(ExtensionConfig extConfig, String plugin) {
        MLog.startProfiling("Extension loading from plugin " + extConfig.getName());
        MenuExtension extension = null;
        try
        {
            // Create an instance of the plugin's LocalExtension subclass
            Class<LocalExtension> basePlugin = LocalExtension.class;
            ClassLoader cl = PluginManager.getPluginLoader(plugin);
            Class<?> subPlugin = cl.loadClass(extConfig.getClassName());
            Constructor<?> cons = subPlugin.getConstructor(
                        new Class<?>[] { MainActivity.class, ExtensionConfig.class, Plugin.class});

            Object o = cons.newInstance(new Object[] { mMain, extConfig, PluginManager.getPlugin(plugin)});

            // Throws ClassCastException if the loaded class doesn't extend LocalExtension. The
            // catch below handles it.
            extension = basePlugin.cast(o);
        }
        catch (Throwable e)
        {
            MLog.e(TAG, "Can not find extension for: "
                    + extConfig.getName(), e);
        }
        finally
        {
            MLog.endProfiling("Extension loading from plugin " + extConfig.getName());
        }
        return extension;
    }

    /**
     * Swaps a proxy for its real extension at the proxy's list index, so page sizes don't change
     * and no rearranging is needed. The long-click handler is set here because this extension was
     * not built by createExtension.
     */
    public void replaceExtension(ExtensionProxy extensionProxy, MenuExtension extension) {
        extension.button.setLongClickListener(new ExtensionLongClickHandler(
                    extension.button,
                    extension.getExtensionConfig()));

        removeExtension(extensionProxy);
        addExtensionAt(extension, extensionProxy.index);
    }

    /**
     * Add an extension.
     * @param extConfig Details of new extension.
     * @return Position at which the extension was inserted.
     */
    public synchronized int onExtensionAdded(ExtensionConfig extConfig) {
        // getInsertPosition places the new extension after every one whose configured position is
        // less than or equal to its own. addExtensionAt can overfill the page it lands on, so
        // rearranging starts from that page and pushes the overflow onward before all indices are
        // renumbered. The returned value is the list index, not the page.
        MenuExtension ext = createExtension(extConfig);
        int index = getInsertPosition(extConfig.getPosition());
        int hostIndex = addExtensionAt(ext, index);
        reArrangeExtensionLayouts(hostIndex);
        resetExtensionsIndex();
        return index;
    }

    public void onExtensionChanged(ExtensionConfig extConfig) {
        onExtensionChanged(extConfig, false);
    }

    /*
     * API's to handle add-remove-insert of extensions at run time
     */

    /**
     * Recreates the extension for the given config, which is operation intensive.
     * @param extConfig
     * @param shouldOpen
     */
    public synchronized void recreateExtension(ExtensionConfig extConfig, boolean shouldOpen) {
    	// Times the rebuild and, once no ExtensionProxy remains, closes the profiling mark begun
    	// at startup.
    	long t = System.currentTimeMillis();
        onExtensionChanged(extConfig, shouldOpen);
        MLog.i(TAG, "@#@#@# recerating: " + extConfig.getName() + " took " + (System.currentTimeMillis() - t));
        int totalProxies = ExtensionProxy.getTotal();
        if(totalProxies == 0) MLog.endProfiling("All the buttons are functional");
        MLog.i(TAG, "----", "Total proxies: ", totalProxies);
    }

    /**
     * Replace an extension.
     * @param extConfig Config of the extension to replace.
     * @param shouldOpen Whether to open the new extension.
     */
    public synchronized void onExtensionChanged(ExtensionConfig extConfig, boolean shouldOpen) {
        // Matching is by config id, and an unknown config does nothing. The old extension is
        // destroyed and the new one is put at the same list index. Pages are rebalanced from the
        // page that held the old button, and with shouldOpen the new extension is toggled while
        // all others are closed.
        MenuExtension ext = getExtensionByConfig(extConfig);
        if(ext != null) {
            int index = ext.index;
            LinearLayout layout = removeExtension(ext);
            ext = createExtension(extConfig);
            addExtensionAt(ext, index);
            reArrangeExtensionLayouts(adapter.getItemPosition(layout));
            resetExtensionsIndex();
            if(shouldOpen) onExtensionSelected(ext.getId());
        }
    }

    /**
     * Remove an extension.
     * @param extConfig Config of the extension to remove.
     */
    public synchronized void onExtensionRemoved(ExtensionConfig extConfig) {
        MenuExtension ext = getExtensionByConfig(extConfig);
        if(ext != null) {
            // The page that held the removed button is now one short, so rearranging from it pulls
            // buttons forward from the pages after it.
            LinearLayout layout = removeExtension(ext);
            reArrangeExtensionLayouts(adapter.getItemPosition(layout));
            resetExtensionsIndex();
        }
    }

    /**
     * It sets all the extensions as per passed list.
     * @param newExtensionList
     */
    public void reArrangeAllExtensions(ArrayList<ExtensionConfig> newExtensionList) {
        // Applies the order of newExtensionList, where index counts only the extensions placed so
        // far. An enabled config with no extension is created at index. An existing extension
        // whose config is disabled is removed without advancing index. An existing one at the
        // wrong index is detached, not destroyed, and reinserted. Disabled configs with no
        // extension are skipped, and extensions not in the list end up after the placed ones.
        int index = 0;
        for(int i = 0; i < newExtensionList.size(); ++i) {
            ExtensionConfig extConfig = newExtensionList.get(i);
            MenuExtension ext = getExtensionByConfig(extConfig);

            if(ext == null && extConfig.isEnabled()){
                ext = createExtension(extConfig);
                addExtensionAt(ext, index++);
            } else if(ext != null && !extConfig.isEnabled()) {
                removeExtension(ext);
            } else if(ext != null) {
                if(ext.index != index) {
                    detachExtension(ext);
                    addExtensionAt(ext, index);
                }
                index++;
            }
        }
        // Insertions and removals above may have left any page over- or underfull, so every page
        // is rebalanced from the first.
        reArrangeExtensionLayouts(0);
        resetExtensionsIndex();
    }

    /**
     * Adds new extension with specified insert position (index)
     * @param ext
     * @param index
     * @return Index of the layout hosting the extension button.
     */
    private synchronized int addExtensionAt(MenuExtension ext, int index) {
        // index must lie between 0 and the list size. With 4 per page, index 9 goes to page 9 / 4
        // = 2, slot 9 % 4 = 1. A page is created when index points past the last page. The target
        // page may now hold more than VISIBLE_EXTS buttons, so callers rearrange afterwards, and
        // the orientation is applied so the new button matches the current screen.
        ext.setIndex(index);
        extensions.add(index, ext);
        int hostIndex = index / ConfigConsts.VISIBLE_EXTS;
        int childIndex = index % ConfigConsts.VISIBLE_EXTS;
        LinearLayout layout;
        if (hostIndex >= adapter.getActualCount()) layout = createAndAddNewLayout();
        else layout = (LinearLayout) adapter.getItem(hostIndex);
        ext.addButton(layout, childIndex);
        ext.addView(gallery, viewHost);
        try { ext.onConfigurationChanged(mMain.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE); }
        catch (Throwable t) { MLog.e(TAG, "Error in handling orientation change:", t); }
        return hostIndex;
    }

    /**
     * removes the extension.
     * @param ext
     */
    private synchronized LinearLayout removeExtension(MenuExtension ext) {
    	// Destroys the extension and detaches its view and button, but leaves rebalancing and
    	// renumbering to the caller. Returns the page that held the button, or null if the button
    	// had no parent.
    	extensions.remove(ext);
        try {
            ext.destroy();
        } catch (Throwable t) {
            MLog.e(TAG, "Error in destroying extension:", t);
        }
        if(ext.view != null) viewHost.removeView(ext.view);
        LinearLayout layout = (LinearLayout)ext.button.getParent();
        if(layout != null) layout.removeView(ext.button);
        return layout;
    }

    /**
     * Uses detach instead of destroy, so the same extension object can be added again by
     * addExtensionAt; reArrangeAllExtensions relies on this to move it.
     */
    private synchronized void detachExtension(MenuExtension ext) {
        try {
            ext.detach();
        } catch (Throwable t) {
            MLog.e(TAG, "Error in detaching extension:", t);
        }
        extensions.remove(ext);
    }

    /**
     * It re-arrange layout from fromPosition onwards
     * It merges first child of next layout if needed,
     * Once that is over, it removes the last layout if it has become empty
     * @param fromPosition
     */
    private synchronized void reArrangeExtensionLayouts(int fromPosition) {
        // The page count is read once; a page removed by deleteParent shortens the adapter, and
        // the null check stops the walk when getItem runs out. childCount is also read once,
        // before merging or splitting changes it; only the empty check reads the page again.
        int totalParents = adapter.getActualCount();
        for(int parentIndex = fromPosition; parentIndex < totalParents; ++parentIndex) {
            LinearLayout parent = (LinearLayout) adapter.getItem(parentIndex);
            if(parent == null) break;
            int childCount = parent.getChildCount();

            // An underfull page takes buttons from the pages after it.
            if(childCount < ConfigConsts.VISIBLE_EXTS) {
                mergeExtensions(parent, parentIndex, totalParents, childCount);
            }
            // An overfull page, for example after an insert, pushes its last buttons to the start
            // of the next page.
            if(childCount > ConfigConsts.VISIBLE_EXTS) {
                demergeExtensions(parent, parentIndex, totalParents);
            }
            // A page emptied by removals, with nothing left to pull in, is removed from the
            // adapter.
            if(parent.getChildCount() == 0){
                deleteParent(parent);
            }
        }
        // Checks the last page again for a page left empty at the end.
        if(adapter.getActualCount() == 0) return;
        LinearLayout parent = (LinearLayout) adapter.getItem(adapter.getActualCount()-1);
        if(parent.getChildCount() == 0) deleteParent(parent);
    }

    /**
     * Fills the gap of VISIBLE_EXTS - childCount slots with buttons taken from the following
     * pages. It stops at the last page or when the list runs out. Each button is detached from its
     * page and appended to the end of this one.
     */
    private synchronized void mergeExtensions(LinearLayout parent, int parentIndex, int totalParents, int childCount) {
        boolean isLandscape = mMain.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        for(int child = 0; (child < ConfigConsts.VISIBLE_EXTS - childCount) && (parentIndex + 1 != totalParents); ++child) {
            // The removed buttons already left the extensions list, so the first button of the next
            // page follows this page's childCount buttons, and each one pulled moves the next up.
            // Example, with 4 per page: after one removal from page 0, the old index 4 is now
            // index 3 = 0 * 4 + 3 + 0. This relies on the list order matching the order of
            // buttons across pages.
            int extIndex = parentIndex * ConfigConsts.VISIBLE_EXTS + childCount + child;
            // Fewer extensions remain than there are empty slots, so the page stays partly filled.
            if(extIndex >= extensions.size()) break;
            MenuExtension ext = extensions.get(extIndex);
            try {
                ext.detach();
            } catch (Throwable t) {
                MLog.e(TAG, "Error in detaching extension:", t);
            }
            // Keeps the moved extension's index equal to its list position.
            ext.setIndex(extIndex);
            ext.addButton(parent);
            ext.addView(gallery, viewHost);
            try { ext.onConfigurationChanged(isLandscape); }
            catch (Throwable t) { MLog.e(TAG, "Error in handling orientation change:", t); }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * While the page holds more than VISIBLE_EXTS buttons, its last button moves to slot 0 of the
     * next page, which is created if this is the last page. With 4 per page and 5 buttons on page
     * 1, extIndex = 1 * 4 + 5 - 1 = 8 goes first. Inserting each one at slot 0 keeps their order,
     * and the next page may overflow in turn for the caller's loop to handle.
     */
    private synchronized void demergeExtensions(LinearLayout parent, int parentIndex, int totalParents) {
        if((parentIndex + 1) == totalParents) createAndAddNewLayout();
        LinearLayout nextLayout = (LinearLayout) adapter.getItem(parentIndex + 1);
        boolean isLandscape = mMain.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        while(parent.getChildCount() > ConfigConsts.VISIBLE_EXTS) {
            int extIndex = parentIndex * ConfigConsts.VISIBLE_EXTS + parent.getChildCount() - 1;
            MenuExtension ext = extensions.get(extIndex);
            try {
                ext.detach();
            } catch (Throwable t) {
                MLog.e(TAG, "Error in detaching extension:", t);
            }
            ext.addButton(nextLayout, 0);
            ext.addView(gallery, viewHost);
            try { ext.onConfigurationChanged(isLandscape); }
            catch (Throwable t) { MLog.e(TAG, "Error in handling orientation change:", t); }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes the particular layout from list
     * @param layout
     */
    private void deleteParent(LinearLayout layout) {
        // Refreshes the dots because the page count changed.
        adapter.remove(layout);
        adapter.notifyDataSetChanged();
        adjustDots();
    }

    /**
     * Creates new layout and adds it to the gallery adapter
     * @return The new layout.
     */
    private LinearLayout createAndAddNewLayout() {
        // Builds a page the same way createExtensions does: screen width, weight sum VISIBLE_EXTS.
        // The dots are updated for the extra page.
        LinearLayout layout = new LinearLayout(mMain);
        LayoutParams params = new LayoutParams(mMain.getResources()
                .getDisplayMetrics().widthPixels, LayoutParams.WRAP_CONTENT);
        layout.setWeightSum(ConfigConsts.VISIBLE_EXTS);
        layout.setLayoutParams(params);
        adapter.add(layout);
        adapter.notifyDataSetChanged();
        adjustDots();
        return layout;
    }

    /**
     * It resets indices of all the extensions
     */
    private synchronized void resetExtensionsIndex(){
        // Needed after each insert or removal, because addExtensionAt only sets the index of the
        // extension it inserts.
        for(int i=0; i<extensions.size(); ++i) extensions.get(i).setIndex(i);
    }

    /**
     * Get Menu Extension by config
     */
    public synchronized MenuExtension getExtensionByConfig(ExtensionConfig extConfig) {
        // Compares config ids rather than config objects, so a fresh config for the same extension
        // finds the existing one. Returns null if none matches.
        MenuExtension extension;
        for(int i=0; i<extensions.size(); ++i) {
            extension = extensions.get(i);
            if(extension.getExtensionConfig().getId() == extConfig.getId()) return extension;
        }
        return null;
    }

    /**
     * It returns the position at which extension is expected to be inserted
     * @param extConfigPos Configured position of the extension.
     */
    private synchronized int getInsertPosition(int extConfigPos) {
        // Counts leading extensions until the first one with a larger configured position, so it
        // assumes the list is sorted by configured position. Equal positions go after the existing
        // ones. Example: positions 2, 5, 9 with a new position 5 give 2.
        int pos = 0;
        for(int i=0; i<extensions.size(); ++i) {
            MenuExtension extension = extensions.get(i);
            if(extension.getExtensionConfig().getPosition() <= extConfigPos) ++pos;
            else break;
        }
        return pos;
    }

    /**
     * Gets last insert position for add behavior, it is the case for new
     * extensions which is added at runtime or in-app, it uses
     * Math.max(extension position) + 1, but at least 1073741824.
     */
    public synchronized int getLastInsertPosition() {
        MLog.i(TAG, "Last Position: num extensions ", extensions.size());
        int maxPosition = 0;
        for(int i=0; i<extensions.size(); ++i) {
            MenuExtension extension = extensions.get(i);
            int pos = extension.getExtensionConfig().getPosition();
            maxPosition = Math.max(pos, maxPosition);
        }
        int pos;
        // Example: a maximum of 10 gives 1073741824, and a maximum of 1073741830 gives 1073741831.
        // A maximum of Integer.MAX_VALUE would wrap to Integer.MIN_VALUE.
        if(maxPosition > (LAST_POSITION_OFFSET)) pos = maxPosition + 1;
        else pos = 1 + LAST_POSITION_OFFSET;
        MLog.i(TAG, "Last Position: new position: ", pos);
        return pos;
    }

    /** Adjusts dots according to number of hosts */
    private void adjustDots() {
        // The dot count is the real page count. The selected dot is the gallery's virtual position
        // modulo that count. The early return on zero pages avoids a modulo by zero.
        final int actualExtHosts = adapter.getActualCount();
        if(actualExtHosts == 0) {
            MLog.e(TAG, "Gallary is empty.");
            return;
        }
        final Dots dots = (Dots)viewHost.findViewById(ResourceMappings.id.menuitem_dots);
        dots.setTotal(actualExtHosts);
        dots.setSelected((gallery.getSelectedItemPosition()) % actualExtHosts);
    }

    /**
     * Add extensions in toolbar.
     */
    public synchronized void addExtensions() {
        // Fills pages in order, moving to the next page after every VISIBLE_EXTS buttons; with 4
        // per page, parentIndex becomes 1 when extIndex reaches 4. It needs createExtensions to
        // have built enough pages first.
        int extIndex = 0, parentIndex = 0;
        while(extIndex < extensions.size()) {
            LinearLayout layout = (LinearLayout) adapter.getItem(parentIndex);
            MenuExtension ext = extensions.get(extIndex);
            ext.addButton(layout);
            ext.addView(gallery, viewHost);
            ++extIndex;
            if( extIndex % ConfigConsts.VISIBLE_EXTS == 0 ) ++ parentIndex;
        }
        gallery.setSpacing(0);
        gallery.setAdapter(adapter);
        final Dots dots = (Dots)viewHost.findViewById(ResourceMappings.id.menuitem_dots);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                 int position, long id) {
                 // The gallery position is virtual and can be huge, so it is reduced to a page
                 // number for the dots.
                 dots.setSelected(position % adapter.getActualCount());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                 dots.setSelected(0);
            }
        });
        // Start default from middle value
        int actualExtHosts = adapter.getActualCount();
        if(actualExtHosts == 0) return;
        // Starts near the middle of the virtual range, rounded down to a multiple of the page
        // count so the first page shows, which leaves room to scroll both ways. With 2 pages
        // getCount is Integer.MAX_VALUE, half is 1073741823, and 1073741823 % 2 = 1, so the
        // selection is 1073741822, page 0. With one page getCount is 1 and the selection is 0.
        gallery.setSelection((adapter.getCount()/2) - (adapter.getCount()/2 % actualExtHosts));
        adjustDots();
    }

    /**
     * Method to make particular extension button in
     * screen position
     * @param menuExtension
     */
    public synchronized void makeVisibleInToolbar(MenuExtension menuExtension) {
        // An extension not in the list gives -1, and -1 / VISIBLE_EXTS truncates to page 0.
        makeVisibleInToolbar(extensions.indexOf(menuExtension));
    }

    /**
     * Steps forward from the current virtual position until its page matches the target, so the
     * gallery only moves forward, by at most pages minus one. Example: 3 pages, selected
     * 1073741823 (page 0), target page 2 gives 1073741825.
     */
    public void makeVisibleInToolbar(int pos) {
        int index = pos / ConfigConsts.VISIBLE_EXTS;
        int selected = gallery.getSelectedItemPosition();
        while((selected % adapter.getActualCount()) != index) selected++;
        gallery.setSelection(selected);
    }

    /**
     * Does nothing for an unknown config; otherwise scrolls to the button's page before showing
     * the extension.
     */
    public void show(ExtensionConfig extConfig) {
        MenuExtension extension = getExtensionByConfig(extConfig);
        if(extension == null) return;
        makeVisibleInToolbar(extension);
        try { extension.show(false); }
        catch (Throwable t) { MLog.e(TAG, "Extension show failed:", t); }
    }

    /**
     * Process extension selection.
     * @param id Id of selected extension.
     */
    public synchronized boolean onExtensionSelected(int id) {
    	// Toggles each extension with the matching id and closes all others. Returns whether any
    	// matched.
    	boolean isHandled = false;
        for (MenuExtension ext : extensions) {
            if (ext.getId() == id) {
                try { ext.toggle(false); } catch (Throwable t) { MLog.e(TAG, "Extension toggle failed:", t); }
                isHandled = true;
            } else {
                try { ext.close(); } catch (Throwable t) { MLog.e(TAG, "Extension close failed:", t); }
            }
        }
        return isHandled;
    }

    /**
     * Initialize extensions on device orientation change.
     * @param isLandscape Device is in landscape mode.
     */
    public synchronized void onConfigurationChanged(boolean isLandscape) {
        // Dismisses the open contextual menu, then resets each page's width to the new screen
        // width before the extensions adjust to the orientation.
        if(contextualMenu != null &&
           contextualMenu.isShowing()) contextualMenu.dismiss();
        int width = mMain.getResources().getDisplayMetrics().widthPixels;
        for(int i=0; i<adapter.getActualCount(); i++) {
            LinearLayout layout = (LinearLayout) adapter.getItem(i);
            LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
        }
        for (MenuExtension ext : extensions) {
            try { ext.onConfigurationChanged(isLandscape); } catch (Throwable t) { MLog.e(TAG,
                    "Error in handling orientation change for extension", t); }
        }
    }

    /**
     * Adjusts the height of all extensions for the current orientation.
     */
    public synchronized void onHeightChanged() {
        boolean isLandscape = mMain.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        for (MenuExtension ext : extensions) {
            try { ext.adjustHeight(isLandscape); } catch (Throwable t) { MLog.e(TAG,
                    "Extension height adjust failed:", t); }
        }
    }

    /**
     * Re-Pop-up.
     */
    public synchronized void rePopupExtension() {
        // Only the first extension marked showing is scrolled to and shown again. If showing it
        // throws, the error is logged and the loop moves on to the next one.
        for (MenuExtension ext : extensions) {
            try {
                if (ext.isShowing) {
                    makeVisibleInToolbar(ext);
                    ext.show(true);
                    return;
                }
            } catch (Throwable t) { MLog.e(TAG, "Extension re-popup failed:", t); }
        }
    }

    /**
     * Hide menu extensions.
     */
    public synchronized void closeAll() {
        for (MenuExtension ext : extensions) {
            try { ext.close(); } catch (Throwable t) { MLog.e(TAG, "Extension hide failed:", t); }
        }
    }

    /**
     * Notifies extensions that a page started loading.
     */
    public synchronized void onPageStart(String url) {
        for (MenuExtension ext : extensions) {
            try { ext.onPageLoadStart(url); } catch (Throwable t) { MLog.e(TAG,
                    "error in handling page start:", t); }
        }
    }

    /**
     * Notifies extensions that a page finished loading.
     */
    public synchronized void onPageFinish(String url) {
        for (MenuExtension ext : extensions) {
            try { ext.onPageLoadFinish(url); } catch (Throwable t) {
                MLog.e(TAG, "Error in handling page finish:", t); }
        }
        // Starts the sync service after each finished page load until the config loader reports
        // fetching done.
        syncIfRequired();
    }

    private void syncIfRequired() {
        ExtensionsConfigLoader configLoader = Toolbar.getExtConfigLoader();
        if(!configLoader.isFetchingDone()) forceSync();
    }

    public void forceSync() {
        // The Intent is kept so that destroy() can stop the service.
        syncService = new Intent(mMain, ExtensionSyncService.class);
        mMain.startService(syncService);
    }

    /**
     * Handle back key press.
     */
    public synchronized boolean onBackKeyPressed() {
    	// Only extensions that are showing are asked, and the first one that handles the key ends
    	// the search.
    	boolean isHandled = false;
        for (MenuExtension ext : extensions) {
            try {
                if(ext.isShowing && ext.handleBackKeyPress()) {
                    isHandled = true;
                    break;
                }
            } catch (Throwable t) { MLog.e(TAG, "error in handling BACK key:", t); }
        }
        return isHandled;
    }

    public synchronized void onTabChanged(String aUrl) {
        for (MenuExtension ext : extensions) {
            try { ext.onTabChanged(aUrl); } catch (Throwable t) { MLog.e(TAG, "Error in handling tab switch:", t); }
        }
    }

    /**
     * Pending sync changes are applied only when the activity stops. The toast appears only when
     * debug display is on.
     */
    public void onActivityStop() {
        if(isToolbarChanged) {
            if(Toolbar.isShowDebugOn())
                Toast.makeText(mMain, "Updating toolbar", Toast.LENGTH_LONG).show();
            updateToolbar();
        }
    }

    /**
     * Pause menu extensions
     */
    public synchronized void onActivityPause() {
        for (MenuExtension ext : extensions) {
            try { ext.pause(); } catch (Throwable t) { MLog.e(TAG, "Extension pause failed:", t); }
        }
    }

    /**
     * Resume menu extension
     */
    public synchronized void onActivityResume() {
        for (MenuExtension ext : extensions) {
            try { ext.resume(); } catch (Throwable t) { MLog.e(TAG, "Extension resume failed:", t); }
        }
    }

    /**
     * Propagate events to extension that need fb login event.
     * @param url
     */
    public synchronized void onFBLogin(String url) {
        for (MenuExtension ext : extensions) {
            // Only extensions implementing FbEventListener receive login events.
            if (ext instanceof FbEventListener) {
                try { ((FbEventListener)ext).onLogin(url); } catch (Throwable t) {
        			MLog.e(TAG, "Error in handling fb login:", t); }
            }
        }
    }

    /**
     * Propagate events to extension that need fb logout event.
     */
    public synchronized void onFBLogOut() {
        for (MenuExtension ext : extensions) {
            if (ext instanceof FbEventListener) {
                try { ((FbEventListener)ext).onLogOut(); } catch (Throwable t) {
        			MLog.e(TAG, "Error in handling fb logout:", t); }
            }
        }
    }

    /**
     * Handles options menu item selection.
     * @param item
     */
    public synchronized boolean onOptionsItemSelected(MenuItem item) {
    	// The first showing extension's answer is returned even when false. If it throws, the
    	// error is logged and the next showing extension is tried.
    	boolean isHandled = false;
        for (MenuExtension ext : extensions) {
            try {
                if(ext.isShowing) {
                    isHandled = ext.onOptionsItemSelected(item);
                    return isHandled;
                }
            } catch (Throwable t) { MLog.e(TAG, "Option item selection failed:", t); }
        }
        return isHandled;
    }

    /**
     * @return the number of extensions
     */
    public int getTotalExtensions()
    {
        return extensions.size();
    }

    /**
     * @param extension
     * @return Position of the extension button, or -1 if not found.
     */
    public int getButtonPosition(MenuExtension extension)
    {
        return extensions.indexOf(extension);
    }

    /**
     * Matches by config id. Returns the list position, or -1 if no extension matches.
     */
    public synchronized int getButtonPosition(ExtensionConfig extConfig) {
        int i = 0;
        for (MenuExtension ext : extensions) {
            if (ext.getExtensionConfig().getId() == extConfig.getId()) return i;
            ++i;
        }
        return -1;
    }

    /**
     * Returns a new list in toolbar order, so the caller can change it without touching the
     * extensions.
     */
    public synchronized ArrayList<ExtensionConfig> getAllExtensionsConfigs() {
        ArrayList<ExtensionConfig> extConfigs = new ArrayList<ExtensionConfig>();
        for (MenuExtension extension : extensions) extConfigs.add(extension.getExtensionConfig());
        return extConfigs;
    }

    /**
     * @return the isToolbarChanged
     */
    public boolean isToolbarChanged()
    {
        return isToolbarChanged;
    }

    /**
     * @param isToolbarChanged the isToolbarChanged to set
     */
    public void setToolbarChanged(boolean isToolbarChanged)
    {
        // Acts only when the value changes. Switching to true starts a new, empty pending list and
        // drops any earlier one. Switching to false leaves the list as it is.
        if(this.isToolbarChanged != isToolbarChanged) {
            this.isToolbarChanged = isToolbarChanged;
            if(isToolbarChanged){
                MLog.i(TAG, "Toolbar needs to be updated");
                extsToUpdate = new ArrayList<ExtensionConfig>();
            }
        }
    }

    public void extensionUpdated(ExtensionConfig extensionConfig) {
        // Locks the list itself, the same lock updateToolbar holds while it walks the list.
        synchronized(extsToUpdate) {
            extsToUpdate.add(extensionConfig);
        }
    }

    /**
     * update toolbar which extensions changed during sync
     */
    private synchronized void updateToolbar() {
        // Disabled configs are skipped. An enabled config with no extension is added unless it has
        // expired. An existing one is removed if expired and rebuilt otherwise. The list is not
        // emptied here; the next setToolbarChanged(true) replaces it.
        MLog.i(TAG, "Updating toolbar");
        synchronized(extsToUpdate) {
            for(ExtensionConfig extConfig : extsToUpdate) {
                if(extConfig.isEnabled()) {
                    MenuExtension extension = getExtensionByConfig(extConfig);
                    if(extension == null && !extConfig.isExpired()) {
                        MLog.i(TAG, "Adding: " + extConfig.getLabel());
                        onExtensionAdded(extConfig);
                    }
                    if(extension != null) {
                        if(extConfig.isExpired()) {
                            MLog.i(TAG, "Removing expired: " + extConfig.getLabel());
                            onExtensionRemoved(extConfig);
                        } else {
                            MLog.i(TAG, "Updating: " + extConfig.getLabel());
                            onExtensionChanged(extConfig);
                        }
                    }
                }
            }
            isToolbarChanged = false;
        }
    }

    /**
     * Gets the single instance of this class.
     * @param activity Activity handle.
     */
    public static MenuExtensionAdapter getInstance(MainActivity activity) {
        // Created lazily. Once an instance exists, the activity passed to later calls is ignored.
        if(instance == null) instance = new MenuExtensionAdapter(activity);
        return instance;
    }

    /**
     * @return Instance of MenuExtensionAdapter
     */
    public static MenuExtensionAdapter getInstance() {
        // Returns null before the first getInstance(activity) call and after destroy().
        return instance;
    }

    /**
     * Destroy instance of MenuExtensionAdapter
     */
    public static void destroy() {
        // Stops the sync service, destroys every extension and drops the held views and lists
        // before the singleton is reset. ExtensionProxy.clear() runs even when there was no
        // instance.
        if(instance != null && instance.extensions != null) {
            if(instance.syncService != null) instance.mMain.stopService(instance.syncService);
            instance.clear();
            instance.mMain = null;
            instance.gallery = null;
            instance.viewHost = null;
            if(instance.contextualMenu != null) instance.contextualMenu.destroy();
            instance.contextualMenu = null;
            instance.adapter = null;
            instance.extensions = null;
            instance.extsToUpdate = null;
        }
        instance = null;
        ExtensionProxy.clear();
    }

    public void refreshToolbar() {
        // adapter is null after destroy(), hence the check.
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Items are the page layouts. With two or more pages it reports Integer.MAX_VALUE items, and
     * each position is mapped to a page by modulo. Example: with 3 pages, position 7 is page 7 % 3
     * = 1.
     */
    private class ExtensionGalleryAdapter extends BaseAdapter
    {
        private ArrayList<View> views = new ArrayList<View>();

        public ExtensionGalleryAdapter() {}

        public synchronized void clear() {
            views.clear();
        }

        @Override
        public synchronized int getCount()
        {
            // With 0 or 1 page the real count is reported, so a single page does not wrap around.
            return ((views.size() < 2)? views.size() : Integer.MAX_VALUE);
        }

        public synchronized int getActualCount()
        {
            return views.size();
        }

        @Override
        public synchronized Object getItem(int position)
        {
            // On an empty list the position stays unchanged and the range check then returns null.
            if(views.size() != 0) position %= views.size();
            return (position >= views.size()) ? null : views.get(position);
        }

        @Override
        public synchronized long getItemId(int position)
        {
            return ((views.size() != 0)? position % views.size() : position);
        }

        @Override
        public synchronized View getView(int position, View convertView, ViewGroup parent)
        {
            // Always returns the stored page view and never uses convertView, so the same page
            // object is reused at every virtual position that maps to it.
            int i = ((views.size() != 0) ? position % views.size() : position);
            return views.get(i);
        }

        public synchronized void add(View view)
        {
            views.add(view);
        }

        public synchronized void remove(View view)
        {
            views.remove(view);
        }

        public synchronized int getItemPosition(View item)
        {
            // Returns -1 for a page that is no longer in the adapter.
            return views.indexOf(item);
        }
    }
}
