package com.ralrara.comms;

import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.MLog;

/**
 * Holds the client info sent to the toolbar server as "client_info": the device info string that
 * init() gathers. Until init() has run it is empty, never null.
 */
public class SessionManager {
    private static final String TAG = SessionManager.class.getName();
    private static SessionManager instance;
    private volatile StringBuilder clientInfo = new StringBuilder();

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    /** Needs the device info provider set in DeviceInfoUtil. */
    public void init() {
        try {
            StringBuilder sb = new StringBuilder();
            DeviceInfoUtil.appendDeviceInfoString(sb);
            clientInfo = sb;
        } catch (Throwable t) {
            MLog.e(TAG, "Error in gathering client info: ", t);
        }
    }

    public StringBuilder getClientInfo() {
        return clientInfo;
    }
}
