/*
 * Exercises FileSystem on a storage folder made by the TemporaryFolder rule. The first test
 * creates files and folders, copies and removes them, and lists the root with and without hidden
 * entries. The second test finds package ids from folders that hold version-named subfolders. Each
 * test builds its own tree, so no state carries from one test to the next.
 */
package com.draronex.diagnostic.fs.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

public class FileSystemTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createCopyRemoveAndListSorted() throws Exception {
        File root = tmp.newFolder("storage");
        FileSystem fs = new FileSystem(root.getPath());

        // The boolean picks the kind of node: true makes a file and false makes a folder. Relative
        // names resolve against the constructor's root and absolute paths are used as given, as
        // the file written into Docs/sub below shows.
        assertTrue(fs.createNode("b.txt", true));
        assertTrue(fs.createNode(new File(root, "Docs/sub").getPath(), false));
        assertTrue(fs.createNode("a.txt", true));
        assertTrue(fs.createNode(".hidden", true));
        // createNode reports false, not an exception, for a node that already exists.
        assertFalse("existing node", fs.createNode("a.txt", true));
        try (FileOutputStream out = new FileOutputStream(new File(root, "Docs/sub/r.txt"))) {
            out.write("report".getBytes("UTF-8"));
        }

        // folder copied into an existing folder keeps its name; file copied to a new path
        File dest = tmp.newFolder("dest");
        assertTrue(fs.copyNode("Docs", dest.getPath()));
        // Six is the UTF-8 length of "report", so the nested file arrived with its content and the
        // copied folder kept the name Docs inside dest.
        assertEquals(6, new File(dest, "Docs/sub/r.txt").length());
        // A relative destination resolves under the root too, which the next assertion confirms.
        assertTrue(fs.copyNode("a.txt", "C.txt"));
        assertTrue(new File(root, "C.txt").isFile());
        // Copying a folder into one of its own subfolders is refused.
        assertFalse("into itself", fs.copyNode("Docs", new File(root, "Docs/sub").getPath()));
        assertFalse("missing source", fs.copyNode("nothing", dest.getPath()));

        assertTrue(fs.removeNode(new File(dest, "Docs").getPath()));
        assertFalse(new File(dest, "Docs").exists());
        assertFalse("already gone", fs.removeNode(new File(dest, "Docs").getPath()));

        // Folders come before files, and files sort by name regardless of case (a, b, C). Dest is
        // a sibling of the root, so its contents never appear here.
        assertEquals(Arrays.asList("Docs", "a.txt", "b.txt", "C.txt"), names(FileSystem.iNodeSorter.sort(fs.listNodes(false))));
        // Hidden entries show up only with true, and ".hidden" sorts before "a.txt".
        assertEquals(Arrays.asList("Docs", ".hidden", "a.txt", "b.txt", "C.txt"), names(FileSystem.iNodeSorter.sort(fs.listNodes(true))));
        // For a root that does not exist the listing is null rather than an empty array.
        assertNull(new FileSystem(new File(root, "none").getPath()).listNodes(true));
    }

    @Test
    public void findsPackageIdsUnderAndAroundPath() throws Exception {
        File zipRoot = tmp.newFolder("Diagnosis");
        File area = new File(zipRoot, "Vehicles/EU");
        assertTrue(new File(area, "BMW/V1.00").mkdirs());
        assertTrue(new File(area, "AUDI/v2.1").mkdirs());
        assertTrue(new File(area, "NOTPKG/vx").mkdirs());
        FileSystem fs = new FileSystem(zipRoot.getPath());

        // Of the three folders under the area, the two whose subfolder is a number after a V in
        // either case count as ids, while NOTPKG's "vx" holds no number. The order is not fixed,
        // hence containsAll.
        List<String> ids = fs.findPackageIds(zipRoot.getPath(), area.getPath());
        assertEquals(2, ids.size());
        assertTrue(ids.containsAll(Arrays.asList("BMW", "AUDI")));
        // a version folder inside the zip root names its package
        assertEquals(Arrays.asList("BMW"), fs.findPackageIds(zipRoot.getPath(), new File(area, "BMW/V1.00").getPath()));
        // outside the zip root only what lies below the path counts
        assertArrayEquals(new Object[0], fs.findPackageIds(tmp.newFolder("other").getPath(), new File(area, "BMW/V1.00").getPath()).toArray());
    }

    /**
     * Copies each node's name in array order, so comparing lists checks the sort order as well as
     * the contents.
     */
    private static List<String> names(iNode[] nodes) {
        String[] names = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            names[i] = nodes[i].name;
        }
        return Arrays.asList(names);
    }
}
