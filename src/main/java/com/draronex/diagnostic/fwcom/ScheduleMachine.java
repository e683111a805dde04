package com.draronex.diagnostic.fwcom;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

/**
 * A machine with its own message thread. The thread exists from start until stop; messages sent
 * through getScheduleHandler() run handleMessage on it. An exception thrown by handleMessage is
 * logged and the thread goes on with the next message.
 */
public abstract class ScheduleMachine extends MachineBase {
    protected static final String TAG = "ScheduleMachine";

    private final String threadName;
    private final Object handlerSyncroot = new Object();
    private HandlerThread scheduleThread;
    private Handler scheduleHandler;

    protected ScheduleMachine() {
        this(null);
    }

    protected ScheduleMachine(String threadName) {
        this.threadName = threadName;
    }

    /**
     * Starts the message thread, then runs onStart. When onStart fails the thread is ended again.
     */
    @Override
    public boolean start() {
        if (isRunning()) {
            return true;
        }
        startScheduleThread();
        boolean started = super.start();
        if (!started) {
            quitScheduleThread();
        }
        return started;
    }

    /**
     * Runs onStop, then ends the message thread; messages still queued are dropped.
     */
    @Override
    public void stop() {
        super.stop();
        quitScheduleThread();
    }

    private void startScheduleThread() {
        synchronized (handlerSyncroot) {
            if (scheduleHandler != null) {
                return;
            }
            String name = threadName != null && threadName.length() > 0 ? threadName : getClass().getSimpleName();
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            Looper looper = thread.getLooper();
            scheduleThread = thread;
            scheduleHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    dispatchScheduleMessage(msg);
                }
            };
        }
    }

    private void quitScheduleThread() {
        HandlerThread thread;
        synchronized (handlerSyncroot) {
            thread = scheduleThread;
            if (scheduleHandler != null) {
                scheduleHandler.removeCallbacksAndMessages(null);
            }
            scheduleHandler = null;
            scheduleThread = null;
        }
        if (thread != null) {
            thread.quit();
        }
    }

    private void dispatchScheduleMessage(Message msg) {
        if (!isRunning()) {
            return;
        }
        try {
            handleMessage(msg);
        } catch (Exception ex) {
            Log.e(TAG, getClass().getSimpleName() + " failed on message " + msg.what, ex);
        }
    }

    /**
     * The handler of the message thread.
     *
     * @throws IllegalStateException when the machine is not running
     */
    public Handler getScheduleHandler() {
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " is not running");
        }
        return handler;
    }

    /**
     * The handler of the message thread, or null when the machine is not running.
     */
    public Handler getScheduleHandlerIfAvailable() {
        if (!isRunning()) {
            return null;
        }
        synchronized (handlerSyncroot) {
            return scheduleHandler;
        }
    }

    /**
     * Runs on the message thread for every message sent through the schedule handler.
     */
    protected abstract void handleMessage(Message msg) throws IOException;
}
