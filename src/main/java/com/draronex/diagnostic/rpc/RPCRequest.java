package com.draronex.diagnostic.rpc;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.util.HashMap;

public class RPCRequest {

    public final static String ACTION_READ = "read";
    public final static String ACTION_WRITE = "write";
    public final static String ACTION_CONTROL = "control";

    public final static String PARAMETER_CONTROL_NAME = "act";

    /**
     * The pool calls newObject only when it has no free instance; storing the handle ties the
     * request to its pool.
     */
    private static final Recycler<RPCRequest> RECYCLER = new Recycler<RPCRequest>() {
        @Override
        protected RPCRequest newObject(Handle<RPCRequest> handle) {
            RPCRequest request = new RPCRequest();
            request.recyclerHandle = handle;
            return request;
        }
    };

    public static RPCRequest newInstance() {
        return RECYCLER.get();
    }

    public static RPCRequest newInstance(String uri) {
        return parseUri(RECYCLER.get(), uri);
    }

    public static String PROTOCOL_SPLIT_STRING = "://";
    public static String CHANNEL_SPLIT_STRING_READ = "/" + ACTION_READ;
    public static String CHANNEL_SPLIT_STRING_WRITE = "/" + ACTION_WRITE;
    public static String CHANNEL_SPLIT_STRING_CONTROL = "/" + ACTION_CONTROL;

    /**
     * Keeps the pool handle out of fastjson output and input.
     */
    @JSONField(serialize = false,deserialize = false)
    private Recycler.Handle<RPCRequest> recyclerHandle;

    private String serviceName;
    private String channel;
    private String action;
    private HashMap<String, String> parameters = new HashMap<String, String>();

    public String getServiceName() {
        return serviceName;
    }

    public String getChannel() {
        return channel;
    }

    public String getAction() {
        return action;
    }

    public String getParameter(String key) {
        if (parameters.containsKey(key)) {
            return parameters.get(key);
        } else {
            return null;
        }
    }

    /**
     * The first value for a key wins; a later call with the same key is ignored rather than
     * overwriting it.
     */
    public RPCRequest addParameter(String key, String val) {
        if (!parameters.containsKey(key)) {
            parameters.put(key, val);
        }

        return this;
    }

    public RPCRequest removeParameter(String key) {
        if (parameters.containsKey(key)) {
            parameters.remove(key);
        }

        return this;
    }

    public boolean isParameterExist(String key) {
        return parameters.containsKey(key);
    }

    @Override
    public String toString() {
        return String.format("%s" + PROTOCOL_SPLIT_STRING + "%s/%s%s",
                serviceName, channel, action, parametersToString());
    }

    private String parametersToString() {
        if (parameters.size() == 0) {
            return "";
        }

        String parameterString = "?";
        // HashMap order is unspecified, so with several parameters the printed order may differ
        // from the order in which they were added.
        for (String key: parameters.keySet()) {
            parameterString += key + "=" + parameters.get(key) + "&";
        }

        // Drops the trailing ampersand; with at least one parameter the string is always longer
        // than the bare question mark.
        return parameterString.length() > 1 ? parameterString.substring(0, parameterString.length() - 1) : parameterString;
    }

    public void recycle() {
        serviceName = null;
        channel = null;
        action = null;
        // The map instance is kept and emptied rather than replaced.
        parameters.clear();
    }

    public static RPCRequest parseUri(String uri) {
        return parseUri(new RPCRequest(), uri);
    }

    public static RPCRequest parseUri(RPCRequest emptyRequest, String uri) {
        // The separator must be present and must not start the string, so an empty service name
        // yields null.
        if (TextUtils.isEmpty(uri) || uri.indexOf(PROTOCOL_SPLIT_STRING) <= 0) {
            return null;
        }

        String[] splits = uri.split(PROTOCOL_SPLIT_STRING);
        emptyRequest.serviceName = splits[0];
        emptyRequest.parameters.clear();
        int indexChannel = splits[1].indexOf("/");
        emptyRequest.channel = splits[1].substring(0, indexChannel);
        String actionAndParameters = splits[1].substring(indexChannel + 1);
        int indexParameter = actionAndParameters.indexOf("?");
        // With no question mark, or one at position 0, the whole remainder becomes the action.
        if (indexParameter <= 0) {
            emptyRequest.action = actionAndParameters;
        } else {
            emptyRequest.action = actionAndParameters.substring(0, indexParameter);
            String[] parameters = actionAndParameters.substring(indexParameter + 1).split("&");
            for (String parameter : parameters) {
                int indexEqualsSign = parameter.indexOf("=");
                if (indexEqualsSign > 0) {
                    emptyRequest.parameters.put(parameter.substring(0, indexEqualsSign), parameter.substring(indexEqualsSign + 1));
                } else {
                    emptyRequest.parameters.put(parameter, parameter);
                }
            }
        }

        return emptyRequest;
    }
}
