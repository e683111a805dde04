package com.draronex.appcore.ibm;

import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * What the front end gets for an IDM binding: whether to show the IDM icon and the page it opens.
 */
public class IDMModel implements Serializable {
    public boolean isDisplayIcon;
    public String sid;
    public String headUrl;
    public String idm;
    public String packid;
    public String url;

    /**
     * headUrl with the query sid, idm and packid (values URL-encoded, empty ones left out);
     * empty when there is no headUrl.
     */
    public String toUrl() {
        if (TextUtils.isEmpty(headUrl)) {
            return "";
        }
        StringBuilder sb = new StringBuilder(headUrl);
        char separator = headUrl.indexOf('?') < 0 ? '?' : '&';
        String[] names = {"sid", "idm", "packid"};
        String[] values = {sid, idm, packid};
        for (int i = 0; i < names.length; i++) {
            if (TextUtils.isEmpty(values[i])) {
                continue;
            }
            sb.append(separator).append(names[i]).append('=').append(encode(values[i]));
            separator = '&';
        }
        return sb.toString();
    }

    /** The icon is shown only for a complete binding that has a page to open. */
    public boolean toIconIsDisplay() {
        return !TextUtils.isEmpty(headUrl) && !TextUtils.isEmpty(idm) && !TextUtils.isEmpty(packid);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
