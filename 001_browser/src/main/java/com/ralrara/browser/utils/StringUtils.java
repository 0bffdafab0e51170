package com.ralrara.browser.utils;

import java.net.URL;
import java.util.Collection;

public class StringUtils {

    /** The items joined with sep, e.g. ["a","b"] and "," give "a,b". */
    public static String getString(Collection<String> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            if (sb.length() > 0) sb.append(sep);
            sb.append(s);
        }
        return sb.toString();
    }

    /** The host of a URL with a scheme; "" when there is none or the URL can't be parsed. */
    public static String getHostName(String url) {
        try {
            String host = new URL(url).getHost();
            return host == null ? "" : host;
        } catch (Exception e) {
            return "";
        }
    }

    /** Adds each non-empty, trimmed sep-separated entry of str to set; a null str adds nothing. */
    public static void parseAndFill(Collection<String> set, String str, String sep) {
        if (str == null) return;
        for (String s : str.split(java.util.regex.Pattern.quote(sep))) {
            s = s.trim();
            if (s.length() > 0) set.add(s);
        }
    }
}
