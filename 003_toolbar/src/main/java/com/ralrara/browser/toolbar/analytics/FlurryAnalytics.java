/*
 * Forwards analytics calls to the Flurry agent, and each call except setCaptureUncaughtExceptions
 * runs only while the inherited isEnabled flag is set. startSession opens a Flurry session with
 * the static key and copies MLog's global switch into Flurry's logging settings before recording
 * session-start events. endSession records session-end events before it closes the Flurry session.
 */
package com.ralrara.browser.toolbar.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.MLog;

import java.util.Map;

/**
 * Implementation of Analytics APIs using Flurry.
 */

public class FlurryAnalytics extends AnalyticsProvider {


    private static final String TAG = FlurryAnalytics.class.getName();
    /**
     * Static and not final, so it can be reassigned before startSession reads it.
     */
    public static String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    public FlurryAnalytics(Context context) {
        MLog.enable(TAG);
    }

    public void startSession() {
        if (isEnabled) {

            FlurryAgent.onStartSession(Toolbar.getContext(), FLURRY_KEY);
            FlurryAgent.setLogEnabled(MLog.getGlobalEnabled());
            FlurryAgent.setLogEvents(MLog.getGlobalEnabled());
            logAnalyticsEventsForSessionStart(System.currentTimeMillis());
        }
    }

    public void endSession() {
        if (isEnabled) {

            logAnalyticsEventsForSessionEnd(Toolbar.getContext());
            FlurryAgent.onEndSession(Toolbar.getContext());
        }
    }

    public void logEvent(String event) {
        // Passes null params, which the two-argument form hands straight to Flurry.
        logEvent(event, null);
    }

    public void logEvent(String event, Map<String, ?> params) {
        if (isEnabled) {

            MLog.i(TAG, "Event: ", event, " Param: ", params);
            FlurryAgent.onEvent(event, params);
        }
    }

    public void logError(String error, String param1, String param2) {
        if (isEnabled) {

            MLog.i(TAG, "Error: ", error, " Param1: ", param1, " Params2: ", param2);
            FlurryAgent.onError(error, param1, param2);
        }
    }

    /**
     * Unlike the other calls, this one is not gated by isEnabled.
     */
    public void setCaptureUncaughtExceptions(boolean flag) {
        FlurryAgent.setCaptureUncaughtExceptions(flag);
    }
}
