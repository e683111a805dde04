/*
 * Captures a view into an ARGB bitmap on the main thread. A Builder collects the context, target,
 * screenshot type and listener, and build() makes a Screenshot whose handler is bound to the
 * context's main looper. start() calls onPreStart at once on the caller's thread and then posts
 * capture(). capture() sizes the bitmap from the view, or from its content height for a long shot,
 * paints it white, draws the view and reports through the listener. The three failures it checks
 * for reach onFail as ERROR_* codes instead of being thrown.
 */
package com.draronex.diagnostic.fwcom.print.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Draws a view into a bitmap: what it shows, or its whole content (a long screenshot of a web
 * view or a scrolling container). Made with Screenshot.Builder.
 */
public class Screenshot {
    public static final int ERROR_NO_TARGET = 1;
    public static final int ERROR_EMPTY_VIEW = 2;
    public static final int ERROR_OUT_OF_MEMORY = 3;

    private final Handler handler;
    private final View target;
    private final boolean longScreenshot;
    private final ScreenshotListener listener;

    private Screenshot(Builder builder) {
        // Bound to the main looper so that capture() touches the view on the UI thread, whatever
        // thread calls start().
        this.handler = new Handler(builder.context.getMainLooper());
        this.target = builder.target;
        this.longScreenshot = builder.longScreenshot;
        this.listener = builder.listener;
    }

    /**
     * Calls onPreStart, then captures on the main thread and reports the bitmap or the failure.
     */
    public void start() {
        if (listener != null) {
            listener.onPreStart();
        }
        // Posting rather than calling runs the capture after the current main-thread task, even
        // when start() itself is called on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        });
    }

    private void capture() {
        // Without a listener there is nobody to hand a result to, so nothing is drawn.
        if (listener == null) {
            return;
        }
        if (target == null) {
            listener.onFail(ERROR_NO_TARGET, "no target view");
            return;
        }
        int width = target.getWidth();
        // Only the height grows for a long shot; the width is always the view's own width, so
        // content scrolled sideways beyond it is cut off.
        int height = longScreenshot ? contentHeight(target) : target.getHeight();
        // A view that has not been laid out has a size of 0, and createBitmap throws
        // IllegalArgumentException for a side of 0 or less.
        if (width <= 0 || height <= 0) {
            listener.onFail(ERROR_EMPTY_VIEW, "the view has no size");
            return;
        }
        Bitmap bitmap;
        try {
            // ARGB_8888 takes 4 bytes a pixel, so a 1080x20000 long shot needs about 86 MB; that
            // is why OutOfMemoryError is caught here.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            listener.onFail(ERROR_OUT_OF_MEMORY, "no memory for a " + width + "x" + height + " bitmap");
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        // A white background keeps transparent parts of the view from coming out transparent in
        // the bitmap.
        canvas.drawColor(Color.WHITE);
        // View.draw paints the content from its top; the visible part is where the view is scrolled to.
        if (!longScreenshot) {
            // For example, a view scrolled to y=500 is drawn shifted up by 500 px, so the part on
            // screen lands at the bitmap's top.
            canvas.translate(-target.getScrollX(), -target.getScrollY());
        }
        target.draw(canvas);
        listener.onSuccess(bitmap, longScreenshot);
    }

    private static int contentHeight(View view) {
        int height = view.getHeight();
        if (view instanceof WebView) {
            float density = view.getResources().getDisplayMetrics().density;
            // getContentHeight is in CSS pixels, so it is scaled by density: 3000 at density 2.5
            // gives 7500 px, and the view's own height is the floor.
            return Math.max(height, Math.round(((WebView) view).getContentHeight() * density));
        }
        // A container with one child, such as a ScrollView, counts as tall as its child plus its
        // own vertical padding; for example, a child of 4000 with padding 16+16 gives 4032.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 1) {
            View child = ((ViewGroup) view).getChildAt(0);
            return Math.max(height, child.getHeight() + view.getPaddingTop() + view.getPaddingBottom());
        }
        return height;
    }

    public static class Builder {
        private final Context context;
        private View target;
        private boolean longScreenshot;
        private ScreenshotListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        /**
         * @param longScreenshot true for the view's whole content, false for what it shows
         */
        public Builder setScreenshotType(boolean longScreenshot) {
            this.longScreenshot = longScreenshot;
            return this;
        }

        public Builder setScreenshotListener(ScreenshotListener listener) {
            this.listener = listener;
            return this;
        }

        public Screenshot build() {
            return new Screenshot(this);
        }
    }
}
