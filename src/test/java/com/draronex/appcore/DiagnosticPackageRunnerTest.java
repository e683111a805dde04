/*
 * Runs a diagnostic package end to end and watches the messages the runner reports. It builds a
 * package archive whose libscan.so is a text script and installs it through the context's package
 * manager. It then runs the package three times with a trial allowance of two. The first run is
 * left by back on its waiting screen, the second by a forced stop, and the third is refused.
 * Messages are delivered on the main looper, so await() idles that looper between scans of a
 * shared list that it consumes.
 */
package com.draronex.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.diagnosis.ProcessorContext;
import com.draronex.appcore.report.ReportManager;
import com.draronex.diagnostic.dpack.InstallerSingleton;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;
import com.draronex.legacycore.LegacyVCIDevice;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.draronex.settings.ApplicationSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticPackageRunnerTest {
    /**
     * The JSON body of the live data frame in the script; it follows the waiting screen, so a run
     * left at that screen never reports it.
     */
    private static final String CDS = "{\"title\":\"Live\",\"items\":[{\"id\":\"1\",\"name\":\"RPM\",\"value\":\"800\"}]}";
    /**
     * Filled by the runner's listener and drained by await(); every access locks the list itself.
     */
    private final List<DiagnosticMessage> messages = new ArrayList<>();

    /**
     * Encodes text as lowercase hex of its UTF-8 bytes with a zero byte appended, e.g. "AB" gives
     * "414200".
     */
    private static String hex(String text) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : text.getBytes("UTF-8")) {
            b.append(String.format("%02x", x));
        }
        return b.append("00").toString();
    }

    /** The stand-in engine's program: version query, trace log on, diagnosis path, IDM, a screen that waits, a
     * live data frame, the end. */
    private static byte[] program() throws Exception {
        // A header line, then one instruction per line, with text operands embedded as hex; the
        // final line marks the end of the script.
        return ("#!DAVM-SCRIPT\n"
                + "23 0 0 03 00 0000 00\n"
                + "22 0 0 01 01\n"
                + "22 0 0 02 00 0000 00000007 " + hex("Engine/DTC") + "\n"
                + "22 0 0 06 00 0000 " + hex("DEMOCAR") + " 00000010\n"
                + "4 0 0 " + hex("{\"title\":\"Demo\",\"text\":\"Ready\",\"flag\":0,\"index\":0}") + "\n"
                + "8 1 0 " + hex(CDS) + "\n"
                + "end 14 0 0\n").getBytes("UTF-8");
    }

    private void install(Application app, DiagnosticPackageManager manager) throws Exception {
        // The archive goes under the external root, and its entries sit in Vehicles/DEMO/DEMOCAR/,
        // which yields the id DEMOCAR that the cache lookup and run() use.
        File zip = new File(DiagnosticPackageFileManager.getExternalRoot(app), "DEMOCAR.zip");
        zip.getParentFile().mkdirs();
        String p = "Vehicles/DEMO/DEMOCAR/";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(p + "EN.cfg"));
            out.write("Demo Car\r\n".getBytes("US-ASCII"));
            // The version folder V1.00 holds the script as the package's libscan.so.
            out.putNextEntry(new ZipEntry(p + "V1.00/libscan.so"));
            out.write(program());
        }
        final CountDownLatch done = new CountDownLatch(1);
        // Registered before install is called, so an asynchronous completion cannot arrive
        // unobserved.
        manager.addListener(new IDiagnosticPackageInstallerListener() {
            @Override
            public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args) {
                done.countDown();
            }

            @Override
            public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args) {
            }
        });
        // Returning true only means the request was accepted; completion is signalled through the
        // listener above.
        assertTrue(manager.install(zip.getPath(), DiagnosticPackageFileManager.getInstalledPackageRoot(app), false, ""));
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertNotNull(manager.getPackageCache().get("DEMOCAR"));
    }

    /** Waits (running the main looper, where the engine's updates arrive) for a message of the code. */
    private DiagnosticMessage await(int code) throws Exception {
        // Polls for at most 20 seconds before failing with the remaining messages listed.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            synchronized (messages) {
                for (DiagnosticMessage m : messages) {
                    if (m.getCode() == code) {
                        // Removing the match consumes it, so waiting again for the same code needs
                        // a new message; returning at once keeps the loop from continuing over the
                        // modified list.
                        messages.remove(m);
                        return m;
                    }
                }
            }
            // Idling happens outside the lock, so callbacks on the main looper can add messages
            // without blocking on it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no message " + code + " in " + JSON.toJSONString(messages));
    }

    /**
     * Unlike await(), it neither waits nor consumes.
     */
    private boolean seen(int code) {
        synchronized (messages) {
            for (DiagnosticMessage m : messages) {
                if (m.getCode() == code) {
                    return true;
                }
            }
            return false;
        }
    }

    @After
    public void releaseInstaller() throws Exception {
        InstallerSingleton.release();
    }

    @Test
    public void backOrForcedStopEndsTheProgramThenTheTrialIsUsedUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ContextHolder must be initialized before the ApplicationContext is built.
        ContextHolder.init(app);
        // Two trial runs; the test makes three run attempts.
        ApplicationSettings.getInstance(app).getModelProfile().setTryoutTimes(2);
        ApplicationContext ctx = new ApplicationContext(new ApplicationEnvironmentBuilder(app));
        // The package must be installed before the runner is asked to run DEMOCAR.
        install(app, ctx.getDiagnosticPackageManager());
        ReportManager reports = new ReportManager(app);
        TryoutManager tryout = new TryoutManager(app);
        DiagnosticPackageRunner runner = new DiagnosticPackageRunner(ctx, app,
                ctx.getEnvironmentBuilder().getEnvironment(), ctx.getDiagnosticPackageManager(),
                LegacyVCIDevice.getInstance(app), null, tryout, reports,
                new DiagnosticPackageRunner.IDiagnosticPackageRunnerListener() {
                    @Override
                    public void onDiagnosticMessageArrived(DiagnosticMessage message) {
                        synchronized (messages) {
                            messages.add(message);
                        }
                    }

                    @Override
                    public void onDiagnosticUserMessageArrived(int dataItem, int option, byte[] data) {
                    }
                });

        // back on the waiting screen leaves the program at its exit message
        assertTrue(runner.run("DEMOCAR"));
        // Back is only sent once the waiting screen's message has arrived, so it acts on that
        // screen.
        await(ProcessorContext.PT_MESSAGE);
        runner.back();
        assertEquals(0, JSON.parseObject(await(ProcessorContext.PT_END).getBody(),
                DiagnosticMessage.EndMessage.class).errorCode);
        assertFalse(seen(ProcessorContext.PT_CDS));

        // a forced stop ends it with the stop reason
        messages.clear();
        assertTrue(runner.run("DEMOCAR"));
        await(ProcessorContext.PT_MESSAGE);
        assertTrue(runner.forceStop());
        assertEquals(DiagnosticPackageRunner.ERROR_FORCE_STOPPED, JSON.parseObject(
                await(ProcessorContext.PT_END).getBody(), DiagnosticMessage.EndMessage.class).errorCode);
        // A second forced stop returns false because the program has already ended.
        assertFalse(runner.forceStop());

        // two trial runs used: the third is refused
        assertEquals(2, tryout.getTryoutTimes(TryoutManager.ANY_DIAGNOSIS_PACKAGE));
        // A refused run still reports an end message, carrying the exhausted-trial error code.
        assertFalse(runner.run("DEMOCAR"));
        assertEquals(DiagnosticPackageRunner.ERROR_TRYOUT_EXHAUSTED, JSON.parseObject(
                await(ProcessorContext.PT_END).getBody(), DiagnosticMessage.EndMessage.class).errorCode);
    }
}
