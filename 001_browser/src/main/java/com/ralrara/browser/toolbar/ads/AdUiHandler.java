/*
 * Places a provider-supplied ad view in an overlay at the bottom of a RelativeLayout host. It
 * slides the overlay in when the ad reports ready, and while the ad shows it raises an underlying
 * view by adding the ad height to its bottom margin. prepareUi must run first. It builds a
 * transparent container holding a shadow, a background child that holds the ad, and a close
 * button, and leaves it hidden. requestAd and prefetchAd then drive the ad, and the ad answers
 * through the AdListener callbacks. The flags adReady and prefetchingAd are shared between those
 * requests and callbacks. Hiding comes from the close button, ad errors and landscape switches.
 */
package com.ralrara.browser.toolbar.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.toolbar.MenuExtension;
import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.DisplayUtils;
import com.ralrara.browser.utils.MLog;

public class AdUiHandler implements AdListener {

  private static final String TAG = AdUiHandler.class.getName();
  
  protected MainActivity context;
  protected Ad ad;

  protected RelativeLayout container;
  protected RelativeLayout shadow;
  protected RelativeLayout childContainer;
  protected ImageButton closeButton;

  private static final int AD_ID = 7;
  /**
   * The child container gets an id (7 + 12305 = 12312) distinct from the ad's, so the close
   * button's ABOVE rule can point at it.
   */
  private static final int AD_CONTAINER_ID = AD_ID + 12305;

  protected MenuExtension extension;

  private View underlyingAdView;
  /**
   * True while the bottom margin carries the ad-height shift, so repeated shows or hides apply it
   * at most once.
   */
  private boolean hasAdjustedUnderlyingAdView;
  private boolean isAdEnabled;
  /**
   * With adReady, decides whether requestAd fetches a new ad, shows one already ready, or waits
   * for a pending callback.
   */
  private boolean prefetchingAd;
  private boolean adReady;
  private boolean autoAdjustUnderlyingAdView = true;

  public AdUiHandler(MainActivity context, MenuExtension extension) {
    MLog.enable(TAG);
    this.context = context;
    this.extension = extension;

    // Computed once. Later preference or config changes do not affect this handler, and most entry
    // points return early while it is false.
    isAdEnabled = extension.getExtensionConfig().isCanDisplayAd() && Preferences.getInstance().isAdsEnabled();
  }

  public void prepareUi(View host, View underlyingAdView) {
    if (!isAdEnabled) {
      MLog.i(TAG, "Ad is disable for ", extension.getExtensionConfig().getName());
      return;
    }

    if (host == null || !(host instanceof RelativeLayout)) {
      MLog.i(TAG, "Not valid host to place ad for ", extension.getExtensionConfig().getName());
      return;
    }
    
    ad = AdManager.getAd(context, extension.getExtensionConfig().getName(), extension.getExtensionConfig().getAdsParamsList());

    if (ad == null) {
      MLog.e(TAG, "Can not get ad for: ", extension.getExtensionConfig().getName());
      return;
    }

    // The ad is inserted into the view tree directly, so it must also be a View. Otherwise it is
    // dropped and isAdCreated stays false.
    if (!(ad instanceof View)) {
      MLog.e(TAG, "Ad has to be view");
      ad = null;
      return;
    }

    ad.setListener(this);

    container = new RelativeLayout(context);
    container.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

    // The container is the ad height plus the close-button image height: an ad of 50 px and a 30
    // px button give 80 px. The bottom 50 px hold the child container, and the top strip holds the
    // button.
    int bt_h = context.getResources().getDrawable(ResourceMappings.drawable.ad_close).getIntrinsicHeight();
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        ad.getAdHeight() + bt_h);
    container.setLayoutParams(layoutParams);

    childContainer = new RelativeLayout(context);
    childContainer.setId(AD_CONTAINER_ID);
    childContainer.setBackgroundResource(ResourceMappings.drawable.ad_bkg);

