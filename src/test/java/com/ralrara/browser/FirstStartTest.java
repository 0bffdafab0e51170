/*
 * Starts BrowserActivity under Robolectric more than once, and files written to the plugin and
 * icon directories are still there at the next start. After each start, assertToolbarUp checks the
 * analytics and settings providers, the three gallery pages and their button texts, and that each
 * button's icon was decoded from a file. settleTasks also waits for the AsyncTask pool, and
 * tearDown destroys whichever activity the test started last.
 */
package com.ralrara.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.ralrara.browser.core.BrowserActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionProxy;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.toolbar.analytics.RalraraAnalytics;
import com.ralrara.browser.toolbar.settings.ToolbarSettings;
import com.ralrara.browser.utils.AnalyticsProvider;
import com.ralrara.browser.utils.SettingsProvider;
import com.ralrara.browser.widget.HLTouchText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A first start takes the bundled toolbar, later starts the stored one. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	/**
	 * Expected button texts per gallery page in order: three pages, eleven buttons in all.
	 */
	private static final String[][] PAGES = {{"News", "Weather", "Sports", "Finance", "Maps"},
			{"Notes", "Music", "Highlight", "Home", "Options"}, {"Send Log"}};
	private ActivityController<BrowserActivity> c;

	/** The app's singletons outlive a test: the last activity's teardown resets them. */
	@After
	public void tearDown() {
		c.pause().stop().destroy();
		Browser.settle();
	}

	@Test
	public void firstStartLoadsTheBundledToolbarAndTheSecondStartTheStoredOne() throws Exception {
		c = start();
		assertToolbarUp(c.get());
		File plugin = new File(Preferences.getInstance().getPluginDir(), "web.apk");
		// A known timestamp; if the second start copied or wiped the plugin file, the timestamp
		// would change.
		plugin.setLastModified(1000000000000L);

		c.pause().stop().destroy();
		c = start();
		assertToolbarUp(c.get());
		assertEquals("neither copied again nor wiped", 1000000000000L, plugin.lastModified());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aPluginWhoseChecksumDiffersIsRefusedAndItsButtonsStayProxies() throws Exception {
		c = start();
		c.pause().stop().destroy();
		// Appending one zero byte makes the file's checksum differ from the expected one.
		try (FileOutputStream out = new FileOutputStream(new File(Preferences.getInstance().getPluginDir(), "web.apk"), true)) {
			out.write(0);
		}

		c = start();
		assertTrue(c.get().isToolbarEnabledAndAttached());
		// the nine buttons of web.apk; Options and Send Log are built in
		assertEquals(9, ExtensionProxy.getTotal());
		// The first config is News, whose extension is still a proxy because the altered plugin
		// was refused.
		ExtensionConfig news = MenuExtensionAdapter.getInstance().getAllExtensionsConfigs().get(0);
		assertTrue(MenuExtensionAdapter.getInstance().getExtensionByConfig(news) instanceof ExtensionProxy);
	}

	@Test
	public void anEmptyIconOrPluginFileResetsTheDataAndRestarts() throws Exception {
		c = start();
		for (File empty : new File[] {new File(Preferences.getInstance().getIconDir(), "news.png"),
				new File(Preferences.getInstance().getPluginDir(), "settings.apk")}) {
			c.pause().stop().destroy();
			// Cuts the file to zero bytes; the next start must notice and reset.
			new FileOutputStream(empty).close();
			// Clears earlier dialogs so the title checked below comes from the restart.
			ShadowAlertDialog.reset();

			c = start();
			assertTrue(c.get().isFinishing());
			c.pause().stop().destroy();
			// The finishing activity started another one; that intent is built and set up as the
			// restart.
			Intent restart = shadowOf(c.get()).getNextStartedActivity();
			c = Robolectric.buildActivity(BrowserActivity.class, restart).setup();
			settleTasks();

			assertEquals("Restarted Browser", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			// After the reset the file has content again.
			assertTrue(empty.length() > 0);
			assertToolbarUp(c.get());
		}
	}

	private static void assertToolbarUp(BrowserActivity activity) throws Exception {
		assertTrue(AnalyticsProvider.getProvider() instanceof RalraraAnalytics);
		assertTrue(SettingsProvider.getProvider() instanceof ToolbarSettings);
		assertTrue(activity.isToolbarEnabledAndAttached());
		// No proxies remain, so every plugin loaded.
		assertEquals(0, ExtensionProxy.getTotal());
		Gallery gallery = (Gallery) activity.findViewById(ResourceMappings.id.menuitem_gallery);
		for (int p = 0; p < PAGES.length; p++) {
			LinearLayout page = (LinearLayout) gallery.getAdapter().getItem(p);
			assertEquals(PAGES[p].length, page.getChildCount());
			for (int i = 0; i < PAGES[p].length; i++) {
				assertEquals(PAGES[p][i], ((HLTouchText) page.getChildAt(i)).getTextView().getText().toString());
			}
		}
		// The adapter returns the first page again at index 3, one past the last page.
		assertEquals(gallery.getAdapter().getItem(0), gallery.getAdapter().getItem(PAGES.length));
		for (ExtensionConfig config : MenuExtensionAdapter.getInstance().getAllExtensionsConfigs()) {
			HLTouchText button = MenuExtensionAdapter.getInstance().getExtensionByConfig(config).getButton();
			// The button's bitmap was made from another bitmap, which in turn must have been
			// decoded.
			Bitmap decoded = shadowOf(((BitmapDrawable) button.getImage().getDrawable()).getBitmap()).getCreatedFromBitmap();
			// decoded from the icon file: the fallback icons are resources
			assertTrue(config.getName(), decoded != null && shadowOf(decoded).getCreatedFromStream() instanceof FileInputStream);
		}
	}

	private static ActivityController<BrowserActivity> start() {
		ActivityController<BrowserActivity> started = Browser.start("about:blank");
		settleTasks();
		return started;
	}

	/** Plug-ins load in AsyncTasks, which Browser.settle does not wait for. */
	private static void settleTasks() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Settles up to 30 rounds while the pool has running or queued tasks, then once more for
		// the work they posted.
		for (int i = 0; i < 30 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
			Browser.settle();
		}
		Browser.settle();
	}
}
