package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a folder listing: commonPrefixes are the sub folders, objectSummaries the files.
 */
public class ListFileResult implements Serializable {

    public static class ObjectSummary implements Serializable {
        public String key;
        public long size;
        public String lastModified;
        public String md5;
        public double score;
        public int download_count;
        /** Set on the device when the file is already in the local backups. */
        public boolean local_exists;
    }

    public String parent_abs_path;
    public List<String> commonPrefixes;
    public String marker;
    public int maxKeys;
    public String nextMarker;
    public List<ObjectSummary> objectSummaries;
}
