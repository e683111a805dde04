/*
 * Checks which UI version folder is reported as newest. Only folders containing index.html count,
 * and versions compare part by part, so 1.10.0 beats 1.9.0. A 2.0.0 folder without index.html and
 * a 3.0.0.zip file are passed over.
 */
package com.draronex.diagnostic.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UIPackageFileManagerTest {

    /**
     * Creates <UI dir>/<version>, adding an empty index.html when asked. mkdirs must succeed, so
     * each version can be made only once per test.
     */
    private static File uiVersion(Context context, String version, boolean withIndex) throws Exception {
        File dir = new File(UIPackageFileManager.getUIDir(context), version);
        assertTrue(dir.mkdirs());
        if (withIndex) {
            assertTrue(new File(dir, "index.html").createNewFile());
        }
        return dir;
    }

    @Test
    public void newestVersionWithIndexHtmlWins() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no version folders present, the result is the empty string.
        assertEquals("", UIPackageFileManager.getNewestUIDir(context));

        uiVersion(context, "1.9.0", true);
        File newest = uiVersion(context, "1.10.0", true);
        uiVersion(context, "2.0.0", false);
        assertTrue(new File(UIPackageFileManager.getUIDir(context), "3.0.0.zip").createNewFile());

        assertEquals(newest.getPath(), UIPackageFileManager.getNewestUIDir(context));
    }
}
