/*
 * Exposes the native diagnostic library's entry points as static JNI methods and supplies Java
 * services around them. It chooses which dynamic library to load, decodes packed native results
 * such as vehicle voltage, and decides firmware download state and file paths. All platform access
 * goes through one static MyExportEnvironment, set by setEnvironment. Most helpers return null or
 * do nothing until that environment is set.
 */
package com.ralmezo.platform;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.Configurations;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStorage;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxDownloader;

@SuppressWarnings("unused")
public class MyExport {
    static {
        // Loads the native library when the class is first used, before any native method below
        // can be called.
        System.loadLibrary("draronex");
    }

    public static boolean initConnect(int nType, String strTypeArgs) {
        return initComm(nType, strTypeArgs);
    }

    /**
     * Uses the 64-bit loader only when three things hold: the stored model profile allows arm64,
     * the device is arm64, and libscan_x64.so is present. For example strDir "/data/lib" is
     * checked as "/data/lib/libscan_x64.so". The native call still receives strDir as given.
     */
    public static boolean loadDynamic(String strDir) {
        ApplicationProfile appProfile = ApplicationProfileStorage.load(ContextHolder.getContext(), true);
        if (appProfile != null && appProfile.getModelProfile() != null &&
                appProfile.getModelProfile().getSupportArm64() && MiscUtils.isArm64()) {
            String strPath = strDir;
            if (!strPath.endsWith(File.separator)) {
                strPath += File.separator;
            }
            File f = new File(strPath + "libscan_x64.so");
            if (f.exists()) {
                Log.d(TAG, "loadDynamic " + f.getName());
                return loadDynamicLibraryX64(strDir);
            } else
                return loadDynamicLibrary(strDir);
        } else {
            return loadDynamicLibrary(strDir);
        }
    }

    public static byte[] saveToData() {
        return shareSaveToData();
    }

    public static void restoreFromData(byte[] pBytes) {
        shareRestoreFromData(pBytes);
    }

    /**
     * The native int packs the voltage in its low 16 bits, and any set bit in the high 16 bits
     * marks overflow.
     */
    public static Pair<Boolean, Short> readVehicleVoltage() {
        int nResult = shareReadVehicleVoltage();
        // For example nResult 0x00010C80 yields value 0x0C80 (3200) with overflow true. Low bits
        // of 0x8000 or higher become a negative short.
        final int OVERFLOW_MASK = 0xFFFF0000;
        short nValue = (short) (nResult & 0x0000FFFF);
        boolean bOverflow = (nResult & OVERFLOW_MASK) != 0;
        return new Pair<>(bOverflow, nValue);
    }

