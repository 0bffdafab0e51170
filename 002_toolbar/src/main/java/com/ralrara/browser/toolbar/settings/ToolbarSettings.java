/*
 * Builds and shows the toolbar plugin's settings dialogs on the host activity held by
 * PluginHandle.instance, taking layouts and strings from the plugin's own resources.
 * showSettingsDialog inflates the settings layout and wires each row to a further dialog: an
 * analytics opt-in toggle, a WebView dialog for local HTML assets, a pageable tutorial, a
 * disable-toolbar confirmation, or the extension manager. The dialog fields keep the most recent
 * instance, so each show method can skip work while its dialog is visible. The shutdown helpers
 * dismiss those dialogs and close the MenuExtension that opened the menu. The pageable tutorial
 * keeps its page index in a static field, moves it with the Next and Back buttons or horizontal
 * flings, and resets it to zero on close.
 */
package com.ralrara.browser.toolbar.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.MenuExtension;
import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.toolbar.plugin.PluginAssets;
import com.ralrara.browser.toolbar.plugin.PluginHandle;
import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.DisplayUtils;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.SettingsProvider;

import java.io.File;
import java.util.HashMap;

/**
 * ToolbarSettings: Various setting dialogs for user tweakables
 */
public class ToolbarSettings extends SettingsProvider {
    /**
     * Tag for every MLog call in this class; the constructor enables MLog output under it.
     */
    private static final String TAG = ToolbarSettings.class.getName();
    /**
     * The pageable tutorial dialog. updateButtons, the button listeners and GestureListener all
     * call getButton on it, so they only work once it has been created and shown.
     */
    private AlertDialog mTutDialog;
    /**
     * Tutorial page file names, appended directly to mPath. Array order is the paging order, and
     * mPos indexes it, so with four entries the valid positions are 0 to 3.
     */
    private static final String[] PAGES = new String[] { 
        "tutorial-pg1.html",
        "tutorial-pg2.html", 
        "tutorial-pg3.html",
        "tutorial-pg4.html" };
    /**
     * Asset directory prefix ending in a separator, stored on each showPageableTutorialDialog
     * call. onPageChanged and urlInGallery build page URLs as mPath plus a PAGES entry.
     */
    private String mPath    = null;
    /**
     * Direction codes for flingPage and moveThePage. Any other value leaves mPos unchanged, but
     * moveThePage still reports a move, so the current page is reloaded.
     */
    private static final int FORWARD       = 0;
    private static final int BACKWARD      = 1;
    private static final boolean WRAPAROUND = false;
    /**
     * Fling limits compared in GestureListener.onFling: horizontal travel must exceed 120 pixels
     * and the absolute horizontal velocity must exceed 200 pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Static and shared by all instances. When it holds something other than its initial empty
     * value, showPageableTutorialDialog loads this URL instead of the page at mPos.
     */
    private static String mRotateUrl = "";
    /**
     * Static, so the tutorial position is shared by all instances and carries over between
     * dialogs. Only shutDownTutorialDialog resets it, and moveThePage clamps it to 0 through
     * PAGES.length - 1.
     */
    private static int mPos     = 0;
    
    /**
     * Receives every touch on the tutorial WebView through the listener set in
     * initTutorialWebView; GestureListener turns horizontal flings into Next or Back clicks.
     */
    private final GestureDetector mGesture = new GestureDetector(new GestureListener());
    
    /**
     * Codes passed to showWebViewDialog. They pick the layout and WebViewClient; TUTORIAL also
     * adds the asset file check before anything is inflated.
     */
    private static final int ABOUT = 1;
    private static final int PRIVACY = 2;
    private static final int TUTORIAL = 3;

    /**
     * Loaded once in the constructor and set as the background of every arrow ImageView that stays
     * visible, so all rows share one Drawable instance.
     */
    private Drawable mArrow;

    /**
     * Each field keeps the last dialog created by its show method. Click and cancel listeners read
     * these fields when they fire, after create has assigned them, and the show methods use them
     * to skip when already showing.
     */
    private Dialog analyticsDialog;
    private Dialog webViewDialog;
    private Dialog settingsDialog;
    private Dialog disableToolbarDialog;
    private Dialog firstTimeAnalyticsDialog;

    /**
     * Row views saved by the init methods; each call overwrites them with views from the newly
     * inflated layout.
     */
    private TextView mReorgTextView;
    private TextView mPrivacyTextView;
    private TextView mAboutTextView;
    private TextView mTutorialTextView;
    /**
     * Progress dialog shown while a page loads in the single-file tutorial WebView; only the
     * latest instance is kept.
     */
    private ProgressDialog mProgressDialog;
    /**
     * WebView of the pageable tutorial. The gesture handler, page changes and
     * shutDownTutorialDialog all act on it, and shutDownTutorialDialog destroys it without
     * clearing the field.
     */
    private WebView mTutWebView;
    private TextView mAnalyticsOptInTextView;
    /**
     * Checkbox of the first-run analytics dialog; the OK handler reads its state when clicked.
     */
    private CheckBox mCheckBox;
    private TextView mDisableToolbarTextView;

    /**
     * ToolbarSettings constructor
     */
    public ToolbarSettings() {

        // PluginHandle.instance and its mainActivity must already be set when this runs, because
        // the arrow drawable comes from the host activity's resources.
        MLog.enable(TAG);

        // Unlike the plugin's layouts and strings, the arrow is resolved through ResourceMappings
        // against the host activity's resources.
        mArrow = PluginHandle.instance.mainActivity.getResources().getDrawable(
                ResourceMappings.drawable.arrow);
    }
    
