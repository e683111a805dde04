/*
 * Data of getUploadUrl: the bucket, region and key where a backup is to be stored.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetUploadUrlResult implements Serializable {
    public String bucketName;
    public String region;
    public String key;
}
