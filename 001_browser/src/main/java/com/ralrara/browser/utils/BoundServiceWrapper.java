/*
 * Android Service that hosts BoundService plugins, loaded at bind time from the class name and
 * code path given in the binding Intent. Instances are cached by class name in a map that onCreate
 * creates, so a repeat bind reuses one instance through its getBinder. Unbinding calls the
 * plugin's onUnbind and drops it from the map, so the next bind loads it again.
 */
package com.ralrara.browser.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class BoundServiceWrapper extends Service {

    private static final String TAG = BoundServiceWrapper.class.getName();
    private HashMap<String, BoundService> services;
    
    public BoundServiceWrapper() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        String className = intent.getStringExtra(BoundService.CLASS_NAME);
        String pluginPath = intent.getStringExtra(BoundService.PLUGIN_PATH);
        MLog.i(TAG, "Binding service: ", className, pluginPath);
        if (services.containsKey(className)) {
            MLog.i(TAG, "Returning already created service binder");
            binder = services.get(className).getBinder();
        } else {
            MLog.i(TAG, "Creating service");
            // Optimized dex goes to the app cache dir, and the app's own class loader is the
            // parent, so the plugin can resolve BoundService and this class. The class needs a
            // public constructor taking BoundServiceWrapper; any lookup, construction or cast
            // failure is logged and onBind returns null.
            ClassLoader classLoader = new DexClassLoader(pluginPath, getCacheDir().getAbsolutePath(), null, getClassLoader());
            try {
                Class<?> loadedClass = classLoader.loadClass(className);
                Constructor<?> constructor = loadedClass.getConstructor(BoundServiceWrapper.class);
                Object instance = constructor.newInstance(this);
                BoundService service = BoundService.class.cast(instance);
                // The instance is stored before its onBind runs, so even if onBind throws, later
                // binds reuse it through getBinder.
                services.put(className, service);
                binder = service.onBind(intent);
            } catch (Exception e) {
                MLog.e(TAG, "Can not find service impl: " + className, e);
            }
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        String className = intent.getStringExtra(BoundService.CLASS_NAME);
        MLog.i(TAG, "Unbinding: ", className);
        if (services.containsKey(className)) {
            services.get(className).onUnbind(intent);
            services.remove(className);
        } else {
            MLog.i(TAG, "Service not bound: ", className);
        }
        // Returning false tells Android not to call onRebind on later binds.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MLog.enable(TAG);
        MLog.i(TAG, "Creating service wrapper");
        services = new HashMap<String, BoundService>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MLog.i(TAG, "onStartCommand:", intent, flags, startId);
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        MLog.i(TAG, "onDestroy");
        super.onDestroy();
    }
}
