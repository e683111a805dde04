/*
 * State of a stored file after scoring: its counts, size, MD5, modification time and score.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class UserScoreResult implements Serializable {
    public int download_count;
    public String lastModified;
    public String md5;
    public String url;
    public double score;
    public long size;
    public int use_count;
}
