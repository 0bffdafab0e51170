/*
 * Stands in on the toolbar for an extension whose plugin is not yet usable, starting with its
 * label and the error icon. A manual tap downloads the plugin through PluginDownloadManager, while
 * loadPluginInThread shows the real image and loads a plugin through PluginLoadManager. On
 * success, after a version check on the load path, MenuExtensionAdapter recreates the extension
 * from the same config, passing whether the user tapped meanwhile; on failure the error icon is
 * shown again. A static counter tracks proxies created but not yet replaced.
 */
package com.ralrara.browser.toolbar;

import android.view.LayoutInflater;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.toolbar.plugin.PluginDownloadListener;
import com.ralrara.browser.toolbar.plugin.PluginDownloadManager;
import com.ralrara.browser.toolbar.plugin.PluginLoadListener;
import com.ralrara.browser.toolbar.plugin.PluginLoadManager;
import com.ralrara.browser.toolbar.plugin.PluginManager;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.SoftwareVersion;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;
import com.ralrara.browser.widget.HLTouchText;

public class ExtensionProxy extends MenuExtension implements PluginDownloadListener, 
                                          PluginLoadListener {
   private static final String TAG = ExtensionProxy.class.getName();
   /**
    * Set when the user taps while a plugin load is running, and handed to recreateExtension.
    */
   private boolean isClicked;
   /**
    * Set by loadPluginInThread and never cleared here; while set, drawable updates reach the
    * button and taps are only recorded.
    */
   private boolean showOriginalIcon;
   /**
    * Proxies constructed minus those replaced through recreateExtension; three created and one
    * replaced leaves 2.
    */
   private static int total = 0;
   
   
   public ExtensionProxy(MainActivity context, ExtensionConfig extension) {
      super(context, extension);
      total++; 
   }      

   @Override
   protected void init() {
      MLog.enable(TAG);
      button = (HLTouchText) LayoutInflater.from(context)
                      .inflate(ResourceMappings.layout.menubar_proxy_button, null);
      button.setText(extensionConfig.getLabel());
      showErrorIcon();
   }
   
   /**
    * Ignored until loading starts, so an image change does not replace the error icon of a proxy
    * still awaiting download.
    */
   @Override
   public void onDrawableChanged() {
      if (showOriginalIcon) {
         super.onDrawableChanged();
      }
   }   
   
   /**
    * Automatic shows do nothing; a manual tap either waits for the running load or starts a
    * download.
    */
   @Override
   public void show(boolean isAuto) {
      if (!isAuto) {
         if (showOriginalIcon) {
            isClicked = true;            
            MLog.i(TAG, "Delaying click response as preparing plugin");
         } else {
            MLog.i(TAG, "Downloading plugin if required");
            runDownloadTaskIfRequired();
         }
      }      
   }   

   /**
    * The button blinks while the download runs; the result arrives in onDownloadResult.
    */
   public void runDownloadTaskIfRequired() {
         MLog.startProfiling("Proxy: downloading plugin " + extensionConfig.getPluginName());
         PluginDownloadManager.downloadPlugin(context, extensionConfig, this);
         button.setBlinking(true);
   }
   
   /**
    * May be called off the UI thread, so the work is posted there and isDestroyed is read at that
    * point.
    */
   @Override
   public void onDownloadResult(final boolean success) {
      MLog.endProfiling("Proxy: downloading plugin " + extensionConfig.getPluginName());
      ThreadWrapper.executeInUiThread(context, new Task() {

         @Override
         public void execute() {
            if (!isDestroyed) {
               try {                         
                  if (success) {
                     MLog.startProfiling("Proxy: recreation extension " + extensionConfig.getLabel());
                     total--;
                     MenuExtensionAdapter.getInstance().recreateExtension(extensionConfig, isClicked);
                     MLog.endProfiling("Proxy: recreation extension " + extensionConfig.getLabel());
                  } else {
                     showErrorIcon();
                  }
               } catch (Throwable e) {
                  MLog.e(TAG, "Error in handling plugin download:", e);
               }
            }                     
         }
         
      });            
   }   
      
   /**
    * Puts the config's image, when it has one, on the button's normal, disabled and selected
    * states, so the real icon shows while the plugin loads.
    */
   public void loadPluginInThread() {
      MLog.startProfiling("Proxy: plugin loading " + extensionConfig.getPluginName());
      showOriginalIcon = true;
      if (extensionConfig.getButtonImage() != null) {
         button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
         button.setDisabledImage(extensionConfig.getButtonImage());
         button.setSelectedImage(extensionConfig.getButtonImage(), 
                                 context.getResources()
                                        .getDrawable(ResourceMappings.drawable.ic_menu_highlight), 
                                 -1);
      }
      PluginLoadManager.loadPlugin(context, extensionConfig, this);
   }
   
   /**
    * Unlike the download path, a loaded plugin must pass PluginManager.isValidPlugin for its
    * declared version; an invalid plugin or a failing check shows the error icon and leaves the
    * proxy in place.
    */
   @Override
   public void onPluginLoaded(boolean isSuccess) {   
      MLog.endProfiling("Proxy: plugin loading " + extensionConfig.getPluginName());
      
      if (!isDestroyed) {
         try {                  
            if (isSuccess) {
               MLog.i(TAG, "**** Got plugin load success for ", extensionConfig.getLabel(),
                     " plugin: ", extensionConfig.getPluginName());                                        
   
               try {
                  SoftwareVersion pluginVersion = new SoftwareVersion(extensionConfig.getPluginVersion());
                  boolean isPluginCompatible = PluginManager.isValidPlugin(context, extensionConfig.getPluginPath(), pluginVersion);
                  
                  if (!isPluginCompatible) {
                     MLog.e(TAG, "Plugin is not compatible for ", extensionConfig.getLabel(),
                           " plugin: ", extensionConfig.getPluginName());
                     showErrorIcon();
                     return;
                  }
               } catch (Throwable e) {
                  MLog.e(TAG, "Couldn't retrive ExtensionInfo for: " 
                        + extensionConfig.getName() + " from: "
                        + extensionConfig.getPluginName(), e);
                  showErrorIcon();
                  return;
               }
               
               MLog.startProfiling("Proxy: replacing extension " + extensionConfig.getLabel());
               // Decremented just before the replacement, balancing the constructor's increment.
               total--;
               MenuExtensionAdapter.getInstance().recreateExtension(extensionConfig, isClicked);
               MLog.endProfiling("Proxy: replacing extension " + extensionConfig.getLabel());
            } else {
               showErrorIcon();
            }
         } catch (Throwable e) {
            MLog.e(TAG, "Error in handling plugin load:", e);
         }
      }      
   }
   
   /**
    * Resets the counter to zero whatever proxies still exist.
    */
   public static void clear() {
      total = 0;
   }
   
   public static int getTotal() {
      return total;
   }

}
