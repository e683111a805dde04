/*
 * Static HTTP and crypto helpers for the cloud services. postWebService sends a map as form fields
 * and returns the UTF-8 body. httpRequest and httpPost send a raw string with extra headers, and
 * httpPostA30UKLog reports only whether the status was a success. postServiceMethod posts with an
 * optional 16-character password that goes, hex-encoded, into a header and then AES-decrypts the
 * response. buildHttpConnection sets the default timeouts and headers shared by the newer calls.
 * The string desEncrypt/desDecrypt pair wraps DES-CBC with the class key and IV plus Base64, and
 * both service base classes use it for payloads.
 */
package com.draronex.dcloud;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 远程服务代理
 */
public class RemoteServiceProxy {

    /**
     * 默认接收缓冲区
     */
    private static final int DEFAULT_RECEIVE_BUFFER_SIZE = 8 * 1024;

    /**
     * 连接超时
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;

    /**
     * 读取超时
     */
    private static final int READ_TIMEOUT = 200 * 1000;

    /**
     * 密码基体
     */
    private static final String PWD_BASE ="pwd_base_00_";

    /**
     * 默认加密 KEY
     */
    private static final String DEFAULT_DES_KEY ="des_key_";

    /**
     * 默认IV
     */
    private static final String DEFAULT_DES_IV = "des_iv__";

