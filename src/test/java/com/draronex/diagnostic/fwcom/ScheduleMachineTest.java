/*
 * Drives a ScheduleMachine subclass through start, message handling, stop and a second start.
 * Recorder puts each handled message's what and its thread's name into a blocking queue, so the
 * test thread can wait up to five seconds for work done on the machine's thread. The name passed
 * to super shows up as that thread's name, which proves the messages did not run on the test
 * thread.
 */
package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScheduleMachineTest {

    /**
     * Message 1 throws to show that a failing handler does not stop the loop; failStart makes
     * onStart throw.
     */
    private static class Recorder extends ScheduleMachine {
        final LinkedBlockingQueue<String> handled = new LinkedBlockingQueue<>();
        boolean failStart;

        Recorder() {
            super("Recorder$1");
        }

        @Override
        protected void onStart() throws Exception {
            // The base start-up runs first, so the failure comes after the base class has done its
            // own start work.
            super.onStart();
            if (failStart) {
                throw new Exception("device missing");
            }
        }

        @Override
        protected void handleMessage(Message msg) throws IOException {
            if (msg.what == 1) {
                throw new IOException("broken frame");
            }
            handled.add(msg.what + "@" + Thread.currentThread().getName());
        }
    }

    @Test
    public void messagesRunOnOwnThreadUntilStop() throws Exception {
        Recorder machine = new Recorder();
        // Before start there is no handler; this variant returns null instead of throwing.
        assertNull(machine.getScheduleHandlerIfAvailable());
        assertTrue(machine.start());
        assertTrue(machine.isRunning());

        // a message whose handler throws does not end the thread
        machine.getScheduleHandler().sendEmptyMessage(1);
        machine.getScheduleHandler().sendEmptyMessage(2);
        // Message 2 still arrives after message 1 threw, so the thread survived the IOException.
        String record = machine.handled.poll(5, TimeUnit.SECONDS);
        assertEquals("2@Recorder$1", record);

        machine.stop();
        assertFalse(machine.isRunning());
        // After stop the handler is gone, and getScheduleHandler throws IllegalStateException
        // instead of returning null.
        assertNull(machine.getScheduleHandlerIfAvailable());
        try {
            machine.getScheduleHandler();
            fail("handler of a stopped machine");
        } catch (IllegalStateException expected) {
        }

        // it can run again after a stop
        assertTrue(machine.start());
        machine.getScheduleHandler().sendEmptyMessage(3);
        // The restarted thread carries the same name.
        assertEquals("3@Recorder$1", machine.handled.poll(5, TimeUnit.SECONDS));
        machine.stop();
    }

    @Test
    public void failedStartLeavesMachineStopped() {
        Recorder machine = new Recorder();
        machine.failStart = true;
        // A throwing onStart makes start return false and leaves the machine not running with no
        // handler.
        assertFalse(machine.start());
        assertFalse(machine.isRunning());
        assertNull(machine.getScheduleHandlerIfAvailable());
    }
}
