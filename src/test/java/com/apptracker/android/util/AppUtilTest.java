/*
 * Exercises small utility classes of the tracker SDK under Robolectric: an error log gated by a
 * static on/off switch, file encryption that is expected to throw, a background media downloader
 * that fetches from the test server into a temporary folder, and value equality of triples. Each
 * test stands alone, and the logging test ends with the switch off so the static setting does not
 * carry into other tests.
 */
package com.apptracker.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import adserver.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logPrintsErrorsOnlyWhenEnabled() {
        // Only the message logged while the switch is on may reach ShadowLog, so exactly one entry
        // for the tag is expected, and its text must be "shown".
        AppLog.enableLog(false);
        AppLog.e("AppLogTest", "hidden");
        AppLog.enableLog(true);
        AppLog.e("AppLogTest", "shown");
        AppLog.enableLog(false);
        assertEquals(1, ShadowLog.getLogsForTag("AppLogTest").size());
        assertEquals("shown", ShadowLog.getLogsForTag("AppLogTest").get(0).msg);
    }

    @Test
    public void fileEncryptionStopsOnItsHiddenAlgorithmName() throws Exception {
        // encrypt must throw NoSuchAlgorithmException here; fail() is reached only if it returns
        // normally.
        try {
            AppFileEncryption.encrypt("password", "data");
            fail();
        } catch (NoSuchAlgorithmException expected) {
        }
    }

    @Test
    public void downloaderFetchesAFileFromTheServerAndDropsAFailedOne() throws Exception {
        File served = folder.newFolder("served");
        Files.write(new File(served, "v.mp4").toPath(), "movie".getBytes());
        File dest = folder.newFolder("dest");
        // Capacity two covers both downloads, and each callback turns its path into a string, so a
        // null result arrives as "null" instead of being refused by the queue, whose add throws on
        // null.
        BlockingQueue<String> done = new ArrayBlockingQueue<String>(2);
        try (StandInAdServer server = new StandInAdServer(served.toPath())) {
            AppMediaDownloader.getInstance().downloadFileInBackground(server.address() + "/v.mp4",
                    dest.getPath(), "a.mp4", path -> done.add(String.valueOf(path)));
            // poll waits up to ten seconds for the background callback; a timeout returns null and
            // fails this comparison.
            assertEquals(new File(dest, "a.mp4").getPath(), done.poll(10, TimeUnit.SECONDS));
            assertEquals("movie", new String(Files.readAllBytes(new File(dest, "a.mp4").toPath())));

            // With the server closed, the second download must fail, report a null path and leave
            // no b.mp4 behind.
            server.close();
            AppMediaDownloader.getInstance().downloadFileInBackground(server.address() + "/v.mp4",
                    dest.getPath(), "b.mp4", path -> done.add(String.valueOf(path)));
            assertEquals("null", done.poll(10, TimeUnit.SECONDS));
            assertFalse(new File(dest, "b.mp4").exists());
        }
    }

    @Test
    public void triplesAreEqualByTheirThreeValues() {
        // equals and hashCode take all three values into account, a null middle value included; a
        // triple never equals a plain String.
        assertTrue(ATTriple.create("a", null, 1).equals(ATTriple.create("a", null, 1)));
        assertEquals(ATTriple.create("a", null, 1).hashCode(), ATTriple.create("a", null, 1).hashCode());
        assertFalse(ATTriple.create("a", null, 1).equals(ATTriple.create("a", "b", 1)));
        assertFalse(ATTriple.create("a", null, 1).equals("a"));
    }
}
