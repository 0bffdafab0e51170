package com.ralrara.browser.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logging switched per tag (enable/disable) and globally; a line reaches android.util.Log only
 * when both are on. Never throws.
 */
public class MLog {
    private static final String PROFILING_TAG = "Profiling";
    private static final Set<String> enabledTags = Collections.synchronizedSet(new HashSet<String>());
    private static final Map<String, Long> profiles = new ConcurrentHashMap<String, Long>();
    private static volatile boolean globalEnabled;

    public static void i(String tag, Object... parts) {
        write(Log.INFO, tag, parts);
    }

    public static void w(String tag, Object... parts) {
        write(Log.WARN, tag, parts);
    }

    public static void e(String tag, Object... parts) {
        write(Log.ERROR, tag, parts);
    }

    public static void enable(String tag) {
        if (tag != null) enabledTags.add(tag);
    }

    /** Enables the calling class's name, the usual TAG. */
    public static void enable() {
        try {
            enable(new Throwable().getStackTrace()[1].getClassName());
        } catch (Throwable t) {
            // no caller frame: nothing to enable
        }
    }

    public static void disable(String tag) {
        if (tag != null) enabledTags.remove(tag);
    }

    public static void setGlobalEnabled(boolean enabled) {
        globalEnabled = enabled;
    }

    public static boolean getGlobalEnabled() {
        return globalEnabled;
    }

    public static void startProfiling(String label) {
        if (label != null) profiles.put(label, System.currentTimeMillis());
    }

    /** Logs the time since startProfiling(label); a label never started is ignored. */
    public static void endProfiling(String label) {
        Long start = label == null ? null : profiles.remove(label);
        if (start != null && globalEnabled) {
            println(Log.INFO, PROFILING_TAG, label + ": " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    public static void destroy() {
        enabledTags.clear();
        profiles.clear();
    }

    private static void write(int priority, String tag, Object[] parts) {
        if (!globalEnabled || tag == null || !enabledTags.contains(tag)) return;
        try {
            StringBuilder sb = new StringBuilder();
            if (parts != null) {
                for (Object p : parts) {
                    if (p instanceof Throwable) {
                        sb.append('\n').append(Log.getStackTraceString((Throwable) p));
                    } else if (p instanceof Object[]) {
                        sb.append(Arrays.toString((Object[]) p));
                    } else {
                        sb.append(p);
                    }
                }
            }
            println(priority, tag, sb.toString());
        } catch (Throwable t) {
            // logging must never break the caller
        }
    }

    private static void println(int priority, String tag, String msg) {
        try {
            Log.println(priority, tag, msg);
        } catch (Throwable t) {
            // logging must never break the caller
        }
    }
}
