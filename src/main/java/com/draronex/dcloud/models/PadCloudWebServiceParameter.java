package com.draronex.dcloud.models;

import com.alibaba.fastjson.JSON;

/**
 * Common part of every pad cloud request. The request travels as the JSON of the whole object
 * (fastjson field names as declared, null fields left out), DES-encrypted by NetPadCloudService.
 */
public class PadCloudWebServiceParameter {

    public String SessionID;

    public String CultureInfo;

    /**
     * Form values are posted without URL encoding, so the Base64 characters that mean something
     * in a form body (+ / =) are percent-encoded here.
     */
    public static String ChangeSpecialCharacters(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D");
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
