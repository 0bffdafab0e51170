/*
 * Shows a "Debug Settings" dialog for a menu extension, backed by a properties file in the app's
 * files directory. init() inflates the settings layout once and keeps its views in fields. Each
 * show() then attaches those views to a new AlertDialog and fills them from the file through
 * setValues(). OK runs saveChanges(), which writes the file and pushes several values into runtime
 * state (logging, analytics, static config, sync schedule). Every cancel of the dialog routes to
 * close(), so init() must have run before show() uses any view field.
 */
package com.ralrara.browser.toolbar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.plugin.PluginManager;
import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.ResourceManager;
import com.ralrara.browser.widget.HLTouchText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Menu extension whose button opens a "Debug Settings" dialog that reads and writes
 * ralrara.properties in the app's files directory and applies some values at runtime.
 */
public class DebugExtension extends MenuExtension {
	/**
	 * Passed to MLog.enable in the constructor, so log output tagged with this class name is
	 * switched on.
	 */
	private final static String TAG = DebugExtension.class.getName();
	
	/**
	 * Property keys shared by setValues() and saveChanges(); a key renamed here no longer matches
	 * values already stored in the file.
	 */
	private static String TOOLBAR_URL       = "TOOLBAR_URL";
	private static String TOOLBAR_LOGS_URL  = "TOOLBAR_LOGS_URL";
	private static String RECOMMANDED_EXTENSIONS_URL = "RECOMMANDED_EXTENSIONS_URL";
	private static String LOGGING_ENABLED   = "LOGGING_ENABLED";
	private static String FLURRY_ON   = "FLURRY_ON";
	private static String WEBVIEW_EXT_CACHE_LIMIT   = "WEBVIEW_EXT_CACHE_LIMIT";
	private static String AFFILIATOR_NAME    = "AFFILIATOR_NAME";
	private static String AUTO_SYNC_INTERVAL = "AUTO_SYNC_INTERVAL";
	
	public DebugExtension(MainActivity context, ExtensionConfig extension) {
		super(context, extension);
		
        MLog.enable(TAG);
    }

