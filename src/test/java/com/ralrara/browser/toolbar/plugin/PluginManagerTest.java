/*
 * Writes the three bytes abc as p.apk into a temporary plug-in directory, points Preferences at
 * that directory, and checks pluginIntegrityCheck against the file's SHA-512 hex digest. The same
 * digest in upper case is rejected, so the checksum held by an ExtensionConfig has to be
 * lower-case hex.
 */
package com.ralrara.browser.toolbar.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.comms.AndroidDeviceInfoProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // SHA-512 of "abc" (FIPS 180-2 example)
    private static final String ABC_SHA512 = "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
            + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f";

    @Test
    public void integrityCheckComparesLowercaseSha512OfThePluginFile() throws Exception {
        File dir = tmp.newFolder("plugins");
        Files.write(new File(dir, "p.apk").toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        DeviceInfoUtil.setDeviceInfoProvider(new AndroidDeviceInfoProvider(RuntimeEnvironment.getApplication()));
        Preferences.getInstance().loadFromDb(RuntimeEnvironment.getApplication());
        Preferences.getInstance().setPluginDir(dir.getPath());
        ExtensionConfig ext = new ExtensionConfig();
        // Only the plug-in name is set; the file checked is the one of that name in the plug-in
        // directory set above.
        ext.setPluginName("p.apk");

        ext.setPluginChecksum(ABC_SHA512);
        assertTrue(PluginManager.pluginIntegrityCheck(ext));
        ext.setPluginChecksum(ABC_SHA512.toUpperCase());
        assertFalse(PluginManager.pluginIntegrityCheck(ext));
    }
}
