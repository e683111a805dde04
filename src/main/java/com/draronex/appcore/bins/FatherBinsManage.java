/*
 * Base for bin-file managers built on ScheduleMachine. It holds the bins root directory and a map
 * from bin type key to the version treated as local. Copying assets fills that map through
 * isLastLocalVer, and isNeedDownload later reads it to decide whether a server version is worth
 * fetching, so the copy must run before any download check. The scheduling helpers post to the
 * machine's handler and silently drop the message when no handler is available.
 */
package com.draronex.appcore.bins;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.ralmezo.platform.MyExport;

import java.io.File;
import java.util.HashMap;

/**
 * bins基类
 */
public abstract class FatherBinsManage extends ScheduleMachine {


    /**
     * Parent directory for every existence check, version read and copy target.
     */
    private String binRootPath;

    //维护文件的版本号MAP，加快差异对比的过程；
    //key: bin type     value:ver
    private HashMap<String, String> mapLocalVer;

    /**
     * 设置bins根目录
     */
    protected void setBinRootPath(String binRootPath) {
        this.binRootPath = binRootPath;
        FileUtils.createDir(this.binRootPath);
        mapLocalVer = new HashMap<String, String>();
    }

    /**
     * 获取bins根目录
     */
    public String getBinRootPath() {
        return binRootPath;
    }


    protected boolean isExits(String fileName) {
        File file = new File(binRootPath, fileName);
        return file.exists();
    }

    protected boolean isLastLocalVer(String fileName) {
        // Only the low 16 bits of the asset version are compared: 0x12345 becomes 0x2345.
        int localVer = FileUtils.getVciLocalVersion(binRootPath + File.separator + fileName);
        int lastVer = MyExport.getVciFileVersionforAssets(fileName) & 0x0000FFFF;
        // The replace is case-sensitive, so "abc.bin" becomes key "ABC_VCI" while "ABC.BIN" stays
        // "ABC.BIN".
        String key = fileName.replace(".bin", "_VCI").toUpperCase();
        // Stores the larger version, which is what sits on disk once the copy decision is made:
        // local 3 and asset 5 store "5", and the asset is then copied over.
        if (mapLocalVer != null)
            mapLocalVer.put(key, localVer >= lastVer ? String.valueOf(localVer) : String.valueOf(lastVer));
        //local ver is not older than bins in assets
        if (localVer >= lastVer)
            return true;
        else
            return false;
    }
    protected boolean isBinFile(String fileName) {
        // Only these exact suffixes match; a name ending in ".Bin" is skipped.
        if (fileName.endsWith(".bin") || fileName.endsWith(".BIN"))
            return true;
        return false;
    }


    /**
     * send message
     *
     * @param what  message code
     * @param delay delay in milliseconds
     */
    protected void sendScheduleMessage(int what, int delay) {
        Handler handler = getScheduleHandlerIfAvailable();
        // With no handler the message is dropped and the delay is ignored.
        if (handler != null)
            handler.sendEmptyMessageDelayed(what, delay);
    }

    protected void sendScheduleMessage(int what, String obj) {
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }


    /**
     * 复制bins到本地
     */
    protected void copyAssetsBin2Local(String[] files, AssetManager am) {
        int length = files.length;
        for (int i = 0; i < length; i++) {
            String fileName = files[i];
            if (!isBinFile(fileName))
                continue;
            // Short-circuit: a missing file is copied without reading any version, so it gets no
            // map entry and isNeedDownload later returns true for its key.
            if (!isExits(fileName) || !isLastLocalVer(fileName)) {
                FileUtils.copyAssetsFile(am, fileName, getBinRootPath(), fileName);
            }
        }
    }

    /**
     * If necessary downloads
     *
     * @param binType       bin type key
     * @param serverVersion version on the server
     * @return true if there is no local version or the server version is newer
     */

    protected boolean isNeedDownload(String binType, String serverVersion) {
        // A missing key or a strictly greater server number means download: recorded "5" with
        // server "6" gives true, and "5" gives false. A non-numeric version makes Integer.parseInt
        // throw NumberFormatException.
        if (!mapLocalVer.containsKey(binType) || Integer.parseInt(serverVersion) > Integer.parseInt(mapLocalVer.get(binType)))
            return true;
        return false;
    }

    /**
     * clear resources
     */
    protected void clearCache() {
        if (mapLocalVer != null) {
            // Nulls the map, so only a later setBinRootPath creates a new one.
            mapLocalVer.clear();
            mapLocalVer = null;
        }
    }

}
