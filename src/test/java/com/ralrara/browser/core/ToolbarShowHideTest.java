package com.ralrara.browser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralrara.browser.Browser;
import com.ralrara.browser.toolbar.R;
import com.ralrara.browser.widget.SlidingDrawer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolbarShowHideTest {

	private static final String PAGE = "http://page.example/";

	/** The corner handle's windows (two handles, circle, drag layer), when attached. */
	private static List<View> handleWindows(BrowserActivity a) {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		return views.subList(1, views.size());
	}

	private ActivityController<BrowserActivity> c;

	@After
	public void destroy() {
		c.pause().stop().destroy();
	}

	/** Started on a page that has loaded and whose auto-show has timed out. */
	private BrowserActivity startClosed() {
		c = Browser.start(PAGE);
		BrowserActivity a = c.get();
		Browser.pageLoad(a.getWebView(), PAGE);
		Browser.idle(4000);
		return a;
	}

	/** Dragging the corner handle out of its circle opens the drawer; a tap or drag on the drawer's handle moves it; a long press turns the corner handle invisible. */
	@Test
	public void handleOpensAndClosesTheDrawer() {
		BrowserActivity a = startClosed();
		SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.menubar);
		assertFalse(drawer.isOpened());
		assertEquals(4, handleWindows(a).size());

		Browser.touch(handleWindows(a).get(0), 0, -150, -150);
		assertTrue(drawer.isOpened());
		assertEquals(0, handleWindows(a).size());

		Browser.tap(drawer.getHandle());
		assertFalse(drawer.isOpened());
		assertEquals(4, handleWindows(a).size());

		Browser.tap(drawer.getHandle());
		assertTrue(drawer.isOpened());
		Browser.touch(drawer.getHandle(), 0, 0, 80);
		assertFalse(drawer.isOpened());

		Browser.longPress(handleWindows(a).get(0));
		assertFalse(drawer.isOpened());
		assertEquals(R.drawable.bottom_invisible_handle,
				shadowOf(((ImageView) handleWindows(a).get(0)).getDrawable()).getCreatedFromResId());
	}

	/** A page load shows the toolbar, which hides 3 s after the page finished; blacklisted hosts and auto-show OFF keep it closed. */
	@Test
	public void pageLoadShowsTheToolbarUntilTheTimeout() {
		BrowserActivity a = startClosed();
		MenuBar menuBar = a.getMenuBar();

		Browser.pageLoad(a.getWebView(), "http://other.example/a");
		Browser.idle(1000);
		assertTrue(menuBar.isMenuShowing());
		Browser.idle(1500);
		assertTrue(menuBar.isMenuShowing());
		Browser.idle(1500);
		assertFalse(menuBar.isMenuShowing());

		Browser.pageLoad(a.getWebView(), "file:///tmp/page.html");
		Browser.idle(1000);
		assertTrue(menuBar.isMenuShowing());
		Browser.idle(3000);

		for (String url : new String[] { "http://noshow.example/", "https://www.quiet.example/x" }) {
			Browser.pageLoad(a.getWebView(), url);
			Browser.idle(1000);
			assertFalse(url, menuBar.isMenuShowing());
		}

		Preferences.getInstance().setAutoShowToolbar("OFF");
		Browser.pageLoad(a.getWebView(), PAGE);
		Browser.idle(1000);
		assertFalse(menuBar.isMenuShowing());
	}

	/** BACK closes the open button first, then the toolbar, which stays closed though a page started while it opened, then leaves. */
	@Test
	public void backClosesTheOpenButtonThenTheToolbar() {
		BrowserActivity a = startClosed();
		Browser.pageLoad(a.getWebView(), "http://other.example/");
		Browser.pageLoad(a.getWebView(), "http://other.example/b");
		Browser.idle(100);
		View news = (View) Browser.withText(a.getWindow().getDecorView(), "News").getParent();
		Browser.tap(news);
		assertTrue(news.isSelected());

		back(a);
		assertFalse(news.isSelected());
		assertTrue(a.getMenuBar().isMenuShowing());
		back(a);
		assertFalse(a.getMenuBar().isMenuShowing());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	private static void back(BrowserActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Browser.idle(300);
	}
}
