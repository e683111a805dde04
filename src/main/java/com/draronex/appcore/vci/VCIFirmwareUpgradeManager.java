/*
 * Reads the firmware version and type of the attached VCI, pairs it with a matching firmware file
 * under the local bin root, and flashes that file on a background schedule thread. getVCIInfo
 * detects a channel and refreshes one cached VCIInformation object. firmwareUpgrade starts the
 * schedule machine and posts a message; its handler runs the upgrade, reports a result code to
 * every registered listener, then stops the machine. Result codes are 0 for success, 1 when no
 * channel is available, 2 when the firmware name is empty or the local file is missing, and 3 when
 * the forced download fails.
 */
package com.draronex.appcore.vci;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.legacycore.LegacyVCIDetector;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于升级VCI
 * 
 */
public class VCIFirmwareUpgradeManager extends ScheduleMachine {
	private static final String TAG = "FirmwareUpgradeManager";
	private static final int MSG_FIRMWAREUPGRADE = 0;

	private Context context;
	private ApplicationContext applicationContext;
	/**
	 * Single cached result of getVCIInfo, created on the first call and then updated in place, so
	 * a caller holding the returned object sees later refreshes.
	 */
	private VCIInformation lastVCIInfo;
	/**
	 * Guarded by synchronizing on the list itself; add and remove ignore null and duplicate
	 * listeners.
	 */
	private List<IVCIFirmwareUpgradeEventListener> listeners;

	public VCIFirmwareUpgradeManager(ApplicationContext applicationContext) {
		this.listeners = new ArrayList<IVCIFirmwareUpgradeEventListener>();

		this.applicationContext = applicationContext;
		this.context = applicationContext.getContext();
	}

	public void addEventListener(IVCIFirmwareUpgradeEventListener listener) {
		synchronized (listeners) {
			if ((null != listener) && (!listeners.contains(listener))) {
				listeners.add(listener);
			}
		}
	}

	public void removeEventListener(IVCIFirmwareUpgradeEventListener listener) {
		synchronized (listeners) {
			if ((null != listener) && (listeners.contains(listener))) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * 检测VCI固件信息。存在可用通道时，读取在线VCI固件版本和对应本地固件的版本。
	 * 始终返回缓存的VCIInformation对象。
	 */
	public VCIInformation getVCIInfo() {
		VCIInformation vciInfo = null;

		LegacyVCIDetector detector = applicationContext.getLegacyVCIDetector();
		// A tty channel is preferred; USB is probed only when no tty channel is found.
		VCIChannelImpl vciChannel = detector.detectTty();
		if (vciChannel == null) {
			vciChannel = detector.detectUsb();
		}

		List<VCIChannelImpl> availableChannels = detector.getAvailableChannels();
		if (lastVCIInfo == null) {
			vciInfo = lastVCIInfo = new VCIInformation();
		} else {
			vciInfo = lastVCIInfo;
		}

		// With no available channel the cached object is returned unchanged, keeping whatever
		// values an earlier call stored or its defaults.
		if (availableChannels != null && availableChannels.size() > 0) {
			
			// Neither probe returned a channel although channels are listed, so communication is
			// set to mode 0 before the version and type queries.
			if (vciChannel == null)
				MyExport.setComm(0);

			lastVCIInfo.vciFwVersion = MyExport.shareGetVciVersion();
			// Keeps only the low 16 bits of the reported version.
			lastVCIInfo.vciFwVersion &= 0xffff;
			lastVCIInfo.vciType = MyExport.shareGetVciType();

			String vciName = "";
			// One specific device model always uses a fixed firmware file name instead of one
			// derived from the VCI type.
			if ( DeviceCompat.getModel(context).toLowerCase().equals("h6promaster") ) {
				vciName = "xvci.bin";
			} else {			
				// The file name comes from the low byte of the VCI type in two-digit lowercase
				// hex; for example, type 0x1A3 masks to 0xA3 and gives vcia3.bin.
				vciName = String.format("vci%02x.bin", (lastVCIInfo.vciType & 0xff));
			}

			String vciPath = applicationContext.getBinLocalManage().getBinRootPath() + File.separator
					+ vciName;

			short vciVersion = MyExportEnvironment.getVciFirmwareVersionforPath(vciPath);

			lastVCIInfo.vciLocalFilePath = vciPath;
			lastVCIInfo.localFwVersion = vciVersion;
			lastVCIInfo.vciLocalFilePath = vciPath;
			lastVCIInfo.localFwVersion &= 0xffff;
			// Strips the four-character .bin suffix, so vcia3.bin becomes vcia3;
			// doFirmewareUpgrade treats an empty name as failure code 2.
			lastVCIInfo.vciName = vciName.substring(0, (vciName.length() - 4));

		}
		return vciInfo;
	}

	public boolean firmwareUpgrade() {
		// handleMessage stops the machine after each upgrade, so it is restarted here when needed.
		startIfNecessary();
		Handler handler = getScheduleHandlerIfAvailable();
		// Without a schedule handler the upgrade cannot be queued, and listeners are not notified.
		if (null == handler) {
			return false;
		}
		handler.sendMessageDelayed(handler.obtainMessage(MSG_FIRMWAREUPGRADE),
				10);
		return true;
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_FIRMWAREUPGRADE:
			doFirmewareUpgrade();
			// Stopping after the single upgrade lets the next firmwareUpgrade call start the
			// machine again.
			stop();
			break;
		}
	}

	private void doFirmewareUpgrade() {
		int result = 0;
		List<VCIChannelImpl> availableChannels = applicationContext.getLegacyVCIDetector()
				.getAvailableChannels();

		// The do-while(false) block exists so the empty-name case can break straight to
		// postResult.
		do {
			if (availableChannels != null && availableChannels.size() != 0) {
				// Refreshes lastVCIInfo so the type and local file path match the currently
				// connected VCI before flashing.
				getVCIInfo();
				if ( lastVCIInfo == null || TextUtils.isEmpty(lastVCIInfo.vciName ) ) {
					result = 2;
					break;
				}
					
				
				String serialNo = DeviceCompat.getSerialNo(context);
				if (!FileUtils.fileExists(lastVCIInfo.vciLocalFilePath)) {
					MyExport.setDownloadFirmwareState(serialNo, false);
					result = 2;
				}

				if (result == 0) {
					// The download state for this device serial is marked false before flashing
					// and set true only when the forced download succeeds.
					MyExport.setDownloadFirmwareState(serialNo, false);
					if (MyExport.shareForceDownloadVci(lastVCIInfo.vciType,
							lastVCIInfo.vciLocalFilePath)) {
						MyExport.setDownloadFirmwareState(serialNo, true);
					} else {
						MyExport.setDownloadFirmwareState(serialNo, false);
						result = 3;
						Log.e(TAG,
								"download vci firmware failed, code: " + result);
					}
				} else {
					Log.e(TAG,
							String.format(
									"download vci firmware failed, code: %d",
									result));
				}
			} else {
				result = 1;
				Log.e(TAG,
						String.format("download vci firmware failed, code: %d",
								result));
			}
		} while (false);

		postResult(result);
	}

	private void postResult(int code) {
		synchronized (listeners) {
			// Listeners are called on a copy of the list, and each exception is caught and printed
			// so one failing listener does not stop the others.
			for (IVCIFirmwareUpgradeEventListener listener : new ArrayList<IVCIFirmwareUpgradeEventListener>(listeners)) {
				try {
					listener.onFirmwareUpgradeResult(code);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private void startIfNecessary() {
		if (isRunning()) {
			return;
		}
		start();
	}

}
