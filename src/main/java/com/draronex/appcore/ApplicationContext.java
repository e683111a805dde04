/*
 * Construction needs ContextHolder to hold a context, then builds the environment once and hands
 * the managers the pad cloud URI from the model profile, most of them with one shared forwarder
 * proxy; the events those managers report pass through that proxy to every registered listener.
 * Login results take a detour through onLoginCompleted, and package installer events go through an
 * inner translator, before they reach the forwarder. The started flag and the lazily made detector
 * and runner are guarded by the object's monitor through synchronized start, stop and getters.
 * Listeners may be added or removed at any time, since dispatch walks a snapshot of the list.
 */
package com.draronex.appcore;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.app.AppDownloadAndInstaller;
import com.draronex.appcore.battery.ElectricQuantityManager;
import com.draronex.appcore.bins.BinFileLocalManage;
import com.draronex.appcore.ecudata.ECUDataManager;
import com.draronex.appcore.ibm.IDMManager;
import com.draronex.appcore.localpack.DiagConfigManager;
import com.draronex.appcore.localpack.LocalPackageCache;
import com.draronex.appcore.localpack.LocalPackageManager;
import com.draronex.appcore.localvin.VINDatabaseManager;
import com.draronex.appcore.localvin.VINDatabaseUpgrader;
import com.draronex.appcore.report.ReportDataUploader;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.session.SessionManager;
import com.draronex.appcore.ui.EmbededUIManager;
import com.draronex.appcore.ui.UIPackageInstaller;
import com.draronex.appcore.vci.VCIFirmwareUpgradeManager;
import com.draronex.appcore.vdi.BoschVdiManager;
import com.draronex.appcore.vsearch.VehicleDatabaseManager;
import com.draronex.appcore.vsearch.VehicleDatabaseUpgrader;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;
import com.draronex.diagnostic.fwcom.socket.BocshFileUtils;
import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;
import com.draronex.diagnostic.fwcom.socket.ISocketConnectState;
import com.draronex.legacycore.LegacyVCIDetector;
import com.draronex.legacycore.LegacyVCIDevice;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.ModelProfile;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The hub of the application: it owns every manager, built once per process from the
 * environment, and reports their events to its listeners. start() starts the background work
 * (again harmlessly while started), stop() ends it at exit. The VCI detector and the diagnosis
 * runner, which load the native layer, are made on first use.
 */
public class ApplicationContext {
    private static final String TAG = "ApplicationContext";

    private final ApplicationEnvironmentBuilder environmentBuilder;
    private final Context context;
    /**
     * A copy-on-write list lets the forwarder iterate a snapshot while listeners are added or
     * removed from other threads, so no ConcurrentModificationException arises and a change
     * applies from the next event on.
     */
    private final CopyOnWriteArrayList<IApplicationContextListener> listeners =
            new CopyOnWriteArrayList<IApplicationContextListener>();
    /** Each manager's listener: passes every call on to all listeners. */
    private final IApplicationContextListener forwarder;

    private final SessionManager sessionManager;
    private final MaintainDocManager maintainDocManager;
    private final ApplicationUpdater applicationUpdater;
    private final UIPackageUpdater uiPackageUpdater;
    private final UIPackageInstaller uiPackageInstaller;
    private final EmbededUIManager embededUIManager;
    private final AppDownloadAndInstaller appDownloadAndInstaller;
    private final AdasManager adasManager;
    private final ThirdServiceManager thirdServiceManager;
    private final AreaAllowInfoMgr areaAllowInfoMgr;
    private final ApplicationDevice applicationDevice;
    private final NetworkInterfaceManager networkInterfaceManager;
    private final ElectricQuantityManager electricQuantityManager;
    private final LocationReporter locationReporter;
    private final DiagnosticPackageManager diagnosticPackageManager;
    private final DownloadServiceClient downloadService;
    private final DiagnosticPackageUpdaterManager diagnosticPackageUpdaterManager;
    private final DiagnosticPackageUpdater diagnosticPackageUpdater;
    private final LocalPackageCache localPackageCache;
    private final LocalPackageManager localPackageManager;
    private final DiagConfigManager diagConfigManager;
    private final ECUDataManager ecuDataManager;
    private final BoschVdiManager boschVdiManager;
    private final BinFileLocalManage binLocalManage;
    private final VCIFirmwareUpgradeManager vciFirmwareUpgradeManager;
    private final IDMManager idmManager;
    private final VINDatabaseManager vinDatabaseManager;
    private final VINDatabaseUpgrader vinDatabaseUpgrader;
    private final VehicleDatabaseManager vehicleDatabaseManager;
    private final VehicleDatabaseUpgrader vehicleDatabaseUpgrader;
    private final ReportDataUploader reportDataUploader;

