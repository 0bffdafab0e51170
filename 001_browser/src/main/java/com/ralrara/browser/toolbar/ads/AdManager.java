/*
 * Supplies ads through a swappable static provider, and yields null when ads are turned off in
 * preferences or the provider fails.
 */
package com.ralrara.browser.toolbar.ads;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.utils.MLog;

public class AdManager {
  private static final String TAG = AdManager.class.getName();
  /**
   * The default provider is created when the class loads, using the toolbar context.
   */
  private static AdsProvider adsProvider = new AdsProvider(Toolbar.getContext());
  
  public static void setProvider(AdsProvider provider) {
    // Passing null restores a fresh default provider.
    adsProvider = (provider == null ? new AdsProvider(Toolbar.getContext()) : provider);
  }
  
  public static Ad getAd(MainActivity context, String pageName, String[] params) {
    Ad ad = null;
    if (Preferences.getInstance().isAdsEnabled()) {
      // Any Throwable from the provider, errors included, is logged and turned into a null result.
      try {
        ad = adsProvider.getAd(context, pageName, params);
      } catch (Throwable t) {
        MLog.enable(TAG);
        MLog.e(TAG, "Can not get ad: ", t);
      }
    }
    return ad;
  }
}
