package com.peldatix;

import com.draronex.appcore.IApplicationContextListener;
import com.draronex.appcore.battery.IElectricQuantityListion;
import com.draronex.appcore.datastreamplay.IDataStreamPlayerListener;
import com.draronex.appcore.localpack.LocalPackageCache;
import com.draronex.appcore.localvin.VINDatabaseInstaller;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.vci.IVCIFirmwareUpgradeEventListener;
import com.draronex.diagnostic.download.standalone.IDownloadTaskListener;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.media.IActivityLauncher;
import com.draronex.diagnostic.fwcom.print.WebViewPDFPrinter;
import com.draronex.diagnostic.fwcom.wifi.IWifiScanNotification;

/**
 * Every listener role of the plugin: the application context's events, and those of the parts it
 * registers itself with (permission request, downloads, Wi-Fi scan, battery, VCI firmware upgrade,
 * VIN database and upload, data stream player, PDF printer, package cache, activity results).
 */
public interface IDiagnosticApplicationPlugin extends
        IApplicationContextListener,
        AdvancePermissionManager.IPermissionsResultListener,
        AdvancePermissionManager.IPermissionsRequester,
        IDownloadTaskListener,
        IWifiScanNotification,
        IElectricQuantityListion,
        IVCIFirmwareUpgradeEventListener,
        VINDatabaseInstaller.IVINDatabaseInstallerListener,
        VINUploader.IVINUploaderListener,
        IDataStreamPlayerListener,
        WebViewPDFPrinter.IWebViewPDFPrinterListener,
        LocalPackageCache.ILocalPackageCacheListener,
        IActivityLauncher {
}
