/*
 * Covers two ways of reaching a legacy VCI. The first test finds a bonded Bluetooth device by MAC
 * and opens a TtyLegacyVCIChannel on a file path, which succeeds only when that path exists. The
 * second opens and closes a BluetoothLegacyVCIChannel against the shadow Bluetooth adapter and
 * watches BluetoothComm's static connection state. Both tests create the LegacyVCIDevice singleton
 * before any channel is built.
 */
package com.draronex.legacycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.ralmezo.platform.BluetoothComm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TtyLegacyVCIChannelTest {

    @Test
    public void bondedBluetoothVciIsFoundByMacAndTtyChannelOpensThroughMyExport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice vci = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(adapter).setBondedDevices(Collections.singleton(vci));
        // The adapter knows the upper-case MAC while the lookup passes lower case, so the match
        // has to ignore case.
        assertEquals(vci, BluetoothManager.findBoundDeviceByMac("00:11:22:aa:bb:cc"));

        LegacyVCIDevice.getInstance(app);   // registers the native environment
        // The test expects open to report these property values back through getVciSerialNo and
        // getVciType; they are cleared in finally so that they do not reach other tests.
        System.setProperty("draronex.vci.serial", "985990000123");
        System.setProperty("draronex.vci.type", "62");
        // An empty temporary file stands in as the tty node; the ".gone" path further down shows
        // that open fails when the node does not exist.
        File node = File.createTempFile("ttyVCI", null);
        TtyLegacyVCIChannel tty = new TtyLegacyVCIChannel(app, node.getAbsolutePath());
        tty.setIgnoreDownloadVci(true);
        try {
            assertTrue(tty.open());
            assertTrue(tty.isOpened());
            assertEquals("985990000123", tty.getVciSerialNo());
            assertEquals(62, tty.getVciType());
        } finally {
            tty.close();
            System.clearProperty("draronex.vci.serial");
            System.clearProperty("draronex.vci.type");
        }
        // close must leave the channel reporting not opened, even after a successful open.
        assertFalse(tty.isOpened());

        TtyLegacyVCIChannel missing = new TtyLegacyVCIChannel(app, node.getAbsolutePath() + ".gone");
        assertFalse(missing.open());
        assertFalse(missing.isOpened());
    }

    @Test
    public void closingTheBluetoothChannelEndsTheLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Unlike the first test, the adapter is enabled and the device has a name before the
        // channel opens.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice vci = adapter.getRemoteDevice("00:11:22:AA:BB:CD");
        shadowOf(vci).setName("VCI");
        shadowOf(adapter).setBondedDevices(Collections.singleton(vci));
        LegacyVCIDevice.getInstance(app);   // registers the native environment

        BluetoothLegacyVCIChannel bluetooth = new BluetoothLegacyVCIChannel(app, "00:11:22:AA:BB:CD");
        assertTrue(bluetooth.open());
        // BluetoothComm keeps a static connection flag; it has to follow the channel, set by open
        // and cleared by close.
        assertTrue(BluetoothComm.isConnected());
        bluetooth.close();
        assertFalse(bluetooth.isOpened());
        assertFalse(BluetoothComm.isConnected());
    }
}
