/*
 * Fetches the toolbar extension XML by posting a fixed set of request parameters to the configured
 * URL, then hands the resulting stream to the inherited load(Context, InputStream) for parsing. It
 * falls back to the packaged asset only when the post yields no stream and no extensions are
 * stored yet. A second entry point reads an .xml file from a local Uri through the same parser and
 * then asks the user to restart. The network path sets isFetchingDone at its end, whether the
 * fetch and parse succeeded or not.
 */
package com.ralrara.browser.toolbar.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.WebServiceCall;
import com.ralrara.comms.SessionManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class RemoteExtensionsConfigLoader extends ExtensionsConfigLoader {
    
    private final static String TAG = RemoteExtensionsConfigLoader.class.getName();

    private String url;
    /**
     * Request timeout handed to WebServiceCall.post; its unit is decided there.
     */
    private static final int TIME_OUT_PARAM = 8000;

    
    public RemoteExtensionsConfigLoader(String url) {
        this.url = url;
        MLog.enable(TAG);
    }

    @Override
    public void load(Context context) {
        MLog.i(TAG, "Getting toolbar from ", url);
        // The toast uses the toolbar's own context rather than the argument; the argument is used
        // only for asset access and parsing.
        final Context mContext = Toolbar.getContext();
        MLog.startProfiling("Reqesting XML from CMS");
        InputStream in = null;
        MLog.i(TAG, "######", "Fetching XML from network");
        // The toast is posted with runOnUiThread so it shows on the UI thread whatever thread
        // calls load. It appears only when debug display is on and the toolbar context is an
        // Activity.
        if (mContext != null && Toolbar.isShowDebugOn() && mContext instanceof Activity) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Toolbar Sync starts", Toast.LENGTH_SHORT).show();
                }});
        }

            try {
                // The request names the command get_toolbars_xml and sends the affiliator, client
                // info, platform, a hashed device id and the ISO language code of the default
                // Locale.
                List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
                args.add(new BasicNameValuePair("c", "get_toolbars_xml"));
                args.add(new BasicNameValuePair("affiliatorName", ConfigConsts.AFFILIATOR_NAME));
                args.add(new BasicNameValuePair("client_info", SessionManager.getInstance().getClientInfo().toString()));
                args.add(new BasicNameValuePair("platform", "android"));
                args.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
                args.add(new BasicNameValuePair("deviceId", DeviceInfoUtil.getHashedIMEI(true)));
                MLog.i(TAG, args);
                in = WebServiceCall.post(url, args, TIME_OUT_PARAM);
                // fall back to the bundled config when the fetch failed and nothing is stored yet
                if (in==null && ExtensionConfigManager.getInstance().getTotalExtensionsStored()==0) {
                    MLog.e(TAG, "Toolbar fetching failed. Defaulting to local xml: ", ConfigConsts.EXTENSION_FILE_NAME);
                    in = context.getAssets().open(ConfigConsts.EXTENSION_FILE_NAME);
                }
                MLog.endProfiling("Reqesting XML from CMS");
                MLog.startProfiling("CMS XML parsing");
                // When the post returned null and extensions are already stored, in is still null
                // here and is passed on as is. Any exception from the post, the asset open or the
                // parsing is caught below and only logged.
                load(context, in);
                MLog.endProfiling("CMS XML parsing");
            } catch(Throwable t) {
                MLog.e(TAG, "Exception in fetching xml from server: ", t);
            }
        // Set after the try so anything waiting on the flag sees completion even when the fetch or
        // parse failed.
        isFetchingDone = true;
    }

    @Override
    public void load(Context context, Uri uri) {
        String extensioPath = null;
            if (uri != null) {
                    extensioPath = uri.getPath();
                MLog.i(TAG, "*** " + extensioPath);

                // Only a Uri whose path ends in .xml is read; any other Uri, or a null one, is
                // ignored without feedback.
                if (extensioPath.endsWith(".xml")) {
                    try {
                        InputStream in = new FileInputStream(extensioPath);
                        // exts is the count returned by the inherited parser and appears in the
                        // dialog, e.g. 3 gives "3 extensions are added successfully."
                        int exts = load(context, in);
                            // The dialog is built on the passed context, so it has to be an
                            // Activity. Restart now casts that context to MainActivity and calls
                            // finishAndRestart(false); Restart later only closes the dialog.
                            new AlertDialog.Builder(context)
                                    .setTitle("Success")
                                    .setMessage(exts + " extensions are added successfully. Please restart.")
                                    .setInverseBackgroundForced(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB)
                                    .setPositiveButton(ResourceMappings.string.restart_now,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((MainActivity) context).finishAndRestart(false);
                                                }
                                            })
                                    .setNegativeButton(ResourceMappings.string.restart_later,
                                            null).create().show();
                    } catch (Exception e) {
                        // Any failure opening or parsing the file ends here: the user gets a long
                        // toast and no dialog is shown.
                        MLog.e(TAG, "Can't load extensions: ", e.getStackTrace());
                        Toast.makeText(context, "Can not load extensions.", Toast.LENGTH_LONG).show();
                    }
                }
            }
    }
}
