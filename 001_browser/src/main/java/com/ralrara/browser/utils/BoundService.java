/*
 * Base type for plugin services run inside BoundServiceWrapper: the wrapper builds a subclass
 * through its one-argument constructor, passing itself, and the two constants name the Intent
 * extras that pick the class and its dex path.
 */
package com.ralrara.browser.utils;

import android.content.Intent;
import android.os.IBinder;

public abstract class BoundService {

    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String PLUGIN_PATH = "PLUGIN_PATH";
    public BoundServiceWrapper serviceContext;
    
    public abstract IBinder onBind(Intent intent);
    public abstract IBinder getBinder();
    public abstract void onUnbind(Intent intent);
    
    public BoundService(BoundServiceWrapper serviceWrapper) {
        serviceContext = serviceWrapper;
    }
}
