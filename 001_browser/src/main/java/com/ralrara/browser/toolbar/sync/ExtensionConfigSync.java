/*
 * Applies the changes found by the config loader, downloading icons and plugins asynchronously and
 * persisting each extension only once every download it depends on has succeeded. doSync hands
 * this object to the loader as both listeners, and the loader then calls onPluginChanged and
 * onExtensionChanged. Non-web extensions are persisted by whichever of their icon or plugin
 * callbacks finishes last. Web-type extensions whose icon changed are collected in webExtensions,
 * guarded by synchronizing on that list, and are persisted together with the web plugin held in
 * webPluginConfig only when that plugin and all of their icons have succeeded.
 */
package com.ralrara.browser.toolbar.sync;

import android.content.Context;

import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionConfig.DownloadStatus;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.ExtensionDrawable;
import com.ralrara.browser.toolbar.ExtensionDrawableDownloadListener;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.plugin.PluginConfig;
import com.ralrara.browser.toolbar.plugin.PluginConfigManager;
import com.ralrara.browser.toolbar.plugin.PluginDownloadListener;
import com.ralrara.browser.toolbar.plugin.PluginDownloadManager;
import com.ralrara.browser.toolbar.plugin.PluginManager;
import com.ralrara.browser.toolbar.sync.ExtensionsConfigLoader.ExtensionChangeListener;
import com.ralrara.browser.toolbar.sync.ExtensionsConfigLoader.PluginChangeListener;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.ResultTask;
import com.ralrara.browser.utils.ThreadWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExtensionConfigSync implements
                                ExtensionChangeListener,
                                PluginChangeListener {
        
        private static final String TAG = ExtensionConfigSync.class.getName();
        private Context context = null;
        private ExtensionsConfigLoader extConfigLoader = null;
        /**
         * Pending web, bookmarklet and bookmark extensions whose icon changed; the list is emptied
         * only after a successful batch persist, so entries wait across callbacks until the batch
         * can be written.
         */
        private ArrayList<ExtensionConfig> webExtensions = new ArrayList<ExtensionConfig>();
        /**
         * Holds the web-type plugin reported during this sync. While null, the batch is not gated
         * on a plugin and uses the stored web plugin instead.
         */
        private PluginConfig webPluginConfig;
        
        public ExtensionConfigSync(Context context,ExtensionsConfigLoader extConfigLoader) {
                this.context = context;
                this.extConfigLoader = extConfigLoader;
                MLog.enable(TAG);
        }
        
        
        /**
         * Both listener arguments are this object, so every change the loader reports comes back
         * to the callbacks below.
         */
        public void doSync() {
                extConfigLoader.loadMenuExtensionDefinations(context, this, this);
        }
        
        
        //Extension Plugin listeners
        
        @Override
        public void onPluginChanged(final PluginConfig pluginConfig,boolean requiredDownload) {
                // A plugin that needs no download is handled as an immediate success. Otherwise it
                // is downloaded and integrity-checked before its result is recorded.
                MLog.i(TAG, "Plugin changed : ", pluginConfig," ",requiredDownload);
                
                // Setting INITIATED before anything else means that a web plugin blocks
                // persistWebPluginAndExtensions until its own result arrives.
                pluginConfig.downloadStatus = DownloadStatus.INITIATED;
                
                if (pluginConfig.type == PluginConfig.PLUGIN_TYPE_WEB) {
                        webPluginConfig = pluginConfig;
                }
                
                if (!requiredDownload) {
                        handlePluginDownloadResult(pluginConfig, true);
                } else {
                          // The download and integrity-check helpers take an ExtensionConfig, so a
                          // placeholder carrying only a name and this plugin config is built for
                          // them.
                          final ExtensionConfig dummy = new ExtensionConfig();
                          dummy.setName("Global Plugin " + pluginConfig.name);
                          dummy.setPluginConfig(pluginConfig); 
                        
                        PluginDownloadManager.downloadPlugin(context, dummy, new PluginDownloadListener() {
                                
                                @Override
                                public void onDownloadResult(boolean result) {
                                        
                                        MLog.i(TAG, "### plugin download result for ",pluginConfig.name," is ",result);
                                        
                                        if(result) {
                                                // The integrity check runs only after a successful
                                                // download; a failed check deletes the plugin file
                                                // and counts as a failure.
                                                result = isValidPlugin(dummy);
                                        }
                                        
                                        handlePluginDownloadResult(pluginConfig, result);
                                }
                        });
                }
        }
        
        /**
         * There are four outcomes. A non-web plugin that failed is marked FAIL. A non-web plugin
         * that succeeded is marked SUCCESS and stored at once. A web plugin that succeeded is
         * marked SUCCESS and triggers the batch persist, which stores it with the web extensions.
         * A failed web plugin is marked FAIL, which keeps the batch pending. Errors are only
         * logged.
         */
        private void handlePluginDownloadResult(PluginConfig pluginConfig,boolean result) {
                try {
                        if (!result && pluginConfig.type != PluginConfig.PLUGIN_TYPE_WEB) {
                                
                                pluginConfig.downloadStatus = DownloadStatus.FAIL;
                                
                        } else if (pluginConfig.type != PluginConfig.PLUGIN_TYPE_WEB) {
                                
                                pluginConfig.downloadStatus = DownloadStatus.SUCCESS;
                                PluginConfigManager.getInstance().storePluginConfig(pluginConfig);
                                
                        } else if (result) {
                                
                                pluginConfig.downloadStatus = DownloadStatus.SUCCESS;
                                persistWebPluginAndExtensions();
                        } else {
                                
                                pluginConfig.downloadStatus = DownloadStatus.FAIL;
                                        
                        }
                } catch (Throwable t) {
                        MLog.e(TAG, "Error in handling plugin download for " + pluginConfig.name, t);
                }
        }
        
        /**
         * On a failed check, the file named by getPluginName is deleted from the plugin directory
         * and false is returned.
         */
        private boolean isValidPlugin(ExtensionConfig extConfig) {
                
                boolean result = false;
                
                boolean integrityCheck=PluginManager.pluginIntegrityCheck(extConfig);
                if(!integrityCheck) {
                        MLog.e(TAG, "Plugin ", extConfig.getPluginName(), " failed integrity check and hence will not be updated");

                        //delete the plugin
                        File plugin=new File(Preferences.getInstance().getPluginDir(),extConfig.getPluginName());
                        plugin.delete();
                } else {
                        result = true;
                }
                
                return result;
        }
        
        // Extension listeners
        
        @Override
        public void onExtensionChanged(final ExtensionConfig extConfig,boolean iconChanged,boolean pluginChanged) {
                
                // The icon and the plugin are downloaded independently. A step with nothing to
                // download is marked SUCCESS straight away, so persistExtensionConfig only waits
                // for the downloads that were actually started.
                extConfig.setIconChanged(iconChanged);
                
                if(iconChanged) {
                        //Download icon first
                		MLog.i(TAG, "Starting to download icon for: ", extConfig.getName());
                        
                        extConfig.setIconDownloadstatus(DownloadStatus.INITIATED);
                        
                        boolean isWebExtension = false;
                        String type = extConfig.getType();
                        if(type.equalsIgnoreCase("web") || type.equalsIgnoreCase("bookmarklet") || 
                        		           type.equalsIgnoreCase("bookmark")) {

                        	isWebExtension = true;
                        	
                        }
                        
                        // Only web-type extensions with a changed icon join the batch; a web
                        // extension with an unchanged icon is not added here.
                        if(isWebExtension) {
                                synchronized (webExtensions) {
                                        webExtensions.add(extConfig);
                                }  
                        }
                        
                        ExtensionDrawable extDrawable = new ExtensionDrawable(extConfig);
                        final boolean webExtension = isWebExtension;
                        extDrawable.startFetchIconThread(true, false, new ExtensionDrawableDownloadListener() {
                                
                                @Override
                                public void onDownloadResult(boolean result) {
                                        
                                        MLog.i(TAG, "### icon download result for ",extConfig.getName()," is ",result);
                                        
                                        try {
                                                if(result) {
                                                        
                                                        extConfig.setIconDownloadstatus(DownloadStatus.SUCCESS);
                                                        
                                                        // For example, with both the icon and the plugin
                                                        // changed, the first callback to finish finds the
                                                        // other status still INITIATED and only logs. The
                                                        // second callback then sees both statuses at SUCCESS
                                                        // and persists.
                                                        if(webExtension) {
                                                                persistWebPluginAndExtensions();
                                                        } else {
                                                                persistExtensionConfig(extConfig);
                                                        }
                                                } else {
                                                        extConfig.setIconDownloadstatus(DownloadStatus.FAIL);
                                                }
                                        } catch(Throwable e) {
                                                
                                                MLog.e(TAG, "Error in handling drawable download for " + extConfig.getName(), e);
                                        }
                                }
                        });
                        
                } else {
                        extConfig.setIconDownloadstatus(DownloadStatus.SUCCESS);
                }
                
                if(pluginChanged) {
                        
                		MLog.i(TAG, "Starting plugin download for : ", extConfig.getName()," plugin: ",extConfig.getPluginName());
                        extConfig.setPluginDownloadstatus(DownloadStatus.INITIATED);
                        
                        PluginDownloadManager.downloadPlugin(context, extConfig, new PluginDownloadListener() {
                                
                                @Override
                                public void onDownloadResult(boolean result) {
                                        
                                        MLog.i(TAG, "### plugin download result for ",extConfig.getName()," is ",result);
                                        
                                        // A failed download changes no status, so the plugin stays
                                        // INITIATED and the extension is never persisted by
                                        // persistExtensionConfig in this sync.
                                        if(result) {
                                                
                                                try {
                                                        
                                                        if(isValidPlugin(extConfig)) {
                                                                extConfig.setPluginDownloadstatus(DownloadStatus.SUCCESS);
                                                                persistExtensionConfig(extConfig);
                                                        } else {
                                                                extConfig.setPluginDownloadstatus(DownloadStatus.FAIL);
                                                        }
                                                } catch(Throwable e) {
                                                        
                                                        MLog.e(TAG, "Error in handling plugin download for " + extConfig.getName(), e);
                                                }
                                        }
                                }
                        });
                } else {
                        extConfig.setPluginDownloadstatus(DownloadStatus.SUCCESS);
                }
                
                // With nothing to download, both statuses were just set to SUCCESS, so the config
                // is persisted right away.
                if(!iconChanged && !pluginChanged) {
                        persistExtensionConfig(extConfig);
                }
        }
        
        
        /**
         * Acts as the gate for non-web persistence: it writes only when both the icon and the
         * plugin status are SUCCESS, and otherwise logs both statuses.
         */
        private void persistExtensionConfig(ExtensionConfig extensionConfig) {
                
                if(extensionConfig.getIconDownloadstatus()==DownloadStatus.SUCCESS && extensionConfig.getPluginDownloadstatus()==DownloadStatus.SUCCESS) {
                        
                		MLog.i(TAG, "### Updating extension: ", extensionConfig.getName());
                                                                                                                                                                                                                                       
                        //check if we need to rename icon                               
                        if(extensionConfig.isIconChanged()) {
                                // A changed icon was fetched into a temporary file, which must be
                                // moved to its final name before persisting so the stored path
                                // points at the real file.
                                renameIcon(extensionConfig);
                        }
                        
                        extensionConfig.persist();
                        notifyExtensionChanged(extensionConfig);
                        
                } else {
                	MLog.e(TAG, "### Could not update extension: ", extensionConfig.getName()," icon: ",extensionConfig.getIconDownloadstatus(),
                                       " plugin: ",extensionConfig.getPluginDownloadstatus());
                }
        }
        
        /**
         * Called from each web icon success and from the web plugin success; only the call that
         * finds every dependency done actually writes.
         */
        private void persistWebPluginAndExtensions() {                                         
                synchronized (webExtensions) {
                        
                		boolean shouldUpdate = true;
                		
                		if(webPluginConfig!=null) {
                			// A reported web plugin blocks the batch until its status is SUCCESS;
                			// INITIATED or FAIL both keep it waiting.
                			shouldUpdate = (webPluginConfig.downloadStatus==DownloadStatus.SUCCESS);
                        }
                        
                        if (shouldUpdate) {
                                // Once any batched icon is not SUCCESS, the flag stays false. For
                                // example, with 3 queued icons and 2 finished, nothing is written,
                                // and the third icon's callback passes the check.
                                for (ExtensionConfig extensionConfig : webExtensions) {
                                        if(!(shouldUpdate && extensionConfig.getIconDownloadstatus() == DownloadStatus.SUCCESS)) {
                                                shouldUpdate = false;
                                        }                
                                }
                        }
                        
                        if (shouldUpdate) {
                                
                        	PluginConfig latestWebPlugin = null;
                        	if(webPluginConfig!=null) {
                        		// The freshly downloaded plugin is stored first and attached to
                        		// every extension; without one, the plugin already stored for the
                        		// web type is used.
                        		PluginConfigManager.getInstance().storePluginConfig(webPluginConfig);
                                 latestWebPlugin = webPluginConfig;
                        	} else {                       		                     		
                        		latestWebPlugin = PluginConfigManager.getInstance().getPluginConfigByType(PluginConfig.PLUGIN_TYPE_WEB);
                        	}

                                for (ExtensionConfig extensionConfig : webExtensions) {
                                        
                                        MLog.i(TAG, "### Updating web extension: ", extensionConfig.getName());
                                        
                                        if(extensionConfig.isIconChanged()) {
                                                renameIcon(extensionConfig);
                                        }
                                                
                                        extensionConfig.setPluginConfig(latestWebPlugin);
                                        extensionConfig.persist();
                                        notifyExtensionChanged(extensionConfig);        
                                }
                                
                                // The stores above run on the worker thread: wait for them so the read sees them.
                                ThreadWrapper.executeInWorkerThreadBlocked(new ResultTask() {
                                        public Object execute() {
                                                return null;
                                        }
                                }, new ArrayList<Object>(), 10000);
                                // The stored web configs are all re-pointed at the same plugin as
                                // well, including web extensions that were never in this batch.
                                List<ExtensionConfig> extConfigs = ExtensionConfigManager.getInstance().getWebExtensionConfigs();
                                
                                for(ExtensionConfig extConfig: extConfigs) {                
                                	MLog.i(TAG, "Updating plugin congfig for : ", extConfig.getName());
                                        extConfig.setPluginConfig(latestWebPlugin);
                                        extConfig.persist();
                                        notifyExtensionChanged(extConfig);
                                }
                                
                                //success processing hence clear this web ext list
                                webExtensions.clear();
                        }
                }        
        }
        
        /**
         * getLocalDrawableFile(true) gives the temporary path and getLocalDrawableFile(false)
         * gives the final one. The temporary file is moved, any leftover is removed, and the
         * config is pointed at the final path.
         */
        private void renameIcon(ExtensionConfig extensionConfig) {
        	MLog.i(TAG, "Renaming tmp icon for ", extensionConfig.getName());
                String tmpIconName = extensionConfig.getLocalDrawableFile(true);
                String iconName = extensionConfig.getLocalDrawableFile(false);
                
                final File tmpIcon=new File(tmpIconName);
                final File newIcon=new File(iconName);
                
                tmpIcon.renameTo(newIcon);
                tmpIcon.delete();
                
                extensionConfig.setButtonImageFilePath(iconName);
        }
        
        /**
         * The adapter singleton can be null, in which case no UI is told about the change;
         * otherwise the toolbar is flagged as changed and the updated config is passed on.
         */
        private void notifyExtensionChanged(ExtensionConfig extentionConfig) {
                
                MenuExtensionAdapter mExtensionAdapter=MenuExtensionAdapter.getInstance();
                
                if(mExtensionAdapter!=null) {
                        mExtensionAdapter.setToolbarChanged(true);
                        mExtensionAdapter.extensionUpdated(extentionConfig);
                }
                        
        }
}
