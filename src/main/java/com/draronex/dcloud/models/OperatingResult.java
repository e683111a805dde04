/*
 * Generic response wrapper holding an error code (0 on success), a typed result payload and a
 * message.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class OperatingResult<T> implements Serializable {

    // 返回码(正常：0)
    public int ErrorCode;
    // 结果
    public T Result;
    // 说明
    public String Message;
}
