/*
 * Keeps the .bin files under the app's files/bins directory current through a chain of scheduled
 * messages. onStart queues BIN_COPY, which copies asset bins that are missing or older than the
 * local copy and records their versions, then queues BIN_CHECK. When the network is available,
 * BIN_CHECK asks the VCI check service for server versions and downloads each bin newer than the
 * recorded one. Whether online or not, it then moves .bin files from the external vci folder into
 * the bins directory. BIN_DOWNLOAD fetches the single URL held in msg.obj, and onStop drops the
 * version map.
 */
package com.draronex.appcore.bins;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.VciCheckService;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.dcloud.models.VersionParameter;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.net.HttpHelper;

import java.io.File;
import java.util.ArrayList;

public class BinFileLocalManage extends FatherBinsManage {

    public final static int BIN_COPY = 10000;
    public final static int BIN_CHECK = 10001;
    public final static int BIN_DOWNLOAD = 10002;

    private final static String PATH_BINS = "bins";

    private ApplicationContext applicationContext;
    private Context context;
    private String[] files = null;

    public BinFileLocalManage(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        this.context = applicationContext.getContext();
        // setBinRootPath also creates the directory and a fresh version map, which BIN_COPY fills
        // and BIN_CHECK reads.
        setBinRootPath(context.getFilesDir().getPath() + File.separator + PATH_BINS);
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        sendScheduleMessage(BIN_COPY, 50);
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case BIN_COPY:
                AssetManager am = context.getResources().getAssets();
                try {
                    // Only top-level asset entries are listed, so bins inside asset subfolders are
                    // never copied.
                    files = am.list("");
                    if (files != null && files.length != 0)
                        copyAssetsBin2Local(files, am);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // BIN_CHECK is queued 100 ms later even if the copy threw, so the server check and
                // external move still run.
                sendScheduleMessage(BIN_CHECK, 100);
                break;
            case BIN_CHECK:
                //      is online  yes->check
                if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                    String checkUri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getVciCheckingVerUri();
                    VciCheckService vciCheckService = new VciCheckService(checkUri);
                    VCIVersionResult result = vciCheckService.getVCIOper(new VersionParameter().Builder(context).Println());
                    // Missing or empty server data skips the version check; the bins on external
                    // storage are still moved. When offline, the flow goes straight to copyVciBin.
                    if (result == null || result.data == null || result.data.size() == 0) {
                        copyVciBin();
                        return;
                    }
                    int size = result.data.size();
                    for (int i = 0; i < size; i++) {
                        VCIVersionResult.BinsInfo info = result.data.get(i);
                        // The server code must match the base class key form: asset "abc.bin" is
                        // recorded as "ABC_VCI", and a code with no recorded entry is always
                        // downloaded.
                        if (isNeedDownload(info.getCode(), info.getVer())) {
                            try {
                                // A failed download is only printed; the loop goes on to the next
                                // bin.
                                HttpHelper.downloadFlawlessFile(info.getUrl(), getBinRootPath(), null);
                            } catch (HttpHelper.HttpException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                //      no-> copy other vci bin from sd

                copyVciBin();
                break;
            case BIN_DOWNLOAD:
                try {
                    // msg.obj must be the URL string, as posted by sendScheduleMessage(int,
                    // String).
                    HttpHelper.downloadFlawlessFile((String) msg.obj, getBinRootPath(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    private void copyVciBin() {

        Log.e(TAG, ">>>>>>>Loading custom VCI files...........");
        // Same directory as the bin root path, with a trailing separator so file names can be
        // appended.
        String targetDir = ContextHolder.getContext().getFilesDir().getPath() + File.separator + PATH_BINS + File.separator;
        String sourceDir = DiagnosticPackageFileManager.getExternalRoot(ContextHolder.getContext()) + "vci";
        // On Android 11 (R) and later this needs all-files access; on older versions the move
        // always runs.
        if (isExternalStorageManager()) {
            File start = new File(sourceDir);
            // The folder is created when absent, so the scan that follows simply finds no files.
            if (!start.exists()) {
                start.mkdirs();
            }
            ArrayList<File> list = FileUtils.getFilterSuffixFiles(sourceDir, ".bin");
            if (list != null && list.size() > 0) {
                for (File temp : list) {
                    Log.d(TAG, "copy file " + temp.getName());
                    FileUtils.copyFile(temp.getPath(), targetDir + temp.getName());
                    // Deleting each source after copying turns the copy into a move, so a later
                    // pass does not bring the same file in again.
                    FileUtils.deleteFile(temp.getPath());
                }
            }
        }
    }

    private boolean isExternalStorageManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return true;
    }


    @Override
    protected void onStop() {
        // After this, mapLocalVer is null until setBinRootPath is called again.
        clearCache();
    }
}