    /**
     * 将字节转换为 hex 字符串<br/>
     * 每个字节转换为hex字符，以该hex字符序列的长度为结果字符串的长度。
     * @param value
     * @return
     */
    public static String bytesToHex(byte[] value){
        // Each byte is masked with 0xff so negative values print as two lowercase digits, e.g.
        // (byte)-1 gives "ff". The result is always twice as long as the input.
        StringBuilder sb = new StringBuilder(value.length * 2);
        for (byte b : value) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 将 hex 字符串解析为字节序列<br/>
     * 每两个hex字符值转换为一个字节。
     * @param src
     * @return
     */
    public static byte[] bytesFromHex(String src) {
        // Null, blank or odd-length input gives an empty array instead of an error. A pair that is
        // not hex still throws NumberFormatException from parseInt.
        if(src == null || src.trim().equals("") || src.length()%2 > 0){
            return new byte[0];
        }

        int byteCount = src.length()/2;
        byte[] result =new byte[byteCount];

        for(int i=0;i<result.length;i++) {
            int index=i*2;
            // Each pair is parsed as 0..255 and narrowed to a byte, so "ff" becomes -1.
            result[i]=(byte)Integer.parseInt(src.substring(index,index+2), 16);
        }
        return result;
    }

    /**
     * 生成新的调用密码
     * @return
     */
    public static String getNewPwd(){
        // nextInt(10000) gives 0..9999 and %04d pads it to four digits, e.g. 7 becomes "0007". The
        // 12-character base plus 4 digits makes 16 characters, the length postServiceMethod needs
        // to turn on secret mode.
        int randomValue = new SecureRandom().nextInt(10000);
        return PWD_BASE+ String.format(Locale.CHINA, "%04d", randomValue);
    }

    /**
     * 远程方法调用
     * @param addr 远程地址
     * @param param 参数
     * @param pwd 调用密码，长度为16时对响应进行解密
     * @return 返回null表示失败，否则为接收到的数据
     * @throws IOException
     */
    public static byte[] postServiceMethod(String addr,String param,String pwd) throws IOException{
        URL url = new URL(addr);
        HttpURLConnection cl = (HttpURLConnection) url.openConnection();
        cl.setRequestMethod("POST");
        cl.setConnectTimeout(CONNECTION_TIMEOUT);
        cl.setReadTimeout(READ_TIMEOUT);
        cl.setDoInput(true);
        cl.setDoOutput(true);
        cl.setUseCaches(false);
        cl.setRequestProperty("Connection", "Keep-Alive");
        cl.setRequestProperty("Charset", "UTF-8");
        cl.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        cl.setRequestProperty("Accept-Encoding", "gzip,deflate");

        //设置密码
        boolean secret = false;
        // Only a 16-character password turns on secret mode. Its UTF-8 bytes are sent hex-encoded
        // in a custom header, and the password later serves as the AES key for the response.
        if(pwd != null && pwd.length() ==16){
            secret = true;
            cl.setRequestProperty("Draronex_Seed", bytesToHex(pwd.getBytes("UTF-8")));
        }

        // A null or blank param sends no body. Content-Length is the UTF-8 byte count, not the
        // character count.
        if(param != null && !param.trim().equals("")){
            byte[] data =  param.getBytes("utf-8");
            cl.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream os = cl.getOutputStream();
            os.write(data);
            os.flush();
            os.close();
        }

        int sum = 0;
        byte[] buf = null;
        // HttpURLConnection throws here for 4xx and 5xx codes, so the check below only filters
        // other codes such as 204 or 3xx. For those, buf stays null.
        InputStream in = cl.getInputStream();
        if(cl.getResponseCode() == 200){
            String encoding = cl.getContentEncoding();
            if(encoding != null && !encoding.trim().equals("")){
                // Any encoding value that contains "gzip" is decompressed. Other encodings are
                // read as they arrive.
                if(encoding.indexOf("gzip") >=0){
                    in = new GZIPInputStream(in);
                }
            }

            buf = new byte[DEFAULT_RECEIVE_BUFFER_SIZE];
            // The buffer doubles whenever it is full, e.g. 8192 grows to 16384 after the first 8
            // KB. It reads until end of stream, with no size limit.
            for(;;){
                if(sum == buf.length)
                    buf = Arrays.copyOf(buf, buf.length * 2);
                int readLen = in.read(buf,sum, buf.length-sum);
                if(readLen <= 0)
                    break;
                sum += readLen;
            }

            // Trims to the bytes actually read. An empty body leaves a zero-length array, which
            // skips decryption.
            if(sum < buf.length){
                buf =Arrays.copyOf(buf,sum);
            }

            // In secret mode the body is Base64 text in ASCII. It is decoded and AES-decrypted
            // with the password, and any failure makes the method return null instead of throwing.
            if(buf != null && buf.length > 0 && secret){
                try{
                    String content = new String(buf,"ascii");
                    byte[] decode = Base64.decode(content, Base64.NO_WRAP);
                    buf = aesDecrypt(decode,pwd);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                    buf = null;
                }
            }
        }
        in.close();
        cl.disconnect();
        return buf;
    }

    /**
     * Web服务调用
     * @param url 调用URL
     * @param paramMap 调用参数
     * @return 服务调用返回的字符串,错误返回null
     */
    public static String postWebService(String url, Map<String,String> paramMap,int connectionTimeout,int readTimeout)
            throws IOException {
        // Zero or negative timeouts fall back to the class defaults in buildHttpConnection.
        HttpURLConnection cl = buildHttpConnection(url,"POST",connectionTimeout,readTimeout);
        // Entries are joined as &name=value, and the leading & is cut off, e.g. {parameters=X}
        // becomes "parameters=X". Nothing is URL-encoded, field order follows the map's iteration
        // order, and a null value is written as "null".
        if(paramMap != null && paramMap.size() > 0){
            String data = "";
            for(String name : paramMap.keySet()){
                data +="&"+name+"="+paramMap.get(name);
            }
            if(!TextUtils.isEmpty(data))
                data = data.substring(1);
            byte[] byteData = data.getBytes("UTF-8");
            cl.setRequestProperty("Content-Length", String.valueOf(byteData.length));
            cl.connect();
            OutputStream os = cl.getOutputStream();
            os.write(byteData);
            os.flush();
            os.close();
        }else{
            // With no entries the connection is opened without writing a body.
            cl.connect();
        }

        int sum = 0;
        byte[] buf = null;
        InputStream in = cl.getInputStream();
        if (cl.getResponseCode() == 200) {
            String encoding = cl.getContentEncoding();
            if (encoding != null && !encoding.trim().equals("")) {
                if (encoding.indexOf("gzip") >= 0) {
                    in = new GZIPInputStream(in);
                }
            }

            // bufLen counts the free bytes at the end of buf, starting at 8192. sum + bufLen
            // always equals buf.length, so each read fits.
            int bufLen = DEFAULT_RECEIVE_BUFFER_SIZE;
            buf = new byte[bufLen];

            for (; ; ) {
                try {
                    int readLen;
                    if (bufLen > 0) {
                        readLen = in.read(buf, sum, bufLen);
                    } else {
                        // 缓冲区已满时，读入临时缓冲并将缓冲区扩大一倍
                        final int tmp_len = 2048;
                        byte[] tmp = new byte[tmp_len];
                        readLen = in.read(tmp, 0, tmp_len);
                        if (readLen > 0) {
                            int oldBufLen = buf.length;
                            // Adds the new half as free space. Trace: a full 8192 buffer reads
                            // 2048 bytes into tmp and grows to 16384 with those bytes at 8192.
                            // Below, sum becomes 10240 and bufLen becomes 8192 - 2048 = 6144.
                            bufLen += oldBufLen * 2 - oldBufLen;
                            buf = Arrays.copyOf(buf, oldBufLen * 2);
                            System.arraycopy(tmp, 0, buf, oldBufLen, readLen);
                        }
                    }
                    if (readLen <= 0)
                        break;

                    sum += readLen;
                    bufLen -= readLen;
                } catch (Exception e) {
                    e.printStackTrace();
                    buf = null;
                    break;
                }
            }
        }
        // disconnect runs even if closing the stream throws.
        try {
            in.close();
        } finally {
            cl.disconnect();
        }

        String result = null;
        if (buf != null && buf.length > 0) {
            // Only the first sum bytes are decoded, because buf is usually larger than the
            // content. A 200 reply with an empty body gives "" rather than null.
            result = new String(buf,0,sum,"UTF-8");
        }
        return result;
    }


    /**
     * 发送日志
     * @param url
     * @param param
     * @param headers
     * @param connectionTimeout
     * @param readTimeout
     * @return
     * @throws IOException
     */
    public static boolean httpPostA30UKLog(String url, String param,Map<String, String> headers,int connectionTimeout,int readTimeout)throws IOException{
        // Headers are added with addRequestProperty, so they add to the defaults from
        // buildHttpConnection rather than replacing them.
        HttpURLConnection cl = buildHttpConnection(url,"POST",connectionTimeout,readTimeout);
        if(headers != null && headers.size() > 0){
            for(String name : headers.keySet()){
                cl.addRequestProperty(name,headers.get(name));
            }
        }

        // param must not be null, or getBytes throws NullPointerException.
        byte[] data = param.getBytes("UTF-8");
        cl.setRequestProperty("Content-Length", String.valueOf(data.length));
        cl.connect();
        OutputStream os = cl.getOutputStream();
        os.write(data);
        os.flush();
        os.close();

        // The response body is never read. Only 200 and 201 count as success.
        int code = cl.getResponseCode();
        cl.disconnect();
        return code == 200 || code == 201;
    }

    /**
     * HTTP POST
     * @param url
     * @param param
     * @param headers
     * @return
     * @throws IOException
     */
    public static String httpPost(String url, String param,Map<String, String> headers,int connectionTimeout,int readTimeout)throws IOException{
        // Same as httpRequest with the method fixed to POST.
        return httpRequest(url,"POST",param,headers,connectionTimeout,readTimeout);
    }

    /**
     * HTTP request
     * @param url
     * @param requestMethod POST/GET/HEAD...
     * @param param
     * @param headers
     * @return
     * @throws IOException
     */
    public static String httpRequest(String url, String requestMethod, String param,Map<String, String> headers,int connectionTimeout,int readTimeout)throws IOException{
        // Reads the response like postWebService but sends param as a raw body with caller
        // headers. Only POST gets doOutput from buildHttpConnection, so give a body only with
        // POST.
        HttpURLConnection cl = buildHttpConnection(url,requestMethod,connectionTimeout,readTimeout);
        if(headers != null && headers.size() > 0){
            for(String name : headers.keySet()){
                cl.addRequestProperty(name,headers.get(name));
            }
        }

        // A null or empty param connects without writing a body.
        if(!TextUtils.isEmpty(param)){
            byte[] data = param.getBytes("UTF-8");
            cl.setRequestProperty("Content-Length", String.valueOf(data.length));
            cl.connect();
            OutputStream os = cl.getOutputStream();
            os.write(data);
            os.flush();
            os.close();
        }else{
            cl.connect();
        }

        int sum = 0;
        byte[] buf = null;
        InputStream in = cl.getInputStream();
        if (cl.getResponseCode() == 200) {
            String encoding = cl.getContentEncoding();
            if (encoding != null && !encoding.trim().equals("")) {
                if (encoding.indexOf("gzip") >= 0) {
                    in = new GZIPInputStream(in);
                }
            }

            int bufLen = DEFAULT_RECEIVE_BUFFER_SIZE;
            buf = new byte[bufLen];

            // Same growth rule as postWebService: direct reads fill the free space, and when it is
            // full a 2048-byte read into tmp doubles the buffer.
            for (; ; ) {
                try {
                    int readLen;
                    if (bufLen > 0) {
                        readLen = in.read(buf, sum, bufLen);
                    } else {
                        // 缓冲区已满时，读入临时缓冲并将缓冲区扩大一倍
                        final int tmp_len = 2048;
                        byte[] tmp = new byte[tmp_len];
                        readLen = in.read(tmp, 0, tmp_len);
                        if (readLen > 0) {
                            int oldBufLen = buf.length;
                            bufLen += oldBufLen * 2 - oldBufLen;
                            buf = Arrays.copyOf(buf, oldBufLen * 2);
                            System.arraycopy(tmp, 0, buf, oldBufLen, readLen);
                        }
                    }
                    if (readLen <= 0)
                        break;

                    sum += readLen;
                    bufLen -= readLen;
                } catch (Exception e) {
                    // A read failure drops the body, so the result is null.
                    e.printStackTrace();
                    buf = null;
                    break;
                }
            }
        }
        try {
            in.close();
        } finally {
            cl.disconnect();
        }

        String result = null;
        if (buf != null && buf.length > 0) {
            // Decodes just the received bytes. An empty 200 body gives "", and any other status
            // gives null.
            result = new String(buf,0,sum,"UTF-8");
        }
        return result;
    }

    /**
     * HTTP Connect
     * @param urlString 远程地址
     * @param requestMethod POST/GET/HEAD
     * @param connectionTimeout
     * @param readTimeout
     */
    public static  HttpURLConnection buildHttpConnection(String urlString, String requestMethod, int connectionTimeout,int readTimeout) throws IOException {
        // Zero or negative values mean the defaults of 10 s to connect and 200 s to read.
        if(connectionTimeout<=0){
            connectionTimeout =CONNECTION_TIMEOUT;
        }
        if(readTimeout<=0){
            readTimeout=READ_TIMEOUT;
        }
        URL url = new URL(urlString);
        HttpURLConnection cl = (HttpURLConnection) url.openConnection();
        // The method is upper-cased so that "post" also passes the POST check below and gets
        // doOutput.
        cl.setRequestMethod(requestMethod.toUpperCase());
        cl.setConnectTimeout(connectionTimeout);
        cl.setReadTimeout(readTimeout);
        cl.setDoInput(true);
        if(cl.getRequestMethod().equals("POST"))
            cl.setDoOutput(true);
        cl.setRequestProperty("Charset", "UTF-8");
        cl.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        cl.setRequestProperty("Accept-Encoding", "gzip,deflate");

        // a request body is streamed in chunks; a request without one (GET, HEAD) must not stream
        if(cl.getDoOutput())
            cl.setChunkedStreamingMode(0);
        cl.setInstanceFollowRedirects(true);
        return cl;
    }

    /**
     * AES 加密
     * @param source
     * @param key
     * @return
     */
    public static byte[] aesEncrypt(byte[] source,String key) throws Exception{
        // ECB with PKCS5 padding and the key's UTF-8 bytes used directly, so the key must be 16,
        // 24 or 32 bytes. No IV is used.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(source);
    }

    /**
     * AES 解密
     * @param source
     * @param key
     * @return
     */
    public static byte[] aesDecrypt(byte[] source,String key)throws Exception{
        // Must match aesEncrypt's mode and key. A wrong key or corrupt input throws, usually from
        // the padding check in doFinal.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(source);
    }

    /**
     * 使用DES加密<br/>
     * @param source
     * @param iv
     * @param key
     * @return
     * @throws Exception
     */
    public static byte[] desEncrypt(byte[] source, String iv,String key) throws Exception{
        // CBC uses the 8-byte DES block as its IV, so iv must be exactly 8 UTF-8 bytes or init
        // throws.
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("utf-8"), "DES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec,new IvParameterSpec(iv.getBytes("UTF-8")));
        return cipher.doFinal(source);
    }

    /**
     * 使用DES解密<br/>
     * @param source
     * @param iv
     * @param key
     * @return
     * @throws Exception
     */
    public static byte[] desDecrypt(byte[] source, String iv,String key) throws Exception{
        // Needs the same iv and key as desEncrypt. Bad padding after decryption throws.
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("utf-8"), "DES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes("UTF-8")));
        return cipher.doFinal(source);
    }

    /**
     * 平板云服务DES加密<br/>
     * 解决Base64自动换行的BUG
     * @param source 明文
     * @return
     */
    public static String desEncrypt(String source){
        // Empty input or any encryption error returns null.
        if(TextUtils.isEmpty(source))
            return null;
        try {
            byte[] result = desEncrypt(source.getBytes("UTF-8"), DEFAULT_DES_IV, DEFAULT_DES_KEY);
            // Base64.DEFAULT breaks lines every 76 characters and adds a trailing newline. All of
            // them are removed so the text fits on one line as a form field value.
            return Base64.encodeToString(result,Base64.DEFAULT).replace("\n","");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 平板云服务DES解密<br/>
     * @param source base64字符串
     * @return
     */
    public static String desDecrypt(String source){
        if(TextUtils.isEmpty(source))
            return null;
        try {
            // Invalid Base64, a wrong key or bad padding all end in the catch blocks, which return
            // null.
            byte[] base64Result = Base64.decode(source, Base64.DEFAULT);
            byte[] result = desDecrypt(base64Result, DEFAULT_DES_IV, DEFAULT_DES_KEY);
            return new String(result,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
