/*
 * Builds and runs an alert dialog that either edits an existing extension or creates a "bookmark"
 * extension from a WebView's URL, title and user agent. A null extConfig means create mode. show
 * inflates the plug-in layout, fills in the label and icon, shows the dialog, and only then wires
 * its three buttons. Setting each button's own OnClickListener replaces the builder's null
 * listeners, so a click runs only this code and the dialog stays open unless the code dismisses
 * it. Invalid input shows a toast and disables the positive button, and a Handler re-enables it
 * after a delay.
 */
package com.ralrara.browser.toolbar.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionConfigHelper;
import com.ralrara.browser.toolbar.ExtensionDrawable;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.plugin.Plugin;
import com.ralrara.browser.toolbar.plugin.PluginHandle;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.FavIconDownloadTask;
import com.ralrara.browser.utils.MLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Alert Dialog to Edit or Create an app extension
 */
public class EditExtensionDialog {
    /**
     * Time in milliseconds that the positive button stays disabled after the invalid-input toast;
     * reEnableButtonRunner is posted with this delay.
     */
    private static final int DISABLE_BTN_DURATION_MS = 2500;

    private static String TAG = EditExtensionDialog.class.getName();

    /**
     * Set from the EditText on every positive click, just before isInputValid reads it.
     */
    private String labelString;
    /**
     * urlString, pageTitle and userAgent are set only by the WebView constructor, so they stay
     * null in edit mode.
     */
    private String urlString;
    private String pageTitle;
    private String userAgent;
    private ExtensionConfig extConfig;
    private ImageView icon;
    /**
     * Comes from the config in edit mode or from the caller in create mode; used only when
     * creating.
     */
    private int position;

    /**
     * Holds the most recent error toast, so cancel and the re-enable runner can cancel it early.
     */
    private Toast mToast;

    /**
     * new Handler() binds to the constructing thread's Looper, so the re-enable runner runs on
     * that thread.
     */
    private Handler mReEnableButtonHandler;

    /**
     * When non-null, rename and delete go through the adapter instead of ExtensionConfigHelper and
     * no confirmation dialog is shown.
     */
    private TouchListAdapter listAdapter;

    private AlertDialog mDialog;

    public EditExtensionDialog(ExtensionConfig extConfig, TouchListAdapter listAdapter) {
        this.extConfig = extConfig;
        this.position = extConfig.getPosition();
        this.listAdapter = listAdapter;
        this.mReEnableButtonHandler = new Handler();
    }

    /**
     * Captures the page's URL, title and user agent at construction time; later navigation in the
     * WebView does not change them.
     */
    public EditExtensionDialog(WebView webView, int position) {
        this.urlString = webView.getUrl();
        this.userAgent = webView.getSettings().getUserAgentString();
        this.pageTitle = webView.getTitle();
        this.position = position;
        this.mReEnableButtonHandler = new Handler();
    }

