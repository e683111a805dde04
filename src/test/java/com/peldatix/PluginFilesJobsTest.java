/*
 * Exercises file jobs against real files and the test cloud server: storage tests create, copy,
 * list and delete nodes on disk, download tests fetch files written under the cloud directory, and
 * ECU data tests list, score, download, upload and delete files by key. Results arrive as events,
 * and because the ECU data manager queues its work ahead in time on a looper, next moves the main
 * looper clock by 10 ms between short take attempts rather than waiting once. storage and download
 * pair exec or a filter with next for the two event kinds checked most often.
 */
package com.peldatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ecudata.ECUDataManager;
import com.draronex.appcore.ecudata.EcuDataUtils;
import com.draronex.appcore.ecudata.IECUDataManagerEventListener;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Jobs on files: the page's file manager, user downloads, ECU data in the cloud and its local backups. */
public class PluginFilesJobsTest extends PluginTestBase {
    /**
     * 15-second budget for next and awaitAnswer.
     */
    private static final long T = 15000;

    /**
     * Builds an ordered JSONObject from key, value pairs, with true keeping insertion order; keys
     * must be Strings and the count even, or the cast or kv[i + 1] fails.
     */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Fills size bytes from a Random seeded with size, so the same size always gives the same
     * content; parent directories are created first and the bytes returned for comparison.
     */
    private static byte[] write(File f, int size) throws Exception {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return b;
    }

