package com.peldatix;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The size of the activity's display: the whole screen in pixels (system bars included) and its
 * diagonal in inches from the display's physical densities.
 */
public class ScreenInfo {
    private final int screenWidth;
    private final int screenHeight;
    private final double screenInch;

    public ScreenInfo(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        float xdpi = metrics.xdpi > 0 ? metrics.xdpi : metrics.densityDpi;
        float ydpi = metrics.ydpi > 0 ? metrics.ydpi : metrics.densityDpi;
        if (xdpi <= 0 || ydpi <= 0) {
            screenInch = 0;
        } else {
            double w = screenWidth / (double) xdpi;
            double h = screenHeight / (double) ydpi;
            screenInch = Math.sqrt(w * w + h * h);
        }
    }

    public double getScreenInch() {
        return screenInch;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
