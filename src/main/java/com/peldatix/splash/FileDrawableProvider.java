package com.peldatix.splash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Frames from files: an absolute name is read as it is, a bare name from the launcher's splash
 * folder (the debug frames MainActivity lists there).
 */
public class FileDrawableProvider extends DrawableProvider {
    public static final String DEFAULT_DIR = "/mnt/internal_sd/Diagnosis/launcher/www/img/splash";

    private final File dir;

    public FileDrawableProvider() {
        this(DEFAULT_DIR);
    }

    public FileDrawableProvider(String dir) {
        this.dir = new File(dir);
    }

    @Override
    protected InputStream openFrame(String name) throws IOException {
        File file = new File(name);
        return new FileInputStream(file.isAbsolute() ? file : new File(dir, name));
    }
}
