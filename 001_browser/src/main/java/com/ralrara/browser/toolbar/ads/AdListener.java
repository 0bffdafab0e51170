/*
 * Callbacks an ad uses to report readiness, failure and clicks.
 */
package com.ralrara.browser.toolbar.ads;

public interface AdListener {
  public void onAdReady();
  public void onAdError();
  public void onAdClicked();
}
