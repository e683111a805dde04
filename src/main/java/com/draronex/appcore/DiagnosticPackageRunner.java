/*
 * Starts each diagnosis under runLock. runPackage checks that no diagnosis, VIN scan or self test
 * is busy, then validates the package and the trial, builds the serialized start parameter and
 * updates the cached launch counters. It then begins a session on the processor context and starts
 * the DAVM client chosen by device type. EngineEvents feeds that client's notifications into the
 * processor context. The context's messages come back through an inner listener, which appends
 * live-data frames to the open record under recordLock and then forwards them. The user's answers
 * go to the processor context as a UserInput plus a binary body.
 */
package com.draronex.appcore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.draronex.appcore.datastreamplay.DataStreamFrame;
import com.draronex.appcore.diagnosis.DiagnosisProcessor;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.diagnosis.ProcessorContext;
import com.draronex.appcore.report.ReportManager;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientListener;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceClientListener;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.draronex.legacycore.DiagnosisStartParameter;
import com.draronex.legacycore.LegacyVCIDevice;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.UserProfile;
import com.peldatix.selftest.ISelfTestNotify;
import com.peldatix.selftest.SelfTester;
import com.peldatix.vinscan.IVinScanNotify;
import com.peldatix.vinscan.VinScanManager;
import com.ralmezo.platform.MyExport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Runs installed diagnostic packages: the trial check, the package's program on the DAVM (the vendor's DAVM
 * service client on vendor devices, the in-process dummy DAVM elsewhere) with its start parameters, the user's
 * answers to the program, and a forced stop. Its messages go to the listener (onDiagnosticMessageArrived; user
 * messages onDiagnosticUserMessageArrived with option 1 diagnosis path, 2/3 VIN scan begin/end, 5 self-test
 * result). It also runs the VIN scan and the VCI self test, records the live data of a diagnosis for
 * DataStreamPlayer, and reads the vehicle voltage.
 */
public class DiagnosticPackageRunner {
    private static final String TAG = "DiagnosticPackageRunner";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public interface IDiagnosticPackageRunnerListener {
        void onDiagnosticMessageArrived(DiagnosticMessage message);

        void onDiagnosticUserMessageArrived(int dataItem, int option, byte[] data);
    }

    public static class VehicleVoltage implements Serializable {
        public boolean overflow;
        /** Volts. */
        public float voltage;
    }

    public static final int OPTION_DIAGNOSTIC_PATH = 1;
    public static final int OPTION_VIN_SCAN_BEGIN = 2;
    public static final int OPTION_VIN_SCAN_END = 3;
    public static final int OPTION_SELF_TEST_RESULT = 5;

    /** Error codes of an end message of a run that did not start or was stopped. */
    public static final int ERROR_PACKAGE_NOT_FOUND = 30001;
    public static final int ERROR_TRYOUT_EXHAUSTED = 30002;
    public static final int ERROR_PROGRAM_NOT_LOADED = 30003;
    public static final int ERROR_FORCE_STOPPED = 30004;

    /**
     * Holds every int from SelfTester.J1587_232 through SelfTester.V8V_SINGAL inclusive, in
     * ascending order, so its length is their difference plus one. runSelfTest passes the whole
     * array, so each of these items is tested.
     */
    private static final int[] SELF_TEST_ITEMS = new int[SelfTester.V8V_SINGAL - SelfTester.J1587_232 + 1];

    static {
        for (int i = 0; i < SELF_TEST_ITEMS.length; i++) {
            SELF_TEST_ITEMS[i] = SelfTester.J1587_232 + i;
        }
    }

