package com.draronex.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draronex.appcore.ui.EmbededUIManager;
import com.draronex.appcore.ui.UIPackageInstaller;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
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
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localcloud.LocalCloud;

@RunWith(RobolectricTestRunner.class)
public class UIPackageUpdaterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void zip(File file, String... namesAndTexts) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    @Test
    public void newestCloudUiIsFoundAndInstalledOverTheEmbeddedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File data = tmp.newFolder("data");
        zip(new File(data, "ui/ui_1.2.9.zip"), "index.html", "old");
        zip(new File(data, "ui/ui_1.2.10.zip"), "www/index.html", "new", "www/js/app.js", "run()");
        LocalCloud cloud = LocalCloud.start(data, 0, 0);
        ApplicationSettings settings = ApplicationSettings.getInstance(context);
        settings.getModelProfile().setVciCheckingVerUri(cloud.httpBase() + "vci/");
        UIPackageInstaller installer = new UIPackageInstaller(context, settings);

        // The embedded UI is packed from assets and installed first.
        EmbededUIManager embedded = new EmbededUIManager(context, null);
        assertEquals("1.0.0", embedded.getUIVserion());
        assertTrue(installer.install(embedded.releaseEmbededUISync()));
        assertEquals("1.0.0", settings.getUIPackage().getVersionName());

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<StateResult<UIVersionModel>> answer = new AtomicReference<>();
        new UIPackageUpdater(context, settings, settings.getModelProfile().getVciCheckingVerUri(), r -> {
            answer.set(r);
            done.countDown();
        }).checkNewVersion();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals("1.2.10", answer.get().data.ver);

        // A package without index.html is refused and changes nothing.
        File bad = tmp.newFile("ui_9.9.zip");
        zip(bad, "readme.txt", "no page");
        assertFalse(installer.install(bad.getPath()));
        assertEquals("1.0.0", settings.getUIPackage().getVersionName());

        // The download lands in the UI dir; preparing installs it (its only folder holds the page).
        File uiDir = new File(UIPackageFileManager.getUIDir(context));
        try (InputStream in = new URL(answer.get().data.url).openStream()) {
            Files.copy(in, new File(uiDir, "ui_1.2.10.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        installer.prepareUIPackage();
        File installed = new File(uiDir, "1.2.10");
        assertEquals("run()", new String(Files.readAllBytes(new File(installed, "js/app.js").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(uiDir, "ui_1.2.10.zip").exists());
        assertEquals(installed.getPath(), UIPackageFileManager.getNewestUIDir(context));
        assertEquals("1.2.10", settings.getApplicationProfile(true).getUiPackage().getVersionName());
        assertEquals(installed.getPath(), settings.getUIPackage().getPath());
        cloud.stop();
    }
}
