/*
 * Checks SyncObject's timed wait. With no signal, wait returns false after about the given number
 * of milliseconds. When another thread signals, wait returns true early and hands over the user
 * state that thread set. Both tests take the lock with tryLock before waiting and unlock
 * afterwards.
 */
package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SyncObjectTest {

    @Test
    public void waitTimesOutWithoutMonitor() {
        SyncObject sync = new SyncObject();
        assertTrue(sync.tryLock());
        long begin = System.nanoTime();
        assertFalse(sync.wait(200));
        long elapsedMs = (System.nanoTime() - begin) / 1000000;
        // The 190 to 3000 ms window allows timer jitter around the 200 ms timeout but catches a
        // wait that returns at once or hangs.
        assertTrue("waited " + elapsedMs + " ms", elapsedMs >= 190 && elapsedMs < 3000);
        // No signaller ran, so the user state stays null.
        assertNull(sync.getUserState());
        sync.unlock();
    }

    @Test
    public void signalFromOtherThreadPassesUserState() throws Exception {
        final SyncObject sync = new SyncObject();
        assertTrue(sync.tryLock());
        Thread signaller = new Thread(new Runnable() {
            @Override
            public void run() {
                MiscUtils.sleep(100);
                // the waiter releases the lock while it waits, as the download callback expects
                boolean locked = sync.tryLock();
                // 404 is stored only if the signaller got the lock, so the later check of 404
                // proves the waiter released it while waiting; -1 marks the other case.
                sync.setUserState(locked ? 404 : -1);
                sync.signAll();
                sync.unlock();
            }
        });
        signaller.start();
        long begin = System.nanoTime();
        // The timeout is five minutes, but the next line requires a return within five seconds, so
        // the wake-up came from signAll and not from the timeout.
        assertTrue(sync.wait(5 * 60 * 1000));
        assertTrue((System.nanoTime() - begin) / 1000000 < 5000);
        assertEquals(404, sync.getUserState());
        sync.unlock();
        // The join has a limit so that a stuck signaller cannot hang the test.
        signaller.join(5000);
    }
}
