/*
 * Downloads a plugin file over HTTP to the path given by its ExtensionConfig and reports the
 * outcome to listeners, sharing one download among concurrent requests for the same plugin
 * location. downloadPlugin keys a shared pool by location. The first request starts a worker,
 * which is an AsyncTask posted to the UI thread when the context is an Activity and a plain thread
 * otherwise. Later requests for the same location only join its listener set. Each worker runs
 * dowanload and then notifyListeners, which takes the set out of the pool and calls the listeners
 * on the worker thread. destroy empties the pool.
 */
package com.ralrara.browser.toolbar.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.MyHTTPClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

public class PluginDownloadManager {
	/**
	 * Connection and socket read timeouts used by dowanload, in milliseconds: 8000 gives each
	 * phase up to eight seconds.
	 */
	private final static int TIME_OUT_PARAM = 8000;
	private static final String TAG = PluginDownloadManager.class.getName();
	/**
	 * Maps a plugin location to the listeners waiting for its download. A key is added when a
	 * download starts and removed by notifyListeners or destroy. The map itself is the lock for
	 * check-and-insert.
	 */
	private static Hashtable<String, Set<PluginDownloadListener>> taskPool = new Hashtable<String, Set<PluginDownloadListener>>();

	public static void downloadPlugin(Context context, final ExtensionConfig extensionConfig, PluginDownloadListener downloadListener) {
		MLog.enable(TAG);
		if (Toolbar.isDestroyed()) {
			MLog.i(TAG, "Can't download plugin as toolbar is destroyed");
			return;
		}
		final String key = extensionConfig.getPluginLocation();
		final String name = extensionConfig.getPluginName();
		
		// Without a location or a name nothing can be fetched or stored, so the caller's listener
		// gets false at once and no task starts.
		if (key == null || name == null) {
			MLog.e(TAG, "Plugin info is incomplete. Location: ", key, " & Name: ", name);

			if (downloadListener != null) {
				downloadListener.onDownloadResult(false);
			}
			return;
		}
		// The pool lock is held across the check, the task start and the put. The worker's
		// notifyListeners takes the same lock, so it cannot run before the listener set is stored,
		// even if the download finishes instantly.
		synchronized (taskPool) {
			if (!taskPool.containsKey(key)) {
				// start a new task
				MLog.i(TAG, "Starting plugin download for ", extensionConfig.getName(), " plugin: ", extensionConfig.getPluginName());
				// With an Activity, the AsyncTask is created and executed on the UI thread. Any
				// other context gets a bare thread that does the same download and notify steps.
				if (context instanceof Activity) {
					((Activity) context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							DownloadTask downloadTask = new DownloadTask(extensionConfig);
							downloadTask.execute(key, name);

						}
					});
				}
				else {
					Thread t = new Thread() {
						@Override
						public void run() {
							boolean result = dowanload(extensionConfig, key, name);
							notifyListeners(extensionConfig, key, result);
						}
					};
					t.start();
				}
				// A null listener still registers the key, so later requests join this download
				// instead of starting another.
				Set<PluginDownloadListener> observers = new HashSet<PluginDownloadListener>();
				if (downloadListener != null) {
					observers.add(downloadListener);
				}
				taskPool.put(key, observers);

			}
			else {
				MLog.i(TAG, "Adding to plugin download listener pool for ", extensionConfig.getName(), " plugin: ", extensionConfig.getPluginName());
				if (downloadListener != null) {
					Set<PluginDownloadListener> observers = taskPool.get(key);
					// The set is locked here as well because notifyListeners iterates it under its
					// own lock after taking it out of the pool.
					synchronized (observers) {
						observers.add(downloadListener);
					}
				}
			}
		}
	}

	/**
	 * args[0] is the location URL and args[1] the plugin name, the order in which
	 * DownloadTask.execute passes them. Returns true only after the body is written to the plugin
	 * path. A non-200 status, a toolbar destroyed mid-request or any thrown error yields false.
	 */
	private static boolean dowanload(ExtensionConfig extensionConfig, String... args) {
		boolean result = false;
		
		String key = args[0];
		String name = args[1];
		MLog.i(TAG, "Executing plugin download task for " + name + " loc = " + key);
		DefaultHttpClient httpclient = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT_PARAM);
			HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT_PARAM);
			HttpGet httpGet = new HttpGet(key);
			httpclient = new MyHTTPClient();
			httpclient.setParams(httpParameters);
			HttpConnectionParams.setSocketBufferSize(httpclient.getParams(), 8192);
			HttpResponse response;
			response = httpclient.execute(httpGet);
			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode != HttpStatus.SC_OK) {
				MLog.i(TAG, "Exception in fetching source " + name + " error code = " + responseCode);
				return false;
			}
			
			// Checked after the response arrives, so a destroyed toolbar stops the download before
			// anything is written to disk.
			if (Toolbar.isDestroyed()) {
				MLog.i(TAG, "Exiting as toolbar is destroyed");
				return false;
			}
			else {

				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				String path = extensionConfig.getPluginPath();
				
				File f = new File(path);
				if (!f.exists()) {
					f.createNewFile();
				}
				
				BufferedInputStream bis = new BufferedInputStream(is);
				// The whole body is read byte by byte into memory, with the buffer growing from 50
				// bytes, and then written to the file in one call.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;

				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				byte[] barray = baf.toByteArray();
				// Closed also when the write throws.
				try (FileOutputStream fos = new FileOutputStream(f)) {
					fos.write(barray);
					fos.flush();
				}
				MLog.i(TAG, "Plugin download success for " + name + " loc = " + key);

				// For a name like foo.apk this deletes <cache dir>/foo.dex if it exists, so no dex
				// file from before this download remains under that name.
				String outputDexFile = Toolbar.getContext().getCacheDir().getAbsolutePath() + File.separatorChar + name.replace(".apk", ".dex");
				File dexFile = new File(outputDexFile);
				if (dexFile.exists()) {
					MLog.i(TAG, "Plugin dex file exists for: ", name);
					dexFile.delete();
				}
				result = true;
			}
		} catch (Throwable e) {
			MLog.e(TAG, "Error in plugin download: ", e);
			result = false;
		}
		finally {
			try {
				// Shutting down the client's connection manager releases its connections whatever
				// the outcome was.
				httpclient.getConnectionManager().shutdown();
			}
			catch (Throwable tf) {
				MLog.e(TAG, "Error in shutting down connections: ", tf);
			}
		}
		return result;
	}

	/**
	 * Removes the key before calling listeners, so a downloadPlugin call for the same location
	 * made during the callbacks starts a fresh download. A listener that throws is logged and the
	 * rest are still called.
	 */
	private static void notifyListeners(ExtensionConfig extensionConfig, String key, boolean result) {
		MLog.i(TAG, "Plugin download result for ", extensionConfig.getPluginName(), " : ", result);
		Set<PluginDownloadListener> observers = null;
		synchronized (taskPool) {
			observers = taskPool.get(key);
			taskPool.remove(key);
		}

		if (observers != null) {
			synchronized (observers) {
				Iterator<PluginDownloadListener> ite = observers.iterator();
				while (ite.hasNext()) {
					try {
						ite.next().onDownloadResult(result);
					} catch (Throwable e) {
						MLog.e(TAG, "Error in handling plugin download");
					}
				}
			}
		}
	}
	
	/**
	 * Drops all pending listener sets; downloads already running are not stopped by this call.
	 */
	public static void destroy() {
		synchronized (taskPool) {
			taskPool.clear();
		}
		
	}

	/**
	 * Background worker for the Activity path. It skips the download if the toolbar is already
	 * destroyed, and skips notifying if the toolbar was destroyed by the time the download ends.
	 */
	private static class DownloadTask extends AsyncTask<String, Void, Boolean> {

		private String key;
		private ExtensionConfig extensionConfig;

		public DownloadTask(ExtensionConfig extensionConfig) {
			this.extensionConfig = extensionConfig;
		}

		@Override
		protected Boolean doInBackground(String... args) {
			key = args[0];
			
			boolean result = false;
			if (!Toolbar.isDestroyed()) {
				result = dowanload(extensionConfig, args);
			}
			if (!Toolbar.isDestroyed()) {
				notifyListeners(extensionConfig, key, result);
			}

			return result;
		}

		

	}
}
