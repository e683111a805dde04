/*
 * Drives the plugin's VCI actions against test doubles: Robolectric shadows for the USB manager
 * and the Bluetooth adapter, the draronex.vci.voltage system property, and a LocalVdi started by
 * the test. The overridden startApp sets the manufacturer and clears the static USB provider
 * before the base start builds the app. releaseVci closes the channel and the USB manager and
 * clears the property after each test, so one test's VCI does not carry into the next. Each test
 * calls exec and reads the data of the matching event with take.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fwcom.socket.SocketService;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.legacycore.KC501DeviceEx;
import com.draronex.legacycore.LegacyVCIDevice;
import com.draronex.legacycore.UsbDeviceManager;
import com.peldatix.selftest.SelfTester;

import localvdi.LocalVdi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The page's VCI jobs: self test, voltage, VCI information and firmware, Bluetooth VCI choice, Bosch VDI bind. */
public class PluginVciJobsTest extends PluginTestBase {
    /**
     * T is the 20 s timeout used for every wait in this file.
     */
    private static final long T = 20000;

    /**
     * A vendor tablet (USB VCI port supported), set before the app builds its VCI detector; the USB watcher, a
     * process-wide static, is made again for this test's application.
     */
    @Before
    @Override
    public void startApp() throws Exception {
        ShadowBuild.setManufacturer("Draronex");
        ReflectionHelpers.setStaticField(KC501DeviceEx.class, "USB_DEVICE_PROVIDER", null);
        super.startApp();
    }

    @After
    public void releaseVci() {
        // Only a VCIChannelImpl channel is closed; any other value, including none, is left as it
        // is.
        Object channel = LegacyVCIDevice.getInstance(RuntimeEnvironment.getApplication()).getChannel();
        if (channel instanceof VCIChannelImpl) {
            ((VCIChannelImpl) channel).close();
        }
        // The USB manager is closed only when the provider was built during this test; startApp
        // set it to null beforehand.
        if (ReflectionHelpers.getStaticField(KC501DeviceEx.class, "USB_DEVICE_PROVIDER") != null) {
            UsbDeviceManager.getInstance().close();
        }
        // The voltage property is process-wide, so it is cleared here to keep it out of later
        // tests.
        System.clearProperty("draronex.vci.voltage");
    }

    /**
     * Returns the data object of the next event with this code, removing that event from the
     * channel.
     */
    private JSONObject data(String code) throws Exception {
        return take(code, null, T).getJSONObject("data");
    }

