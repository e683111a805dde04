/*
 * Uploads one local file to an object store with a single HTTP PUT of its raw bytes, to the bucket
 * endpoint joined with the key, or to the service URI via fetchServiceUri when no endpoint is
 * given. Every failure ends as false, never as an exception.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Object-store uploads: a file is PUT to &lt;bucket endpoint&gt;/&lt;key&gt;.
 */
public class OSSCloudService extends CloudService {

    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;

    public OSSCloudService(String uri) {
        super(uri);
    }

    /**
     * @param key         object key
     * @param localPath   the file to upload
     * @param ossEndpoint the bucket's endpoint; empty means the key is put under the service URI
     * @return true when the store answered 200 or 201
     */
    public boolean uploadFile(String key, String localPath, String ossEndpoint) {
        File file = new File(localPath);
        // An empty key, or a path that is missing or a directory, fails before any connection is
        // opened.
        if (TextUtils.isEmpty(key) || !file.isFile()) {
            return false;
        }
        String target;
        if (TextUtils.isEmpty(ossEndpoint)) {
            target = fetchServiceUri(key);
        } else {
            // Joined by exactly one slash: endpoint "E/" with key "/k" gives "E/k", and "E" with
            // "k" gives "E/k".
            target = ossEndpoint.endsWith("/") ? ossEndpoint : ossEndpoint + "/";
            target += key.startsWith("/") ? key.substring(1) : key;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod("PUT");
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The body streams without buffering the whole file, but the bytes written must total
            // file.length(), or the write fails as an IOException.
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // Any other status, 204 included, gives false.
            int code = connection.getResponseCode();
            return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
