package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.DiagnosticPackageRunner;
import com.draronex.appcore.report.ReportManager;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.legacycore.KC501DeviceEx;
import com.draronex.legacycore.SharedMessage;
import com.draronex.legacycore.UsbDeviceManager;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;
import com.ralmezo.platform.MyExport;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One diagnosis session between the DAVM and the front end: it hands each message of the diagnosis program to
 * the processor of its packet type (entering it, and leaving the one before), answers the program for them, and
 * passes what they show on to the runner's listener. A packet type without a processor is a screen: its body is
 * the screen's JSON text, shown under the packet type as message code; the program waits for the user's answer
 * unless the flag says show-only. The session begins with begin() and ends with the PT_END message.
 */
public class ProcessorContext {
    public static final int PT_MESSAGE = 4;
    public static final int PT_CDS = 8;
    public static final int PT_END = 14;
    public static final int PT_IMMO = 21;
    public static final int PT_CTRL = 22;
    public static final int PT_INFO = 23;
    /** Flag of a screen that the program does not wait on. */
    public static final int FLAG_SHOW_ONLY = 1;
    public static final int SELECTED_OK = 0xfffa;
    /** Message code of the start of a diagnosis. */
    public static final int CODE_START = 0;

    public static class VinDetailVehicleInformation {
        public String vehicleModel;
        public String vehicleYear;
    }

    /** Why the diagnosis was ended from outside the program; shown in its end message. */
    public static class ExternalStopReason {
        public final int code;
        public final String text;

        public ExternalStopReason(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }

    public class ExtraService {
        /**
         * Moves the diagnosis to the VCI on the serial line (tty) or on Bluetooth.
         */
        public boolean switchVCI(boolean tty) {
            if (detector == null) {
                return false;
            }
            VCIChannelImpl channel = tty ? detector.detectTty() : detector.detectBt();
            return channel != null && (vci.getChannel() == channel || vci.setChannel(channel));
        }
    }

    private final ApplicationContext applicationContext;
    private final Context context;
    private final ApplicationSettings settings;
    private final VCIDevice vci;
    private final VCIDetector detector;
    private final ReportManager reportManager;
    private final DAVMServiceClient davm;
    private final DAVMDummyServiceClient dummy;
    private final DiagnosticPackageRunner.IDiagnosticPackageRunnerListener listener;
    private final Map<Integer, DiagnosisProcessor> processors = new LinkedHashMap<Integer, DiagnosisProcessor>();
    private final ByteBuf globalBuffer = Unpooled.buffer(1024);
    private final DAVMParameter globalDavmParameter = new DAVMParameter();
    private final DiagnosticMessage globalDiagnosticMessage = new DiagnosticMessage();
    private final ExtraService extraService = new ExtraService();
    private final Object syncRoot = new Object();

    private volatile DiagnosticPackageInfo currentPackage;
    private boolean dummyService;
    private VinDetailVehicleInformation vinDetail;
    private volatile ExternalStopReason externalStopReason;
    private DiagnosisProcessor currentProcessor;
    private int currentType = -1;
    private String traceFile;
    private boolean logging;

    public ProcessorContext(ApplicationContext applicationContext, Context context, ApplicationSettings settings,
                            VCIDevice vci, VCIDetector detector, ReportManager reportManager, DAVMServiceClient davm,
                            DAVMDummyServiceClient dummy,
                            DiagnosticPackageRunner.IDiagnosticPackageRunnerListener listener) {
        this.applicationContext = applicationContext;
        this.context = context;
        this.settings = settings;
        this.vci = vci;
        this.detector = detector;
        this.reportManager = reportManager;
        this.davm = davm;
        this.dummy = dummy;
        this.listener = listener;
        processors.put(PT_CTRL, new PtCtrlProcessor(this, PT_CTRL));
        processors.put(PT_END, new PtEndProcessor(this, PT_END));
        processors.put(PT_IMMO, new PtImmoProcessor(this, PT_IMMO));
        processors.put(PT_INFO, new PtInfoProcessor(this, PT_INFO));
    }

