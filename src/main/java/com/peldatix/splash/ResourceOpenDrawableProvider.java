/*
 * Supplies splash frames from the app's bundled assets, along with the app's Resources so the
 * frames get the app's density.
 */
package com.peldatix.splash;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * Frames from the app's assets, folder start-anim.
 */
public class ResourceOpenDrawableProvider extends DrawableProvider {
    public static final String ASSET_DIR = "start-anim";

    private final Context context;

    public ResourceOpenDrawableProvider(Context context) {
        this.context = context;
    }

    @Override
    protected InputStream openFrame(String name) throws IOException {
        // A name such as a.png opens start-anim/a.png, because names are relative to the asset
        // root.
        return context.getAssets().open(ASSET_DIR + "/" + name);
    }

    @Override
    protected Resources getResources() {
        return context.getResources();
    }
}
