/*
 * Builds small zip archives in a temporary folder and extracts them with ZipUtils.unzipFile. It
 * checks the returned list, the extracted bytes, and that an entry leading outside the destination
 * makes extraction throw IOException without writing that file.
 */
package com.draronex.diagnostic.fwcom.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipsFilesAndFoldersAndRefusesEscapingEntry() throws Exception {
        File zip = makeZip("ok.zip", "Vehicles/", "Vehicles/EU/BMW/V1.00/libscan.so");
        File dest = tmp.newFolder("dest");

        // One File per entry, in archive order: the directory entry first, then the file, whose
        // intermediate folders had no entries of their own and still had to be created.
        List<File> files = ZipUtils.unzipFile(zip, dest);

        assertEquals(2, files.size());
        assertTrue(files.get(0).isDirectory());
        File lib = new File(dest, "Vehicles/EU/BMW/V1.00/libscan.so");
        assertEquals(lib.getPath(), files.get(1).getPath());
        // makeZip wrote "data:" plus the entry name, so this shows the bytes arrived unchanged.
        assertEquals("data:Vehicles/EU/BMW/V1.00/libscan.so", FileUtils.readAllText(lib, null));

        // "../outside.txt" resolves to the temporary root, the parent of dest.
        File evil = makeZip("evil.zip", "../outside.txt");
        try {
            ZipUtils.unzipFile(evil, dest);
            fail("entry outside the folder was extracted");
        } catch (IOException expected) {
            // The file must not exist even partly, so the check happens before anything is
            // written.
            assertFalse(new File(dest.getParentFile(), "outside.txt").exists());
        }
    }

    /**
     * Entries ending in "/" become directory entries with no data; any other entry holds "data:"
     * plus its own name in UTF-8. Each archive sits in the temporary root beside dest.
     */
    private File makeZip(String name, String... entries) throws IOException {
        File zip = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    out.write(("data:" + entry).getBytes("UTF-8"));
                }
                out.closeEntry();
            }
        }
        return zip;
    }
}
