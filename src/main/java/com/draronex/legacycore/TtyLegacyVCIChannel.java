/*
 * Opens and drives a serial (tty) connection to a VCI through MyExport and the DeviceCompat power
 * controls. Opening powers on and restarts an integrated VCI, then registers the port with
 * MyExport and makes tty the active comm type. It then runs initializeVCI, which takes the first
 * serial number and type reported by MyExport.initBox and sets the smart-enter mode. A failure
 * during open or detection calls onClose, which closes the tty comm and powers the VCI off. Serial
 * number, type, reboot flag and ignore-download flag are held per instance. For an integrated VCI
 * the reboot flag must be set before opening, since it is unboxed there.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.Configurations;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.settings.ApplicationSettings;
import com.ralmezo.platform.MyExport;

import java.util.HashMap;
import java.util.Iterator;

public class TtyLegacyVCIChannel extends VCIChannelImpl {

    private static final String TAG = "Tty";
    private String vciSerialNo;
    private int vciType;

    /**
     * Boxed flag read by powerOnIntegratedVCI; it stays null until setSupportRebootVci is called.
     */
    private Boolean isSupportRebootVci;

    public TtyLegacyVCIChannel(Context context) {
        super(context);
        setChannelType(TYPE_TTY);
    }

    public TtyLegacyVCIChannel(Context context, String name) {
        this(context);
        setName(name);
    }

    public String getVciSerialNo() {
        return this.vciSerialNo;
    }

    public int getVciType() {
        return this.vciType;
    }

    protected void setVciSerialNo(String vciSerialNo) {
        this.vciSerialNo = vciSerialNo;
    }

    protected void setVciType(int vciType) {
        this.vciType = vciType;
    }

    public Boolean isSupportRebootVci() {
        return this.isSupportRebootVci;
    }

    public void setSupportRebootVci(Boolean supportRebootVci) {
        this.isSupportRebootVci = supportRebootVci;
    }

    /**
     * Probes for a VCI without going through onOpen. On failure it marks the channel down,
     * releases port and power, and posts a closed event carrying the error, so listeners learn of
     * the failed detection. Success posts nothing.
     */
    public boolean initializeVCIForDetectingAvailable() {
        if (!initializeVCI()) {
            setState(false);
            onClose();
            postChannelClosed(false, new Exception("init vci failed when detection."));
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onOpen() throws Exception {
        powerOnIntegratedVCI(getContext());
        String portName = getName();

        // The port string passed to initComm gets a "|NONE" suffix unless it already ends in NONE,
        // e.g. "/dev/ttyS1" becomes "/dev/ttyS1|NONE".
        if (!portName.endsWith("NONE")) {
            portName += "|NONE";
        }
        Log.d("tty", "initComm:" + portName);
        // If the port cannot be opened, onClose undoes the power-on before the exception
        // propagates.
        if (!MyExport.initComm(MyExport.COMM_TYPE_TTY, portName)) {
            onClose();
            throw new Exception("no vci channel found.");
        }
        // Selecting tty as the active transport here makes the following initBox talk over this
        // port.
        MyExport.setComm(MyExport.COMM_TYPE_TTY);

        if (!initializeVCI()) {
            onClose();
            throw new Exception("can not initialize vci device.");
        }

        Log.d("--->tty", "初始化串口成功。。。。。。。");

        // Reached only after both the port and the VCI have initialised.
        postChannelOpened();
    }

    @Override
    protected void onClose() {
        // The comm is closed before power is cut.
        MyExport.closeComm(MyExport.COMM_TYPE_TTY);
        DeviceCompat.powerOffVCI(this.getContext());
    }

    @Override
    public void select() {
        MyExport.setComm(MyExport.COMM_TYPE_TTY);
    }

    /**
     * Only integrated VCIs are powered and restarted; each step is followed by a 100 ms pause,
     * about 200 ms in all before initComm.
     */
    private void powerOnIntegratedVCI(Context context) {
        if (DeviceCompat.isVCIIntegrated(context)) {
            DeviceCompat.powerOnVCI(context);// VCI上电
            SystemClock.sleep(100);

            Boolean supportReboot = isSupportRebootVci();
            DeviceCompat.rebootVCIAutoDetect(context, supportReboot.booleanValue());//VCI重启
            SystemClock.sleep(100);
        }
    }

    /**
     * Passed to MyExport.ignoreDownloadVci at the start of every initializeVCI, so it must be set
     * before opening.
     */
    private boolean ignoreDownloadVci;

    public boolean isIgnoreDownloadVci() {
        return this.ignoreDownloadVci;
    }

    public void setIgnoreDownloadVci(boolean ignoreDownloadVci) {
        this.ignoreDownloadVci = ignoreDownloadVci;
    }

    @Override
    public boolean initializeVCI() {
        boolean result;
        Log.i(TAG, "是否忽略固件下载:" + isIgnoreDownloadVci());
        MyExport.ignoreDownloadVci(isIgnoreDownloadVci());
        // initBox maps serial number to type string; a null or empty map means no VCI answered.
        HashMap<String, String> vciMap = MyExport.initBox();
        if (vciMap == null || vciMap.isEmpty()) {
            result = false;
        } else {
            // Only the first key is taken; with more than one entry the pick follows HashMap
            // iteration order.
            Iterator<String> iter = vciMap.keySet().iterator();
            if (iter.hasNext()) {
                this.vciSerialNo = iter.next();
                String vciType = vciMap.get(this.vciSerialNo);
                // An empty type becomes 0, e.g. {"SN1":"58"} gives serial "SN1" and type 58; a
                // non-numeric type throws NumberFormatException.
                this.vciType = Integer.parseInt(TextUtils.isEmpty(vciType) ? "0" : vciType);
                result = true;
            } else {
                result = false;
            }
        }

        if (result) {
            // A diesel-hybrid profile or the KT800DLITE configuration opens smart enter fully;
            // otherwise it is opened once where the configuration supports it and closed
            // elsewhere. These results are only logged and never change the return value.
            Boolean hybrid = ApplicationSettings.getInstance(getContext()).getApplicationProfile(true).getUserProfile().getDieselHybrid();
            //混合动力或KT800DLITE时打开智能进入
            if ((hybrid != null && hybrid == true) || Configurations.getInstance().isKT800DLITE())
            {
                if (MyExport.shareOpenSmartEnter()) {//智能进入 开启
                    Log.i("--->tty","Opening intelligent access succeeded!!!!!!!!!!");
                }else{
                    Log.e("--->tty","Failed to enable intelligent access!!!!!!!!!!");
                }
            }
            else
            {
                //如果此配置支持智能进入就只打开一次 ,否则关闭
                if (Configurations.getInstance().isSmartEnter())
                {
                    if (MyExport.shareSmartEnterOnce()) {//智能进入 开启
                        Log.i("--->tty","Opening intelligent access succeeded!!!!!!!!!!");
                    }else{
                        Log.e("--->tty","Failed to enable intelligent access!!!!!!!!!!");
                    }
                }
                else
                {
                    MyExport.shareCloseSmartEnter();
                    Log.e("--->tty","Turn off intelligent entry。。。。。。。");
                }
            }


        }

        return result;
    }

    @Override
    public int read(byte[] buffer) {
        return 0;
    }

    @Override
    public int write(byte[] buffer, int offset, int count) {
        return 0;
    }
}
