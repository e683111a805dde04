package com.draronex.dcloud.models;

public class ReqUploadUrlParmeter {
    public String source;
    /** Path of the local file relative to the backup folder. */
    public String url;
}
