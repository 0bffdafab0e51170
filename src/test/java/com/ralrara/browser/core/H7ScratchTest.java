package com.ralrara.browser.core;

import android.view.KeyEvent;
import com.ralrara.browser.Browser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7 helper's temporary scratch test; removed when done. */
@RunWith(RobolectricTestRunner.class)
public class H7ScratchTest {
	@Test public void a() {
		String url = "http://page.example/";
		org.robolectric.android.controller.ActivityController<BrowserActivity> c = Browser.start(url);
		BrowserActivity a = c.get();
		Browser.pageLoad(a.getWebView(), url);
		Browser.idle(1000);
		System.out.println("showing=" + a.getMenuBar().isMenuShowing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		for (int i = 0; i < 6; i++) { Browser.idle(250); System.out.println("after back " + (i * 250 + 250) + " showing=" + a.getMenuBar().isMenuShowing()); }
		c.pause().stop().destroy();
	}
}
