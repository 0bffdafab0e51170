/*
 * Builds the long-press menu for a toolbar extension button, along with the dialogs it opens.
 * prepare stores a new menu in the contextualMenu field of the MenuExtensionAdapter singleton
 * rather than in this object, so show and dismiss act on whichever menu was last prepared there.
 * Which items appear depends on state at prepare time: a manage entry when the adapter counts more
 * than one extension, a remove entry when the extension can be disabled, and an info entry only
 * when the SHOW_DEBUG property is true. Removal passes through a confirmation dialog before
 * ExtensionConfigHelper deletes the extension.
 */
package com.ralrara.browser.toolbar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.toolbar.plugin.PluginConfig;
import com.ralrara.browser.toolbar.plugin.PluginLoadManager;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.ResourceManager;
import com.ralrara.browser.utils.SettingsProvider;
import com.ralrara.browser.widget.ContextualAction;
import com.ralrara.browser.widget.ContextualActionItem;

/**
 * Displays the contextual menu when the extension button is pressed.
 * 
 */
public class ButtonContextualMenu {
    private static final String TAG = ButtonContextualMenu.class.getName();

    public ButtonContextualMenu() {
        MLog.enable(TAG);
    }

    /**
     * Creates the extension button contextual menu on the singleton {@link MenuExtensionAdapter}.
     * 
     * @param mMain
     *            The UI MainActivity.
     * @param extConfig
     *            The extension configuration ({@link ExtensionConfig}).
     */
    public void prepare(final MainActivity mMain, final ExtensionConfig extConfig) {
        final MenuExtensionAdapter extensionAdapter = MenuExtensionAdapter.getInstance();
        // Replaces any menu stored on the adapter before. If none of the three conditions below
        // holds, the menu is left with no items.
        extensionAdapter.contextualMenu = new ContextualAction(mMain);

        // With one extension or none, the manage item is left out.
        if (extensionAdapter.getTotalExtensions() > 1) {
            ContextualActionItem move = new ContextualActionItem();
            move.setTitle(mMain.getString(R.string.button_long_manage_dialog_title));
            move.setIcon(mMain.getResources().getDrawable(ResourceMappings.drawable.contextual_move));
            move.setOnActionItemClickListener(new ContextualActionItem.OnActionItemClickListener() {
                @Override
                public void onItemClick() {
                    SettingsProvider.getProvider().showManageDialog();
                }
            });
            extensionAdapter.contextualMenu.addActionItem(move);
        }

        if (extConfig.isCanDisable())

        {
            ContextualActionItem delete = new ContextualActionItem();
            delete.setTitle(mMain.getString(R.string.button_long_remove_dialog_title));
            delete.setIcon(mMain.getResources().getDrawable(ResourceMappings.drawable.contextual_delete));
            delete.setOnActionItemClickListener(new ContextualActionItem.OnActionItemClickListener() {
                @Override
                public void onItemClick() {
                    // The button position is read when the item is clicked, not when the menu is
                    // built. The dialog then keeps that value for its Remove button.
                    showDeleteConfirmationDialog(mMain, extConfig,
                            extensionAdapter.getButtonPosition(extConfig));
                }
            });
            extensionAdapter.contextualMenu.addActionItem(delete);
        }

        // Debug details are offered only when SHOW_DEBUG is set to true. A missing property falls
        // back to false.
        if (ResourceManager.getPropertyAsBoolean("SHOW_DEBUG", false))

        {
            ContextualActionItem info = new ContextualActionItem();
            info.setTitle(mMain.getString(R.string.button_long_info_dialog_title));
            info.setIcon(mMain.getResources().getDrawable(ResourceMappings.drawable.contextual_info));
            info.setOnActionItemClickListener(new ContextualActionItem.OnActionItemClickListener() {
                @Override
                public void onItemClick() {
                    showExtensionInfoDialog(mMain, extConfig);
                }
            });
            extensionAdapter.contextualMenu.addActionItem(info);
        }
    }

    /**
     * Shows the extension button contextual menu.
     * 
     * @param anchor
     *            The anchor view.
     */
    public void show(View anchor) {
        MenuExtensionAdapter extensionAdapter = MenuExtensionAdapter.getInstance();
        // closeAll runs on the adapter before the stored menu is shown. As with the bubble menu,
        // prepare must have run first, or contextualMenu is null here.
        extensionAdapter.closeAll();
        extensionAdapter.contextualMenu.showOnTopOf(anchor);
    }