    private final Context context;
    private final ApplicationEnvironment environment;
    private final DiagnosticPackageManager packageManager;
    private final LegacyVCIDevice vci;
    private final TryoutManager tryoutManager;
    private final ReportManager reportManager;
    private final IDiagnosticPackageRunnerListener listener;
    private final DAVMServiceClient davm = new DAVMServiceClient();
    private final DAVMDummyServiceClient dummyDavm = new DAVMDummyServiceClient();
    private final ProcessorContext processorContext;
    /**
     * Serializes the busy checks and starts of runPackage, runVinScan and runSelfTest, so two of
     * them cannot both pass the busy check.
     */
    private final Object runLock = new Object();
    /**
     * Guards recordFile, recordFrames and lastFrameOffset. Frames can arrive on the processor
     * context's thread while the record is opened or closed from another.
     */
    private final Object recordLock = new Object();
    /**
     * Set under runLock when a scan starts and cleared in the scan's end callback. forceStop reads
     * it without the lock.
     */
    private volatile boolean vinScanning;
    private VinScanManager vinScanManager;
    private SelfTester selfTester;
    private RandomAccessFile recordFile;
    /**
     * Number of frames written to the open record; it is rewritten into the header after each
     * frame.
     */
    private int recordFrames;
    /**
     * Offset returned by the last DataStreamFrame.appendTo and passed to the next one; 0 right
     * after the header is written.
     */
    private long lastFrameOffset;

    public DiagnosticPackageRunner(ApplicationContext applicationContext, IDiagnosticPackageRunnerListener listener) {
        this(applicationContext, applicationContext.getContext(), applicationContext.getEnvironmentBuilder().getEnvironment(),
                applicationContext.getDiagnosticPackageManager(), LegacyVCIDevice.getInstance(applicationContext.getContext()),
                applicationContext.getLegacyVCIDetector(), new TryoutManager(applicationContext.getContext()),
                new ReportManager(applicationContext.getContext()), listener);
    }

    /**
     * @param applicationContext what the processors read (package service, location, session, ADAS)
     * @param listener           also added to the DAVM clients when it is an IServiceClientListener or an
     *                           IDummyServiceClientListener
     */
    public DiagnosticPackageRunner(ApplicationContext applicationContext, Context context, ApplicationEnvironment environment,
                                   DiagnosticPackageManager packageManager, LegacyVCIDevice vci, VCIDetector detector,
                                   TryoutManager tryoutManager, ReportManager reportManager,
                                   IDiagnosticPackageRunnerListener listener) {
        this.context = context;
        this.environment = environment;
        this.packageManager = packageManager;
        this.vci = vci;
        this.tryoutManager = tryoutManager;
        this.reportManager = reportManager;
        this.listener = listener;
        EngineEvents events = new EngineEvents();
        // EngineEvents is registered on both clients. Only the one matching the current session's
        // client type acts on a notification.
        davm.addListener(events);
        dummyDavm.addListener(events);
        if (listener instanceof IServiceClientListener) {
            davm.addListener((IServiceClientListener) listener);
        }
        if (listener instanceof IDummyServiceClientListener) {
            dummyDavm.addListener((IDummyServiceClientListener) listener);
        }
        // The processor context gets an inner listener rather than the caller's listener, so every
        // message goes through recording first.
        processorContext = new ProcessorContext(applicationContext, context, environment.getSettings(), vci, detector,
                reportManager, davm, dummyDavm, new IDiagnosticPackageRunnerListener() {
            @Override
            public void onDiagnosticMessageArrived(DiagnosticMessage message) {
                // Records the frame before forwarding it. On PT_END the record is closed, so a
                // live-data record never outlives its diagnosis.
                recordFrame(message);
                if (message.getCode() == ProcessorContext.PT_END) {
                    stopDataStreamRecord();
                }
                if (DiagnosticPackageRunner.this.listener != null) {
                    DiagnosticPackageRunner.this.listener.onDiagnosticMessageArrived(message);
                }
            }

            @Override
            public void onDiagnosticUserMessageArrived(int dataItem, int option, byte[] data) {
                // The processor's dataItem is dropped; notifyUserMessage always passes 0.
                notifyUserMessage(option, data);
            }
        });
    }

    public TryoutManager getTryoutManager() {
        return tryoutManager;
    }

    public ReportManager getReportManager() {
        return reportManager;
    }

    public boolean run(String guid) {
        return runEx(guid, 0, null);
    }

