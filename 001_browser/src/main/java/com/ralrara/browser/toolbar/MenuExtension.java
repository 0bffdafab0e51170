/*
 * Defines the base for a toolbar extension: a toggle button, plus an optional full-width content
 * view that holds a bubble view, with ads and analytics attached. The constructor stores the
 * config and display metrics, then calls the subclass's init(), which creates the button and
 * views. It then prepares the ad UI, starts the drawable load and closes the extension, so every
 * instance starts hidden. After that, toggle() switches between show() and close(), and isShowing
 * records the current state. Orientation changes resize the content view and bubble from the
 * screen size, less the menu bar and status bar. destroy() releases references, and context is
 * null after it.
 */
package com.ralrara.browser.toolbar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.toolbar.ads.AdUiHandler;
import com.ralrara.browser.toolbar.plugin.Plugin;
import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.DisplayUtils;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.SettingsProvider;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;
import com.ralrara.browser.widget.HLTouchText;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Abstract class representing a contributed extension menu.
 */
public abstract class MenuExtension implements ExtensionDrawableChangeListener
{
    private static final String TAG = MenuExtension.class.getName();

    /**
     * The button to toggle the extension.
     */
    public HLTouchText button;

    /**
     * The content view of the extension, if any.
     */
    public View view;
    
    /**
     * The drawer view of the extension, if any
     */
    public View bubbleView;

    /**
     * The config for the menu extension.
     */
    public ExtensionConfig extensionConfig;

    /**
     * Context to access Android system elements.
     */
    public MainActivity context;

    /**
     * Ralrara plugin that controls the lifecycle of the menu.
     */
    public Plugin plugin;

    /**
     * The close button for an extension that displays under the extension's
     * view.
     */
    public ImageButton closeButton;

    /**
     * Flag to tell if the toolbar extension is visible or not.
     */
    protected boolean isVisible = true;

    /**
     * True from show() until close(); onDrawableChanged, toggle and close read it to pick the
     * button state and what to do next.
     */
    protected boolean isShowing;

    /**
     * Screen width used for animating the view.
     */
    protected int screenWidth;

    /**
     * Content height in pixels. The constructor sets it to the full display height; adjustHeight
     * recomputes it without the menu bar, the status bar and, on tablets in portrait, the close
     * button.
     */
    protected int screenHeight;

    /**
     * Display density, used to turn pixel sizes into the units that setLayoutParams expects.
     */
    protected float density;

    /**
     * The index of the extension on the toolbar.
     */
    protected int index;
    
    /**
     * Set by destroy(); onDrawableChanged tasks that run later check it and do nothing.
     */
    protected boolean isDestroyed;

    /**
     * Bubble and button popup menus; onConfigurationChanged dismisses both, and destroy() releases
     * both.
     */
    public BubbleContextualMenu mBubbleMenu;
    public ButtonContextualMenu mButtonMenu;

    /**
     * Created in the constructor before init(), so subclasses can use it; show(), close() and the
     * content-loaded path all call it.
     */
    public AdUiHandler adUiHandler;
    /**
     * Read by onExtensionContentLoaded; while true, no ad is requested.
     */
    private boolean isExtensionContentError;

    
    /**
     * Copied from the config and used as the button's view id.
     */
    private int id;

