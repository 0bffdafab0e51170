/*
 * Handles a long press on an extension's toolbar button by looking up the MenuExtension for the
 * stored config and showing a contextual menu anchored on the button. When the extension's
 * isShowing flag is set the bubble menu is shown, otherwise the button menu; errors from either
 * are logged and dropped.
 */
package com.ralrara.browser.toolbar;

import android.view.View;

import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;

public class ExtensionLongClickHandler implements HLTouchText.LongClickListener {
   private static final String TAG = ExtensionLongClickHandler.class.getName();

   private ExtensionConfig extConfig;
   private View anchor;
   
   public ExtensionLongClickHandler(View button, ExtensionConfig extConfig) {
      MLog.enable(TAG);
      this.extConfig = extConfig;
      anchor = button;
   }

   @Override
   public void onLongClick() {
      MenuExtension ext = MenuExtensionAdapter.getInstance()
                                  .getExtensionByConfig(extConfig);
      if (ext.isShowing) {
         try {
            ext.showBubbleContextualMenu(anchor);
         } catch (Throwable t) {
            MLog.e(TAG, "Error in showing bubble contextual menu:", t);
         }
      } else {
         try {
            ext.showButtonContextualMenu(anchor);
         } catch (Throwable t) {
            MLog.e(TAG, "Error in showing button contextual menu:", t);
         }
      }
   }
}
