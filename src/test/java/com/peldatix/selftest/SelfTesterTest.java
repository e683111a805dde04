package com.peldatix.selftest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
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
}
