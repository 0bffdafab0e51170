/*
 * Checks that Toolbar.loadPropertiesFile reads ralrara.properties from the app's files folder. A
 * second load with a smaller file must replace the earlier settings, so a key missing from the new
 * file reverts to its default.
 */
package com.ralrara.browser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

    /** The settings file as DebugExtension stores it; each reload replaces what was loaded. */
    @Test
    public void reloadReadsTheStoredPropertiesFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The context is set before any load, and the file that store writes is in that context's
        // files folder.
        Toolbar.setContext(app);

        store(app, "TOOLBAR_URL", "http://127.0.0.1:8080/index.php", "SHOW_DEBUG", "true");
        Toolbar.loadPropertiesFile();
        assertEquals("http://127.0.0.1:8080/index.php", Toolbar.getToolbarUrl());
        assertTrue(Toolbar.isShowDebugOn());

        // The second file has no SHOW_DEBUG, so the false result below shows the first load's
        // value was dropped.
        store(app, "TOOLBAR_URL", "http://127.0.0.1:9090/index.php");
        Toolbar.loadPropertiesFile();
        assertEquals("http://127.0.0.1:9090/index.php", Toolbar.getToolbarUrl());
        assertFalse(Toolbar.isShowDebugOn());
    }

    /**
     * Overwrites the settings file with alternating keys and values: store(app, "A", "1", "B",
     * "2") writes A=1 and B=2. An odd count fails on the last key with an index error.
     */
    private static void store(Application app, String... keyValues) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "ralrara.properties"))) {
            p.store(out, "");
        }
    }
}
