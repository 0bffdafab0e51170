/*
 * Uses the local toolbar server that ToolbarServerRule starts, loads its news page and adds that
 * page to the toolbar. It counts favicon GET lines in the server's output. The add dialog must
 * cause exactly one fetch, and confirming the dialog must cause exactly one more for the new
 * button.
 */
package com.ralrara.browser.toolbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.ralrara.browser.Browser;
import com.ralrara.browser.ToolbarServerRule;
import com.ralrara.browser.core.BrowserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavIconTest {
	/**
	 * A new server and a copied folder are set up for each test, and the activity and the
	 * toolbar's singletons are torn down after it.
	 */
	@Rule public ToolbarServerRule server = new ToolbarServerRule();

	/**
	 * Counts server output lines that begin with a favicon GET.
	 */
	private long favIconGets() {
		// The list is synchronized, but streaming over it is not, so the lock is held by hand
		// while the reader thread may still be adding lines.
		synchronized (server.out) {
			return server.out.stream().filter(l -> l.startsWith("GET /favicon.ico")).count();
		}
	}

	/** Adding a page of the stand-in to the toolbar: the dialog and then the new button fetch the site's favicon. */
	@Test
	public void addingAPageFetchesItsFavIconFromTheSite() throws Exception {
		ActivityController<BrowserActivity> c = server.start(server.url + "news.html");
		Browser.pageLoad(c.get().getWebView(), server.url + "news.html");
		// Menu item 2 is expected to open the add dialog, whose fetch is the first one counted.
		shadowOf(c.get()).clickMenuItem(2);
		// until keeps the main looper running while the app fetches, and fails after 30 seconds.
		ToolbarServerRule.until("the dialog's favicon", () -> favIconGets() == 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ToolbarServerRule.until("the button's favicon", () -> favIconGets() == 2);
		// Checking again after the wait shows that no third fetch came.
		assertEquals(2, favIconGets());
	}
}