    /**
     * Show the Settings Dialog
     * @param ext The MenuExtension we need to close down when done
     */
    public void showSettingsDialog(final MenuExtension ext) {

        // Requires PluginHandle.instance.path to be non-null, since toString is called on it for
        // the log message.
        MLog.i(TAG, "Starting showSettingsDialog, plugin: " + PluginHandle.instance.path.toString());
        LayoutInflater inflater = LayoutInflater.from(PluginHandle.instance.mainActivity);

        // The layout is parsed from the plugin's resources and inflated with no parent; the dialog
        // supplies the container through setView.
        View mainView = inflater.inflate(
                (PluginHandle.instance.resources.getLayout(R.layout.menu_settings_prefs)), null);
                
        // The init calls fill in rows of the same inflated view. The hide flags passed here remove
        // the disable toolbar, analytics, tutorial and web history rows together with their
        // dividers, leaving auto-show, reorganize, privacy and about active.
        initDisableToolbar(mainView, ext, true);
        initAutoShowToggle(mainView);
        initReorgButtons(mainView, ext);
        initAnalyticsOptIn(mainView, true);
        initPrivacySetting(mainView, ext);
        initAboutSetting(mainView, ext);
        initTutorialSetting(mainView, ext, true, true);
        initWebHistoryOptInToggle(mainView, true);
        
        // The inverse background is forced only when DeviceInfoUtil reports Honeycomb or newer. OK
        // and cancel take the same path, so both dismiss this dialog and close ext.
        settingsDialog = (new AlertDialog.Builder(PluginHandle.instance.mainActivity))
                .setTitle(
                        PluginHandle.instance.resources
                                .getString(R.string.menubar_settings_dialog_title))
                .setView(mainView)
                .setInverseBackgroundForced(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB)
                .setPositiveButton(
                        PluginHandle.instance.resources.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // settingsDialog is read when the click happens; by then create
                                // below has assigned it.
                                shutDownDialogAndExtension(settingsDialog, ext);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                shutDownDialogAndExtension(settingsDialog, ext);
                            }
                }).create();

        MLog.i(TAG, "Showing AutoShow Dialog");
        settingsDialog.show();
    }

    /**
     * Initializes the auto show toolbar toggle switch Does not create the
     * params here - uses the ones declared in the xml
     * 
     * @param v View word with so that we can find the resources we need
     */
    private void initAutoShowToggle(View v) {
        MLog.i(TAG, "Initializing AutoShow Toggle");

        // The label and the toggle are looked up by id in the inflated settings view, so this
        // method must run on the view from menu_settings_prefs.
        TextView tv = (TextView) v.findViewById(R.id.label);
        MLog.i(TAG, "Setting AutoShow Toggle");
        tv.setText(PluginHandle.instance.resources.getString(R.string.autoShowText));

        ToggleButton autoShowToggle = (ToggleButton) v.findViewById(R.id.autoShowToggle);
        MLog.i(TAG, "*** ", autoShowToggle);
        // The checked state comes from the stored preference text, compared with "on" without
        // regard to case.
        autoShowToggle.setChecked(Preferences.getInstance().getAutoShowToolbar()
                .equalsIgnoreCase("on"));

        autoShowToggle
                .setTextOn(PluginHandle.instance.resources.getString(R.string.on));
        autoShowToggle
                .setTextOff(PluginHandle.instance.resources.getString(R.string.off));
        /* need to set it to on/off explicitly */
        if (autoShowToggle.isChecked()) {
            autoShowToggle.setText(PluginHandle.instance.resources.getString(R.string.on));
        } else {
            autoShowToggle.setText(PluginHandle.instance.resources.getString(R.string.off));
        }
        // The listener is attached after setChecked, so restoring the saved state neither writes
        // the preference nor logs an event.
        autoShowToggle
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // Each change stores the plugin's on or off string as the preference and
                        // logs a click event whose only parameter is the current time in
                        // milliseconds.
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
                        if (isChecked) {
                            Preferences.getInstance().setAutoShowToolbar(
                                    PluginHandle.instance.resources.getString(R.string.on));
                            AnalyticsProvider.getProvider().logEvent("SETTINGS_AUTOSHOW_CLICK_ON", params);
                        } else {
                            Preferences.getInstance().setAutoShowToolbar(
                                    PluginHandle.instance.resources.getString(R.string.off));
                            AnalyticsProvider.getProvider().logEvent("SETTINGS_AUTOSHOW_CLICK_OFF", params);
                        }
                    }
                });
        MLog.i(TAG, "Leaving initAutoShowToggle");
    }

    /**
     * Initializes the Reorg Buttons item
     * 
     * @param mv The View whose specific layout we need to mutate so that we can
     *            find the resources we need
     */
    private void initReorgButtons(View mv, final MenuExtension ext) {
        MLog.i(TAG, "Initializing Reorg Buttons");
        // The arrow marks this row as one that opens another screen.
        ImageView iv = (ImageView) mv.findViewById(R.id.manageArrow);
        iv.setBackgroundDrawable(mArrow);

        mReorgTextView = (TextView) mv.findViewById(R.id.reorgButtonTitle);
        mReorgTextView.setText(PluginHandle.instance.resources
                .getString(R.string.reorgButtons));

        // ext may be null. When it is given, the menu extension is closed first, and then the
        // manager dialog opens on top of the main browser UI.
        mReorgTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ext != null) {
                    /*
                     * Close down the extension as we want to return to the main
                     * browser UI.
                     */
                    MLog.i(TAG, "Reorg Button pressed, closing down the extension");
                    ext.close();
                }
                showManageDialog();
            }
        });
        MLog.i(TAG, "Leaving initReorgButtons");
    }
    
    /**
     * Initializes the web history opt in toggle switch
     * 
     * @param v View word with so that we can find the resources we need
     */
    private void initWebHistoryOptInToggle(View v, boolean hide) {
        MLog.i(TAG, "Initializing WebHistoryOptIn Toggle");

        // Divider, title and toggle are looked up together so that the hide branch can remove the
        // whole row.
        View dv = v.findViewById(R.id.divider7);
        TextView tv = (TextView) v.findViewById(R.id.webHistoryTitle);
        ToggleButton webHistoryOptInToggle = (ToggleButton) v.findViewById(R.id.webHistoryToggle);
        
        if (hide) {
            // GONE also removes the views from layout, so hidden rows leave no empty space.
            // showSettingsDialog always passes true here.
            dv.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
            webHistoryOptInToggle.setVisibility(View.GONE);
        } else {
            
            tv.setText(PluginHandle.instance.resources.getString(R.string.webHistoryOptInText));
    
            // The stored boolean sets the initial state before the listener is attached, so the
            // initial setup writes nothing back.
            webHistoryOptInToggle.setChecked(Preferences.getInstance().isWebHistoryOptIn());
    
            webHistoryOptInToggle
                    .setTextOn(PluginHandle.instance.resources.getString(R.string.on));
            webHistoryOptInToggle
                    .setTextOff(PluginHandle.instance.resources.getString(R.string.off));
            /* need to set it to on/off explicitly */
            if (webHistoryOptInToggle.isChecked()) {
                webHistoryOptInToggle.setText(PluginHandle.instance.resources.getString(R.string.on));
            } else {
                webHistoryOptInToggle.setText(PluginHandle.instance.resources.getString(R.string.off));
            }
            
            webHistoryOptInToggle
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            // Each change is saved straight to Preferences; unlike the auto-show
                            // toggle, no analytics event is logged.
                            Preferences.getInstance().setWebHistoryOptIn(isChecked);
                            MLog.i(TAG, "WebHistoryOptIn: ", isChecked);
                        }
                    });
        }
        MLog.i(TAG, "Leaving initWebHistoryOptInToggle");
    }

    /**
     * Shows the manage dialog by creating a new ExtensionsListDialog
     */
    public void showManageDialog() {
        // A new ExtensionsListDialog is built on every call; there is no check for one that is
        // already showing.
        ExtensionsListDialog extListDialog = new ExtensionsListDialog();
        extListDialog.show();
    }

    /**
     * Show the toolbar item in the edit dialog.
     * 
     * @param wv The WebView corresponding to the current visible tab of the
     *            main browser window.
     * @param pos The position of the item in the LinearLayout holding our
     *            widgets.
     */
    public void showEditDialog(final WebView wv, final int pos) {
        // edit the extension pointed to by the button at position pos
        if (wv != null && wv.getSettings() != null) {
            // Nothing happens when the WebView or its settings are null; the dialog is built only
            // for a live tab.
            EditExtensionDialog editDialog = new EditExtensionDialog(wv, pos);
            editDialog.show();
        }
    }
    
    /**
     * Show the toolbar item in the edit dialog.
     * 
     * @param extConfig The ExtensionConfig object that was used to add this
     *            extension to the ToolbarAdapter and thus cause it to be
     *            displayed in the toolbar.
     */
    public void showEditDialog(final ExtensionConfig extConfig) {
        // edit the extension pointed to by the button referenced by extConfig
        EditExtensionDialog editDialog = new EditExtensionDialog(extConfig, null);
        // The second constructor argument is passed as null when only an ExtensionConfig is known.
        editDialog.show();
    }

    /**
     * Initializes the disable toolbar item
     * 
     * @param mv The View whose specific layout we need to mutate so that we can
     *            find the resources we need
     */
    private void initDisableToolbar(View mv, final MenuExtension ext, boolean hide) {
        MLog.i(TAG, "Initializing Disable Toolbar: hide: ", hide);

        // Arrow, title and divider are looked up together so that hiding removes the whole row.
        ImageView iv = (ImageView) mv.findViewById(R.id.disableArrow);
        mDisableToolbarTextView = (TextView) mv.findViewById(R.id.disableToolbarId);
        
        View dv = mv.findViewById(R.id.divider50);
        
        // showSettingsDialog passes true, so this row is hidden there and its click listener is
        // never attached.
        if (hide) {
            dv.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
            mDisableToolbarTextView.setVisibility(View.GONE);
            
            MLog.i(TAG, "Leaving initDisableToolbar");
        } else {
            iv.setBackgroundDrawable(mArrow);

            mDisableToolbarTextView.setText(PluginHandle.instance.resources
                    .getString(R.string.disableToolbarText));

            // The click opens a confirmation; the toolbar preference changes only if the user
            // confirms with OK.
            mDisableToolbarTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MLog.i(TAG, "pressed disable toolbar item");
                    showDisableToolbarDialog(ext);
                }
            });

            MLog.i(TAG, "Leaving initDisableToolbar");
        }
        
    }

    /**
     * Initializes the analytics opt in item Does not create the params here -
     * uses the ones declared in the xml
     * 
     * @param mv View word with so that we can find the resources we need
     */
    private void initAnalyticsOptIn(View mv, boolean hide) {
        MLog.i(TAG, "Initializing Analytics OptIn Toggle");
        ImageView iv = (ImageView) mv.findViewById(R.id.analyticsArrow);

        // With hide set, the divider, arrow and title all go; otherwise the row opens
        // showAnalyticsDialog.
        View dv = mv.findViewById(R.id.divider40);
        
        mAnalyticsOptInTextView = (TextView) mv.findViewById(R.id.analyticsOptInTitle);

        if (hide) {
            dv.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
            mAnalyticsOptInTextView.setVisibility(View.GONE);
            MLog.i(TAG, "Leaving initAnalyticsOptIn");
        } else {
            
            mAnalyticsOptInTextView.setText(PluginHandle.instance.resources
                    .getString(R.string.analyticsOptInText));
    
            iv.setBackgroundDrawable(mArrow);
    
            mAnalyticsOptInTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MLog.i(TAG, "pressed the analytics opt-in button");
                    showAnalyticsDialog();
                }
            });
            MLog.i(TAG, "Leaving initAnalyticsOptIn");
        }
    }

    /**
     * Initializes the privacy setting
     * 
     * @param mv The View whose specific layout we need to mutate so that we can
     *            find the resources we need
     */
    private void initPrivacySetting(View mv, final MenuExtension ext) {
        MLog.i(TAG, "Initializing Privacy Setting");

        ImageView iv = (ImageView) mv.findViewById(R.id.privacyArrow);
        iv.setBackgroundDrawable(mArrow);

        mPrivacyTextView = (TextView) mv.findViewById(R.id.privacyTitle);
        mPrivacyTextView.setText(PluginHandle.instance.resources
                .getString(R.string.privacyText));

        mPrivacyTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The asset URI is the plugin's asset root, a file separator, then the file name
                // from R.string.privacyFile. The PRIVACY code makes link clicks leave the dialog
                // and open in the active browser tab.
                String pluginUri = PluginAssets.getPluginAssetUriPath(
                        PluginHandle.instance.path);
                String assetsUri = pluginUri + File.separator
                        + PluginHandle.instance.resources.getString(R.string.privacyFile);
                showWebViewDialog(
                        assetsUri,
                        PluginHandle.instance.resources
                                .getString(R.string.privacyDialogTitle),
                        PRIVACY, ext);
            }
        });
    }

    /**
     * Initializes the about setting
     * 
     * @param mv The View whose specific layout we need to mutate so that we can
     *            find the resources we need
     */
    private void initAboutSetting(View mv, final MenuExtension ext) {
        MLog.i(TAG, "Initializing About Setting");

        ImageView iv = (ImageView) mv.findViewById(R.id.aboutArrow);
        iv.setBackgroundDrawable(mArrow);

        mAboutTextView = (TextView) mv.findViewById(R.id.aboutTitle);
        mAboutTextView.setText(PluginHandle.instance.resources
                .getString(R.string.aboutText));

        mAboutTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Built the same way as the privacy URI, but from R.string.aboutFile. The ABOUT
                // code exposes the version object to the page.
                String pluginUri = PluginAssets.getPluginAssetUriPath(
                        PluginHandle.instance.path);
                String assetsUri = pluginUri + File.separator
                        + PluginHandle.instance.resources.getString(R.string.aboutFile);
                showWebViewDialog(
                        assetsUri,
                        PluginHandle.instance.resources
                                .getString(R.string.aboutDialogTitle),
                        ABOUT, ext);
            }
        });
    }

    /**
     * Initializes the tutorial setting
     * 
     * @param mv The View whose specific layout we need to mutate so that we can
     *            find the resources we need
     */
    private void initTutorialSetting(View mv, final MenuExtension ext,
            final boolean pageAble, boolean hide) {
        MLog.i(TAG, "Initializing Tutorial Setting");

        // The divider, arrow and title are hidden as one row when hide is true, which is what
        // showSettingsDialog passes.
        ImageView iv = (ImageView) mv.findViewById(R.id.tutorialArrow);

        View dv = mv.findViewById(R.id.divider20);
        mTutorialTextView = (TextView) mv.findViewById(R.id.tutorialTitle);
        if (hide) {
            dv.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
            mTutorialTextView.setVisibility(View.GONE);
            MLog.i(TAG, "Leaving initTutorialSetting");
        } else {
            
            iv.setBackgroundDrawable(mArrow);
            mTutorialTextView.setText(PluginHandle.instance.resources
                    .getString(R.string.tutorialText));
    
            mTutorialTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String pluginUri = PluginAssets.getPluginAssetUriPath(
                            PluginHandle.instance.path);
                    // pageAble selects the multi-page tutorial, which receives the asset
                    // directory. Otherwise a single R.string.tutorialFile page is shown in the
                    // plain WebView dialog.
                    if (pageAble == true) {
                        // The path ends in a separator so PAGES entries can be appended directly,
                        // giving asset root + "/" + "tutorial-pg1.html" for the first page.
                        String assetsPath = pluginUri + File.separator;
                        showPageableTutorialDialog(
                                assetsPath,
                                PluginHandle.instance.resources
                                        .getString(R.string.tutorialDialogTitle),
                                TUTORIAL, ext);
                    } else {
                        String assetsUri = pluginUri + File.separator
                                + PluginHandle.instance.resources.getString(R.string.tutorialFile);
                        showWebViewDialog(
                                assetsUri,
                                PluginHandle.instance.resources
                                        .getString(R.string.tutorialDialogTitle),
                                TUTORIAL, ext);
                    }
                }
            });
        }
    }

    /**
     * Shows the dialog with the analytics opt in setting
     */
    private void showAnalyticsDialog() {
        /* Skip if the dialog is already showing */
        if (analyticsDialog == null || (!analyticsDialog.isShowing())) {
            // A fresh view and dialog are built on each opening; the previous dialog object is
            // replaced in the field.
            LayoutInflater inflater = LayoutInflater.from(PluginHandle.instance.mainActivity);
            View v = inflater.inflate(
                    PluginHandle.instance.resources.getLayout(R.layout.menu_analytics_prefs), null);
    
            TextView dtv = (TextView) v.findViewById(R.id.descriptiveText);
            dtv.setText(PluginHandle.instance.resources
                    .getString(R.string.analyticsDescrText));
    
            TextView tlv = (TextView) v.findViewById(R.id.analyticsTitle);
            tlv.setText(PluginHandle.instance.resources
                    .getString(R.string.analyticsOptInToggleTitle));
    
            ToggleButton atv = (ToggleButton) v.findViewById(R.id.analyticsOptInToggle);
            // The initial state comes from Preferences before the listener is attached, so opening
            // the dialog does not call toggleAnalytics.
            atv.setChecked(Preferences.getInstance().isAnalyticsOptIn());
            atv.setTextOn(PluginHandle.instance.resources.getString(R.string.on));
            atv.setTextOff(PluginHandle.instance.resources.getString(R.string.off));
    
            atv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // The change takes effect as soon as the toggle flips; OK and cancel below
                    // only dismiss the dialog.
                    toggleAnalytics(isChecked, false);
                }
            });
            
            // The label is set by hand for the same reason as in initAutoShowToggle: ToggleButton
            // does not refresh its text on setTextOn or setTextOff.
            if (atv.isChecked()) {
                atv.setText(PluginHandle.instance.resources.getString(R.string.on));
            } else {
                atv.setText(PluginHandle.instance.resources.getString(R.string.off));
            }
    
            AlertDialog.Builder adb = new AlertDialog.Builder(PluginHandle.instance.mainActivity);
            adb.setTitle(PluginHandle.instance.resources.getString(R.string.analyticsDialogTitle));
            adb.setView(v);
            adb.setInverseBackgroundForced(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB);
            adb.setPositiveButton(PluginHandle.instance.resources.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // analyticsDialog is read when the click happens, after create has
                            // assigned it.
                            analyticsDialog.dismiss();
                        }
                    });
            adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    analyticsDialog.dismiss();
                }
            });
            analyticsDialog = adb.create();
    
            MLog.i(TAG, "Showing Analytics Dialog");
            analyticsDialog.show();
        }
    }
    
    /**
     * Shows a dialog with a specific local HTML file
     * 
     * @param file Path to local html file containing the web content
     * @param title Title for the dialog if one is desired
     * @param dialogCode Code to determine whether we are in ABOUT, PRIVACY or
     *            TUTORIAL mode
     */
    private void showWebViewDialog(final String file, final String title,
            final int dialogCode, final MenuExtension ext) {

        MLog.i(TAG, "Creating WebView Dialog for file: ", file, " title: ", title,
                " dialogCode: ", dialogCode);
        
        /* Skip if the dialog is already showing */
        if (webViewDialog == null || (!webViewDialog.isShowing())) {
            if (dialogCode == TUTORIAL) {
                /*
                 * Determine if our asset file is loaded properly, otherwise
                 * toast a message and return
                 */
                String msg = fileIsLoaded(file, true);
                if (msg != null) {
                    Toast.makeText(PluginHandle.instance.mainActivity, msg, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
    
            LayoutInflater inflater = LayoutInflater.from(PluginHandle.instance.mainActivity);
            View v = null;
            // The tutorial uses its own layout; about and privacy share menu_webview_prefs. Both
            // layouts must contain a WebView with id webview.
            if (dialogCode != TUTORIAL) {
                v = inflater.inflate(
                        PluginHandle.instance.resources.getLayout(R.layout.menu_webview_prefs), null);
            } else {
                v = inflater.inflate(
                        PluginHandle.instance.resources.getLayout(R.layout.menu_webview_tutorial), null);
            }
    
            // Zoom controls, overlay scrollbars and JavaScript are set before the content loads.
            // The same settings are repeated in initTutorialWebView.
            final WebView mWebView = (WebView) v.findViewById(R.id.webview);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.setVerticalScrollBarEnabled(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            
            /* Disable HW acceleration if the OS supports it. */
            DisplayUtils.disableHWAcceleration(mWebView);
            
            if (dialogCode == ABOUT) {
                // The bundled About page can call AboutVersionNumber.getVersionNumber() through
                // the JavaScript object named "aboutversion". Returning false lets links open
                // inside the dialog's WebView; a page from elsewhere loads without that object.
                mWebView.addJavascriptInterface(new AboutVersionNumber(), "aboutversion");
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (!url.startsWith("file:")) {
                            view.removeJavascriptInterface("aboutversion");
                        }
                        return false;
                    }
                });
            } else if (dialogCode == PRIVACY) {
                // Every link click in the privacy page closes ext, tears down this dialog and its
                // WebView, dismisses the settings dialog, and loads the URL in the browser's
                // active tab. Returning true stops the dialog's WebView from loading the URL
                // itself.
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (ext != null) {
                            /*
                             * Close down the extension as we want to return to the main
                             * browser UI.
                             */
                            ext.close();
                        }
                        // The WebView is destroyed inside its own callback, so nothing after this
                        // line may use mWebView.
                        purgeDialogAndWebView(mWebView);
                        // The privacy row only exists in the settings dialog, so settingsDialog
                        // has been assigned by the time a link can be clicked.
                        settingsDialog.dismiss();

                        MainActivity ctxt = PluginHandle.instance.mainActivity;
                        ctxt.loadInActiveTab(url);
                        return true;
                    }
                });
            } else if (dialogCode == TUTORIAL) {
                // Links load inside the dialog. Each page start opens a new progress dialog and
                // each page finish dismisses the current one.
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
        
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        MLog.i(TAG, "Page started: ", url);
                        showProgressDialog(PluginHandle.instance.resources
                                .getString(R.string.loading));
        
                    }
        
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        dismissProgressDialog();
                        MLog.i(TAG, "Page finished: ", url);
                    }
                });
            }
            // The URI is the asset path built by the caller; for TUTORIAL it has already passed
            // the file check.
            mWebView.loadUrl(file);
    
            AlertDialog.Builder adb = new AlertDialog.Builder(PluginHandle.instance.mainActivity);
            if (title != "") {
                adb.setTitle(title);
            }
            adb.setView(v);
            // Not cancelable, so back and outside touches do not close the dialog through cancel;
            // back is handled by the key listener below.
            adb.setCancelable(false);
            // OK tears down the dialog and destroys the WebView, so a later opening always builds
            // a new one.
            adb.setPositiveButton(PluginHandle.instance.resources.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
    
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        purgeDialogAndWebView(mWebView);
                    }
                });
    
            // Only events other than ACTION_UP are acted on. Back goes one step back in WebView
            // history, or tears the dialog down when there is none. Other keys pass through, while
            // every ACTION_UP is consumed. For example, after following one link, the first back
            // press returns to the first page and the second closes the dialog.
            adb.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, int keyCode,
                        KeyEvent event) {
                    boolean handled = true;
                    if ((event.getAction() != KeyEvent.ACTION_UP)) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            MLog.i(TAG, "onKey Back Button for showWebView dialog, canGoBack: ", mWebView.canGoBack());
                            if (mWebView.canGoBack()) {
                                mWebView.goBack();
                            } else {
                                purgeDialogAndWebView(mWebView);
                            }
                        } else {
                            handled = false;
                        }
                    }
                    return handled;
                }
            });
            // The field is assigned before show, so the key and button listeners can dismiss it
            // through purgeDialogAndWebView.
            webViewDialog = adb.create();
            
            MLog.i(TAG, "Showing WebView Dialog for file: ", file, " title: ", title);
            webViewDialog.show();
        }
    }
    
    /**
     * Dismisses whatever webViewDialog currently holds, then detaches and destroys the WebView;
     * the WebView must not be used after this call.
     */
    private void purgeDialogAndWebView(final WebView mWebView) {

        webViewDialog.dismiss();
        
        /* Detach the WebView from its parent before destroying it */
        ViewParent parent = mWebView.getParent();
        // The parent is null if the WebView has already been detached; the cast assumes any parent
        // is a ViewGroup.
        if (parent != null) {
            ((ViewGroup)parent).removeView(mWebView);
        }

        mWebView.destroy();
    }
    
    /**
     * If the dialog is already visible, it returns at once and the new onOkClickListener is not
     * used.
     */
    public void showFirstTimeAnalyticsDialog (final DialogInterface.OnClickListener onOkClickListener) {
        
        /* Skip if the dialog is already showing */
        if (firstTimeAnalyticsDialog != null && (firstTimeAnalyticsDialog.isShowing())) {
            MLog.i(TAG, "Leaving showFirstTimeAnalyticsDialog, dialog already showing");
            return;
        }
        MLog.i(TAG, "Starting showFirstTimeAnalyticsDialog");
        
        LayoutInflater inflater = LayoutInflater.from(PluginHandle.instance.mainActivity);
        View v = inflater.inflate(
                PluginHandle.instance.resources.getLayout(R.layout.menu_firsttime_analytics), null);

        /* set the descrip text view */
        TextView dtv = (TextView) v.findViewById(R.id.descriptiveTextId);
        dtv.setText(PluginHandle.instance.resources
                .getString(R.string.firsttime_analyticsDescrText));

        /* set the checkbox title */
        TextView ckblv = (TextView) v.findViewById(R.id.checkBoxTitleId);
        ckblv.setText(PluginHandle.instance.resources.getString(R.string.firstttime_analyticsCheckBoxTitle));
        
        /* set the checkbox id */
        mCheckBox = (CheckBox) v.findViewById(R.id.checkBoxId);
        // This listener only logs; the choice is applied by toggleAnalytics when OK is pressed.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                MLog.i(TAG, "FirstTimeAnalyticsOptIn: checkbox toggled to: ", isChecked);
            }
        });
        
        AlertDialog.Builder adb = new AlertDialog.Builder(PluginHandle.instance.mainActivity);
        adb.setTitle(PluginHandle.instance.resources.getString(R.string.firsttime_analyticsDialogTitle));
        adb.setView(v);
        adb.setInverseBackgroundForced(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB);

        // OK first records that the first-run choice was made, applies the checkbox state with the
        // first-run event names, dismisses the dialog, and only then calls the caller's listener,
        // if any.
        adb.setPositiveButton(PluginHandle.instance.resources.getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Preferences.getInstance().setFirstTimeAnalyticsSelected(true);
                    toggleAnalytics(mCheckBox.isChecked(), true);
                    dialog.dismiss();
                    
                    if (onOkClickListener != null) {
                        onOkClickListener.onClick(dialog, whichButton);
                    }
                }
            });
        firstTimeAnalyticsDialog = adb.create();
        MLog.i(TAG, "Showing First Time (FRE) Analytics Dialog");
        firstTimeAnalyticsDialog.show();

    }

    /**
     * Applies an analytics opt-in change and logs it under first-run or settings event names. The
     * provider's enabled state is recomputed from both the enabled and opt-in preferences.
     */
    private void toggleAnalytics (boolean isChecked, boolean firstRunDialog) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // On opt-out, the event is logged and the session ended while the provider still has its
        // earlier enabled state. Only after that is the preference stored and the provider
        // updated.
        if (isChecked == false) {
            if (firstRunDialog) {
                AnalyticsProvider.getProvider().logEvent("ANALYTICS_FIRSTTIME_OPTOUT", params);
            }else {
                AnalyticsProvider.getProvider().logEvent("ANALYTICS_OPTOUT", params);
            }
            AnalyticsProvider.getProvider().endSession();
            Preferences.getInstance().setAnalyticsOptIn(isChecked);
            AnalyticsProvider.getProvider().setEnabled(
                    Preferences.getInstance().isAnalyticsEnabled(),
                    Preferences.getInstance().isAnalyticsOptIn());
            MLog.i(TAG, "AnalyticsOptIn: disabled");
        } else {
            // On opt-in, the preference is stored and the provider updated first. A session starts
            // and an event is logged only if the provider then reports itself enabled. For
            // example, true with firstRunDialog true gives ANALYTICS_FIRSTTIME_OPTIN once the
            // provider is enabled.
            Preferences.getInstance().setAnalyticsOptIn(isChecked);
            AnalyticsProvider.getProvider().setEnabled(
                    Preferences.getInstance().isAnalyticsEnabled(),
                    Preferences.getInstance().isAnalyticsOptIn());

            if (AnalyticsProvider.getProvider().isEnabled()) {
                AnalyticsProvider.getProvider().startSession();
                if (firstRunDialog) {
                    AnalyticsProvider.getProvider().logEvent("ANALYTICS_FIRSTTIME_OPTIN", params);
                } else { 
                    AnalyticsProvider.getProvider().logEvent("ANALYTICS_OPTIN", params);
                }
            }
        }
        MLog.i(TAG, "AnalyticsOptIn: ", isChecked);
    }
    
    
    /**
     * Confirms disabling the toolbar; nothing changes unless the user presses OK.
     */
    private void showDisableToolbarDialog(final MenuExtension ext) {

        /* Skip if the dialog is already showing */
        if (disableToolbarDialog == null || (!disableToolbarDialog.isShowing())) {
            
            AlertDialog.Builder adb = new AlertDialog.Builder(PluginHandle.instance.mainActivity);
            adb.setTitle(PluginHandle.instance.resources.getString(R.string.disableToolbarDialogTitle));
            adb.setMessage(PluginHandle.instance.resources.getString(R.string.disableToolbarDialogMsg));
            adb.setInverseBackgroundForced(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB);
            adb.setPositiveButton(PluginHandle.instance.resources.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK closes this dialog, then the settings dialog and ext, and finally
                            // tells the host activity to stop showing the toolbar. The settings
                            // row is hidden in showSettingsDialog, so settingsDialog must already
                            // exist by another route when this runs.
                            shutDownDialogAndExtension(disableToolbarDialog, null);
                            shutDownDialogAndExtension(settingsDialog, ext);
                            PluginHandle.instance.mainActivity.setBrowserShowToolbarPreference(false);
                        }
                    });
            adb.setNegativeButton(PluginHandle.instance.resources.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel and back close only this confirmation; the settings dialog
                            // stays open.
                            shutDownDialogAndExtension(disableToolbarDialog, null);
                        }
                    });
            adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    shutDownDialogAndExtension(disableToolbarDialog, null);
                }
            });
            disableToolbarDialog = adb.create();
    
            MLog.i(TAG, "Showing Disable Toolbar Dialog");
            disableToolbarDialog.show();
        }
    }
    
    /**
     * d must not be null. ext may be null, in which case only the dialog is dismissed.
     */
    void shutDownDialogAndExtension(final Dialog d, final MenuExtension ext) {
        d.dismiss();
        if (ext != null) {
            ext.close();
        }
    }
    
    /**
     * Builds a new indeterminate, back-cancelable progress dialog on each call. The field keeps
     * only the latest one, which dismissProgressDialog acts on.
     */
    void showProgressDialog(String message) {
        mProgressDialog = new ProgressDialog(PluginHandle.instance.mainActivity);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        // The field is cleared only when the dialog was still showing; a dialog already cancelled
        // by the user stays referenced until the next call.
        if (mProgressDialog != null && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * This is called to verify that a file has been loaded. Checks that the
     * file exists and that it is readable.
     * 
     * @param path Local file path, possibly with a "file://" prefix
     * @param removeScheme Defines whether or not a "file://" prefix is stripped
     * @return null if file is loaded, message if not, to tell user what is
     *         happening.
     */
    private String fileIsLoaded(String path, boolean removeScheme) {
        // A null path returns the file_na message, and callers show it as a toast.
        if (path == null) {
            return PluginHandle.instance.resources.getString(R.string.file_na);
        }

        /* Strip the scheme to get a filesystem path */
        if (removeScheme) {
            path = path.replace("file://", "");
        }
        File f = new File(path);
        MLog.i(TAG, "Checking file loaded for ", path);
        // A missing or unreadable file returns the file_loading message; null means the page can
        // be shown.
        if ((!f.exists()) || (!f.canRead())) {
            return PluginHandle.instance.resources.getString(R.string.file_loading);
        }
        return null;
    }
    
    /**
     * Displays the tutorial dialog which allows paging through a series of
     * web pages
     * 
     * @param path Filesystem path to top of assets directory - MUST contain
     *             a "file://" prefix so that is can be fed to webview.
     * @param title The title of the dialog
     * @param dialogCode Only logged
     */
    private void showPageableTutorialDialog(final String path,
            final String title, final int dialogCode, final MenuExtension ext) {
        MLog.i(TAG, "Creating Pageable Tutorial WebView Dialog for path: ", path, " title: ",
                title, " dialogCode: ", dialogCode);

        // The prefix is stored before the showing check, so a call made while the dialog is open
        // still replaces the prefix used by paging and urlInGallery.
        mPath = path;
        
        /* Skip if the dialog is already showing */
        if (mTutDialog != null && (mTutDialog.isShowing())) {
            return;
        }

        /*
         * Verify that the first page of the tutorial is loaded.
         */

        String file = mPath + PAGES[0];
        // Only the first page is checked; later pages are loaded without a file check.
        String msg = fileIsLoaded (file, true);
        if (msg != null) {
            Toast.makeText (PluginHandle.instance.mainActivity, msg, Toast.LENGTH_SHORT).show();
        } else {
            LayoutInflater inflater = LayoutInflater.from(PluginHandle.instance.mainActivity);
            View v = inflater.inflate(
                    PluginHandle.instance.resources.getLayout(R.layout.menu_webview_tutorial), null);
            
            // The WebView is kept in mTutWebView for paging, fling handling and shutdown.
            mTutWebView = initTutorialWebView(v); 
            if (mRotateUrl != "") {
                mTutWebView.loadUrl(mRotateUrl);
            } else {
                // mPos is static, so this is page 0 after a shutdown; with mPos 2 it loads mPath +
                // "tutorial-pg3.html".
                mTutWebView.loadUrl(mPath + PAGES[mPos]);
            }
    
            AlertDialog.Builder adb = new AlertDialog.Builder(PluginHandle.instance.mainActivity);
            if (title != "") {
                adb.setTitle(title);
            }
            adb.setView(v);
            adb.setCancelable(false);
            // Close is the neutral button, so AlertDialog's default handling applies;
            // shutDownTutorialDialog also resets the page and destroys the WebView.
            adb.setNeutralButton(PluginHandle.instance.resources.getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        shutDownTutorialDialog ();
                    }
                });

            /* Real click handling is set in resetButtonListeners */
            adb.setPositiveButton(PluginHandle.instance.resources.getString(R.string.next),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int whichButton) {
                            
                        }
                    });

            // These empty listeners still make the builder create the Back and Next buttons.
            // AlertDialog dismisses itself after such a listener runs, which is why
            // resetButtonListeners replaces the buttons' own click listeners once the dialog is
            // shown.
            adb.setNegativeButton(PluginHandle.instance.resources.getString(R.string.back),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int whichButton) {
                            
                        }
                    });
            
            // Back closes the whole tutorial rather than stepping through pages or WebView
            // history; other keys pass through and every ACTION_UP is consumed.
            adb.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, int keyCode,
                        KeyEvent event) {
                    boolean handled = true;
                    if ((event.getAction() != KeyEvent.ACTION_UP)) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            shutDownTutorialDialog ();
                        } else {
                            handled = false;
                        }
                    }
                    return handled;
                }
            });

            // The OnShowListener must be set before show to fire, and updateButtons must run after
            // show, because getButton returns the buttons only once the dialog has been created.
            mTutDialog = adb.create();
            
            resetButtonListeners(mTutDialog);
            MLog.i(TAG, "Showing Pageable Tutorial Dialog for: ", mRotateUrl, " title: ", title);
            mTutDialog.show();
            
            updateButtons();
            
        }
    }
    
    private void shutDownTutorialDialog () {
        // Resetting mPos means the next opening starts at the first page. The WebView is detached
        // and destroyed, and mTutWebView keeps pointing at the destroyed view.
        mPos     = 0;
        mTutDialog.dismiss();
        
        /* Detach the WebView from its parent before destroying it */
        ViewParent parent = mTutWebView.getParent();
        if (parent != null) {
            ((ViewGroup)parent).removeView(mTutWebView);
        }

        mTutWebView.destroy();
    }
    
    private WebView initTutorialWebView(View v) {
        // Looks up the WebView in the tutorial layout and applies the same zoom, scrollbar and
        // JavaScript settings as showWebViewDialog.
        WebView wv = (WebView) v.findViewById(R.id.webview);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        wv.setVerticalScrollBarEnabled(true);
        wv.getSettings().setJavaScriptEnabled(true);

        /* Disable HW acceleration if the OS supports it. */
        DisplayUtils.disableHWAcceleration(wv);
        
        // Returning false lets links load inside the tutorial WebView. If a link leaves the PAGES
        // list, urlInGallery turns swipe paging off.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        // Each touch first goes to mGesture. When the detector returns false, the WebView handles
        // the touch itself, so scrolling and zooming still work.
        wv.setOnTouchListener(
            new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mGesture.onTouchEvent(event);
                }
            }
        );
        return (wv);
    }
    
    private void resetButtonListeners(final AlertDialog d){
        // Buttons exist only once the dialog is shown. Replacing the Button's own click listener
        // here bypasses AlertDialog's dismiss, so Next and Back keep the dialog open.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
  
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        flingPage (FORWARD);
                    }
                });

                b = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        flingPage (BACKWARD);
                    }
                });
            }
        });
    }
    
    /**
     * Turns a fling on the tutorial WebView into a Next or Back click while a tutorial page is
     * displayed.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            
            // Flings are ignored when the WebView shows a URL outside mPath plus PAGES, for
            // example after following a link.
            if (urlInGallery(mTutWebView.getUrl())) {
                // A left swipe pages forward. For example, a start at x 400 and an end at x 250
                // gives 150, which is more than 120, so with enough speed it counts. At the last
                // page the fling is still consumed but nothing moves.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    /* left swipe detected */
                    cancelNextEvent();
                    Button b = mTutDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (!onLastPage()) {
                        b.performClick();
                    }
                    result = true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    /* right swipe detected */
                    cancelNextEvent();
                    // A right swipe pages backward through the Back button; on the first page it
                    // is consumed without moving.
                    Button b = mTutDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (!onFirstPage()) {
                        b.performClick();
                    }
                    result = true;
                }
            }
            
            return (result);
        }
    };
    
    /**
     * Returns true only when url equals mPath plus a PAGES entry, ignoring case; a null or empty
     * url gives false.
     */
    private boolean urlInGallery(String url) {
        boolean result = false;
        
        if (!TextUtils.isEmpty(url)) {
            for (String gUrl : PAGES) {
                if (url.equalsIgnoreCase(mPath + gUrl)) {
                    return (true);
                }
            }
        }

        return (result);
    }
    
    private void cancelNextEvent() {
        // The synthetic ACTION_CANCEL, with zero times and coordinates, makes the WebView drop the
        // touch in progress so that the swipe is not also taken as a scroll or link tap.
        mTutWebView.onTouchEvent(MotionEvent.obtain (0,0,MotionEvent.ACTION_CANCEL,0,0,0));
    }
   
    /**
     * The page is reloaded only when moveThePage actually changed position.
     */
    private void flingPage (int dir) {
        MLog.i (TAG, "flingPage dir: " + dir);
        if (moveThePage(dir)) {
            onPageChanged ();
        }
    }
    
    /**
     * Moves mPos one step and clamps it. Forward from 3 becomes 4, is clamped back to 3 and
     * returns false; backward from 0 becomes -1, is clamped to 0 and returns false.
     */
    private boolean moveThePage (int dir) {
        boolean result = true;
        
        if (dir == FORWARD) {
            mPos++;
            
            if (mPos >= PAGES.length) {
                mPos = PAGES.length - 1;
                result = false;
            }
        } else if (dir == BACKWARD) {
            mPos--;
            if (mPos < 0) {
                mPos = 0;
                result = false;
            }
        }
        
        return (result);
    }
    
    /**
     * With four pages, the first page is position 0 and the last is position 3.
     */
    private boolean onFirstPage () {
        return (mPos <= 0);
    }
    
    private boolean onLastPage () {
        return (mPos >= PAGES.length-1);
    }
    
    /**
     * Loads the page at the new mPos, then refreshes the button states to match.
     */
    private void onPageChanged () {
        mTutWebView.loadUrl(mPath + PAGES[mPos]);
        updateButtons();
    }
    
    private void updateButtons () {
        // Back is enabled only after the first page and Next only before the last. At mPos 0 only
        // Next is enabled; at mPos 3 only Back is enabled.
        Button b = mTutDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setEnabled(mPos > 0);
        
        b = mTutDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setEnabled(mPos < PAGES.length - 1);
    }

    /**
     * A class in place to conform to the correct implementation of passing
     * version into the about webview.
     */
    public static class AboutVersionNumber {
        /**
         * @return A string representation of the current version number.
         */
        @JavascriptInterface
        public String getVersionNumber() {
            // Called from the About page's JavaScript through the "aboutversion" object; the
            // @JavascriptInterface annotation is what lets page script call this method on API 17
            // and newer.
            return ConfigConsts.SDK_VERSION.toString();
        }
    }
}
