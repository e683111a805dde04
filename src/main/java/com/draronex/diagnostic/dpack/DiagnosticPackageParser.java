package com.draronex.diagnostic.dpack;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.ApplicationManifest;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.Locale;

/**
 * Base of the package parsers: reads the package directory (workdir) of one package for a device
 * model and a hint culture, the culture whose texts are preferred.
 */
public abstract class DiagnosticPackageParser {
    private final String installPath;
    private final String model;
    private final String culture;

    public DiagnosticPackageParser(String workdir, String model, String cultureHint) {
        this.installPath = workdir;
        this.model = model;
        this.culture = cultureHint;
    }

    public String getInstallPath() {
        return installPath;
    }

    public String getModel() {
        return model;
    }

    public String getCulture() {
        return culture;
    }

    /**
     * The culture named by a package file name, the reverse of MiscUtils.reverseCulture: "zh_CN"
     * gives "zh-CN", "EN" gives "en" (language in lower case, region in upper case).
     */
    protected String fixCulture(String nakedCulture) {
        String[] parts = nakedCulture.trim().replace('_', '-').split("-", 2);
        String language = parts[0].toLowerCase(Locale.US);
        return parts.length == 1 ? language : language + "-" + parts[1].toUpperCase(Locale.US);
    }

    public abstract ApplicationManifest getManifest();

    public abstract DiagnosticPackageInfo getPackageInfo();
}
