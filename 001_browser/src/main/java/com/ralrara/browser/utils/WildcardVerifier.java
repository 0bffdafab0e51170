package com.ralrara.browser.utils;

import java.util.Locale;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Accepts what the wrapped verifier accepts, and also a wildcard certificate name for deeper
 * sub-domains: "*.example.com" matches "a.b.example.com" too.
 */
public class WildcardVerifier extends AbstractVerifier {
    private final X509HostnameVerifier delegate;

    public WildcardVerifier(X509HostnameVerifier delegate) {
        this.delegate = delegate;
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        try {
            delegate.verify(host, cns, subjectAlts);
        } catch (SSLException e) {
            if (!matchesWildcard(host, cns) && !matchesWildcard(host, subjectAlts)) throw e;
        }
    }

    private static boolean matchesWildcard(String host, String[] names) {
        if (host == null || names == null) return false;
        String h = host.toLowerCase(Locale.US);
        for (String name : names) {
            if (name == null) continue;
            String n = name.toLowerCase(Locale.US);
            // The wildcard must stand for whole labels under a domain of at least two labels.
            if (n.startsWith("*.") && n.indexOf('.', 2) > 0 && h.endsWith(n.substring(1))
                    && h.length() > n.length() - 1) {
                return true;
            }
        }
        return false;
    }
}
