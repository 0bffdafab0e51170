/*
 * Callback an ExtensionDrawable runs once a pending button image load ends.
 */
package com.ralrara.browser.toolbar;

public interface ExtensionDrawableChangeListener {
   public void onDrawableChanged();
}
