/*
 * Builds a DiagnosticPackageInfo of schema "SchemaV1" from a package's install directory. It picks
 * the newest "v…" version subdirectory, deleting the older ones, and reads each .cfg file as one
 * culture's description, keywords, icon and function PDF. It then keeps the culture that matches
 * the parser's culture hint, and fills in the entry assembly (libscan.so), the dependencies from
 * link.txt or link.json, and fixed defaults. getNonDiagnosticPackageInfo instead builds a
 * single-culture record from InstallUserData. Both synchronized methods share the packageInfo
 * cache, so whichever runs first decides what both return afterwards. Most helpers read
 * newestVersionDir and return null until getPackageInfo has set it.
 */
package com.draronex.diagnostic.dpack.v1;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.dpack.DiagnosticPackageParser;
import com.draronex.diagnostic.dpack.PinYinHelper;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.ApplicationManifest;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原理： Installer读取Cfg&Json生成对应信息。
 */
public class DiagnosticPackageParserV1 extends DiagnosticPackageParser {

    private static final String TAG = "PackageParserV1";

    /**
     * Set only through processMultiVersions inside getPackageInfo. If getNonDiagnosticPackageInfo
     * runs first, it stays null and that record gets no dependencies.
     */
    private File newestVersionDir = null;

    public DiagnosticPackageParserV1(String workdir, String model, String cultureHint) {
        super(workdir, model, cultureHint);
    }

    /**
     * This parser supplies no manifest and always returns null.
     */
    @Override
    public synchronized ApplicationManifest getManifest() {
        return null;
    }

    /**
     * Cache shared by getPackageInfo and getNonDiagnosticPackageInfo. After it is filled, neither
     * method reads the disk again.
     */
    private DiagnosticPackageInfo packageInfo = null;

    @Override
    public synchronized DiagnosticPackageInfo getPackageInfo() {

        // Later calls return the same object, even if files under the install path have changed.
        if (packageInfo == null) {
            // 开始解析
            packageInfo = new DiagnosticPackageInfo("SchemaV1");

            // 整理多版本信息
            processMultiVersions();

            // Resetting to null lets a later call scan the directory again instead of caching a
            // failed result.
            if (newestVersionDir == null) {
                Log.d(TAG, "version dir not found,it is a invalid package.");
                packageInfo = null;
                return null;
            }

            // 获得地域信息，默认取第一个，若与当前语言不匹配则尝试匹配其他地域
            DiagnosticPackageCultureInfo infos[] = getCulturesInformation();

            DiagnosticPackageCultureInfo culture = null;

            // Starts with the first culture and, if that does not match, takes the first one that
            // does. If none matches, the first is kept. With infos [en, zh], a hint of zh picks
            // zh, and a hint no entry matches picks en.
            if (infos != null && infos.length > 0) {
                culture = infos[0];

                if (!MiscUtils.matchCulture(culture.getCulture(), this.getCulture())) {
                    // 试图匹配新的地域语言
                    for (DiagnosticPackageCultureInfo info : infos) {
                        if (MiscUtils.matchCulture(info.getCulture(), this.getCulture())) {
                            culture = info;
                            break;
                        }
                    }
                }

            }

            // culture is null only when no .cfg file was found. The culture-derived fields are
            // then left unset, while cultures becomes a zero-length array.
            if (culture != null) {
                packageInfo.setDescription(culture.getDescription());
                packageInfo.setKeywords(culture.getKeywords());
                packageInfo.setTopMenuPath(culture.getTopMenuPath());
                packageInfo.setIconPath(culture.getIconPath());
                packageInfo.setText(culture.getText());
                packageInfo.setSelectedCulture(culture.getCulture());

                // 依赖包信息由版本目录中的link文件获得
                packageInfo.setDependencies(getDependencies(culture.getCulture()));
                packageInfo.setFuncPdfPath(culture.getFuncPdfPath());
            }

            // Null when the newest version directory has no libscan.so.
            packageInfo.setEntryAssembly(getEntryAssemblyPath());
            packageInfo.setVersionName(getVersionName());
            packageInfo.setVersionCode(0);
            packageInfo.setPermissions(getPermissions());
            packageInfo.setLocked(false);
            packageInfo.setLaunchedTimes(0);
            // Both the update time and the install time are set to the moment of parsing.
            packageInfo.setLastUpdateTime(new Date());
            packageInfo.setInstallTime(new Date());
            packageInfo.setInstallPath(getInstallPath());
            packageInfo.setRunning(false);
            packageInfo.setKeepUpdateHistory(false);
            packageInfo.setCultureInformationList(infos);
            // The ID is the last segment of the install path.
            packageInfo.setApplicationId(getApplicationId());

            String cultureNames[] = new String[infos != null ? infos.length : 0];

            for (int i = 0; i < cultureNames.length; i++) {
                cultureNames[i] = infos[i].getCulture();
            }

            packageInfo.setCultures(cultureNames);
        }

        return packageInfo;
    }

