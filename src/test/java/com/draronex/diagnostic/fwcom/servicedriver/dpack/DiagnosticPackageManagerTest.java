/*
 * Runs DiagnosticPackageManager end to end under Robolectric. The tests build package archives in
 * the external root, install them into the installed-package root, and wait for installer events
 * that a listener puts on a blocking queue. install and uninstall return before their work is
 * done, so each nextEvent waits for the next completion in queue order. The checks cover files on
 * disk, the in-memory and SQLite caches, culture-dependent texts, the menu tree, uninstall, a
 * refused archive, a licence failure on a device with a serial, and the choice of version folder.
 * InstallerSingleton is released around every test so no installer state crosses tests.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draronex.diagnostic.dpack.InstallerSingleton;
import com.draronex.diagnostic.dpack.cache.sqlite.SqlitePackageCache;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticPackageManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Install and uninstall completions share this queue, so a test must take events in the order
     * it queued operations.
     */
    private final BlockingQueue<DiagnosticPackageInstallerEventArguments> events = new LinkedBlockingQueue<>();
    /**
     * JUnit makes a new instance per test method, so both roots are computed fresh from the
     * application context each time.
     */
    private final String root = DiagnosticPackageFileManager.getInstalledPackageRoot(context);
    private final String externalRoot = DiagnosticPackageFileManager.getExternalRoot(context);

    /**
     * The culture decides which cfg file supplies the text the cache shows.
     */
    private DiagnosticPackageManager newManager(String culture) {
        DiagnosticPackageManager manager = new DiagnosticPackageManager(context, culture);
        manager.addListener(new IDiagnosticPackageInstallerListener() {
            @Override
            public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args) {
                events.add(args);
            }

            @Override
            public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args) {
                events.add(args);
            }
        });
        return manager;
    }

    private DiagnosticPackageInstallerEventArguments nextEvent() throws Exception {
        // A 30 second limit turns a missing event into a failed assertion instead of a hung test.
        DiagnosticPackageInstallerEventArguments args = events.poll(30, TimeUnit.SECONDS);
        assertNotNull("no installer event", args);
        return args;
    }

    /** Entries are name, content pairs. */
    private String zip(String name, Object... entries) throws Exception {
        File file = new File(externalRoot, name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                // Every entry gets content written, so this helper never creates a bare directory
                // entry.
                out.write((byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
        return file.getPath();
    }

    /**
     * The layout is Vehicles, a group folder DEMO, then the package code folder DEMOCAR. It holds
     * one cfg file per culture, the zh_CN text encoded in GBK, and a version folder V1.00 with
     * libscan.so and a data file. libscan.so starts with the ELF magic bytes.
     */
    private String demoPackage() throws Exception {
        String p = "Vehicles/DEMO/DEMOCAR/";
        return zip("DEMOCAR.zip", p + "EN.cfg", "Demo Car\r\n".getBytes("US-ASCII"),
                p + "zh_CN.cfg", "大众演示".getBytes("GBK"),
                p + "V1.00/libscan.so", new byte[]{0x7f, 'E', 'L', 'F'},
                p + "V1.00/demo_data.mdb", "Demo data".getBytes("US-ASCII"));
    }

    /**
     * One method carries both annotations so the release runs before and after every test.
     */
    @Before
    @After
    public void releaseInstaller() throws Exception {
        InstallerSingleton.release();
    }

    @Test
    public void installListTreeCultureUninstallAndRefusal() throws Exception {
        DiagnosticPackageManager manager = newManager("zh-CN");
        String archive = demoPackage();

        // An empty fourth argument gives an event of kind INSTALL_LOCAL.
        assertTrue(manager.install(archive, root, false, ""));
        DiagnosticPackageInstallerEventArguments done = nextEvent();
        assertEquals("Install", done.getAction());
        assertEquals("INSTALL_LOCAL", done.getKind());
        assertEquals(0, done.getErrorCode());
        assertEquals(1, done.getSuccessCount());
        // The install path drops the Vehicles folder: root, then DEMO, then DEMOCAR.
        String installPath = root + "/DEMO/DEMOCAR";
        // The data file lands upper-cased as DEMO_DATA.MDB, while libscan.so keeps its case in the
        // entry assembly path below.
        assertTrue(new File(installPath + "/V1.00/DEMO_DATA.MDB").isFile());

        // in the cache and in its table, texts of the installer's culture with pinyin keywords
        DiagnosticPackageInfo info = manager.getPackageCache().get("DEMOCAR");
        assertEquals(installPath, info.getInstallPath());
        assertEquals("V1.00", info.getVersionName());
        // Culture zh-CN selects zh_CN.cfg, decoded from GBK.
        assertEquals("大众演示", info.getText());
        assertEquals("zh-CN", info.getSelectedCulture());
        // The keywords are the text itself, its full pinyin and its initials.
        assertArrayEquals(new String[]{"大众演示", "dazhongyanshi", "dzys"}, info.getKeywords());
        assertEquals(installPath + "/V1.00/libscan.so", info.getEntryAssembly());
        // A second SqlitePackageCache reads the persisted rows separately, proving the install
        // also wrote to the database.
        SqlitePackageCache stored = new SqlitePackageCache(context);
        assertTrue(stored.init());
        assertEquals("V1.00", stored.get("DEMOCAR").getVersionName());

        // an online update of the same version in the same culture keeps the installed package
        manager.install(archive, root, false, "{\"remotePackageInfo\":{\"CodeNo\":\"DEMOCAR\",\"Version\":\"v1.00\"}}");
        // Version "v1.00" matches the installed "V1.00" despite the case, and the event carries
        // the very same cached info object, so nothing was reinstalled.
        assertSame(info, nextEvent().getPackageInfo());

        // culture change: the cache shows the English texts
        manager.setCulture("en-US");
        // After the culture change the text comes from EN.cfg, with the trailing "\r\n" removed.
        assertEquals("Demo Car", manager.getPackageCache().get("DEMOCAR").getText());
        assertEquals(1, manager.getPackageCache().filterByCulture("en-US").length);
        // No de-DE cfg file exists, so no package matches that culture.
        assertEquals(0, manager.getPackageCache().filterByCulture("de-DE").length);

        // menu tree
        DiagnosticPackageMenuNode tree = new DiagnosticPackageMenuNode();
        tree.setText("/");
        tree.setPath("/");
        for (DiagnosticPackageInfo each : manager.getPackageCache().filterByCulture("en-US")) {
            DiagnosticPackageMenuNode.upsertNode(tree, each);
        }
        DiagnosticPackageMenuNode vehicles = DiagnosticPackageMenuNode.findNodeFromRoot(tree, root);
        assertEquals("Vehicles", vehicles.getText());
        assertEquals(Arrays.asList("DEMO"), Arrays.asList(DiagnosticPackageMenuNode.getFirstLevelSubMenus(vehicles)));
        DiagnosticPackageMenuNode app = vehicles.getChildren().get(0).getChildren().get(0);
        assertEquals(DiagnosticPackageMenuNode.NODE_APP, app.getType());
        assertEquals("Demo Car", app.getText());
        // A lookup by "democarprg" resolves to the package with application id DEMOCAR.
        assertEquals("DEMOCAR", DiagnosticPackageMenuNode.findDiagnosticPackage(tree, "democarprg").getApplicationId());

        // uninstall leaves neither files nor cache rows
        assertTrue(manager.uninstall("DEMOCAR"));
        DiagnosticPackageInstallerEventArguments removed = nextEvent();
        assertEquals("Uninstall", removed.getAction());
        assertEquals("COMPLETED", removed.getActionStatus());
        assertNull(manager.getPackageCache().get("DEMOCAR"));
        assertFalse(new File(installPath).exists());
        stored = new SqlitePackageCache(context);
        stored.init();
        assertNull(stored.get("DEMOCAR"));

        // an archive without Vehicles is refused
        manager.install(zip("TOOL.zip", "tools/TOOL/readme.txt", "x".getBytes("US-ASCII")), root, false, "");
        DiagnosticPackageInstallerEventArguments refused = nextEvent();
        assertEquals(0, refused.getSuccessCount());
        assertEquals(1, refused.getFailedCount());
        assertEquals(2, refused.getErrorCode());
    }

    @Test
    public void licenceStepRefusesOnADeviceWithSerial() throws Exception {
        // With a serial and a device ID stored, the licence step fails. The event reports error 2
        // with its text, nothing is cached, and no license.dat is left behind.
        DeviceCompat.setSerialNo(context, "985990000001");
        DeviceCompat.setDeviceID(context, "DEV-1");
        DiagnosticPackageManager manager = newManager("en-US");

        manager.install(demoPackage(), root, false, "");
        DiagnosticPackageInstallerEventArguments done = nextEvent();
        assertEquals(2, done.getErrorCode());
        assertEquals("generate license file failed.", done.getErrorText());
        assertEquals(1, done.getFailedCount());
        assertNull(manager.getPackageCache().get("DEMOCAR"));
        assertFalse(new File(root + "/DEMO/DEMOCAR/V1.00/license.dat").exists());
    }

    @Test
    public void theNewestVersionFolderIsKeptAndAFailedOperationStopsNoOther() throws Exception {
        DiagnosticPackageManager manager = newManager("en-US");
        // a copy install without a root fails inside its operation; the installs queued after it still run
        assertTrue(manager.install("SchemaV1://" + externalRoot, null, false, ""));
        // V3.10 is newer than V3.2, and V2.0.1 newer than V1.50, as the installer compares versions
        String p = "Vehicles/DEMO/NEWCAR/";
        manager.install(zip("NEWCAR.zip", p + "EN.cfg", "New Car".getBytes("US-ASCII"),
                p + "V3.2/libscan.so", new byte[]{1}, p + "V3.10/libscan.so", new byte[]{2}), root, false, "");
        assertEquals(0, nextEvent().getErrorCode());
        // As numbers 10 beats 2, though "3.2" sorts after "3.10" as text. The older V3.2 folder is
        // not kept in the install.
        assertEquals("V3.10", manager.getPackageCache().get("NEWCAR").getVersionName());
        assertFalse(new File(root + "/DEMO/NEWCAR/V3.2").exists());
        p = "Vehicles/DEMO/DOTCAR/";
        manager.install(zip("DOTCAR.zip", p + "EN.cfg", "Dot Car".getBytes("US-ASCII"), p + "V1.00/libscan.so",
                new byte[]{1}, p + "V1.50/libscan.so", new byte[]{2}, p + "V2.0.1/libscan.so", new byte[]{3}), root, false, "");
        assertEquals(0, nextEvent().getErrorCode());
        // The first parts decide: 2 beats 1, whatever follows.
        assertEquals("V2.0.1", manager.getPackageCache().get("DOTCAR").getVersionName());

        // a folder without a version folder is no package, however often it is asked
        File bare = new File(root, "DEMO/BARE");
        // The folder holds only EN.cfg and no version folder.
        assertTrue(bare.mkdirs() && new File(bare, "EN.cfg").createNewFile());
        DiagnosticPackageParserV1 parser = new DiagnosticPackageParserV1(bare.getPath(), null, "en-US");
        assertNull(parser.getPackageInfo());
        // The second call returns null too, so a failed parse is not remembered as a package.
        assertNull(parser.getPackageInfo());
    }
}