    /**
     * Constructor for a MenuExtension.
     * 
     * @param context
     *            The context from which to access system elements like window,
     *            etc.
     * @param extension
     *            The configuration data for the extension. Used to initialize
     *            the extension GUI parameters.
     */
    public MenuExtension(MainActivity context, ExtensionConfig extension, Plugin plugin)
    {
        // Everything assigned before init() is set up in advance for the subclass to use inside
        // it.
        this.extensionConfig = extension;
        this.context = context;
        this.plugin = plugin;

        MLog.enable(TAG);
        
        // Set before init() and before any toggle, because firstTimeAnalyticsSelected reads it.
        mPrefs = Preferences.getInstance();

        // Pixel metrics taken at construction; adjustHeight refreshes them after a rotation.
        this.screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
        this.density = this.context.getResources().getDisplayMetrics().density;

        // The toolbar position comes from the config; setIndex can replace it later.
        this.index = extension.getPosition();
        
        this.id = this.extensionConfig.getId();
        
        mButtonMenu = new ButtonContextualMenu();
        adUiHandler = new AdUiHandler(context, this);

        // Precondition: init() must assign button, or the next lines throw NullPointerException;
        // view and bubbleView may stay null.
        this.init();
        // The ad UI is prepared only when both a content view and a bubble exist; repairAd retries
        // this on each show().
        if(view != null && bubbleView != null) adUiHandler.prepareUi(view, bubbleView);
        // Sets the highlight shown behind the selected button; setDrawable and showErrorIcon set
        // it again along with their own images.
        button.setSelectedBkgImage(context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight));
        
        // Loads the button images; when they change, onDrawableChanged is called back on this
        // object.
        extensionConfig.loadDrawable(this);
        // Gives the button the config id as its view id, so getId() and the button view share one
        // id.
        button.setId(this.id);

