/*
 * Checks two MyExport paths over a TTY link opened on a temporary file. The first is the vehicle
 * voltage read, whose native value the test steers through the draronex.vci.voltage system
 * property. The second is the VCI firmware version, read from files under bins, together with a
 * forced flash, with the VCI type steered through draronex.vci.type. Each test calls
 * ContextHolder.init first, then closes the TTY link and clears its property in finally so later
 * tests start clean. The firmware test installs its own MyExportEnvironment and puts the previous
 * one back afterwards.
 */
package com.ralmezo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Pair;

import com.draronex.diagnostic.fwcom.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyExportTest {

    /**
     * Opens the TTY link on a fresh temporary file, passing its path with "|NONE" appended to
     * initComm, then makes TTY the current link.
     */
    private static File openTtySlot() throws Exception {
        File node = File.createTempFile("ttyVCI", null);
        assertTrue(MyExport.initComm(MyExport.COMM_TYPE_TTY, node.getAbsolutePath() + "|NONE"));
        MyExport.setComm(MyExport.COMM_TYPE_TTY);
        return node;
    }

    @Test
    public void readVehicleVoltageSplitsTheNativeValueIntoValueAndOverflow() throws Exception {
        ContextHolder.init(RuntimeEnvironment.getApplication());
        openTtySlot();
        try {
            // 0x0001300C splits into a high half 0x0001, which goes with first being true, and a
            // low half 0x300C = 12300, which is the value.
            System.setProperty("draronex.vci.voltage", "0x0001300C");
            Pair<Boolean, Short> voltage = MyExport.readVehicleVoltage();
            assertTrue(voltage.first);
            assertEquals(12300, (int) voltage.second);

            // Here the high half is 0, so first is false, and the low half 0xFFFF read as a short
            // is -1.
            System.setProperty("draronex.vci.voltage", "0xFFFF");
            voltage = MyExport.readVehicleVoltage();
            assertFalse(voltage.first);
            assertEquals(-1, (int) voltage.second);
        } finally {
            MyExport.closeComm(MyExport.COMM_TYPE_TTY);
            System.clearProperty("draronex.vci.voltage");
        }
    }

    @Test
    public void firmwareVersionIsReadFromTheLocalBinAndTakenByTheVciWhenFlashed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        File bins = new File(app.getFilesDir(), "bins");
        bins.mkdirs();
        File bin = new File(bins, "vci3a.bin");
        FileOutputStream out = new FileOutputStream(bin);
        // The version is the first two bytes taken little-endian: 0x34 then 0x92 give 0x9234.
        out.write(new byte[]{0x34, (byte) 0x92, 0x01, 0x02, 0x03});
        out.close();
        // A one-byte file is too short to hold a version, so the expected version for it is 0.
        File shortBin = new File(bins, "vci3c.bin");
        out = new FileOutputStream(shortBin);
        out.write(0x34);
        out.close();

        MyExportEnvironment env = new MyExportEnvironment(app);
        // Versions are compared after masking to 16 bits, so 0x9234 is checked whatever the upper
        // bits hold.
        assertEquals(0x9234, env.getVciFirmwareVersion("vci3a.bin") & 0xffff);
        assertEquals(0x9234, MyExportEnvironment.getVciFirmwareVersionforPath(bin.getPath()) & 0xffff);
        assertEquals(0, env.getVciFirmwareVersion("vci3c.bin"));
        // A file that does not exist also gives 0.
        assertEquals(0, env.getVciFirmwareVersion("vci99.bin"));

        final List<Integer> progress = new ArrayList<>();
        // Only the VCI progress callback records anything; the other callbacks are left empty.
        env.addCallback(new DiagnosisNativeCallback() {
            @Override
            public void onNativeMessagePrepared() {
            }

            @Override
            public void onVCIFirmwareUpgradeProgressChanged(int percent) {
                progress.add(percent);
            }

            @Override
            public void onZooFirmwareUpgradeProgressChanged(int percent) {
            }

            @Override
            public void onCloseDynamicLibraryCompleted() {
            }
        });
        MyExportEnvironment previous = MyExport.getEnvironment();
        MyExport.setEnvironment(env);
        // Type 58 is 0x3a, the same type byte passed to shareForceDownloadVci below.
        System.setProperty("draronex.vci.type", "58");
        openTtySlot();
        try {
            assertEquals(0x9234, MyExport.getVciFileVersion("vci3a.bin") & 0xffff);
            // Flashing from a file that does not exist fails.
            assertFalse(MyExport.shareForceDownloadVci((byte) 0x3a, new File(bins, "vci99.bin").getPath()));
            assertTrue(MyExport.shareForceDownloadVci((byte) 0x3a, bin.getPath()));
            // After the flash, the VCI reports the flashed file's version.
            assertEquals(0x9234, MyExport.shareGetVciVersion() & 0xffff);
            // Idling the main looper runs any queued callbacks before the last reported percent is
            // checked to be 100.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(100, (int) progress.get(progress.size() - 1));
        } finally {
            MyExport.closeComm(MyExport.COMM_TYPE_TTY);
            MyExport.setEnvironment(previous);
            System.clearProperty("draronex.vci.type");
        }
    }
}
