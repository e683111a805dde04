/*
 * Exercises DiagnosticPackageUpdaterManager against a LocalCloud server that serves package
 * archives from a temporary folder. DEMOCAR V1.00 is installed locally, while the cloud offers
 * DEMOCAR V1.10 and NEWCAR V2.0. A version check must list both and mark DEMOCAR upgradable.
 * NEWCAR's archive is then deleted so that its download ends in FAILED with a downloader error
 * code. Re-adding DEMOCAR to the upgrade cache reports it as not installed, and a reset empties
 * the state list. Every updater callback becomes a tagged string on one queue, so the test reads
 * events in arrival order.
 */
package com.draronex.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.dpack.InstallerSingleton;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadServiceClient;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localcloud.LocalCloud;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticPackageUpdaterManagerTest {
    /**
     * Gives each test its own folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tagged events: "checked:" with the error code and result size, or "state:", "batch:" or
     * "prepared:" followed by JSON.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<DiagnosticPackageInstallerEventArguments> installs = new LinkedBlockingQueue<>();
    private LocalCloud cloud;
    private DownloadServiceClient downloads;

    /** A package archive of DEMOCAR in the given version. */
    private static void zip(File file, String version) throws Exception {
        file.getParentFile().mkdirs();
        String p = "Vehicles/DEMO/DEMOCAR/";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(p + "EN.cfg"));
            out.write("Demo Car\r\n".getBytes("US-ASCII"));
            out.putNextEntry(new ZipEntry(p + version + "/libscan.so"));
            out.write(new byte[]{0x7f, 'E', 'L', 'F'});
            out.closeEntry();
        }
    }

    /**
     * A log of every event already taken, used in the failure message when none arrives.
     */
    private final StringBuilder seen = new StringBuilder();

    /**
     * Each event is appended to seen before it is returned, so a timeout reports everything
     * received up to that point.
     */
    private String next() throws InterruptedException {
        String e = events.poll(30, TimeUnit.SECONDS);
        assertNotNull("no updater event after " + seen, e);
        seen.append(e).append('\n');
        return e;
    }

    /** Skips events until a state change of the package reaches the wanted state. */
    private JSONObject awaitState(String id, String state) throws InterruptedException {
        // Discards non-matching events; if the wanted state never comes, next() fails after its
        // 30-second timeout.
        while (true) {
            String e = next();
            if (e.startsWith("state:")) {
                // Drops the six-character "state:" tag.
                JSONObject o = JSON.parseObject(e.substring(6));
                if (id.equals(o.getString("id")) && state.equals(o.getString("state"))) {
                    return o;
                }
            }
        }
    }

    @After
    public void release() throws Exception {
        // Null checks are needed because the test can fail before these are assigned.
        if (downloads != null) {
            downloads.disconnect();
        }
        if (cloud != null) {
            cloud.stop();
        }
        InstallerSingleton.release();
    }

    @Test
    public void newerVersionIsUpgradableAFailedDownloadFailsAndARemovedPackageIsOfferedAgain() throws Exception {
        File data = tmp.newFolder("cloud");
        // The cloud folder layout is packages/<id>/<version>/<archive>.
        zip(new File(data, "packages/DEMOCAR/V1.10/DEMOCAR_V1.10.zip"), "V1.10");
        File missing = new File(data, "packages/NEWCAR/V2.0/NEWCAR.zip");
        zip(missing, "V2.0");
        cloud = LocalCloud.start(data, 0, 0);
        // Initialized only when not yet set, since other tests in the same process may already
        // have done it.
        if (ContextHolder.getContext() == null) {
            ContextHolder.init(RuntimeEnvironment.getApplication());
        }
        ApplicationEnvironment env = new ApplicationEnvironmentBuilder(context).buildEnvironment();
        // Points the package service at the local server's HTTP base.
        env.getSettings().getModelProfile().setCloudPadServiceUri(cloud.httpBase() + "pad/");
        // With automatic download and install off, the events after the check are the "checked"
        // and "prepared" events read below.
        env.getSettings().getUserProfile().setAutoDownloadAndInstallAvailableNewPackages(false);

        // every listener is in place before the installer runs; V1.00 is installed
        DiagnosticPackageManager packages = new DiagnosticPackageManager(context, "en-US");
        packages.addListener(new IDiagnosticPackageInstallerListener() {
            @Override
            public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args) {
                installs.add(args);
            }

            @Override
            public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args) {
            }
        });
        downloads = new DownloadServiceClient(context);
        DiagnosticPackageUpdaterManager manager = new DiagnosticPackageUpdaterManager(context, env, packages, downloads,
                new DiagnosticPackageUpdaterManager.IDiagnosticPackageUpdaterManagerListener() {
                    @Override
                    public void updaterStateChange(DiagnosticPackageUpdaterManager.RemotePackageState state) {
                        events.add("state:" + state.toJsonString());
                    }

                    @Override
                    public void updaterBatchStateChange(List<DiagnosticPackageUpdaterManager.RemotePackageState> states) {
                        events.add("batch:" + DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(states));
                    }

                    @Override
                    public void updaterStateListPrepared(List<DiagnosticPackageUpdaterManager.RemotePackageState> states) {
                        events.add("prepared:" + DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(states));
                    }
                });
        DiagnosticPackageUpdater updater = new DiagnosticPackageUpdater(context, env, manager,
                new DiagnosticPackageUpdater.IDiagnosticPackageUpdaterListener() {
                    @Override
                    public void checkDiagnosticCompleted(OperatingResult<List<UpdateSoftWithSecurity>> result) {
                        events.add("checked:" + (result == null ? "null" : result.ErrorCode + "/" + result.Result.size()));
                    }
                });

        File local = new File(tmp.getRoot(), "DEMOCAR.zip");
        zip(local, "V1.00");
        String root = DiagnosticPackageFileManager.getInstalledPackageRoot(context);
        packages.install(local.getPath(), root, false, "");
        // The V1.00 install must complete with error code 0 before the check, so DEMOCAR counts as
        // installed.
        assertEquals(0, installs.poll(30, TimeUnit.SECONDS).getErrorCode());

        // the update list against the installed packages
        assertTrue(updater.checkNewVersion());
        // Error code 0 and two packages in the result, DEMOCAR and NEWCAR.
        assertEquals("checked:0/2", next());
        // The next event must be the prepared list; substring(9) drops the "prepared:" tag.
        JSONArray list = JSON.parseArray(next().substring(9));
        assertEquals("DEMOCAR", list.getJSONObject(0).getString("id"));
        assertEquals("UPGRADABLE", list.getJSONObject(0).getString("state"));

        // a download that fails leaves the package failed, with the downloader's code
        assertTrue(missing.delete());
        manager.downloadAndInstall("NEWCAR");
        JSONObject failed = awaitState("NEWCAR", "FAILED");
        // Only a lower bound is asserted, so any downloader error code of 30000 or more passes.
        assertTrue(failed.getIntValue("errorCode") >= 30000);

        // an uninstalled package is offered again; an idle list is dropped by a reset
        manager.addPackageToUpgradeCache("DEMOCAR");
        String batch = next();
        // substring(6) drops the "batch:" tag; the batch's first entry is DEMOCAR.
        assertEquals("NOT_INSTALLED", JSON.parseArray(batch.substring(6)).getJSONObject(0).getString("state"));
        manager.reset(false);
        // After the reset, no package states remain.
        assertTrue(manager.getRemotePackageStates().isEmpty());
    }
}
