/*
 * Lets a URL with the cutoff scheme open a fake HTTP connection that never touches the network. It
 * reports status 200 and a length of 8192, and its body gives 1000 zero bytes before throwing
 * ProtocolException. Each connection builds a fresh stream with its own count, so every retry
 * breaks off at the same point.
 */
package com.draronex.diagnostic.download.cutoff;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URLs "cutoff://host/file" (java.protocol.handler.pkgs=com.draronex.diagnostic.download): an HTTP answer 200
 * whose body ends after 1000 of its 8192 bytes with the ProtocolException Android's HTTP stack throws there.
 */
public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL u) {
        return new HttpURLConnection(u) {
            @Override
            public void connect() {
                // Only marks the connection as open; no socket is made.
                connected = true;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public int getResponseCode() {
                return HTTP_OK;
            }

            @Override
            public int getContentLength() {
                return 8192;
            }

            @Override
            public InputStream getInputStream() {
                return new InputStream() {
                    private int left = 1000;

                    @Override
                    public int read() throws ProtocolException {
                        // Post-decrement, so reads 1 to 1000 return 0 and read 1001 throws.
                        if (left-- > 0) {
                            return 0;
                        }
                        throw new ProtocolException("unexpected end of stream");
                    }
                };
            }
        };
    }
}
