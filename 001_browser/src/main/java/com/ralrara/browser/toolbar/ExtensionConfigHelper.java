package com.ralrara.browser.toolbar;

import android.app.Activity;

import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;

import java.util.HashMap;

/**
 * An object of this class is used to create and delete ExtensionConfig objects.  
 *
 */
public class ExtensionConfigHelper {
	
	private static final String TAG = ExtensionConfigHelper.class.getName(); 
	
	private ExtensionConfig extConfig;

	/**
	 * Creates a helper for the given extension config.
	 * @param ec Extension config to work on
	 */
	public ExtensionConfigHelper(ExtensionConfig ec) {
		MLog.enable(TAG);
		this.extConfig = ec;
	}
	
	/**
	 * Creates a local web extension config and logs the same. 
	 * @param activity Activity in whose UI thread the UI changes will be applied.
	 * @param type Type of the extension.
	 * @param label Name of the extension as appears in drop-down menu and toolbar buttons, 
	 * e.g. "Facebook", "Bookmarks"
	 * @param urlString URL of label e.g. "https://www.facebook.com"
	 * @param pageTitle Title of page at the URL
	 * @param userAgent User agent of the page
	 * @param pos Button position of the extension
	 */
	public void createExtensionConfigAndLog(final Activity activity, final String type, final String label, final String urlString, final String pageTitle, final String userAgent, final int pos) {
		// Creating and persisting run on a worker thread. Any Throwable is logged and swallowed,
		// so a failure leaves the toolbar unchanged and the caller gets no signal.
		ThreadWrapper.executeInWorkerThread(new Task() {
			
			@Override
			public void execute() {
				try { 
					// This replaces the helper's config. Rename or delete calls made before this
					// task runs still act on the previous config.
					extConfig =  ExtensionConfigManager.getInstance().createLocalWebExtension(type, label, urlString, pageTitle, userAgent, pos);
					extConfig.persist();
					// The config is persisted before the UI is updated, so the adapter only sees
					// configs that have already been handed to persistence.
					logAndShowExtension(activity, extConfig, urlString);		 			
				} catch (Throwable t) {
					MLog.e(TAG, "Error in creating and storing local web extension: ", t);
				}
			}
		});
	}

	/**
	 * Logs the new extension added and displays it on UI.
	 * @param activity Activity in whose UI thread the UI changes will be applied.
	 * @param extConfig ExtensionConfig object that was added
	 * @param urlString URL string
	 */
    private void logAndShowExtension(final Activity activity, final ExtensionConfig extConfig, final String urlString) {
    	// Adapter and toolbar changes must happen on the UI thread. The logged and shown position
    	// is the one the adapter returns, which may differ from the requested pos.
    	ThreadWrapper.executeInUiThread(activity, new Task() {
    		
 			@Override
 			public void execute() {
 				int btnPos = MenuExtensionAdapter.getInstance().onExtensionAdded(extConfig);
 				HashMap<String, String> eventMap = new HashMap<String, String>();
 				eventMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
 				eventMap.put("id", String.valueOf(extConfig.getId()));
 				eventMap.put("source", String.valueOf(extConfig.getSource()));
 				eventMap.put("url", urlString);
 				eventMap.put("pos", String.valueOf(btnPos));
 				AnalyticsProvider.getProvider().logEvent("EXTENSION_ADDED", eventMap);
 				MenuExtensionAdapter.getInstance().makeVisibleInToolbar(btnPos);
 			}
 		}); 
	}

	/**
	 * Renames the label.
	 * @param newName The new name of the extension
	 * @param lastModified Last modified date
	 * @param sig Signature of the extension's new name
	 */
    public void renameExtensionConfigLabel(String newName, String lastModified, int sig) {
    	// A null name keeps the old label, but lastModified and signature are always overwritten.
    	// A sig of -42 is stored as "-42".
    	if (newName != null) {
    		extConfig.setLabel(newName);
    	}
        extConfig.setLastModified(lastModified);
        extConfig.setSignature(String.valueOf(sig));
     	
    	// This runs on the caller's thread. The config is persisted before the adapter is
    	// notified.
    	extConfig.persist();
    	MenuExtensionAdapter.getInstance().onExtensionChanged(extConfig);
    }

    /**
     * Deletes the given extension config if it is user created or arbitrary, otherwise does not delete and just marks it as disabled.
     * @param position Button position of the extension
     */
    public void deleteExtensionConfigAndLog(int position) {
		
    	HashMap<String, String> eventMap = new HashMap<String, String>();
		// Only user-created or arbitrary configs are removed. The url is logged only for removed
		// configs.
		if (extConfig.isUserCreated() || extConfig.isArbitrary()) {
    		extConfig.delete();
    		eventMap.put("url", extConfig.getUrl());
    	} else {
        	// other configs are not deleted but marked as disabled
        	extConfig.setEnabled(false);
        	extConfig.persist();    
        }
		eventMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
		// id and source come from the in-memory object, so they stay readable after delete.
		eventMap.put("id", String.valueOf(extConfig.getId()));
		eventMap.put("source", String.valueOf(extConfig.getSource()));
		eventMap.put("pos", String.valueOf(position));
 		AnalyticsProvider.getProvider().logEvent("EXTENSION_REMOVED", eventMap);  
        
        MenuExtensionAdapter.getInstance().onExtensionRemoved(extConfig);
	}
    
}
