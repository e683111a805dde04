/*
 * Checks that UIPackageInstaller rejects a UI archive without index.html: install returns false,
 * and no directory named 9.9 is left in the UI directory.
 */
package com.draronex.appcore;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.draronex.appcore.ui.UIPackageInstaller;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.settings.ApplicationSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UIPackageUpdaterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packageWithoutIndexHtmlIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The name ui_9.9.zip pairs with the 9.9 directory that the final assertion looks for.
        File bad = tmp.newFile("ui_9.9.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad))) {
            // readme.txt is the only entry, so the archive has no index.html.
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("no page".getBytes(StandardCharsets.UTF_8));
        }
        assertFalse(new UIPackageInstaller(context, ApplicationSettings.getInstance(context)).install(bad.getPath()));
        assertFalse(new File(UIPackageFileManager.getUIDir(context), "9.9").exists());
    }
}
