/*
 * Checks the lifecycle of ApplicationContext under Robolectric. Start is called twice and must
 * announce readiness once and bring up the download connection and both managers. An uninstall
 * request and a Bluetooth broadcast must then reach the listeners, even though an earlier listener
 * throws. Stop, also called twice, must announce disconnection once, shut those services down and
 * stop forwarding broadcasts. Both listeners are dynamic proxies that write to one shared call
 * log, and a latch lets the test wait for the uninstall event, which arrives asynchronously.
 */
package com.draronex.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draronex.diagnostic.dpack.InstallerSingleton;
import com.draronex.settings.ApplicationEnvironmentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApplicationContextTest {
    /**
     * Synchronized because the proxy may record calls from the installer's thread while the test
     * thread reads; count() also locks it, since iterating a synchronized list requires holding
     * its lock.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counted down by the first onPMUninstallCompleted, so the test can block until that callback
     * has happened.
     */
    private final CountDownLatch uninstalled = new CountDownLatch(1);

    /** A listener that records each call as "name[args]"; a second one that always throws. */
    private IApplicationContextListener recorder(final boolean failing) {
        // One handler serves every interface method, so each listener callback is logged by name
        // without a method-by-method implementation.
        return (IApplicationContextListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IApplicationContextListener.class}, (proxy, method, args) -> {
                    // Object methods must answer normally: identity equality and an identity hash
                    // keep registration and removal working, and toString returns a fixed label.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
                    }
                    // Checked after the Object branch, so the failing listener can still be
                    // compared and hashed while every listener callback on it throws.
                    if (failing) {
                        throw new IllegalStateException("listener fails");
                    }
                    // A callback with no arguments logs as "name[]"; one with an int logs as
                    // "name[value]" through Arrays.toString, which is the form the assertions
                    // below match.
                    calls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
                    if (method.getName().equals("onPMUninstallCompleted")) {
                        uninstalled.countDown();
                    }
                    return null;
                });
    }

    /**
     * Matches by prefix, so "onBluetoothStateChanged" counts every such call whatever its
     * argument.
     */
    private int count(String prefix) {
        int n = 0;
        synchronized (calls) {
            for (String c : calls) {
                n += c.startsWith(prefix) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void startsOnceForwardsEventsAndStops() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric has no shared storage volume until one is added.
        ShadowEnvironment.addExternalDir(app.getCacheDir().getPath() + "/sdcard");
        ApplicationContext ctx = new ApplicationContext(new ApplicationEnvironmentBuilder(app));
        // The throwing listener is registered first, so forwarding to the recording listener must
        // survive an exception from an earlier one.
        ctx.addApplicationContextListener(recorder(true));
        ctx.addApplicationContextListener(recorder(false));

        ctx.start();
        // The second start must do nothing: exactly one onPMReady is expected below.
        ctx.start();
        assertEquals(1, count("onPMReady"));
        assertTrue(ctx.getDownloadService().isConnected());
        assertTrue(ctx.getIBMManager().isRunning());
        assertTrue(ctx.getBinLocalManage().isRunning());

        // Installer events reach the listeners in the UI's form, past a listener that throws.
        ctx.getDiagnosticPackageManager().uninstall("NO_SUCH_PACKAGE");
        // Uninstalling an unknown id still ends in a completion callback; the entry checked below
        // is the argument list exactly as the listener received it.
        assertTrue(uninstalled.await(10, TimeUnit.SECONDS));
        assertTrue(calls.contains("onPMUninstallCompleted[NO_SUCH_PACKAGE, true, 0, null]"));

        Intent bt = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        app.sendBroadcast(bt);
        // Robolectric holds broadcasts on the paused main looper, so it must be idled before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("onBluetoothStateChanged[" + BluetoothAdapter.STATE_ON + "]"));

        ctx.stop();
        // The repeated stop must not announce a second disconnect.
        ctx.stop();
        // Resets the installer singleton so its state does not leak into other tests.
        InstallerSingleton.release();
        assertEquals(1, count("onPMDisconnect"));
        assertFalse(ctx.getDownloadService().isConnected());
        assertFalse(ctx.getIBMManager().isRunning());
        assertFalse(ctx.getBinLocalManage().isRunning());
        // The same broadcast after stop must not be forwarded, so the count stays at one.
        app.sendBroadcast(bt);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("onBluetoothStateChanged"));
    }
}