    /**
     * Show the Alert Dialog
     */
    public void show() {
        MLog.enable(TAG);
        // show requires PluginHandle.instance to be set, and it takes both the activity and the
        // plug-in resources from it.
        MainActivity context = PluginHandle.instance.mainActivity;
        Plugin mPlugin = PluginHandle.instance;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Layouts, strings and drawables come from the plug-in's Resources, because the R ids here
        // belong to the settings plug-in package.
        View mainView = inflater.inflate(mPlugin.resources.getLayout(R.layout.edit_extension), null);
        
        // These are the create-mode defaults; edit mode replaces them further down.
        String title = mPlugin.resources.getString(R.string.edit_dialog_create_title);
        String buttonTxt = mPlugin.resources.getString(R.string.create);
        TextView prompt = (TextView) mainView.findViewById(R.id.title);
        prompt.setText(mPlugin.resources.getString(R.string.edit_extension_title));

        EditText label = (EditText) mainView.findViewById(R.id.label);
        
        //Only user created or arbitrary extensions can be renamed
        if ((extConfig != null) && (!extConfig.isUserCreated() && !extConfig.isArbitrary())) {
            label.setEnabled(false);
            label.setFocusable(false);
        } else {
            label.setEnabled(true);
        }
        label.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        InputFilter [] filterArray = label.getFilters();
        InputFilter [] newFilterArray = new InputFilter[1];
        // i ends as the number of existing filters, which is the free slot for the length filter.
        // With two existing filters the new array has three and the length filter goes at index 2;
        // with none, the array of size one gets it at index 0.
        int i = 0;
        if (null != filterArray && filterArray.length > 0) {
            newFilterArray = new InputFilter[filterArray.length + 1];
            for (InputFilter filter : filterArray) {
                newFilterArray[i] = filter;
                i++;
            }
        }
        newFilterArray[i] = new InputFilter.LengthFilter(13); //add length restriction

        label.setFilters(newFilterArray);

        if (extConfig != null) {
            title = mPlugin.resources.getString(R.string.edit_dialog_edit_title);
            buttonTxt = mPlugin.resources.getString(R.string.save);
            label.setText(extConfig.getLabel());
        } else {
            label.setText(pageTitle);
        }

        icon = (ImageView) mainView.findViewById(R.id.icon);
        if (extConfig != null) {
            icon.setImageDrawable(extConfig.getButtonImage());
        } else {
            // In create mode the icon is filled asynchronously from the page's favicon URL.
            new FavIconDownloadTask(icon).execute(ExtensionDrawable.getFavIconUrl(urlString));
        }

        TextView msg = (TextView) mainView.findViewById(R.id.message);
        // The "13" shown to the user must stay in step with the LengthFilter(13) above.
        msg.setText(mPlugin.resources.getString(R.string.edit_dialog_msg1) + "13"
                + mPlugin.resources.getString(R.string.edit_dialog_msg2));

        AlertDialog.Builder adb = new AlertDialog.Builder(context);

        Drawable editDrawable = mPlugin.resources.getDrawable(R.drawable.edit);
        adb.setIcon(editDrawable);

        // In edit mode pageTitle is always null, so the no-title hint is set there too; it shows
        // only while the label is empty.
        if (this.pageTitle == null || this.pageTitle.trim().length() == 0) {
            label.setHint(mPlugin.resources.getString(R.string.edit_dialog_create_name_no_title));
        }

        adb.setTitle(title).setView(mainView);
        adb.setInverseBackgroundForced(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB);
        // Null listeners here only create the buttons; the real handlers are attached after show.
        adb.setPositiveButton(buttonTxt, null);
        adb.setNegativeButton(mPlugin.resources.getString(R.string.delete), null);
        adb.setNeutralButton(mPlugin.resources.getString(R.string.cancel), null);

        mDialog = adb.create();
        mDialog.show();

        // The buttons are fetched from the dialog after mDialog.show(), so these setup calls must
        // stay after it.
        setupDeleteButton(mDialog, mPlugin);

        setupCreateSaveButton(mDialog, mPlugin, label);

        setupCancelButton(mDialog);
    }

    /**
     * Uses the view's window token to hide the soft keyboard; any exception is logged and
     * swallowed, so the caller still goes on to dismiss the dialog.
     */
    private void dismissKeyboard(View v){
        try {
            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            MLog.e(TAG, "Error in dismissing keyboard", e);
        }
    }

