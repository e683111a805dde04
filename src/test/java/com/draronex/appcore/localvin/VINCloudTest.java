/*
 * Checks that the VIN database upgrader installs a database only after it has been published on a
 * local cloud server, and only when it is newer than the installed one. Before each test the
 * server starts on a fresh temporary data folder, and the app settings get its pad service
 * address. After each test the builder's network watch is stopped and the server is shut down.
 */
package com.draronex.appcore.localvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localcloud.LocalCloud;

/** VIN database upgrade against the local cloud. */
@RunWith(RobolectricTestRunner.class)
public class VINCloudTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private LocalCloud cloud;
    private File data;
    private ApplicationEnvironmentBuilder builder;

    @Before
    public void startCloud() throws Exception {
        data = tmp.newFolder("data");
        // The server serves this folder, so files written under it later in the test become
        // published packages.
        cloud = LocalCloud.start(data, 0, 0);
        builder = new ApplicationEnvironmentBuilder(context);
        // The upgrader in the test gets the same base plus "pad/" handed to it directly. This line
        // stores the address in the settings of the environment the builder holds.
        builder.buildEnvironment().getSettings().getModelProfile().setCloudPadServiceUri(cloud.httpBase() + "pad/");
    }

    @After
    public void stopCloud() throws Exception {
        builder.stopWatchNetworkState();
        cloud.stop();
    }

    @Test
    public void upgraderInstallsANewerPublishedVinDatabaseOnce() throws Exception {
        VINDatabaseManager vins = new VINDatabaseManager(context);
        VINDatabaseTest.Reports reports = new VINDatabaseTest.Reports();
        vins.getInstaller().setListener(reports);
        ApplicationEnvironment environment = builder.getEnvironment();
        VINDatabaseUpgrader upgrader = new VINDatabaseUpgrader(vins, environment, cloud.httpBase() + "pad/");
        // Installs the bundled database synchronously as version 1.1.0. A result of 0 is success,
        // the same code the listener reports as "installed 0". The next() call below drains that
        // report, so later assertions see only the upgrade's events.
        assertEquals(0, vins.getInstaller().installNow(vins.installDatabaseIfNecessary(context), "1.1.0"));
        reports.next();
        // Nothing exists yet under packages/VIN_DB on the server, so no newer version is found and
        // the call returns false.
        assertFalse("nothing published", upgrader.upgradeIfNecessary());

        File published = new File(data, "packages/VIN_DB/1.2.0/vin_db.sql");
        published.getParentFile().mkdirs();
        // A minimal schema with one wmi row and an empty vds table. A lookup can therefore resolve
        // only the maker code, yielding that row's vehicles column.
        Files.write(published.toPath(), ("CREATE TABLE wmi (code TEXT PRIMARY KEY, make TEXT, vehicles TEXT);"
                + "CREATE TABLE vds (wmi TEXT, vds_prefix TEXT, year_from INTEGER, year_to INTEGER, model TEXT, vehicles TEXT);"
                + "INSERT INTO wmi VALUES ('SAL', 'Land Rover; Range Rover', 'LANDROVER');").getBytes(StandardCharsets.UTF_8));
        assertTrue(upgrader.upgradeIfNecessary());
        // The older database is reported removed before the new one is reported installed.
        assertEquals("uninstalled 0 vin_1.1.0.db", reports.next());
        assertEquals("installed 0 vin_1.2.0.db", reports.next());
        // The VIN starts with SAL, the code of the single wmi row, so the searcher returns
        // "LANDROVER".
        assertEquals("LANDROVER", vins.getNewestDatabase().getSeacher().findVehicle("SALGS2SE0LA000001"));
        // Version 1.2.0 is now installed, so a second call finds nothing newer.
        assertFalse("already newest", upgrader.upgradeIfNecessary());
    }
}
