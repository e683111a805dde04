package com.draronex.appcore.localvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draronex.appcore.vsearch.VehicleDatabaseManager;
import com.draronex.appcore.vsearch.VehicleModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The shipped VIN and vehicle databases, installed as the plugin does, answer a VIN with its packages. */
@RunWith(RobolectricTestRunner.class)
public class VINDatabaseTest {
    /** Records the installer's reports as "installed|uninstalled <errorCode> <file name>". */
    static class Reports implements VINDatabaseInstaller.IVINDatabaseInstallerListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onVINDatabaseInstalled(String filePath, String md5, Exception ex, int errorCode) {
            boolean consistent = errorCode == 0 ? md5 != null && md5.length() == 32 && ex == null : ex != null;
            events.add("installed " + errorCode + " " + new File(filePath).getName() + (consistent ? "" : " ?"));
        }

        @Override
        public void onVINDatabaseUninstalled(String filePath, Exception ex, int errorCode) {
            events.add("uninstalled " + errorCode + " " + new File(filePath).getName());
        }

        String next() throws InterruptedException {
            return events.poll(20, TimeUnit.SECONDS);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scannedVinLeadsToItsPackagesThroughTheShippedDatabases() throws Exception {
        VINDatabaseManager vins = new VINDatabaseManager(context);
        assertEquals("", vins.getNewestDatabase().getVersion());
        assertEquals("", vins.getNewestDatabase().getSeacher().findVehicle("1M8GDM9AXKP042788"));

        String source = vins.installDatabaseIfNecessary(context);
        VINDatabaseInstaller installer = vins.getInstaller();
        Reports reports = new Reports();
        installer.setListener(reports);
        installer.start();
        assertTrue(installer.install(source, VINDatabaseManager.EMBEDDED_VERSION));
        assertEquals("installed 0 vin_1.1.0.db", reports.next());
        installer.stop();
        assertEquals("", vins.installDatabaseIfNecessary(context));

        VINDatabase db = vins.getNewestDatabase();
        assertEquals("1.1.0", db.getVersion());
        // WMI 1M8 + VDS "GDM" of model year 1989 (K, digit in position 7) names the coach and the maker.
        assertEquals("MCI_COACH,MCI", db.getSeacher().findVehicle(" 1m8gdm9axkp042788"));
        // The same VDS in 2020 (L, letter in position 7) is outside the model's years: the maker only.
        assertEquals("MCI", db.getSeacher().findVehicle("1M8GDMAA0LP000001"));
        assertEquals("BENZ", db.getSeacher().findVehicle("WDB2030461A123456"));
        assertEquals("", db.getSeacher().findVehicle("ZZZ2030461A123456"));
        assertEquals("", db.getSeacher().findVehicle("1M8GDM9AXKP04278"));
        assertEquals("", db.getSeacher().findVehicle("1M8GDM9AXKP04278O"));

        VehicleDatabaseManager vehicles = new VehicleDatabaseManager(context);
        assertTrue(vehicles.copyAssetDatabaseFileToReadableDirectory());
        List<VehicleModel> models = vehicles.getSearcher()
                .queryCodeNosByVehicles((db.getSeacher().findVehicle("1M8GDM9AXKP042788") + ",NONE,MCI,BENZ").split(","));
        assertEquals(3, models.size());
        assertEquals("PS_MCI_COACH", models.get(0).codeNo);
        assertEquals("Commercial", models.get(0).categoryName);
        assertEquals("PS_MCI", models.get(1).codeNo);
        assertEquals("奔驰", models.get(2).getVehicleName("zh-CN"));
        assertEquals("Mercedes-Benz", models.get(2).getVehicleName("de-DE"));
    }

    @Test
    public void installerRefusesOrReportsBadSourcesAndRemovesOlderVersions() throws Exception {
        VINDatabaseManager vins = new VINDatabaseManager(context);
        VINDatabaseInstaller installer = vins.getInstaller();
        Reports reports = new Reports();
        installer.setListener(reports);
        File good = new File(vins.installDatabaseIfNecessary(context));
        assertFalse("not started", installer.install(good.getPath(), "1.0.0"));
        installer.start();
        assertFalse(installer.install(good.getPath() + ".missing", "1.0.0"));
        assertFalse(installer.install(good.getPath(), "../1.0"));

        File bad = new File(context.getCacheDir(), "bad.sql");
        Files.write(bad.toPath(), "CREATE TABLE wmi (code TEXT);".getBytes(StandardCharsets.UTF_8));
        assertTrue(installer.install(bad.getPath(), "1.0.0"));
        assertEquals("installed " + VINDatabaseInstaller.ERR_BUILD_FAILED + " vin_1.0.0.db", reports.next());
        assertEquals("", vins.getNewestDatabase().getVersion());

        assertTrue(installer.install(good.getPath(), "1.0.0"));
        assertTrue(installer.install(good.getPath(), "1.10.0"));
        assertEquals("installed 0 vin_1.0.0.db", reports.next());
        assertEquals("uninstalled 0 vin_1.0.0.db", reports.next());
        assertEquals("installed 0 vin_1.10.0.db", reports.next());
        assertEquals("BENZ", vins.getNewestDatabase().getSeacher().findVehicle("WDB2030461A123456"));
        assertEquals("1.10.0", vins.getNewestDatabase().getVersion());
        installer.stop();
    }
}
