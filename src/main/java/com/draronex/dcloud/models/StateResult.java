package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Reply envelope of the state cloud: code 0 means success, data holds the payload.
 */
public class StateResult<T> implements Serializable {
    public int code;
    public String msg;
    public T data;
}