    public Context getContext() {
        return context;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public ApplicationSettings getApplicationSettings() {
        return settings;
    }

    public ReportManager getReportManager() {
        return reportManager;
    }

    public ExtraService getExtraService() {
        return extraService;
    }

    public VCIDevice getVci() {
        return vci;
    }

    public KC501DeviceEx getKc501Device() {
        return UsbDeviceManager.getInstance().getKc501Device();
    }

    public DAVMDummyServiceClient getDavmDummyServiceClient() {
        return dummy;
    }

    public boolean isDummyDavmService() {
        return dummyService;
    }

    public DiagnosticPackageInfo getCurrentPackage() {
        return currentPackage;
    }

    public VinDetailVehicleInformation getVinDetailVehicleInformation() {
        return vinDetail;
    }

    public ExternalStopReason getExternalStopReason() {
        return externalStopReason;
    }

    public ByteBuf getGlobalBuffer() {
        return globalBuffer;
    }

    public DAVMParameter getGlobalDavmParameter() {
        return globalDavmParameter;
    }

    public DiagnosticMessage getGlobalDiagnosticMessage() {
        return globalDiagnosticMessage;
    }

    public boolean isRunning() {
        return currentPackage != null;
    }

    /**
     * Starts the session of a package: the report collection begins and the front end is told (code 0).
     *
     * @param dummy the program runs on the dummy DAVM client
     */
    public void begin(DiagnosticPackageInfo packageInfo, boolean dummy, VinDetailVehicleInformation vinDetail) {
        synchronized (syncRoot) {
            this.currentPackage = packageInfo;
            this.dummyService = dummy;
            this.vinDetail = vinDetail;
            this.externalStopReason = null;
            this.currentProcessor = null;
            this.currentType = -1;
            this.traceFile = null;
            PtInfoProcessor.setExpertType(UserProfile.getExpertTypeTemp());
            reportManager.getReportDataCollector().startCollection(packageInfo,
                    vinDetail != null && vinDetail.vehicleModel != null ? vinDetail.vehicleModel : packageInfo.getText());
            for (DiagnosisProcessor processor : processors.values()) {
                processor.onAppRun(packageInfo);
            }
            DiagnosticMessage.EndMessage.SimplePackage started = new DiagnosticMessage.EndMessage.SimplePackage();
            started.packageName = packageInfo.getApplicationId();
            started.showName = packageInfo.getText();
            globalDiagnosticMessage.setBody(JSON.toJSONString(started));
            globalDiagnosticMessage.setCode(CODE_START);
            postDiagnosticMessageToFrontEnd();
        }
    }

    /**
     * Hands a message of the program to the processor of its packet type, or shows it as a screen.
     */
    public void process(SharedMessage message, DAVMNotification notification, DummyDAVMNotification dummyNotification) {
        synchronized (syncRoot) {
            if (!isRunning()) {
                return;
            }
            int type = message.getHeader().getFixedHeader().getPacketType();
            DiagnosisProcessor processor = processors.get(type);
            if (currentProcessor != null && currentProcessor != processor) {
                currentProcessor.exit(type);
            }
            if (processor != null) {
                processor.enter(currentType);
            }
            currentProcessor = processor;
            currentType = type;
            if (processor == null) {
                showScreen(message);
            } else if (dummyService) {
                processor.processDummy(dummy, message, dummyNotification);
            } else {
                processor.process(davm, message, notification);
            }
            if (type == PT_END) {
                finish();
            }
        }
    }

    /**
     * The program has been unloaded: a session it did not end (forced stop, program gone) ends as if the program
     * had sent PT_END.
     */
    public void engineStopped() {
        synchronized (syncRoot) {
            if (isRunning()) {
                process(new SharedMessage(new SharedMessage.FixedHeader(PT_END, 0, 0), new byte[0], 0), null, null);
            }
        }
    }

    /**
     * Ends the session from outside the program.
     *
     * @return false when no diagnosis runs
     */
    public boolean forceStop(int code, String text) {
        boolean engineRunning;
        synchronized (syncRoot) {
            if (!isRunning()) {
                return false;
            }
            externalStopReason = new ExternalStopReason(code, text);
            engineRunning = dummyService ? dummy.isRunning() : davm.isRunning();
        }
        if (engineRunning) {
            // its STOPPED notification ends the session (engineStopped)
            if (dummyService) {
                dummy.stop(true);
            } else {
                davm.stop(true);
            }
        } else {
            engineStopped();
        }
        return true;
    }

    /**
     * A user action: first to a processor that intercepts input, then to the processor of the current packet
     * type; when neither takes it, it answers the message the program waits on (selected index = key).
     *
     * @param body the answer's body for the program
     */
    public boolean userInput(DiagnosisProcessor.UserInput input, byte[] body) {
        synchronized (syncRoot) {
            if (!isRunning()) {
                return false;
            }
            for (DiagnosisProcessor processor : processors.values()) {
                if (processor.isAlive() && processor.interceptInput(input) && processor.userInput(input)) {
                    return true;
                }
            }
            if (currentProcessor != null && (input.getPtType() < 0 || input.getPtType() == currentType)
                    && currentProcessor.userInput(input)) {
                return true;
            }
            SharedMessage pending = getPendingMessage();
            if (pending == null || (input.getPtType() >= 0
                    && input.getPtType() != pending.getHeader().getFixedHeader().getPacketType())) {
                return false;
            }
            return answer(pending, input.getKey(), body);
        }
    }

    /**
     * Answers the message the program waits on with a selected index and no body.
     */
    public void unlock(int selectedIndex) {
        SharedMessage pending = getPendingMessage();
        if (pending != null) {
            answer(pending, selectedIndex, new byte[0]);
        }
    }

    /**
     * Sends the global DAVM parameter (filled by a processor) to the program and empties it.
     */
    public void postMessageToDAVMAutoReset() {
        if (globalDavmParameter.getMessageTime() == null) {
            globalDavmParameter.setMessageTime(new Date());
        }
        boolean sent = dummyService ? dummy.invoke(globalDavmParameter) : davm.invoke(globalDavmParameter);
        if (!sent) {
            Log.w("ProcessorContext", "no message of the program waits for this answer");
        }
        globalDavmParameter.reset();
        globalBuffer.clear();
    }

    /**
     * Sends a copy of the global diagnostic message (filled by a processor) to the front end and the report.
     */
    public void postDiagnosticMessageToFrontEnd() {
        DiagnosticMessage message = new DiagnosticMessage();
        DiagnosticPackageInfo packageInfo = currentPackage;
        message.setAppId(packageInfo == null ? null : packageInfo.getApplicationId());
        message.setCode(globalDiagnosticMessage.getCode());
        message.setBody(globalDiagnosticMessage.getBody());
        reportManager.getReportDataCollector().collectDiagnosticMessage(message);
        if (listener != null) {
            listener.onDiagnosticMessageArrived(message);
        }
    }

    /**
     * Starts the engine's trace log of this diagnosis unless it is on; the file goes with the report.
     */
    public void startLogTraceIfNecessary() {
        synchronized (syncRoot) {
            if (logging || currentPackage == null) {
                return;
            }
            if (traceFile == null) {
                File dir = new File(context.getFilesDir(), "trace");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return;
                }
                traceFile = new File(dir, currentPackage.getApplicationId() + "_" + System.currentTimeMillis()
                        + ".log").getPath();
                reportManager.getReportDataCollector().collectTraceFile(traceFile);
            }
            MyExport.startLog(traceFile);
            logging = true;
        }
    }