    /**
     * Runs an installed package.
     *
     * @param mode run mode handed to the program
     * @param ps   optional: VIN, vehicle model, vehicle year, scan path, system id (of a report to repeat)
     * @return false when it did not start; an end message then tells why
     */
    public boolean runEx(String appId, int mode, String[] ps) {
        return runPackage(appId, null, mode, ps);
    }

    /**
     * Runs appId's program linked to the package linkAppId (its folder and id go to the program).
     */
    public boolean runLinkEx(String appId, String linkAppId, int mode, String[] ps) {
        return runPackage(appId, linkAppId, mode, ps);
    }

    public void back() {
        backEx(-1);
    }

    /**
     * Back on the screen of packet type pt (-1: any).
     */
    public void backEx(int pt) {
        // A back answer carries the key SELECTED_BACK, no parameters and an empty body.
        userInput(new DiagnosisProcessor.UserInput(pt, DAVMServiceClient.SELECTED_BACK, null), new byte[0]);
    }

    public void select(int key, int[] params) {
        selectEx(-1, key, params);
    }

    public void selectEx(int pt, int key, int[] params) {
        // The ints go twice: as strings in the UserInput and as a big-endian body with no count
        // prefix.
        userInput(new DiagnosisProcessor.UserInput(pt, key, toStrings(params)), intsBody(null, params));
    }

    public void input(int key, String[] params) {
        inputEx(-1, key, params);
    }

    public void inputEx(int pt, int key, String[] params) {
        String culture = environment.getSettings().getUserProfile().getCulture();
        // The strings are encoded with the user profile's culture. A null encoding is sent as an
        // empty body.
        byte[] body = DiagnosisProcessor.buildMessageBody(params, culture);
        userInput(new DiagnosisProcessor.UserInput(pt, key, params), body == null ? new byte[0] : body);
    }

    public void selectList(int key, int count, int[] items) {
        selectListEx(-1, key, count, items);
    }

    public void selectListEx(int pt, int key, int count, int[] items) {
        // Like selectEx, but the body starts with count. For example, count 2 with items {7, 9}
        // gives a 12-byte body holding 2, 7 and 9.
        userInput(new DiagnosisProcessor.UserInput(pt, key, toStrings(items)), intsBody(count, items));
    }

    /**
     * Stops the diagnosis (its end message follows), a VIN scan (its end with no VIN follows) and a self test.
     *
     * @return false when none of them ran
     */
    public boolean forceStop() {
        boolean stopped = false;
        if (vinScanning && vinScanManager != null) {
            // The scan's end callback, with no VIN, then clears vinScanning.
            vinScanManager.stopLow();
            stopped = true;
        }
        if (selfTester != null && selfTester.getState()) {
            selfTester.stop();
            stopped = true;
        }
        // The processor context's forceStop sits on the left of the ||, so it runs on every call
        // even when a scan or self test was already stopped. The result is true when any of the
        // three stopped.
        return processorContext.forceStop(ERROR_FORCE_STOPPED, "R.text.FORCESTOP") || stopped;
    }

    /**
     * Ends what runs, for the application's stop.
     */
    public void stop() {
        forceStop();
        // Closes any open record even when no PT_END comes back through the inner listener after
        // the force stop.
        stopDataStreamRecord();
    }

    /**
     * The diagnosis path of the loaded program, also sent as user message option 1; "" when none is loaded.
     */
    public String getDiagnosticPath() {
        // A null path becomes "". A single trailing slash is removed, so "/a/b/" becomes "/a/b".
        String path = MyExport.getDiagPath("");
        if (path == null) {
            path = "";
        } else if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // Also sends the path as a UTF-8 user message, even when it is "".
        notifyUserMessage(OPTION_DIAGNOSTIC_PATH, path.getBytes(UTF8));
        return path;
    }

