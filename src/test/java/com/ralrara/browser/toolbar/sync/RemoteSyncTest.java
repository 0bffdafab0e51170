/*
 * Runs the sync against ToolbarServerRule, which serves toolbar.xml and its files from server.dir
 * and records each request line in server.out. Most tests start the activity, load a page so the
 * sync service is started, run the sync services and then wait for stored rows. Several tests
 * rewrite toolbar.xml before starting to change what the server answers. Toolbar state is read
 * both from ExtensionConfigManager's stored rows and, through label, from the button text the
 * toolbar shows; in the first test a synced label shows there only after a stop and start.
 */
package com.ralrara.browser.toolbar.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralrara.browser.Browser;
import com.ralrara.browser.ToolbarServerRule;
import com.ralrara.browser.core.BrowserActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.LocalExtension;
import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.plugin.PluginConfigManager;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.comms.AndroidDeviceInfoProvider;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteSyncTest {
	@Rule public ToolbarServerRule server = new ToolbarServerRule();

	/**
	 * Goes from the stored row to the extension the adapter built for it, so the text is what the
	 * toolbar button shows, which can lag behind the row.
	 */
	private static String label(int id) {
		ExtensionConfig config = ExtensionConfigManager.getInstance().getExtensionConfig(id);
		return MenuExtensionAdapter.getInstance().getExtensionByConfig(config).button.getTextView().getText().toString();
	}

	/** A page load starts the sync service; its changes reach the toolbar when the activity stops and starts. */
	@Test
	public void syncStoresTheServersToolbarAndTheToolbarShowsIt() throws Exception {
		ActivityController<BrowserActivity> c = server.start("about:blank");
		Browser.pageLoad(c.get().getWebView(), "about:blank");
		// runSyncServices returns 1 here and 0 once the kill switch is on; the test still waits
		// afterwards for the rows to be stored.
		assertEquals(1, ToolbarServerRule.runSyncServices());
		ExtensionConfigManager extensions = ExtensionConfigManager.getInstance();
		ToolbarServerRule.until("the synced rows", () -> extensions.getExtensionConfig(101) != null
				&& extensions.getExtensionConfig(1).getLabel().equals("Changed")
				&& PluginConfigManager.getInstance().getPluginConfigByType(4) != null);

		// The first recorded line naming get_toolbars_xml is the toolbar request; each field must
		// appear in its text.
		String post = server.out.stream().filter(l -> l.contains("get_toolbars_xml")).findFirst().get();
		for (String field : new String[] {"\"affiliatorName\":\"Affiliator\"", "\"client_info\":\"", "\"platform\":\"android\"", "\"lang\":\"", "\"deviceId\":\""}) {
			assertTrue(post, post.contains(field));
		}
		// The icon stored for button 101 must be byte for byte the server's news.png.
		assertArrayEquals(Files.readAllBytes(new File(server.dir, "news.png").toPath()),
				Files.readAllBytes(new File(extensions.getExtensionConfig(101).getButtonImageFilePath()).toPath()));
		assertTrue(new File(Preferences.getInstance().getPluginDir(), "ads.apk").exists());
		AlarmManager alarms = (AlarmManager) c.get().getSystemService(Context.ALARM_SERVICE);
		// The next alarm's PendingIntent starts ExtensionSyncService, so the sync has scheduled
		// its next run.
		assertEquals(ExtensionSyncService.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		// The stored label is already Changed but the button still shows News until the activity
		// stops and starts.
		assertEquals("News", label(1));
		c.pause().stop();
		c.start().resume();
		Browser.settle();
		assertEquals("Changed", label(1));
		assertEquals("News", label(101));
	}

	/** An icon URL that answers with a page, not an image: its download fails, and the button is not stored. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void iconThatIsNoImageFailsItsButton() throws Exception {
		File xml = new File(server.dir, "toolbar.xml");
		// The icon URL now points at news.html, so the icon download gets a page; the test's
		// native graphics mode makes image decoding real in Robolectric.
		Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replace("url=\"{{BASE}}news.png\"", "url=\"{{BASE}}news.html\""));
		ActivityController<BrowserActivity> c = server.start("about:blank");
		Browser.pageLoad(c.get().getWebView(), "about:blank");
		ToolbarServerRule.runSyncServices();
		ToolbarServerRule.until("the icon's fetch", () -> {
			// server.out is read under its own lock, as this class reads it elsewhere.
			synchronized (server.out) {
				return server.out.stream().anyMatch(l -> l.startsWith("GET /news.html"));
			}
		});
		Browser.settle();
		Browser.settle();
		assertNull(ExtensionConfigManager.getInstance().getExtensionConfig(101));
	}

	/** A button with its own plug-in: the plug-in is downloaded and checked; on the toolbar its proxy gives way to it. */
	@Test
	public void pluginButtonsPluginIsDownloadedCheckedAndReplacesItsProxy() throws Exception {
		Files.copy(new File(server.build, "assets/plugins/web.apk").toPath(), new File(server.dir, "tool.apk").toPath());
		File xml = new File(server.dir, "toolbar.xml");
		// The plain %d and %s fill id, name, label, plug-in name, query and checksum in turn; %1$d
		// reuses the id as position and %2$s the name for the local icon. For 102 this gives
		// tool.apk from {{BASE}}tool.apk? with the file's real digest; for 103 it gives bad.apk
		// from {{BASE}}tool.apk?bad with checksum 0123, which no SHA-512 digest can equal.
		String button = "<button id=\"%d\" name=\"%s\" label=\"%s\" type=\"plugin\" pluginname=\"%s\" pluginlocation=\"{{BASE}}tool.apk?%s\""
				+ " pluginchecksum=\"%s\" classname=\"" + LocalExtension.class.getName() + "\" pluginversion=\"1.0\" signature=\"1\""
				+ " enabled=\"1\" position=\"%1$d\"><icons><icon dpi=\"160\" url=\"{{BASE}}news.png\" local=\"%2$s.png\" /></icons></button>";
		Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replace("</buttons>",
				String.format(button, 102, "tool", "Tool", "tool.apk", "", "{{SHA512:tool.apk}}")
				+ String.format(button, 103, "bad", "Bad", "bad.apk", "bad", "0123") + "</buttons>"));
		ActivityController<BrowserActivity> c = server.start("about:blank");
		Browser.pageLoad(c.get().getWebView(), "about:blank");
		ToolbarServerRule.runSyncServices();
		ToolbarServerRule.until("the plug-in button", () -> ExtensionConfigManager.getInstance().getExtensionConfig(102) != null);
		assertArrayEquals(Files.readAllBytes(new File(server.dir, "tool.apk").toPath()),
				Files.readAllBytes(new File(Preferences.getInstance().getPluginDir(), "tool.apk").toPath()));
		// The mismatched checksum keeps button 103 out of the stored rows and leaves no bad.apk in
		// the plug-in directory.
		assertNull(ExtensionConfigManager.getInstance().getExtensionConfig(103));
		assertFalse(new File(Preferences.getInstance().getPluginDir(), "bad.apk").exists());

		// a plug-in not loaded yet gets an ExtensionProxy, which loads it and gives way to its extension
		c.pause().stop();
		c.start().resume();
		// The wait ends when the adapter's extension for config 102 is a LocalExtension, the class
		// the button names.
		ToolbarServerRule.until("the plug-in's extension", () -> MenuExtensionAdapter.getInstance()
				.getExtensionByConfig(ExtensionConfigManager.getInstance().getExtensionConfig(102)) instanceof LocalExtension);
	}

	/** A sync started while the toolbar is disabled asks the server nothing and schedules no next one. */
	@Test
	public void disabledToolbarSkipsTheSync() throws Exception {
		ActivityController<BrowserActivity> c = server.start("about:blank");
		Browser.pageLoad(c.get().getWebView(), "about:blank");
		// The toolbar is switched off after the page load started the sync service, so the service
		// still runs once but sends no request and schedules no alarm.
		Preferences.getInstance().setToolbarEnabled(false);
		assertEquals(1, ToolbarServerRule.runSyncServices());
		Browser.settle();
		synchronized (server.out) {
			assertFalse(server.out.stream().anyMatch(l -> l.contains("get_toolbars_xml")));
		}
		assertNull(shadowOf((AlarmManager) c.get().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	/** A failed fetch falls back to the bundled extensions.xml, but only while no button is stored. */
	@Test
	public void unreachableServerFallsBackToTheBundledXmlOnlyWhileNothingIsStored() throws Exception {
		int port;
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
		// so the loader's fetch fails.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Application app = RuntimeEnvironment.getApplication();
		DeviceInfoUtil.setDeviceInfoProvider(new AndroidDeviceInfoProvider(app));
		Preferences.getInstance().loadFromDb(app);
		List<ExtensionConfig> loaded = new ArrayList<>();
		RemoteExtensionsConfigLoader loader = new RemoteExtensionsConfigLoader("http://127.0.0.1:" + port + "/index.php");
		// The plug-in listener ignores its calls; only button configs are collected.
		loader.loadMenuExtensionDefinations(app, (config, icon, plugin) -> loaded.add(config), (config, download) -> { });
		assertEquals(11, loaded.size());
		assertEquals("news", loaded.get(0).getName());

		// With one row persisted, a second failed fetch loads nothing from the bundled file.
		loaded.get(0).persist();
		ToolbarServerRule.until("the stored row", () -> ExtensionConfigManager.getInstance().getTotalExtensionsStored() == 1);
		loaded.clear();
		loader.loadMenuExtensionDefinations(app, (config, icon, plugin) -> loaded.add(config), (config, download) -> { });
		assertTrue(loaded.isEmpty());
	}

	/** kill="1" in a sync the alarm starts: the toolbar goes off, no sync is scheduled, the next start returns early. */
	@Test
	public void killSwitchTurnsTheToolbarOffForGood() throws Exception {
		ActivityController<BrowserActivity> c = server.start("about:blank");
		Browser.pageLoad(c.get().getWebView(), "about:blank");
		ToolbarServerRule.runSyncServices();
		ToolbarServerRule.until("the first sync", () -> ExtensionConfigManager.getInstance().getExtensionConfig(101) != null);
		File xml = new File(server.dir, "toolbar.xml");
		Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replace("<toolbar>", "<toolbar kill=\"1\">"));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) c.get().getSystemService(Context.ALARM_SERVICE));
		// Sending the alarm's PendingIntent starts the sync service again, and runSyncServices
		// runs it against the rewritten toolbar.xml with kill="1".
		alarms.getNextScheduledAlarm().operation.send();
		assertEquals(1, ToolbarServerRule.runSyncServices());
		ToolbarServerRule.until("the kill switch", () -> Preferences.getInstance().isKillSwitchActivated());
		Browser.settle();
		assertTrue(c.get().isFinishing());
		assertNull(alarms.getNextScheduledAlarm());

		c.destroy();
		c = server.start("about:blank");
		Browser.pageLoad(c.get().getWebView(), "about:blank");
		// Once the kill switch is stored it outlasts the restart: the toolbar is off, no
		// MenuExtensionAdapter exists and the page load starts no sync service.
		assertFalse(c.get().isToolbarEnabled());
		assertNull(MenuExtensionAdapter.getInstance());
		assertEquals(0, ToolbarServerRule.runSyncServices());
	}

	/** The menu's pick: a file not named .xml is ignored, an .xml file's buttons are on the toolbar after Restart now. */
	@Test
	public void importsButtonsFromAnXmlFileAndRestarts() throws Exception {
		ActivityController<BrowserActivity> c = server.start("about:blank");
		File xml = new File(server.dir, "import.xml");
		String button = "<button id=\"%d\" name=\"%s\" label=\"%2$s\" type=\"web\" content=\"" + server.url
				+ "news.html\" signature=\"1\" enabled=\"1\" position=\"%1$d\"><icons><icon dpi=\"160\" url=\"" + server.url
				+ "news.png\" local=\"news.png\" /></icons></button>";
		Files.writeString(xml.toPath(), "<toolbar><buttons>" + String.format(button, 201, "Imported")
				+ String.format(button, 202, "Second") + "</buttons></toolbar>");
		// Menu item 3 asks for a text/xml file with ACTION_GET_CONTENT under request code 100; the
		// test answers that request directly through receiveResult.
		shadowOf(c.get()).clickMenuItem(3);
		Intent pick = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT + " text/xml", pick.getAction() + " " + pick.getType());
		assertEquals(100, shadowOf(c.get()).getNextStartedActivityForResult().requestCode);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(server.dir, "news.html"))));
		Browser.settle();
		// news.html does not end in .xml, so the import does nothing and no new dialog appears.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xml)));
		Browser.settle();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// The message counts the buttons read from the file: two button elements give 2.
		assertEquals("2 extensions are added successfully. Please restart.", shadowOf(done).getMessage().toString());
		// The positive button restarts: the activity finishes, and the intent it started is used
		// to build the next activity.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Browser.settle();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		c = Robolectric.buildActivity(BrowserActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup();
		Browser.settle();
		assertEquals("Imported", label(201));
		assertEquals("Second", label(202));
		c.pause().stop().destroy();
	}
}
