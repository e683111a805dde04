package com.draronex.appcore.datastreamplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataStreamPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordedFramesPlayBackInOrder() throws Exception {
        File record = tmp.newFile("stream.dat");
        RandomAccessFile file = new RandomAccessFile(record, "rw");
        DataStreamFrame.writeHeader(file, 0);
        long prev = 0;
        for (int i = 0; i < 3; i++) {
            DiagnosticMessage.CDSMessage cds = new DiagnosticMessage.CDSMessage();
            cds.title = "frame" + i;
            DataStreamFrame frame = new DataStreamFrame();
            frame.setTimestamp(1000 + i * 10);
            frame.setContent(ZipUtils.compressForGzip(JSON.toJSONString(cds)));
            prev = frame.appendTo(file, prev);
        }
        DataStreamFrame.writeHeader(file, 3);
        file.close();

        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        DataStreamPlayer player = new DataStreamPlayer(record.getPath(), new IDataStreamPlayerListener() {
            @Override
            public void onDataStreamPlayNotify(DataStreamPlayerNotification n) {
                events.add(n.getState() + ":" + n.getFrameCount() + ":"
                        + (n.getFrameData() == null ? "" : n.getFrameData().title));
            }
        });
        assertTrue(player.start());
        long deadline = System.currentTimeMillis() + 5000;
        while (player.isRunning() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[START:3:, FRAME:3:frame0, FRAME:3:frame1, FRAME:3:frame2, STOP:3:]", events.toString());
    }
}