    RelativeLayout.LayoutParams childlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        ad.getAdHeight());
    childContainer.setLayoutParams(childlayoutParams);

    childlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    container.addView(childContainer, childlayoutParams);

    RelativeLayout.LayoutParams adLayout;

    // At density above 240, or in landscape, the ad keeps its full width and loses 4 dp of height.
    // Otherwise, in portrait, it also loses 6 dp of width.
    float dpi = context.getResources().getDisplayMetrics().density;
    if (dpi > 240) {
      adLayout = new RelativeLayout.LayoutParams(ad.getAdWidth(), ad.getAdHeight() - DisplayUtils.dip(context, 4));
    } else {
      if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        adLayout = new RelativeLayout.LayoutParams(ad.getAdWidth() - DisplayUtils.dip(context, 6), ad.getAdHeight()
            - DisplayUtils.dip(context, 4));
      } else {
        adLayout = new RelativeLayout.LayoutParams(ad.getAdWidth(), ad.getAdHeight() - DisplayUtils.dip(context, 4));
      }
    }
    adLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
    childContainer.addView((View) ad, adLayout);

    ((View) ad).setLayoutParams(adLayout);
    ((View) ad).setId(AD_ID);

    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The host places the container against the bottom of this argument's view, so the argument
    // must be non-null. Margin shifting uses the field set by setUnderlyingAdView instead.
    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, underlyingAdView.getId());

    ((RelativeLayout) host).addView(container, layoutParams);

    // The shadow is added after the child container, so bringToFront puts the ad background back
    // on top of it.
    addShadow();
    childContainer.bringToFront();

    childContainer.setOnClickListener(null);
    
    // Stays hidden until onAdReady leads to showAd and doAnimation.
    container.setVisibility(View.GONE);

    addCloseButton();
  }

  protected void addCloseButton() {
    closeButton = new ImageButton(context);
    closeButton.setImageResource(ResourceMappings.drawable.ad_close);
    closeButton.setBackgroundColor(0);
    closeButton.setPadding(0, 0, 0, 0);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideAd();
      }

    });
    adjustCloseButtonPos();
  }

  private void addShadow() {
    // Removes any earlier shadow, so a repeated call replaces it instead of stacking.
    container.removeView(shadow);
    shadow = new RelativeLayout(context);
    shadow.setBackgroundResource(ResourceMappings.drawable.ad_bkg_shadow);

    // The shadow is 6 dp taller than the ad and bottom-aligned, so it shows as an edge just above
    // the ad background.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        ad.getAdHeight() + DisplayUtils.dip(context, 6));
    shadow.setLayoutParams(layoutParams);

    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    container.addView(shadow, layoutParams);
  }

  public void adjustCloseButtonPos() {
    try {
      // Removing before re-adding keeps a single button across calls. If it is called before
      // prepareUi, the resulting exception is only logged.
      container.removeView(closeButton);

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.ABOVE, childContainer.getId());
      container.addView(closeButton, params);
      closeButton.bringToFront();

    } catch (Exception e) {
      MLog.e(TAG, "Exception in adjusting close button pos: ", e);
    }

  }

  private void showAd() {
    if (!isAdEnabled) {
      MLog.i(TAG, "Ad is disabled on ", extension.getExtensionConfig().getName());
      return;
    }

    if (ad == null) {
      MLog.i(TAG, "showAd() ad is null.. ");
      return;
    }

    // In landscape nothing happens: the container stays hidden, while adReady stays true.
    boolean isLandscape = isLandscape(context);

    // the ad is only shown in portrait
    if (!isLandscape) {
      MLog.i(TAG, "showAd() about to doAnimation().. ");
      doAnimation();

      adjustUnderlyingViewMargins(true);
    }
  }

  private boolean isLandscape(Context context) {
    boolean result = false;
    try {
      if (context != null && context.getResources().getConfiguration().orientation
          == Configuration.ORIENTATION_LANDSCAPE) {
        result = true;
      }
    } catch ( Exception e ) {
      MLog.e(TAG, "isLandscape() failed..", e);
    }
    return result;
  }

  public void hideAd() {
    if (!isAdEnabled) {
      return;
    }

    if (ad == null) {
      return;
    }

    // The margin is restored before the container disappears, so the underlying view drops back to
    // its place.
    adjustUnderlyingViewMargins(false);
    container.setVisibility(View.GONE);

    ad.hide();
    // Clearing both flags makes the next requestAd ask the ad for a fresh fetch.
    prefetchingAd = false;
    adReady = false;
  }

  public void destroy() {
    if (!isAdEnabled) {
      return;
    }

    if (ad != null) {
      ad.destroy();
      container.removeAllViews();
    }

    // After this the handler must not be reused, because context and extension are null.
    context = null;
    extension = null;
  }

  private void adjustUnderlyingViewMargins(boolean showAd) {
    // Does nothing until setUnderlyingAdView has supplied a view.
    if (underlyingAdView == null || ad == null || !autoAdjustUnderlyingAdView) {
      return;
    }

    RelativeLayout.LayoutParams params;
    try {
      // Fails, and is logged, when the view's parent is not a RelativeLayout.
      params = (RelativeLayout.LayoutParams) underlyingAdView.getLayoutParams();
    } catch ( Exception e ) {
      MLog.e(TAG, "Exception when adjustUnderlyingViewMargins():", e);
      return;
    }

    // With a bottom margin of 10 and an ad height of 50, showing sets it to 60 and hiding brings
    // it back to 10.
    if (showAd) {
      if (!hasAdjustedUnderlyingAdView) { // only shift once if program
        // called showAd() multiple times
        // without hideAd() in between.
        params.bottomMargin += ad.getAdHeight();
        hasAdjustedUnderlyingAdView = true;
      }
    } else {
      if (hasAdjustedUnderlyingAdView) { // this check prevents hideAd()
        // being called without a
        // showAd() in between.
        params.bottomMargin -= ad.getAdHeight();
        hasAdjustedUnderlyingAdView = false;
      } else {
        MLog.i(TAG, "adjustUnderlyingViewMargins() hideAd() called w/out a showAd(). Do nothing..");
      }
    }

    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);

    underlyingAdView.setLayoutParams(params);
    underlyingAdView.requestLayout();
  }

  // the ad is hidden when switching to landscape
  public void onConfigurationChanged(boolean isLandscape) {
    if (!isAdEnabled) {
      return;
    }

    // Switching back to portrait does not re-show the ad; it stays hidden until another request
    // leads to onAdReady.
    if (isLandscape) {
      hideAd();
    }
  }

  private void doAnimation() {
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    // The available height excludes the menu bar, and it serves as the parent size for the
    // relative animation offsets.
    int screenHeight = context.getResources().getDisplayMetrics().heightPixels - context.getMenuBar().getHeight();
    // Starts the container 100 parent heights below its place and slides it up over 500 ms,
    // accelerating.
    TranslateAnimation ani = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.f, Animation.RELATIVE_TO_PARENT, 0.f,
        Animation.RELATIVE_TO_PARENT, 100.f, Animation.RELATIVE_TO_PARENT, 0.f);
    ani.initialize(container.getMeasuredWidth(), container.getMeasuredHeight(), screenWidth, screenHeight);
    ani.setInterpolator(new AccelerateInterpolator());

    ani.setStartTime(SystemClock.uptimeMillis());
    ani.setDuration(500);

    container.setAnimation(ani);
    ani.start();
    container.setVisibility(View.VISIBLE);
  }

  /**
   * Sets the view whose bottom margin is shifted by the ad height while the ad is shown.
   */
  public void setUnderlyingAdView(View underlyingAdView) {
    this.underlyingAdView = underlyingAdView;
  }

  public View getUnderlyingAdView() {
    return this.underlyingAdView;
  }

  /**
   * Turns the automatic margin adjustment of the underlying view on or off.
   */
  public void setAutoAdjustUnderlyingAdView(boolean autoAdjustUnderlyingAdView) {
    this.autoAdjustUnderlyingAdView = autoAdjustUnderlyingAdView;
  }

  public boolean isAdCreated() {
    return (ad != null);
  }

  public boolean isAdEnabled() {
    return isAdEnabled;
  }

  public void closeParent() {
    extension.close();
  }

  /**
   * requestAd runs first, with the old flag value, so a fresh fetch is issued. The flag is then
   * set, so the coming onAdReady only records readiness. A later requestAd sees adReady and shows
   * the ad at once.
   */
  public void prefetchAd() {
    MLog.i(TAG, "prefetchAd()..");
    requestAd();
    prefetchingAd = true;
  }

  public void requestAd() {
    if (!isAdEnabled || ad == null) {
      return;
    }

    MLog.i(TAG, "requestAd() prefetchingAd=" + prefetchingAd + " adReady=" + adReady);
    // If a prefetch is still pending, clearing the flag lets its arriving onAdReady show the ad
    // without a second request.
    if (prefetchingAd) {
      prefetchingAd = false;
    } else if (adReady) {
      onAdReady();
    } else {
      ad.requestAd();
    }
  }

  @Override
  public void onAdReady() {
    adReady = true;
    // A ready callback during prefetch only caches readiness; the ad is shown on the next
    // requestAd.
    if (prefetchingAd) {
      MLog.i(TAG, "onAdReady() prefetchingAd=" + prefetchingAd + " adReady=" + adReady + " already fetching, just return..");
      prefetchingAd = false;
      return;
    }
    MLog.i(TAG, "onAdReady() prefetchingAd=" + prefetchingAd + " adReady=" + adReady + " show the ad..");
    showAd();
  }

  @Override
  public void onAdClicked() {
    // A click on the ad closes the extension that owns it.
    closeParent();
  }

  @Override
  public void onAdError() {
    MLog.i(TAG, "onAdError()");
    // A failed ad is hidden, and the ready state is reset for the next request.
    hideAd();
  }
}
