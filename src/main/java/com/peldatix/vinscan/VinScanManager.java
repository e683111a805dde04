/*
 * Wraps the static VinScanner. Building a manager installs its notifier and context for every
 * caller, and start uses libvin.so when the path is empty. After stop, a new manager is needed
 * before start does anything.
 */
package com.peldatix.vinscan;

import android.content.Context;
import android.text.TextUtils;

public class VinScanManager {

	public VinScanManager(Context context, IVinScanNotify notify) {
		VinScanner.setNotify(notify);
		VinScanner.setContext(context);
	}

	public void start(String vinSoPath) {
		VinScanner.start(TextUtils.isEmpty(vinSoPath) ? "libvin.so" : vinSoPath);
	}
	

	public void stop() {
		VinScanner.stop();
	}

	public void stopLow(){
		VinScanner.stopLow();
	}


	public void setLogPath(String filePath) {
		VinScanner.setLogPath(filePath);
	}
}
