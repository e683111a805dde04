package com.draronex.appcore.ecudata;

import com.draronex.dcloud.models.ListFileResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The local ECU data backups: a downloaded object with key "a/b/c.bin" is kept as
 * getBackupsPath() + "a/b/c.bin". Paths handed in from outside are only used inside that folder.
 */
public class EcuDataUtils {
    private static final String BACKUPS_DIR = "EcuData/";
    private static final String BUCKET_SEGMENT = "/ecudata/";

    private EcuDataUtils() {
    }

    /** &lt;external storage&gt;/Diagnosis/EcuData/, ending with "/". */
    public static String getBackupsPath() {
        return DiagnosticPackageFileManager.getExternalRoot(ContextHolder.getContext()) + BACKUPS_DIR;
    }

    /**
     * The folder a download from url is saved in: the backups folder plus the folders of the
     * object key in the URL path (after "/ecudata/" when the path has it), ".." segments dropped.
     */
    public static String createSavePath(String url) {
        String path = url == null ? "" : url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        int bucket = path.indexOf(BUCKET_SEGMENT);
        if (bucket >= 0) {
            path = path.substring(bucket + BUCKET_SEGMENT.length());
        }
        StringBuilder dir = new StringBuilder(getBackupsPath());
        String[] segments = path.split("/");
        for (int i = 0; i < segments.length - 1; i++) {
            String s = segments[i];
            if (s.length() == 0 || s.equals(".") || s.equals("..")) {
                continue;
            }
            dir.append(s).append('/');
        }
        return dir.substring(0, dir.length() - 1);
    }

    /** Marks the listed objects that are already in the local backups. */
    public static void checkLocalExists(List<ListFileResult.ObjectSummary> summaries) {
        if (summaries == null) {
            return;
        }
        String root = getBackupsPath();
        for (ListFileResult.ObjectSummary summary : summaries) {
            summary.local_exists = summary.key != null && inside(root, new File(root, summary.key))
                    && new File(root, summary.key).isFile();
        }
    }

    /**
     * Lists a folder of the backups (empty path: the backups folder; relative paths are taken from
     * it): its sub folders and its files whose names contain keyword (any case), with
     * searchSubdir the matching files of all folders below it too.
     */
    public static EcuDataLocalModel listLocalBackups(String path, String keyword, boolean searchSubdir) {
        File root = new File(getBackupsPath());
        FileUtils.createDir(root.getPath());
        File dir = resolve(path);
        if (dir == null || !dir.isDirectory()) {
            dir = root;
        }
        EcuDataLocalModel model = new EcuDataLocalModel();
        model.parentPath = dir.getAbsolutePath();
        String needle = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    model.dirs.add(item(child));
                }
            }
        }
        collectFiles(dir, needle, searchSubdir, model.files);
        Comparator<EcuDataLocalModel.Item> byName = new Comparator<EcuDataLocalModel.Item>() {
            @Override
            public int compare(EcuDataLocalModel.Item a, EcuDataLocalModel.Item b) {
                return a.path.compareToIgnoreCase(b.path);
            }
        };
        Collections.sort(model.dirs, byName);
        Collections.sort(model.files, byName);
        return model;
    }

    /** Deletes a file or folder of the backups (not the backups folder itself). */
    public static boolean delLocalBackups(String path) {
        File target = resolve(path);
        if (target == null || !target.exists()) {
            return false;
        }
        return target.isDirectory() ? FileUtils.deleteDirectory(target.getPath())
                : FileUtils.deleteFile(target.getPath());
    }

    private static void collectFiles(File dir, String needle, boolean deep, List<EcuDataLocalModel.Item> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (deep) {
                    collectFiles(child, needle, true, out);
                }
            } else if (child.getName().toLowerCase(Locale.ROOT).contains(needle)) {
                out.add(item(child));
            }
        }
    }

    private static EcuDataLocalModel.Item item(File file) {
        EcuDataLocalModel.Item item = new EcuDataLocalModel.Item();
        item.name = file.getName();
        item.path = file.getAbsolutePath();
        item.size = file.isFile() ? file.length() : 0;
        item.lastModified = file.lastModified();
        return item;
    }

    /** The file path names inside the backups folder (below it, not the folder itself), else null. */
    private static File resolve(String path) {
        String root = getBackupsPath();
        if (path == null || path.trim().length() == 0) {
            return null;
        }
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(root, path);
        }
        return inside(root, file) ? file : null;
    }

    private static boolean inside(String root, File file) {
        try {
            String base = new File(root).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
