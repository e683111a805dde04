package com.peldatix.selftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs SelfTester against the native stand-ins libjniselftest.so and libselftest.so (stubs/native). */
@RunWith(RobolectricTestRunner.class)
public class SelfTesterTest {

    @Test
    public void theRunEndsWithItsLastItem() throws Exception {
        CountDownLatch done = new CountDownLatch(2);
        SelfTester tester = new SelfTester(RuntimeEnvironment.getApplication(), (item, ok) -> done.countDown());
        tester.start(new int[] {SelfTester.J1587_232, SelfTester.V8V_SINGAL}, null);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // a finished run no longer blocks the next one
        assertFalse(tester.getState());
    }

    /** Waits for the latch, at most ms. */
    private static void await(CountDownLatch latch, long ms) {
        try {
            latch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aStartAfterStopWaitsForTheStoppedRun() throws Exception {
        List<String> results = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch inFirstRun = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        SelfTester tester = new SelfTester(RuntimeEnvironment.getApplication(), (item, ok) -> {
            results.add(item + ":" + ok);
            if (item == SelfTester.J1587_232) {
                // the first run stays busy with its first item until released
                inFirstRun.countDown();
                await(release, 10000);
            } else if (item == SelfTester.CAN_BUS) {
                // the second run stays busy until 300 ms after that
                await(release, 10000);
                await(new CountDownLatch(1), 300);
            } else if (item == SelfTester.V8V_SINGAL) {
                done.countDown();
            }
        });
        tester.start(new int[] {SelfTester.J1587_232, SelfTester.K_LINE, SelfTester.L_LINE}, null);
        assertTrue(inFirstRun.await(10, TimeUnit.SECONDS));
        tester.stop();
        Executors.newSingleThreadScheduledExecutor().schedule(release::countDown, 300, TimeUnit.MILLISECONDS);
        tester.start(new int[] {SelfTester.CAN_BUS, SelfTester.V8V_SINGAL}, null);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // the stopped run ran no further item and left the library to the new run
        assertEquals(Arrays.asList(SelfTester.J1587_232 + ":true", SelfTester.CAN_BUS + ":true",
                SelfTester.V8V_SINGAL + ":true"), results);
    }
}
