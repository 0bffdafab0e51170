package com.ralrara.browser;

import android.content.Intent;
import android.net.Uri;

import com.ralrara.browser.core.BrowserActivity;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class ScratchH5Test {
	@Test
	public void slowWorker() throws Exception {
		final String mode = System.getProperty("mode", "a");
		ShadowLog.stream = new PrintStream(System.out) {
			public void println(String s) {
				if (s.contains("Web plugin is null") || s.contains("attaching toolbar") || s.contains("Error in creating")) super.println(s);
				if (s.contains("Parsing buttons") && mode.equals("a")) {
					ThreadWrapper.executeInWorkerThread(new Task() { public void execute() { try { Thread.sleep(1500); } catch (Exception e) {} } });
				}
				if (s.contains("Adding new extension weather") && mode.equals("c")) {
					try { Thread.sleep(1500); } catch (Exception e) {}
				}
			}
		};
		com.ralrara.browser.utils.ResourceManager.loadTextFile(new java.io.ByteArrayInputStream("LOGGING_ENABLED=true".getBytes()));
		org.robolectric.android.controller.ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank"))).setup();
		for (int i = 0; i < 4; i++) Browser.settle();
		System.out.println("ATTACHED=" + c.get().isToolbarEnabledAndAttached() + " buttons=" + MenuExtensionAdapter.getInstance().getTotalExtensions());
		for (ExtensionConfig e : ExtensionConfigManager.getInstance().getAllEnabledConfigs()) System.out.print(e.getName() + ":" + e.getPluginName() + " ");
		System.out.println();
	}
}
