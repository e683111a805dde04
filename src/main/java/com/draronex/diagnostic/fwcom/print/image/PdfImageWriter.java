/*
 * Writes a minimal PDF 1.4 file straight to disk, one image page per addPage call, and finishes
 * the structure in close. Each page becomes three numbered objects: a Flate-compressed RGB image,
 * a content stream that places it, and the page dictionary. The byte offset of every object is
 * tracked as it is written, so close can emit the page tree, the catalog and the cross-reference
 * table. Every addPage call must come before close.
 */
package com.draronex.diagnostic.fwcom.print.image;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a PDF whose pages each show one bitmap (RGB, Flate-compressed), page by page, so only
 * the current page's pixels are held. Android's PdfDocument needs the platform's native Skia
 * PDF backend; this writer needs nothing but the bitmap's pixels.
 */
public class PdfImageWriter implements Closeable {
    private final OutputStream out;
    /**
     * Counts the bytes written so far. Every write goes through write or writeStream, which both
     * advance it, so it always equals the current file offset recorded in the cross-reference
     * table.
     */
    private long position;
    // offsets.get(i) is the file offset of object i + 1; objects 1 (catalog) and 2 (page tree)
    // are written last.
    private final List<Long> offsets = new ArrayList<>();
    /**
     * Object numbers of the page dictionaries in page order, used for the Kids array of the page
     * tree.
     */
    private final List<Integer> pages = new ArrayList<>();
    /**
     * Guards close, so a second call, such as one in a caller's cleanup path, writes nothing and
     * does not close the stream twice.
     */
    private boolean closed;

    public PdfImageWriter(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
        // Placeholders for objects 1 and 2, so the first object written through beginObject gets
        // number 3. close replaces both placeholders with real offsets.
        offsets.add(0L);
        offsets.add(0L);
        write("%PDF-1.4\n");
    }

    /**
     * Adds a page of pageWidth x pageHeight points showing bitmap as large as fits, at the top.
     */
    public void addPage(Bitmap bitmap, float pageWidth, float pageHeight) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        // The pixels are compressed in memory because the stream's /Length must be written before
        // its data.
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        int[] row = new int[width];
        byte[] rgb = new byte[width * 3];
        for (int y = 0; y < height; y++) {
            // Reading one row at a time keeps the pixel buffer at width ints rather than the whole
            // bitmap.
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                // Transparent pixels are laid over white paper.
                int c = row[x];
                int a = c >>> 24;
                // Each channel is blended as (value × alpha + 255 × (255 − alpha)) / 255. A black
                // pixel with alpha 128 gives (0 + 255 × 127) / 255 = 127, a mid grey, while alpha
                // 255 keeps the value unchanged. getPixels returns unpremultiplied colours, which
                // is what this formula expects.
                rgb[x * 3] = (byte) (((c >> 16 & 0xff) * a + 255 * (255 - a)) / 255);
                rgb[x * 3 + 1] = (byte) (((c >> 8 & 0xff) * a + 255 * (255 - a)) / 255);
                rgb[x * 3 + 2] = (byte) (((c & 0xff) * a + 255 * (255 - a)) / 255);
            }
            deflater.write(rgb);
        }
        // Closing finishes the Deflate data; without it, toByteArray would miss the final block.
        deflater.close();
        int image = writeStream(String.format(Locale.US,
                "/Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /DeviceRGB"
                        + " /BitsPerComponent 8 /Filter /FlateDecode", width, height), pixels.toByteArray());

        // The smaller ratio makes both sides fit. A 1190 × 1600 bitmap on a 595 × 842 page gives
        // min(0.5, 0.526) = 0.5, so it is drawn at 595 × 800.
        float scale = Math.min(pageWidth / width, pageHeight / height);
        float drawnWidth = width * scale;
        float drawnHeight = height * scale;
        // The cm matrix stretches the image's unit square to the drawn size, and the x value
        // centres it. The y value is pageHeight − drawnHeight because the PDF origin is the
        // bottom-left corner, so 842 − 800 = 42 puts the image against the top edge.
        String draw = String.format(Locale.US, "q %.3f 0 0 %.3f %.3f %.3f cm /Im0 Do Q",
                drawnWidth, drawnHeight, (pageWidth - drawnWidth) / 2, pageHeight - drawnHeight);
        int content = writeStream("", draw.getBytes(StandardCharsets.US_ASCII));

        // The page object comes after its image and content, so the first page uses objects 3, 4
        // and 5. Its parent is always object 2, which close writes.
        int page = beginObject();
        write(String.format(Locale.US, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.3f %.3f]"
                        + " /Resources << /XObject << /Im0 %d 0 R >> >> /Contents %d 0 R >>\nendobj\n",
                pageWidth, pageHeight, image, content));
        pages.add(page);
    }

    /**
     * Writes the page tree, the catalog and the cross-reference table, and closes the file.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            StringBuilder kids = new StringBuilder();
            for (int page : pages) {
                kids.append(page).append(" 0 R ");
            }
            // Objects 1 and 2 get their offsets only now, at the end of the file. The xref table
            // lists offsets rather than the order objects were written in, so this is allowed.
            offsets.set(1, position);
            write("2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>\nendobj\n");
            offsets.set(0, position);
            write("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
            long xref = position;
            // The table covers object 0, the required free entry, plus every real object, hence
            // size + 1. Each entry is exactly 20 bytes as the format requires; for example, offset
            // 15 becomes "0000000015 00000 n".
            StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (long offset : offsets) {
                table.append(String.format(Locale.US, "%010d 00000 n \n", offset));
            }
            // startxref holds the table's own offset, which readers use to find the table from the
            // end of the file.
            table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(xref).append("\n%%EOF\n");
            write(table.toString());
        } finally {
            // The stream is closed even if a write failed, so the file handle is released.
            out.close();
        }
    }

    private int beginObject() throws IOException {
        offsets.add(position);
        // After the add, the object number equals the list size, which keeps offsets.get(id - 1)
        // equal to this object's offset.
        int id = offsets.size();
        write(id + " 0 obj\n");
        return id;
    }

    private int writeStream(String dictionary, byte[] data) throws IOException {
        int id = beginObject();
        write("<< " + dictionary + " /Length " + data.length + " >>\nstream\n");
        out.write(data);
        // The raw data bypasses write, so position is advanced here to keep all later offsets
        // exact.
        position += data.length;
        write("\nendstream\nendobj\n");
        return id;
    }

    private void write(String text) throws IOException {
        // ASCII encodes one byte per character, so the byte count added to position matches what
        // lands in the file.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes);
        position += bytes.length;
    }
}
