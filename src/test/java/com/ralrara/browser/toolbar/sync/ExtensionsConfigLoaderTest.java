/*
 * Feeds XML strings straight to ExtensionsConfigLoader's stream overload and records each config
 * the loader hands to its two listeners. The anonymous subclass makes the Context and Uri
 * overloads do nothing, so only the parsing of the given text is tested. setUp gives the loader a
 * context, device info, loaded preferences and a temporary plug-in directory before any XML is
 * read.
 */
package com.ralrara.browser.toolbar.sync;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.toolbar.plugin.PluginConfig;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.comms.AndroidDeviceInfoProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsConfigLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so these lists start empty every time.
     */
    private final List<ExtensionConfig> extensions = new ArrayList<>();
    private final List<PluginConfig> plugins = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Toolbar.setContext(app);
        DeviceInfoUtil.setDeviceInfoProvider(new AndroidDeviceInfoProvider(app));
        Preferences.getInstance().loadFromDb(app);
        Preferences.getInstance().setPluginDir(tmp.newFolder("plugins").getPath());
    }

    private int load(String xml) {
        ExtensionsConfigLoader loader = new ExtensionsConfigLoader() {
            @Override public void load(Context context) { }
            @Override public void load(Context context, Uri uri) { }
        };
        // Only the config is kept; the icon and plug-in change flags are ignored.
        loader.extChangeListener = (config, iconChanged, pluginChanged) -> extensions.add(config);
        loader.pluginChangeListener = (config, downloadRequired) -> plugins.add(config);
        // The return value is what the tests check as a count: 2 for the two buttons in the first
        // test.
        return loader.load(app, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void buttonElementBecomesExtensionConfig() {
        int count = load("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<toolbar><buttons>"
                + "<button name=\"news\" type=\"web\" signature=\"s1\" label=\"News\" content=\"http://127.0.0.1/n?a=1&amp;b=2\">"
                + "<description>\n   Latest news\n </description>"
                + "<buttoncategories><buttoncategory> world </buttoncategory><buttoncategory>sport</buttoncategory></buttoncategories>"
                + "</button><button name=\"plain\" type=\"web\" signature=\"s2\"/></buttons></toolbar>");

        assertEquals(2, count);
        ExtensionConfig ext = extensions.get(0);
        assertEquals("news", ext.getName());
        assertEquals("News", ext.getLabel());
        // The attribute's &amp; arrives as &, the description's surrounding newlines and spaces
        // are trimmed, and categories are trimmed and joined with commas: " world " and "sport"
        // give world,sport.
        assertEquals("http://127.0.0.1/n?a=1&b=2", ext.getUrl());
        assertEquals("Latest news", ext.getDescription());
        assertEquals("world,sport", ext.getCategory());
        // the label is optional
        assertEquals("plain", extensions.get(1).getName());
    }

    @Test
    public void onlyPluginsWithTheClientsSdkMajorAreTaken() {
        load("<toolbar><settings ads=\"0\" analytics=\"1\">"
                + plugin("globalwebplugin", "web.apk", "5.11")
                + plugin("globalanalyticplugin", "analytics.apk", "4.14")
                + plugin("globalsettingsplugin", "settings.apk", "five")
                + "</settings></toolbar>");

        // Of 5.11, 4.14 and five only 5.11 is kept: 4.14 has another major and five has no number
        // at all.
        assertEquals(1, plugins.size());
        assertEquals("web.apk", plugins.get(0).name);
    }

    private static String plugin(String element, String name, String sdk) {
        // With checksum x and classname c, web.apk still reaches the listener, so the parse itself
        // checks neither.
        return "<" + element + " pluginname=\"" + name + "\" classname=\"c\" pluginversion=\"1.0\""
                + " pluginchecksum=\"x\" targetsdkversion=\"" + sdk + "\"/>";
    }
}
