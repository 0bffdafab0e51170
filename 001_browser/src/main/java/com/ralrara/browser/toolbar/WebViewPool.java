package com.ralrara.browser.toolbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.WebViewImpl;
import com.ralrara.browser.utils.MLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class provides a cache of browser's webview
 * on create of webview - page is cached therefore
 * it will help in no reload pages.
 *  
 * It implements LRU(Least Recently Used cache)
 */
public class WebViewPool {
	public interface WebViewListener {
		/** calling when webview created */
		void onCreated(WebView webview);
		/** calling when webiew destroying, 
		 * if return value is true, then the webview will be really distroyed,
		 * otherwise it will be cache globally.
		 * 
		 * @param webview
		 * @return true:really destroy, otherwise will preserving.
		 */
		boolean onDestroyed(WebView webview);
	}
	
	/**
	 * Capacity is sized so cacheSize entries fit without a rehash.
	 */
	private static final float hashTableLoadFactor = 0.75f;
	private static WebViewPool instance;
	private static final String TAG = WebViewPool.class.getName();
	/**
	 * Read on every eviction check, so setCacheSize changes the limit of a live pool too. Capacity
	 * is fixed when the instance is built.
	 */
	private static int cacheSize = ConfigConsts.WEBVIEW_EXT_CACHE_LIMIT;
		
	private HashMap<Integer, WebView> cache;
	private WeakHashMap<Integer, WebViewListener> webViewListeners;
	
	private WebViewPool() {
		MLog.enable(TAG); // for debug
		MLog.i(TAG, "Webview cache size: ", cacheSize);
		// Float division: cacheSize 10 gives ceil(13.33) + 1 = 15.
		int hashTableCapacity = (int) Math.ceil(cacheSize / hashTableLoadFactor) + 1;
		
		// With accessOrder true, get moves an entry to the end, so eldest is the least recently
		// used.
		cache = new LinkedHashMap<Integer, WebView>(hashTableCapacity, 
				hashTableLoadFactor, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(java.util.Map.Entry<Integer,WebView> eldest) {
					// Runs after each put and evicts at most one entry. If the listener refuses,
					// the entry stays and size can exceed cacheSize.
					boolean toBeRemoved = size() > cacheSize;
					if (toBeRemoved) {
						toBeRemoved = WebViewPool.this.onRemoved(eldest.getKey());
					}
					return toBeRemoved;
			};
		};
		webViewListeners = new WeakHashMap<Integer, WebViewListener>();
	}

	/**
	 * @param key
	 * @param context
	 * @return a {@link WebView} instance as desired, which may be an existing
	 *         one just recently created or a new created one.
	 */
	public synchronized WebView get(Integer key, Context context, WebViewListener webViewListener) {
		MLog.i(TAG, "*** Try to get webview for ", key);
		WebView value = cache.get(key);
		if (value == null) {
			MLog.i(TAG, "*** Creating new webview for ", key);
			value = new WebView(context) {
				@Override
				public void addView(View child, int index, ViewGroup.LayoutParams params) {
					// Flash settings are applied to each child before it is attached.
					WebViewImpl.applyFlashPlayerSettings(child);
					super.addView(child, index, params);
				}
			};
			// put comes before onCreated, so an older entry may be evicted before the listener
			// hears of the new view.
			put(key, value, webViewListener);

			webViewListener.onCreated(value);
		}
		return value;
	}

	public synchronized void remove(Integer key) {
		// A view whose listener refuses, as it is on screen, stays in the pool.
		if (cache.containsKey(key) && onRemoved(key)) {
			cache.remove(key);
		}
	}

	public synchronized void removeAll() {
		// Iterates a copy of the keys because remove changes the map; iterating keySet directly
		// would throw ConcurrentModificationException.
		for (Object key : cache.keySet().toArray()) {
			remove((Integer) key);
		}
		clear();
	}

	/**
	 * Returns true when the entry may be dropped. A listener that throws counts as consent, and so
	 * does having no listener. A refusal returns early and leaves the WebView alive.
	 */
	private synchronized boolean onRemoved(Integer key) {
		MLog.i(TAG, "*** Removing entry for " + key);
		boolean ret = false;
		WebView value = cache.get(key);
		
		WebViewListener webViewListener = webViewListeners.get(key);
		if (webViewListener != null) {
			try{
				ret = webViewListener.onDestroyed(value);
			}
			catch (Exception e) {
				MLog.e(TAG, "Webview listener ", webViewListener, " couldn't handle onDestroy ", e);
				ret = true;
			}
			
			if (! ret) {
				MLog.i(TAG, "*** Can't remove ", key, " as its visible on screen");
				return ret;
			}
			else {
				webViewListeners.remove(key);
			}
		}
		else {
			ret = true;
		}
		
		try {
			// getMethod throws NoSuchMethodException rather than returning null when freeMemory is
			// absent; that is caught below and destroy still runs.
			Method m = value.getClass().getMethod("freeMemory", (Class[]) null);
			if (m != null) {
				m.invoke(value, (Object[]) null);
			}
		}
		catch (Exception e) {
			MLog.e(TAG, "Couldn't find WebView.freeMemory()", e);
		}
		value.destroy();

		System.gc();
		
		return ret;
	}

	private synchronized void put(Integer key, WebView value, WebViewListener webViewListener) {
		cache.put(key, value);
		webViewListeners.put(key, webViewListener);
	}

	public synchronized void clear() {
		cache.clear();
		webViewListeners.clear();
	}
	
	public synchronized int usedEntries() {
		return cache.size();
	}
	
	/**
	 * A snapshot list, so later puts or removals don't change its length.
	 */
	public synchronized Collection<Map.Entry<Integer, WebView>> getAll() {
		return new ArrayList<Map.Entry<Integer, WebView>>(cache.entrySet());
	}
	
	public static void setCacheSize(int cacheSize) {
		WebViewPool.cacheSize = cacheSize;
	}
	
	public static int getCacheSize() {
		return cacheSize;
	}
	
	public static WebViewPool getInstance() {
		if (instance == null) {
			instance = new WebViewPool();
		}
		return instance;
	}
	
	/**
	 * The next getInstance builds a fresh pool that uses the current cacheSize.
	 */
	public static void destroy() {
		if (instance != null) {
			instance.removeAll();
			instance = null;
		}
	}
	
	/**
	 * Unlike destroy, this keeps the instance.
	 */
	public static void onLowMemory() {
		if (instance != null) {
			instance.removeAll();
		}
	}
}
