/*
 * Marks vehicle packages whose run reported a VCI type of 0. On the next refresh for such a
 * package it clears the mark and forces a firmware download. The mark lives in an ACache under
 * "VCI_ERROR_<package>", and the firmware is copied from assets into the files dir before
 * download.
 */
package com.draronex.legacycore;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.ralmezo.platform.MyExport;

public class VciHelper {
    private static final String TAG = "VciHelper";
    private static final String VCI_ERROR = "VCI_ERROR";

    private static VciHelper helper;
    private ACache cache;
    private VciHelper() {
        this.cache = ACache.get(ContextHolder.getContext());
    }

    public static VciHelper getInstance() {
        if (helper == null) {
            helper = new VciHelper();
        }
        return helper;
    }

    /**
     * Only type 0 records the mark; other types leave any existing mark in place.
     */
    public void record(String PkgOfVehicle) {
        int vciType=MyExport.shareGetVciType();
        if (vciType == 0) {
            cache.put(VCI_ERROR +"_"+ PkgOfVehicle, VCI_ERROR);
        }
    }

    public void refresh(String PkgOfVehicle) {
        Log.d("VciHelper", "refresh:" + PkgOfVehicle);
        // The mark is reset to an empty string, which counts as absent, before the download, so a
        // failed copy or download is not retried on the next refresh.
        if (!TextUtils.isEmpty(cache.getAsString(VCI_ERROR + "_" + PkgOfVehicle))) {
            cache.put(VCI_ERROR +"_"+ PkgOfVehicle, "");
            byte vciType = MyExport.shareGetVciType();
            String filename;
            // Model is compared case-insensitively; h6promaster always uses "xvci.bin", others
            // format the unsigned type, e.g. 0x3A gives "vci3a.bin".
            if(DeviceCompat.getModel(ContextHolder.getContext()).toLowerCase().equals("h6promaster")){
                filename="xvci.bin";
            }else {
                filename =String.format("vci%02x.bin",vciType  & 0xff);
            }
            // Type 0 has no firmware file, so the method stops after clearing the mark.
            if(filename.equals("vci00.bin")){
                Log.d("VciHelper", PkgOfVehicle + ":没有固件vci00.bin");
                return;
            }


            Log.d("VciHelper","开始复制固件:"+filename);
            // The copy returns the new path, or an empty value on failure, in which case nothing
            // is downloaded.
            String newfilePath = FileUtils.copyAssetsToContextFilesDir(ContextHolder.getContext(), filename, filename);
            if (!TextUtils.isEmpty(newfilePath)) {
                MyExport.shareForceDownloadVci(vciType, newfilePath);
            } else {
                Log.e("VciHelper", "复制固件失败");
            }
        }
    }
}
