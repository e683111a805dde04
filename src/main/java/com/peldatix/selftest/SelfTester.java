package com.peldatix.selftest;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the given self-test items one after another on a background thread through the native
 * library, and reports each result to the listener.
 */
public class SelfTester {

    /**
     * Static and set only by the first instance, so later instances keep the first context and do
     * not call nativeSetContext again.
     */
    private static Context mContext;
    private AtomicBoolean mIsChecking = new AtomicBoolean(false); //测试进程是否运行的标志
    private Thread mWorker;
    private ISelfTestNotify listener;

    /**
     * Item codes passed to nativeSelfTest and echoed back in onSelfTestItemResult; they run from
     * 0x01 to 0x1A.
     */
    public static final int J1587_232 = 0x01;
    public static final int K_LINE = 0x02;
    public static final int L_LINE = 0x03;
    public static final int NEGTIVE_SINGAL = 0x04;
    public static final int CAN_BUS = 0x05;
    public static final int SINGLE_CAN_BUS = 0x06;
    public static final int J1708_485 = 0x07;
    public static final int OBD_OBDII_P1 = 0x08;
    public static final int OBD_OBDII_P2 = 0x09;
    public static final int OBD_OBDII_P3 = 0x0A;
    public static final int OBD_OBDII_P4 = 0x0B;
    public static final int OBD_OBDII_P5 = 0x0C;
    public static final int OBD_OBDII_P6 = 0x0D;
    public static final int OBD_OBDII_P7 = 0x0E;
    public static final int OBD_OBDII_P8 = 0x0F;
    public static final int OBD_OBDII_P9 = 0x10;
    public static final int OBD_OBDII_P10 = 0x11;
    public static final int OBD_OBDII_P11 = 0x12;
    public static final int OBD_OBDII_P12 = 0x13;
    public static final int OBD_OBDII_P13 = 0x14;
    public static final int OBD_OBDII_P14 = 0x15;
    public static final int OBD_OBDII_P15 = 0x16;
    public static final int DTS_LINE = 0x17;
    public static final int CLK_SINGAL = 0x18;
    public static final int V5V_SINGAL = 0x19;
    public static final int V8V_SINGAL = 0x1A;

    static {
        // Loaded when the class is initialised; if it cannot be found, the class fails to
        // initialise.
        System.loadLibrary("jniselftest");
    }

    public SelfTester(final Context pContext, ISelfTestNotify listener) {
        if (mContext == null) {
            mContext = pContext;
            nativeSetContext(pContext);
        }
        this.listener = listener;
    }


    /**
     * @brief 加载lib
     * @param   strLibsoPath  lib的地址
     * @retval  true or false
     */
    private boolean loadLibrary(final String strLibsoPath) {
        return nativeLoadLibrary(strLibsoPath);
    }

    /**
     * @brief 反加载lib
     * @retval  none
     */
    private void freeLibrary() {
        nativeFreeLibrary();
    }


    private boolean selfTest(final int iSelfTestItem) {
        return nativeSelfTest(iSelfTestItem);
    }


    private void postSelfTestResult(final int iSelfTestItem, final boolean bOk) {
        // With a null listener the result is dropped.
        if (this.listener != null)
            this.listener.onSelfTestItemResult(iSelfTestItem, bOk);
    }

    /**
     * @brief 启动自检
     * @param   selfTestItems  自检项枚举数组
     * @param   soPath  lib的地址
     * @retval  none
     */
    public void start(final int[] selfTestItems, String soPath) {
        // A call made while a run is active, or with a null or empty item list, does nothing: no
        // library is loaded and no thread is started.
        if (!mIsChecking.get() && selfTestItems != null && selfTestItems.length != 0) {
            // A worker that stop() left inside a test ends, and frees its library, before this run
            // sets the flag again and loads the library.
            Thread previous = mWorker;
            if (previous != null && previous != Thread.currentThread()) {
                try {
                    previous.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            mIsChecking.set(true);
            // A null or empty soPath falls back to "libselftest.so".
            loadLibrary(TextUtils.isEmpty(soPath) ? "libselftest.so" : soPath);
            mWorker = new Thread(new Runnable() {
                public void run() {
                    try {
                        final int NUM = selfTestItems.length;
                        // The loop also ends once stop() clears the flag, but only between items.
                        for (int i = 0; (i < NUM) && (mIsChecking.get() == true); i++) {
                            final int selfTestItem = selfTestItems[i];
                            final boolean bRet = selfTest(selfTestItem);
                            // The flag is cleared before the last result is posted, so getState()
                            // is already false when the listener sees the final item. With 3 items
                            // this happens at i == 2.
                            if (i == (NUM - 1)) {
                                mIsChecking.set(false);
                            }
                            // Runs on the worker thread, not on the thread that called start().
                            postSelfTestResult(selfTestItem, bRet);
                        }

                    } catch (Exception e) {
                        // Items after the one that threw are neither run nor reported, and the run
                        // ends.
                        e.printStackTrace();
                        mIsChecking.set(false);
                    }
                    // Runs whether the loop finishes, is stopped, or ends in a caught exception.
                    freeLibrary();
                }
            });
            mWorker.start();
        }
    }

    /**
     * @brief 自检状态
     * @retval true:正在自检,false:自检结束
     */
    public boolean getState() {
        // True from start() until the last item's test returns, an item throws or stop() is called.
        return mIsChecking.get();
    }

    /**
     * @brief 停止自检
     */
    public void stop() {
        // The test already inside nativeSelfTest is not interrupted. Its result is still posted,
        // and the worker thread then frees the library; a start() meanwhile waits for that.
        mIsChecking.set(false);
    }

    private static native boolean nativeSelfTest(final int iSelfTestItem);

    private static native void nativeFreeLibrary();

    private static native boolean nativeLoadLibrary(final String strLibsoPath);

    private static native void nativeSetContext(final Context pContext);

    private static native boolean nativeSetDelayTimeout(final int iTimeout);
}
