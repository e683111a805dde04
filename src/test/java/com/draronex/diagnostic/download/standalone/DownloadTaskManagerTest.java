package com.draronex.diagnostic.download.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import localcloud.LocalCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static DownloadParameter parameter(File dir, String... urls) {
        DownloadParameter p = new DownloadParameter();
        p.setServiceName("UserDefined");
        p.setShowProgress(true);
        p.setTargetDir(dir.getPath());
        p.setUrls(urls);
        return p;
    }

    @Test
    public void reportsEveryFileThenTheTaskCounts() throws Exception {
        File root = tmp.newFolder("cloud");
        byte[] data = new byte[200 * 1024];
        new Random(5).nextBytes(data);
        Files.write(new File(root, "data.bin").toPath(), data);
        LocalCloud cloud = LocalCloud.start(root, 0, 0);
        try {
            final List<String> events = Collections.synchronizedList(new ArrayList<String>());
            final int[] counts = new int[3];
            final CountDownLatch done = new CountDownLatch(1);
            DownloadTaskManager manager = new DownloadTaskManager(new IDownloadTaskListener() {
                private void add(String state, DownloadNotification n) {
                    events.add(state + " " + n.getUrl().substring(n.getUrl().lastIndexOf('/') + 1));
                }

                @Override
                public void onDownloadStart(DownloaderBase d, DownloadNotification n) {
                    add("START", n);
                }

                @Override
                public void onDownloadProgressChanged(DownloaderBase d, DownloadNotification n) {
                    add("PROGRESS", n);
                }

                @Override
                public void onDownloadCompleted(DownloaderBase d, DownloadNotification n) {
                    add("END" + n.getErrorCode(), n);
                }

                @Override
                public void onDownloadTaskCompleted(DownloaderBase d) {
                    counts[0] = d.getCompletedNum();
                    counts[1] = d.getFailedNum();
                    counts[2] = d.getCancelledNum();
                    done.countDown();
                }
            });
            File dir = new File(tmp.getRoot(), "downloads");
            assertTrue(manager.addTask(parameter(dir, cloud.httpBase() + "files/data.bin",
                    cloud.httpBase() + "files/none.bin")));
            assertTrue(done.await(30, TimeUnit.SECONDS));

            assertArrayEquals(new int[]{1, 1, 0}, counts);
            assertEquals("START data.bin", events.get(0));
            assertTrue(events.indexOf("PROGRESS data.bin") > 0);
            assertTrue(events.indexOf("END0 data.bin") < events.indexOf("START none.bin"));
            assertEquals("END30002 none.bin", events.get(events.size() - 1));
            assertArrayEquals(data, Files.readAllBytes(new File(dir, "data.bin").toPath()));

            assertFalse(manager.addTask(parameter(dir, "gopher://127.0.0.1/data.bin")));
            assertFalse(manager.addTask(parameter(dir)));
        } finally {
            cloud.stop();
        }
    }
}
