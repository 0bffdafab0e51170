package com.ralrara.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrara.browser.core.BrowserActivity;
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
			try {
				sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Exception e) {
				sb.append(" #").append(Integer.toHexString(v.getId()));
			}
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
}
