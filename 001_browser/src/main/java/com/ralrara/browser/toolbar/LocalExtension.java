package com.ralrara.browser.toolbar;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.toolbar.plugin.Plugin;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;

/**
 * The extension of web buttons (the web plug-in's class): it shows the button's content URL in a
 * bubble above the toolbar. The bubble's web view comes from WebViewPool under the button id, so
 * a loaded page outlives a rebuild of the extension.
 */
public class LocalExtension extends MenuExtension {
    private static final String TAG = LocalExtension.class.getName();

    /**
     * The bubble's web view; null until the first show().
     */
    protected WebView webView;

    private boolean isLoading;

    /**
     * Set when a show() waits for the page to finish before reporting the content.
     */
    private boolean isContentPending;

    private final WebViewPool.WebViewListener poolListener = new WebViewPool.WebViewListener() {
        @Override
        public void onCreated(WebView wv) {
            context.applyWebSettings(wv);
        }

        /**
         * A view on screen is kept; any other is taken out of its bubble before the pool
         * destroys it.
         */
        @Override
        public boolean onDestroyed(WebView wv) {
            if (wv.isShown()) return false;
            if (wv.getParent() != null) ((ViewGroup) wv.getParent()).removeView(wv);
            return true;
        }
    };

    public LocalExtension(MainActivity context, ExtensionConfig extension, Plugin plugin) {
        super(context, extension, plugin);
        MLog.enable(TAG);
    }

    /**
     * view dims the page and closes the extension on a tap outside the bubble; bubbleView sits at
     * its bottom, sized by adjustBubbleSize(), with the close button above it.
     */
    @Override
    protected void init() {
        button = new HLTouchText(context);
        button.setGravity(Gravity.CENTER);
        button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());

        RelativeLayout host = new RelativeLayout(context);
        host.setBackgroundResource(ResourceMappings.drawable.dim_bkg);
        view = host;

        RelativeLayout bubble = new RelativeLayout(context);
        bubble.setId(View.generateViewId());
        bubble.setBackgroundResource(ResourceMappings.drawable.white_bubble);
        // Taps inside the bubble must not reach the closing listener of view.
        bubble.setClickable(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        host.addView(bubble, params);
        bubbleView = bubble;

        addCloseButton();
    }

    @Override
    public void show(boolean isAuto) {
        attachWebView();
        super.show(isAuto);
    }

    /**
     * Puts this button's pooled web view into the bubble. The content URL is loaded when the view
     * has not loaded it yet (a new view, or one kept from an older config) or the last load failed.
     */
    private void attachWebView() {
        WebView wv = WebViewPool.getInstance().get(getId(), context, poolListener);
        if (wv.getParent() != bubbleView) {
            if (wv.getParent() != null) ((ViewGroup) wv.getParent()).removeView(wv);
            ((ViewGroup) bubbleView).addView(wv, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        webView = wv;
        // The ad shortens the page rather than covering its bottom.
        setAdjustableAdView(wv);
        // Set on every show: a pooled view may still carry the client of an extension it served.
        wv.setWebViewClient(new ContentClient());
        wv.getSettings().setUserAgentString(extensionConfig.getUserAgentString());

        String url = extensionConfig.getUrl();
        if (url == null || url.trim().length() == 0) {
            MLog.e(TAG, "No content URL for ", extensionConfig.getName());
            setExtensionContentError(true);
        } else if (isExtensionContentError() || !url.equals(wv.getTag())) {
            MLog.i(TAG, "Loading ", url, " for ", extensionConfig.getName());
            wv.setTag(url);
            isLoading = true;
            wv.loadUrl(url);
        }
    }

    /**
     * A page still loading is reported by ContentClient when it finishes.
     */
    @Override
    public void validateExtensionContent() {
        isContentPending = isLoading;
        if (!isLoading) onExtensionContentLoaded();
    }

    @Override
    public void showBubbleContextualMenu(View anchor) {
        if (webView == null) return;
        if (mBubbleMenu == null) mBubbleMenu = new BubbleContextualMenu();
        mBubbleMenu.prepare(context, webView, extensionConfig);
        mBubbleMenu.show(anchor);
    }

    private class ContentClient extends WebViewClientWrapper {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isLoading = true;
            setExtensionContentError(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            MLog.e(TAG, "Content error for ", extensionConfig.getName(), ": ", errorCode, " ",
                    description, " ", failingUrl);
            setExtensionContentError(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            isLoading = false;
            if (isContentPending && isShowing) {
                isContentPending = false;
                onExtensionContentLoaded();
            }
        }
    }
}
