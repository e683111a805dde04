package com.draronex.appcore.datastreamplay;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * One frame of a data stream record file, and the file format DataStreamPlayer reads:
 * <pre>
 * header: "LXH-DATASTREAM" (14 ASCII bytes), int32 frame count
 * frame:  int64 timestamp (ms), int64 offset of the previous frame (0 for the first),
 *         int64 offset of the next frame, int32 size, size bytes = gzip(JSON of a CDSMessage)
 * </pre>
 * All numbers big-endian (RandomAccessFile); frames follow each other from offset HEADER_SIZE.
 */
public class DataStreamFrame {
    private static final String SIGNATURE = "LXH-DATASTREAM";
    private static final int HEADER_SIZE = 18;
    private static final int FRAME_HEADER_SIZE = 28;

    private long timestamp;
    private long prevFrameOffset;
    private long nextFrameOffset;
    private byte[] content;

    /**
     * Writes the file header at offset 0, keeping the file position.
     */
    public static void writeHeader(RandomAccessFile file, int frameCount) throws IOException {
        long position = file.getFilePointer();
        file.seek(0);
        file.write(SIGNATURE.getBytes(Charset.forName("US-ASCII")));
        file.writeInt(frameCount);
        file.seek(Math.max(position, HEADER_SIZE));
    }

    /**
     * Writes this frame at the end of the file (after the header) and sets its offsets.
     *
     * @return the offset of this frame, the prevFrameOffset of the frame after it
     */
    public long appendTo(RandomAccessFile file, long prevFrameOffset) throws IOException {
        byte[] data = content == null ? new byte[0] : content;
        long offset = Math.max(file.length(), HEADER_SIZE);
        this.prevFrameOffset = prevFrameOffset;
        this.nextFrameOffset = offset + FRAME_HEADER_SIZE + data.length;
        file.seek(offset);
        file.writeLong(timestamp);
        file.writeLong(prevFrameOffset);
        file.writeLong(nextFrameOffset);
        file.writeInt(data.length);
        file.write(data);
        return offset;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPrevFrameOffset(long prevFrameOffset) {
        this.prevFrameOffset = prevFrameOffset;
    }

    public void setNextFrameOffset(long nextFrameOffset) {
        this.nextFrameOffset = nextFrameOffset;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
