package com.draronex.diagnostic.download;

/**
 * HTTP download support shared by the HTTP downloaders. AdvanceHttpDownloader reports every
 * failure of a request as an HttpException.
 */
public final class HTTPDownloader {

    private HTTPDownloader() {
    }

    /**
     * A failed HTTP request. The code is an HTTP status (416) or a download error code (30001 no
     * response body, 30002 request failed).
     */
    public static class HttpException extends Exception {
        private final int code;

        public HttpException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
