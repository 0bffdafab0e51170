package com.ralrara.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrara.browser.core.BrowserActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.core.WebViewImpl;
import com.ralrara.browser.utils.ResultTask;
import com.ralrara.browser.utils.ThreadWrapper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** Starts the launcher under Robolectric and lets the work it sets going run. */
public final class Browser {

	public static ActivityController<BrowserActivity> start(String url) {
		ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
		settle();
		// The user has answered the first-time analytics dialog: buttons open at the first tap.
		Preferences.getInstance().setFirstTimeAnalyticsSelected(true);
		return c;
	}

	/** Runs the UI thread's queue, the worker's queue and background tasks until they are quiet. */
	public static void settle() {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ThreadWrapper.executeInWorkerThreadBlocked(new ResultTask() {
				public Object execute() {
					return null;
				}
			}, new ArrayList<Object>(), 10000);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Robolectric loads no page: the web view's client is told the page started and finished. */
	public static void pageLoad(WebViewImpl webView, String url) {
		webView.getWebViewClient().onPageStarted(webView, url, null);
		webView.getWebViewClient().onPageFinished(webView, url);
		settle();
	}

	/** The view tree, a line a view: class, id name, text. */
	public static String tree(View v, String indent) {
		StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			sb.append(" #").append(v.getId() >>> 24 == 0 ? String.valueOf(v.getId())
					: v.getResources().getResourceEntryName(v.getId()));
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		}
		if (v.getVisibility() != View.VISIBLE) {
			sb.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
		}
		sb.append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(tree(((ViewGroup) v).getChildAt(i), indent + "  "));
			}
		}
		return sb.toString();
	}

	/**
	 * Lets the UI clock run on by ms (animations, timeouts, long presses), 5 ms a step, so that a
	 * task posting itself again (a Gallery's scroll) sees time pass.
	 */
	public static void idle(long ms) {
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = android.os.SystemClock.uptimeMillis() + ms;
		while (android.os.SystemClock.uptimeMillis() < end) {
			while (!looper.isIdle()) {
				looper.runOneTask();
				org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1));
			}
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(5));
		}
		looper.idle();
	}

	/** A finger on v's centre: DOWN, moved by (dx, dy) in steps, held still for holdMs, then UP; as the window delivers it. */
	public static void touch(View v, long holdMs, int dx, int dy) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long down = android.os.SystemClock.uptimeMillis();
		View root = v.getRootView();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// a window taken away under the finger gets no more of its events
		for (int i = 1; i <= 4 && (dx != 0 || dy != 0) && root.isAttachedToWindow(); i++) {
			idle(10);
			root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
					android.view.MotionEvent.ACTION_MOVE, x + dx * i / 4f, y + dy * i / 4f, 0));
		}
		idle(holdMs);
		if (root.isAttachedToWindow()) {
			// still at the end, so the release flings nothing
			root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
					android.view.MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
			root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
					android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		}
		idle(1000);
	}

	public static void tap(View v) {
		touch(v, 50, 0, 0);
	}

	public static void longPress(View v) {
		touch(v, android.view.ViewConfiguration.getLongPressTimeout() + 100, 0, 0);
	}

	/** The first shown TextView under v whose text is text; null if none. */
	public static TextView withText(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = withText(((ViewGroup) v).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}
}
