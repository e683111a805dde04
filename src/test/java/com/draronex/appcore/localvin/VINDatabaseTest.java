/*
 * Exercises the VIN database installer and its searcher. It covers argument checks before and
 * after start, asynchronous success and failure reports through a listener, and removal of an
 * older version when a newer one installs. It also checks VIN lookups against the bundled
 * database. The nested Reports listener turns each callback into a line of text on a blocking
 * queue, so the test can wait for reports in the order the installer's worker sends them.
 */
package com.draronex.appcore.localvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The VIN database installer and the searcher's rules. */
@RunWith(RobolectricTestRunner.class)
public class VINDatabaseTest {
    /** Records the installer's reports as "installed|uninstalled <errorCode> <file name>". */
    static class Reports implements VINDatabaseInstaller.IVINDatabaseInstallerListener {
        /**
         * Thread-safe and unbounded, because the installer calls the listener from its own thread
         * while the test polls.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onVINDatabaseInstalled(String filePath, String md5, Exception ex, int errorCode) {
            // A success (code 0) must carry a 32-character MD5 and no exception, and a failure
            // must carry an exception. Any other mix appends " ?", which makes the string checks
            // in the tests fail.
            boolean consistent = errorCode == 0 ? md5 != null && md5.length() == 32 && ex == null : ex != null;
            events.add("installed " + errorCode + " " + new File(filePath).getName() + (consistent ? "" : " ?"));
        }

        @Override
        public void onVINDatabaseUninstalled(String filePath, Exception ex, int errorCode) {
            events.add("uninstalled " + errorCode + " " + new File(filePath).getName());
        }

        String next() throws InterruptedException {
            // Returns null if no report arrives within 20 seconds, so the assertEquals comparing
            // it fails instead of hanging.
            return events.poll(20, TimeUnit.SECONDS);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void installerRefusesOrReportsBadSourcesAndRemovesOlderVersions() throws Exception {
        VINDatabaseManager vins = new VINDatabaseManager(context);
        VINDatabaseInstaller installer = vins.getInstaller();
        Reports reports = new Reports();
        installer.setListener(reports);
        // Path of the bundled database source, used below as a known-good input.
        File good = new File(vins.installDatabaseIfNecessary(context));
        // install() returns false until start() has been called.
        assertFalse("not started", installer.install(good.getPath(), "1.0.0"));
        installer.start();
        // A missing source file and a version such as "../1.0" are both refused at once. Neither
        // produces a report, since the next report read is the build failure below.
        assertFalse(installer.install(good.getPath() + ".missing", "1.0.0"));
        assertFalse(installer.install(good.getPath(), "../1.0"));

        File bad = new File(context.getCacheDir(), "bad.sql");
        // A wmi table lacking columns and no vds table at all. install() still accepts it and
        // returns true, and the failure arrives later as ERR_BUILD_FAILED.
        Files.write(bad.toPath(), "CREATE TABLE wmi (code TEXT);".getBytes(StandardCharsets.UTF_8));
        assertTrue(installer.install(bad.getPath(), "1.0.0"));
        assertEquals("installed " + VINDatabaseInstaller.ERR_BUILD_FAILED + " vin_1.0.0.db", reports.next());
        // After the failed build no database is installed, so the newest version reads as the
        // empty string.
        assertEquals("", vins.getNewestDatabase().getVersion());

        assertTrue(installer.install(good.getPath(), "1.0.0"));
        // Two installs are queued back to back. The reports show 1.0.0 installed, then 1.0.0
        // uninstalled, then 1.10.0 installed.
        assertTrue(installer.install(good.getPath(), "1.10.0"));
        assertEquals("installed 0 vin_1.0.0.db", reports.next());
        assertEquals("uninstalled 0 vin_1.0.0.db", reports.next());
        assertEquals("installed 0 vin_1.10.0.db", reports.next());
        assertEquals("BENZ", vins.getNewestDatabase().getSeacher().findVehicle("WDB2030461A123456"));
        // model year 2020 (L, a letter in position 7) is outside the coach's years: the maker only
        assertEquals("MCI", vins.getNewestDatabase().getSeacher().findVehicle("1M8GDMAA0LP000001"));
        // This VIN ends in the letter O, which VINs never use, and the searcher returns an empty
        // string for it.
        assertEquals("", vins.getNewestDatabase().getSeacher().findVehicle("1M8GDM9AXKP04278O"));
        assertEquals("1.10.0", vins.getNewestDatabase().getVersion());
        // Stops the installer's worker started above.
        installer.stop();
    }
}
