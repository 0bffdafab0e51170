/*
 * Builds and controls a popup of navigation actions for one WebView: back, forward, home, stop or
 * reload, and open in a new tab. prepare reads the WebView's state once, so each item's icon and
 * click handler match the page as it was at that moment. An item that cannot act gets a disabled
 * icon and no handler. The built menu is kept in a field that show, dismiss and destroy all use,
 * so prepare must run before show, which reads the field without a null check. dismiss and destroy
 * both allow the field to be unset.
 */
package com.ralrara.browser.toolbar;

import android.view.View;
import android.webkit.WebView;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.ContextualAction;
import com.ralrara.browser.widget.ContextualActionItem;

/**
 * Contextual menu with navigation actions for the opened webpage.
 * 
 */
public class BubbleContextualMenu {
    private static final String TAG = BubbleContextualMenu.class.getName();

    /**
     * Holds the menu built by the latest prepare call. It is null until prepare runs and is
     * replaced by each later call.
     */
    private ContextualAction contextualMenu;

    public BubbleContextualMenu() {
        MLog.enable(TAG);
    }

    /**
     * Creates bubble contextual menu.
     * 
     * @param context
     *            The main activity.
     * @param webView
     *            The webview in which the web page is rendered.
     * @param extConfig
     *            The extension configuration ({@link ExtensionConfig}).
     */
    public void prepare(final MainActivity context, final WebView webView, ExtensionConfig extConfig) {
        contextualMenu = new ContextualAction(context);

        final ContextualActionItem back = new ContextualActionItem();
        back.setTitle("back");
        // Back and forward are always added and only their icon and handler depend on history, so
        // every prepared menu holds five items: back, forward, home, stop or reload, and open.
        if (webView.canGoBack()) {
            back.setIcon(context.getResources().getDrawable(ResourceMappings.drawable.contextual_back));
            back.setOnActionItemClickListener(new ContextualActionItem.OnActionItemClickListener() {
                @Override
                public void onItemClick() {
                    webView.goBack();
                }
            });
        } else {
            back.setIcon(context.getResources().getDrawable(ResourceMappings.drawable.contextual_back_disabled));
        }
        contextualMenu.addActionItem(back);
        final ContextualActionItem forward = new ContextualActionItem();
        forward.setTitle("forward");
        if (webView.canGoForward()) {
            forward.setIcon(context.getResources().getDrawable(ResourceMappings.drawable.contextual_forward));
            forward.setOnActionItemClickListener(new ContextualActionItem.OnActionItemClickListener() {
                @Override
                public void onItemClick() {
                    webView.goForward();
                }
            });
        } else {
            forward.setIcon(context.getResources().getDrawable(ResourceMappings.drawable.contextual_forward_disabled));
        }
        contextualMenu.addActionItem(forward);

        final ContextualActionItem main = new ContextualActionItem();
        main.setTitle("main");
        // Uses the URL the page was first requested with, not getUrl. One trailing slash is
        // trimmed from both sides, so a home of "x/" matches a page at "x".
        String currentUrl = webView.getOriginalUrl();
        String curUrlNoTrSlash = removeTrailingSlash(currentUrl);
        String homeUrlNoTrSlash = removeTrailingSlash(extConfig.getUrl());
        boolean isHome = false;
        // equalsIgnoreCase returns false for a null home URL, so a missing home setting leaves the
        // home item enabled.
        if ((curUrlNoTrSlash != null) && curUrlNoTrSlash.equalsIgnoreCase(homeUrlNoTrSlash)) {
            isHome = true;
        }
        if ((currentUrl != null) && isHome) {
            main.setIcon(context.getResources().getDrawable(ResourceMappings.drawable.contextual_home_disabled));
        } else {
            // The listener loads the configured home URL as is, without the slash trimming used
            // for the comparison.
            final String homeUrl = extConfig.getUrl();
            main.setIcon(context.getResources().getDrawable(ResourceMappings.drawable.contextual_home));
            main.setOnActionItemClickListener(new ContextualActionItem.OnActionItemClickListener() {
                @Override
                public void onItemClick() {
                    webView.loadUrl(homeUrl);
                }
            });
        }
        contextualMenu.addActionItem(main);

        // Progress below 100 means a load is under way, so the fourth item is stop. At 100 it is
        // reload instead.
        boolean isLoading = webView.getProgress() < 100;
        if (isLoading) {
            ContextualActionItem stop = new ContextualActionItem();
            stop.setTitle("stop");
            stop.setIcon(context.getResources().getDrawable(ResourceMappings.drawable.contextual_stop));
            stop.setOnActionItemClickListener(new ContextualActionItem.OnActionItemClickListener() {
                @Override
                public void onItemClick() {
                    webView.stopLoading();
                }
            });
            contextualMenu.addActionItem(stop);
        } else {
            ContextualActionItem refresh = new ContextualActionItem();
            refresh.setTitle("refresh");
            refresh.setIcon(context.getResources().getDrawable(ResourceMappings.drawable.contextual_refresh));
            refresh.setOnActionItemClickListener(new ContextualActionItem.OnActionItemClickListener() {
                @Override
                public void onItemClick() {
                    webView.reload();
                }
            });
            contextualMenu.addActionItem(refresh);
        }
        ContextualActionItem newTab = new ContextualActionItem();
        newTab.setTitle("open");
        newTab.setIcon(context.getResources().getDrawable(ResourceMappings.drawable.contextual_new_tab));
        newTab.setOnActionItemClickListener(new ContextualActionItem.OnActionItemClickListener() {
            @Override
            public void onItemClick() {
                // Other menus are closed through the shared adapter first. The new tab gets the
                // current URL from getUrl, not the original URL used for the home check.
                MenuExtensionAdapter.getInstance().closeAll();
                context.loadInNewTab(webView.getUrl());
            }
        });
        contextualMenu.addActionItem(newTab);
    }

    /**
     * Shows the bubble contextual menu on screen.
     * 
     * @param anchor
     *            The anchor view.
     */
    public void show(final View anchor) {
        // Throws NullPointerException if prepare has not run yet, because contextualMenu is still
        // null.
        contextualMenu.showOnTopOf(anchor);
    }

    /**
     * Dismisses the bubble contextual menu.
     */
    public void dismiss() {
        if ((contextualMenu != null) && contextualMenu.isShowing()) {
            contextualMenu.dismiss();
        }
    }

    /**
     * Drops exactly one trailing slash: for "a.b//", lenM1 is 4 and indexOf finds '/' at 4, so the
     * result is "a.b/". The lenM1 >= 0 guard returns a zero-length url unchanged, and null maps to
     * null.
     */
    private String removeTrailingSlash(String url) {
        String retValue = null;
        int lenM1;

        if (url == null) {
            retValue = null;
        } else {
            lenM1 = url.length() - 1;
            if (lenM1 >= 0 && url.indexOf('/', lenM1) == lenM1) {
                retValue = url.substring(0, lenM1);
            } else {
                retValue = url;
            }
        }

        return retValue;
    }

    /**
     * Destroys the bubble contextual menu.
     */
    public void destroy() {
        if (contextualMenu != null) {
            contextualMenu.destroy();
        }
    }
}
