/*
 * Local stand-in for the maker's cloud (not the real service): the wire encodings its clients use.
 * Envelope A ("NetPad"): form field `parameters` = Base64(DES-CBC(JSON)), answered with an XML <string>
 * holding Base64(DES-CBC(JSON OperatingResult)). Envelope B ("State"): raw form or JSON, answered with JSON.
 * Key and IV are the ones of com.draronex.dcloud.RemoteServiceProxy.
 */
package localcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CloudCodec {
    private static final byte[] DES_KEY = "des_key_".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DES_IV = "des_iv__".getBytes(StandardCharsets.US_ASCII);

    private CloudCodec() {
    }

    public static String desEncrypt(String plain) {
        try {
            return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the plain text, or null when the text is not Base64 of DES data under the key. */
    public static String desDecrypt(String base64) {
        try {
            byte[] raw = Base64.getMimeDecoder().decode(base64.replace(' ', '+'));
            return new String(des(Cipher.DECRYPT_MODE, raw), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] des(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(DES_KEY, "DES"), new IvParameterSpec(DES_IV));
        return cipher.doFinal(data);
    }

    /** Envelope A reply: the XML document the clients read the first <string> element of. */
    public static String netPadReply(int errorCode, Object result, String message) {
        JSONObject op = new JSONObject(true);
        op.put("ErrorCode", errorCode);
        op.put("Result", result);
        op.put("Message", message);
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tempuri.org/\">"
                + desEncrypt(JSON.toJSONStringWithDateFormat(op, "yyyy-MM-dd HH:mm:ss")) + "</string>";
    }

    /** Envelope B reply. */
    public static String stateReply(int code, String msg, Object data) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("msg", msg);
        r.put("data", data);
        return JSON.toJSONStringWithDateFormat(r, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Parses a request body: a JSON object as it is, else a form `k=v&k=v` split on '&' and the first '=',
     * with valid %XX sequences decoded and '+' kept (the clients do not URL-encode their values).
     */
    public static Map<String, String> parseBody(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        String text = body == null ? "" : body.trim();
        if (text.startsWith("{")) {
            JSONObject o = JSON.parseObject(text);
            for (Map.Entry<String, Object> e : o.entrySet()) {
                map.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(percentDecode(k), percentDecode(v));
        }
        return map;
    }

    static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            int hi = i + 2 < b.length ? Character.digit(b[i + 1], 16) : -1;
            int lo = i + 2 < b.length ? Character.digit(b[i + 2], 16) : -1;
            if (b[i] == '%' && hi >= 0 && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compares dotted numeric versions ("1.2.10" > "1.2.9"); non-digits are ignored within a part. */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? number(pa[i]) : 0;
            long y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
    }
}
