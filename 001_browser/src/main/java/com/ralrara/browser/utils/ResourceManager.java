package com.ralrara.browser.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read with java.util.Properties rules (DebugExtension writes the same file
 * with Properties.store). Each load replaces what was loaded before.
 */
public class ResourceManager {
    private static volatile Properties properties;

    public static boolean isLoaded() {
        return properties != null;
    }

    public static void loadTextFile(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        properties = p;
    }

    public static String getProperty(String key, String def) {
        Properties p = properties;
        return p == null ? def : p.getProperty(key, def);
    }

    /** Only "true" or "false" (any case) counts; anything else gives def. */
    public static boolean getPropertyAsBoolean(String key, boolean def) {
        String v = getProperty(key, null);
        if (v == null) return def;
        v = v.trim();
        if (v.equalsIgnoreCase("true")) return true;
        if (v.equalsIgnoreCase("false")) return false;
        return def;
    }

    public static int getPropertyAsInt(String key, int def) {
        try {
            return Integer.parseInt(getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getPropertyAsLong(String key, long def) {
        try {
            return Long.parseLong(getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
