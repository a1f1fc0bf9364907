/*
 * Checks the shared Configuration under Robolectric against a fresh temporary data folder per
 * test: that values survive being read back from the stored file by a new ConfigurationAndroid
 * while keys starting with "!" stay out of that file, that the "!ralrovik.reset" command empties
 * both memory and file, and that the log level and the debug class list change what Logger reports
 * as enabled.
 */
package com.ralrovik.libator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String dir;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own ator/ralrovik folder below the temporary root, so the file read
        // back belongs to this test.
        dir = tmp.newFolder("ator", "ralrovik").getPath();
        Configuration.setDataDir(dir);
    }

    private Properties readFile() throws Exception {
        final Properties stored = new Properties();
        // Reads the stored file directly, not through Configuration, to see what was actually
        // written.
        try (InputStream in = new FileInputStream(new File(dir, Configuration.CONFIG_FILENAME))) {
            stored.load(in);
        }
        return stored;
    }

    @Test
    public void settingsAreKeptAcrossARestartButCommandsAreNot() throws Exception {
        final Configuration config = Configuration.getInstance();
        config.setValue("test.kept", "yes");
        config.setValue("test.scale", 1.5f);
        config.setValue("!test.command", true);
        // The same key is read after the restart with default 0; getting 7 there shows that this
        // first read stored its default.
        assertEquals(7, config.getIntValue("test.default", 7));

        for (final String key : readFile().stringPropertyNames()) {
            assertFalse(key, key.startsWith("!"));
        }
        // A second instance that reads the file again stands in for a new process.
        final ConfigurationAndroid restarted = new ConfigurationAndroid();
        ((Configuration) restarted).init();
        assertEquals("yes", restarted.getValue("test.kept"));
        assertEquals(1.5f, restarted.getFloatValue("test.scale"), 0f);
        assertEquals(7, restarted.getIntValue("test.default", 0));
        // Command keys act when set but are never kept, so the restarted instance has no value for
        // one.
        assertNull(restarted.getValue("!test.command"));
        assertEquals(dir, restarted.getValue("ator.dataDir"));
    }

    @Test
    public void resetCommandClearsTheFile() throws Exception {
        final Configuration config = Configuration.getInstance();
        config.setValue("test.reset", "old");
        config.setValue("!ralrovik.reset", true);
        // The reset drops values set before it, both in memory and in the file.
        assertNull(config.getValue("test.reset"));
        assertFalse(readFile().containsKey("test.reset"));
    }

    @Test
    public void logLevelAndDebugClassesFilterMessages() {
        final Configuration config = Configuration.getInstance();
        config.setValue("ator.log.level", 2L);
        // At level 2 info is off, and debug too, even for a named class.
        assertFalse(Logger.isInfoEnabled());
        assertFalse(Logger.isDebugEnabled("test.Debugged"));
        // Listing a class turns debug on for it alone, not trace.
        config.setValue("ator.log.debug.classes", "test.Other,test.Debugged");
        assertTrue(Logger.isDebugEnabled("test.Debugged"));
        assertFalse(Logger.isTraceEnabled("test.Debugged"));
        config.setValue("ator.log.debug.classes", "");
        // Level 5 turns on trace without any class being listed.
        config.setValue("ator.log.level", 5L);
        assertTrue(Logger.isTraceEnabled("test.Debugged"));
        // Configuration.getInstance is shared by all tests, so the default level is put back for
        // the ones that follow.
        config.setValue("ator.log.level", (long) ConfigKeys.CONFIG_LOG_LEVEL_DEFAULT_VALUE);
    }
}
