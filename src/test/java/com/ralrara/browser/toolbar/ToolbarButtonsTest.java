/*
 * Drives the toolbar drawer inside a BrowserActivity. Each test starts on a loaded page, waits
 * until the auto-show has passed, and opens the drawer with a tap on its handle. It then checks
 * the paging of the eleven buttons, web buttons' bubbles and the page events they receive, the
 * long-press menus, the Options dialog and Send Log. Small helpers read the state from the view
 * tree: the labels on the shown page, the selected dot, the shown bubble web view, and the titles
 * in the latest popup. The activity is destroyed after each test.
 */
package com.ralrara.browser.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrara.browser.Browser;
import com.ralrara.browser.core.BrowserActivity;
import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.plugin.Plugin;
import com.ralrara.browser.toolbar.sync.ExtensionSyncService;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.ResourceManager;
import com.ralrara.browser.widget.Dots;
import com.ralrara.browser.widget.Gallery;
import com.ralrara.browser.widget.SlidingDrawer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ToolbarButtonsTest {

	/**
	 * Loaded when the activity starts and loaded again before the drawer is opened.
	 */
	private static final String PAGE = "http://page.example/";
	/**
	 * Set by startOpen, which every test calls first; destroy depends on it.
	 */
	private ActivityController<BrowserActivity> c;
	private BrowserActivity a;

	@After
	public void destroy() {
		// Pause, stop and destroy, in lifecycle order.
		c.pause().stop().destroy();
	}

	/** Started on a loaded page, the auto-show timed out, then the drawer opened by a tap on its handle. */
	private void startOpen() {
		c = Browser.start(PAGE);
		a = c.get();
		// as on a process's first start: the settings file is copied (a test before left them loaded)
		Toolbar.loadPropertiesFile();
		Browser.pageLoad(a.getWebView(), PAGE);
		// Four seconds of idling outlasts the toolbar's 3 s auto-hide after the load, so the
		// drawer is closed when the tap comes.
		Browser.idle(4000);
		// A tap on the drawer's handle opens it; the assertion confirms the toolbar is showing.
		Browser.tap(((SlidingDrawer) a.findViewById(R.id.menubar)).getHandle());
		assertTrue(a.getMenuBar().isMenuShowing());
	}

	/**
	 * Finds the text view with this label and returns its parent, which is the view that takes
	 * taps and shows the selected state.
	 */
	private View button(String label) {
		return (View) Browser.withText(a.getWindow().getDecorView(), label).getParent();
	}

	/**
	 * Labels of the gallery's selected page, in child order; each child is cast to HLTouchText.
	 */
	private List<String> page() {
		ViewGroup page = (ViewGroup) ((Gallery) a.findViewById(R.id.menuitem_gallery)).getSelectedView();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < page.getChildCount(); i++) {
			labels.add(((com.ralrara.browser.widget.HLTouchText) page.getChildAt(i)).getTextView().getText().toString());
		}
		return labels;
	}

	/**
	 * Index of the one dot drawn with on_dot, or -1 if none is; a second on dot fails the
	 * assertion inside the loop.
	 */
	private int selectedDot() {
		Dots dots = (Dots) a.findViewById(R.id.menuitem_dots);
		int selected = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.on_dot) {
				assertEquals(-1, selected);
				selected = i;
			}
		}
		return selected;
	}

	/** The shown bubble web view, if any. */
	private WebView bubbleWebView(View v) {
		// Skips the page's own web view and any hidden one, so only a shown extra web view counts.
		if (v instanceof WebView && v != a.getWebView() && v.isShown()) {
			return (WebView) v;
		}
		// The search is depth-first and the first match wins; a leaf view that does not match ends
		// with null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView wv = bubbleWebView(((ViewGroup) v).getChildAt(i));
			if (wv != null) {
				return wv;
			}
		}
		return null;
	}

	/** Eleven buttons, five a page: three pages; a swipe turns the page and the dots follow. */
	@Test
	public void buttonsSpreadOverPagesThatSwipe() {
		startOpen();
		// Eleven buttons at five a page make three pages of 5, 5 and 1, which matches the three
		// dots.
		assertEquals(5, ConfigConsts.VISIBLE_EXTS);
		assertEquals(3, ((Dots) a.findViewById(R.id.menuitem_dots)).getChildCount());
		assertEquals("[News, Weather, Sports, Finance, Maps]", page().toString());
		assertEquals(0, selectedDot());

		Gallery gallery = (Gallery) a.findViewById(R.id.menuitem_gallery);
		// Swipes with a negative third argument move forward one page and positive ones move back,
		// as the dots below show.
		Browser.touch(gallery, 200, -200, 0);
		assertEquals("[Notes, Music, Highlight, Home, Options]", page().toString());
		assertEquals(1, selectedDot());
		Browser.touch(gallery, 200, -200, 0);
		// The third page holds the one remaining button.
		assertEquals("[Send Log]", page().toString());
		assertEquals(2, selectedDot());
		Browser.touch(gallery, 200, 200, 0);
		Browser.touch(gallery, 200, 200, 0);
		// Two swipes back return to the first dot.
		assertEquals(0, selectedDot());
	}

	/** A tap opens the button's content in a pooled web view, kept past a page load's auto-hide; a second tap, the close button or another button closes it. */
	@Test
	public void webButtonOpensItsBubble() {
		startOpen();
		View news = button("News"), weather = button("Weather");
		// A load just before the tap would normally hide the toolbar after its timeout; the 5 s
		// idle shows that an open bubble keeps the toolbar up.
		Browser.pageLoad(a.getWebView(), PAGE);
		Browser.tap(news);
		Browser.idle(5000);
		assertTrue(news.isSelected());
		WebView wv = bubbleWebView(a.getWindow().getDecorView());
		// Web buttons load a bundled asset page, with the button's label as the fragment.
		assertEquals("file:///android_asset/pages/index.html#News", shadowOf(wv).getLastLoadedUrl());
		// The bubble's web view is the first entry in the shared WebViewPool.
		assertSame(wv, WebViewPool.getInstance().getAll().iterator().next().getValue());

		// A second tap on the same button closes its bubble.
		Browser.tap(news);
		assertFalse(news.isSelected());
		assertNull(bubbleWebView(a.getWindow().getDecorView()));

		Browser.tap(news);
		// The close button is the second child of the host two levels above the bubble's web view.
		View close = ((ViewGroup) wv.getParent().getParent()).getChildAt(1);
		Browser.tap(close);
		assertFalse(news.isSelected());
		assertNull(bubbleWebView(a.getWindow().getDecorView()));

		Browser.tap(news);
		// Tapping another button deselects the first one and opens its own bubble.
		Browser.tap(weather);
		assertFalse(news.isSelected());
		assertTrue(weather.isSelected());
		assertEquals("file:///android_asset/pages/index.html#Weather",
				shadowOf(bubbleWebView(a.getWindow().getDecorView())).getLastLoadedUrl());
	}

	/** On a large screen in portrait, the bubble's area ends the close button's height below the content's top. */
	@Test
	@Config(qualifiers = "large-port-xhdpi")
	public void largeScreenBubbleLeavesRoomForItsCloseButton() {
		startOpen();
		Browser.tap(button("News"));
		ViewGroup host = (ViewGroup) bubbleWebView(a.getWindow().getDecorView()).getParent().getParent();
		android.graphics.Rect content = new android.graphics.Rect();
		a.findViewById(android.R.id.content).getGlobalVisibleRect(content);
		// Expected height: screen height minus the toolbar's height, minus the content's top edge,
		// minus the close button's height.
		assertEquals(a.getResources().getDisplayMetrics().heightPixels - a.getMenuBar().getHeight() - content.top
				- host.getChildAt(1).getHeight(), host.getLayoutParams().height);
	}

	/** A web button that records the page's events it is told of. */
	public static class Recording extends LocalExtension {
		/**
		 * Static so the test can read what the instance built by the adapter records.
		 */
		static final List<String> events = new ArrayList<String>();

		public Recording(MainActivity main, ExtensionConfig config, Plugin plugin) {
			super(main, config, plugin);
		}

		public void onPageLoadStart(String url) {
			events.add("start " + url);
		}

		public void onPageLoadFinish(String url) {
			events.add("finish " + url);
		}

		public void onTabChanged(String url) {
			events.add("tab " + url);
		}

		public void onConfigurationChanged(boolean landscape) {
			// The parent's handling still runs before the event is recorded.
			super.onConfigurationChanged(landscape);
			events.add("landscape " + landscape);
		}

		public boolean handleBackKeyPress() {
			events.add("back");
			// Records the press, then leaves the result to LocalExtension.
			return super.handleBackKeyPress();
		}
	}

	/** Page start and finish, a new tab, a rotation and BACK reach the open web button. */
	@Test
	public void pageEventsReachTheOpenButton() {
		startOpen();
		ExtensionConfig news = MenuExtensionAdapter.getInstance().getAllExtensionsConfigs().get(0);
		// Changing the first button's class name and recreating it makes the toolbar build
		// Recording for News.
		news.setClassName(Recording.class.getName());
		MenuExtensionAdapter.getInstance().recreateExtension(news, false);
		Browser.tap(button("News"));
		// Events caused by the tap itself are dropped, so only the steps below count.
		Recording.events.clear();

		Browser.pageLoad(a.getWebView(), "http://two.example/");
		// Opening a page in a new tab is reported only as a tab change, as the expected list
		// shows.
		a.loadInNewTab("http://three.example/");
		Browser.settle();
		// Adds the landscape qualifier, and configurationChange then delivers it to the activity
		// and the button.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The order follows the steps: the load's start and finish, the tab, the rotation, then
		// BACK.
		assertEquals("[start http://two.example/, finish http://two.example/, tab http://three.example/, landscape true, back]",
				Recording.events.toString());
	}

	/**
	 * The latest popup the app has shown, taken from the application's shadow.
	 */
	private PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The titles of the shown contextual menu. */
	private List<String> menu() {
		assertTrue(popup().isShowing());
		// Menu rows are children of the tracks view, and each row's title is its tv_title.
		ViewGroup items = (ViewGroup) popup().getContentView().findViewById(R.id.tracks);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getChildCount(); i++) {
			titles.add(((TextView) items.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
		}
		return titles;
	}

	private void choose(String title) {
		Browser.tap(Browser.withText(popup().getContentView(), title));
		// Choosing an item must close the popup.
		assertFalse(popup().isShowing());
	}

	/** A long press on a closed button offers Move (the manage dialog) and, with SHOW_DEBUG on, Info. */
	@Test
	public void longPressOffersManageAndInfo() throws Exception {
		startOpen();
		Browser.longPress(button("Weather"));
		// With SHOW_DEBUG off, only Move and Remove are offered.
		assertEquals("[Move, Remove]", menu().toString());
		choose("Move");
		AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(manage.isShowing());
		ViewGroup list = (ViewGroup) shadowOf(manage).getView();
		// The manage dialog's last child is a list that holds all eleven buttons.
		assertEquals(11, ((ListView) list.getChildAt(list.getChildCount() - 1)).getAdapter().getCount());
		manage.cancel();

		// Append mode keeps the settings already in the file and adds SHOW_DEBUG; the reload below
		// applies it.
		FileWriter w = new FileWriter(new File(a.getFilesDir(), "ralrara.properties"), true);
		w.write("SHOW_DEBUG=true\n");
		w.close();
		Toolbar.loadPropertiesFile();
		Browser.longPress(button("Weather"));
		assertEquals("[Move, Remove, Info]", menu().toString());
		choose("Info");
		View info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Weather, the second button, has id 2.
		assertEquals("2", ((TextView) info.findViewById(R.id.extId)).getText().toString());
		assertEquals("file:///android_asset/pages/index.html#Weather", ((TextView) info.findViewById(R.id.url)).getText().toString());
	}

	/** Remove, once confirmed, takes the button off the toolbar; the server's button is kept, disabled. */
	@Test
	public void longPressRemovesAButton() {
		startOpen();
		Browser.longPress(button("Weather"));
		choose("Remove");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove Weather from the toolbar?", shadowOf(confirm).getMessage().toString());
		Browser.tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
		// Lets the removal finish before the page and the stored counts are read.
		Browser.settle();
		// With Weather gone, Notes moves up from page two to fill the fifth place.
		assertEquals("[News, Sports, Finance, Maps, Notes]", page().toString());
		assertEquals(11, ExtensionConfigManager.getInstance().getTotalExtensionsStored());
		// The stored count stays at 11 while the enabled count drops to 10, so the removed button
		// is disabled rather than deleted.
		assertEquals(10, ExtensionConfigManager.getInstance().getAllEnabledConfigs().size());
	}

	/** A long press on an open button offers its page's navigation, and opening it in a new tab. */
	@Test
	public void longPressOnAnOpenButtonOffersNavigation() {
		startOpen();
		View news = button("News");
		Browser.tap(news);
		WebView bubble = bubbleWebView(a.getWindow().getDecorView());
		bubble.loadUrl("file:///android_asset/pages/index.html#More");
		// Marks the bubble as able to go back, so the back choice can be counted.
		shadowOf(bubble).setCanGoBack(true);
		Browser.longPress(news);
		assertEquals("[back, forward, main, stop, open]", menu().toString());
		choose("back");
		// Choosing back calls goBack on the bubble once.
		assertEquals(1, shadowOf(bubble).getGoBackInvocations());

		Browser.longPress(news);
		// open closes the button and loads the bubble's URL in the main web view.
		choose("open");
		assertFalse(news.isSelected());
		assertNotSame(bubble, a.getWebView());
		assertEquals(bubble.getUrl(), shadowOf(a.getWebView()).getLastLoadedUrl());
	}

	/** The Options dialog (page 2), opened on the stored settings. */
	private View options() {
		// Options is on page two, so one forward swipe comes first.
		Browser.touch(a.findViewById(R.id.menuitem_gallery), 200, -200, 0);
		Browser.tap(button("Options"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	private static String text(View dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Options shows the stored settings, kept by an OK with a cache limit that is no number; OK stores the edited ones and applies them. */
	@Test
	public void optionsSavesTheSettings() throws Exception {
		startOpen();
		View dialog = options();
		((EditText) dialog.findViewById(R.id.webviewcachesize)).setText("seven");
		// After OK with "seven", reopening shows the stored 5 and the other stored values, so the
		// bad input changed nothing.
		Browser.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		Browser.tap(button("Options"));
		dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		assertEquals("https://toolbar.example/index.php", text(dialog, R.id.toolbarURL));
		assertEquals("5", text(dialog, R.id.webviewcachesize));
		assertEquals("1440", text(dialog, R.id.syncinterval));
		assertFalse(((CheckBox) dialog.findViewById(R.id.logging)).isChecked());

		((EditText) dialog.findViewById(R.id.affiliatorName)).setText("Tester");
		((EditText) dialog.findViewById(R.id.webviewcachesize)).setText("3");
		((EditText) dialog.findViewById(R.id.syncinterval)).setText("60");
		// The tap turns logging on, since it was shown unchecked.
		Browser.tap(dialog.findViewById(R.id.logging));
		// Taken before OK: the alarm's trigger time minus the interval must fall between this time
		// and now.
		long saved = SystemClock.elapsedRealtime();
		Browser.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(button("Options").isSelected());

		Properties stored = new Properties();
		FileInputStream in = new FileInputStream(new File(a.getFilesDir(), "ralrara.properties"));
		stored.load(in);
		in.close();
		assertEquals("Tester", stored.getProperty("AFFILIATOR_NAME"));
		assertEquals("true", stored.getProperty("LOGGING_ENABLED"));
		// An interval of 60 minutes is stored as 60 × 60 × 1000 = 3600000 ms.
		assertEquals("3600000", stored.getProperty("AUTO_SYNC_INTERVAL"));
		// Saving also applies the values at once, to ConfigConsts, to logging and to
		// ResourceManager.
		assertEquals("Tester", ConfigConsts.AFFILIATOR_NAME);
		assertEquals(3, ConfigConsts.WEBVIEW_EXT_CACHE_LIMIT);
		assertTrue(MLog.getGlobalEnabled());
		assertEquals(3600000L, ResourceManager.getPropertyAsLong("AUTO_SYNC_INTERVAL", 0));
		AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		// Subtracting one hour from the trigger time gives the moment the alarm was set.
		long at = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() - 3600000L;
		assertTrue(saved <= at && at <= SystemClock.elapsedRealtime());
	}

	/** Options' buttons clear the plug-ins and the stored buttons, and start a sync. */
	@Test
	public void optionsClearsAndSyncs() {
		startOpen();
		View dialog = options();
		File plugins = new File(Preferences.getInstance().getPluginDir());
		// The plug-in file exists before the clear, so its absence afterwards shows the clear
		// worked.
		assertTrue(new File(plugins, "web.apk").exists());
		View scroll = (View) dialog.findViewById(R.id.server).getParent().getParent();
		// Two upward drags scroll the dialog so the lower buttons are in reach of the taps.
		Browser.touch(scroll, 200, 0, -300);
		Browser.touch(scroll, 200, 0, -300);
		Browser.tap(dialog.findViewById(R.id.clearmenuextensionplugins));
		assertFalse(new File(plugins, "web.apk").exists());
		Browser.tap(dialog.findViewById(R.id.clearmenuextensions));
		assertEquals(0, ExtensionConfigManager.getInstance().getTotalExtensionsStored());

		// Earlier starts are cleared, so the next started service is the one that Sync Now starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Browser.tap(dialog.findViewById(R.id.syncNow));
		assertEquals(ExtensionSyncService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// Sync Now also closes the dialog.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** Send Log (page 3) posts the session's log, its own press included, to the logs URL, then closes; the next press posts the presses since. */
	@Test
	public void sendLogPostsTheLog() throws Exception {
		// A copy-on-write list, because the server's handler thread adds to it while the test
		// thread reads it.
		final List<String> posts = new java.util.concurrent.CopyOnWriteArrayList<String>();
		// Port 0 picks a free port, which is read back through getAddress for the logs URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The body is URL-decoded so the assertions can match plain JSON text.
				posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
				// The length 2 matches the "ok" body written next.
				exchange.sendResponseHeaders(200, 2);
				exchange.getResponseBody().write("ok".getBytes());
				exchange.close();
			}
		});
		server.start();
		try {
			startOpen();
			FileWriter w = new FileWriter(new File(a.getFilesDir(), "ralrara.properties"), true);
			w.write("TOOLBAR_LOGS_URL=http://127.0.0.1:" + server.getAddress().getPort() + "/index.php\n");
			w.close();
			Toolbar.loadPropertiesFile();
			View gallery = a.findViewById(R.id.menuitem_gallery);
			Browser.touch(gallery, 200, -200, 0);
			Browser.touch(gallery, 200, -200, 0);
			Browser.tap(button("Send Log"));
			// Settles up to 20 times until the post arrives, instead of waiting a fixed time.
			for (int i = 0; i < 20 && posts.isEmpty(); i++) {
				Browser.settle();
			}
			assertEquals(1, posts.size());
			assertTrue(posts.get(0), posts.get(0).startsWith("c=toolbar_logs&"));
			// The first post holds a BUTTON_PRESSED event with id 11, which is Send Log's own
			// press.
			assertTrue(posts.get(0), posts.get(0).matches(".*\\{\"Event\":\"BUTTON_PRESSED\"[^}]*\"id\":\"11\".*"));
			assertFalse(button("Send Log").isSelected());

			// Goes back one page to press Notes, id 6, then returns and presses Send Log again.
			Browser.touch(gallery, 200, 200, 0);
			Browser.tap(button("Notes"));
			Browser.touch(gallery, 200, -200, 0);
			Browser.tap(button("Send Log"));
			for (int i = 0; i < 20 && posts.size() < 2; i++) {
				Browser.settle();
			}
			assertEquals(2, posts.size());
			// The second post holds the Notes press made since the first post.
			assertTrue(posts.get(1), posts.get(1).matches(".*\\{\"Event\":\"BUTTON_PRESSED\"[^}]*\"id\":\"6\".*"));
		} finally {
			// Stopped in finally so that a failed assertion still frees the port.
			server.stop(0);
		}
	}
}