    /**
     * Fills the extension_info layout with one value per TextView and shows it in a dialog titled
     * with the label. Joining each value with "" turns numbers and objects into text, and a null
     * value shows as "null". The build version is cast to int, which drops any fractional part.
     */
    private void showExtensionInfoDialog(final Context mMain, final ExtensionConfig extConfig) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mMain);
        dialog.setTitle(extConfig.getLabel());
        // The inverse background is forced only on Honeycomb (API 11) and later.
        dialog.setInverseBackgroundForced(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB);
        View layout = LayoutInflater.from(mMain).inflate(ResourceMappings.layout.extension_info, null);
        dialog.setView(layout);

        ((TextView) layout.findViewById(ResourceMappings.id.extId)).setText("" + extConfig.getId());
        ((TextView) layout.findViewById(ResourceMappings.id.name)).setText("" + extConfig.getName());
        ((TextView) layout.findViewById(ResourceMappings.id.label)).setText("" + extConfig.getLabel());
        ((TextView) layout.findViewById(ResourceMappings.id.position)).setText("" + extConfig.getPosition());
        ((TextView) layout.findViewById(ResourceMappings.id.displayOrder)).setText("" + extConfig
                .getDisplayOrder());
        ((TextView) layout.findViewById(ResourceMappings.id.category)).setText("" + extConfig.getCategory());
        ((TextView) layout.findViewById(ResourceMappings.id.url)).setText("" + extConfig.getUrl());
        ((TextView) layout.findViewById(ResourceMappings.id.ua)).setText("" + extConfig.getUserAgentString());
        ((TextView) layout.findViewById(ResourceMappings.id.loadingtype)).setText("" + extConfig
                .getLoadingTypeString());
        ((TextView) layout.findViewById(ResourceMappings.id.iconUrl)).setText("" + extConfig
                .getButtonImageUrl());
        ((TextView) layout.findViewById(ResourceMappings.id.pluginName)).setText("" + extConfig
                .getPluginName());
        ((TextView) layout.findViewById(ResourceMappings.id.pluginVersion)).setText("" + extConfig
                .getPluginVersion());
        ((TextView) layout.findViewById(ResourceMappings.id.pluginLoc)).setText("" + extConfig
                .getPluginLocation());
        ((TextView) layout.findViewById(ResourceMappings.id.sdkVersion)).setText("" + extConfig
                .getTargetSdkVersion());
        ((TextView) layout.findViewById(ResourceMappings.id.className)).setText("" + extConfig.getClassName());
        ((TextView) layout.findViewById(ResourceMappings.id.domainMatch)).setText("" + extConfig
                .getDomainMatchingRule());
        ((TextView) layout.findViewById(ResourceMappings.id.suffixes)).setText("" + extConfig.getSuffix());
        ((TextView) layout.findViewById(ResourceMappings.id.expiration)).setText("" + extConfig
                .getExpirationDate());
        ((TextView) layout.findViewById(ResourceMappings.id.pluginChecksum)).setText("" + extConfig
                .getPluginChecksum());
        ((TextView) layout.findViewById(ResourceMappings.id.currSdkVersion)).setText(""
                + ConfigConsts.SDK_VERSION);
        ((TextView) layout.findViewById(ResourceMappings.id.buildNumber)).setText("" + (int) DeviceInfoUtil
                .getAppBuildVersion());
        ((TextView) layout.findViewById(ResourceMappings.id.adParams)).setText("" + extConfig.getAdsParams());

        // The four loaded plugin configurations are passed to setText as they are, without the ""
        // concatenation used for the fields above.
        String analyticsConfig = PluginLoadManager.getLoadedPluginConfig(PluginConfig.PLUGIN_TYPE_ANALYTICS);
        ((TextView) layout.findViewById(ResourceMappings.id.analytics_settings)).setText(analyticsConfig);

        String adsConfig = PluginLoadManager.getLoadedPluginConfig(PluginConfig.PLUGIN_TYPE_ADS);
        ((TextView) layout.findViewById(ResourceMappings.id.ads_settings)).setText(adsConfig);

        String settingsConfig = PluginLoadManager.getLoadedPluginConfig(PluginConfig.PLUGIN_TYPE_SETTINGS);
        ((TextView) layout.findViewById(ResourceMappings.id.settings_settings)).setText(settingsConfig);

        String webConfig = PluginLoadManager.getLoadedPluginConfig(PluginConfig.PLUGIN_TYPE_WEB);
        ((TextView) layout.findViewById(ResourceMappings.id.web_settings)).setText(webConfig);

        dialog.show();
    }

    /**
     * The message is the first string, the extension label and the second string joined together.
     * pos is the button position that was read when the delete item was clicked.
     */
    private void showDeleteConfirmationDialog(final Context mMain, final ExtensionConfig extConfig,
            final int pos) {
        AlertDialog.Builder adb = new AlertDialog.Builder(mMain);
        adb.setTitle(mMain.getString(R.string.delete_confirm_title));
        adb.setInverseBackgroundForced(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB);
        adb.setMessage(mMain.getString(R.string.delete_confirm_msg1) + extConfig.getLabel()
                + mMain.getString(R.string.delete_confirm_msg2));
        // Deletion happens only on Remove. Cancel has no listener, so it only closes the dialog.
        adb.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExtensionConfigHelper helper = new ExtensionConfigHelper(extConfig);
                // Receives the position captured at click time, not a value read again here.
                helper.deleteExtensionConfigAndLog(pos);
            }
        });
        adb.setNegativeButton("Cancel", null);
        adb.create();
        adb.show();
    }

    /**
     * Dismisses the extension button contextual menu.
     */
    public void dismiss() {
        final MenuExtensionAdapter extensionAdapter = MenuExtensionAdapter.getInstance();
        // Does nothing when no menu has been prepared or the menu is not on screen.
        if ((extensionAdapter.contextualMenu != null) && extensionAdapter.contextualMenu.isShowing()) {
            extensionAdapter.contextualMenu.dismiss();
        }
    }
}