    /**
     * take() while the clock moves on: the ECU data manager queues its work 10 ms ahead on its own looper,
     * which Robolectric's paused clock would otherwise never reach.
     */
    private JSONObject next(String code, Predicate<JSONObject> match) throws Exception {
        long until = System.currentTimeMillis() + T;
        while (true) {
            // Each round moves the looper clock 10 ms, enough to reach one step queued 10 ms
            // ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // A 1 ms take only checks what has already arrived; its AssertionError means
                // nothing yet.
                return take(code, match, 1);
            } catch (AssertionError e) {
                // The last AssertionError is rethrown only once the wall-clock deadline has
                // passed.
                if (System.currentTimeMillis() > until) {
                    throw e;
                }
            }
        }
    }

    private JSONObject storage(String action, Object... args) throws Exception {
        exec(action, args);
        // Every storage job answers with one STORAGE_OPERATION_RESULT whose data holds optCode,
        // state and, for listings, list.
        return next("STORAGE_OPERATION_RESULT", null).getJSONObject("data");
    }

    /** The next USER_DOWNLOAD_STATE event's data in this state. */
    private JSONObject download(String state) throws Exception {
        // Events in other states are skipped by the predicate until one in the asked state
        // arrives.
        return next("USER_DOWNLOAD_STATE", e -> state.equals(e.getJSONObject("data").getString("state")))
                .getJSONObject("data");
    }

    @Test
    public void userStorageAddsListsCopiesAndRemovesRealFiles() throws Exception {
        // Report storage yields a single root ending in /Diagnosis/Report, which already exists as
        // a directory.
        JSONArray storages = JSON.parseArray(awaitAnswer(exec("getUserMaintainStorages", "Report"), T).getStrMessage());
        assertEquals(1, storages.size());
        String root = storages.getString(0);
        assertTrue(root, root.endsWith("/Diagnosis/Report") && new File(root).isDirectory());

        // The boolean says whether the node is a file: false makes the jobs directory, true makes
        // the empty notes.txt.
        assertTrue(storage("addStorageNode", root + "/jobs", false).getBooleanValue("state"));
        JSONObject added = storage("addStorageNode", root + "/notes.txt", true);
        assertEquals("ADD_NODE", added.getString("optCode"));
        assertTrue(added.getBooleanValue("state"));
        // Adding an existing file fails with state false.
        assertFalse(storage("addStorageNode", root + "/notes.txt", true).getBooleanValue("state"));
        Files.write(new File(root, "notes.txt").toPath(), "brake pads".getBytes());

        // Copying into jobs keeps the name, giving jobs/notes.txt with the same contents.
        assertTrue(storage("copyStorageNode", root + "/notes.txt", root + "/jobs").getBooleanValue("state"));
        assertEquals("brake pads", new String(Files.readAllBytes(new File(root, "jobs/notes.txt").toPath())));
        // The listing holds two entries, the directory jobs ahead of notes.txt.
        JSONArray nodes = storage("listStorageNodes", root, false).getJSONArray("list");
        assertEquals(2, nodes.size());
        assertEquals("jobs", nodes.getJSONObject(0).getString("name"));
        assertFalse(nodes.getJSONObject(0).getBooleanValue("isFile"));
        assertEquals("notes.txt", nodes.getJSONObject(1).getString("name"));

        // Removing the directory takes the copied file with it; a second removal reports false.
        JSONObject removed = storage("removeStorageNode", root + "/jobs");
        assertEquals("DEL_NODE", removed.getString("optCode"));
        assertTrue(removed.getBooleanValue("state"));
        assertFalse(new File(root, "jobs").exists());
        assertFalse(storage("removeStorageNode", root + "/jobs").getBooleanValue("state"));
    }

    @Test
    public void userDownloadFetchesTheFileFromTheCloud() throws Exception {
        // The 200000 bytes written under cloud/manuals are served at files/manuals/brakes.pdf.
        byte[] manual = write(file("cloud/manuals/brakes.pdf"), 200000);
        String url = cloud.httpBase() + "files/manuals/brakes.pdf";
        exec("download", url);
        // The events run START, then COMPLETED with the saved path and size, then TASK_END
        // counting 1 success and 0 failures.
        assertEquals(url, download("START").getString("url"));
        JSONObject done = download("COMPLETED");
        assertFalse(done.getBooleanValue("hasError"));
        assertEquals(200000, done.getLongValue("totalSize"));
        assertArrayEquals(manual, Files.readAllBytes(new File(done.getString("targetFile")).toPath()));
        JSONObject end = download("TASK_END");
        assertEquals(1, end.getIntValue("successNum"));
        assertEquals(0, end.getIntValue("failedNum"));

        // nothing to download, and a file the cloud does not have
        exec("download");
        // A download with no URL ends the task with errorCode 30101; a file the cloud lacks
        // completes with hasError and counts as one failure.
        assertEquals(30101, download("TASK_END").getIntValue("errorCode"));
        exec("download", cloud.httpBase() + "files/manuals/missing.pdf");
        assertTrue(download("COMPLETED").getBooleanValue("hasError"));
        assertEquals(1, download("TASK_END").getIntValue("failedNum"));
    }

    @Test
    public void ecuDataIsListedScoredAndDownloadedFromTheCloud() throws Exception {
        // The 4096-byte file under cloud/ecudata is listed as key bmw/e90/dme.bin when its parent
        // bmw/e90/ is listed.
        byte[] bin = write(file("cloud/ecudata/bmw/e90/dme.bin"), 4096);
        exec("listEcuDataFile", obj("parent_abs_path", "bmw/e90/"));
        JSONObject listed = next("ECU_DATA_LIST_FILE", null).getJSONObject("data");
        assertEquals(0, listed.getIntValue("errorCode"));
        JSONObject summary = listed.getJSONArray("objectSummaries").getJSONObject(0);
        assertEquals("bmw/e90/dme.bin", summary.getString("key"));
        assertEquals(4096, summary.getLongValue("size"));
        // local_exists is false before the download and true after it, together with
        // download_count 1.
        assertFalse(summary.getBooleanValue("local_exists"));

        // The score of 4 is echoed back as 4.0.
        exec("scoreEcuDataFile", obj("url", "bmw/e90/dme.bin", "score", 4));
        JSONObject scored = next("ECU_DATA_USER_SCORE", null).getJSONObject("data");
        assertEquals(0, scored.getIntValue("errorCode"));
        assertEquals(4.0, scored.getDoubleValue("score"), 0.001);

        // without a session the download logs in and ends at once; once logged in it downloads
        JSONObject key = obj("key", "bmw/e90/dme.bin", "bucket", "ecudata", "region", "local");
        exec("downloadEcuDataFile", key);
        JSONObject refused = download("COMPLETED");
        // Refusal carries errorCode 20001 with the key as url, and a LOGIN_RESULT follows; the
        // next attempt succeeds.
        assertEquals(20001, refused.getIntValue("errorCode"));
        assertEquals("bmw/e90/dme.bin", refused.getString("url"));
        next("LOGIN_RESULT", null);
        exec("downloadEcuDataFile", key);
        JSONObject done = download("COMPLETED");
        assertFalse(done.getBooleanValue("hasError"));
        // kept in the local backups under its key, and the page is told where
        File saved = new File(done.getString("targetFile"));
        // Canonical files make the comparison independent of relative parts or links in either
        // path.
        assertEquals(new File(EcuDataUtils.getBackupsPath(), "bmw/e90/dme.bin").getCanonicalFile(), saved.getCanonicalFile());
        assertArrayEquals(bin, Files.readAllBytes(saved.toPath()));

        exec("listEcuDataFile", obj("parent_abs_path", "bmw/e90/"));
        summary = next("ECU_DATA_LIST_FILE", null).getJSONObject("data").getJSONArray("objectSummaries").getJSONObject(0);
        assertTrue(summary.getBooleanValue("local_exists"));
        assertEquals(1, summary.getIntValue("download_count"));
    }

    /** A listener of ECU data events that runs r on each listing. */
    private static IECUDataManagerEventListener onListed(Runnable r) {
        // The dynamic proxy acts only on the listing callback; other calls return null, equals
        // compares identity and hashCode returns 0.
        return (IECUDataManagerEventListener) Proxy.newProxyInstance(IECUDataManagerEventListener.class.getClassLoader(),
                new Class<?>[]{IECUDataManagerEventListener.class}, (proxy, m, a) -> {
                    if (m.getName().equals("onECUDataListFileCompleted")) {
                        r.run();
                    }
                    return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? 0 : null;
                });
    }

    @Test
    public void aListenerAddedWhileAListingIsPostedLeavesTheOthersTold() throws Exception {
        ECUDataManager ecu = DiagnosticApplicationPlugin.applicationContext.getEcuDataManager();
        // entered signals that the first listener is running, added releases it, and told marks
        // the second listener's call.
        CountDownLatch entered = new CountDownLatch(1), added = new CountDownLatch(1), told = new CountDownLatch(1);
        // The first listener blocks inside its callback until the test has added a third listener.
        ecu.addEventListener(onListed(() -> {
            entered.countDown();
            try {
                added.await(T, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        ecu.addEventListener(onListed(told::countDown));
        exec("listEcuDataFile", obj("parent_abs_path", "bmw/"));
        next("ECU_DATA_LIST_FILE", null);
        assertTrue(entered.await(T, TimeUnit.MILLISECONDS));
        // the page's thread adds a listener while the schedule thread posts
        ecu.addEventListener(onListed(() -> { }));
        added.countDown();
        assertTrue(told.await(T, TimeUnit.MILLISECONDS));
    }

    @Test
    public void ecuBackupsAreListedUploadedAndDeleted() throws Exception {
        // The backup sits two directories below the backups root, next to a readme.txt.
        File backup = new File(EcuDataUtils.getBackupsPath(), "audi/a4/ECU_1.bin");
        byte[] bin = write(backup, 2048);
        write(new File(backup.getParentFile(), "readme.txt"), 10);
        // The keyword ecu matches ECU_1.bin but not readme.txt, so matching ignores case; listing
        // audi returns subdirectory a4 and, searching subdirectories, the one file.
        exec("getEcuDataLocalBackups", obj("path", "audi", "keyword", "ecu", "searchSubDir", true));
        JSONObject listed = next("ECU_DATA_BACKUPS", null).getJSONObject("data");
        assertEquals(0, listed.getIntValue("errorCode"));
        assertEquals("a4", listed.getJSONArray("dirs").getJSONObject(0).getString("name"));
        JSONArray files = listed.getJSONArray("files");
        assertEquals(1, files.size());
        assertEquals(backup.getPath(), files.getJSONObject(0).getString("path"));

        exec("updataEcuDataLocalFile", obj("path", backup.getPath(), "openid", "tech-1", "if_private", true));
        assertEquals(0, next("ECU_DATA_UPDATA_BACKUPS", null).getJSONObject("data").getIntValue("errorCode"));
        // The upload lands in the cloud inbox under uploads/uploads plus its path relative to the
        // backups root, with a .report.json beside it.
        File uploaded = file("cloud/inbox/uploads/uploads/audi/a4/ECU_1.bin");
        assertArrayEquals(bin, Files.readAllBytes(uploaded.toPath()));
        assertTrue(new File(uploaded.getPath() + ".report.json").isFile());

        // Deleting answers 1, and 0 once the file is gone.
        assertEquals("1", awaitAnswer(exec("delEcuDataLocalBackups", obj("path", backup.getPath())), T).getStrMessage());
        assertFalse(backup.exists());
        assertEquals("0", awaitAnswer(exec("delEcuDataLocalBackups", obj("path", backup.getPath())), T).getStrMessage());
    }
}
