package com.draronex.diagnostic.fwcom.io;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File helpers. Methods report failure through their result (false, "" or null) instead of
 * throwing.
 */
public class FileUtils {

    private static final int BUFFER_SIZE = 8192;

    /** Files at least this large are copied through a FileChannel. */
    private static final long CHANNEL_COPY_THRESHOLD = 1024 * 1024;

    public static boolean fileExists(String path) {
        return !isEmpty(path) && new File(path).exists();
    }

    public static boolean createDir(String path) {
        if (isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Creates an empty file and its missing parent folders. An existing file is kept as it is.
     */
    public static boolean createFile(String path) {
        if (isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (file.isFile()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes a file. Returns true when no file is left at the path; a folder is not deleted.
     */
    public static boolean deleteFile(String path) {
        if (isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            return false;
        }
        return !file.exists() || file.delete();
    }

    /**
     * Deletes a folder with all its content. Symbolic links are removed, not followed.
     */
    public static boolean deleteDirectory(String path) {
        if (isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            return true;
        }
        deleteRecursively(dir);
        return !dir.exists();
    }

    private static void deleteRecursively(File file) {
        if (file.isDirectory() && !isSymlink(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    private static boolean isSymlink(File file) {
        try {
            File parent = file.getParentFile();
            File resolved = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !resolved.getCanonicalFile().equals(resolved.getAbsoluteFile());
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Moves a file, replacing the target. Falls back to copy and delete when a plain rename fails
     * (for example across file systems).
     */
    public static boolean renameFile(String src, String dst) {
        if (renameFileFast(src, dst)) {
            return true;
        }
        if (!fileExists(src) || new File(src).isDirectory()) {
            return false;
        }
        if (isEmpty(copyFile(src, dst))) {
            return false;
        }
        return deleteFile(src);
    }

    /**
     * Renames a file, replacing the target, with a single File.renameTo (no copy).
     */
    public static boolean renameFileFast(String src, String dst) {
        if (!fileExists(src) || isEmpty(dst)) {
            return false;
        }
        File from = new File(src);
        File to = new File(dst);
        if (from.getAbsolutePath().equals(to.getAbsolutePath())) {
            return true;
        }
        // A target differing only in case may be the same file on a case-insensitive file system.
        if (to.isFile() && !from.getAbsolutePath().equalsIgnoreCase(to.getAbsolutePath())) {
            to.delete();
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        return from.renameTo(to);
    }

    /**
     * Copies a file, replacing the target.
     *
     * @return the target path, or "" on failure
     */
    public static String copyFile(String src, String dst) {
        return copy(src, dst, false);
    }

    /**
     * Like {@link #copyFile(String, String)}, but large files go through a FileChannel.
     */
    public static String copyFileUseChannelIfNecessary(String src, String dst) {
        return copy(src, dst, true);
    }

    private static String copy(String src, String dst, boolean allowChannel) {
        if (isEmpty(src) || isEmpty(dst)) {
            return "";
        }
        File from = new File(src);
        File to = new File(dst);
        if (!from.isFile()) {
            return "";
        }
        try {
            if (from.getCanonicalPath().equals(to.getCanonicalPath())) {
                return dst;
            }
            File parent = to.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return "";
            }
            if (allowChannel && from.length() >= CHANNEL_COPY_THRESHOLD) {
                try (FileInputStream in = new FileInputStream(from);
                     FileOutputStream out = new FileOutputStream(to)) {
                    FileChannel source = in.getChannel();
                    FileChannel target = out.getChannel();
                    long size = source.size();
                    long position = 0;
                    while (position < size) {
                        position += source.transferTo(position, size - position, target);
                    }
                }
            } else {
                try (InputStream in = new FileInputStream(from);
                     OutputStream out = new FileOutputStream(to)) {
                    copyStream(in, out);
                }
            }
            return dst;
        } catch (IOException e) {
            e.printStackTrace();
            to.delete();
            return "";
        }
    }

    /**
     * Copies the content of srcDir into dstDir, recursively. Existing files are replaced, other
     * files in dstDir are kept.
     */
    public static boolean copyFolder(String srcDir, String dstDir) {
        if (isEmpty(srcDir) || isEmpty(dstDir)) {
            return false;
        }
        File src = new File(srcDir);
        File dst = new File(dstDir);
        if (!src.isDirectory()) {
            return false;
        }
        try {
            String srcPath = src.getCanonicalPath() + File.separator;
            if ((dst.getCanonicalPath() + File.separator).startsWith(srcPath)) {
                // Copying a folder into itself never ends.
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        return copyFolder(src, dst);
    }

    private static boolean copyFolder(File src, File dst) {
        if (!dst.isDirectory() && !dst.mkdirs()) {
            return false;
        }
        File[] children = src.listFiles();
        if (children == null) {
            return false;
        }
        boolean ok = true;
        for (File child : children) {
            File target = new File(dst, child.getName());
            if (child.isDirectory()) {
                ok &= copyFolder(child, target);
            } else {
                ok &= !isEmpty(copyFile(child.getPath(), target.getPath()));
            }
        }
        return ok;
    }

    /**
     * All folders below root, at any depth (root itself excluded). A filter, when given, chooses
     * which folders are returned; the search still goes through all of them.
     */
    public static List<File> getDirs(String root, FileFilter filter) {
        List<File> dirs = new ArrayList<>();
        if (!isEmpty(root)) {
            collectDirs(new File(root), filter, dirs);
        }
        return dirs;
    }

    private static void collectDirs(File dir, FileFilter filter, List<File> dirs) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory() && !isSymlink(child)) {
                if (filter == null || filter.accept(child)) {
                    dirs.add(child);
                }
                collectDirs(child, filter, dirs);
            }
        }
    }

    /**
     * Files (not folders) directly in dir whose names start with prefix and end with suffix,
     * ignoring case. A null or empty prefix or suffix matches every name.
     *
     * @return the matches, empty when there are none or dir cannot be read
     */
    public static File[] findFiles(String dir, String prefix, String suffix) {
        List<File> found = new ArrayList<>();
        File[] children = isEmpty(dir) ? null : new File(dir).listFiles();
        if (children != null) {
            String p = isEmpty(prefix) ? "" : prefix.toLowerCase(Locale.ROOT);
            String s = isEmpty(suffix) ? "" : suffix.toLowerCase(Locale.ROOT);
            for (File child : children) {
                String name = child.getName().toLowerCase(Locale.ROOT);
                if (child.isFile() && name.startsWith(p) && name.endsWith(s)) {
                    found.add(child);
                }
            }
        }
        return found.toArray(new File[0]);
    }

    /**
     * Files directly in dir whose names end with suffix, ignoring case.
     */
    public static ArrayList<File> getFilterSuffixFiles(String dir, String suffix) {
        ArrayList<File> list = new ArrayList<>();
        for (File file : findFiles(dir, null, suffix)) {
            list.add(file);
        }
        return list;
    }

    /**
     * Reads a whole text file. A leading byte order mark is dropped.
     *
     * @param charset charset name; null or empty means UTF-8
     * @return the text, or null when the file cannot be read
     */
    public static String readAllText(File file, String charset) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            String text = out.toString(isEmpty(charset) ? "UTF-8" : charset);
            if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
            return text;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies an asset to dir/name, replacing an existing file.
     */
    public static boolean copyAssetsFile(AssetManager am, String asset, String dir, String name) {
        if (am == null || isEmpty(asset) || !createDir(dir)) {
            return false;
        }
        File target = new File(dir, isEmpty(name) ? asset : name);
        try (InputStream in = am.open(asset);
             OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
            return false;
        }
    }

    /**
     * Copies an asset into the app's files folder under the given name.
     *
     * @return the path of the copy, or "" on failure
     */
    public static String copyAssetsToContextFilesDir(Context context, String asset, String name) {
        if (context == null) {
            return "";
        }
        String dir = context.getFilesDir().getPath();
        if (!copyAssetsFile(context.getAssets(), asset, dir, name)) {
            return "";
        }
        return new File(dir, isEmpty(name) ? asset : name).getPath();
    }

    /**
     * Version of a VCI firmware file (vciXX.bin). The file starts with its version as an unsigned
     * 16-bit little-endian number (bytes 0 and 1), the same low 16 bits the app compares with
     * the asset version.
     *
     * @return the version (0..65535), or -1 when the file is missing or shorter than two bytes
     */
    public static int getVciLocalVersion(String path) {
        if (isEmpty(path)) {
            return -1;
        }
        try (InputStream in = new FileInputStream(path)) {
            int low = in.read();
            int high = in.read();
            if (low < 0 || high < 0) {
                return -1;
            }
            return (high << 8) | low;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * @return the lower-case hex MD5 of the file, or "" when it cannot be read
     */
    public static String calculateFileMD5(File file, int bufferSize) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[bufferSize > 0 ? bufferSize : BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The last name of a path or URL, without query or fragment: "http://h/a/ui.zip?x=1" gives
     * "ui.zip".
     */
    public static String getFileName(String pathOrUrl) {
        if (isEmpty(pathOrUrl)) {
            return "";
        }
        String s = pathOrUrl;
        int cut = s.indexOf('?');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        cut = s.indexOf('#');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        return s.substring(slash + 1);
    }

    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
