/*
 * Handles control packets from the diagnostic side. The first two body bytes give a command and an
 * argument, and the switch acts on them. Commands cover network changes, file copies, log tracing,
 * report data, channel switches, and messages for the front end. Commands 4 and 5 unlock the
 * context and return early. Every other path, including a parse failure caught below, echoes the
 * possibly rewritten message back through sendSharedMessageToDAVM.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import java.io.File;

public class PtCtrlProcessor extends DiagnosisProcessor {

    private static final String TAG = "PtCtrlProcessor";

    protected PtCtrlProcessor(ProcessorContext context, int packType) {
        super(context, packType);
    }

    @Override
    protected void onEnter(int prevPacketType) {

    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage msg,
                             DAVMNotification notification) {

        ByteUtils.Finder finder = new ByteUtils.Finder();
        // Reading starts at the body index rather than at offset zero.
        finder.setSource(msg.getBody(), msg.getBodyIndex());

        try {

            // The command and its argument. A short body throws here, which the
            // catch below swallows.
            int command = finder.nextByte();
            int argument = finder.nextByte();

            switch (command) {
                case 0: {//change network
                    changeNetwork(getContext().getContext(), argument);
                    break;
                }
                // Copies the file named in the body into the app's files directory and replies
                // with the copy's path, or with the original path if the copy failed.
                case 3: {
                    if (argument == 0) {
                        // The array read here is discarded; only the C string after it is used.
                        finder.nextArray();
                        String path = finder.nextCString("utf-8");

                        File f = new File(path);
                        String result = "";
                        boolean success = false;
                        if (f.exists()) {
                            String dist = ContextHolder.getContext().getFilesDir() + File.separator + f.getName();
                            result = FileUtils.copyFile(path, dist);
                            if (!TextUtils.isEmpty(result)) {
                                File np = new File(result);
                                if (np.exists()) {
                                    success = true;
                                }

                            }
                        }
                        // A missing source file or an empty copy result both fall back to the
                        // requested path, so the reply is never empty when the path is not.
                        if (TextUtils.isEmpty(result)) {
                            result = path;
                        }
                        byte[] database = result.getBytes("UTF-8");
                        int databaseLength = database.length;
                        // The reply holds the path twice, each copy followed by a zero byte. For
                        // "a.db" (4 bytes) the buffer is 10 bytes: indexes 0-3 hold the path, 4
                        // stays zero from array initialisation, 5-8 hold the path, and 9 is zero.
                        byte[] buff = new byte[(database.length + 1) * 2];
                        System.arraycopy(database, 0, buff, 0, database.length);
                        buff[database.length + 1] = 0;
                        System.arraycopy(database, 0, buff, database.length + 1, database.length);
                        buff[databaseLength * 2 + 1] = 0;
                        msg.setBody(buff);

                        // The selected index reports the outcome: 1 only when the copy returned a
                        // path that exists, otherwise 0.
                        msg.getHeader().getFixedHeader().setSelectedIndex(success ? 1 : 0);
                    }
                    break;
                }
                // Argument 0 stops logging; any other value starts log tracing if needed.
                case 1: {
                    if (argument == 0) {
                        Log.e(TAG, "---------->stopLog");
                        getContext().stopLog();
                    } else {
                        Log.e(TAG, "---------->startLogTraceIfNecessary");
                        getContext().startLogTraceIfNecessary();
                    }

                    break;
                }
                // Hands the system id and diagnosis path to the report collector. Only argument 0
                // reads them.
                case 2: {
                    if (argument == 0) {
                        finder.nextArray();

                        long idSystem = finder.nextInt();
                        String pathDiagnosis = finder.nextCString("UTF-8");

                        getContext().getReportManager().getReportDataCollector().collectVehicleSystemId(idSystem);
                        getContext().getReportManager().getReportDataCollector().collectDiagnosisPath(pathDiagnosis);
                    }
                    break;
                }
                case 4: {
                    boolean switched = false;
                    switch (argument) {
                        case 0: {
                            Log.d(TAG, "change channel to bluetooth....");
                            switched = getContext().getExtraService().switchVCI(false);
                            break;
                        }
                        case 1: {
                            Log.d(TAG, "change channel to tty....");
                            switched = getContext().getExtraService().switchVCI(true);
                            break;
                        }
                    }
                    // An argument other than 0 or 1 leaves switched false, so the unlock reports 0. Returning
                    // here skips sendSharedMessageToDAVM.
                    getContext().unlock(switched ? 1 : 0);
                    Log.d(TAG, "PT_CTRL unlock on thread:" + Thread.currentThread().getId());
                    return;
                }
                case 5: {//pin
                    DiagnosticMessage.CtrlMessage<DiagnosticMessage.CtrlPinMessage> msgCtrl =
                            new DiagnosticMessage.CtrlMessage<>();
                    DiagnosticMessage.CtrlPinMessage pinMessage = new DiagnosticMessage.CtrlPinMessage();

                    // Any nonzero argument shows the button.
                    pinMessage.showBtn = (argument != 0);
                    msgCtrl.msgType = command;
                    msgCtrl.data = pinMessage;

                    // The JSON is posted to the front end with code 25. The unlock value differs
                    // from case 4's 0 or 1, and the return skips the reply to DAVM.
                    getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(msgCtrl));
                    getContext().getGlobalDiagnosticMessage().setCode(25);
                    getContext().postDiagnosticMessageToFrontEnd();
                    getContext().unlock(0xfff9);
                    return;
                }
                // Reads a package name and an int after a discarded array, then posts them under
                // code 40. Unlike cases 4 and 5, this case still replies to DAVM.
                case 6: {//idm
                    finder.nextArray();

                    DiagnosticMessage.CtrlIDMMessage data = new DiagnosticMessage.CtrlIDMMessage();
                    data.packName = finder.nextCString("utf-8");
                    data.idm = finder.nextInt();

                    DiagnosticMessage.CtrlMessage<DiagnosticMessage.CtrlIDMMessage> msgCtrl =
                            new DiagnosticMessage.CtrlMessage<>();

                    msgCtrl.msgType = command;
                    msgCtrl.data = data;
                    getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(msgCtrl));
                    getContext().getGlobalDiagnosticMessage().setCode(40);
                    getContext().postDiagnosticMessageToFrontEnd();
                    break;
                }
                default:
                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        sendSharedMessageToDAVM(msg);

    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient dummyServiceClient, SharedMessage message,
                                  DummyDAVMNotification notification) {
        // onProcess reads neither the client nor the notification, so the dummy path reuses it
        // with nulls.
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        return false;
    }

    @Override
    protected void onExit(int nextPacketType) {

    }

    /**
     * Broadcasts an interface-change intent. Indexes 0-3 set the "to" extra. Index 4 replaces the
     * action with the DHCP one and sets the new-task flag. Any other index still broadcasts the
     * interface-change action, but with no extra.
     */
    public static void changeNetwork(Context context, int index) {
        Intent intent = new Intent();
        intent.setAction("com.draronex.action.IFACECHANGE");
        switch (index) {
            case 0:
                intent.putExtra("to", "wifi");
                break;
            case 1:
                intent.putExtra("to", "eth0");
                break;
            case 2:
                intent.putExtra("to", "TurnonEth0");
                break;
            case 3:
                intent.putExtra("to", "TurnonWifi");
                break;
            case 4:
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.intent.action.draronex.net.dhcp");
                intent.putExtra("dhcp", "dchp");
                break;

        }
        context.sendBroadcast(intent);

    }


}
