/*
 * Checks where session analytics end up. The first test loads a page, lets a worker thread die
 * with an uncaught exception, stops the activity, then waits for toolbar_logs.jsonl in the server
 * directory and expects the session's events and the exception in it. The second test rewrites
 * toolbar.xml so the analytics plug-in entry names FlurryAnalytics, syncs, restarts the activity
 * and checks the calls recorded in FlurryAgent.calls.
 */
package com.ralrara.browser.toolbar.analytics;

import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.ralrara.browser.Browser;
import com.ralrara.browser.ToolbarServerRule;
import com.ralrara.browser.core.BrowserActivity;
import com.ralrara.browser.toolbar.plugin.PluginConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Rule public ToolbarServerRule server = new ToolbarServerRule();

	/** At session end the session's events, with the report of an uncaught exception, go to the logs URL. */
	@Test
	public void sessionEndPostsTheSessionsEventsAndErrorsToTheStandIn() throws Exception {
		ActivityController<BrowserActivity> c = server.start("about:blank");
		Browser.pageLoad(c.get().getWebView(), server.url + "news.html");
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crash in a worker");
		});
		crash.start();
		// join makes the crash happen before pause and stop end the session, so its report falls
		// inside this session.
		crash.join();
		c.pause().stop();
		File logs = new File(server.dir, "toolbar_logs.jsonl");
		// The file is not read at once; the test waits for it to exist, since it appears only some
		// time after stop.
		ToolbarServerRule.until("the posted logs", logs::exists);
		String posted = Files.readString(logs.toPath());
		for (String part : new String[] {"\"c\":\"toolbar_logs\"", "\"start_time\":", "SESSION_START", "SHOW_AUTOSHOW",
				"SESSION_END_SETTINGS", "java.lang.IllegalStateException", "crash in a worker"}) {
			assertTrue(part + " in " + posted, posted.contains(part));
		}
	}

	/** A config whose analytics plug-in names FlurryAnalytics: from the next start on, sessions and events go to Flurry. */
	@Test
	public void configNamingFlurryAnalyticsGoesThroughFlurry() throws Exception {
		Files.copy(new File(server.build, "assets/plugins/analytics.apk").toPath(), new File(server.dir, "analytics.apk").toPath());
		File xml = new File(server.dir, "toolbar.xml");
		// The new entry goes just before </settings>; its targetsdkversion 5.11 has the major that
		// ExtensionsConfigLoaderTest shows being accepted, and its location and checksum both name
		// the analytics.apk copied in above.
		Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replace("</settings>", "<globalanalyticplugin"
				+ " pluginname=\"analytics.apk\" classname=\"" + FlurryAnalytics.class.getName() + "\" pluginversion=\"1.0\""
				+ " pluginlocation=\"{{BASE}}analytics.apk\" pluginchecksum=\"{{SHA512:analytics.apk}}\" targetsdkversion=\"5.11\" /></settings>"));
		ActivityController<BrowserActivity> c = server.start("about:blank");
		Browser.pageLoad(c.get().getWebView(), "about:blank");
		ToolbarServerRule.runSyncServices();
		ToolbarServerRule.until("the Flurry config", () -> FlurryAnalytics.class.getName()
				.equals(PluginConfigManager.getInstance().getPluginConfigByType(2).className));
		c.pause().stop().destroy();

		// Cleared only now, so the recorded calls come from the second session alone.
		FlurryAgent.calls.clear();
		c = server.start("about:blank");
		Browser.pageLoad(c.get().getWebView(), server.url + "news.html");
		c.pause().stop();
		List<Object> calls = new ArrayList<>();
		for (List<Object> call : FlurryAgent.calls) {
			// onEvent calls are listed by their event name and all others by their method name: a
			// call [onEvent, SESSION_START] adds SESSION_START, a call starting with
			// onStartSession adds onStartSession.
			calls.add(call.get(0).equals("onEvent") ? call.get(1) : call.get(0));
		}
		for (String call : new String[] {"onStartSession", "SESSION_START", "SHOW_AUTOSHOW", "SESSION_END_SETTINGS", "onEndSession"}) {
			assertTrue(call + " in " + calls, calls.contains(call));
		}
	}
}