        if (this.view != null)
        {
            // A tap anywhere on the content view outside its children closes the extension;
            // failures are logged and not thrown.
            this.view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        MenuExtension.this.close();
                    } catch (Throwable e)
                    {
                        MLog.e(TAG, "Error in closing extension:", e);
                    }
                }
            });
        }
        try
        {
            // Starts the extension in the closed state: the button is deselected, the ad is hidden
            // and the view is GONE. Because isShowing is still false, the keyboard is left alone.
            this.close();
        } catch (Throwable e)
        {
            MLog.e(TAG, "Error in closing extension while creating:", e);
        }
    }
    
    public MenuExtension(MainActivity context, ExtensionConfig extension)
    {
        this(context, extension, null);
    }
    
    /**
     * Does nothing without a bubble, because the close button is positioned relative to the
     * bubble's id.
     */
    public void addCloseButton()
    {
        if (this.bubbleView != null)
        {
            // The button is built on the application context, not the activity.
            this.closeButton = new ImageButton(this.context.getApplicationContext());
            this.closeButton.setImageResource(ResourceMappings.drawable.close_button);
            this.closeButton.setBackgroundColor(Color.TRANSPARENT);
            this.closeButton.setPadding(0, 0, 0, 0);

            this.closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        MenuExtension.this.close();
                    } catch (Throwable e)
                    {
                        MLog.e(TAG, "Error in closing extension:", e);
                    }
                }
            });

            // Puts the new button into the content view next to the bubble; this needs view to be
            // a ViewGroup.
            this.adjustCloseButtonPos();
        }
    }

    /**
     * Initialization method that must be overridden by the child classes. The
     * method should instantiate a button and an underlying view if necessary.
     */
    protected abstract void init();

    /**
     * Image loading can finish on any thread, so the update is posted to the UI thread. Destroyed
     * extensions are skipped.
     */
    @Override
    public void onDrawableChanged()
    {
        ThreadWrapper.executeInUiThread(context, new Task()
        {
            @Override
            public void execute()
            {
                try
                {
                    if(!isDestroyed)
                    {
                        MenuExtension.this.setDrawable();
                        MenuExtensionAdapter.getInstance().refreshToolbar();
                        // On Honeycomb and later, the selection look is applied again, so the new
                        // images match whether the extension is open.
                        if (DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB)
                        {
                            if (!isShowing)
                            {
                                deselectButton();
                            } else
                            {
                                selectButton();
                            }
                        }
                    }
                } catch (Throwable t)
                {
                    MLog.e(TAG, "Can not change extension drawable for " + extensionConfig.getName() + ":", t);
                }
            }
        });
    }

    /**
     * Uses the same config image for the normal, disabled and selected states; only the selected
     * state adds the highlight drawable.
     */
    protected void setDrawable()
    {
        this.button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
        this.button.setDisabledImage(extensionConfig.getButtonImage());
        this.button.setSelectedImage(extensionConfig.getButtonImage(), context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);
    }
    
    /**
     * isAuto is true when the extension opens by itself and not from a tap; only taps (isAuto
     * false) are logged.
     */
    public void show(boolean isAuto) {

        this.isShowing = true;
        this.selectButton();

        if (this.view != null) {
            this.view.setVisibility(View.VISIBLE);
            // Slides the content view up into place; see animateIn.
            animateIn(this.view);
        }
        // Ads are repaired before the prefetch, so the prefetch has an ad UI to work with when the
        // first prepareUi failed.
        repairAd();
        if(adUiHandler != null) adUiHandler.prefetchAd();
        // The default validation goes straight to onExtensionContentLoaded, which requests an ad
        // unless content errors have been flagged.
        validateExtensionContent();

        if (!isAuto) {

            logClickEvent();
        }

        // Ends any open text-selection action mode so it does not stay over the extension.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && this.context != null)
            this.context.finishCurrentActionMode();
    }

    /**
     * Selected state: white background, label enabled. deselectButton reverses all three changes.
     */
    protected void selectButton()
    {
        this.button.setSelected(true);
        button.setBackgroundColor(Color.WHITE);
        this.button.getTextView().setEnabled(true);
    }
    
    public void deselectButton()
    {
        this.button.setBackgroundResource(ResourceMappings.drawable.transbg);
        this.button.getTextView().setEnabled(false);
        this.button.setSelected(false);
    }
    
    /**
     * Subclasses add their own keys first. The base keys are put afterwards, so they replace
     * subclass entries with the same name. A failure in the subclass hook still logs the event.
     */
    public void logClickEvent() {

        HashMap<String, String> params = new HashMap<String, String>();
        
        try
        {
            this.getClickEventParams(params);
        } catch (Throwable e)
        {
            MLog.e(TAG, "Error in collecting click event params:", e);
        }
        
        params.put("id", String.valueOf(extensionConfig.getId()));
        params.put("source", String.valueOf(extensionConfig.getSource()));
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The position is asked from the adapter at logging time; it is not the stored index
        // field.
        params.put("pos", String.valueOf(MenuExtensionAdapter.getInstance().getButtonPosition(this)));

        AnalyticsProvider.getProvider().logEvent("BUTTON_PRESSED", params);
    }
    
    /**
     * Can be called more than once. The keyboard is hidden only when the view was showing, and
     * isShowing is cleared last for that check.
     */
    public void close()
    {
        this.deselectButton();
        this.adUiHandler.hideAd();
        if (this.view != null)
            this.view.setVisibility(View.GONE);
        if(this.view != null && this.isShowing) closeVirtualKeyboard(view);
        this.isShowing = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && this.context != null) 
            this.context.finishCurrentActionMode();
    }
    
    
    /**
     * Lifecycle and page hooks with empty defaults; subclasses override the ones they need.
     */
    public void onPageLoadStart(String url)
    {
        return;
    }
    
    public void onPageLoadFinish(String url)
    {
        return;
    }

    public void onTabChanged(String url)
    {
        return;
    }
    
    public void pause()
    {
        return;
    }
    
    public void resume()
    {
        return;
    }
    
    public void onAttach()
    {
        return;
    }
    
    public void onDetach()
    {
        return;
    }
    
    public void load()
    {
        return;
    }
    
    public void unload()
    {
        return;
    }
    
    /**
     * Sets the visibility flag and notifies the extension when it is hidden.
     */
    public final void setVisible(boolean isVisible) {
        // When hidden, onDetach runs and any failure is logged. Making the extension visible only
        // records the flag.
        this.isVisible = isVisible;
        if(!isVisible) {
            
            try {
                if(isVisible) {
                    this.onAttach();
                } else {
                    this.onDetach();
                }
            } catch (Throwable e) {
                MLog.e(TAG, "Extension attach/detach failed:", e);
            }
        }
    }

    /**
     * Open popups are dismissed first because their anchored positions are wrong after rotation.
     * Then the view and bubble are resized, and the ad handler is told.
     */
    public void onConfigurationChanged(boolean isLandscape)
    {
        if(this.mBubbleMenu != null)
            this.mBubbleMenu.dismiss();
        
        if(this.mButtonMenu != null)
            this.mButtonMenu.dismiss();
        
        this.adjustHeight(isLandscape);
        this.adUiHandler.onConfigurationChanged(isLandscape);
    }

    /**
     * Sizes are given in the units of DisplayUtils.dip. A value of zero or less keeps that
     * dimension. The view must already have layout params, so it must already have been added to a
     * parent.
     */
    protected final void setLayoutParams(int width, int height)
    {
        setLayoutParams(view, width, height);
    }

    protected final void setLayoutParams(View v, int width, int height)
    {
        if(v != null)
        {

            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            
            if(width > 0)
                layoutParams.width = DisplayUtils.dip(this.context, width);
            if(height > 0)
                layoutParams.height = DisplayUtils.dip(this.context, height);

            v.setLayoutParams(layoutParams);
        }
    }
    
    /**
     * Stores the new toolbar index and realigns the bubble. The alignment always centers the
     * bubble, whatever the index.
     */
    public void setIndex(int index)
    {
        this.index = index;
        adjustBubbleAlignment();
    }
    
    /**
     * Closing is always allowed. Opening by a tap needs the first-run analytics choice to have
     * been made; otherwise the dialog is shown, and its listener opens the extension later. Any
     * failure swaps the button image for the error icon.
     */
    public void toggle(boolean isAuto) {

        if(isAuto || isShowing || firstTimeAnalyticsSelected()) {
            try {
                if (this.isShowing) {
                    this.close();
                } else {
                    this.show(isAuto);
                }
            } catch (Throwable e) {
                MLog.e(TAG, "toggle failed ", e);
                showErrorIcon();
            }
        }
    }

    /**
     * Uses one error drawable for every button state and stops blinking. Failures are only logged.
     */
    public final void showErrorIcon()
    {
        try
        {
            button.setBlinking(false);

            Drawable d = context.getResources().getDrawable(ResourceMappings.drawable.error);

            button.setImage(d);
            button.setDisabledImage(d);
            button.setSelectedImage(d, context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);

        } catch (Throwable t)
        {
            MLog.e(TAG, "can't show error icon ", t);
        }
    }
    
    /**
     * Example: a display height of 1920 px, a menu bar of 144 px and a content top of 75 px give
     * screenHeight 1920 - (144 + 75) = 1701. A tablet in portrait also loses the close button
     * height.
     */
    public void adjustHeight(boolean isLandscape)
    {
        this.screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
        // The status bar height, with any action bar below it, is the top of the content view; it
        // stays 0 if that lookup fails.
        int statusBarHeight = 0;
        Rect rectangle = new Rect();
        try
        {
            Window window = context.getWindow();

            window.findViewById(Window.ID_ANDROID_CONTENT).getGlobalVisibleRect(rectangle);
            statusBarHeight = rectangle.top;
        } catch (Throwable t)
        {
            MLog.e(TAG, "Error in getting statusbar height", t);
        }
        
        // Uses the menu bar's current height, which is 0 until it has been laid out.
        this.screenHeight -= context.getMenuBar().getHeight() + statusBarHeight;
        
        if(isTablet() && !isLandscape)
        {
            screenHeight -= getCloseButtonHeight();
        }

        if (this.view != null)
        {
            // The content view is sized in pixels directly. The bubble goes through
            // adjustBubbleSize, which works in density-independent units.
            ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
            layoutParams.width = this.screenWidth;
            layoutParams.height = this.screenHeight;
            this.view.setLayoutParams(layoutParams);
            
            // The close button is placed again first, because adjustBubbleSize may measure it in
            // landscape.
            if (this.closeButton != null)
            {
                adjustCloseButtonPos();
            }
            
            if(this.bubbleView != null)
                adjustBubbleSize(isLandscape);
        }
    }
    
    public final int getId()
    {
        return id;
    }
    
    /**
     * Empty hook; subclasses put extra analytics keys into params before logClickEvent adds the
     * standard ones.
     */
    public void getClickEventParams(HashMap<String, String> params)
    {
        return;
    }
    
    /**
     * Gets the toggle button.
     * 
     * @return The toggle button.
     */
    public final HLTouchText getButton()
    {
        return this.button;
    }

    /**
     * Gets the underlying view for the extension.
     * 
     * @return The underlying view.
     */
    public final View getView()
    {
        return view;
    }
    
    public final boolean isVisible()
    {
        return this.isVisible;
    }

    /**
     * The button is removed first, so adding it again does not fail because it already has a
     * parent. Landscape puts it to the right of the bubble, aligned with its top; portrait puts it
     * above the bubble, aligned with its right edge. This needs view to be a RelativeLayout-style
     * ViewGroup and bubbleView to have an id; errors are logged.
     */
    public void adjustCloseButtonPos()
    {
        try
        {
            ((ViewGroup)view).removeView(closeButton);
            
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Reads the current orientation here instead of taking it as a parameter, so every
            // caller gets the current one.
            boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            
            if (isLandscape)
            {
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, bubbleView.getId());
                layoutParams.addRule(RelativeLayout.RIGHT_OF, bubbleView.getId());
                ((ViewGroup)view).addView(closeButton, layoutParams);
            } else
            {
                layoutParams.addRule(RelativeLayout.ABOVE, bubbleView.getId());
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, bubbleView.getId());
                ((ViewGroup)view).addView(closeButton, layoutParams);
            }
        } catch (Exception e)
        {
            MLog.e(TAG, "Exception in adjusting close button pos: ", e);
        }
    }
    
    /**
     * Returns true, so adjustBubbleSize always applies the 720-unit width cap.
     */
    private boolean isBubbleWidthLimited()
    {
        return true;
    }
    
    /**
     * Sizes are divided by density before they go to setLayoutParams, which scales them back
     * through DisplayUtils.dip. Only the "tall" and "short" bubble sizes are handled; any other
     * value leaves the bubble as it is.
     */
    public void adjustBubbleSize(boolean isLandscape)
    {
        if(bubbleView != null)
        {
            int w = screenWidth;
            int limit = DisplayUtils.dip(this.context, 720);
            if(isBubbleWidthLimited() && screenWidth > limit)
                w = limit;
            
            // Example in landscape: screenWidth 1600, density 2, limit 1440 and a 60 px close
            // button. w = 1440, so width = 720. The limit plus two buttons (1560) is under 1600,
            // so width becomes 780. Taking 60 off for the buttons leaves a bubble 720 wide.
            float width = w / density;
            float height = screenHeight / density;
            
            if(isLandscape)
            {
                float closeButtonWidth = 0;
                if (closeButton != null)
                {
                    int cw = closeButton.getMeasuredWidth();
                    
                    // Before layout the measured width is 0, so the drawable's own width is used
                    // instead.
                    if (cw <= 0)
                        cw = closeButton.getDrawable().getIntrinsicWidth();
                    
                    // Reserve the width of two close buttons: one for the
                    // button itself and one for padding between the bubble
                    // and the button.
                    
                    closeButtonWidth = 2 * (cw / density);
                    
                    if(isBubbleWidthLimited())
                    {
                        int buttonsWidth = 2 * cw;
                        // The wider value is used only when the cap was applied and the cap plus
                        // both button widths still fits on the screen.
                        if(w == limit && (w + buttonsWidth) < screenWidth)
                        {
                            width = (w + buttonsWidth) / density;
                        }
                    }
                }

                width -= closeButtonWidth;
    
                if (this.extensionConfig.getBubbleSize().equalsIgnoreCase("tall"))
                {
                    setLayoutParams(
                            bubbleView,
                            (int)(1.0f * width),
                            (int)(1.0f * height));
                } else if (this.extensionConfig.getBubbleSize().equalsIgnoreCase("short"))
                {
                    setLayoutParams(
                            bubbleView,
                            (int)(1.0f * width),
                            (int)(0.55f * height));
                }                
            } else
            {
                // Portrait keeps the full width and takes the close button's height, in the same
                // units, off the bubble height. Example: height 500 and button 30 give 470 for
                // tall and 220 for short.
                int buttonHeight = 0;
                if(closeButton != null)
                {
                    buttonHeight = (int) (closeButton.getDrawable().getIntrinsicHeight() / density);
                }

                if (this.extensionConfig.getBubbleSize().equalsIgnoreCase("tall"))
                {
                    setLayoutParams(
                            bubbleView,
                            (int)(1.0f * width),
                            (int)(1.0f * height) - buttonHeight);
                } else if (this.extensionConfig.getBubbleSize().equalsIgnoreCase("short"))
                {
                    setLayoutParams(
                            bubbleView,
                            (int)(1.0f * width),
                            (int)(0.5f * height) - buttonHeight);
                }                    
            }
        }
    }
    
    /**
     * Adds the toggle button to the toolbar.
     * 
     * @param toolbar
     *            The toolbar to which to add the button.
     */
    public void addButton(ViewGroup toolbar)
    {
        // A weight of 1 with wrap_content shares the toolbar width among all the buttons.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        toolbar.addView(this.button, layoutParams);
    }
    
    public void addButton(ViewGroup toolbar, int index)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        toolbar.addView(this.button, index, layoutParams);
    }

    /**
     * Adds the extension content to the UI.
     * 
     * @param toolbar
     *            The toolbar to which to add the button.
     * @param content
     *            The UI area to which to add the extension content.
     */
    public void addView(ViewGroup toolbar, ViewGroup content)
    {
        addView(this.view, toolbar, content);
    }
    
    /**
     * The view fills the content area's height above the menu bar. Its width wraps its content
     * until adjustHeight sets it to the screen width.
     */
    protected void addView(View v, ViewGroup toolbar, ViewGroup content)
    {
        if (v != null)
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ABOVE, ResourceMappings.id.menubar);
            
            content.addView(v, layoutParams);
            adjustBubbleAlignment();
        }
    }
    
    /**
     * Passing 0 to addRule removes the three horizontal rules, so a rule set earlier cannot fight
     * the centering added next. The bubble must use RelativeLayout params.
     */
    protected void adjustBubbleAlignment()
    {
        if(bubbleView != null)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bubbleView.getLayoutParams();

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
    
            // Center align
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    
            bubbleView.setLayoutParams(layoutParams);
        }        
    }

    /**
     * With RELATIVE_TO_PARENT, the start offset of 100.0 means 100 times the parent height,
     * measured from the screen size given to initialize. The view slides up from far below into
     * place over 500 ms and speeds up as it goes.
     */
    protected void animateIn(final View view)
    {
        int t = Animation.RELATIVE_TO_PARENT;
        TranslateAnimation animation = new TranslateAnimation(t, 0.0f, t, 0.0f, t, 100.0f, t, 0.0f);
        animation.initialize(view.getMeasuredWidth(), view.getMeasuredHeight(), screenWidth, screenHeight);

        animation.setInterpolator(new AccelerateInterpolator());
        animation.setStartTime(SystemClock.uptimeMillis());
        animation.setDuration(500);
        view.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener()
        {
            // The close button is hidden while the animation runs and shown at the end, so it does
            // not appear before the bubble. Then the view takes focus.
            public void onAnimationEnd(Animation animation)
            {
                if (MenuExtension.this.closeButton != null)
                {
                    MenuExtension.this.closeButton.setVisibility(View.VISIBLE);
                }

                view.requestFocus();
            }

            public void onAnimationRepeat(Animation animation)
            {
                // Do nothing
            }

            public void onAnimationStart(Animation animation)
            {
                if (MenuExtension.this.closeButton != null)
                {
                    MenuExtension.this.closeButton.setVisibility(View.GONE);
                }
            }
        });

        animation.start();
    }

    /**
     * Gets the extension config data object, which contains GUI data, for this
     * extension.
     * 
     * @return The extension config.
     */
    public ExtensionConfig getExtensionConfig()
    {
        return extensionConfig;
    }

    /**
     * Sets the extension config for this extension.
     * 
     * @param extensionConfig
     *            The config to set.
     */
    public void setExtensionConfig(ExtensionConfig extensionConfig)
    {
        this.extensionConfig = extensionConfig;
    }

    /**
     * close() runs first, while context is still set, because closing needs it. After isDestroyed
     * is set, pending drawable updates do nothing. Any method that uses context, button menus or
     * the close button fails after this point.
     */
    protected void destroy()
    {
        try
        {
            this.close();
        } catch (Throwable e)
        {
            MLog.e(TAG, "extension close failed", e);
        }
        
        isDestroyed = true;
        

        // Begin breaking obvious retain cycles.

        if (this.adUiHandler != null) this.adUiHandler.destroy();
        // Clearing the children and the click listener breaks the links between the views and this
        // object.
        if (this.view != null && this.view instanceof ViewGroup)
        {
            ((ViewGroup) view).removeAllViews();
            view.setOnClickListener(null);
        }

        this.plugin = null;
        this.context = null;

        if (this.closeButton != null)
        {
            closeButton.setOnClickListener(null);
            closeButton = null;
        }
        if (this.mBubbleMenu != null)
        {
            mBubbleMenu.destroy();
            mBubbleMenu = null;
        }
        
        this.mButtonMenu = null;
    }
    
    /**
     * Detaches the underlying view and the button from the UI, after
     * notifying the extension through onDetach().
     */
    public final void detach()
    {
        try
        {
            this.onDetach();
            
        } catch (Throwable e)
        {
            MLog.e(TAG, "On Detach failed", e);
        }
        
        try
        {
            ((ViewGroup) button.getParent()).removeView(button);
            if (view != null)
                ((ViewGroup) view.getParent()).removeView(view);
        } catch (Throwable e)
        {
            MLog.e(TAG, "Detach failed", e);
        }
    }

    /**
     * Called when the back key is pressed.
     * 
     * @return True if the key press should be handled here. False if it should
     *         be propagated.
     */
    public boolean handleBackKeyPress()
    {
        try
        {
            this.close();
        } catch (Throwable e)
        {
            MLog.e(TAG, "extension close failed", e);
        }
        return true;
    }
    
    /**
     * Fills the button menu from the current config each time before showing it.
     */
    public void showButtonContextualMenu(View anchor)
    {
        //pop up menu for the button and show the options        
        mButtonMenu.prepare(context, extensionConfig);
        mButtonMenu.show(anchor);
    }

    public void showBubbleContextualMenu(View anchor) {
        // Subclasses may override to show a menu with the options
    }

    /**
     * Default returns false, so the menu item goes on to other handlers.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return false;
        
    }

    private Preferences mPrefs;

    /**
     * Null views are ignored, so an earlier setting stays.
     */
    public void setAdjustableAdView(View adjustableView){
        if(adUiHandler != null && adjustableView != null)
            adUiHandler.setUnderlyingAdView(adjustableView);
    }

    public void setAutoAdjustAdView(boolean autoAdjust){
        if(adUiHandler != null)
            adUiHandler.setAutoAdjustUnderlyingAdView(autoAdjust);
    }

    /**
     * Runs on every show(). It retries prepareUi only when both views exist, ads are enabled and
     * no ad has been created yet; the outcome is only logged.
     */
    private void repairAd(){
        if(view != null && bubbleView != null && !adUiHandler.isAdCreated() && adUiHandler.isAdEnabled()) {
            String extensionName = extensionConfig.getName();
            MLog.i(TAG,"Repair Ad for: ",extensionName);
            adUiHandler.prepareUi(view, bubbleView);

            if (adUiHandler.isAdCreated()){
                MLog.i(TAG,"Repair Ad Successful for: ",extensionName);
            }else {
                MLog.i(TAG,"Repair Ad Failed for: ",extensionName);
            }
        }
    }

    /**
     * Should be called only if the extension content loaded successfully.
     * Developers should call this method in the implementing classes when they
     * determine that the extension content (URL to load, javascript bundle to
     * load etc.) was successfully loaded (before each show()).
     *
     */
    public void onExtensionContentLoaded()
    {
        MLog.i(TAG, "onExtensionContentLoaded() content error=" + isExtensionContentError());
        if (this.adUiHandler != null && !isExtensionContentError())
        {
            this.adUiHandler.requestAd();
        }
    }

    /**
     * Extensions whose backing resources may not be available should
     * override this method and set their isExtensionContentError flag accordingly.
     */
    public void validateExtensionContent()
    {
        onExtensionContentLoaded();
    }

    /**
     * This flag should be set to true by extensions which have content that can
     * result in failure.
     */
    protected void setExtensionContentError(boolean b)
    {
        this.isExtensionContentError = b;
    }

    protected boolean isExtensionContentError()
    {
        return isExtensionContentError;
    }

    /**
     * Returns true once the first-run analytics choice has been saved. Otherwise it shows the
     * dialog and returns false, even when showing the dialog throws, so the tap does not open the
     * extension right away.
     */
    private boolean firstTimeAnalyticsSelected() {

        boolean result = true;
        if(!mPrefs.isFirstTimeAnalyticsSelected()) {
            MLog.i(TAG, "Calling showFirsttimeAnalyticsDialog(listener)");
            try {
                SettingsProvider.getProvider().showFirstTimeAnalyticsDialog(onFirstTimeAnalyticsClickListener);

            } catch (Exception e) {
                MLog.e(TAG, "showFirstTimeAnalyticsDialog(listener) failed.  trying without click listener..", e);

            }
            result = false;
        }

        return result;
    }

    /**
     * Runs when the analytics dialog is clicked and opens the extension as a tap, so the click is
     * logged. A failure shows the error icon.
     */
    private DialogInterface.OnClickListener onFirstTimeAnalyticsClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            MLog.i(TAG, "Dismissed analytics disclaimer dialog");
            try {
                MenuExtension.this.show(false);
            } catch (Throwable t) {
                MLog.e(TAG, "show failed in dismiss listener..", t);
                showErrorIcon();
            }

        }
    };

    protected int dip(int dip) {
        return DisplayUtils.dip(context, dip);
    }

    /**
     * Used to close the virtual keyboard if it was open and user navigated away
     * from the page
     * @param view
     */
    private void closeVirtualKeyboard(View view) {
        try {
            // Hides input only when the configuration reports the keyboard as not hidden. It uses
            // the view's window token, so the view must still be attached.
            if (view.getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
                InputMethodManager inputMM = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMM.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        } catch (Exception e) {
            MLog.e(TAG, "Exception occurred while closing the virtual keyboard.", e);
        }
    }

    /**
     * Called through reflection so it also runs on versions before API 11.
     */
    protected void setLayerType(View v)
    {
        // Switches the view to a software layer. Below Honeycomb nothing is done, and reflection
        // errors are logged.
        if (DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB){
            try 
            {
                Method method = v.getClass().getMethod("setLayerType", int.class, Paint.class);
                if(method != null)
                    method.invoke(v, View.LAYER_TYPE_SOFTWARE, null);     
            } catch (Exception e) 
            {
                MLog.e(TAG,"Reflection failed inside setLayerType",e);
            }
        }

    }

    /**
     * True for screen size classes large and above.
     */
    private boolean isTablet()
    {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /**
     * Returns 0 when there is no close button. Before layout, when the measured height is 0, it
     * falls back to the drawable's own height.
     */
    private int getCloseButtonHeight()
    {
        int height = 0;
        if (closeButton != null)
        {
            height = closeButton.getMeasuredHeight();
            
            if (height <= 0)
                height = closeButton.getDrawable().getIntrinsicHeight();
        }
        
        return height;
    }
}
