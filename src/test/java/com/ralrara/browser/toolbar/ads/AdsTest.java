/*
 * Checks the ad path end to end under Robolectric. A first activity loads a page and runs the sync
 * services, and the test waits until plug-in config type 4 and extension config 101 are both
 * stored before destroying that activity. A second activity then makes the extension for config
 * 101 visible in the toolbar, taps its button, checks the ad view's text and visibility, and
 * clicks the ad's close button.
 */
package com.ralrara.browser.toolbar.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrara.browser.Browser;
import com.ralrara.browser.ToolbarServerRule;
import com.ralrara.browser.core.BrowserActivity;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.MenuExtension;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.plugin.PluginConfigManager;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Rule public ToolbarServerRule server = new ToolbarServerRule();

	/** After a sync offering the ads plug-in, opening the candisplayad button shows its ad; the close button hides it. */
	@Test
	public void adButtonShowsTheAdStripAndItsCloseButtonHidesIt() throws Exception {
		ActivityController<BrowserActivity> c = server.start("about:blank");
		Browser.pageLoad(c.get().getWebView(), "about:blank");
		ToolbarServerRule.runSyncServices();
		ToolbarServerRule.until("the ads plug-in", () -> PluginConfigManager.getInstance().getPluginConfigByType(4) != null
				&& ExtensionConfigManager.getInstance().getExtensionConfig(101) != null);
		// The activity is destroyed and started again so the second start builds its toolbar from
		// the rows the sync stored; RemoteSyncTest shows a synced label reaching the toolbar only
		// after a stop and start.
		c.pause().stop().destroy();

		c = server.start("about:blank");
		MenuExtensionAdapter adapter = MenuExtensionAdapter.getInstance();
		MenuExtension news = adapter.getExtensionByConfig(ExtensionConfigManager.getInstance().getExtensionConfig(101));
		adapter.makeVisibleInToolbar(news);
		Browser.settle();
		Browser.tap(news.button);
		TextView ad = (TextView) news.adUiHandler.ad;
		assertEquals("Ad: standin_news zone=news", ad.getText().toString());
		assertTrue(ad.isShown());
		news.adUiHandler.closeButton.performClick();
		assertFalse(ad.isShown());
	}
}
