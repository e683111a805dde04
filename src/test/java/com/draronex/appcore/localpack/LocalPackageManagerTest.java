/*
 * Checks the takeover of packages a legacy app left on external storage, and the LocalPackageCache
 * that lists them. A package folder is written under the external vehicles root. A scan must then
 * report a copy-install start and a successful stop. After that the cache lists the package beside
 * a virtual ECU_PICT entry, and the package manager records the original folder as its install
 * path. A second scan emits nothing. packageUninstalled and packageInstalled hide and show the
 * entry, and an uninstall through the package manager must also reach the cache. Scan events go
 * onto a blocking queue, and each cache update releases a semaphore permit.
 */
package com.draronex.appcore.localpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draronex.diagnostic.dpack.InstallerSingleton;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalPackageManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<LocalPackageManager.LocalPackageManageEvent> events = new LinkedBlockingQueue<>();
    /**
     * One permit per cache update notification, so the test can wait for updates and count them.
     */
    private final Semaphore updates = new Semaphore(0);
    private LocalPackageManager manager;

    @After
    public void release() throws Exception {
        if (manager != null) {
            manager.stop();
        }
        InstallerSingleton.release();
    }

    /**
     * Fails if no copy-install event arrives within 30 seconds.
     */
    private LocalPackageManager.LocalPackageManageEvent next() throws InterruptedException {
        LocalPackageManager.LocalPackageManageEvent e = events.poll(30, TimeUnit.SECONDS);
        assertNotNull("no copy install event", e);
        return e;
    }

    @Test
    public void legacyPackagesAreTakenOverOnceAndTheCacheFollowsInstallsAndUninstalls() throws Exception {
        // a package the legacy app left installed on external storage
        String vehicles = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context);
        File legacy = new File(vehicles, "DEMO/LEGACY");
        // Layout: <vehicles>/DEMO/LEGACY holds EN.cfg and a V1.00 folder with libscan.so.
        new File(legacy, "V1.00").mkdirs();
        Files.write(new File(legacy, "EN.cfg").toPath(), "Legacy Car\r\n".getBytes("US-ASCII"));
        Files.write(new File(legacy, "V1.00/libscan.so").toPath(), new byte[]{0x7f, 'E', 'L', 'F'});

        DiagnosticPackageManager packages = new DiagnosticPackageManager(context, "en-US");
        final DiagnosticPackageInfo virtual = new DiagnosticPackageInfo();
        virtual.setApplicationId("ECU_PICT");
        // The callable supplies extra entries; here it adds one package that exists only in the
        // cache listing.
        LocalPackageCache cache = new LocalPackageCache(packages, "en-US", new Callable<List<DiagnosticPackageInfo>>() {
            @Override
            public List<DiagnosticPackageInfo> call() {
                return Collections.singletonList(virtual);
            }
        });
        cache.addEventListener(new LocalPackageCache.ILocalPackageCacheListener() {
            @Override
            public void onLocalPackageCacheUpdated() {
                updates.release();
            }
        });
        // Before the scan, the cache does not list the legacy package.
        assertFalse(cache.getCacheJson().contains("LEGACY"));

        manager = new LocalPackageManager(context, packages, new LocalPackageManager.ILocalPackageManagerListener() {
            @Override
            public void onLocalPackageCopyInstallStateChanged(LocalPackageManager.LocalPackageManageEvent event) {
                events.add(event);
            }
        });
        manager.scanLegacyAppInstalledPackagesIfNecessary();
        // Strips the trailing "/Vehicles" from the root, e.g. "/x/Vehicles" gives "/x", which the
        // start event must report as its copy source.
        String source = vehicles.substring(0, vehicles.length() - "/Vehicles".length());
        LocalPackageManager.LocalPackageManageEvent start = next();
        assertEquals("COPY_INSTALL_START", start.getEvent());
        assertEquals(source, start.getCopySource());
        LocalPackageManager.LocalPackageManageEvent stop = next();
        assertEquals("COPY_INSTALL_STOP", stop.getEvent());
        assertEquals(0, stop.getErrorCode());
        // The cache must be updated once the copy-install has finished.
        assertTrue(updates.tryAcquire(10, TimeUnit.SECONDS));
        String json = cache.getCacheJson();
        assertTrue(json, json.contains("\"applicationId\":\"LEGACY\"") && json.contains("\"applicationId\":\"ECU_PICT\""));
        // The package stays in the legacy folder; the manager records that folder as its install
        // path.
        assertEquals(legacy.getPath(), packages.getPackageCache().get("LEGACY").getInstallPath());

        // taken over once
        manager.scanLegacyAppInstalledPackagesIfNecessary();
        // A one-second poll returning null shows that the second scan produced no events.
        assertNull(events.poll(1, TimeUnit.SECONDS));

        // hidden while the package manager still holds it, listed again when installed
        cache.packageUninstalled("LEGACY");
        assertFalse(cache.getCacheJson().contains("LEGACY"));
        cache.packageInstalled("LEGACY");
        assertTrue(cache.getCacheJson().contains("LEGACY"));

        // an uninstall through the package manager reaches the cache
        updates.drainPermits();
        assertTrue(packages.uninstall("LEGACY"));
        assertTrue(updates.tryAcquire(30, TimeUnit.SECONDS));
        assertFalse(cache.getCacheJson().contains("LEGACY"));
        // The package manager's cache has dropped the package as well.
        assertNull(packages.getPackageCache().get("LEGACY"));
    }
}
