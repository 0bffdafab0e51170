package com.ralrara.browser.toolbar.ads.stub;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.toolbar.ads.Ad;
import com.ralrara.browser.toolbar.ads.AdListener;
import com.ralrara.browser.toolbar.ads.AdsProvider;
import com.ralrara.browser.utils.DisplayUtils;
import com.ralrara.browser.utils.MLog;

/**
 * Stand-in for the ads plug-in's class (the ad service is not rebuilt): MainActivity.loadAdsPlugin
 * makes it by its (Context) constructor. Each ad is a plain text view naming the extension and its
 * ad params, ready as soon as it is requested.
 */
public class StubAdsProvider extends AdsProvider {
  private static final String TAG = StubAdsProvider.class.getName();

  public StubAdsProvider(Context context) {
    super(context);
    MLog.enable(TAG);
  }

  @Override
  public Ad getAd(MainActivity context, String extName, String[] adParams) {
    MLog.i(TAG, "Ad for ", extName);
    return new TextAd(context, "Ad: " + extName + (adParams == null ? "" : " " + TextUtils.join(" ", adParams)));
  }

  static class TextAd extends TextView implements Ad {
    private AdListener listener;

    TextAd(Context context, String text) {
      super(context);
      setText(text);
      setGravity(Gravity.CENTER);
      setTextColor(Color.BLACK);
      setBackgroundColor(Color.rgb(0xff, 0xe0, 0x82));
    }

    public void setListener(AdListener listener) {
      this.listener = listener;
    }

    public void requestAd() {
      show();
      if (listener != null) {
        listener.onAdReady();
      }
    }

    public void refresh() {
      requestAd();
    }

    public void show() {
      setVisibility(View.VISIBLE);
    }

    public void hide() {
      setVisibility(View.GONE);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
      listener = null;
    }

    public int getAdWidth() {
      return DisplayUtils.dip(getContext(), 320);
    }

    public int getAdHeight() {
      return DisplayUtils.dip(getContext(), 50);
    }
  }
}