    private static void performDiagUpdateInMainThread() {
        if (environment != null) {
            try {
                environment.triggerNativeMessagePrepared();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private static void performDownloadFirmwareUpdateInMainThread(final int percent) {
        if (environment != null) {
            environment.triggerVCIFirmwareUpgradeProgressChanged(percent);
        }
    }

    private static void performDownloadZooUpdateInMainThread(final int percent) {
        if (environment != null) {
            environment.triggerZooFirmwareUpgradeProgressChanged(percent);
        }
    }

    /**
     * Content of exactly "1" in vci.txt under the external root counts as already downloaded and
     * sets ignoreFirmware. Otherwise the environment's stored per-serial state decides.
     */
    private static boolean getDownloadFirmwareState(String strSeriesNumber) {
        String strPath = DiagnosticPackageFileManager.getExternalRoot(ContextHolder.getContext()) + "vci.txt";
        File file = new File(strPath);
        String retState = FileUtils.readAllText(file, null);
        // Reset on every call so the flag reflects only the latest vci.txt check.
        ignoreFirmware = false;
        boolean bDownloadFirmware = false;
        if (!TextUtils.isEmpty(retState) && retState.equals("1")) {
            Log.e(TAG, "--------------------getDownloadFirmwareState:外部因素，不用下载固件");
            bDownloadFirmware = true;
            ignoreFirmware = true;
        } else if (environment != null) {
            bDownloadFirmware = environment.isVCIFirmwareDownloaded(strSeriesNumber);
        }
        // A configured download path overrides both checks and always reports true.
        if (!TextUtils.isEmpty(Configurations.getInstance().getDownloadVciPath())) {
            bDownloadFirmware = true;
            Log.d(TAG, "Forcibly downloading firmware.........");
        }
        return bDownloadFirmware;
    }

    public static void setDownloadFirmwareState(String strSeriesNumber, boolean bDownloadFirmware) {
        Log.d(TAG, "--------------------setDownloadFirmwareState:" + strSeriesNumber + "," + bDownloadFirmware);
        if (environment != null) {
            environment.setVCIFirmwareDownloaded(strSeriesNumber, bDownloadFirmware);
        }
    }

    private static String getDynamicLibraryPath() {
        if (environment != null) {
            return environment.getExecutablePackageAssembly();
        } else
            return null;
    }

    /**
     * The default result is filesDir/bins/imgUrl, for example ".../files/bins/vci38.bin". It
     * returns null without an environment.
     */
    private static String copyDataFile(final String imgUrl) {
        Log.d(TAG, "copyDataFile:" + imgUrl);
        if (environment != null) {
            String returnUrl = environment.getContext().getFilesDir().getPath() + File.separator + "bins" + File.separator + imgUrl;
            // The configured path only replaces the default for the three names accepted by
            // checkoldVCI.
            if (!TextUtils.isEmpty(Configurations.getInstance().getDownloadVciPath())
                    && checkoldVCI(imgUrl)) {
                returnUrl = Configurations.getInstance().getDownloadVciPath();
                Log.d(TAG, "Firmware Download address:" + returnUrl);
                String strPath = environment.getContext().getFilesDir().getPath();
                if (!strPath.endsWith(File.separator)) {
                    strPath += File.separator;
                }
                strPath += "vci.bin";
                // The configured file is copied to filesDir/vci.bin, and the returned value
                // becomes whatever path copyFile reports.
                strPath = FileUtils.copyFile(returnUrl, strPath);
                returnUrl = strPath;
                Log.d(TAG, "copy result Firmware Download address:" + strPath);
            }
            Log.d(TAG, returnUrl);
            return returnUrl;
        } else
            return null;
    }

    /**
     * True only for an exact match with one of the three listed file names.
     */
    private static boolean checkoldVCI(String imgUrl) {
        List<String> vciArray = Arrays.asList("vci38.bin", "vci.bin", "vci3c.bin");
        if (vciArray.contains(imgUrl)) {
            return true;
        }
        return false;
    }

    private static String getWritablePath() {
        if (environment != null) {
            return environment.getTempFileDirectory();
        } else
            return null;
    }

    private static String getDefaultStoragePath() {
        if (environment != null) {
            return environment.getExternalStorageDirectory();
        } else
            return null;
    }

    private static void writeConsole(String msg) {
        Log.i("NativeLevel", msg);
    }

    /**
     * Empty or null text is dropped instead of logged.
     */
    private static void catchCrash(final String szText) {
        if (TextUtils.isEmpty(szText)) return;
        Log.i("NativeLevel", szText);
    }

    public static void onCloseDynamicLibraryComplete() {
        if (environment != null) {
            try {
                environment.triggerCloseDynamicLibraryCompleted();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static native boolean initZoo(String path);

    public static native void closeDynamicLibrary();

    public static native void afterDiagUpdate();

    public static native void setConsole(final String msg);

    public static native void startLog(final String filename);

    public static native void endLog();

    public static native void setContext(final Context context, final AssetManager asset);

    private static native boolean loadDynamicLibrary(String strPath);

    private static native boolean loadDynamicLibraryX64(String strPath);


    public static native void shareInit(char nCls);

    public static native void shareTerminate();

    public static native void shareResetPtr();

    public static native void shareAddBinary(byte[] pbVal);

    public static native void shareAddFloat(float fVal);

    public static native void shareAddDWord(long dwVal);

    public static native void shareAddWord(int wVal);

    public static native void shareAddChar(char cVal);

    public static native void shareSetIndex(int nIndex);

    public static native void shareSetTitle(String lpszTitle);

    public static native void shareSetAppName(String appName);

    public static native void shareSetState(char nState);

    public static native void shareSetFlag(char nFlag);

    public static native void shareSetMark(char nMark);

    public static native void shareSetButton(char nButton);

    public static native void shareSetInfo(String lpszInfo);

    public static native void shareSetCount(int nCount);

    public static native void shareSetTotal(long dwTotal);

    public static native void shareSetSel(int nSel);

    public static native void shareSetFocus(int nFocus);

    public static native boolean shareCloseSmartEnter();

    public static native int shareGetIndex();

    public static native String shareGetTitle();

    public static native char shareGetState();

    public static native char shareGetFlag();

    public static native char shareGetMark();

    public static native char shareGetButton();

    public static native char shareGetType();

    public static native String shareGetInfo();

    public static native int shareGetCount();

    public static native long shareGetTotal();

    public static native int shareGetSel();

    public static native int shareGetFocus();

    public static native void shareIncCount();

    public static native byte[] shareGetBinary();

    public static native float shareGetFloat();

    public static native long shareGetDWord();

    public static native int shareGetWord();

    public static native char shareGetChar();

    public static native boolean shareSwtichCommSpeed(int nSpeed);

    public static native boolean shareOpenSmartEnter();

    public static native boolean shareSmartEnterOnce();

    public static native int shareShow();

    public static native void shareLock();

    public static native void shareUnlock();

    public static native String shareGetString();

    public static native void shareAfterDiagUpdate();

    public static native boolean shareIsLocked();

    public static native byte shareGetVciType();

    public static native short shareGetVciVersion();

    public static native String getDiagPath(final String config);

    public static native HashMap<String, String> initBox();

    public static native void ignoreDownloadVci(boolean bIgnoreDownload);

    public static native String getLogPath();

    public static native short[] shareReadPinVoltage();

    public static native boolean shareForceDownloadVci(byte nCsfID, String filePath);

    public static native boolean initComm(int nType, String strTypeArgs);

    public static native void closeComm(int nType);

    public static native void setComm(int nType);

    public static native void clearCheckAutoResult();

    public static native void parseCheckAutoTroubleCode();

    public static native void parseCheckAutoErrCode();

    public static native String getCheckAutoResult();

    public static native void feedbackScanResult(final String dataStreamAll, final String ecuCurname,
                                                 final String cmd, final String handler, long paramsp, final String userdata,
                                                 final String errorMsg);

    private static native int shareReadVehicleVoltage();

    private static native byte[] shareSaveToData();

    private static native void shareRestoreFromData(byte[] pBytes);

    public static MyExportEnvironment getEnvironment() {
        return environment;
    }

    /**
     * The native context is passed only once per process, guarded by IssetContext, while the
     * downloader gets the context on every non-null call. A null environment only clears the
     * field.
     */
    public static void setEnvironment(MyExportEnvironment environment) {
        MyExport.environment = environment;
        if (environment != null && environment.getContext() != null) {
            if (!IssetContext) {
                IssetContext = true;
                Log.d("DRARONEX debug", "setContext--->setEnvironment");
                setContext(environment.getContext(), environment.getContext().getAssets());
            }
            Cocos2dxDownloader.setContext(environment.getContext());
        }
    }

    /**
     * Shared platform services. It is null until setEnvironment is called, and most helpers check
     * for that.
     */
    private static MyExportEnvironment environment;

    /**
     * Written by getDownloadFirmwareState. It is true only when vci.txt contains "1".
     */
    private static boolean ignoreFirmware = false;

    /**
     * Connection type codes passed to the native comm functions as nType.
     */
    public static final int COMM_TYPE_BT = 0;
    public static final int COMM_TYPE_TTY = 1;
    public static final int COMM_TYPE_WIFI = 2;
    public static final int COMM_TYPE_USB = 3;
    public static final int COMM_TYPE_SOCKET = 4;

    /**
     * Parity names for a TTY connection.
     */
    public static final String TTY_PARITY_NONE = "NONE";
    public static final String TTY_PARITY_EVEN = "EVEN";
    public static final String TTY_PARITY_ODD = "ODD";

    private static boolean IssetContext = false;

    /**
     * Starts at 0, the same value as COMM_TYPE_BT.
     */
    public static int CURRENT_CONNECT_TYPE = 0;

    public static String TAG = "MyExport";

    /**
     * Old VCI names with a configured download path read their version from that path. Any other
     * name is looked up through the environment, which must be set for that branch.
     */
    public static short getVciFileVersion(String imgUrl) {
        short nVersion = 0;
        // With a configured firmware download path, old VCI files take their version from that path
        if (!TextUtils.isEmpty(Configurations.getInstance().getDownloadVciPath())
                && checkoldVCI(imgUrl)) {
            nVersion = MyExportEnvironment.getVciFirmwareVersionforPath(Configurations.getInstance().getDownloadVciPath());
        } else {
            nVersion = environment.getVciFirmwareVersion(imgUrl);
        }
        Log.d(TAG, "download Vci version:" + nVersion);
        return nVersion;
    }

    public static short getVciFileVersionforAssets(String imgUrl) {
        return environment.getVciFirmwareVersionforAssets(imgUrl);
    }

    /**
     * Every type gets version 1024. Only the start address varies, defaulting to 0x08002000.
     */
    private static Pair<Integer, Short> getStartAddressByVciType(final int nVciType) {
        short nVersion = 1024;
        int dwStartAddress = 0x08002000;
        // Only the low byte selects the case. For example 0x13A masks to 58 and picks 0x08004000,
        // while 120 picks 0x08010000.
        switch ((nVciType & 0xFF)) {
            case 58:
            case 62:
            case 64:
            case 74:
            case 75:
            case 124:
            case 129:
            case 130:
                dwStartAddress = 0x08004000;
                break;
            case 120:
            case 122:
            case 126:
            case 136:
            case 138:
            case 139:
            case 140:
            case 142:
            case 145:
            case 156:
                dwStartAddress = 0x08010000;
                break;
            default:
                break;
        }
        // Pair order is start address first, then version.
        return new Pair<>(dwStartAddress, nVersion);
    }
}
