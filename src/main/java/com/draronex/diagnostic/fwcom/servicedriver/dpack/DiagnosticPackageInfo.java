/*
 * Holds the metadata of one installed diagnostic package as a mutable bean and turns it to and
 * from JSON with fastjson. isLocalPackageValid checks the install path on disk. For some packages
 * it also asks DiagnosticPackageManager for link info before it requires an entry assembly.
 * toShortString and the nested DependencySummary build a smaller JSON-like text for a package and
 * its dependency summaries. Object-typed fields (Integer, Boolean, Date, arrays) start as null,
 * and every getter returns the stored value as it is.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.Serializable;
import java.util.Date;

public class DiagnosticPackageInfo implements Serializable {
    private String schema;
    private String installPath;
    private String iconPath;
    private String versionName;
    private String text;
    private String applicationId;
    /**
     * Boxed, so getVersionCode returns null until a value is stored. The setter takes a primitive
     * int, so it can't clear the field back to null.
     */
    private Integer versionCode;
    private String[] cultures; // "zh-CN"、"zh-TW"、"en-US" 等
    private String selectedCulture;
    private Date installTime;
    private Date lastLaunchTime;
    private Date lastUpdateTime;
    private Boolean running; // 正在运行
    private Integer launchedTimes; // 加载的次数
    private String[] permissions; // 诊断包用到的权限
    private String topMenuPath;
    private String[] keywords;
    private String[] dependencies;
    private String entryAssembly;
    private String description;
    private String funcPdfPath;

    /**
     * With deserialize = false, fastjson never fills this field while parsing, so parseJSON leaves
     * it null even when the text has a dependencySummaries key. Serializing is still on, so toJSON
     * writes it, and a JSON round trip drops it.
     */
    @JSONField(deserialize = false)
    private DependencySummary[] dependencySummaries;

    private Boolean locked;
    private Boolean keepUpdateHistory;

    private DiagnosticPackageCultureInfo[] cultureInformationList;

    /**
     * Defaults the schema to "SchemaV1". isLocalPackageValid skips its entry-assembly check for
     * that schema unless the install path contains "Vehicles".
     */
    public DiagnosticPackageInfo() {
        this("SchemaV1");
    }

    public DiagnosticPackageInfo(String schema) {
        this.schema = schema;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String[] getCultures() {
        return cultures;
    }

    public void setCultures(String[] cultures) {
        this.cultures = cultures;
    }

    public String getSelectedCulture() {
        return selectedCulture;
    }

    public void setSelectedCulture(String selectedCulture) {
        this.selectedCulture = selectedCulture;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public Date getInstallTime() {
        return installTime;
    }

    public void setInstallTime(Date installTime) {
        this.installTime = installTime;
    }

    public Date getLastLaunchTime() {
        return lastLaunchTime;
    }

    public void setLastLaunchTime(Date lastLaunchTime) {
        this.lastLaunchTime = lastLaunchTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * The result may be null, so a caller that unboxes it to boolean must check for null first.
     * isLocked and isKeepUpdateHistory work the same way.
     */
    public Boolean isRunning() {
        return running;
    }

    public void setRunning(Boolean running) {
        this.running = running;
    }

    public Boolean isLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public Boolean isKeepUpdateHistory() {
        return keepUpdateHistory;
    }

    /**
     * Takes a primitive, so this setter can't store null, though the field starts as null.
     */
    public void setKeepUpdateHistory(boolean keepUpdateHistory) {
        this.keepUpdateHistory = keepUpdateHistory;
    }

    public Integer getLaunchedTimes() {
        return launchedTimes;
    }

    public void setLaunchedTimes(int launchedTimes) {
        this.launchedTimes = launchedTimes;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getTopMenuPath() {
        return topMenuPath;
    }

    public void setTopMenuPath(String topMenuPath) {
        this.topMenuPath = topMenuPath;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public String[] getDependencies() {
        return dependencies;
    }

    public void setDependencies(String[] dependencies) {
        this.dependencies = dependencies;
    }

    public String getEntryAssembly() {
        return entryAssembly;
    }

    public void setEntryAssembly(String entryAssembly) {
        this.entryAssembly = entryAssembly;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFuncPdfPath() {
        return funcPdfPath;
    }

    public void setFuncPdfPath(String funcPdfPath) {
        this.funcPdfPath = funcPdfPath;
    }

    public DiagnosticPackageCultureInfo[] getCultureInformationList() {
        return cultureInformationList;
    }

    public void setCultureInformationList(final DiagnosticPackageCultureInfo[] cultureInformationList) {
        this.cultureInformationList = cultureInformationList;
    }

    public DependencySummary[] getDependencySummaries() {
        return dependencySummaries;
    }

    public void setDependencySummaries(DependencySummary[] dependencySummaries) {
        this.dependencySummaries = dependencySummaries;
    }

    /**
     * Serializes through fastjson, dependencySummaries included.
     */
    public String toJSON() {
        return JSON.toJSONString(this);
    }

    public static DiagnosticPackageInfo parseJSON(String text) {
        return JSON.parseObject(text, DiagnosticPackageInfo.class);
    }

    /**
     * Returns false for a null info, an empty install path, or a path that doesn't exist. All
     * other packages pass unless the next block rejects them.
     */
    public static boolean isLocalPackageValid(DiagnosticPackageInfo info) {
        if (info == null)
            return false;
        if (TextUtils.isEmpty(info.getInstallPath()))
            return false;
        if (!FileUtils.fileExists(info.getInstallPath())) {
            return false;
        }

        // The extra checks run only for a schema other than "SchemaV1", or for an install path
        // that contains "Vehicles" anywhere. For example, schema "SchemaV1" with an existing path
        // ".../Vehicles/X" enters this block.
        if (!info.getSchema().equals("SchemaV1") || info.getInstallPath().indexOf("Vehicles") >= 0) {
            DiagnosticPackageManager.DiagnosticPackageLinkInfo linkInfo = DiagnosticPackageManager.getLinkInfo(info);
            // Only when there is no link info, or the link is of TEXT type, must the package name
            // an entry assembly. Other link types skip the entry-assembly check and are valid once
            // the path exists.
            if (linkInfo == null || linkInfo.linkType == DiagnosticPackageManager.LinkTypes.TEXT) {
                // Continuing the example: if getLinkInfo returns null and entryAssembly is empty,
                // the method returns false.
                if (TextUtils.isEmpty(info.getEntryAssembly()))
                    return false;
                if (!FileUtils.fileExists(info.getInstallPath()))
                    return false;
            }
        }
        return true;
    }

    public boolean isValid() {
        return isLocalPackageValid(this);
    }

    /**
     * Builds the text by hand, without escaping. A null text, versionName or applicationId prints
     * as the quoted word "null". An empty or null funcPdfPath prints as a bare null, and a null
     * launchedTimes prints as null. For example, text "Engine", no PDF path, launchedTimes 3 and
     * no summaries gives
     * {"text":"Engine","funcPdfPath":null,...,"launchedTimes":3,"dependencySummaries":null}.
     */
    public String toShortString() {
        return new StringBuilder()
                .append("{\"text\":\"").append(text).append('\"')
                .append(",\"funcPdfPath\":").append(TextUtils.isEmpty(funcPdfPath) ? "null" : ("\"" + funcPdfPath + "\""))
                .append(",\"versionName\":\"").append(versionName).append('\"')
                .append(",\"applicationId\":\"").append(applicationId).append('\"')
                .append(",\"launchedTimes\":").append(launchedTimes)
                .append(",\"dependencySummaries\":").append(DependencySummary.toShortArrayString(dependencySummaries))
                .append('}')
                .toString();
    }

    /**
     * A short public-field record for one dependency. Its parent gets no values for it from
     * parseJSON and has to be given them through setDependencySummaries.
     */
    public static class DependencySummary implements Serializable {
        public String id;
        public String version;
        public String text;
        public String iconPath;
        public String funcPdfPath;
        public String[] keywords;

        /**
         * Quotes all five values, so a null field appears as "null" in quotes. keywords is left
         * out of this text.
         */
        public String toShortString() {
            return "{\"id\":\"" + id + "\",\"version\":\"" + version + "\",\"text\":\"" + text + "\",\"iconPath\":\"" + iconPath + "\",\"funcPdfPath\":\"" + funcPdfPath + "\"}";
        }

        /**
         * A null array gives the word null, and an empty array gives []. Otherwise each element is
         * written in order, with null elements as a bare null. For example, {a, null} gives
         * [{"id":...},null].
         */
        public static String toShortArrayString(DependencySummary[] summaryArray) {
            if (summaryArray == null)
                return "null";
            if (summaryArray.length == 0)
                return "[]";

            StringBuilder sb = new StringBuilder();
            sb.append("[");
            int i = 0;
            for (final DependencySummary ds : summaryArray) {
                if (ds == null) {
                    sb.append("null");
                } else {
                    sb.append(ds.toShortString());
                }
                // Adds the comma only between elements, using the index i kept next to the
                // for-each loop, so nothing trails the last element.
                if (i < summaryArray.length - 1)
                    sb.append(",");
                i++;
            }
            sb.append("]");
            return sb.toString();
        }
    }
}
