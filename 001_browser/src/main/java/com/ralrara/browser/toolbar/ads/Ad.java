/*
 * Contract for a displayable ad: request, refresh, show, hide, pause, resume, destroy, and report
 * pixel size.
 */
package com.ralrara.browser.toolbar.ads;

public interface Ad {

  public void setListener(AdListener listener);

  public void requestAd();

  public void refresh();

  public void show();

  public void hide();

  public void pause();

  public void resume();

  public void destroy();

  public int getAdWidth();

  public int getAdHeight();
}
