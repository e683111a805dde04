package com.peldatix;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.UIPackage;
import com.draronex.settings.UserProfile;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge between the web UI and the diagnostic application. Most handlers acknowledge the
 * call first and do the work on the Cordova thread pool. Long-running results come back later as
 * JavascriptEvent JSON on eventCallbackContext.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin {
  public static ApplicationContext applicationContext;

  private DiagnosticApplication myApplication;
  public CordovaInterface myCordova;
  private CallbackContext eventCallbackContext;

  // 检查ui包
  private void checkUIPackage(final CallbackContext callbackContext, final JSONArray args) {
    // Runs off the UI thread because it may extract and install the embedded UI. It answers with a
    // UI directory or "". When the network is up it always answers "", even if a local UI exists.
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        String localUI = getLocalNewestUI();
        // With no local UI at all, the embedded one is installed whatever the network state.
        if (TextUtils.isEmpty(localUI)) {
          localUI = installEmbededUI();
        } else if (myApplication.getEnvironment().isNetworkAvailable() == false) {
          UIPackage uiPackage = applicationContext.getEnvironmentBuilder()
              .getEnvironment().getSettings().getUIPackage();
          // Offline, the embedded UI replaces the local one only if settings record no UI version,
          // or if the comparison puts the embedded version ahead of the recorded one.
          if (uiPackage == null ||
              TextUtils.isEmpty(uiPackage.getVersionName()) ||
              MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager().getUIVserion(), uiPackage.getVersionName()) > 0) {
            localUI = installEmbededUI();
          }
        } else {
          // 有网络互不干扰
          localUI = "";
        }

        // getLocalNewestUI or installEmbededUI may yield null, and this guard turns that into "".
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, TextUtils.isEmpty(localUI) ? "" : localUI);
        callbackContext.sendPluginResult(pluginResult);
      }
    });
  }

  /**
   * Extracts the bundled UI synchronously and installs it. On success it returns the directory
   * found by the same newest-UI lookup, and on a failed install it returns "".
   */
  private String installEmbededUI() {
    String uiFile = applicationContext.getEmbededUIManager().releaseEmbededUISync();
    if (applicationContext.getUiPackageInstaller().install(uiFile)) {
      return getLocalNewestUI();
    } else {
      return "";
    }
  }


  // 查看本地UI版本
  private String getLocalNewestUI() {
    String localUI = "";

    // Any exception is logged and yields "", so callers treat it as having no local UI.
    try {
      localUI = UIPackageFileManager.getNewestUIDir(myCordova.getContext());
    } catch (Exception e) {
      e.printStackTrace();
      Log.d("PluginCore", "check local ui failed:" + e.getMessage());
    }

    return localUI;
  }

  private void getApplicationProfile(final CallbackContext callbackContext, final JSONArray args) {
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        // Builds the profile the UI shows and fills in missing Bluetooth choices on the way.
        // Settings are persisted only when bonded devices were found.
        ApplicationProfile profile = myApplication.getEnvironment().getSettings().getApplicationProfile(false);
        // VciIntegrated is detected once and cached on the profile, so the unboxing on the next
        // test never sees null.
        if (profile.getModelProfile().getVciIntegrated() == null) {
          profile.getModelProfile().setVciIntegrated(DeviceCompat.isVCIIntegrated(applicationContext.getContext()));
        }
        // Bluetooth syncing happens only for a separate VCI, and only while the adapter is already
        // on.
        if (!profile.getModelProfile().getVciIntegrated() && BluetoothManager.isBluetoothAdapterEnabled()) {
          if (BluetoothManager.enableBluetoothAdapterIfNecessary()) {
            // Every bonded device is passed to addFavouriteBluetoothDevice on every call.
            ArrayList<BluetoothDevice> bluetoothDevices = BluetoothManager.findAllBoundDevices();
            if (bluetoothDevices != null && bluetoothDevices.size() > 0) {
              for(int i = 0;i < bluetoothDevices.size();i++) {
                BluetoothDevice device = bluetoothDevices.get(i);
                UserProfile.FavouriteBluetoothDevice newDevice = new UserProfile.FavouriteBluetoothDevice();
                newDevice.setMac(device.getAddress());
                newDevice.setName(device.getName());
                if (TextUtils.isEmpty(newDevice.getName())) {
                  // A device without a name is labelled by its MAC, so the UI always has a label.
                  newDevice.setName(newDevice.getMac());
                }
                profile.getUserProfile().addFavouriteBluetoothDevice(newDevice);
              }

              // With no last device, the bonded device named after the tool's serial number is
              // chosen. Failing that, the first bonded device is used.
              if (profile.getUserProfile().getLastBluetoothDevice() == null) {
                BluetoothDevice found = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));
                String defaultMac = bluetoothDevices.get(0).getAddress();
                String mac = found != null ? found.getAddress() : defaultMac;
                profile.getUserProfile().setLastBluetoothDeviceByMac(mac);
              }

              myApplication.getEnvironment().getSettings().persist();
            }
            if (bluetoothDevices != null) {
              bluetoothDevices.clear();
            }
          }

          // Read after the sync above, so newly added bonded devices are included.
          UserProfile.FavouriteBluetoothDevice[] favouriteBluetoothDevices = profile.getUserProfile()
              .getFavouriteBluetoothDevices();

          // A fresh object always replaces the stored last device rather than editing it.
          UserProfile.FavouriteBluetoothDevice lastBluetoothDevice = new UserProfile.FavouriteBluetoothDevice();
          if (profile.getUserProfile().getLastBluetoothDevice() != null) {
            String name = profile.getUserProfile().getLastBluetoothDevice().getName();
            String mac = profile.getUserProfile().getLastBluetoothDevice().getMac();

            BluetoothDevice lastBLE = null;
            // BLE VCIs are looked up with getRemoteDevice, which needs no bond. Classic VCIs must
            // be among the bonded devices.
            if (profile.getModelProfile().getBleVCI()) {
              lastBLE = BluetoothManager.getRemoteDevice(mac);
            } else {
              lastBLE = BluetoothManager.findBoundDeviceByMac(mac);
            }

            // An unresolvable last device falls back to the first favourite. With no favourites
            // the old name and MAC are kept.
            if (lastBLE == null) {
              if (favouriteBluetoothDevices != null && favouriteBluetoothDevices.length > 0) {
                name = favouriteBluetoothDevices[0].getName();
                mac = favouriteBluetoothDevices[0].getMac();
              }
            }

            lastBluetoothDevice.setName(name);
            lastBluetoothDevice.setMac(mac);

            profile.getUserProfile().setLastBluetoothDevice(lastBluetoothDevice);
          } else {
            BluetoothDevice found = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));

            // The serial-number match wins over the first favourite, but only when favourites
            // exist. With none, the last device is cleared even if a match was found.
            if (favouriteBluetoothDevices != null && favouriteBluetoothDevices.length > 0) {
              String name = favouriteBluetoothDevices[0].getName();
              String mac = favouriteBluetoothDevices[0].getMac();

              if (found != null) {
                name = found.getName();
                mac = found.getAddress();
              }

              lastBluetoothDevice.setName(name);
              lastBluetoothDevice.setMac(mac);

              profile.getUserProfile().setLastBluetoothDevice(lastBluetoothDevice);
            } else {
              profile.getUserProfile().setLastBluetoothDevice(null);
            }
          }
        }

        // Version and model are refreshed from the package and device on every call, overriding
        // stored values.
        profile.setAppVersionCode(AppUtils.getVersionCode(applicationContext.getContext()));
        profile.setAppVersionName(AppUtils.getVerName(applicationContext.getContext()));

        profile.setAppModel(DeviceCompat.getApplicationModel(applicationContext.getContext()));
        // WriteMapNullValue emits null fields explicitly, so the UI receives every key.
        String message = JSON.toJSONString(profile, SerializerFeature.WriteMapNullValue);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, TextUtils.isEmpty(message) ? "" : message);
        callbackContext.sendPluginResult(pluginResult);
      }
    });
  }

  private void setApplicationProfile(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    // The argument is read before submitting. The answer is "1" when the profile was stored and
    // "0" when nothing changed: empty input, an unparsable profile, a missing user profile, or
    // identical content.
    final String json = ParseUtils.getInstance().safeJSONArray2String(args, 0);

    myCordova.getThreadPool().submit(() -> {
      if (TextUtils.isEmpty(json)) {
        sendPluginResult(callbackContext, "0");
        return;
      }

      ApplicationProfile applicationProfile = null;
      UserProfile myUserProfile = null;

      try {
        applicationProfile = JSON.parseObject(json, ApplicationProfile.class);
        // preCulture is always kept from the current settings, never taken from the UI. A parse
        // failure is only logged, and the null check below turns it into "0".
        String preCulture = myApplication.getEnvironment().getSettings().getUserProfile().getPreCulture();
        applicationProfile.getUserProfile().setPreCulture(preCulture);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      if ((applicationProfile == null) || (applicationProfile.getUserProfile() == null)) {
        sendPluginResult(callbackContext, "0");
        return;
      }

      UserProfile newUserProfile = applicationProfile.getUserProfile();

      try {
        // Snapshot of the old user profile, taken before it is replaced. It is used to detect a
        // VCI switch, a lost serial number and a culture change.
        myUserProfile = myApplication.getEnvironment().getSettings().getApplicationProfile(false).getUserProfile();
      } catch (Exception e) {
        e.printStackTrace();
      }


      try {
        // Only an exact text match with the serialized current profile counts as unchanged. Any
        // difference in field order or null handling is treated as a change.
        String myJson = JSON.toJSONString(myApplication.getEnvironment().getSettings().getApplicationProfile(false));
        if (TextUtils.equals(myJson, json)) {
          sendPluginResult(callbackContext, "0");
          return;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }


      // The new user profile is installed first, and the steps below adjust it in place.
      myApplication.getEnvironment().getSettings().getApplicationProfile(false).setUserProfile(newUserProfile);

      UserProfile.FavouriteBluetoothDevice lastBluetoothDevice = newUserProfile.getLastBluetoothDevice();

      if (lastBluetoothDevice != null && !TextUtils.isEmpty(lastBluetoothDevice.getMac())) {
        // The last device is re-resolved by MAC on the stored profile. VCI detection restarts only
        // when an earlier device existed and its MAC differs.
        myApplication.getEnvironment().getSettings().getApplicationProfile(false).getUserProfile()
            .setLastBluetoothDeviceByMac(lastBluetoothDevice.getMac());

        if (myUserProfile != null) {
          UserProfile.FavouriteBluetoothDevice oldLastBluetoothDevice = myUserProfile.getLastBluetoothDevice();
          if (oldLastBluetoothDevice != null &&
              !TextUtils.equals(oldLastBluetoothDevice.getMac(), lastBluetoothDevice.getMac())) {

            // 切换了车咖
            applicationContext.getLegacyVCIDetector().startDetectImmediately();
          }
        }
      }

      // An empty incoming VCI serial number keeps the previous one.
      if (TextUtils.isEmpty(newUserProfile.getVciSerialNo()) && myUserProfile != null &&
          !TextUtils.isEmpty(myUserProfile.getVciSerialNo())) {
        newUserProfile.setVciSerialNo(myUserProfile.getVciSerialNo());
      }

      if (myUserProfile != null && !(newUserProfile.getCulture()).equals(myUserProfile.getCulture())) {
        // 切换语言
        changeLanuage(newUserProfile.getCulture());
      }

      // Persisted once, after all adjustments.
      myApplication.getEnvironment().getSettings().persist();

      sendPluginResult(callbackContext, "1");
    });
  }

  /**
   * Applies a culture change in this order: package manager, cache notification, cache reload,
   * updater reset, then a forced login.
   */
  private void changeLanuage(String culture) {
    applicationContext.getDiagnosticPackageManager().setCulture(culture);
    applicationContext.getLocalPackageCache().cultureChanged(culture);
    applicationContext.getLocalPackageCache().getCacheObject();
    applicationContext.getDiagnosticPackageUpdaterManager().reset(true);
    applicationContext.getSessionManager().forceLogin();
  }

  private void sendPluginResult(CallbackContext callbackContext, String result) {
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
    callbackContext.sendPluginResult(pluginResult);
  }


  /**
   * Sends on the stored event channel. keepCallBack true leaves that JS callback open for later
   * events. Nothing is sent while no event channel is set.
   */
  final void retResult(String result, boolean keepCallBack) {
    this.retResult(this.eventCallbackContext, result, keepCallBack);
  }

  private void retResult(CallbackContext eventt, String result, boolean keepCallBack) {
    if (eventt != null) {
      PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
      pluginResult.setKeepCallback(keepCallBack);
      eventt.sendPluginResult(pluginResult);
    }
  }

  // 下载安装UI包
  private void downloadAndInstallUI(final CallbackContext callbackContext, final JSONArray args) {
    // Acknowledged with no result. The version check is started on the calling thread, unlike the
    // handlers below.
    returnNoResult(callbackContext);
    applicationContext.getUiPackageUpdater().checkNewVersion();
  }

  // 下载安装全部车型诊断包
  private void downloadAndInstallAllPackages(final CallbackContext callbackContext, final JSONArray args) {
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageUpdaterManager().downloadAndInstallAll();
      }
    });
  }

  // 下载安装单个车型诊断包
  private void downloadAndInstallPackage(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    final String id = ParseUtils.getInstance().safeJSONArray2String(args, 0);
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageUpdaterManager().downloadAndInstall(id);
      }
    });
  }

  private void downloadCancel(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    String id = ParseUtils.getInstance().safeJSONArray2String(args, 0);
    returnNoResult(callbackContext);
    // Runs synchronously. The outcome goes to the event channel, not to the calling callback.
    boolean success = applicationContext.getDiagnosticPackageUpdaterManager().downloadCancel(id);
    JavascriptEvent<Boolean> event = new JavascriptEvent();
    event.setCode("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
    event.setData(success);
    event.setFrom("downloadCancel");
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event.toString());
    eventCallbackContext.sendPluginResult(pluginResult);
  }

  private void runDiagnosticPackage(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {

    returnNoResult(callbackContext);

    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        String guid = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        applicationContext.getDiagnosticPackageRunner().run(guid);
      }
    });
  }

  private void activateThird(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {

    // Parameters are read before submitting. The outcome arrives as an EVENT_THIRD_ACTIVATE event
    // on the event channel.
    returnNoResult(callbackContext);

    final ThirdActivateAccountParameter parameter = new ThirdActivateAccountParameter();
    JSONObject jobj = ParseUtils.getInstance().safeJSONArray2JSONObject(args, 0);

    parameter.AType = ParseUtils.getInstance().safeJSONObject2String(jobj, "AType");
    parameter.SerialNo = ParseUtils.getInstance().safeJSONObject2String(jobj, "SerialNo");
    parameter.ThirdCode = ParseUtils.getInstance().safeJSONObject2String(jobj, "ThirdCode");
    parameter.Station = ParseUtils.getInstance().safeJSONObject2String(jobj, "Station");
    parameter.StationName = ParseUtils.getInstance().safeJSONObject2String(jobj, "StationName");
    parameter.CultureInfo = ParseUtils.getInstance().safeJSONObject2String(jobj, "CultureInfo");

    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        OperatingResult result =
            applicationContext.getThirdServiceManager().activateThird(parameter);
        JavascriptEvent<OperatingResult> event = new JavascriptEvent();
        event.setCode("EVENT_THIRD_ACTIVATE");
        event.setFrom("activateThird");

        // A null service result becomes ErrorCode 10001, so the UI always receives an object.
        if (result == null) {
          result = new OperatingResult<ThirdActivateAccountServiceResult>();
          result.ErrorCode = 10001;
        } else {
          // The activation config is saved only when ErrorCode is 0 and the service reports IsOK.
          if (result.ErrorCode == 0) {
            if (result.Result != null && ((ThirdActivateAccountServiceResult) result.Result).IsOK) {
              applicationContext.getThirdServiceManager().saveThirdActivateCfg(parameter);
            }
          }
        }

        event.setData(result);
        retResult(event.toString(), true);
      }
    });
  }

  private void isActivateThird(final CallbackContext callbackContext, final JSONArray args) {
    boolean isActivate = applicationContext.getThirdServiceManager().isActivateThird();
    JavascriptEvent<Boolean> event = new JavascriptEvent();
    event.setCode("EVENT_GET_THIRD_ACTIVATE_STATUS");
    event.setData(new Boolean(isActivate));
    event.setFrom("isActivateThird");
    // Answers on the caller's own callback and closes it, because keepCallback is false.
    retResult(callbackContext, event.toString(), false);
  }

  private void isExternalStorageManager(final CallbackContext callbackContext, final JSONArray args) {
    boolean isActivate = true;

    // Before Android 11 there is no all-files access to check, so true is reported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      isActivate = Environment.isExternalStorageManager();
    }

    JavascriptEvent<Boolean> event = new JavascriptEvent();
    event.setCode("EVENT_GET_EXTERNAL_STATUS");
    event.setData(new Boolean(isActivate));
    event.setFrom("isExternalStorageManager");
    retResult(callbackContext, event.toString(), false);
  }

  private void requestStoragePermission(final CallbackContext callbackContext, final JSONArray args) {
    returnNoResult(callbackContext);
  }

  private void diagnosticBack(final CallbackContext callbackContext, final JSONArray args) {
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageRunner().back();
      }
    });
  }

  private void diagnosticBackEx(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    // getInt throws if argument 0 is missing or not a number, before the call is acknowledged.
    int ptType = args.getInt(0);
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageRunner().backEx(ptType);
      }
    });
  }

  private void forceStop(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {

    returnNoResult(callbackContext);
    applicationContext.getDiagnosticPackageRunner().forceStop();
  }

  private void diagnosticSelect(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    JSONObject jSONObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
    final int key = ParseUtils.getInstance().safeJSONObject2Int(jSONObject, "key");
    final int[] params = ParseUtils.getInstance().safeJSONObject2ArrInt(jSONObject, "params");
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageRunner().select(key, params);
      }
    });
  }

  private void diagnosticSelectEx(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    JSONObject jSONObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
    // Same as diagnosticSelect, plus the "pt" field passed to selectEx.
    final int ptType = ParseUtils.getInstance().safeJSONObject2Int(jSONObject, "pt");
    final int key = ParseUtils.getInstance().safeJSONObject2Int(jSONObject, "key");
    final int[] params = ParseUtils.getInstance().safeJSONObject2ArrInt(jSONObject, "params");
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageRunner().selectEx(ptType, key, params);
      }
    });
  }

  private void diagnosticInput(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    JSONObject jSONObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
    final int key = ParseUtils.getInstance().safeJSONObject2Int(jSONObject, "key");
    final String[] params = ParseUtils.getInstance().safeJSONObject2ArrString(jSONObject, "params");
    if (params.length != 0) {
      returnNoResult(callbackContext);
      myCordova.getThreadPool().submit(new Runnable() {
        @Override
        public void run() {
          applicationContext.getDiagnosticPackageRunner().input(key, params);
        }
      });
    }
  }


  private void diagnosticInputEx(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    JSONObject jSONObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
    // Same as diagnosticInput, plus the "pt" field, and the backEx/inputEx call is made even when
    // params is empty.
    final int ptType = ParseUtils.getInstance().safeJSONObject2Int(jSONObject, "pt");
    final int key = ParseUtils.getInstance().safeJSONObject2Int(jSONObject, "key");
    final String[] params = ParseUtils.getInstance().safeJSONObject2ArrString(jSONObject, "params");
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageRunner().inputEx(ptType, key, params);
      }
    });
  }

  private void diagnosticSelectList(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    JSONObject jSONObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
    final int key = ParseUtils.getInstance().safeJSONObject2Int(jSONObject, "key");
    // The selected item indices and their count are passed on unchanged. Their consistency is left
    // to selectList.
    final int selectedCount = ParseUtils.getInstance().safeJSONObject2Int(jSONObject, "selectedCount");
    final int[] items = ParseUtils.getInstance().safeJSONObject2ArrInt(jSONObject, "items");
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageRunner().selectList(key, selectedCount, items);
      }
    });
  }

}