    /**
     * 获得非诊断包的诊断信息。
     * @param user 安装说明信息。
     * @return 诊断包信息。
     */
    public synchronized DiagnosticPackageInfo getNonDiagnosticPackageInfo(InstallUserData user) {

        // If getPackageInfo already filled the cache, user is ignored and the earlier record is
        // returned.
        if (packageInfo == null) {

            // 开始解析
            packageInfo = new DiagnosticPackageInfo("SchemaV1");

            // 地域信息由安装说明信息生成
            DiagnosticPackageCultureInfo infos[] = new DiagnosticPackageCultureInfo[] { parseCultureInfo(user) };

            DiagnosticPackageCultureInfo culture = null;

            // infos always holds exactly one element here, so the record always uses the
            // user-derived culture, whether or not it matches.
            if (infos != null && infos.length > 0) {
                culture = infos[0];

                if (!MiscUtils.matchCulture(culture.getCulture(), this.getCulture())) {
                    // 试图匹配新的地域语言
                    for (DiagnosticPackageCultureInfo info : infos) {
                        if (MiscUtils.matchCulture(info.getCulture(), this.getCulture())) {
                            culture = info;
                            break;
                        }
                    }
                }

            }

            if (culture != null) {
                packageInfo.setDescription(culture.getDescription());
                packageInfo.setKeywords(culture.getKeywords());
                packageInfo.setTopMenuPath(culture.getTopMenuPath());
                packageInfo.setIconPath(culture.getIconPath());
                packageInfo.setText(culture.getText());
                packageInfo.setSelectedCulture(culture.getCulture());

                // 依赖包信息由版本目录中的link文件获得
                packageInfo.setDependencies(getDependencies(culture.getCulture()));
            }

            // Such packages get no entry assembly, and their install path and ID both come from
            // user.CodeNo. For example, the install path becomes getInstallPath() + "/" +
            // user.CodeNo.
            packageInfo.setEntryAssembly("");
            packageInfo.setVersionName(user.Version);
            packageInfo.setVersionCode(0);
            packageInfo.setPermissions(getPermissions());
            packageInfo.setLocked(false);
            packageInfo.setLaunchedTimes(0);
            packageInfo.setLastUpdateTime(new Date());
            packageInfo.setInstallTime(new Date());
            packageInfo.setInstallPath(getInstallPath() + "/" + user.CodeNo);
            packageInfo.setRunning(false);
            packageInfo.setKeepUpdateHistory(false);
            packageInfo.setCultureInformationList(infos);
            packageInfo.setApplicationId(user.CodeNo);

            String cultureNames[] = new String[infos.length];

            for (int i = 0; i < cultureNames.length; i++) {
                cultureNames[i] = infos[i].getCulture();
            }

            packageInfo.setCultures(cultureNames);

        }

        return packageInfo;
    }

    private String getEntryAssemblyPath() {
        if (newestVersionDir == null) {
            return null;
        }

        // The entry program is looked for only directly in the newest version directory.
        String libscan = newestVersionDir.getAbsolutePath() + "/libscan.so";

        if (!FileUtils.fileExists(libscan)) {
            return null;
        }

        return libscan;
    }

    private String getApplicationId() {

        // Takes the text after the last '/'. "/d/pkgs/ABC" gives "ABC", a trailing slash gives "",
        // and a path without '/' is returned whole.
        int pos = getInstallPath().lastIndexOf("/");

        return getInstallPath().substring(pos + 1);

    }

