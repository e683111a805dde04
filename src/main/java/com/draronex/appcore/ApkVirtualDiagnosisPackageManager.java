/*
 * Presents two external Android apps and a local ECU_PICT folder as diagnostic package entries.
 * Each entry is a DiagnosticPackageInfo whose entry assembly holds either a download URL from the
 * cloud resource service or the folder's absolute path. appendApkVirtualPackages picks which
 * entries appear from model profile flags, the user culture and whether the folder exists. For the
 * two app entries, found URLs are kept in the static URL fields by the build methods and in
 * cloudResources for successful lookups. runVirtualPackage maps an entry's application id to an
 * Android package name and starts that app's launcher activity if it is installed.
 */
package com.draronex.appcore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draronex.dcloud.ResourceCloudService;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApkVirtualDiagnosisPackageManager {


    /**
     * Application ids given to the entries. runVirtualPackage, getVirtualPackageName and
     * isApkVirtualDiagnosisPackage map the first two back to package names; none of them matches
     * ECU_PICT.
     */
    public static final String VIRTUAL_PACKAGE_CODE_OBD_PREVIEW = "LXH_VIR_OBDPREVIEW";
    public static final String VIRTUAL_PACKAGE_CODE_SCREENRECORDER = "LXH_VIR_SCREENRECORDER";
    public static final String VIRTUAL_PACKAGE_CODE_ECU_PICT = "ECU_PICT";

    /**
     * App codes passed to checkLatestResource, which also serve as the keys of cloudResources.
     */
    private static final String VIRTUAL_PACKAGE_NAME_OBD_PREVIEW_CODE = "PADOBDPRE_APP_AND";//obd pad预览模式
    private static final String VIRTUAL_PACKAGE_NAME_SCREENRECORDER_CODE = "diagnosisEndoscope_APP_AND";//内窥镜

    /**
     * Android package names launched, version-checked or named in the kill broadcast for the two
     * app ids above.
     */
    private static final String VIRTUAL_PACKAGE_NAME_OBD_PREVIEW = "com.ralmezo.padpreview"; //模拟真实应用包名
    private static final String VIRTUAL_PACKAGE_NAME_SCREENRECORDER = "com.communication.endoscope";

    /**
     * Last URL each build method obtained; a non-empty value makes detectDownloadUrl return it
     * without any lookup. getVirtualPackageDownloadUrl reads these fields but never writes them.
     */
    private static String URL_OBD_PREVIEW;
    private static String URL_SCREENRECORDER;

    /**
     * Holds only results with code 0, keyed by app code, so failed lookups are retried on the next
     * call. Reads and writes happen inside the synchronized detectDownloadUrl.
     */
    private static Map<String, StateResult<String>> cloudResources = new HashMap<>();

    public static DiagnosticPackageInfo buildEndoscopePackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        // The current field goes in and the result is stored back. Once a URL is found, later
        // builds reuse it; after a failed lookup the field stays null or empty, so the next build
        // queries again.
        info.setEntryAssembly(URL_SCREENRECORDER = detectDownloadUrl(context, VIRTUAL_PACKAGE_NAME_SCREENRECORDER_CODE, URL_SCREENRECORDER));
        info.setApplicationId(VIRTUAL_PACKAGE_CODE_SCREENRECORDER);
        UserProfile userProfile = context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();
        info.setSelectedCulture(userProfile.getCulture());
        info.setIconPath("ignored");
        return info;
    }

    public static DiagnosticPackageInfo buildOBDPreviewPackageInfo(ApplicationContext context) {
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        info.setEntryAssembly(URL_OBD_PREVIEW = detectDownloadUrl(context, VIRTUAL_PACKAGE_NAME_OBD_PREVIEW_CODE, URL_OBD_PREVIEW));
        info.setApplicationId(VIRTUAL_PACKAGE_CODE_OBD_PREVIEW);
        UserProfile userProfile = context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();
        info.setSelectedCulture(userProfile.getCulture());
        info.setIconPath("ignored");
        return info;
    }

    /**
     * Here the entry assembly is a local folder path, not a URL, and no cloud lookup happens.
     */
    public static DiagnosticPackageInfo buildECUPICTPackageInfo(ApplicationContext context, String path) {
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        info.setEntryAssembly(path);
        info.setApplicationId(VIRTUAL_PACKAGE_CODE_ECU_PICT);
        UserProfile userProfile = context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();
        info.setSelectedCulture(userProfile.getCulture());
        info.setIconPath("ignored");
        return info;
    }

    /**
     * A non-empty preUrl is returned unchanged. Otherwise a cached result for app_code is used, or
     * the service at the model profile's request URI is asked, passing 2000 and 5000. If that
     * fails or returns null, preUrl itself comes back, which is null or empty. This call can block
     * on the network.
     */
    public static synchronized String detectDownloadUrl(
            ApplicationContext context, String app_code, String preUrl) {
        String url = preUrl;
        if (url == null || (url != null && TextUtils.isEmpty(url))) {
            StateResult<String> result = null;
            if (cloudResources.containsKey(app_code)) {
                result = cloudResources.get(app_code);
            }
            if (result != null && result.code == 0) {
                url = result.data;
            } else {
                ResourceCloudService service = new ResourceCloudService(context.getEnvironmentBuilder().getEnvironment()
                        .getSettings().getModelProfile().getCloudResRequestUri());
                // In a debug environment the service is switched to test mode before the query.
                service.setTest(context.getEnvironmentBuilder().getEnvironment().isDebug());
                result = service.checkLatestResource(app_code,
                        2000, 5000);
                if (result != null && result.code == 0) {
                    url = result.data;
                    cloudResources.put(app_code, result);
                }
            }
        }
        return url;
    }

    /**
     * Entries are added in this order: OBD preview, endoscope, ECU_PICT. ECU-flash mode drops both
     * app entries but never ECU_PICT. A null endoscope flag counts as unsupported.
     */
    public static List<DiagnosticPackageInfo> appendApkVirtualPackages(ApplicationContext context) {
        List<DiagnosticPackageInfo> list = new ArrayList<>();
        ModelProfile modelProfile = context.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile();
        UserProfile userProfile = context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();

        boolean addObdPreview = false;
        // The culture match is exact. Example: with the support flag true, "zh-TW" or "zh-cn" adds
        // no preview entry.
        if (modelProfile.getSupportOBDPreview() && "zh-CN".equals(userProfile.getCulture())) {//只在中文的情况下显示OBDPreview
            addObdPreview = true;
        }

        if (!ModelProfile.isDiagnosisEcuFlash()) {
            if (addObdPreview) {
                list.add(buildOBDPreviewPackageInfo(context));
            }

            if (modelProfile.getSupportEndoscope() != null
                    && modelProfile.getSupportEndoscope()) {
                list.add(buildEndoscopePackageInfo(context));
            }
        }


        // Debug environments look under the external installed-package root, all others under the
        // internal one.
        String rootPath = context.getEnvironmentBuilder().getEnvironment().isDebug() ?
                DiagnosticPackageFileManager
                        .getInstalledPackageExternalRoot(context.getContext()):
                DiagnosticPackageFileManager
                        .getInstalledPackageRoot(context.getContext());

        // The ECU_PICT entry appears only if a subdirectory named by its code exists under that
        // root.
        File ecuPictRoot = new File(rootPath + "/" + VIRTUAL_PACKAGE_CODE_ECU_PICT);
        if (ecuPictRoot.exists()) {
            list.add(buildECUPICTPackageInfo(context, ecuPictRoot.getAbsolutePath()));
        }

        return list;
    }

    /**
     * Returns true only when the id maps to a package, that package is installed and
     * openAppByPkgName starts it without an exception.
     */
    public static boolean runVirtualPackage(Context context, String appId) {
        if (TextUtils.isEmpty(appId)) return false;
        String packageName = "";
        if (appId.equals(VIRTUAL_PACKAGE_CODE_OBD_PREVIEW)) {
            packageName = VIRTUAL_PACKAGE_NAME_OBD_PREVIEW;
        } else if (appId.equals(VIRTUAL_PACKAGE_CODE_SCREENRECORDER)) {
            packageName = VIRTUAL_PACKAGE_NAME_SCREENRECORDER;
            // Endoscope gate: for example, a version code of 3 returns false here, while 4 or
            // higher goes on to the install check.
            if (AppUtils
                    .getVersionCode(context, VIRTUAL_PACKAGE_NAME_SCREENRECORDER) < 4) {
                return false;
            }
        }

        // Any other id, ECU_PICT included, leaves the name empty.
        if (TextUtils.isEmpty(packageName)) return false;
        // Returns false when the app is not installed or could not be started.
        if (AppUtils.isPackageExists(context, packageName)) {
            return launchApp(context, packageName);
        }
        return false;
    }


    /**
     * Only the OBD preview package is named. The broadcast is sent whether or not that app is
     * running.
     */
    public static void killExclusiveApps(Context context) {
        killAppsOnDraronexPadOnly(context, new String[]{VIRTUAL_PACKAGE_NAME_OBD_PREVIEW});
    }

    /**
     * The URL found here is cached only in cloudResources, on success, and never in the URL
     * fields. An unknown id returns null without a lookup.
     */
    public static String getVirtualPackageDownloadUrl(ApplicationContext context, String appId) {
        if (TextUtils.isEmpty(appId)) return null;
        if (appId.equals(VIRTUAL_PACKAGE_CODE_OBD_PREVIEW)) {
            return detectDownloadUrl(context, VIRTUAL_PACKAGE_NAME_OBD_PREVIEW_CODE, URL_OBD_PREVIEW);
        } else if (appId.equals(VIRTUAL_PACKAGE_CODE_SCREENRECORDER)) {
            return detectDownloadUrl(context, VIRTUAL_PACKAGE_NAME_SCREENRECORDER_CODE, URL_SCREENRECORDER);
        }
        return null;
    }

    /**
     * ECU_PICT entries are not counted as virtual packages here.
     */
    public static boolean isApkVirtualDiagnosisPackage(String appId) {
        if (TextUtils.isEmpty(appId)) return false;
        return VIRTUAL_PACKAGE_CODE_OBD_PREVIEW.equals(appId)
                || VIRTUAL_PACKAGE_CODE_SCREENRECORDER.equals(appId);
    }

    public static String getVirtualPackageName(String appId) {
        if (TextUtils.isEmpty(appId)) return null;
        if (VIRTUAL_PACKAGE_CODE_OBD_PREVIEW.equals(appId))
            return VIRTUAL_PACKAGE_NAME_OBD_PREVIEW;
        if (VIRTUAL_PACKAGE_CODE_SCREENRECORDER.equals(appId)) {
            return VIRTUAL_PACKAGE_NAME_SCREENRECORDER;
        }
        return null;
    }

    private static boolean launchApp(Context context, String packageName) {
        return openAppByPkgName(packageName, context);
    }


    /**
     * With a launcher intent, this builds an explicit MAIN/LAUNCHER intent for the same activity
     * class with new-task and reset-if-needed flags. Without one, the package name is used as an
     * intent action instead. Both paths add this app's package name as the dependPackage extra.
     * Any exception, such as no activity matching, yields false.
     */
    public static boolean openAppByPkgName(final String pkgName, Context context) {
        try {
            Intent launchIntent = context.getPackageManager().
                    getLaunchIntentForPackage(pkgName);

            Intent intent = null;
            if (launchIntent != null) {
                ComponentName componentName = launchIntent.getComponent();
                String className = componentName.getClassName();
                intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(new ComponentName(pkgName, className));
                intent.putExtra("dependPackage", context.getPackageName());
                context.startActivity(intent);
            } else {
                intent = new Intent();
                intent.setAction(pkgName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("dependPackage", context.getPackageName());
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A null or empty list returns true without broadcasting. A false return is possible only if
     * sendBroadcast throws.
     */
    private static boolean killAppsOnDraronexPadOnly(Context ctx, String[] pkgNameList) {
        if (pkgNameList == null || pkgNameList.length == 0) {
            return true;
        }
        String strTasks = "";
        for (int i = 0; i < pkgNameList.length; ++i) {
            strTasks += ";" + pkgNameList[i];
        }
        // Each name was prefixed with ';', so dropping the first character joins them. Example:
        // {"a","b"} builds ";a;b" and becomes "a;b".
        strTasks = strTasks.substring(1);
        try {
            Intent intent = new Intent();
            intent.setAction("com.ralmezo.repeltask");
            intent.putExtra("repeltask", strTasks);
            ctx.sendBroadcast(intent);
            return true;
        } catch (Exception e) {

        }
        return false;
    }
}