    public VehicleVoltage getVoltage() {
        Pair<Boolean, Short> value = MyExport.readVehicleVoltage();
        VehicleVoltage voltage = new VehicleVoltage();
        voltage.overflow = value.first;
        // The raw short is divided by 1000 to give volts. For example, 12500 becomes 12.5 V; a
        // short can reach at most 32.767 V.
        voltage.voltage = value.second / 1000f;
        return voltage;
    }

    /**
     * Starts reading the VIN from the vehicle; user messages option 2 (begin) and 3 (end, with the VIN) follow.
     *
     * @return false while a diagnosis or another scan runs
     */
    public boolean runVinScan() {
        synchronized (runLock) {
            // Only a running diagnosis or an ongoing scan blocks a scan here.
            if (processorContext.isRunning() || vinScanning) {
                return false;
            }
            // The flag is set inside the lock before the scan starts, so a runPackage or
            // runSelfTest waiting on runLock already sees it as busy.
            vinScanning = true;
            vinScanManager = new VinScanManager(context, new IVinScanNotify() {
                @Override
                public void onVinScanBegin() {
                    notifyUserMessage(OPTION_VIN_SCAN_BEGIN, new byte[0]);
                }

                @Override
                public void onVinScanEnd(String vin) {
                    vinScanning = false;
                    // A null VIN is sent as an empty UTF-8 body, so option 3 always carries a byte
                    // array.
                    notifyUserMessage(OPTION_VIN_SCAN_END, (vin == null ? "" : vin).getBytes(UTF8));
                }
            });
            vinScanManager.start(null);
            return true;
        }
    }

    /**
     * Tests every line of the VCI; each result comes as user message option 5 {item, 1 pass / 0 fail}.
     *
     * @return false while a diagnosis, a VIN scan or a self test runs
     */
    public boolean runSelfTest() {
        synchronized (runLock) {
            if (processorContext.isRunning() || vinScanning) {
                return false;
            }
            // The tester is created once and reused for later tests, with the same callback.
            if (selfTester == null) {
                selfTester = new SelfTester(context, new ISelfTestNotify() {
                    @Override
                    public void onSelfTestItemResult(int testItem, boolean result) {
                        // Each result is two bytes: the item cast to a byte, then 1 for pass or 0
                        // for fail.
                        notifyUserMessage(OPTION_SELF_TEST_RESULT, new byte[]{(byte) testItem, (byte) (result ? 1 : 0)});
                    }
                });
            }
            // getState true means a test is still running, so a second start is refused.
            if (selfTester.getState()) {
                return false;
            }
            selfTester.start(SELF_TEST_ITEMS, null);
            return true;
        }
    }

    public void stopSelfTest() {
        if (selfTester != null) {
            selfTester.stop();
        }
    }

    /**
     * Records the live data screens of the running diagnosis into
     * &lt;external root&gt;DataStream/&lt;package&gt;_&lt;time&gt;.dat until stopDataStreamRecord or its end.
     *
     * @return false when no diagnosis runs, a record is open or the file cannot be written
     */
    public boolean startDataStreamRecord() {
        // Read outside recordLock; a null package means no diagnosis session is current.
        DiagnosticPackageInfo packageInfo = processorContext.getCurrentPackage();
        synchronized (recordLock) {
            if (packageInfo == null || recordFile != null) {
                return false;
            }
            File dir = new File(DiagnosticPackageFileManager.getExternalRoot(context), "DataStream");
            // The folder is created on demand. The record is refused if it neither exists nor can
            // be made.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            // Names the file <applicationId>_yyyyMMddHHmmss.dat, so two records of one package
            // started within the same second share a name.
            File file = new File(dir, packageInfo.getApplicationId() + "_"
                    + MiscUtils.formatDate(new Date(), "yyyyMMddHHmmss") + ".dat");
            try {
                recordFile = new RandomAccessFile(file, "rw");
                // Truncates a file with the same name before the header is written with a frame
                // count of 0.
                recordFile.setLength(0);
                DataStreamFrame.writeHeader(recordFile, 0);
            } catch (IOException e) {
                Log.e(TAG, "cannot record into " + file, e);
                // If the file was opened, closeRecord rewrites the header and closes it. If
                // opening failed, recordFile is still null and nothing happens.
                closeRecord();
                return false;
            }
            recordFrames = 0;
            lastFrameOffset = 0;
            return true;
        }
    }

