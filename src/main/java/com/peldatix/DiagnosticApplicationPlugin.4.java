package com.peldatix;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.datastreamplay.DataStreamPlayer;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.appcore.localvin.VINDatabaseInstaller;
import com.draronex.appcore.localvin.VINDatabaseManager;
import com.draronex.appcore.vsearch.VehicleModel;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.manager.FileSystem;
import com.draronex.diagnostic.fs.manager.UserMaintainFileStorage;
import com.draronex.diagnostic.fs.manager.iNode;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.media.CameraManager;
import com.draronex.diagnostic.fwcom.wifi.WifiManager;
import com.draronex.settings.UserProfile;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements
		IDiagnosticApplicationPlugin {

	public CordovaInterface myCordova;
	private DiagnosticApplication myApplication;
	public static ApplicationContext applicationContext;

	private WifiManager wifiManager;
	private CameraManager cameraManager;
	private DataStreamPlayer dataStreamPlayer;

	private void setWifiState(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		String state = ParseUtils.getInstance().safeJSONArray2String(args, 0);
		boolean enable = TextUtils.equals(state, "1");
		returnNoResult(callbackContext);

		if (wifiManager == null) {
			return;
		}

		wifiManager.enableWifi(enable);

	}

	private void launchMainActivity(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		String clsName = ParseUtils.getInstance().safeJSONArray2String(args, 0);
		boolean ret = AppUtils.launchMainActivity(clsName, myCordova.getActivity());
		PluginResult result = new PluginResult(PluginResult.Status.OK,
				ret ? "1" : "0");
		result.setKeepCallback(false);
		callbackContext.sendPluginResult(result);

	}

	private void openMediaSystem(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		returnNoResult(callbackContext);

		if (cameraManager == null) {
			cameraManager = new CameraManager(myCordova.getActivity(),
					DiagnosticApplicationPlugin.this);
		}

		JavascriptEvent<Integer> info = new JavascriptEvent<Integer>();
		info.setCode("MEDIA_STATE");
		info.setData(1);
		info.setFrom("MediaManager");
		retResult(info.toString(), true);

	}

	private void closeMediaSystem(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		returnNoResult(callbackContext);

		if (cameraManager != null) {
			cameraManager = null;
		}

		JavascriptEvent<Integer> info = new JavascriptEvent<Integer>();
		info.setCode("MEDIA_STATE");
		info.setData(0);
		info.setFrom("MediaManager");
		retResult(info.toString(), true);

	}

	private void capturePhoto(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		returnNoResult(callbackContext);

		if (cameraManager == null) {
			return;
		}

		// request code of the camera capture
		cameraManager.capturePhoto(1987);

	}

	private void openAlbum(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		returnNoResult(callbackContext);

		if (cameraManager == null) {
			return;
		}

		// request code of the album pick
		cameraManager.openAlbum(1988);

	}

	private void notifyMediaPath(final String path) {

		JavascriptEvent<String> info = new JavascriptEvent<String>();
		info.setCode("MEDIA_RESULT");
		info.setData(path);
		info.setFrom("MediaManager");
		retResult(info.toString(), true);

	}

	private void startScanVin(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				int ret = applicationContext.getDiagnosticPackageRunner()
						.runVinScan() ? 1 : 0;
				if (ret != 0) {
					JavascriptEvent<Integer> info = new JavascriptEvent<Integer>();
					info.setCode("VIN_SCAN_BEGIN_STATE");
					info.setData(ret);
					info.setFrom("DAVMService");
					retResult(info.toString(), true);
				}
			}
		});

	}

	private void stopScanVin(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		int optCode = applicationContext.getDiagnosticPackageRunner()
				.forceStop() ? 1 : 0;
		PluginResult result = new PluginResult(PluginResult.Status.OK,
				optCode != 0 ? "1" : "0");
		callbackContext.sendPluginResult(result);

	}

	private void scanBarcode(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		int width = args.getInt(0);
		int height = args.getInt(1);

		returnNoResult(callbackContext);

		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_WIDTH", width);
		intent.putExtra("SCAN_HEIGHT", height);
		// request code of the barcode scan
		startActivityForResult(intent, 1989);

	}

	private void notifyBarcode(final String barcode) {

		JavascriptEvent<String> info = new JavascriptEvent<String>();
		info.setCode("BARCODE_RESULT");
		info.setData(barcode);
		info.setFrom("BarcodeScanner");
		retResult(info.toString(), true);

	}

	private void getUserMaintainStorages(
			final CallbackContext callbackContext, final JSONArray args)
			throws JSONException {
		final int packageCount = args.length();
		final String[] repositories = new String[packageCount];
		for (int i = 0; i < packageCount; i++) {
			repositories[i] = ParseUtils.getInstance().safeJSONArray2String(
					args, i);
		}
		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {

				String[] storages = UserMaintainFileStorage
						.getUserMaintainStorages(repositories, myCordova
								.getActivity(), myApplication.getEnvironment()
								.isDebug());
				String value = "[]";
				if (storages != null && storages.length > 0) {
					value = JSON.toJSONString(storages);
				}

				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, value);
				pluginResult.setKeepCallback(false);
				callbackContext.sendPluginResult(pluginResult);

			}

		});

	}

	private void addStorageNode(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		final String path = args.getString(0);
		final boolean isFile = args.getBoolean(1);

		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				final JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
				result.optCode = "ADD_NODE";
				result.fromPath = path;
				boolean optCode = false;
				try {
					FileSystem fileSystem = new FileSystem(new File(path)
							.getParent());
					optCode = fileSystem.createNode(path, isFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
				result.state = optCode;

				JavascriptEvent<JavascriptEvent.StorageOperationResult> info = new JavascriptEvent<JavascriptEvent.StorageOperationResult>();
				info.setFrom("FileSystem");
				info.setData(result);
				info.setCode("STORAGE_OPERATION_RESULT");
				retResult(info.toString(), true);
			}
		});

	}

	private void removeStorageNode(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {
		final String path = ParseUtils.getInstance().safeJSONArray2String(
				args, 0);
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				final JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
				result.optCode = "DEL_NODE";
				result.fromPath = path;
				boolean optCode = false;
				try {
					if (TextUtils.isEmpty(path)) {
						optCode = false;
					} else {
						File f = new File(path);
						if (f.exists()) {
							String packageZipRoot = DiagnosticPackageFileManager
									.getInstalledPackageInternalRoot(applicationContext
											.getContext());
							FileSystem fileSystem = new FileSystem(
									f.getParent());
							List<String> packNames = fileSystem
									.formFileDirFindPackageID(packageZipRoot,
											path);
							optCode = fileSystem.removeNode(path);

							if (optCode == true) {
								for (int i = 0; i < packNames.size(); i++) {
									Log.i("PluginCore", "remove storage pack size : "+ packNames.size()+","+i);
									applicationContext
											.getLocalPackageCache()
											.packageUninstalled(
													packNames.get(i));
								}
							}
						} else {
							optCode = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				result.state = optCode;

				JavascriptEvent<JavascriptEvent.StorageOperationResult> info = new JavascriptEvent<JavascriptEvent.StorageOperationResult>();
				info.setFrom("FileSystem");
				info.setData(result);
				info.setCode("STORAGE_OPERATION_RESULT");
				applicationContext.getLocalPackageCache().refresh();
				retResult(info.toString(), true);

			}
		});

	}

	private void copyStorageNode(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		final String pathFrom = ParseUtils.getInstance()
				.safeJSONArray2String(args, 0);
		final String pathTo = ParseUtils.getInstance().safeJSONArray2String(
				args, 1);

		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				final JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
				result.optCode = "COPY_NODE";
				result.fromPath = pathFrom;
				result.toPath = pathTo;
				boolean optCode = false;
				try {

					String packageZipRoot = DiagnosticPackageFileManager
							.getInstalledPackageInternalRoot(applicationContext
									.getContext());
					FileSystem fileSystem = new FileSystem(
							new File(pathFrom).getParent());
					List<String> packNames = fileSystem
							.formFileDirFindPackageID(packageZipRoot, pathFrom);
					optCode = fileSystem.copyNode(pathFrom, pathTo);

					if (optCode == true) {
						for (int i = 0; i < packNames.size(); i++) {
							Log.i("PluginCore", "remove storage pack size : "+ packNames.size()+","+i);
							applicationContext.getLocalPackageCache()
									.packageInstalled(packNames.get(i));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				result.state = optCode;

				JavascriptEvent<JavascriptEvent.StorageOperationResult> info = new JavascriptEvent<JavascriptEvent.StorageOperationResult>();
				info.setFrom("FileSystem");
				info.setData(result);
				info.setCode("STORAGE_OPERATION_RESULT");
				retResult(info.toString(), true);
			}
		});

	}

	private void listStorageNodes(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {
		final String path = args.getString(0);
		final boolean containsHide = args.getBoolean(1);
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				final JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
				result.optCode = "LIST_NODE";
				result.fromPath = path;
				boolean optCode = false;
				try {
					FileSystem fileSystem = new FileSystem(result.fromPath);
					iNode[] listNodes = fileSystem.listNodes(containsHide);
					if (listNodes != null) {
						listNodes = FileSystem.iNodeSorter.sort(listNodes);
						result.list = listNodes;
					} else {
						result.list = new iNode[0];
					}
					optCode = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				result.state = optCode;

				JavascriptEvent<JavascriptEvent.StorageOperationResult> info = new JavascriptEvent<JavascriptEvent.StorageOperationResult>();
				info.setFrom("FileSystem");
				info.setData(result);
				info.setCode("STORAGE_OPERATION_RESULT");
				retResult(info.toString(), true);
			}

		});

	}

	private void startDataStreamRecord(final CallbackContext callbackContext,
			final JSONArray args) {
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				boolean optCode = applicationContext.getDiagnosticPackageRunner()
						.startDataStreamRecord();

				JavascriptEvent.DataStreamRecorderState state = new JavascriptEvent.DataStreamRecorderState();
				state.optCode = "START";
				state.state = optCode;

				JavascriptEvent<JavascriptEvent.DataStreamRecorderState> info = new JavascriptEvent<JavascriptEvent.DataStreamRecorderState>();
				info.setFrom("DataStreamRecorder");
				info.setData(state);
				info.setCode("DATA_STREAM_RECORDER_STATE");
				retResult(info.toString(), true);
			}

		});
	}

	private void stopDataStreamRecord(final CallbackContext callbackContext,
			final JSONArray args) {
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				boolean optCode = true;
				applicationContext.getDiagnosticPackageRunner().stopDataStreamRecord();

				JavascriptEvent.DataStreamRecorderState state = new JavascriptEvent.DataStreamRecorderState();
				state.optCode = "STOP";
				state.state = optCode;

				JavascriptEvent<JavascriptEvent.DataStreamRecorderState> info = new JavascriptEvent<JavascriptEvent.DataStreamRecorderState>();
				info.setFrom("DataStreamRecorder");
				info.setData(state);
				info.setCode("DATA_STREAM_RECORDER_STATE");
				retResult(info.toString(), true);
			}

		});
	}

	private void startDataStreamPlay(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {
		String path = ParseUtils.getInstance()
				.safeJSONArray2String(args, 0);
		returnNoResult(callbackContext);

		if (dataStreamPlayer != null) {
			dataStreamPlayer.stop();
			dataStreamPlayer = null;
		}

		dataStreamPlayer = new DataStreamPlayer(path, this);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				dataStreamPlayer.start();
			}

		});
	}

	private void stopDataStreamPlay(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				if (dataStreamPlayer == null) {
					JavascriptEvent.DataStreamPlayerState state = new JavascriptEvent.DataStreamPlayerState();
					state.optCode = "STOP";
					state.state = false;

					JavascriptEvent<JavascriptEvent.DataStreamPlayerState> info = new JavascriptEvent<JavascriptEvent.DataStreamPlayerState>();
					info.setFrom("DataStreamPlayer");
					info.setData(state);
					info.setCode("DATA_STREAM_PLAYER_STATE");
					retResult(info.toString(), true);
				} else {
					dataStreamPlayer.stop();
				}
			}

		});
	}

	private void pauseDataStreamPlay(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				JavascriptEvent.DataStreamPlayerState state = new JavascriptEvent.DataStreamPlayerState();
				state.optCode = "PAUSE";
				if (dataStreamPlayer == null) {
					state.state = false;
				} else {
					dataStreamPlayer.pause();
					state.state = true;
				}

				JavascriptEvent<JavascriptEvent.DataStreamPlayerState> info = new JavascriptEvent<JavascriptEvent.DataStreamPlayerState>();
				info.setFrom("DataStreamPlayer");
				info.setData(state);
				info.setCode("DATA_STREAM_PLAYER_STATE");
				retResult(info.toString(), true);
			}

		});
	}

	private void resumeDataStreamPlay(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				JavascriptEvent.DataStreamPlayerState state = new JavascriptEvent.DataStreamPlayerState();
				state.optCode = "RESUME";
				if (dataStreamPlayer == null) {
					state.state = false;
				} else {
					dataStreamPlayer.consume();
					state.state = true;
				}

				JavascriptEvent<JavascriptEvent.DataStreamPlayerState> info = new JavascriptEvent<JavascriptEvent.DataStreamPlayerState>();
				info.setFrom("DataStreamPlayer");
				info.setData(state);
				info.setCode("DATA_STREAM_PLAYER_STATE");
				retResult(info.toString(), true);
			}
		});
	}

	private void installEmbededVinDatabase(
			final CallbackContext callbackContext, final JSONArray args)
			throws JSONException {

		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				VINDatabaseManager manager = applicationContext.getVinDatabaseManager();
				String sourcePath = manager
						.installDatabaseIfNecessary(myApplication
								.getApplicationContext());

				JavascriptEvent.VINDatabaseState state = new JavascriptEvent.VINDatabaseState();
				state.optCode = "INSTALL";
				if (TextUtils.isEmpty(sourcePath)) {
					state.optStat = "END";
					state.state = true;
				} else {
					boolean optCode = false;
					final VINDatabaseInstaller installer = manager
							.getInstaller();
					if (installer.getListener() == null) {
						installer
								.setListener(DiagnosticApplicationPlugin.this);
					}
					installer.start();
					optCode = installer.install(sourcePath, "1.1.0");

					if (optCode) {
						state.optStat = "BEGIN";
						state.state = true;
					} else {
						state.optStat = "END";
						state.state = false;
					}
				}

				JavascriptEvent<JavascriptEvent.VINDatabaseState> info = new JavascriptEvent<JavascriptEvent.VINDatabaseState>();
				info.setFrom("VINDatabase");
				info.setData(state);
				info.setCode("VIN_DATABASE_STATE");
				retResult(info.toString(), true);

			}
		});

	}

	private void findVehicleByVin(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		String vin = ParseUtils.getInstance().safeJSONArray2String(args, 0);

		UserProfile localUserProfile = applicationContext
				.getEnvironmentBuilder().getEnvironment().getSettings()
				.getUserProfile();

		VINDatabaseManager vinDatabaseManager = applicationContext
				.getVinDatabaseManager();
		VINDatabase localDatabase = vinDatabaseManager.getNewestDatabase();
		String result = localDatabase.getSeacher()
				.findVehicle(vin);

		JavascriptEvent.VinVehicleInfo info = new JavascriptEvent.VinVehicleInfo();
		info.vin = vin;
		info.items = null;

		if (!TextUtils.isEmpty(result)) {
			String[] vehicles = result.split(",");
			List<VehicleModel> vehicleModels = applicationContext
					.getVehicleDatabaseManager().getSearcher()
					.queryCodeNosByVehicles(vehicles);
			if (vehicleModels != null && vehicleModels.size() > 0) {

				info.items = new JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem[vehicleModels
						.size()];
				String model = DeviceCompat
						.getApplicationModel(myCordova.getActivity());
				for (int i = 0; i < vehicleModels.size(); i++) {
					JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem item = new JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem();
					if (model.toLowerCase().equals("asd60") ||
							model.toLowerCase().equals("anyscan") ||
							model.toLowerCase().equals("h6dphone")) {
						if (vehicleModels.get(i).codeNo.startsWith("PS_")) {
							item.packageCode = vehicleModels.get(i).codeNo.replaceAll("PS_", "DG_");
						} else {
							item.packageCode = vehicleModels.get(i).codeNo;
						}
					} else {
						item.packageCode = vehicleModels.get(i).codeNo;
					}
					item.category = vehicleModels.get(i).categoryName;
					item.vehicleName = vehicleModels.get(i)
							.getVehicleName(localUserProfile.getCulture());
					info.items[i] = item;
				}

			}
		}

		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
				info.toString());
		callbackContext.sendPluginResult(pluginResult);

		if (info.items == null || info.items.length == 0) {
			if (TextUtils.isEmpty(vin)) {
				return;
			}

			if (TextUtils.isEmpty(localDatabase.getVersion())) {
				return;
			}

			applicationContext.getReportDataUploader().registerUnknownVin(
					vin);
		}
	}
}
