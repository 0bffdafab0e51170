/*
 * Supplies the toolbar XML from local sources and lets the parent class parse it. load(Context)
 * opens the bundled asset named by the config constant and marks fetching done even when opening
 * or parsing failed. load(Context, Uri) parses a file path ending in .xml and shows a dialog with
 * the button count from the parse. The dialog offers a restart through MainActivity or a later
 * restart.
 */
package com.ralrara.browser.toolbar.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.MLog;

import java.io.FileInputStream;
import java.io.InputStream;

public class LocalExtensionsConfigLoader extends ExtensionsConfigLoader {
    private static final String TAG = LocalExtensionsConfigLoader.class.getName();

    public LocalExtensionsConfigLoader() {
        MLog.enable(TAG);
    }

    @Override
    public void load(Context context) {
        MLog.i(TAG, "Loading local toolbar xml: ", ConfigConsts.EXTENSION_FILE_NAME);
        try {
            MLog.startProfiling("Loading local xml");
            InputStream is = context.getAssets().open(ConfigConsts.EXTENSION_FILE_NAME);
            load(context, is);
            MLog.endProfiling("Loading local xml");
        } catch (Exception e) {
            MLog.e(TAG, "Local toolbar fetchinf failed: ", e.getStackTrace());
        }
        // Set outside the try so callers polling isFetchingDone see completion after a failure
        // too.
        this.isFetchingDone = true;
    }

    @Override
    public void load(Context context, Uri fileUri) {
        if (fileUri == null) {
            return;
        }
        String path = fileUri.getPath();
        MLog.i(TAG, "*** " + path);
        if (path.endsWith(".xml")) {
            try {
                FileInputStream is = new FileInputStream(path);
                // The parent catches parse errors and returns 0, so a bad file still opens the
                // dialog reporting 0 buttons. Only a failure to open the file or to build the
                // dialog reaches the catch below.
                int n = load(context, is);
                AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("Success").setInverseBackgroundForced(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB).setMessage(n + " extensions are added successfully. Please restart.").setPositiveButton(ResourceMappings.string.restart_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) context).finishAndRestart(false);
                    }
                }).setNegativeButton(ResourceMappings.string.restart_later, null).create();
                alertDialog.show();
            } catch (Exception e) {
                MLog.e(TAG, "Can't load extensions: ", e.getStackTrace());
                Toast.makeText(context, "Can not load extensions.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