    /**
     * Created by getLegacyVCIDetector; while it is null, start and stop skip the device callback
     * registration and the pause.
     */
    private LegacyVCIDetector legacyVCIDetector;
    /**
     * Created by getDiagnosticPackageRunner; stop ends it only if it was ever created.
     */
    private DiagnosticPackageRunner diagnosticPackageRunner;
    /**
     * Read and written only inside the synchronized start and stop, so repeated calls cannot
     * register the receiver or connect the download service twice.
     */
    private boolean started;
    /**
     * Set when start registers the receiver and cleared when it is unregistered.
     */
    private BroadcastReceiver deviceStateReceiver;

    public ApplicationContext(ApplicationEnvironmentBuilder environmentBuilder) {
        this.environmentBuilder = environmentBuilder;
        this.context = ContextHolder.getContext();
        // Every manager below needs the Android context, so failing here stops construction before
        // any of them is made.
        if (context == null) {
            throw new IllegalStateException("the application has not initialised ContextHolder");
        }
        // The forwarder must exist before the managers, since most of them take it as their
        // listener.
        this.forwarder = createForwarder();

        // The environment is built once here; later code reads it through
        // environmentBuilder.getEnvironment().
        ApplicationEnvironment environment = environmentBuilder.buildEnvironment();
        ApplicationSettings settings = environment.getSettings();
        ModelProfile model = settings.getModelProfile();
        String padUri = model.getCloudPadServiceUri();

        // The session manager gets its own listener instead of the forwarder, so a successful
        // login can first trigger the IDM mapping fetch in onLoginCompleted, which then forwards
        // the result.
        sessionManager = new SessionManager(context, environment, padUri, new SessionManager.ISessionManagerListener() {
            @Override
            public void loginCompleted(OperatingResult<LoginServiceResult> result) {
                onLoginCompleted(result);
            }
        });
        maintainDocManager = new MaintainDocManager(context, environment, padUri, forwarder);
        applicationUpdater = new ApplicationUpdater(context, environment, padUri, forwarder);
        // Unlike the pad cloud managers, the UI package updater is pointed at the model's VCI
        // version-check URI.
        uiPackageUpdater = new UIPackageUpdater(context, settings, model.getVciCheckingVerUri(), forwarder);
        uiPackageInstaller = new UIPackageInstaller(context, settings);
        embededUIManager = new EmbededUIManager(context, forwarder);
        appDownloadAndInstaller = new AppDownloadAndInstaller(context, forwarder);
        adasManager = new AdasManager(context, padUri);
        thirdServiceManager = new ThirdServiceManager(context, environment, padUri);
        areaAllowInfoMgr = new AreaAllowInfoMgr(environment, padUri);
        applicationDevice = new ApplicationDevice(context);
        networkInterfaceManager = new NetworkInterfaceManager(context);
        electricQuantityManager = new ElectricQuantityManager(context);
        locationReporter = new LocationReporter(context, forwarder);

        String culture = settings.getUserProfile().getCulture();
        diagnosticPackageManager = new DiagnosticPackageManager(context, culture);
        // The translator reshapes installer events into the forwarder's package-manager callbacks.
        diagnosticPackageManager.addListener(new PackageInstallerEventTranslator());
        downloadService = new DownloadServiceClient(context);
        downloadService.addListener(forwarder);
        diagnosticPackageUpdaterManager = new DiagnosticPackageUpdaterManager(context, environment,
                diagnosticPackageManager, downloadService, forwarder);
        diagnosticPackageUpdater = new DiagnosticPackageUpdater(context, environment,
                diagnosticPackageUpdaterManager, forwarder);
        // The cache gets a callback that appends the APK virtual packages through this context;
        // the lambda captures this while construction is still running.
        localPackageCache = new LocalPackageCache(diagnosticPackageManager, culture,
                () -> ApkVirtualDiagnosisPackageManager.appendApkVirtualPackages(this));
        localPackageManager = new LocalPackageManager(context, diagnosticPackageManager, forwarder);
        // The managers given this rather than a context receive the object while it is still being
        // built, so fields assigned after their line are still null at that moment.
        diagConfigManager = new DiagConfigManager(this);

        ecuDataManager = new ECUDataManager(environment);
        // The ECU data and VDI managers take the forwarder through addEventListener instead of a
        // constructor argument.
        ecuDataManager.addEventListener(forwarder);
        boschVdiManager = new BoschVdiManager(environment);
        boschVdiManager.addEventListener(forwarder);
        binLocalManage = new BinFileLocalManage(this);
        vciFirmwareUpgradeManager = new VCIFirmwareUpgradeManager(this);
        idmManager = new IDMManager(this, forwarder);

        vinDatabaseManager = new VINDatabaseManager(context);
        // Each upgrader is given the manager whose database it refreshes, plus the pad URI.
        vinDatabaseUpgrader = new VINDatabaseUpgrader(vinDatabaseManager, environment, padUri);
        vehicleDatabaseManager = new VehicleDatabaseManager(context);
        vehicleDatabaseUpgrader = new VehicleDatabaseUpgrader(vehicleDatabaseManager, environment, padUri);
        reportDataUploader = new ReportDataUploader(context, environment);
    }

