package com.draronex.dcloud;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the cloud services: a base URI the method names are appended to, and a test mode that
 * takes the base from getTestServiceUri() instead.
 */
public abstract class CloudService {

    private final String serviceUri;
    private boolean test;
    private boolean resolving;
    private boolean reentered;

    protected CloudService(String uri) {
        this.serviceUri = uri;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    /**
     * Base URI used in test mode. Services without their own test server use the normal one.
     */
    protected String getTestServiceUri() {
        return serviceUri;
    }

    /**
     * The URI of a method: the base (the test base in test mode) joined with the method name by
     * exactly one '/'. A getTestServiceUri() that itself calls this method gets the method's
     * normal URI, and that is then the answer.
     */
    protected String fetchServiceUri(String methodName) {
        String base = serviceUri;
        if (resolving) {
            reentered = true;
        } else if (test) {
            resolving = true;
            reentered = false;
            try {
                base = getTestServiceUri();
            } finally {
                resolving = false;
            }
            if (reentered) {
                return base;
            }
        }
        if (base == null || methodName == null || methodName.length() == 0) {
            return base;
        }
        boolean slashEnd = base.endsWith("/");
        boolean slashStart = methodName.startsWith("/");
        if (slashEnd && slashStart) {
            return base + methodName.substring(1);
        }
        return slashEnd || slashStart ? base + methodName : base + "/" + methodName;
    }

    /**
     * A form body from name, value pairs. Null values are left out; values are percent-encoded
     * (space as %20), because RemoteServiceProxy posts them as they are.
     */
    protected static Map<String, String> form(Object... namesAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            if (value != null) {
                try {
                    map.put(String.valueOf(namesAndValues[i]),
                            URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }
}
