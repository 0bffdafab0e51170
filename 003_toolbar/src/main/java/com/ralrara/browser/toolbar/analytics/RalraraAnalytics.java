/*
 * Collects session events and errors into an in-memory JSON array and posts the whole batch to the
 * toolbar logs URL when the session ends. The logs field also serves as the session flag: null
 * means no session is open, so logEvent and logError record entries only between startSession and
 * a successful send. endSession builds the form parameters and starts a background SendLogsTask.
 * That task keeps the array it is sending, and when the response is non-null it clears logs only
 * if logs still holds that same array. The sendLogsTask field stops a second send from starting
 * while one is running.
 */
package com.ralrara.browser.toolbar.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.WebServiceCall;
import com.ralrara.comms.SessionManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of Analytics APIs using Ralrara server
 */
public class RalraraAnalytics extends AnalyticsProvider {


    private static final String TAG = RalraraAnalytics.class.getName();
    /**
     * Passed to WebServiceCall.post as the request timeout in milliseconds.
     */
    private static final int TIME_OUT_PARAM = 8000;// 8 seconds
    /**
     * Null when no session is open; startSession replaces it with a fresh array while an older one
     * is still being sent.
     */
    private JSONArray logs;
    /**
     * Sent as start_time, so a retry after a failed send still reports the original start.
     */
    private long startSessionTime;
    /**
     * Non-null while a send is running; doInBackground resets it when it finishes.
     */
    private SendLogsTask sendLogsTask;

    public RalraraAnalytics(Context context) {
        MLog.enable(TAG);
    }

    /**
     * A second start is refused while logs is non-null, unless logs is the one a running send
     * posts: that start opens a new log. A start after a failed send is refused.
     */
    public void startSession() {
        if (isEnabled) {
            SendLogsTask sending = sendLogsTask;
            // Example: session A ends, its task holds A's array as sent, and logs is still A, so
            // this test passes and session B gets a new array; when A's send succeeds it sees logs
            // != sent and leaves B's array alone.
            if (logs == null || sending != null && logs == sending.sent) {
                logs = new JSONArray();
                startSessionTime = System.currentTimeMillis();
                logAnalyticsEventsForSessionStart(startSessionTime);
            } else {
                MLog.e(TAG, "Cannot start session as session is already running");
            }
        }
    }

    public synchronized void endSession() {
        if (isEnabled) {
            if (logs != null) {
                // Session-end events are added to logs before it is serialized below, so they are
                // part of this post.
                logAnalyticsEventsForSessionEnd(Toolbar.getContext());

                if (sendLogsTask == null) {  // Skip while a send is already in progress
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("c", "toolbar_logs"));
                    params.add(new BasicNameValuePair("affiliatorName", ConfigConsts.AFFILIATOR_NAME));
                    params.add(new BasicNameValuePair("client_info", SessionManager.getInstance().getClientInfo().toString()));
                    params.add(new BasicNameValuePair("platform", "android"));
                    params.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
                    params.add(new BasicNameValuePair("deviceId", DeviceInfoUtil.getHashedIMEI(true)));
                    params.add(new BasicNameValuePair("start_time", String.valueOf(startSessionTime)));
                    params.add(new BasicNameValuePair("end_time", String.valueOf(System.currentTimeMillis())));
                    // Serialized at this point, so later events are not in this post but remain in
                    // logs.
                    params.add(new BasicNameValuePair("logs", logs.toString()));

                    MLog.i(TAG, params);
                    // Constructing the task sets its sent field to the array just serialized.
                    sendLogsTask = new SendLogsTask();
                    sendLogsTask.execute(params);
                }
            } else {
                MLog.e(TAG, "Cannot end session as session is not running");
            }
        }
    }

    public void logEvent(String event) {
        logEvent(event, null);
    }

    public void logEvent(String event, Map<String, ?> params) {
        if (isEnabled) {
            if (logs == null) {
                MLog.e(TAG, "Session is not running");
            } else {
                MLog.i(TAG, "Event: ", event, " Param: ", params);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Event", event);

                    // Each map entry becomes a top-level key next to Event, e.g. event "click"
                    // with {id: 3} gives {"Event":"click","id":3}; a params key named Event
                    // replaces the event name.
                    if (params != null && !params.isEmpty()) {
                        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
                            String key = iterator.next();
                            jsonObject.put(key, params.get(key));
                        }
                    }

                    logs.put(jsonObject);
                } catch (Exception e) {
                    MLog.e(TAG, "Logging failed", e);
                }
            }
        }
    }

    public void logError(String error, String param1, String param2) {
        if (isEnabled) {
            if (logs == null) {
                MLog.e(TAG, "Session is not running");
            } else {
                MLog.i(TAG, "Error: ", error, " Param1: ", param1, " Params2: ", param2);
                try {
                    JSONObject object = new JSONObject();
                    object.put("Error", error);
                    // Null params are left out, so the entry holds only the keys that were given.
                    if (param1 != null) {
                        object.put("param1", param1);
                    }
                    if (param2 != null) {
                        object.put("param2", param2);
                    }
                    logs.put(object);
                } catch (Exception e) {
                    MLog.e(TAG, "Logging failed", e);
                }
            }
        }
    }

    /**
     * This provider captures no uncaught exceptions, and the flag is ignored.
     */
    public void setCaptureUncaughtExceptions(boolean flag) {
        // do nothing
    }

    /**
     * Runs the post off the calling thread; params[0] is the list built by endSession.
     */
    private class SendLogsTask extends AsyncTask<List<BasicNameValuePair>, Void, Void> {
        /**
         * Set when endSession constructs the task, so startSession and doInBackground can compare
         * logs with this array by identity.
         */
        private final JSONArray sent = logs;

        @Override
        protected Void doInBackground(List<BasicNameValuePair>... params) {
            MLog.i(TAG, "Sending logs: ", Toolbar.getToolbarLogsUrl());
            MLog.i(TAG, "----", "Sending logs starts");
            try {
                InputStream res = WebServiceCall.post(Toolbar.getToolbarLogsUrl(), params[0], TIME_OUT_PARAM);
                // A null stream counts as a failure, and logs is left as it is.
                if (res != null) {
                    // Clearing logs ends the session so a new startSession is accepted, unless one
                    // started during the send. On failure logs is kept and is sent again, with
                    // later events, at the next endSession.
                    synchronized (RalraraAnalytics.this) {
                        if (logs == sent) logs = null;//reset logs on success
                    }
                    res.close();
                    System.gc();

                } else {
                    MLog.e(TAG, "Sending logs failed");
                }
            } catch (Throwable t) {
                MLog.e(TAG, "Exception in sending logs: ", t);
            }
            MLog.i(TAG, "----", "Sending logs ends");

            // Reached after success and failure alike, so the next endSession can send again.
            sendLogsTask = null;
            return null;
        }

    }

}
