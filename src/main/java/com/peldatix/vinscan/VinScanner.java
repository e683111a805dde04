package com.peldatix.vinscan;

import android.content.Context;
import android.util.Log;

public class VinScanner {

    /**
     * Both are static, so the last setContext or setNotify call applies to every caller.
     */
    private static Context context;
    private static IVinScanNotify notify;

    static {
        System.loadLibrary("jnivin");
    }

    public static void setContext(final Context pContext) {
        context = pContext;
        nativeSetContext(pContext);
    }

    public static void setNotify(IVinScanNotify notifier) {
        notify = notifier;
    }

    /**
     * iState:0:开始，1:结束 strVin:车辆的vin码
     */
    private static void onVinResultCallback(int iState, final String strVin) {
        // This class has no Java caller for this method. Any native lookup depends on its name and
        // signature staying the same.
        Log.d("VinScanner","istate="+iState+",vin="+strVin);
        switch (iState) {
         /* 开始 */
            case 0: {
                if(notify != null){
                    notify.onVinScanBegin();
                }
                break;
            }
        /* 结束 */
            case 1: {
                if(notify != null){
                    notify.onVinScanEnd(strVin);
                }
                break;
            }
            // States other than 0 and 1 are only logged.
            default:
                break;
        }
    }

    public static void start(final String strLibsoPath) {
        // Does nothing until setContext has supplied a context, and again after stop() has cleared
        // it.
        if (context == null) return;
        nativeGetVin(strLibsoPath);
    }

    public static void stop() {
        // Clears the notifier and context, so setContext and setNotify must be called again before
        // the next start. stopLow keeps both.
        notify = null;
        context = null;
        nativeStopScan();
    }

    public static void stopLow(){
        nativeStopScan();
    }

    public static void setLogPath(String filePath) {
        nativeSetLogPath(filePath);
    }

    private static native void nativeSetLogPath(final String filePath);

    private static native void nativeStopScan();

    private static native void nativeGetVin(final String strLibsoPath);

    private static native void nativeSetContext(final Context pContext);
}
