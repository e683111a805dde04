package com.draronex.diagnostic.fwcom.servicedriver.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientListener;

import localcloud.LocalCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadRunsThroughTheSchedulerAndReportsToTheListener() throws Exception {
        File root = tmp.newFolder("cloud");
        byte[] data = new byte[200 * 1024];
        new Random(9).nextBytes(data);
        Files.write(new File(root, "ui_1.0.zip").toPath(), data);
        LocalCloud cloud = LocalCloud.start(root, 0, 0);
        final DownloadServiceClient client = new DownloadServiceClient(RuntimeEnvironment.getApplication());
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch end = new CountDownLatch(1);
        client.addListener(new IServiceClientListener() {
            @Override
            public void onServiceConnected(ClientBaseImpl<?, ?> c) {
                events.add("connected");
            }

            @Override
            public void onServiceDisconnected(ClientBaseImpl<?, ?> c) {
                events.add("disconnected");
            }

            @Override
            public void onServiceResult(ClientBaseImpl<?, ?> c, ServiceInvokeNotification result) {
                DownloadNotification n = (DownloadNotification) result;
                if (events.size() == 1) {
                    // A slow listener: the downloader goes on meanwhile.
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                if (c == client && n.getClientId() == client.getClientId()) {
                    events.add(n.getServiceName() + " " + n.getState() + " " + n.getErrorCode());
                }
                if ("END".equals(n.getState())) {
                    end.countDown();
                }
            }
        });
        try {
            DownloadParameter p = new DownloadParameter();
            p.setServiceName("downloadAndInstallUI");
            p.setShowProgress(true);
            p.setTargetDir(new File(tmp.getRoot(), "ui").getPath());
            assertFalse(client.download(p));
            p.setUrls(new String[]{cloud.httpBase() + "files/ui_1.0.zip"});
            assertTrue(client.download(p));
            assertTrue(end.await(30, TimeUnit.SECONDS));

            // Each notification is seen in the state it was posted in, although the downloader
            // changes one object throughout and the first listener call is slow.
            assertEquals("DownloadServiceClient", client.getName());
            assertEquals("connected", events.get(0));
            assertEquals("downloadAndInstallUI START 0", events.get(1));
            assertEquals("downloadAndInstallUI PROGRESS 0", events.get(2));
            assertEquals("downloadAndInstallUI END 0", events.get(events.size() - 1));
            assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "ui/ui_1.0.zip").toPath()));

            client.disconnect();
            assertEquals("disconnected", events.get(events.size() - 1));
        } finally {
            cloud.stop();
        }
    }
}