    private void setupCancelButton(final AlertDialog dialog) {
        // Reads the field mDialog, which is the same dialog passed in when called from show.
        Button cancelButton = mDialog.getButton(AlertDialog.BUTTON_NEUTRAL); //the Neutral button serves as Cancel

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                cancelToast();
                dismissKeyboard(v);
                mDialog.dismiss();
            }
        });
    }

    private void setupDeleteButton(final AlertDialog dialog, final Plugin mPlugin) {
        Button delButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        // Delete ends up enabled only in edit mode and only when the extension's isCanDisable is
        // true.
        if (extConfig == null) { //disable delete if there is no extension
            delButton.setEnabled(false);
        } else {
            delButton.setEnabled(extConfig.isCanDisable());
        }

        if ((extConfig != null) && !extConfig.isCanDisable()) {
            delButton.setEnabled(false);
        }

        delButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissKeyboard(v);

                // With an adapter the extension is deleted at once; otherwise a separate
                // confirmation dialog does the deletion. This edit dialog is dismissed either way.
                if (listAdapter != null) { //using listAdapter
                    listAdapter.delete(extConfig.getId());
                } else {
                    // The menu position is looked up now and captured by the confirmation dialog's
                    // Remove handler.
                    showDeleteConfirmationDialog(dialog.getContext(), mPlugin, MenuExtensionAdapter.getInstance().getButtonPosition(extConfig));
                }

                dialog.dismiss();
            }
        });
    }

    private void setupCreateSaveButton(final AlertDialog dialog, final Plugin mPlugin, final EditText label) {
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // For CMS-provided extensions the positive button is disabled and stays disabled, since
        // reEnableButtonRunner skips them too.
        if (isExtensionCMSProvided()) {
            okButton.setEnabled(false);
        }

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                labelString = label.getText().toString();

                // The method returns without dismissing, so the user can correct the label once
                // the button comes back.
                if (!isInputValid()) { //throw error message if input is invalid
                    mToast = Toast.makeText(dialog.getContext(), mPlugin.resources.getString(R.string.edit_error_msg), Toast.LENGTH_LONG);
                    mToast.show();

                    disableButtonDuringToast(AlertDialog.BUTTON_POSITIVE);

                    return;
                }

                // The date pattern comes from the plug-in strings; the formatted date and its
                // String.hashCode are passed to the rename helper.
                SimpleDateFormat sdf = new SimpleDateFormat(mPlugin.resources.getString(R.string.simple_date_format));
                String date = sdf.format(new Date());
                int hash = date.hashCode();

                if (extConfig != null) {
                    if (listAdapter != null) {
                        // The adapter receives both the old label and the new one.
                        listAdapter.rename(extConfig.getId(), extConfig.getLabel(), labelString);
                    } else {
                        ExtensionConfigHelper helper = new ExtensionConfigHelper(extConfig);
                        helper.renameExtensionConfigLabel(labelString, date, hash);
                    }
                } else { //create new extension
                    // extConfig is null on this branch, so the helper is built without a config
                    // and creates a new "bookmark" extension at the given position.
                    ExtensionConfigHelper helper = new ExtensionConfigHelper(extConfig);
                    helper.createExtensionConfigAndLog(mPlugin.mainActivity, "bookmark", labelString, urlString, pageTitle, userAgent, position);
                }

                dismissKeyboard(label);
                dialog.dismiss();
            }
        });
    }

    /**
     * Return true if input is valid
     */
    private boolean isInputValid() {
        // Rejects null, empty and whitespace-only labels; for example, "   " trims to "" and
        // fails.
        if (isNullOrEmpty(labelString)) {
            return false;
        }

        return true;
    }

    private boolean isNullOrEmpty(String value) {
        if ((value == null) || (value.trim().equals(""))) {
            return true;
        }

        return false;
    }

    /**
     * Show dialog to confirm deletion
     */
    private void showDeleteConfirmationDialog(Context context, final Plugin mPlugin, final int pos) {
        // Nothing is deleted unless Remove is pressed; Cancel has no listener and only closes this
        // dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(mPlugin.resources.getString(R.string.delete_confirm_title));
        dialog.setInverseBackgroundForced(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB);
        dialog.setMessage(mPlugin.resources.getString(R.string.delete_confirm_msg1) + extConfig.getLabel()
                + mPlugin.resources.getString(R.string.delete_confirm_msg2));
        dialog.setPositiveButton(mPlugin.resources.getString(R.string.remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same adapter or helper choice as the delete button; the helper deletes by
                // the position captured when delete was clicked.
                if (listAdapter != null) { //using listAdapter
                    listAdapter.delete(extConfig.getId());
                } else {
                    ExtensionConfigHelper helper = new ExtensionConfigHelper(extConfig);
                    helper.deleteExtensionConfigAndLog(pos);
                }
            }
        })
                .setNegativeButton(mPlugin.resources.getString(R.string.cancel), null);

        dialog.create();
        dialog.show();

    }

    /**
     * Return true if extension is a CMS extension. Only allow to delete these, not create/rename
     */
    private boolean isExtensionCMSProvided() {
        // False in create mode, because extConfig is null there.
        return (extConfig != null && extConfig.isCMSProvided());
    }

    /**
     * Get button from the dialog
     * @return The button requested. null if the dialog is not showing.
     */
    private Button getButton(int btype) {
        // Returns null and logs when the dialog was never shown or is already dismissed, for
        // example when it is cancelled before the 2.5 s delay ends.
        Button button = null;

        if ((mDialog == null) || (!mDialog.isShowing())) {
            MLog.e(TAG, "Could not get button from dialog");
        } else {
            button = mDialog.getButton(btype);
        }

        return button;
    }

    /**
     * When the dialog is already gone, getButton returns null and the runner does nothing, leaving
     * any pending toast to expire on its own.
     */
    private Runnable reEnableButtonRunner = new Runnable() {
        public void run() {
            //Do not re-enable the button for CMS provided extensions
            if (!isExtensionCMSProvided()) {
                Button btn = getButton(AlertDialog.BUTTON_POSITIVE);
    
                if (btn != null) {
                    btn.setEnabled(true);
                    MLog.i(TAG, "Re-enabled button for dialog");
                    // Removes any other pending posts of this runner, so one re-enable also clears
                    // later scheduled ones.
                    mReEnableButtonHandler.removeCallbacks(reEnableButtonRunner);
                    cancelToast();
                }

            }
        }
    };

    /**
     * If the dialog is not showing, nothing is disabled and no re-enable is scheduled.
     */
    private void disableButtonDuringToast(int btype) {
        Button btn = getButton(btype);

        if (btn != null) {
            MLog.i(TAG, "Disabled button during toast");
            btn.setEnabled(false);

            mReEnableButtonHandler.postDelayed(reEnableButtonRunner, DISABLE_BTN_DURATION_MS);
        }
    }

    /**
     * If toast exists, cancel it
     */
    private void cancelToast() {
        if (null != mToast) {
            mToast.cancel();
        }
    }
}