    public void addApplicationContextListener(IApplicationContextListener listener) {
        if (listener != null) {
            // Null is ignored and addIfAbsent drops a listener already present, so each listener
            // hears each event once.
            listeners.addIfAbsent(listener);
        }
    }

    public void removeApplicationContextListener(IApplicationContextListener listener) {
        // Removing a listener that is absent or null leaves the list unchanged.
        listeners.remove(listener);
    }

    /**
     * Starts the background work: device watch, download service, VCI firmware images, IDM
     * mapping, server package withdrawal, location, local package copy (when storage may be read)
     * and a VDI bound earlier. Does nothing while already started.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        // The receiver is registered once per start and unregistered in stop, both behind the
        // started flag.
        registerDeviceStateReceiver();
        // Only a detector already created needs its device callback restored here, since
        // getLegacyVCIDetector adds it on creation and stop removes it.
        if (legacyVCIDetector != null) {
            LegacyVCIDevice.getInstance(context).addCallback(forwarder);
        }
        downloadService.connect();
        // Listeners are told the package manager is ready as soon as the download service connect
        // call returns.
        forwarder.onPMReady();
        binLocalManage.start();
        idmManager.start();
        diagConfigManager.start();
        locationReporter.start();
        // The short circuit matters: isExternalStorageManager exists only from API 30, so older
        // devices skip the call and start the local package copy; on 30 and later it starts only
        // with all-files access.
        if (Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager()) {
            localPackageManager.start();
        }
        // On connect the callback creates the detector if needed and starts detection at once; a
        // disconnect does nothing here.
        if (isVdiBound()) {
            boschVdiManager.init(new ISocketConnectState() {
                @Override
                public void onConnectState(boolean connected) {
                    if (connected) {
                        getLegacyVCIDetector().startDetectImmediately();
                    }
                }
            });
        }
    }

    /**
     * Ends the work start began and every manager's own thread, in reverse order; a diagnosis
     * still running is ended.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        // Cleared first, so a later start can run again even if a step below throws.
        started = false;
        boschVdiManager.stop();
        localPackageManager.stop();
        locationReporter.stop();
        diagConfigManager.stop();
        idmManager.stop();
        binLocalManage.stop();
        if (diagnosticPackageRunner != null) {
            diagnosticPackageRunner.stop();
        }
        vciFirmwareUpgradeManager.stop();
        ecuDataManager.stop();
        // Both network signal listening and monitoring are switched off through the chained
        // setters.
        networkInterfaceManager.isStartSignalListion(false).isStartMonitoring(false);
        electricQuantityManager.stop();
        reportDataUploader.shutdown();
        if (legacyVCIDetector != null) {
            // The detector is paused, not discarded, so the next start reuses it and adds its
            // callback back.
            legacyVCIDetector.pause();
            LegacyVCIDevice.getInstance(context).removeCallback(forwarder);
        }
        downloadService.disconnect();
        // Listeners hear the disconnect after the download service was told to disconnect; the
        // receiver goes last, mirroring its registration first in start.
        forwarder.onPMDisconnect();
        unregisterDeviceStateReceiver();
    }

    public ApplicationEnvironmentBuilder getEnvironmentBuilder() {
        return environmentBuilder;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Synchronized so concurrent first calls create one detector and register its device callback
     * only once.
     */
    public synchronized LegacyVCIDetector getLegacyVCIDetector() {
        if (legacyVCIDetector == null) {
            legacyVCIDetector = new LegacyVCIDetector(context, environmentBuilder.getEnvironment().getSettings());
            LegacyVCIDevice.getInstance(context).addCallback(forwarder);
        }
        return legacyVCIDetector;
    }

