/*
 * A plain holder of one replay state, passed to IDataStreamPlayerListener. Its setters do no
 * checking, so a field stays as last set until a later setter call overwrites it.
 */
package com.draronex.appcore.datastreamplay;

import com.draronex.appcore.diagnosis.DiagnosticMessage;

import java.io.Serializable;

/**
 * State of a data stream replay: START (frameCount known), FRAME (frameData is frame
 * currentFrameIndex), STOP; errorCode 4000x when the record file is missing or invalid.
 */
public class DataStreamPlayerNotification implements Serializable {
    private String state;
    /**
     * This index only has meaning for FRAME, where it picks out the frame that frameData holds.
     */
    private int currentFrameIndex;
    private int frameCount;
    /**
     * The frame's content, which DataStreamFrame stores as gzip-compressed CDSMessage JSON.
     */
    private DiagnosticMessage.CDSMessage frameData;
    private int errorCode;
    /**
     * This text goes with errorCode, which the class comment gives as 4000x when the record file
     * is missing or invalid.
     */
    private String errorText;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getCurrentFrameIndex() {
        return currentFrameIndex;
    }

    public void setCurrentFrameIndex(int currentFrameIndex) {
        this.currentFrameIndex = currentFrameIndex;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public DiagnosticMessage.CDSMessage getFrameData() {
        return frameData;
    }

    public void setFrameData(DiagnosticMessage.CDSMessage frameData) {
        this.frameData = frameData;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
