/*
 * Runs the toolbar sync on the IntentService worker thread: each handled intent calls Toolbar.init
 * and then Toolbar.doSync, with timing profiled. Intent redelivery is requested, so if the process
 * is killed mid-sync, the system restarts the service with the same intent.
 */
package com.ralrara.browser.toolbar.sync;

import android.app.IntentService;
import android.content.Intent;

import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.utils.MLog;

public class ExtensionSyncService extends IntentService {
	
	private static final String TAG = ExtensionSyncService.class.getName();
		
	/**
	 * While set, onHandleIntent does nothing with incoming intents; setRunning lets other code
	 * change it from outside.
	 */
	private boolean isRunning;
	
	public ExtensionSyncService() {
		super(TAG);
		setIntentRedelivery(true);
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_REDELIVER_INTENT is returned in place of the base class result, so a killed sync
		// is retried with its intent.
		return START_REDELIVER_INTENT;
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(!isRunning) {
			
			isRunning=true;
			
			MLog.enable(TAG);
			MLog.startProfiling("Sync service");
			
			// The toolbar must be initialised with this service as its context before doSync runs.
			Toolbar.init(this);
			Toolbar.doSync();		
			
			isRunning=false;
			
			MLog.endProfiling("Sync service");
		}
	}
	
	
	public void setRunning(boolean isRunning) {
		
		this.isRunning = isRunning;
	}
	
}
