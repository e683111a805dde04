package com.draronex.appcore;

import com.draronex.appcore.app.AppDownloadAndInstaller;
import com.draronex.appcore.ecudata.IECUDataManagerEventListener;
import com.draronex.appcore.ibm.IDMManager;
import com.draronex.appcore.localpack.LocalPackageManager;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.session.SessionManager;
import com.draronex.appcore.ui.EmbededUIManager;
import com.draronex.appcore.vdi.IBindVdiResult;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientListener;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceClientListener;
import com.draronex.legacycore.LegacyVCIDevice;

/**
 * Everything the application context reports: the events of every manager it owns (their
 * listeners are the context's forwarder, which passes each event to all listeners added with
 * addApplicationContextListener), plus the device states the context watches itself.
 */
public interface IApplicationContextListener extends
        SessionManager.ISessionManagerListener,
        MaintainDocManager.IMaintainDocListener,
        ApplicationUpdater.IApplicationUpdaterListener,
        UIPackageUpdater.IUIPackageUpdaterListener,
        AppDownloadAndInstaller.IAppDownloadAndInstallerListener,
        EmbededUIManager.IEmbededUIListener,
        LocationReporter.ILocationReporterListener,
        DiagnosticPackageUpdater.IDiagnosticPackageUpdaterListener,
        DiagnosticPackageUpdaterManager.IDiagnosticPackageUpdaterManagerListener,
        LocalPackageManager.ILocalPackageManagerListener,
        IDiagnosticPackageManagerListener,
        DiagnosticPackageRunner.IDiagnosticPackageRunnerListener,
        IServiceClientListener,
        IDummyServiceClientListener,
        LegacyVCIDevice.ILegacyVCIDeviceCallback,
        IECUDataManagerEventListener,
        IDMManager.INoticeQueryIbm,
        IBindVdiResult {

    /** android.bluetooth.BluetoothAdapter.STATE_OFF, STATE_TURNING_ON, STATE_ON or STATE_TURNING_OFF. */
    void onBluetoothStateChanged(int newState);

    /** 1 when the screen went on, 0 when it went off. */
    void onScreenState(int state);

    /** The end of a report synchronisation with the cloud. */
    void syncCompleted(boolean result);
}
