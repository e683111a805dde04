/*
 * Builds a byte buffer by hand, partly from ByteUtils' convert helpers, then reads it back with
 * ByteUtils.Finder to check that writer and reader agree on the layout.
 */
package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void finderReadsWhatConvertWrites() throws Exception {
        // Offset 1 and length 3 copy bytes 8, 7, 6, prefixed by a two-byte big-endian length 0, 3.
        byte[] id = ByteUtils.convertCBinary(new byte[]{9, 8, 7, 6, 5}, 1, 3);
        assertArrayEquals(new byte[]{0, 3, 8, 7, 6}, id);
        byte[] text = ByteUtils.convertCStringBytes("Bremse ü");
        // Layout: one skipped byte, one byte, a four-byte int, then the length-prefixed array and
        // the converted string.
        byte[] body = new byte[2 + 4 + id.length + text.length];
        body[0] = 0x55;                      // before the body index
        body[1] = 2;                         // a byte
        body[2] = (byte) 0x80;               // an int, big-endian
        body[5] = 0x01;
        System.arraycopy(id, 0, body, 6, id.length);
        System.arraycopy(text, 0, body, 6 + id.length, text.length);

        ByteUtils.Finder finder = new ByteUtils.Finder();
        // Reading starts at index 1, so the 0x55 byte is never read.
        finder.setSource(body, 1);
        assertEquals(2, finder.nextByte());
        // Bytes 80 00 00 01 read big-endian give 0x80000001, a negative int, so the sign bit must
        // pass through.
        assertEquals(0x80000001, finder.nextInt());
        assertArrayEquals(new byte[]{8, 7, 6}, finder.nextArray());
        // The non-ASCII "ü" checks that a multi-byte character survives in the given charset.
        assertEquals("Bremse ü", finder.nextCString("UTF-8"));
        try {
            // Reading past the end throws instead of returning a default value.
            finder.nextByte();
            fail("read past the end");
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
