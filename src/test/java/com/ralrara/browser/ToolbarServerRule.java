package com.ralrara.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralrara.browser.core.BrowserActivity;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.ExtensionConfigManager;
import com.ralrara.browser.toolbar.plugin.PluginConfigManager;
import com.ralrara.browser.toolbar.sync.ExtensionSyncService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the toolbar server stand-in (java stubs/ToolbarServer.java) on a copy of the build's
 * toolbar-server folder, on a free port, and points the app at it through files/ralrara.properties.
 */
public class ToolbarServerRule extends ExternalResource {
	/** The build folder and the stand-in's folder (a copy of the build's toolbar-server). */
	public File build, dir;
	public String url;
	/** The stand-in's output, a line a request. */
	public final List<String> out = Collections.synchronizedList(new ArrayList<String>());
	private Process process;
	private final List<ActivityController<BrowserActivity>> started = new ArrayList<>();

	@Override
	protected void before() throws Throwable {
		Properties config = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
			config.load(in);
		}
		build = new File(config.getProperty("android_resource_apk")).getParentFile();
		dir = Files.createTempDirectory("toolbar-server").toFile();
		for (File f : new File(build, "toolbar-server").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/ToolbarServer.java", dir.getPath(), String.valueOf(port)).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = r.readLine()) != null; ) out.add(line);
			} catch (Exception e) {
				// the process ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !process.isAlive()) throw new IllegalStateException("stand-in did not start: " + out);
				Thread.sleep(100);
			}
		}
		url = "http://127.0.0.1:" + port + "/";
		point(url + "index.php");
	}

	@Override
	protected void after() {
		// destroying the activity tears down the toolbar's singletons, as the next test needs
		for (ActivityController<BrowserActivity> c : started) {
			if (!c.get().isDestroyed()) c.destroy();
		}
		Toolbar.destroy();
		ExtensionConfigManager.destroy();
		PluginConfigManager.destroy();
		process.destroy();
	}

	/** Browser.start, with the activity destroyed after the test. */
	public ActivityController<BrowserActivity> start(String url) {
		ActivityController<BrowserActivity> c = Browser.start(url);
		started.add(c);
		return c;
	}

	/** Sets TOOLBAR_URL and TOOLBAR_LOGS_URL in files/ralrara.properties and loads it, as Toolbar does. */
	private static void point(String url) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Properties p = new Properties();
		p.setProperty("TOOLBAR_URL", url);
		p.setProperty("TOOLBAR_LOGS_URL", url);
		try (FileOutputStream o = new FileOutputStream(new File(app.getFilesDir(), "ralrara.properties"))) {
			p.store(o, "");
		}
		Toolbar.setContext(app);
		Toolbar.loadPropertiesFile();
	}

	/** Runs the sync services the app has started, as the system would. Returns how many. */
	public static int runSyncServices() {
		int n = 0;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(ExtensionSyncService.class.getName())) {
				Robolectric.buildService(ExtensionSyncService.class, i).create().startCommand(0, ++n);
			}
		}
		return n;
	}

	/** Lets the app's threads run until the condition holds. */
	public static void until(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Browser.settle();
		}
	}
}
