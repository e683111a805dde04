package com.draronex.diagnostic.fwcom.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Extracts a zip archive into destDir, replacing existing files.
     *
     * @return the extracted files and folders, in archive order
     * @throws IOException when the archive cannot be read or an entry would land outside destDir
     */
    public static List<File> unzipFile(File zipFile, File destDir) throws IOException {
        List<File> extracted = new ArrayList<>();
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        String root = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                String path = target.getCanonicalPath() + File.separator;
                if (!path.startsWith(root)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("cannot create " + target);
                    }
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("cannot create " + parent);
                    }
                    try (OutputStream out = new FileOutputStream(target)) {
                        FileUtils.copyStream(zin, out);
                    }
                }
                extracted.add(target);
                zin.closeEntry();
            }
        }
        return extracted;
    }

    /**
     * @return the gzip of the UTF-8 bytes of text, or null for null text
     */
    public static byte[] compressForGzip(String text) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(UTF8));
        } catch (IOException e) {
            // Writing to memory does not fail.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * @return the UTF-8 text inside gzip data, or null when data is null or not valid gzip
     */
    public static String decompressForGzip(byte[] data) {
        if (data == null) {
            return null;
        }
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.copyStream(gzip, out);
            return new String(out.toByteArray(), UTF8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