    public void stopDataStreamRecord() {
        synchronized (recordLock) {
            closeRecord();
        }
    }

    private void closeRecord() {
        if (recordFile == null) {
            return;
        }
        try {
            // Writes the final frame count into the header before closing. A failure here is only
            // logged, and the file is still closed.
            DataStreamFrame.writeHeader(recordFile, recordFrames);
        } catch (IOException e) {
            Log.e(TAG, "record header not written", e);
        }
        MiscUtils.closeObject(recordFile);
        recordFile = null;
    }

    private void recordFrame(DiagnosticMessage message) {
        // Only PT_CDS messages with a non-empty body are recorded. Every other message passes
        // through untouched.
        if (message.getCode() != ProcessorContext.PT_CDS || TextUtils.isEmpty(message.getBody())) {
            return;
        }
        synchronized (recordLock) {
            if (recordFile == null) {
                return;
            }
            DataStreamFrame frame = new DataStreamFrame();
            frame.setTimestamp(System.currentTimeMillis());
            // The body is stored gzip-compressed with the current time as the frame's timestamp.
            frame.setContent(ZipUtils.compressForGzip(message.getBody()));
            try {
                lastFrameOffset = frame.appendTo(recordFile, lastFrameOffset);
                recordFrames++;
                // Rewrites the header after every frame, so the count on disk matches the frames
                // written even if the record is never closed.
                DataStreamFrame.writeHeader(recordFile, recordFrames);
            } catch (IOException e) {
                Log.e(TAG, "record frame not written", e);
                // After a write error the record is closed. Later frames are dropped because
                // recordFile is then null.
                closeRecord();
            }
        }
    }

    private boolean runPackage(String appId, String linkAppId, int mode, String[] ps) {
        synchronized (runLock) {
            // Busy if a diagnosis session is running, a VIN scan is active or the self tester
            // reports a running test. Nothing is posted in that case.
            if (processorContext.isRunning() || vinScanning || (selfTester != null && selfTester.getState())) {
                Log.w(TAG, "busy, " + appId + " not run");
                return false;
            }
            DiagnosticPackageInfo packageInfo = findPackage(appId);
            DiagnosticPackageInfo linkInfo = TextUtils.isEmpty(linkAppId) ? null : findPackage(linkAppId);
            // Fails when the package is missing or invalid, when it has no entry assembly, or when
            // a link id was given but did not resolve. A missing package therefore never reaches
            // the trial check.
            if (packageInfo == null || TextUtils.isEmpty(packageInfo.getEntryAssembly())
                    || (!TextUtils.isEmpty(linkAppId) && linkInfo == null)) {
                postEnd(appId, ERROR_PACKAGE_NOT_FOUND, "R.text.PACKAGENOTFOUND");
                return false;
            }
            // The trial check comes only after the package is validated. A refusal posts an end
            // message with ERROR_TRYOUT_EXHAUSTED.
            if (!tryoutManager.tryRun(appId)) {
                postEnd(appId, ERROR_TRYOUT_EXHAUSTED, "R.text.TRYOUTEXHAUSTED");
                return false;
            }
            ProcessorContext.VinDetailVehicleInformation vinDetail = null;
            // vinDetail is built only when the model (ps[1]) or the year (ps[2]) is non-empty.
            if (!TextUtils.isEmpty(param(ps, 1)) || !TextUtils.isEmpty(param(ps, 2))) {
                vinDetail = new ProcessorContext.VinDetailVehicleInformation();
                vinDetail.vehicleModel = param(ps, 1);
                vinDetail.vehicleYear = param(ps, 2);
            }
            // The program folder is the entry assembly's parent; for example, "/p/x/main.bin"
            // gives "/p/x".
            String programDir = new File(packageInfo.getEntryAssembly()).getParent();
            byte[] startParameter = buildStartParameter(packageInfo, linkInfo, programDir, mode, ps).serialize();
            // Any device type other than Normal uses the dummy client.
            boolean dummy = DeviceCompat.getDeviceType(context) != DeviceCompat.DeviceType.Normal;
            vci.setDiagnosisApp(packageInfo.getEntryAssembly());
            packageInfo.setRunning(true);
            packageInfo.setLastLaunchTime(new Date());
            // A null launch count becomes 1; otherwise it goes up by one. The cache is updated
            // before the load, so a failed load still counts as a launch.
            packageInfo.setLaunchedTimes(packageInfo.getLaunchedTimes() == null ? 1 : packageInfo.getLaunchedTimes() + 1);
            packageManager.getPackageCache().update(packageInfo, false);

            // The session begins before start, so the processor context already knows the package
            // and the active client when the first notifications arrive.
            processorContext.begin(packageInfo, dummy, vinDetail);
            boolean started = dummy ? dummyDavm.start(programDir, packageInfo.getEntryAssembly(), startParameter)
                    : davm.start(programDir, packageInfo.getEntryAssembly(), startParameter);
            if (!started) {
                Log.e(TAG, "the DAVM did not load " + programDir);
                // A failed load asks the processor context to end the session it just began, with
                // ERROR_PROGRAM_NOT_LOADED.
                processorContext.forceStop(ERROR_PROGRAM_NOT_LOADED, "R.text.PROGRAMNOTLOADED");
            }
            return started;
        }
    }

