/*
 * Tests BrowserActivity under Robolectric, with a fresh activity started on a fixed page before
 * each test and taken down through pause, stop and destroy afterwards. One test calls the web
 * chrome client's geolocation hooks directly and checks that the prompt's buttons reach the
 * callback. Another test hosts a plug-in activity class inside ActivityWrapper, naming it by class
 * name and plug-in path, and checks that key presses are passed on to it.
 */
package com.ralrara.browser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import com.ralrara.browser.Browser;
import com.ralrara.browser.toolbar.R;
import com.ralrara.browser.toolbar.plugin.PluginHandle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

	/**
	 * The controller and activity for the current test, set in start before each test.
	 */
	private ActivityController<BrowserActivity> c;
	private BrowserActivity a;

	@Before
	public void start() {
		c = Browser.start("http://page.example/");
		a = c.get();
	}

	@After
	public void destroy() {
		// Steps down the lifecycle in Android's order so the activity is fully destroyed before
		// the next test builds another.
		c.pause().stop().destroy();
	}

	/** A page's location request shows the prompt over the page; each answer reaches the callback with the origin and the remember flag. */
	@Test
	public void locationRequestShowsThePromptAndPassesTheAnswer() {
		WebChromeClient chrome = a.getWebView().getWebChromeClient();
		final List<String> answers = new ArrayList<>();
		// Records each answer as "origin allow remember", so one string comparison below checks
		// both calls.
		GeolocationPermissions.Callback callback = (origin, allow, remember) -> answers.add(origin + " " + allow + " " + remember);

		chrome.onGeolocationPermissionsShowPrompt("http://maps.example", callback);
		Browser.settle();
		assertNotNull(Browser.withText(a.getWindow().getDecorView(), "http://maps.example wants to know your location."));
		// The remember box is ticked before Share, so the first answer is "true true"; the second
		// prompt is refused without the box and gives "false false".
		Browser.tap(a.findViewById(R.id.remember));
		Browser.tap(a.findViewById(R.id.share_button));
		chrome.onGeolocationPermissionsShowPrompt("http://maps.example", callback);
		Browser.settle();
		Browser.tap(a.findViewById(R.id.dont_share_button));
		assertEquals("[http://maps.example true true, http://maps.example false false]", answers.toString());
		// Once a prompt is answered, its message view is no longer in the activity.
		assertNull(a.findViewById(R.id.message));

		chrome.onGeolocationPermissionsShowPrompt("http://maps.example", callback);
		// Hiding the prompt without an answer also removes it.
		chrome.onGeolocationPermissionsHidePrompt();
		assertNull(a.findViewById(R.id.message));
	}

	/** A plug-in's activity, hosted by ActivityWrapper, gets the key presses. */
	@Test
	public void pluginActivityGetsKeyPresses() {
		// The wrapper gets the class to build, by name, and the plug-in path to load it from; Keys
		// needs a public constructor that takes the wrapper.
		Intent intent = new Intent(a, ActivityWrapper.class).putExtra(AbstractActivity.CLASS_NAME, Keys.class.getName())
				.putExtra(AbstractActivity.PLUGIN_PATH, PluginHandle.instance.path);
		ActivityWrapper wrapper = Robolectric.buildActivity(ActivityWrapper.class, intent).setup().get();
		// Only a key-down is sent, and the assertion shows it reached Keys.onKeyDown.
		wrapper.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(KeyEvent.KEYCODE_A, Keys.pressed);
	}

	/**
	 * A minimal AbstractActivity whose lifecycle callbacks are all empty and which only records
	 * key presses.
	 */
	public static class Keys extends AbstractActivity {
		/**
		 * Static because the test holds no reference to the instance the wrapper creates.
		 */
		static int pressed;

		public Keys(ActivityWrapper a) {
			super(a);
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			pressed = keyCode;
			// Returning true marks the key as handled.
			return true;
		}

		public void onCreate(Bundle savedInstanceState) { }
		public void onStart() { }
		public void onRestart() { }
		public void onResume() { }
		public void onPause() { }
		public void onStop() { }
		public void onDestroy() { }
		public void onConfigurationChanged(Configuration c) { }
		public boolean onTrackballEvent(MotionEvent event) {
			// Trackball events are left unhandled.
			return false;
		}
	}
}
