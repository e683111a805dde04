package com.draronex.legacycore;

import io.netty.buffer.ByteBuf;

/**
 * A DAVM session message: a fixed header (packet type, flag, selected index) and a body. The body
 * may sit inside a larger array; getBodyIndex is where it starts. writeBuffer lays it out as
 * packet type (1 byte), flag (1 byte), selected index (2 bytes), body length (4 bytes), body;
 * numbers big-endian.
 */
public class SharedMessage {

    public static class FixedHeader {
        private final int packetType;
        private final int flag;
        private int selectedIndex;

        public FixedHeader(int packetType, int flag, int selectedIndex) {
            this.packetType = packetType;
            this.flag = flag;
            this.selectedIndex = selectedIndex;
        }

        public int getPacketType() {
            return packetType;
        }

        public int getFlag() {
            return flag;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }
    }

    public static class Header {
        private final FixedHeader fixedHeader;

        public Header(FixedHeader fixedHeader) {
            this.fixedHeader = fixedHeader;
        }

        public FixedHeader getFixedHeader() {
            return fixedHeader;
        }
    }

    private final Header header;
    private byte[] body;
    private int bodyIndex;

    public SharedMessage(FixedHeader fixedHeader, byte[] body, int bodyIndex) {
        this.header = new Header(fixedHeader);
        this.body = body == null ? new byte[0] : body;
        this.bodyIndex = bodyIndex;
    }

    public Header getHeader() {
        return header;
    }

    public byte[] getBody() {
        return body;
    }

    public int getBodyIndex() {
        return bodyIndex;
    }

    /**
     * Replaces the body; the new body starts at index 0.
     */
    public void setBody(byte[] body) {
        this.body = body == null ? new byte[0] : body;
        this.bodyIndex = 0;
    }

    /**
     * Clears the buffer and writes this message into it.
     */
    public void writeBuffer(ByteBuf buffer) {
        FixedHeader fixed = header.getFixedHeader();
        int length = body.length - bodyIndex;
        buffer.clear();
        buffer.writeByte(fixed.getPacketType());
        buffer.writeByte(fixed.getFlag());
        buffer.writeShort(fixed.getSelectedIndex());
        buffer.writeInt(length);
        buffer.writeBytes(body, bodyIndex, length);
    }
}