    /**
     * Synchronized for the same reason: two threads asking at once share one runner.
     */
    public synchronized DiagnosticPackageRunner getDiagnosticPackageRunner() {
        if (diagnosticPackageRunner == null) {
            diagnosticPackageRunner = new DiagnosticPackageRunner(this, forwarder);
        }
        return diagnosticPackageRunner;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MaintainDocManager getMaintainDocManager() {
        return maintainDocManager;
    }

    public ApplicationUpdater getApplicationUpdater() {
        return applicationUpdater;
    }

    public UIPackageUpdater getUiPackageUpdater() {
        return uiPackageUpdater;
    }

    public UIPackageInstaller getUiPackageInstaller() {
        return uiPackageInstaller;
    }

    public EmbededUIManager getEmbededUIManager() {
        return embededUIManager;
    }

    public AppDownloadAndInstaller getAppDownloadAndInstaller() {
        return appDownloadAndInstaller;
    }

    public AdasManager getAdasManager() {
        return adasManager;
    }

    public ThirdServiceManager getThirdServiceManager() {
        return thirdServiceManager;
    }

    public AreaAllowInfoMgr getAreaAllowInfoMgr() {
        return areaAllowInfoMgr;
    }

    public ApplicationDevice getApplicationDevice() {
        return applicationDevice;
    }

    public NetworkInterfaceManager getNetworkInterfaceManager() {
        return networkInterfaceManager;
    }

    public ElectricQuantityManager getElectricQuantityManager() {
        return electricQuantityManager;
    }

    public LocationReporter getLocationReporter() {
        return locationReporter;
    }

    public DiagnosticPackageManager getDiagnosticPackageManager() {
        return diagnosticPackageManager;
    }

    public DownloadServiceClient getDownloadService() {
        return downloadService;
    }

    public DiagnosticPackageUpdaterManager getDiagnosticPackageUpdaterManager() {
        return diagnosticPackageUpdaterManager;
    }

    public DiagnosticPackageUpdater getDiagnosticPackageUpdater() {
        return diagnosticPackageUpdater;
    }

    public LocalPackageCache getLocalPackageCache() {
        return localPackageCache;
    }

    public LocalPackageManager getLocalPackageManager() {
        return localPackageManager;
    }

    public ECUDataManager getEcuDataManager() {
        return ecuDataManager;
    }

    public BoschVdiManager getBoschVdiManager() {
        return boschVdiManager;
    }

    public BinFileLocalManage getBinLocalManage() {
        return binLocalManage;
    }

    public VCIFirmwareUpgradeManager getVciFirmwareUpgradeManager() {
        return vciFirmwareUpgradeManager;
    }

    public IDMManager getIBMManager() {
        return idmManager;
    }

    public VINDatabaseManager getVinDatabaseManager() {
        return vinDatabaseManager;
    }

    public VINDatabaseUpgrader getVinDatabaseUpgrader() {
        return vinDatabaseUpgrader;
    }

    public VehicleDatabaseManager getVehicleDatabaseManager() {
        return vehicleDatabaseManager;
    }

    public VehicleDatabaseUpgrader getVehicleDatabaseUpgrader() {
        return vehicleDatabaseUpgrader;
    }

    public ReportDataUploader getReportDataUploader() {
        return reportDataUploader;
    }

    /** A signed-in session also loads the IDM mapping, which needs one. */
    private void onLoginCompleted(OperatingResult<LoginServiceResult> result) {
        // Example: ErrorCode 0 with an empty SessionID skips the IDM fetch, yet listeners still
        // get the result below; a null result is forwarded too.
        if (result != null && result.ErrorCode == 0 && result.Result != null
                && !TextUtils.isEmpty(result.Result.SessionID)) {
            idmManager.getIBMNetConfigDatas();
        }
        forwarder.loginCompleted(result);
    }

    /** A VDI was bound before: its serial is stored on the device or in the user profile. */
    private boolean isVdiBound() {
        // The serial stored on the device decides first; the profile is read only when that serial
        // is null or empty.
        if (!TextUtils.isEmpty(BocshFileUtils.readLocalSerialNo())) {
            return true;
        }
        BroadcastResponse response = environmentBuilder.getEnvironment().getSettings().getUserProfile().getBocshResponse();
        // A profile with no stored response, or one with an empty serial, counts as not bound.
        return response != null && !TextUtils.isEmpty(response.getSn());
    }

    private void registerDeviceStateReceiver() {
        deviceStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // When the intent carries no EXTRA_STATE, BluetoothAdapter.ERROR is reported.
                    forwarder.onBluetoothStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // Screen state goes out as 1 for on and 0 for off.
                    forwarder.onScreenState(1);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    forwarder.onScreenState(0);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts are delivered only to receivers registered at run time like
        // this one.
        context.registerReceiver(deviceStateReceiver, filter);
    }

    private void unregisterDeviceStateReceiver() {
        if (deviceStateReceiver != null) {
            context.unregisterReceiver(deviceStateReceiver);
            // Clearing the field turns a second call into a no-op; unregistering a receiver that
            // is no longer registered would throw.
            deviceStateReceiver = null;
        }
    }

    /**
     * One object that implements every listener interface of IApplicationContextListener and
     * passes each call to all listeners; a listener that throws is logged and the others still
     * hear the event.
     */
    private IApplicationContextListener createForwarder() {
        return (IApplicationContextListener) Proxy.newProxyInstance(IApplicationContextListener.class.getClassLoader(),
                new Class<?>[]{IApplicationContextListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Methods of Object are answered locally: equals by identity, hashCode by
                        // identity hash and anything else, such as toString, by a fixed name, so
                        // none of them reach the listeners.
                        if (method.getDeclaringClass() == Object.class) {
                            String name = method.getName();
                            if (name.equals("equals")) {
                                return proxy == args[0];
                            }
                            if (name.equals("hashCode")) {
                                return System.identityHashCode(proxy);
                            }
                            return TAG + ".forwarder";
                        }
                        // Each listener is called in turn on the caller's thread; an exception is
                        // unwrapped from InvocationTargetException and logged, then the loop moves
                        // on.
                        for (IApplicationContextListener listener : listeners) {
                            try {
                                method.invoke(listener, args);
                            } catch (InvocationTargetException e) {
                                Log.e(TAG, "listener failed on " + method.getName(), e.getCause());
                            } catch (IllegalAccessException e) {
                                Log.e(TAG, "listener not callable for " + method.getName(), e);
                            }
                        }
                        // Listener return values are discarded; every forwarded call yields null.
                        return null;
                    }
                });
    }

