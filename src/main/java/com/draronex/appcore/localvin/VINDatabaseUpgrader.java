package com.draronex.appcore.localvin;

import com.draronex.appcore.vsearch.DatabaseFiles;
import com.draronex.settings.ApplicationEnvironment;

import java.io.File;

/**
 * Installs a newer VIN database that the pad cloud publishes in its update list under CodeNo
 * VIN_DB (the file is the database's SQL text). The installer's listener hears of it.
 */
public class VINDatabaseUpgrader {
    public static final String CODE_NO = "VIN_DB";

    private final VINDatabaseManager manager;
    private final ApplicationEnvironment environment;
    private final String cloudServiceUri;

    public VINDatabaseUpgrader(VINDatabaseManager manager, ApplicationEnvironment environment,
                               String cloudServiceUri) {
        this.manager = manager;
        this.environment = environment;
        this.cloudServiceUri = cloudServiceUri;
    }

    /** Runs on the calling thread; returns true when a newer database was installed. */
    public boolean upgradeIfNecessary() {
        String[] download = DatabaseFiles.downloadNewer(environment, cloudServiceUri, CODE_NO,
                manager.getNewestDatabase().getVersion(), manager.getDownloadDir());
        if (download == null) {
            return false;
        }
        try {
            return manager.getInstaller().installNow(download[0], download[1]) == VINDatabaseInstaller.ERR_OK;
        } finally {
            new File(download[0]).delete();
        }
    }
}