    private DiagnosticPackageInfo findPackage(String appId) {
        DiagnosticPackageInfo info = TextUtils.isEmpty(appId) ? null : packageManager.getPackageCache().get(appId);
        // An empty id, an id not in the cache or a package that fails isLocalPackageValid all give
        // null.
        return DiagnosticPackageInfo.isLocalPackageValid(info) ? info : null;
    }

    private DiagnosisStartParameter buildStartParameter(DiagnosticPackageInfo packageInfo, DiagnosticPackageInfo linkInfo,
                                                        String programDir, int mode, String[] ps) {
        UserProfile user = environment.getSettings().getUserProfile();
        DiagnosisStartParameter parameter = new DiagnosisStartParameter();
        parameter.setDisplayDir(packageInfo.getInstallPath());
        parameter.setDiagnosisDir(programDir);
        // The package's selected culture wins; the user profile's culture is used only when that
        // is empty.
        parameter.setCulture(TextUtils.isEmpty(packageInfo.getSelectedCulture()) ? user.getCulture()
                : packageInfo.getSelectedCulture());
        parameter.setTitle(packageInfo.getText());
        parameter.setSerialNo(user.getSerialNo());
        parameter.setUnit(DiagnosisStartParameter.UNIT_METRIC);
        if (linkInfo != null) {
            // The link folder is the link's entry assembly parent, or its install path when it has
            // no entry assembly.
            parameter.setLinkDir(TextUtils.isEmpty(linkInfo.getEntryAssembly()) ? linkInfo.getInstallPath()
                    : new File(linkInfo.getEntryAssembly()).getParent());
            parameter.setLinkMenu(linkInfo.getApplicationId());
        }
        parameter.setVin(param(ps, 0));
        parameter.setVehicleInfo(param(ps, 1));
        // Comm-box support is reported whenever the VCI has a channel.
        parameter.setSupportCommBox(vci.getChannel() != null);
        parameter.setRunMode(mode);
        parameter.setScanPath(param(ps, 3));
        try {
            // An empty ps[4] gives 0, and "123" gives 123. An unparseable value such as "abc" is
            // only logged, so setSystemId is not called and the parameter keeps its own default.
            parameter.setSystemId(TextUtils.isEmpty(param(ps, 4)) ? 0 : Long.parseLong(param(ps, 4)));
        } catch (NumberFormatException e) {
            Log.w(TAG, "system id " + param(ps, 4) + " ignored");
        }
        // Plain string concatenation adds no separator between the external root and "User".
        parameter.setUserDir(DiagnosticPackageFileManager.getExternalRoot(context) + "User");
        return parameter;
    }

