package com.ralrara.comms;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.utils.DeviceInfoProvider;
import com.ralrara.browser.utils.MLog;

import java.security.MessageDigest;

/**
 * Device details from the Android framework. The device id is ANDROID_ID (the IMEI is not read),
 * so getHashedIMEI gives the same hash whatever the fallback flag.
 */
public class AndroidDeviceInfoProvider extends DeviceInfoProvider {
    private static final String TAG = AndroidDeviceInfoProvider.class.getName();
    private final Context context;

    public AndroidDeviceInfoProvider(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /** Hex SHA-256 of the salted ANDROID_ID; "Unknown" when there is none. */
    @Override
    public String getHashedIMEI(boolean fallback) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.length() == 0) return "Unknown";
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((ConfigConsts.SALT + id).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            MLog.e(TAG, "Can not hash device id: ", e);
            return "Unknown";
        }
    }

    @Override
    public String getUserVisibleOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public int getOsVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public int getScreenDensity() {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
