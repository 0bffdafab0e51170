package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics service (its SDK is not available here): the members
 * FlurryAnalytics calls, each recording its name and arguments in {@link #calls}; nothing is sent.
 */
public final class FlurryAgent {
    /** One entry per call: the method name followed by its arguments. */
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());

    private static void record(Object... call) {
        calls.add(Arrays.asList(call));
    }

    public static void onStartSession(Context context, String apiKey) {
        record("onStartSession", context, apiKey);
    }

    public static void onEndSession(Context context) {
        record("onEndSession", context);
    }

    public static void setLogEnabled(boolean enabled) {
        record("setLogEnabled", enabled);
    }

    public static void setLogEvents(boolean enabled) {
        record("setLogEvents", enabled);
    }

    public static void onEvent(String event, Map<String, ?> params) {
        record("onEvent", event, params);
    }

    public static void onError(String errorId, String message, String errorClass) {
        record("onError", errorId, message, errorClass);
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        record("setCaptureUncaughtExceptions", capture);
    }
}
