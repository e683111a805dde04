/*
 * Replays a recorded data stream file frame by frame, pacing the frames by their recorded
 * timestamps and reporting each step to a listener. onStart checks the file header and reads the
 * first frame. nextFrame loads one frame record into currentFrame and posts to the schedule
 * handler. Its handleMessage decompresses the frame, waits out the remaining gap, plays it, then
 * posts to readFrameHandler to load the next frame. Because the two handlers alternate, only one
 * frame is held at a time, and all file and frame state is guarded by mRndAccFileLocker. One
 * notification object is reused and overwritten for every START, FRAME and STOP report.
 */
package com.draronex.appcore.datastreamplay;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataStreamPlayer extends ScheduleMachine {
    /**
     * The file is only wrapped here. It is opened and checked in onStart.
     */
    public DataStreamPlayer(String streamRecordFile, IDataStreamPlayerListener listener) {
        this.recordFile = new File(streamRecordFile);
        this.currentFrameOffset = 0;
        this.notification = new DataStreamPlayerNotification();
        this.listener = listener;
        isPaused = new AtomicBoolean();
    }

    /**
     * Pausing only sets the flag. A frame that is already in flight still plays, and handleMessage
     * then stops asking for the next one.
     */
    public void pause(){
        if (!isRunning()){
            return;
        }
        isPaused.set(true);
    }

    /**
     * Clears the pause and posts to readFrameHandler so that the frame after the last played one
     * is read, which restarts the loop.
     */
    public void consume(){
        if (!isRunning()){
            return;
        }
        isPaused.set(false);

        try{
            Message msg = readFrameHandler.obtainMessage(0);
            readFrameHandler.sendMessage(msg);
        }
        catch (Exception err){
            err.printStackTrace();
        }
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        synchronized (mRndAccFileLocker) {
            try {
                if (!recordFile.exists()) {
                    notification.setCurrentFrameIndex(0);
                    notification.setErrorCode(40001);
                    notification.setErrorText("record file not found.");
                    notification.setFrameCount(0);
                    notification.setFrameData(null);
                    notification.setState("STOP");
                    notify(notification);
                    return;
                }
                // A missing file has already been reported as error 40001, so any failure from
                // here on, including a short or truncated header, falls into the catch and is
                // reported as 40003.
                file = new RandomAccessFile(recordFile, "rw");
                byte[] signature = new byte[14];
                file.read(signature);
                // The first 14 bytes must decode as ASCII to exactly LXH-DATASTREAM. Otherwise
                // playback stops with error 40002.
                if (!new String(signature, "ASCII").equals("LXH-DATASTREAM")) {
                    notification.setCurrentFrameIndex(0);
                    notification.setErrorCode(40002);
                    notification.setErrorText("record file format invalid.");
                    notification.setFrameCount(0);
                    notification.setFrameData(null);
                    notification.setState("STOP");
                    notify(notification);
                    return;
                }
                // RandomAccessFile.readInt reads the count as a big-endian 4-byte value.
                frameCount = file.readInt();
                // header: 14-byte signature followed by a 4-byte frame count
                currentFrameOffset = 18;
                currentFrameIndex = 0;
                // A zero preFrameTimestamp marks that no frame has been played yet, and
                // handleMessage uses it to play the first frame without waiting.
                preFrameTimestamp = 0;
                isPaused.set(false);
                notification.setCurrentFrameIndex(0);
                notification.setErrorCode(0);
                notification.setErrorText("");
                notification.setFrameCount(frameCount);
                notification.setFrameData(null);
                notification.setState("START");
                notify(notification);
                // Reads the first frame and posts it, which starts the handler ping-pong.
                nextFrame();
            } catch (Exception err) {
                err.printStackTrace();
                notification.setCurrentFrameIndex(0);
                notification.setErrorCode(40003);
                notification.setErrorText("record file not found.");
                notification.setFrameCount(0);
                notification.setFrameData(null);
                notification.setState("STOP");
                notify(notification);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        synchronized (mRndAccFileLocker) {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file = null;
            }
            notification.setCurrentFrameIndex(currentFrameIndex);
            notification.setErrorCode(0);
            notification.setErrorText("");
            notification.setFrameCount(frameCount);
            notification.setFrameData(null);
            notification.setState("STOP");
            notify(notification);

            notification = null;
            if (currentFrame != null) {
                currentFrame.setContent(null);
            }
            currentFrame = null;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        if (!isRunning()){
            return;
        }
        try {
            String currentFrameContent = null;
            long intervalTime = 0;
            long framePreFrameTimestamp = 0;
            synchronized (mRndAccFileLocker) {
                if (currentFrame == null){
                    return;
                }
                byte[] data = currentFrame.getContent();
                currentFrameContent = ZipUtils.decompressForGzip(data);
                // The wait is the recorded gap between frames minus the wall time that has passed
                // since the previous frame was played. For example, timestamps 1000 and 1500 with
                // 200 ms already elapsed give a 300 ms wait, while a late frame gives a value of 0
                // or less and plays at once.
                intervalTime = currentFrame.getTimestamp() - preFrameTimestamp - (System.currentTimeMillis() - preFramePlayTimestamp);
                framePreFrameTimestamp = preFrameTimestamp;
            }
            if (framePreFrameTimestamp == 0){
                play(currentFrameContent);
            }
            else{
                if (intervalTime <= 0){
                    play(currentFrameContent);
                }
                else{
                    try {
                        // The sleep runs outside the lock, so pause, consume and onStop can take
                        // the lock while a frame is waiting.
                        Thread.sleep(intervalTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    play(currentFrameContent);
                }
            }
            // Releasing the compressed bytes keeps the memory held limited to the current frame's
            // metadata between reads.
            synchronized (mRndAccFileLocker){
                currentFrame.setContent(null);
                if (!isRunning()){
                    return;
                }
                // play increments currentFrameIndex, so once the last frame has played the player
                // stops itself instead of reading further.
                if (currentFrameIndex >= frameCount){
                    stop();
                    return;
                }
                // While paused, no read is posted and the loop rests until consume posts one.
                if (isPaused.get()){
                    return;
                }
                Message nmsg = readFrameHandler.obtainMessage(0);
                readFrameHandler.sendMessage(nmsg);
            }
        }
        catch (Exception err){
            err.printStackTrace();
        }
    }

    /**
     * Each frame record is an 8-byte timestamp, an 8-byte previous offset, an 8-byte next offset,
     * a 4-byte size, and then that many bytes of gzip content. Records are read in sequence from
     * the current file position. The method returns false when the player is not running or every
     * frame has been read, and stops the player if a read fails.
     */
    private boolean nextFrame() {
        if (!isRunning()){
            return false;
        }
        if (currentFrameIndex >= frameCount) {
            return false;
        }
        try {
            long timestamp = file.readLong();
            long prevFrameOffset = file.readLong();
            long nextFrameOffset = file.readLong();
            int frameSize = file.readInt();
            byte[] content = new byte[frameSize];
            file.read(content);
            // A single DataStreamFrame is created once and then refilled for every later frame.
            if (currentFrame == null) {
                currentFrame = new DataStreamFrame();
            }
            currentFrame.setTimestamp(timestamp);
            currentFrame.setPrevFrameOffset(prevFrameOffset);
            currentFrame.setNextFrameOffset(nextFrameOffset);
            currentFrame.setContent(content);
            Message msg = getScheduleHandler().obtainMessage(0);
            getScheduleHandler().sendMessage(msg);
            return true;
        } catch (Exception err) {
            stop();
            err.printStackTrace();
            return false;
        }
    }

    /**
     * Runs nextFrame under the file lock when what is 0. Any other message goes to the default
     * Handler handling. The no-argument Handler constructor binds to the looper of the thread that
     * constructs the player.
     */
    private Handler readFrameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0){
                synchronized (mRndAccFileLocker){
                    nextFrame();
                }
            }
            else{
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Records the frame's recorded time and the wall-clock play time that the next interval is
     * computed from. The frame index is reported zero-based, before the increment.
     */
    private void play(String frameMessage){
        Log.d("======aaaa======", frameMessage);
        synchronized (mRndAccFileLocker) {
            preFrameTimestamp = currentFrame.getTimestamp();
            preFramePlayTimestamp = System.currentTimeMillis();
            notification.setState("FRAME");
            notification.setFrameData(JSON.parseObject(frameMessage, DiagnosticMessage.CDSMessage.class));
            notification.setFrameCount(frameCount);
            notification.setErrorText("");
            notification.setErrorCode(0);
            notification.setCurrentFrameIndex(currentFrameIndex);
            currentFrameIndex++;
            notify(notification);
        }
    }

    private void notify(DataStreamPlayerNotification notification){
        // Reading the field once into a local means the same listener is both checked and called.
        IDataStreamPlayerListener listener = this.listener;
        if (listener == null){
            return;
        }
        listener.onDataStreamPlayNotify(notification);
    }

    /**
     * frameCount comes from the header, and currentFrameIndex counts the frames played so far.
     */
    private volatile int frameCount;
    private volatile int currentFrameIndex;
    private volatile long currentFrameOffset;
    private DataStreamFrame currentFrame;
    /**
     * preFrameTimestamp holds the recorded time of the last played frame, and
     * preFramePlayTimestamp holds the wall-clock time at which it was played.
     */
    private long preFrameTimestamp;
    private long preFramePlayTimestamp;
    private RandomAccessFile file;
    private File recordFile;
    private DataStreamPlayerNotification notification;
    private IDataStreamPlayerListener listener;

    private AtomicBoolean isPaused;

    /**
     * Guards file, currentFrame, notification and the timing fields across the schedule handler,
     * readFrameHandler and the start and stop callbacks.
     */
    private Object mRndAccFileLocker = new Object();
}
