/*
 * Request of GetAuthInfo naming one stored object by bucket, key and region, plus Params.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class GetAuthFileParameter extends PadCloudWebServiceParameter implements Serializable {
    public String Bucket;
    public String Key;
    public String Region;
    public String Params;
}
