package com.draronex.diagnostic.fs.manager;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * File operations of the web page's file manager inside one storage folder. Paths may be absolute
 * or relative to that folder.
 */
public class FileSystem {

    private final File root;

    public FileSystem(String dir) {
        this.root = new File(dir);
    }

    private File resolve(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(root, path);
    }

    /**
     * Creates an empty file or folder (with missing parent folders).
     *
     * @return false when something already exists at the path or creation fails
     */
    public boolean createNode(String path, boolean isFile) throws IOException {
        File node = resolve(path);
        if (node.exists()) {
            return false;
        }
        if (!isFile) {
            return node.mkdirs();
        }
        File parent = node.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        return node.createNewFile();
    }

    /**
     * Deletes a file, or a folder with all its content.
     */
    public boolean removeNode(String path) {
        File node = resolve(path);
        if (!node.exists()) {
            return false;
        }
        return node.isDirectory() ? FileUtils.deleteDirectory(node.getPath()) : FileUtils.deleteFile(node.getPath());
    }

    /**
     * Copies a file or folder. When to names an existing folder the copy goes into it under the
     * same name; otherwise to is the path of the copy. Folders are merged into an existing copy.
     */
    public boolean copyNode(String from, String to) {
        File source = resolve(from);
        if (!source.exists() || to == null || to.length() == 0) {
            return false;
        }
        File target = resolve(to);
        if (target.isDirectory()) {
            target = new File(target, source.getName());
        }
        if (target.getAbsolutePath().equals(source.getAbsolutePath())) {
            return false;
        }
        if (source.isDirectory()) {
            return FileUtils.copyFolder(source.getPath(), target.getPath());
        }
        return FileUtils.copyFile(source.getPath(), target.getPath()).length() > 0;
    }

    /**
     * @return the files and folders directly in the storage folder, or null when it cannot be read
     */
    public iNode[] listNodes(boolean includeHidden) {
        File[] children = root.listFiles();
        if (children == null) {
            return null;
        }
        List<iNode> nodes = new ArrayList<>();
        for (File child : children) {
            iNode node = new iNode(child);
            if (includeHidden || !node.isHidden) {
                nodes.add(node);
            }
        }
        return nodes.toArray(new iNode[0]);
    }

    /**
     * Ids of the diagnostic packages a file operation on path touches. A package is a folder
     * holding version folders (V1.00, v2.1, ...); its id is the folder name. Every package at or
     * below path counts, and, when path lies inside packageZipRoot, also the package that
     * contains path (for example when path is one of its version folders).
     */
    public List<String> findPackageIds(String packageZipRoot, String path) throws IOException {
        Set<String> ids = new LinkedHashSet<>();
        File node = resolve(path);
        collectPackages(node, ids);
        if (packageZipRoot != null && packageZipRoot.length() > 0) {
            File zipRoot = new File(packageZipRoot).getCanonicalFile();
            File current = node.getCanonicalFile().getParentFile();
            if (isInside(current, zipRoot)) {
                for (; current != null && !current.equals(zipRoot); current = current.getParentFile()) {
                    if (isPackageDir(current)) {
                        ids.add(current.getName());
                        break;
                    }
                }
            }
        }
        return new ArrayList<>(ids);
    }

    private static boolean isInside(File file, File dir) {
        for (File f = file; f != null; f = f.getParentFile()) {
            if (f.equals(dir)) {
                return true;
            }
        }
        return false;
    }

    private static void collectPackages(File dir, Set<String> ids) {
        if (isPackageDir(dir)) {
            ids.add(dir.getName());
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !isVersionDir(child)) {
                    collectPackages(child, ids);
                }
            }
        }
    }

    private static boolean isPackageDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (isVersionDir(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A version folder is named "v" or "V" followed by a number, as the package installer reads it. */
    private static boolean isVersionDir(File file) {
        String name = file.getName();
        if (!file.isDirectory() || name.length() < 2 || Character.toLowerCase(name.charAt(0)) != 'v') {
            return false;
        }
        try {
            Float.parseFloat(name.substring(1));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static class iNodeSorter {

        private static final Comparator<iNode> ORDER = new Comparator<iNode>() {
            @Override
            public int compare(iNode a, iNode b) {
                if (a.isFile != b.isFile) {
                    return a.isFile ? 1 : -1;
                }
                int c = String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
                return c != 0 ? c : a.name.compareTo(b.name);
            }
        };

        /**
         * Sorts in place, folders first, then by name ignoring case.
         *
         * @return nodes
         */
        public static iNode[] sort(iNode[] nodes) {
            if (nodes != null) {
                Arrays.sort(nodes, ORDER);
            }
            return nodes;
        }
    }
}
