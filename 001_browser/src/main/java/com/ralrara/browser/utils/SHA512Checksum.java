package com.ralrara.browser.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class SHA512Checksum {

    /** SHA-512 of the file's bytes as lowercase hex; an unreadable file throws. */
    public static String getSHA512Checksum(String path) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        InputStream in = new FileInputStream(path);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
