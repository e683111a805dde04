package com.peldatix.splash;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;

/**
 * Plays the start-up frames, in name order, as the window background of the current activity and
 * holds the last one. It lives on the main thread and may outlive an activity: changeActivity
 * moves it to a new one.
 */
public class SplashAnimation {
    public static final int FRAME_INTERVAL = 80;
    private static final int MSG_FRAME = 1;

    private final String[] frames;
    private final DrawableProvider provider;
    private final Handler handler;
    private Activity activity;
    private int next;
    private boolean running;
    private boolean firstRun = true;
    private int firstTimeFirstFrameInterval = FRAME_INTERVAL;

    public SplashAnimation(Activity activity, String[] frames, DrawableProvider provider) {
        this.activity = activity;
        this.frames = frames == null ? new String[0] : frames.clone();
        Arrays.sort(this.frames);
        this.provider = provider;
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_FRAME) {
                    showNextFrame();
                }
            }
        };
    }

    public void changeActivity(Activity activity) {
        this.activity = activity;
    }

    /** How long the first frame stays on the first run only; later runs use FRAME_INTERVAL. */
    public void setFirstTimeFirstFrameInterval(int ms) {
        this.firstTimeFirstFrameInterval = ms;
    }

    /**
     * Plays on from the current frame (from the first after stop); an animation that reached its
     * end shows its last frame again on the current activity.
     */
    public void start() {
        if (frames.length == 0) {
            return;
        }
        running = true;
        handler.removeMessages(MSG_FRAME);
        handler.sendEmptyMessage(MSG_FRAME);
    }

    /** Freezes on the frame shown now. */
    public void pause() {
        running = false;
        handler.removeMessages(MSG_FRAME);
    }

    /** Ends the animation and takes the frame off the window; start plays it from the beginning. */
    public void stop() {
        pause();
        next = 0;
        Activity a = activity;
        if (a != null) {
            a.getWindow().setBackgroundDrawable(null);
        }
        provider.closeLastStream();
    }

    public void closeLastFrameStream() {
        provider.closeLastStream();
    }

    public boolean isRunning() {
        return running;
    }

    private void showNextFrame() {
        if (!running) {
            return;
        }
        int shown = next;
        Drawable drawable = provider.getDrawable(frames[shown]);
        Activity a = activity;
        if (drawable != null && a != null && !a.isFinishing()) {
            a.getWindow().setBackgroundDrawable(drawable);
        }
        int delay = FRAME_INTERVAL;
        if (shown == 0 && firstRun) {
            delay = firstTimeFirstFrameInterval;
        }
        firstRun = false;
        if (shown < frames.length - 1) {
            next = shown + 1;
            handler.sendEmptyMessageDelayed(MSG_FRAME, delay);
        }
    }
}
