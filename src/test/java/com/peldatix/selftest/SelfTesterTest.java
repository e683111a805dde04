package com.peldatix.selftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs SelfTester against the native stand-ins libjniselftest.so and libselftest.so (stubs/native). */
@RunWith(RobolectricTestRunner.class)
public class SelfTesterTest {

    private Map<Integer, Boolean> run(SelfTester[] holder, int[] items, String soPath) throws Exception {
        Map<Integer, Boolean> results = new ConcurrentHashMap<>();
        CountDownLatch done = new CountDownLatch(items.length);
        holder[0] = new SelfTester(RuntimeEnvironment.getApplication(), (item, ok) -> {
            results.put(item, ok);
            done.countDown();
        });
        holder[0].start(items, soPath);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return results;
    }

    @Test
    public void eachItemIsReportedFromTheLoadedSelfTestLibrary() throws Exception {
        SelfTester[] tester = new SelfTester[1];
        // the default library, found beside libjniselftest.so: known items pass, an unknown code fails
        Map<Integer, Boolean> results = run(tester, new int[] {SelfTester.J1587_232, SelfTester.V8V_SINGAL, 0x30}, null);
        assertEquals(Map.of(SelfTester.J1587_232, true, SelfTester.V8V_SINGAL, true, 0x30, false), results);
        assertEquals(false, tester[0].getState());

        // a library that can't be loaded fails every item
        results = run(tester, new int[] {SelfTester.CAN_BUS}, "/nonexistent/libselftest.so");
        assertEquals(Map.of(SelfTester.CAN_BUS, false), results);
    }
}
