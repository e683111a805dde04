package com.draronex.diagnostic.fwcom;

import java.io.UnsupportedEncodingException;

/**
 * Encodings of DAVM message bodies. Values follow each other without padding:
 * a byte is one byte, an int four bytes big-endian, a "C binary" a two-byte big-endian length
 * followed by that many bytes, and a "C string" the text bytes followed by a zero byte.
 */
public final class ByteUtils {
    public static final int MAX_CBINARY_LENGTH = 0xffff;

    private ByteUtils() {
    }

    public static byte[] convertCBinary(byte[] data) {
        return convertCBinary(data, 0, data == null ? 0 : data.length);
    }

    /**
     * Encodes len bytes of data from start as a C binary. A null array gives an empty binary.
     */
    public static byte[] convertCBinary(byte[] data, int start, int len) {
        if (data == null) {
            len = 0;
        } else if (start < 0 || len < 0 || start + len > data.length) {
            throw new IndexOutOfBoundsException("start " + start + ", len " + len + ", size " + data.length);
        }
        if (len > MAX_CBINARY_LENGTH) {
            throw new IllegalArgumentException("binary longer than " + MAX_CBINARY_LENGTH + " bytes");
        }
        byte[] ret = new byte[len + 2];
        ret[0] = (byte) (len >> 8);
        ret[1] = (byte) len;
        if (len > 0) {
            System.arraycopy(data, start, ret, 2, len);
        }
        return ret;
    }

    /**
     * The UTF-8 bytes of value followed by a zero byte; null is written as an empty string.
     */
    public static byte[] convertCStringBytes(String value) throws UnsupportedEncodingException {
        byte[] text = value == null ? new byte[0] : value.getBytes("UTF-8");
        byte[] ret = new byte[text.length + 1];
        System.arraycopy(text, 0, ret, 0, text.length);
        return ret;
    }

    /**
     * Reads values one after another from a body. Reading past the end throws
     * IndexOutOfBoundsException.
     */
    public static class Finder {
        private byte[] source;
        private int index;

        public Finder() {
        }

        public void setSource(byte[] source, int index) {
            this.source = source;
            this.index = index;
        }

        public byte nextByte() {
            require(1);
            return source[index++];
        }

        public int nextInt() {
            require(4);
            int value = ((source[index] & 0xff) << 24) | ((source[index + 1] & 0xff) << 16)
                    | ((source[index + 2] & 0xff) << 8) | (source[index + 3] & 0xff);
            index += 4;
            return value;
        }

        /**
         * Reads a C binary and returns its bytes.
         */
        public byte[] nextArray() {
            require(2);
            int len = ((source[index] & 0xff) << 8) | (source[index + 1] & 0xff);
            require(2 + len);
            byte[] ret = new byte[len];
            System.arraycopy(source, index + 2, ret, 0, len);
            index += 2 + len;
            return ret;
        }

        /**
         * Reads up to the next zero byte (or the end of the body) and skips the zero.
         */
        public String nextCString(String charset) throws UnsupportedEncodingException {
            require(0);
            int end = index;
            while (end < source.length && source[end] != 0) {
                end++;
            }
            String ret = new String(source, index, end - index, charset);
            index = end < source.length ? end + 1 : end;
            return ret;
        }

        private void require(int count) {
            if (source == null || index < 0 || index + count > source.length) {
                throw new IndexOutOfBoundsException("body too short: index " + index + ", need " + count);
            }
        }
    }
}
