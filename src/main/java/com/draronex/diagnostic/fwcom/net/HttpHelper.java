/*
 * Downloads one URL into a local folder over HttpURLConnection, so that a file appears under its
 * final name only after the full body has arrived. downloadFlawlessFile picks the name and streams
 * the response into a .part side file. It then checks the byte count against Content-Length and
 * renames the side file into place. Every failure, I/O errors included, surfaces as the nested
 * HttpException.
 */
package com.draronex.diagnostic.fwcom.net;

import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

    /**
     * Ten seconds to connect and thirty seconds between reads, both in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * Downloads url into dir. The data goes to a side file first, which replaces dir/fileName only
     * when the whole body has arrived, so the target is never left half written.
     *
     * @param fileName name of the file in dir; null or empty takes the name from the URL
     * @return the path of the downloaded file
     */
    public static String downloadFlawlessFile(String url, String dir, String fileName) throws HttpException {
        if (url == null || url.length() == 0 || dir == null || dir.length() == 0) {
            throw new HttpException("no url or folder");
        }
        // With no name given, the name comes from the URL's last path segment.
        String name = fileName == null || fileName.length() == 0 ? TempFile.getUrlFileNameEx(url) : fileName;
        if (!FileUtils.createDir(dir)) {
            throw new HttpException("cannot create " + dir);
        }
        File target = new File(dir, name);
        // The side file sits beside the target, so the final rename stays within one folder; a
        // download of "a.zip" streams into "a.zip.part".
        File temp = new File(dir, name + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // HttpURLConnection does not follow a redirect that switches between http and https.
            // Such a response arrives as a 3xx code and fails the check below.
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other code fails, including 206 partial content.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpException("HTTP " + code + " for " + url);
            }
            // This is -1 when the server sends no Content-Length, for example with chunked
            // transfer, and then the length check below is skipped.
            long expected = connection.getContentLength();
            long received = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                }
            }
            // A dropped connection can end the stream early without an exception. With a
            // Content-Length of 1000 and only 800 bytes read, this throws and the target file is
            // left as it was.
            if (expected >= 0 && received != expected) {
                throw new HttpException("incomplete download: " + received + " of " + expected);
            }
            if (!FileUtils.renameFile(temp.getPath(), target.getPath())) {
                throw new HttpException("cannot write " + target);
            }
            return target.getPath();
        } catch (IOException e) {
            // The IOException is wrapped so callers handle a single exception type, with the cause
            // kept.
            throw new HttpException(e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Removes the partial side file when any step has failed.
            temp.delete();
        }
    }

    /**
     * A checked exception for every kind of download failure, so callers must handle it.
     */
    public static class HttpException extends Exception {

        public HttpException(String message) {
            super(message);
        }

        public HttpException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
