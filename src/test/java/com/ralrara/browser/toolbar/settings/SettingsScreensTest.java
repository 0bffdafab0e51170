/*
 * Exercises the settings plug-in's dialogs through the activity's options menu. Each test starts
 * BrowserActivity on PAGE with the toolbar enabled and attached, and the activity is destroyed and
 * settled afterwards. The helpers chain: menu clicks an options item, settles and returns the
 * latest AlertDialog; click performs a click and settles; manage reaches the Manage Buttons dialog
 * through the settings dialog; row and drag work on the visible rows of its TouchListView. Results
 * are checked in default shared preferences, in MenuExtensionAdapter's list of shown buttons and
 * in ExtensionConfigManager's stored rows.
 */
package com.ralrara.browser.toolbar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrara.browser.Browser;
import com.ralrara.browser.core.BrowserActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.plugin.PluginHandle;
import com.ralrara.browser.utils.SettingsProvider;
import com.ralrara.browser.widget.TouchListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings plug-in's screens, from the launcher's options menu (1: settings, 2: add the page). */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private static final String PAGE = "http://page.example/";
	private ActivityController<BrowserActivity> c;
	private BrowserActivity a;

	@Before
	public void start() {
		c = Browser.start(PAGE);
		a = c.get();
		assertTrue(a.isToolbarEnabledAndAttached());
	}

	@After
	public void stop() {
		c.pause().stop().destroy();
		Browser.settle();
	}

	/** The settings plug-in stays PluginHandle.instance though other plug-ins load after it. */
	@Test
	public void settingsDialogStoresAutoShowAndOpensManageAndPages() {
		assertTrue(PluginHandle.instance.path.endsWith("settings.apk"));
		AlertDialog d = menu(1);
		View autoShow = d.findViewById(R.id.autoShowToggle);
		// Each click of the toggle flips the stored AUTOSHOW_TOOLBAR string: this first one stores
		// OFF, the one below ON.
		click(autoShow);
		assertEquals("OFF", prefs().getString(Preferences.AUTOSHOW_TOOLBAR, null));
		a.onBackPressed();
		// With OFF stored, the reload leaves the toolbar's menu closed; after ON, the next reload
		// opens it.
		reload();
		assertFalse(a.getMenuBar().isMenuShowing());
		click(autoShow);
		assertEquals("ON", prefs().getString(Preferences.AUTOSHOW_TOOLBAR, null));
		reload();
		assertTrue(a.getMenuBar().isMenuShowing());

		click(d.findViewById(R.id.reorgButtonTitle));
		assertEquals("Manage Buttons", shadowOf(latest()).getTitle());
		latest().cancel();

		for (int row : new int[] {R.id.privacyTitle, R.id.aboutTitle}) {
			click(d.findViewById(row));
			String url = shadowOf((WebView) latest().findViewById(R.id.webview)).getLastLoadedUrl();
			assertTrue(url, url.contains("settings.apk_assets/html/"));
			assertTrue(url, new File(url.substring("file://".length())).isFile());
			if (row == R.id.aboutTitle) {
				// a link away from the bundled About page leaves its JavaScript object behind
				WebView about = (WebView) latest().findViewById(R.id.webview);
				assertTrue(shadowOf(about).getJavascriptInterface("aboutversion") != null);
				shadowOf(about).getWebViewClient().shouldOverrideUrlLoading(about, "http://remote.example/");
				assertNull(shadowOf(about).getJavascriptInterface("aboutversion"));
			}
			click(latest().getButton(AlertDialog.BUTTON_POSITIVE));
		}
	}

	/** Drags down and up; Cancel restores the label from before the first of two renames. */
	@Test
	public void manageDialogMovesRenamesDeletesOnSaveAndCancelRestoresLabels() {
		addBookmark("Mine");
		AlertDialog m = manage();
		// drag takes indices of the visible child rows, not adapter positions: the first call
		// moves row 0 to the place of row 2, the second row 4 to the place of row 1.
		drag(list(m), 0, 2);
		drag(list(m), 4, 1);
		edit(row(list(m), "Mine"), "Ours");
		// Weather's edit dialog is left by its negative button; the test expects Weather gone from
		// both lists once Save is clicked.
		click(row(list(m), "Weather").findViewById(R.id.editicon));
		click(latest().getButton(AlertDialog.BUTTON_NEGATIVE));
		click(m.getButton(AlertDialog.BUTTON_POSITIVE));
		List<String> shown = labels(MenuExtensionAdapter.getInstance().getAllExtensionsConfigs());
		assertEquals("[Maps, Sports, News, Finance]", shown.subList(0, 4).toString());
		assertEquals("Ours", shown.get(shown.size() - 1));
		assertFalse(shown.contains("Weather"));
		// The toolbar's list and the stored enabled rows must agree, in the same order, after
		// Save.
		assertEquals(shown, labels(ExtensionConfigManager.getInstance().getAllEnabledConfigs()));

		m = manage();
		edit(row(list(m), "Ours"), "Temp");
		edit(row(list(m), "Temp"), "Temp2");
		// Cancel discards both renames, so the label goes back to Ours, not Temp.
		click(m.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(shown, labels(MenuExtensionAdapter.getInstance().getAllExtensionsConfigs()));
	}

	@Test
	public void editDialogRenamesWithin13CharactersNotServerButtonsAndDeletesAfterConfirming() {
		ExtensionConfig mine = addBookmark("Mine");
		SettingsProvider.getProvider().showEditDialog(mine);
		AlertDialog e = latest();
		EditText label = (EditText) e.findViewById(R.id.label);
		label.setText("   ");
		// A label of only spaces is refused: the dialog stays open.
		click(e.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(e.isShowing());
		Browser.idle(3000);
		label.setText("A much longer name");
		// The field keeps 13 characters: A much longer name has 18 and is cut to A much longer.
		assertEquals("A much longer", label.getText().toString());
		click(e.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("A much longer", stored(mine).getLabel());

		// For News, a button the user did not create, both the label field and the positive button
		// are disabled.
		SettingsProvider.getProvider().showEditDialog(config("News"));
		e = latest();
		assertFalse(e.findViewById(R.id.label).isEnabled());
		assertFalse(e.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		e.cancel();

		SettingsProvider.getProvider().showEditDialog(mine);
		// On a user button's dialog the negative button opens a confirmation and deletes nothing
		// yet; that confirmation's positive button removes the button from the toolbar and its
		// stored row.
		click(latest().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(labels(MenuExtensionAdapter.getInstance().getAllExtensionsConfigs()).contains("A much longer"));
		click(latest().getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(labels(MenuExtensionAdapter.getInstance().getAllExtensionsConfigs()).contains("A much longer"));
		assertNull(stored(mine));
	}

	@Test
	public void bookmarkOfTheCurrentPageJoinsTheToolbarAndIsStored() {
		ExtensionConfig mine = stored(addBookmark("My page"));
		assertEquals(PAGE, mine.getUrl());
		assertTrue(mine.isUserCreated());
		assertTrue(Browser.withText(a.getWindow().getDecorView(), "My page") != null);
		// two made within the same second are two rows
		ExtensionConfigManager m = ExtensionConfigManager.getInstance();
		assertFalse(m.createLocalWebExtension("bookmark", "A", PAGE, "", null, 0).getId()
				== m.createLocalWebExtension("bookmark", "B", PAGE, "", null, 0).getId());
	}

	@Test
	public void firstTimeAnalyticsDialogComesBeforeAButtonOpensAndStoresTheChoice() {
		Preferences.getInstance().setFirstTimeAnalyticsSelected(false);
		View news = (View) Browser.withText(a.getWindow().getDecorView(), "News").getParent();
		// The tap is held back while the first-time dialog shows: the button is selected only
		// after the dialog's positive button is clicked.
		Browser.tap(news);
		assertFalse(news.isSelected());
		AlertDialog d = latest();
		assertEquals("Help Improve the Toolbar", shadowOf(d).getTitle());
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(news.isSelected());
		assertTrue(prefs().getBoolean(Preferences.FIRSTTIME_ANALYTICS, false));
		// The default passed is true, so a missing value fails; the positive answer stores
		// ANALYTICS_OPTIN as false.
		assertFalse(prefs().getBoolean(Preferences.ANALYTICS_OPTIN, true));
	}

	private AlertDialog menu(int item) {
		shadowOf(a).clickMenuItem(item);
		Browser.settle();
		return latest();
	}

	private AlertDialog manage() {
		click(menu(1).findViewById(R.id.reorgButtonTitle));
		return latest();
	}

	/** A page loads, and the toolbar's drawer has the time to slide. */
	private void reload() {
		Browser.idle(500);
		Browser.pageLoad(a.getWebView(), PAGE);
		Browser.idle(500);
	}

	/**
	 * config(label) throws if no toolbar button has the label, so this fails when the bookmark
	 * does not join the toolbar.
	 */
	private ExtensionConfig addBookmark(String label) {
		AlertDialog d = menu(2);
		((EditText) d.findViewById(R.id.label)).setText(label);
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		return config(label);
	}

	private static void edit(View row, String label) {
		click(row.findViewById(R.id.editicon));
		AlertDialog e = latest();
		((EditText) e.findViewById(R.id.label)).setText(label);
		click(e.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/**
	 * Only the most recent dialog is returned, so callers read it right after the click that opens
	 * it; an earlier dialog must be kept in a variable, as d and m are.
	 */
	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(View v) {
		v.performClick();
		Browser.settle();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static ExtensionConfig config(String label) {
		for (ExtensionConfig e : MenuExtensionAdapter.getInstance().getAllExtensionsConfigs()) {
			if (e.getLabel().equals(label)) return e;
		}
		throw new AssertionError("no button " + label);
	}

	/**
	 * Looks the row up by id, so it returns null once the row is deleted.
	 */
	private static ExtensionConfig stored(ExtensionConfig e) {
		return ExtensionConfigManager.getInstance().getExtensionConfig(e.getId());
	}

	private static List<String> labels(List<ExtensionConfig> configs) {
		List<String> l = new ArrayList<String>();
		for (ExtensionConfig e : configs) l.add(e.getLabel());
		return l;
	}

	private static TouchListView list(AlertDialog m) {
		ViewGroup host = (ViewGroup) m.findViewById(R.id.menu_ext_main);
		return (TouchListView) host.getChildAt(host.getChildCount() - 1);
	}

	/** The row showing this label, the list scrolled to its start or its end. */
	private static View row(TouchListView list, String label) {
		for (int end = 0; end < 2; end++) {
			list.setSelection(end * (list.getCount() - 1));
			Browser.idle(100);
			TextView t = Browser.withText(list, label);
			if (t != null) return (View) t.getParent();
		}
		throw new AssertionError("no row " + label);
	}

	/** The grabber of shown row from moved to the place of shown row to. */
	private static void drag(TouchListView list, int from, int to) {
		View row = list.getChildAt(from);
		// The grabber is touched at its origin and moved by the difference of the two rows' tops:
		// tops 0 and 120 give a move of 120, and a target above gives a negative move.
		Browser.touch(row.findViewById(R.id.grabbericon), 0, 0, list.getChildAt(to).getTop() - row.getTop());
	}
}