    public void stopLog() {
        synchronized (syncRoot) {
            if (logging) {
                MyExport.endLog();
                logging = false;
            }
        }
    }

    /**
     * Ends the report of this diagnosis and stores it.
     *
     * @return the report's id, -1 when none was stored
     */
    public int stopDiagnosisReportCollection() {
        ExternalStopReason reason = externalStopReason;
        return reportManager.getReportDataCollector().stopCollection(reason == null ? null : reason.text);
    }

    private SharedMessage getPendingMessage() {
        return dummyService ? dummy.getPendingMessage() : davm.getPendingMessage();
    }

    private boolean answer(SharedMessage pending, int selectedIndex, byte[] body) {
        SharedMessage.FixedHeader header = pending.getHeader().getFixedHeader();
        SharedMessage reply = new SharedMessage(new SharedMessage.FixedHeader(header.getPacketType(),
                header.getFlag(), selectedIndex), body, 0);
        reply.writeBuffer(globalBuffer);
        globalDavmParameter.setMessageContent(ByteBufUtil.getBytes(globalBuffer));
        globalDavmParameter.setMessageTime(new Date());
        boolean sent = dummyService ? dummy.invoke(globalDavmParameter) : davm.invoke(globalDavmParameter);
        globalDavmParameter.reset();
        globalBuffer.clear();
        return sent;
    }

    private void showScreen(SharedMessage message) {
        byte[] body = message.getBody();
        int start = message.getBodyIndex();
        int end = start;
        while (end < body.length && body[end] != 0) {
            end++;
        }
        globalDiagnosticMessage.setCode(message.getHeader().getFixedHeader().getPacketType());
        globalDiagnosticMessage.setBody(new String(body, start, end - start, Charset.forName("UTF-8")));
        postDiagnosticMessageToFrontEnd();
        if ((message.getHeader().getFixedHeader().getFlag() & FLAG_SHOW_ONLY) != 0) {
            unlock(SELECTED_OK);
        }
    }

    private void finish() {
        stopLog();
        DiagnosticPackageInfo packageInfo = currentPackage;
        for (DiagnosisProcessor processor : processors.values()) {
            processor.exit(-1);
            processor.onAppExit(packageInfo);
        }
        currentProcessor = null;
        currentType = -1;
        currentPackage = null;
    }
}