	@Override
	protected void init() {
		button = new HLTouchText(context);
		button.setGravity(Gravity.CENTER);
		button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
		button.setDisabledImage(extensionConfig.getButtonImage());
		button.setSelectedImage(extensionConfig.getButtonImage(), context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);
		
		// Inflated without a parent, so the same view tree can be handed to a new dialog on every
		// show().
		content = LayoutInflater.from(context).inflate(ResourceMappings.layout.preferences, null);
		this.server = (Spinner)content.findViewById(ResourceMappings.id.server);
		this.toolbarUrl = (EditText)content.findViewById(ResourceMappings.id.toolbarURL);
		this.toolbarLogsUrl = (EditText)content.findViewById(ResourceMappings.id.toolbarLogsURL);
		this.recExtsUrl = (EditText)content.findViewById(ResourceMappings.id.recExtsURL);
		this.loggingEnabled = (CheckBox)content.findViewById(ResourceMappings.id.logging);
		this.flurryEnabled = (CheckBox)content.findViewById(ResourceMappings.id.flurry);
		this.clearMenuExts = (Button)content.findViewById(ResourceMappings.id.clearmenuextensions);
		this.clearMenuExtPlugins = (Button)content.findViewById(ResourceMappings.id.clearmenuextensionplugins);
		this.webViewCacheSize = (EditText)content.findViewById(ResourceMappings.id.webviewcachesize);
		this.affiliatorName = (EditText)content.findViewById(ResourceMappings.id.affiliatorName);
		this.syncInterval = (EditText)content.findViewById(ResourceMappings.id.syncinterval);
		this.previousOsVersion = (EditText)content.findViewById(ResourceMappings.id.previousosversion);
		
		// Parallel arrays: entry i of servers pairs with entry i of the three URL arrays, and the
		// last servers entry is the free-typed choice. The URL arrays need at least servers.length
		// - 1 entries, because onItemSelected indexes them by spinner position.
		servers = context.getResources().getStringArray(ResourceMappings.array.servers);
    	toolbar_urls = context.getResources().getStringArray(ResourceMappings.array.toolbar_urls);
    	toolbar_logs_urls = context.getResources().getStringArray(ResourceMappings.array.toolbar_logs_urls);
    	rec_exts_urls = context.getResources().getStringArray(ResourceMappings.array.rec_exts_urls);
    	
    	// Forces a sync and then closes the extension, which also cancels the dialog if it is
    	// showing.
    	content.findViewById(R.id.syncNow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuExtensionAdapter.getInstance().forceSync();
				close();
			}
		});
	}
	
	@Override
	public void show(boolean isAuto) {
		super.show(isAuto);
		
		// Replaced on each show. setValues() loads every key in the file into it and saveChanges()
		// stores the same object back, so keys the dialog does not edit survive a save.
		this.properties = new Properties();
        this.file = new File(this.context.getFilesDir() + File.separator + "ralrara.properties");
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		
		// The content view is reused across shows and an Android view can have only one parent. It
		// must leave the previous dialog's container before setView(), or attaching it again
		// throws IllegalStateException.
		ViewParent parent = content.getParent();
		if (parent != null)
		{
			((ViewGroup)parent).removeView(content);
		}
		
		dialogBuilder.setView(content);
		setValues();
        
        dialogBuilder.setTitle("Debug Settings");
        // Forces the inverse background only on Honeycomb (API 11) and later.
        dialogBuilder.setInverseBackgroundForced(DeviceInfoUtil.getOsVersionNumber() >= Build.VERSION_CODES.HONEYCOMB);
        dialogBuilder.setPositiveButton("OK",
	        new DialogInterface.OnClickListener()
	        {
                // Saves before cancelling. The cancel then fires the cancel listener, which closes
                // the extension.
                public void onClick(DialogInterface dialog, int which)
                {
                	saveChanges();
                	dialog.cancel();
	            }
	        }
	    );
        
        dialogBuilder.setNegativeButton("Cancel",
	    new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	dialog.cancel();
	        }
	    });
	
		// Both buttons and the back key end in cancel(), so close() runs however the dialog is
		// dismissed.
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				close();
			}
		});
	
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * Closes the extension, then cancels the dialog if it exists and is still on screen. The null
	 * check covers a close() before the first show().
	 */
	@Override
	public void close() {
		super.close();
		
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}

	/**
	 * Every step sits inside one try. If the file cannot be opened, or any later step throws, the
	 * remaining fields keep whatever text they held from earlier shows.
	 */
	private void setValues() {
        try {
            FileInputStream fis = new FileInputStream(this.file);
            properties.load(fis);
           
            String toolbarUrlString = properties.getProperty(TOOLBAR_URL, "https://host-a.example/index.php");
            toolbarUrl.setText(toolbarUrlString);
            
            String toolbarLogsUrlString = properties.getProperty(TOOLBAR_LOGS_URL, "https://host-b.example/index.php");
            toolbarLogsUrl.setText(toolbarLogsUrlString);
            
            String recExtsUrlString = properties.getProperty(RECOMMANDED_EXTENSIONS_URL, "http://host-c.example/index.php");
            recExtsUrl.setText(recExtsUrlString);
            
            // Starts at the free-typed entry and switches to a preset only when all three stored
            // URLs equal that preset's row. Example: if the three stored URLs equal
            // toolbar_urls[1], toolbar_logs_urls[1] and rec_exts_urls[1], the selection is 1; if
            // only two match, it stays on the last entry.
            int toolbarSetting = this.servers.length - 1;
            
            for (int i = 0; i < this.toolbar_urls.length; i++) {
            	if (toolbarUrlString.equals(this.toolbar_urls[i]) && toolbarLogsUrlString.equals(this.toolbar_logs_urls[i]) && recExtsUrlString.equals(this.rec_exts_urls[i])) {
            		toolbarSetting = i;
            		break;
            	}
            }
            
            // A preset locks the three URL fields so their text stays equal to that row.
            if (toolbarSetting != this.servers.length - 1) {
            	toolbarUrl.setEnabled(false);
            	toolbarLogsUrl.setEnabled(false);
            	recExtsUrl.setEnabled(false);
            }
            
            server.setSelection(toolbarSetting);
            server.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Starts from the current text, so picking the free-typed entry keeps whatever
					// URLs are showing. Example: moving from preset 0 to the last entry leaves
					// preset 0's URLs in the fields, now editable.
					String toolbarUrlString = toolbarUrl.getEditableText().toString();
		            String toolbarLogsUrlString = toolbarLogsUrl.getEditableText().toString();
		            String recExtsUrlString = recExtsUrl.getEditableText().toString();
					
					// The last server entry keeps the typed URLs editable; the others fill in preset URLs
					boolean enabled;
					if (position == DebugExtension.this.servers.length - 1) {
						enabled = true;
					} else {
						enabled = false;
		            	toolbarUrlString = DebugExtension.this.toolbar_urls[position];
		            	toolbarLogsUrlString = DebugExtension.this.toolbar_logs_urls[position];
		            	recExtsUrlString = DebugExtension.this.rec_exts_urls[position];
					}
					
					DebugExtension.this.toolbarUrl.setText(toolbarUrlString);
					DebugExtension.this.toolbarUrl.setEnabled(enabled);
					
					DebugExtension.this.toolbarLogsUrl.setText(toolbarLogsUrlString);
					DebugExtension.this.toolbarLogsUrl.setEnabled(enabled);
					
					DebugExtension.this.recExtsUrl.setText(recExtsUrlString);
					DebugExtension.this.recExtsUrl.setEnabled(enabled);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

            String loggingEnabledValue = properties.getProperty(LOGGING_ENABLED, "false");
            loggingEnabled.setChecked(loggingEnabledValue.toLowerCase().equals("true"));
            
            String flurryEnabledValue = properties.getProperty(FLURRY_ON, "true");
            flurryEnabled.setChecked(flurryEnabledValue.toLowerCase().equals("true"));
            
            clearMenuExts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toast reports the returned count of deleted rows and tells the user to
					// restart the browser.
					int rowsDeleted = ExtensionConfigManager.getInstance().deleteAllExtensions();
					Toast.makeText(context, rowsDeleted + " extensions deleted. Please restart the browser.", Toast.LENGTH_LONG).show();
				}
            });
            
            clearMenuExtPlugins.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pluginsDeleted = PluginManager.deleteAllPlugins();
					Toast.makeText(context, pluginsDeleted + " plugins deleted.", Toast.LENGTH_LONG).show();
				}
            });
            
            String webviewCacheSizeVal = properties.getProperty(WEBVIEW_EXT_CACHE_LIMIT, String.valueOf(ConfigConsts.WEBVIEW_EXT_CACHE_LIMIT));
            webViewCacheSize.setText(webviewCacheSizeVal);
            
            String affiliatorNameVal = properties.getProperty(AFFILIATOR_NAME, ConfigConsts.AFFILIATOR_NAME);
            affiliatorName.setText(affiliatorNameVal);
            
            // The interval is stored in milliseconds and shown in whole minutes by integer
            // division. Example: 90000 ms gives 1, and the half minute is dropped. A non-numeric
            // stored value throws here and skips the steps below.
            long syncIntervalInMin = Long.parseLong(properties.getProperty(AUTO_SYNC_INTERVAL, String.valueOf(Configurations.AUTO_SYNC_INTERVAL))) / 60000;
            syncInterval.setText(String.valueOf(syncIntervalInMin));
            
            // Read from Preferences, not from the properties file.
            this.previousOsVersion.setText(Preferences.getInstance().getPreviousOsVersion());
            
            fis.close();
        }
        catch (Exception e) {
            MLog.e("Preferences", "Exception in displaying preferences", e);
        }            
    }
	
    /**
     * Steps run in order inside one try. A parse failure part way through aborts the method after
     * earlier steps have already changed runtime state, but before the file is written. Example: a
     * cache size of "abc" throws after logging and analytics were already applied.
     */
    private void saveChanges() {
        try { 
            // URLs are trimmed before storing.
            String toolbarurl = toolbarUrl.getEditableText().toString().trim();         
            properties.setProperty(TOOLBAR_URL, toolbarurl);           

            String toolbarlogsurl = toolbarLogsUrl.getEditableText().toString().trim();         
            properties.setProperty(TOOLBAR_LOGS_URL, toolbarlogsurl);
            
            String recextsurl = recExtsUrl.getEditableText().toString().trim();         
            properties.setProperty(RECOMMANDED_EXTENSIONS_URL, recextsurl);
            
            properties.setProperty(LOGGING_ENABLED, loggingEnabled.isChecked() ? "true" : "false");
            // Logging is applied at once as well as saved.
            MLog.setGlobalEnabled(loggingEnabled.isChecked());
            
            properties.setProperty(FLURRY_ON, flurryEnabled.isChecked() ? "true" : "false");
            // Analytics state also depends on the user's opt-in preference.
            AnalyticsProvider.getProvider().setEnabled(flurryEnabled.isChecked(), Preferences.getInstance().isAnalyticsOptIn());

            int webViewCachSizeVal = Integer.parseInt(webViewCacheSize.getEditableText().toString().trim());
            properties.setProperty(WEBVIEW_EXT_CACHE_LIMIT, String.valueOf(webViewCachSizeVal));
            // Updates the static value so the new limit takes effect without reloading the file.
            ConfigConsts.WEBVIEW_EXT_CACHE_LIMIT = webViewCachSizeVal;
            
            String affiliatorNameVal = affiliatorName.getEditableText().toString();
            properties.setProperty(AFFILIATOR_NAME, affiliatorNameVal);
            ConfigConsts.AFFILIATOR_NAME = affiliatorNameVal;
            
            boolean shouldReScheduleSync = false;
            long syncIntervalInMin = Long.parseLong(syncInterval.getEditableText().toString());
            // Minutes to milliseconds. Example: 30 becomes 1,800,000. A reschedule is flagged only
            // when this differs from the interval ResourceManager currently holds.
            long syncIntervalInMs = syncIntervalInMin * 60 * 1000;
            if (ResourceManager.getPropertyAsLong(AUTO_SYNC_INTERVAL, Configurations.AUTO_SYNC_INTERVAL) != syncIntervalInMs) {
            	shouldReScheduleSync = true;
            }
            properties.setProperty(AUTO_SYNC_INTERVAL, String.valueOf(syncIntervalInMs));
            
            String osVer = previousOsVersion.getEditableText().toString().trim();
            // Goes to Preferences, not to the file, and is saved before the file is written.
            Preferences.getInstance().setPreviousOsVersion(osVer);
            
            // Rewrites the whole file from properties, keeping every key that was loaded plus the
            // edited ones.
            FileOutputStream fos = new FileOutputStream(this.file);
            properties.store(fos, "");
            
            fos.close();
            
            // This runs after the file is written, so loadPropertiesFile() picks up the new
            // interval. The pending sync is then cancelled and one is scheduled at the new
            // interval.
            if (shouldReScheduleSync) {
        		Toolbar.loadPropertiesFile();
            	Toolbar.cancelSync();
            	Toolbar.scheduleNextSync(syncIntervalInMs);
        	}
            
            Log.i("prefs", "prefs saved");
        }
        catch (Exception e) {
            MLog.e("Preferences", "Exception in saving preferences", e);
        }        
    }

	/**
	 * Preset tables loaded in init() and indexed by spinner position in setValues().
	 */
	private String[] servers;
	private String[] toolbar_urls;
	private String[] toolbar_logs_urls;
	private String[] rec_exts_urls;
    private EditText toolbarUrl;
    private EditText toolbarLogsUrl;
    private EditText recExtsUrl;
    private EditText previousOsVersion;
	private CheckBox loggingEnabled;
	private CheckBox flurryEnabled;
	private Button clearMenuExts;
	private Button clearMenuExtPlugins;
    private EditText webViewCacheSize;
    private EditText affiliatorName;
    private EditText syncInterval;
    private Spinner server;
    
    /**
     * Shared by setValues() and saveChanges() for a single showing of the dialog.
     */
    private Properties properties;
    private File file;
	/**
	 * Rebuilt on every show(). close() uses it to cancel the dialog when the extension closes from
	 * elsewhere.
	 */
	private AlertDialog dialog;
	/**
	 * Inflated once in init() and moved into each new dialog.
	 */
	private View content;
}