    /**
     * Turns the installer events of the package manager into the context's package-manager
     * callbacks: an archive install, a folder (copy) install step, or an uninstall.
     */
    private class PackageInstallerEventTranslator implements IDiagnosticPackageInstallerListener {
        @Override
        public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args) {
            // A U-disk or compatible kind marks a copy install reported in steps; every other kind
            // is handled as a single archive install.
            boolean copyInstall = "INSTALL_UDISK".equals(args.getKind()) || "INSTALL_COMPATIBLE".equals(args.getKind());
            if (copyInstall) {
                // PREPARING and PROGRESS map to their own callbacks; any other status, null
                // included, counts as completed.
                if ("PREPARING".equals(args.getActionStatus())) {
                    forwarder.onPMBatchInstallPreparing(args);
                } else if ("PROGRESS".equals(args.getActionStatus())) {
                    forwarder.onPMBatchInstallProgress(args);
                } else {
                    forwarder.onPMBatchInstallCompleted(args);
                }
                // Copy installs never reach the archive callbacks below.
                return;
            }
            // Error code 0 alone decides success; the code and text are passed on either way.
            boolean ok = args.getErrorCode() == 0;
            forwarder.onPMInstallCompleted(args.getUri(), ok, args.getErrorCode(), args.getErrorText());
            // Package info is forwarded, tagged with a notification named Install, only on success
            // and only when the event carries it.
            if (ok && args.getPackageInfo() != null) {
                DiagnosticPackageServiceNotification notification = new DiagnosticPackageServiceNotification();
                notification.setServiceName("Install");
                forwarder.onPMGetPackageInfo(args.getPackageInfo(), notification);
            }
        }

        @Override
        public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args) {
            // Uninstall results are keyed by package id rather than URI, with success again
            // meaning error code 0.
            forwarder.onPMUninstallCompleted(args.getId(), args.getErrorCode() == 0, args.getErrorCode(), args.getErrorText());
        }
    }
}
