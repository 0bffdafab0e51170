/*
 * Holds one process-wide analytics provider in a static field and forwards session, event and
 * error calls to it. setProvider installs an instance and turns forwarding on only when that
 * instance's class is not AnalyticsProvider itself; until then each forwarding method only logs
 * "Not implemented". Two helpers build the session-start and session-end parameters and send them
 * through logEvent, so they reach the installed provider the same way. Anything a provider throws
 * is caught and logged, never passed back to the caller.
 */
package com.ralrara.browser.utils;

import android.app.Activity;
import android.content.Context;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsProvider {

	private static final String TAG = AnalyticsProvider.class.getName();
	/**
	 * Starts as a plain AnalyticsProvider, so getProvider never returns null, even before
	 * setProvider is called.
	 */
	private static AnalyticsProvider analyticsProvider = new AnalyticsProvider();
	/**
	 * Static, so it describes the installed provider for every instance. It is true only after
	 * setProvider received an instance whose class name differs from AnalyticsProvider's.
	 */
	private static boolean isSet;
	/**
	 * Held per instance, unlike isSet. Within this class only setEnabled writes it, and none of
	 * the forwarding methods reads it.
	 */
	protected boolean isEnabled;

	public AnalyticsProvider() {
		MLog.enable(TAG);
	}

	public void startSession() {
		// A call on any instance goes to the installed provider, so a subclass handles it by
		// overriding this method. Throwable is caught so an analytics failure never reaches the
		// caller.
		if (isSet) {
			try {
				analyticsProvider.startSession();
			} catch (Throwable t) {
				MLog.e(TAG, "Error in start session: ", t);
			}
		} else {
			MLog.e(TAG, "Not implemented");
		}
	}
	
    public void endSession() {
        if (isSet) {
            try {
                analyticsProvider.endSession();
            } catch (Throwable t) {
                MLog.e(TAG, "Error in end session: ", t);
            }
        } else {
            MLog.e(TAG, "Not implemented");
        }
    }
    
    public void logEvent(String eventName) {
        if (isSet) {
            try {
                analyticsProvider.logEvent(eventName);
            } catch (Throwable t) {
                MLog.e(TAG, "Error in log event: ", t);
            }
        } else {
            MLog.e(TAG, "Not implemented");
        }
    }
    
    public void logEvent(String eventName, Map<String, ?> param) {
        if (isSet) {
            try {
                analyticsProvider.logEvent(eventName, param);
            } catch (Throwable t) {
                MLog.e(TAG, "Error in log event: ", t);
            }
        } else {
            MLog.e(TAG, "Not implemented");
        }
    }
    
    public void logError(String error, String param1, String param2) {
        if (isSet) {
            try {
                analyticsProvider.logError(error, param1, param2);
            } catch (Throwable t) {
                MLog.e(TAG, "Error in log error: ", t);
            }
        } else {
            MLog.e(TAG, "Not implemented");
        }
    }

    public void setCaptureUncaughtExceptions(boolean flag) {
        if (isSet) {
            try {
                analyticsProvider.setCaptureUncaughtExceptions(flag);
            } catch (Throwable t) {
                MLog.e(TAG, "Error in capturing uncaught exception: ", t);
            }
        } else {
            MLog.e(TAG, "Not implemented");
        }
    }

    /**
     * Opt-out wins: the flag becomes true only when both arguments are true, e.g. (true, false)
     * gives false.
     */
    public void setEnabled(boolean isEnabled, boolean userOptIn) {
        if (!userOptIn) {
            this.isEnabled = false;
        } else {
            this.isEnabled = isEnabled;
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }
    
    public void logAnalyticsEventsForSessionStart(long timestamp) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The timestamp is sent as its decimal string, e.g. 1234 becomes "1234".
        params.put("timestamp", String.valueOf(timestamp));
        logEvent("SESSION_START", params);
    }
    
    public void logAnalyticsEventsForSessionEnd(Context context) {
        // Nothing is logged when the kill switch is on, when the context is not an Activity, or
        // when the toolbar is disabled. An Activity context is cast to MainActivity.
        if (!Preferences.getInstance().isKillSwitchActivated()) {
            if (context instanceof Activity) {                
                MainActivity mMain = (MainActivity) context;

                if (mMain.isToolbarEnabled()) {

                    HashMap<String, String> params = new HashMap<String, String>();
                    Preferences prefs = Preferences.getInstance();
                    params.put("auto_show", prefs.getAutoShowToolbar());
                    params.put("auto_hide", prefs.getAutoShowToolbar());
                    params.put("timestamp", String.valueOf(System.currentTimeMillis()));
                    logEvent("SESSION_END_SETTINGS", params);
                    // The same map is cleared and reused, so no settings entry carries into the
                    // button event.
                    params.clear();
                    
                    ArrayList<Object> valToReturn = new ArrayList<Object>();
                    // The configs are read on a worker thread while this thread waits, with 500
                    // passed as the wait bound. The result is expected as the first element of
                    // valToReturn, which stays empty when none arrives.
                    ThreadWrapper.executeInWorkerThreadBlocked(new ResultTask() {
                        @Override
                        public Object execute() {
                            return ExtensionConfigManager.getInstance().getAllEnabledConfigs();
                        }
                    }, valToReturn, 500);

                    if (valToReturn.size() == 0) {
                        MLog.i(TAG, "Couldn't get all extension configs");
                    } else {
                        ArrayList<ExtensionConfig> extensionConfigs = (ArrayList<ExtensionConfig>) valToReturn.get(0);
                        JSONObject json = null;
                        // Each enabled config becomes one entry keyed by its id, holding a JSON
                        // string with source, position and type, plus url only for user-created or
                        // arbitrary configs. Two configs with the same id keep only the later one.
                        // If a put fails, the partly filled object is still stored.
                        for (ExtensionConfig ext : extensionConfigs) {
                            json = new JSONObject();
                            try {
                                json.put("source",String.valueOf(ext.getSource()));
                                json.put("pos",String.valueOf(ext.getPosition()));
                                json.put("type",ext.getType());
                                if (ext.isUserCreated() || ext.isArbitrary()) {
                                    json.put("url", ext.getUrl());
                                }
                            } catch (JSONException e) {
                                MLog.e(TAG, "Couldn't set params to JSONObj", e);
                            }
                            params.put(String.valueOf(ext.getId()), json.toString());
                        }
                        
                        logEvent("SESSION_END_BUTTON_ID_POS", params);
                    }
                    
                }
            }
        }
    }

	/**
	 * A null argument installs a fresh base instance, which also sets isSet back to false. Class
	 * names are compared ignoring case, so only a subclass turns forwarding on.
	 */
	public static void setProvider(AnalyticsProvider analyticsProvider) {
		if (analyticsProvider == null) {
			analyticsProvider = new AnalyticsProvider();
		}
		AnalyticsProvider.analyticsProvider = analyticsProvider;
		String name = analyticsProvider.getClass().getName();
		isSet = !name.equalsIgnoreCase(AnalyticsProvider.class.getName());
	}

    public static AnalyticsProvider getProvider() {
        return analyticsProvider;
    }
}
