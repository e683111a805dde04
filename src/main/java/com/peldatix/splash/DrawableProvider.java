package com.peldatix.splash;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a frame name into a Drawable. The stream of the last frame stays open until the next
 * frame is read or closeLastStream is called.
 */
public abstract class DrawableProvider {
    private static final String TAG = "DrawableProvider";

    private InputStream lastStream;

    protected abstract InputStream openFrame(String name) throws IOException;

    /** Resources that give the frames their density, or null for the default density. */
    protected Resources getResources() {
        return null;
    }

    /**
     * @return the frame, or null when it cannot be opened or decoded
     */
    public synchronized Drawable getDrawable(String name) {
        closeLastStream();
        if (name == null) {
            return null;
        }
        try {
            InputStream in = openFrame(name);
            lastStream = in;
            Resources res = getResources();
            return res != null ? Drawable.createFromResourceStream(res, null, in, name)
                    : Drawable.createFromStream(in, name);
        } catch (IOException e) {
            Log.w(TAG, "frame " + name + " not readable: " + e.getMessage());
            return null;
        }
    }

    public synchronized void closeLastStream() {
        if (lastStream == null) {
            return;
        }
        try {
            lastStream.close();
        } catch (IOException e) {
            Log.w(TAG, "closing frame stream: " + e.getMessage());
        }
        lastStream = null;
    }
}
