/*
 * Base class for state cloud services that get JSON, plain or DES-encrypted, straight back in the
 * response body. doInvoke resolves the URI with fetchServiceUri and posts the map as form fields
 * through postWebService. If asked, it DES-decrypts the reply, then parses it into a StateResult.
 * Failures are printed and give null.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

import java.io.IOException;
import java.util.Map;

/**
 * 状态云 服务 基类
 */
public abstract class StateCloudService extends CloudService {

    /**
     * Only DES changes what doInvoke does; NONE and AES both leave the response as it arrives.
     */
    public  enum CloudServiceEncryption{
        NONE,DES,AES
    }


    protected StateCloudService(String uri) {
        super(uri);
    }

    protected <TResult> StateResult<TResult> doInvoke(String methodName, TypeReference<StateResult<TResult>> resultTypeReference,int connectionTimeout,int readTimeout){
        // With a null map, postWebService connects without writing a body.
        return doInvoke(methodName,null,resultTypeReference,connectionTimeout,readTimeout);
    }

    /**
     * Returns null when the body is empty or an exception is thrown. Exceptions are printed, not
     * rethrown.
     */
    protected <TResult> StateResult<TResult> doInvoke(String methodName, Map<String, String> requestBody,TypeReference<StateResult<TResult>> resultTypeReference,int connectionTimeout,int readTimeout,CloudServiceEncryption encryption) {
        StateResult<TResult> result =null;
        String responseString=null;
        try {
            String uri = fetchServiceUri(methodName);
            responseString = RemoteServiceProxy.postWebService(
                    uri, requestBody, connectionTimeout, readTimeout);
            if (TextUtils.isEmpty(responseString)) {
                return null;
            }
            if(encryption == CloudServiceEncryption.DES) {
                // desDecrypt returns null on failure, and parseResponseResult then gives null.
                responseString = RemoteServiceProxy.desDecrypt(responseString);
            }
            result = parseResponseResult(responseString,resultTypeReference);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Behaves like the overload above with NONE: the body is parsed as plain JSON.
     */
    protected <TResult> StateResult<TResult> doInvoke(String methodName, Map<String, String> requestBody,TypeReference<StateResult<TResult>> resultTypeReference,int connectionTimeout,int readTimeout) {
        StateResult<TResult> result =null;
        String responseString=null;
        try {
            String uri = fetchServiceUri(methodName);
            responseString = RemoteServiceProxy.postWebService(
                    uri, requestBody, connectionTimeout, readTimeout);
            if (TextUtils.isEmpty(responseString)) {
                return null;
            }
            result = parseResponseResult(responseString,resultTypeReference);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 将结果字符串解析为 Result 对象<br/>
     * 此方法被用于 doInvoke 方法
     */
    protected <T> StateResult<T> parseResponseResult(String resultString,TypeReference<StateResult<T>> resultTypeReference){
        if(TextUtils.isEmpty(resultString))
            return null;

        // Malformed JSON throws from fastjson, and doInvoke catches it.
        return JSON.parseObject(resultString, resultTypeReference);
    }
}