    /** The USB VCI (an STM32 CDC port) plugged in. */
    private static void plugUsbVci(Application app) {
        // The device has a control interface with no endpoints and a data interface with two
        // 64-byte bulk endpoints. Per USB, bit 7 of an address gives its direction, so 0x81 is IN
        // and 0x01 is OUT.
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "vci", 0x80, 50);
        config.setInterfaces(new Parcelable[]{comm, data});
        // The same serial, VCI-USB, is both set on the device and returned by the serial reader
        // stub.
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 2, 0, "STM", "VCI", "1.0",
                new UsbConfiguration[]{config}, "VCI-USB", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "VCI-USB";
                    }
                });
        // The true argument marks the device as permitted. Idling the main looper lets the attach
        // receivers run before the method returns.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selfTestReportsEveryLineOfTheVci() throws Exception {
        exec("startSelfTest");
        // Collecting the item numbers in a set means a repeated item makes the size check fail
        // even when every result passes.
        assertTrue(take("SELF_TEST_STATE", null, T).getBooleanValue("data"));
        Set<Integer> passed = new HashSet<>();
        for (int i = SelfTester.J1587_232; i <= SelfTester.V8V_SINGAL; i++) {
            JSONObject result = data("SELF_TEST_RESULT");
            assertTrue(result.getBooleanValue("state"));
            passed.add(result.getIntValue("item"));
        }
        assertEquals(SelfTester.V8V_SINGAL - SelfTester.J1587_232 + 1, passed.size());
    }

    @Test
    public void vciInformationVoltageAndFirmwareUpgradeNeedTheVci() throws Exception {
        // With no VCI plugged in, an upgrade answers 1 and the voltage reads 0.
        exec("vciFwUpgrade");
        assertEquals("no channel", 1, take("VCI_FW_UPGRADE", null, T).getIntValue("data"));
        exec("getVoltage");
        assertEquals(0f, data("VEHICLE_VOLTAGE").getFloatValue("voltage"), 0.001f);

        Application app = RuntimeEnvironment.getApplication();
        plugUsbVci(app);
        // The property is set before getVCIInfo and stays set until the voltage read at the end of
        // the test.
        System.setProperty("draronex.vci.voltage", "0x0001300C");
        exec("getVCIInfo");
        JSONObject info = data("VCI_INFO");
        assertEquals(58, info.getIntValue("vciType"));
        assertEquals("vci3a", info.getString("vciName"));
        // localFwVersion is 0 here because no firmware file exists yet, and the upgrade then
        // answers 2.
        assertEquals(0, info.getIntValue("localFwVersion"));
        exec("vciFwUpgrade");
        assertEquals("no firmware file", 2, take("VCI_FW_UPGRADE", null, T).getIntValue("data"));

        // firmware 0x1234 (its first two bytes, little-endian) is flashed into the VCI
        File bin = new File(info.getString("vciLocalFilePath"));
        bin.getParentFile().mkdirs();
        Files.write(bin.toPath(), new byte[]{0x34, 0x12, 1, 2, 3, 4});
        exec("vciFwUpgrade");
        assertEquals(0, take("VCI_FW_UPGRADE", null, T).getIntValue("data"));
        exec("getVCIInfo");
        info = data("VCI_INFO");
        // After flashing, the version read from the VCI and the local file's version are both
        // expected to be 0x1234.
        assertEquals(0x1234, info.getIntValue("vciFwVersion"));
        assertEquals(0x1234, info.getIntValue("localFwVersion"));

        exec("getVoltage");
        JSONObject voltage = data("VEHICLE_VOLTAGE");
        // With the property set, the reading is expected to be flagged as overflow and to be 12.3
        // V.
        assertTrue(voltage.getBooleanValue("overflow"));
        assertEquals(12.3f, voltage.getFloatValue("voltage"), 0.001f);
    }

    @Test
    public void bondedAndScannedBluetoothVcisAreListedAndChosen() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Two devices are known but only the VCI is bonded, so the bonded list holds exactly one
        // entry.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(phone).setName("Phone");
        BluetoothDevice vci = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(vci).setName("VCI-985990000001");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(vci)));

        exec("getBoundBluetoothAsyn");
        JSONArray bonded = take("BLUETOOTH_LIST", null, T).getJSONArray("data");
        assertEquals(1, bonded.size());
        assertEquals("VCI-985990000001", bonded.getJSONObject(0).getString("name"));

        // by name: the first device of the 15 s BLE scan whose name has the keyword
        exec("getBoundBluetooth", JSON.parseObject("{\"name\":\"VCI\"}"));
        long until = System.currentTimeMillis() + T;
        // The scan starts away from the test thread, so the test polls until a LeScanCallback is
        // registered or T runs out.
        while (shadowOf(adapter).getLeScanCallbacks().isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            // The phone is reported first; its name lacks the keyword, so the VCI found second is
            // the one expected in the list.
            callback.onLeScan(phone, -60, new byte[0]);
            callback.onLeScan(vci, -50, new byte[0]);
        }
        // Advancing the main looper clock by 15 s ends the scan period so the list is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        JSONArray found = take("BLUETOOTH_LIST", null, T).getJSONArray("data");
        assertEquals(1, found.size());
        assertEquals("00:11:22:33:44:02", found.getJSONObject(0).getString("mac"));

        // with no VCI chosen yet, the profile takes the bonded device as the VCI
        JSONObject user = JSON.parseObject(awaitAnswer(exec("getApplicationProfile"), T).getStrMessage())
                .getJSONObject("userProfile");
        assertEquals("00:11:22:33:44:02", user.getJSONObject("lastBluetoothDevice").getString("mac"));
        assertEquals(1, user.getJSONArray("favouriteBluetoothDevices").size());
    }

    @Test
    public void boschVdiIsBoundWhenItAnswersWithTheSerialNumber() throws Exception {
        // the hotspot service takes every serial number; the VDI on it answers the discovery with its own
        LocalVdi vdi = LocalVdi.start();
        try {
            exec("bindSerialNo", LocalVdi.serial());
            JSONObject bound = data("EVENT_BOCSH_VDI_BIND");
            assertTrue(bound.getBooleanValue("isBin"));
            assertTrue(bound.getBooleanValue("result"));
            assertEquals("127.0.0.1", bound.getJSONObject("newResponse").getString("ip"));

            // A serial number the VDI does not answer to still gives isBin true, but result false.
            exec("bindSerialNo", "VDI0002");
            JSONObject other = data("EVENT_BOCSH_VDI_BIND");
            assertTrue(other.getBooleanValue("isBin"));
            assertFalse("the VDI has another serial number", other.getBooleanValue("result"));

            // unbinding puts the placeholder serial number in its place
            DiagnosticApplicationPlugin.applicationContext.getBoschVdiManager().unBindSerialNo();
            JSONObject unbound = data("EVENT_BOCSH_VDI_BIND");
            assertFalse(unbound.getBooleanValue("isBin"));
            assertTrue(unbound.getBooleanValue("result"));
        } finally {
            SocketService.getInstance().closeSocket();
            vdi.stop();
        }
    }
}