    private void postEnd(String appId, int errorCode, String errorText) {
        DiagnosticMessage.EndMessage end = new DiagnosticMessage.EndMessage();
        end.errorCode = errorCode;
        end.errorText = errorText;
        // reportId -1 marks an end with no report.
        end.reportId = -1;
        DiagnosticMessage message = new DiagnosticMessage();
        message.setAppId(appId);
        message.setCode(ProcessorContext.PT_END);
        // The end record is serialized to JSON with fastjson. It is sent only to the outer
        // listener, bypassing recording.
        message.setBody(com.alibaba.fastjson.JSON.toJSONString(end));
        if (listener != null) {
            listener.onDiagnosticMessageArrived(message);
        }
    }

    private void userInput(DiagnosisProcessor.UserInput input, byte[] body) {
        if (!processorContext.userInput(input, body)) {
            // An input the processor context does not take is dropped and only logged.
            Log.d(TAG, "input " + input.getKey() + " not taken: nothing waits for it");
        }
    }

    private void notifyUserMessage(int option, byte[] data) {
        if (listener != null) {
            listener.onDiagnosticUserMessageArrived(0, option, data);
        }
    }

    private static String param(String[] ps, int index) {
        // Gives null for a null array or an index past its end; for example, ps of length 2 with
        // index 3 gives null.
        return ps != null && index < ps.length ? ps[index] : null;
    }

    private static String[] toStrings(int[] values) {
        if (values == null) {
            return null;
        }
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    /**
     * The ints of an answer, big-endian, after an optional count.
     */
    private static byte[] intsBody(Integer count, int[] values) {
        int n = values == null ? 0 : values.length;
        // Allocates four bytes per int plus four for the count when present. ByteBuffer writes
        // big-endian by default, and null values give just the count or an empty array.
        ByteBuffer body = ByteBuffer.allocate(4 * (n + (count == null ? 0 : 1)));
        if (count != null) {
            body.putInt(count);
        }
        for (int i = 0; i < n; i++) {
            body.putInt(values[i]);
        }
        return body.array();
    }

    /**
     * The DAVM clients' notifications: the active client's messages go to the processors, its end ends a session
     * the program did not end.
     */
    private class EngineEvents implements IServiceClientListener, IDummyServiceClientListener {
        @Override
        public void onServiceConnected(ClientBaseImpl<?, ?> client) {
        }

        @Override
        public void onServiceDisconnected(ClientBaseImpl<?, ?> client) {
        }

        @Override
        public void onServiceResult(ClientBaseImpl<?, ?> client, ServiceInvokeNotification notification) {
            // Notifications from the vendor client are handled only when the session is not on the
            // dummy client. Any event other than MESSAGE is treated as the engine having stopped.
            if (notification instanceof DAVMNotification && !processorContext.isDummyDavmService()) {
                DAVMNotification n = (DAVMNotification) notification;
                if (DAVMNotification.MESSAGE.equals(n.getEvent())) {
                    processorContext.process(n.getMessage(), n, null);
                } else {
                    processorContext.engineStopped();
                }
            }
        }

        @Override
        public void onDummyServiceConnected(DummyClientBaseImpl client) {
        }

        @Override
        public void onDummyServiceDisconnected(DummyClientBaseImpl client) {
        }

        @Override
        public void onDummyServiceResult(DummyClientBaseImpl client, ServiceInvokeNotification notification) {
            // This mirrors onServiceResult for the dummy client. It acts only while the session
            // runs on the dummy client, and passes the notification as the third argument of
            // process.
            if (notification instanceof DummyDAVMNotification && processorContext.isDummyDavmService()) {
                DummyDAVMNotification n = (DummyDAVMNotification) notification;
                if (DAVMNotification.MESSAGE.equals(n.getEvent())) {
                    processorContext.process(n.getMessage(), null, n);
                } else {
                    processorContext.engineStopped();
                }
            }
        }
    }
}