    /**
     * 获得版本文件夹中最新的版本路径。
     */
    private File getNewestVersionDir() {

        // Returns the directory cached on the first call without listing or deleting anything
        // again.
        if (newestVersionDir != null) {
            return newestVersionDir;
        }

        File installDir = new File(getInstallPath());

        File[] versionsDirs = installDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {

                // The "v" prefix test ignores case, so both "V3.2" and "v3.2" count as version
                // directories.
                if (pathname.isDirectory() && pathname.getName().toLowerCase().startsWith("v")) {
                    return true;
                }

                return false;
            }
        });

        // A missing or unreadable install directory also makes listFiles return null, which ends
        // here.
        if (versionsDirs == null || versionsDirs.length == 0) {
            return null;
        }

        // 根据版本号进行降序排序
        if (versionsDirs.length > 1) {
            // Sorts newest first by the numeric parts of the name, as the installer compares
            // versions: v3.10, v3.2, v2.9. A name without digits ranks as version 0.
            Arrays.sort(versionsDirs, new Comparator<File>() {

                @Override
                public int compare(File lhs, File rhs) {

                    // 根据版本大小进行排序
                    return MiscUtils.numericVersionCompare(rhs.getName(), lhs.getName());
                }
            });

            // 删除最新版以外的所有目录
            for (int i = 1; i < versionsDirs.length; i++) {
                // Deletes every older version directory from disk as a side effect of picking the
                // newest one.
                FileUtils.deleteDirectory(versionsDirs[i].getPath());
            }
        }

        newestVersionDir = versionsDirs[0];

        return newestVersionDir;
    }

    /**
     * Selects and prunes the same way as the instance method, but caches nothing and works on any
     * directory passed in. The public findOutFunctionPdfFile uses it.
     */
    private static File getNewestVersionDir(File installDir) {

        File[] versionsDirs = installDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {

                if (pathname.isDirectory() && pathname.getName().toLowerCase().startsWith("v")) {
                    return true;
                }

                return false;
            }
        });

        if (versionsDirs == null || versionsDirs.length == 0) {
            return null;
        }

        // 根据版本号进行降序排序
        if (versionsDirs.length > 1) {
            Arrays.sort(versionsDirs, new Comparator<File>() {

                @Override
                public int compare(File lhs, File rhs) {

                    // 根据版本大小进行排序
                    return MiscUtils.numericVersionCompare(rhs.getName(), lhs.getName());
                }
            });

            // 删除最新版以外的所有目录
            for (int i = 1; i < versionsDirs.length; i++) {
                FileUtils.deleteDirectory(versionsDirs[i].getPath());
            }
        }

        return versionsDirs[0];
    }

    /**
     * 处理多个版本文件夹。
     */
    private void processMultiVersions() {

        // 获得最新版本目录,版本文件夹为v3.2这样格式
        newestVersionDir = getNewestVersionDir();
    }

    /**
     * 获得依赖包路径。优先读取link.txt文件获得依赖包，否则尝试读取link.json文件。
     * 
     * @param hintCulture 语言。
     * @return 依赖包路径。
     */
    private String[] getDependencies(String hintCulture) {

        // link.txt takes priority over link.json, and with neither file there are no dependencies.
        if (newestVersionDir == null) {
            return null;
        }

        String linkPath = newestVersionDir.getAbsolutePath() + "/link.txt";
        boolean isTextLink = false;

        if (FileUtils.fileExists(linkPath)) {
            isTextLink = true;
        } else {
            linkPath = newestVersionDir.getAbsolutePath() + "/link.json";
            if (!FileUtils.fileExists(linkPath)) {
                return null;
            }
        }

        File linkfile = new File(linkPath);

        // The charset is chosen from the culture, so both link files are decoded in that culture's
        // encoding.
        String content = FileUtils.readAllText(linkfile, MiscUtils.cultureToCharsetName(hintCulture));

        if (TextUtils.isEmpty(content)) {
            Log.w(TAG, "the package has link file,but it is empty." + linkPath);
            return null;
        }

        if (isTextLink) {
            // 文本格式
            content = MiscUtils.trimEndLines(content);
            // Backslashes are converted first so Windows-style paths split correctly.
            // "..\libs\BASE" gives the single dependency "BASE".
            content = content.replace('\\', '/');

            int pos = content.lastIndexOf('/');

            return new String[] { content.substring(pos + 1) };
        } else {
            try {

                // Content starting with "[" is read as an array of objects with one dependency
                // each. Anything else is read as a single object.
                if (content.trim().startsWith("[")) {
                    // 数组
                    JSONArray array = new JSONArray(content);
                    String depends[] = new String[array.length()];
                    String path;

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject depjson = array.getJSONObject(i);

                        path = depjson.getString("path");

                        // Each entry keeps only the last segment of its "path" value. A missing
                        // "path" key throws JSONException, which turns the whole result into null.
                        depends[i] = path.substring(path.lastIndexOf("/") + 1);
                    }

                    return depends;
                } else {
                    // 单个对象
                    String depends[] = new String[1];

                    JSONObject depjson = new JSONObject(content);

                    String path = depjson.getString("path");

                    depends[0] = path.substring(path.lastIndexOf("/") + 1);

                    return depends;
                }

            } catch (JSONException e) {

                e.printStackTrace();

                Log.w(TAG, "the package has link.json file,but parse failed." + linkPath);

                return null;
            }
        }

    }

    /**
     * 获得权限。默认写存储和访问网络权限。
     * 
     * @return 所有的权限。
     */
    private String[] getPermissions() {
        // Every package gets these same two permissions.
        return new String[] { "diagnostic.permission.WRITE_STORAGE", "diagnostic.permission.ACCESS_NETWORK" };
    }

    /**
     * 获得顶级菜单路径。通过安装路径计算而来。
     * 
     * @param culture 语言。
     * @return 顶级菜单路径。
     */
    private String getTopMenuPath(String culture) {

        // The culture argument is not used. The result is the parent of the install path after
        // dropping one trailing slash, so "/d/pkgs/ABC/" gives "/d/pkgs".
        String installPath = getInstallPath();

        if (installPath.endsWith("/")) {
            installPath = installPath.substring(0, installPath.length() - 1);
        }

        int pos = installPath.lastIndexOf("/");

        return installPath.substring(0, pos);
    }

    /**
     * 版本信息.对应文件夹版本信息。
     * 
     * @return 版本信息。
     */
    private String getVersionName() {
        if (newestVersionDir == null) {
            return null;
        }

        // The directory name is used as is, for example "v3.2", including its prefix.
        return newestVersionDir.getName();
    }

    /**
     * 获得地域信息集合。
     * 
     * @return 地域信息集合。
     */
    private DiagnosticPackageCultureInfo[] getCulturesInformation() {

        DiagnosticPackageCultureInfo cultureInfos[] = null;

        File installpath = new File(getInstallPath());

        // There is one culture entry per .cfg file, in the order findFiles returns them.
        File[] cfgs = getConfigFiles(getInstallPath());

        if (cfgs == null || cfgs.length == 0) {
            return null;
        }

        cultureInfos = new DiagnosticPackageCultureInfo[cfgs.length];

        for (int i = 0; i < cfgs.length; i++) {
            cultureInfos[i] = parseCultureInfo(installpath, cfgs[i]);
        }

        return cultureInfos;
    }

    /**
     * 获得地域信息。通过cfg文件计算而来。
     * 
     * @param installpath 安装路径。
     * @param cfg 当前配置文件。
     * @return 地域安装信息。
     */
    private DiagnosticPackageCultureInfo parseCultureInfo(File installpath, File cfg) {
        DiagnosticPackageCultureInfo ret = new DiagnosticPackageCultureInfo();

        // This is the cfg name without its extension, before fixCulture runs. The function-PDF
        // lookup later uses this unfixed form.
        String nakedCulture = getCultureFromFileName(cfg.getName());

        // 若待获得的cfg文件部分无名称信息，需要处理
        ret.setCulture(fixCulture(nakedCulture));

        // 获得文件内容
        String desc = FileUtils.readAllText(cfg, MiscUtils.cultureToCharsetName(ret.getCulture()));

        // 处理诊断说明的多余空行
        desc = MiscUtils.trimEndLines(desc);

        ret.setDescription(desc);

        String icon_name = getIconFileName();

        if (!TextUtils.isEmpty(icon_name)) {
            // One icon per package is shared by every culture. An empty string means none was
            // found.
            ret.setIconPath(getInstallPath() + "/" + icon_name);
        } else {
            ret.setIconPath("");
        }

        String keywords[] = null;
        List<String> kwlist = new ArrayList<String>();

        // The description is always the first keyword. For cultures starting with "zh" that have a
        // description, its full pinyin and its pinyin initials are added as well.
        kwlist.add(ret.getDescription());

        if (ret.getCulture().startsWith("zh") && !TextUtils.isEmpty(ret.getDescription())) {
            kwlist.add(PinYinHelper.toPinyin(ret.getDescription(), ""));
            kwlist.add(PinYinHelper.toPinyinFirstLetter(ret.getDescription()));
        }

        keywords = new String[kwlist.size()];
        kwlist.toArray(keywords);
        ret.setKeywords(keywords);

        kwlist.clear();

        ret.setText(ret.getDescription());
        // See getTopMenuPath: the menu path is the parent of the install path for every culture.
        ret.setTopMenuPath(getTopMenuPath(ret.getCulture()));

        // 功能说明PDF以cfg文件原始名称查找
        File func_pdf = findOutFunctionPdfFile(nakedCulture);
        // A null PDF path means no "<culture>_func.pdf" exists in the newest version directory.
        if (func_pdf != null) {
            ret.setFuncPdfPath(func_pdf.getAbsolutePath());
        } else {
            ret.setFuncPdfPath(null);
        }

        return ret;
    }

    /**
     * 获得地域信息。通过安装说明文件计算而来。
     * 
     * @param user 安装说明文件。
     * @return 地域安装信息。
     */
    private DiagnosticPackageCultureInfo parseCultureInfo(InstallUserData user) {
        DiagnosticPackageCultureInfo ret = new DiagnosticPackageCultureInfo();

        // Takes the parser's own culture, so it always matches the culture hint.
        ret.setCulture(this.getCulture());

        // 获得文件内容
        String desc = user.CategoryName + " - " + user.SelName;

        // 处理诊断说明的多余空行
        desc = MiscUtils.trimEndLines(desc);

        ret.setDescription(desc);

        ret.setIconPath("");

        ret.setKeywords(new String[0]);

        ret.setText(user.SelName);
        // Unlike the cfg-based version, the install path itself is used as the menu path.
        ret.setTopMenuPath(getInstallPath());

        return ret;
    }

    /**
     * 根据cfg文件名称获得配置信息。
     * 
     * @param fileName cfg文件名称。
     * @return 对应当前的地域。
     */
    private String getCultureFromFileName(String fileName) {

        // The name must contain a dot. "zh.cfg" gives "zh", and "a.b.cfg" gives "a.b".
        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    /**
     * icon文件地址
     */
    private String getIconFileName() {
        // Among files found by the "icon" search, it prefers the first whose lower-cased name
        // starts with "icon_<model>.". With model "X431" that prefix is "icon_x431.", and if none
        // matches, the first found file is used.
        String icon_name = null;

        // 搜索icon文件
        File[] icons = FileUtils.findFiles(getInstallPath(), "icon", null);
        if (icons != null && icons.length > 0) {
            // 首先查找此型号的图标文件
            String model = this.getModel();

            // 若model存在情况下，直接寻找icon_{model}.*文件
            if (!TextUtils.isEmpty(model)) {
                // 判断是否有图标存在
                String modelIconPrefix = "icon_" + model.toLowerCase() + ".";
                for (int i = 0; i < icons.length; i++) {
                    if (icons[i].getName().toLowerCase().startsWith(modelIconPrefix)) {
                        icon_name = icons[i].getName();
                        break;
                    }
                }
            }

            // 未找到型号对应的图标时，取第一个
            if (icon_name == null) {
                icon_name = icons[0].getName();
            }
        }

        return icon_name;
    }

    /**
     * 获得所有的地域相关cfg文件文件列表
     */
    private File[] getConfigFiles(String path) {
        File installPath = new File(path);

        // An empty result is reported as null, matching the null check in getCulturesInformation.
        File[] files = FileUtils.findFiles(path, null, ".cfg");

        if (files == null || files.length == 0) {
            return null;
        }

        return files;
    }

    /**
     * 查找Func PDF文件
     * 
     * @param packagePath 包路径
     * @param originalCulture cfg文件原始名称
     * @return PDF文件，不存在时为null
     */
    public static File findOutFunctionPdfFile(File packagePath, String originalCulture) {

        // Goes through the static version selection, so calling this also deletes older version
        // directories under packagePath.
        File versionDir = getNewestVersionDir(packagePath);
        if (versionDir == null) {
            return null;
        }

        // The name searched for is the unfixed culture plus "_func.pdf", for example
        // "zh_func.pdf", and the first match wins.
        File[] pdfFiles = FileUtils.findFiles(versionDir.getAbsolutePath(), originalCulture + "_func.pdf", "");
        if (pdfFiles == null || pdfFiles.length <= 0) {
            return null;
        }
        if (pdfFiles[0] == null) {
            return null;
        }

        return pdfFiles[0];
    }

    /**
     * 查找Func PDF文件
     * 
     * @param originalCulture cfg文件原始名称
     * @return PDF文件，不存在时为null
     */
    private File findOutFunctionPdfFile(String originalCulture) {
        // Reuses the directory cached by getPackageInfo, so this call deletes nothing. It returns
        // null until that scan has run.
        if (newestVersionDir == null) {
            return null;
        }
        String searchPath = newestVersionDir.getAbsolutePath();
        File[] pdfFiles = FileUtils.findFiles(searchPath, originalCulture + "_func.pdf", "");
        if (pdfFiles == null || pdfFiles.length <= 0) {
            return null;
        }
        if (pdfFiles[0] == null) {
            return null;
        }
        return pdfFiles[0];
    }

}
