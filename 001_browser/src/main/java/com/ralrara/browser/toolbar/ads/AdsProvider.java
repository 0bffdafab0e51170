package com.ralrara.browser.toolbar.ads;

import android.content.Context;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.utils.MLog;

/**
 * Default provider that always returns no ad, so AdManager yields null until another provider is
 * installed through setProvider.
 */
public class AdsProvider {
  private static final String TAG = AdsProvider.class.getName();
  
  /**
   * The context is not used.
   */
  public AdsProvider(Context context) {
    MLog.enable(TAG);
  }

  public Ad getAd(MainActivity context, String extName, String[] adParams) {
    MLog.e(TAG, "Not implemented");
    return null;
  }
}
