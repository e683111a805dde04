/*
 * Base class for pad cloud services that talk to an XML web service. doInvoke turns the parameter
 * into text with toString, then DES-encrypts and Base64-encodes it through
 * getRequestParameterString. It posts the result as the single form field "parameters" to the URI
 * that fetchServiceUri gives for the method. getResponseStringFromXML then pulls out the text of
 * the first "string" element, and parseResponseResult decrypts that text and parses the JSON into
 * an OperatingResult. An empty step or an exception ends the call with null instead of an error.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 平板云服务基类
 */
public abstract class NetPadCloudService extends CloudService{


    protected NetPadCloudService(String uri) {
        super(uri);
    }

    /**
     * The parameter is encoded before the try block, so a null param throws NullPointerException
     * to the caller. Every later failure is printed and turns into a null result.
     */
    protected <TResult> OperatingResult<TResult> doInvoke(String methodName,Object param,TypeReference<OperatingResult<TResult>> resultTypeReference,int connectionTimeout,int readTimeout){
        OperatingResult<TResult> result =null;
        String xmlString=null;
        String responseString=null;
        String requestParam = getRequestParameterString(param);
        if (TextUtils.isEmpty(requestParam)) {
            return null;
        }
        Map<String, String> webMap = new HashMap<>();
        // postWebService joins entries as name=value without URL encoding, so this value goes into
        // the body exactly as getRequestParameterString returns it.
        webMap.put("parameters",requestParam);
        try {
            String uri = fetchServiceUri(methodName);
            xmlString = RemoteServiceProxy.postWebService(
                    uri, webMap, connectionTimeout, readTimeout);
            responseString = getResponseStringFromXML(xmlString);
            if (TextUtils.isEmpty(responseString)) {
                return null;
            }
            result = parseResponseResult(responseString,resultTypeReference);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webMap.clear();
        return result;

    }

    /**
     * Returns the text of the first child of the first element named "string". Empty input, no
     * such element, or an IO, configuration or SAX error gives null. An element with no child
     * throws NullPointerException, which this method does not catch but doInvoke does.
     */
    protected  String getResponseStringFromXML(String xmlString){
        ByteArrayInputStream inStream = null;
        try {
            if(TextUtils.isEmpty(xmlString)){
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 禁止 DOCTYPE，防止外部实体注入；不支持该特性时关闭实体展开
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                factory.setExpandEntityReferences(false);
            }
            DocumentBuilder builder = factory.newDocumentBuilder();

            inStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
            Document document = builder.parse(inStream);
            NodeList nodes =document.getElementsByTagName("string");
            inStream.close();
            if(nodes==null||nodes.getLength()==0)
                return  null;
            // getFirstChild is the element's text node, so only its leading text is returned.
            return nodes.item(0).getFirstChild().getTextContent();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }finally {
            if(inStream!=null){
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The parameter's toString is the plaintext, so a null parameter throws here.
     */
    protected  String getRequestParameterString(Object parameter){
        return PadCloudWebServiceParameter.ChangeSpecialCharacters(RemoteServiceProxy.desEncrypt(parameter.toString()));
    }

    /**
     * 将结果字符串解密并解析为 Result 对象<br/>
     * 此方法被用于 doInvoke 方法
     */
    protected <T> OperatingResult<T> parseResponseResult(String resultString,TypeReference<OperatingResult<T>> resultTypeReference){
        if(TextUtils.isEmpty(resultString))
            return null;

        // desDecrypt Base64-decodes and then decrypts, and returns null on any failure; the check
        // below turns that into a null result.
        String json = RemoteServiceProxy.desDecrypt(resultString);
        if(TextUtils.isEmpty(json))
            return null;

        // The TypeReference keeps the generic TResult for fastjson. Malformed JSON throws, and
        // doInvoke catches it.
        return JSON.parseObject(json, resultTypeReference);
    }

}
