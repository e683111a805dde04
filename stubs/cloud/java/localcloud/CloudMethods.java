/*
 * Local stand-in for the maker's cloud (not the real service): the methods it answers, by name.
 * Sign-in issues a random session and grants nothing else; for a session it issued, the contact checks of
 * sign-in refuse a malformed address or number, mail a check code through the SMTP sink (inbox/mail) or keep
 * the text message to the number (inbox/sms), and record a validated contact for the device (inbox/contacts);
 * every licence and activation call is refused.
 */
package localcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudMethods {
    /** ErrorCode of a refused licence or activation call (the app maps 2 on activation to 20101). */
    public static final int REFUSED = 2;
    public static final int SESSION_EXPIRED = 3;
    public static final String REFUSED_MESSAGE = "refused: licences and activations are not granted by the local cloud";
    /** ErrorCode of a contact check with a malformed or missing address or number. */
    public static final int INVALID_CONTACT = 4;
    private static final String MAIL_FROM = "check@localcloud";

    private final CloudData data;
    private final SmtpSink smtp;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    public CloudMethods(CloudData data, SmtpSink smtp) {
        this.data = data;
        this.smtp = smtp;
    }

    /** True for the calls that would grant a licence, an activation or a permission. */
    static boolean isLicenceCall(String method) {
        String m = method.toLowerCase(Locale.ROOT);
        return m.contains("activat") || m.contains("permission") || m.contains("areaallow");
    }

    public boolean hasSession(String sessionId) {
        return sessionId != null && sessions.containsKey(sessionId);
    }

    /** Envelope A: answers one NetPad method with the XML reply. */
    public String netPad(String method, String encrypted) throws IOException {
        String json = encrypted == null ? null : CloudCodec.desDecrypt(encrypted);
        JSONObject p;
        try {
            p = json == null ? null : JSON.parseObject(json);
        } catch (RuntimeException e) {
            p = null;
        }
        if (p == null) {
            return CloudCodec.netPadReply(1, null, "bad parameters");
        }
        String m = method.toLowerCase(Locale.ROOT);
        if (isLicenceCall(m)) {
            JSONObject refused = new JSONObject();
            if (m.contains("third")) {
                refused.put("IsOK", false);
            }
            return CloudCodec.netPadReply(REFUSED, m.contains("third") ? refused : null, REFUSED_MESSAGE);
        }
        boolean needsSession = m.equals("getauthinfo") || m.equals("getconfigoper") || m.equals("getbindibmconfig")
                || m.equals("reportvin") || m.equals("reportdiagnoserecord") || m.equals("getmaintaindoc")
                || m.endsWith("checkcode") || m.equals("validatecontactway");
        if (needsSession && !hasSession(p.getString("SessionID"))) {
            return CloudCodec.netPadReply(SESSION_EXPIRED, null, "session expired");
        }
        switch (m) {
            case "login":
                return CloudCodec.netPadReply(0, login(p), "ok");
            case "checkappversion":
                return CloudCodec.netPadReply(0, data.checkApp(clientVersion(p)), "ok");
            case "getupdatelist":
                return CloudCodec.netPadReply(0, data.updateList(p.getIntValue("NumPerCode"), p.getString("LanguageCode")), "ok");
            case "getconfigoper":
            case "getbindibmconfig": {
                String sn = CloudCodec.parseBody(p.getString("Content")).get("sn");
                JSONObject inner = new JSONObject(true);
                inner.put("code", 0);
                inner.put("msg", "ok");
                inner.put("data", data.config(m.equals("getconfigoper") ? "diag_config" : "idm_bind", sn));
                return CloudCodec.netPadReply(0, inner, "ok");
            }
            case "getauthinfo":
                return authInfo(p);
            case "sendphonecheckcode": {
                String phone = p.getString("Phone");
                if (phone == null || !phone.matches("\\+?\\d+")) {
                    return CloudCodec.netPadReply(INVALID_CONTACT, null, "invalid phone number");
                }
                String sms = "To: " + phone + "\r\n\r\nYour check code is " + checkCode(p, phone) + "\r\n";
                data.inbox("sms", "txt", sms.getBytes(StandardCharsets.UTF_8));
                return CloudCodec.netPadReply(0, "sent", "ok");
            }
            case "sendemailcheckcode": {
                String email = p.getString("Email");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
                    return CloudCodec.netPadReply(INVALID_CONTACT, null, "invalid e-mail address");
                }
                smtp.store(new SmtpSink.Mail(null, MAIL_FROM, Collections.singletonList(email), "From: " + MAIL_FROM
                        + "\r\nTo: " + email + "\r\nSubject: Check code\r\n\r\nYour check code is " + checkCode(p, email) + "\r\n"));
                return CloudCodec.netPadReply(0, "sent", "ok");
            }
            case "validatecontactway": {
                String email = p.getString("Email");
                String phone = p.getString("Phone");
                if ((email == null || email.isEmpty()) && (phone == null || phone.isEmpty())) {
                    return CloudCodec.netPadReply(INVALID_CONTACT, null, "e-mail or phone required");
                }
                JSONObject contact = new JSONObject(true);
                // the device's ID, as the app sends it (empty until an activation, which is never granted here)
                contact.put("ClientID", Objects.toString(p.getString("ClientID"), ""));
                contact.put("Email", email);
                contact.put("Phone", phone);
                data.inbox("contacts", "json", contact.toJSONString().getBytes(StandardCharsets.UTF_8));
                return CloudCodec.netPadReply(0, "validated", "ok");
            }
            case "getmaintaindoc":
                return CloudCodec.netPadReply(0, data.config("maintain_doc", p.getString("SerialNo")), "ok");
            case "reportvin":
            case "reportdiagnoserecord":
            case "uploadtracelog":
                data.inbox(m.equals("reportvin") ? "vin" : m.equals("uploadtracelog") ? "logs" : "reports", "json",
                        p.toJSONString().getBytes(StandardCharsets.UTF_8));
                return CloudCodec.netPadReply(0, true, "stored");
            default:
                return CloudCodec.netPadReply(1, null, "unknown method " + method);
        }
    }

    private JSONObject login(JSONObject p) {
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        JSONObject s = new JSONObject();
        s.put("ClientID", p.getString("ClientID"));
        s.put("created", System.currentTimeMillis());
        sessions.put(sessionId, s);
        JSONObject r = new JSONObject(true);
        r.put("SessionID", sessionId);
        // Nothing is ever activated here: the account reads as not activated and carries no service sets.
        r.put("Status", 1);
        r.put("SerialNo", p.getString("SerialNo"));
        r.put("UpgradeServer", data.url(""));
        r.put("ServerCode", "local");
        return r;
    }

    /** Makes a six-digit check code for the session and the address, and keeps it with the session. */
    private String checkCode(JSONObject p, String address) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        sessions.get(p.getString("SessionID")).put("CheckCode:" + address, code);
        return code;
    }

    private static int clientVersion(JSONObject p) {
        for (String k : new String[]{"VersionCode", "Version", "AppVersion", "CurrentVersion"}) {
            String v = p.getString(k);
            if (v != null && v.matches("\\d+")) {
                return Integer.parseInt(v);
            }
        }
        return 0;
    }

    private String authInfo(JSONObject p) throws IOException {
        // One bucket only: Bucket and Region name nothing here, the key alone picks the object.
        String key = p.getString("Key");
        if (!data.count(key, "use_count")) {
            return CloudCodec.netPadReply(101, null, "no such object");
        }
        JSONObject d = new JSONObject();
        d.put("url", data.url(CloudData.ECU_BUCKET + "/" + CloudData.ecuKey(key)));
        JSONObject r = new JSONObject();
        r.put("Data", d);
        return CloudCodec.netPadReply(0, r, "ok");
    }

    /** Envelope B: answers one State method with the JSON reply. */
    public String state(String method, Map<String, String> f) throws IOException {
        String m = method.toLowerCase(Locale.ROOT);
        if (m.equals("dopermissionlogin")) {
            return CloudCodec.stateReply(1, "0", "false");
        }
        if (isLicenceCall(m)) {
            return CloudCodec.stateReply(REFUSED, REFUSED_MESSAGE, null);
        }
        String key = f.containsKey("key") ? f.get("key") : f.get("url");
        switch (m) {
            case "ui": {
                JSONObject ui = data.newestUi();
                return ui == null ? CloudCodec.stateReply(1, "no ui package", null) : CloudCodec.stateReply(0, "ok", ui);
            }
            case "vci":
                return CloudCodec.stateReply(0, "ok", data.vciBins());
            case "checklatestresource": {
                String code = f.containsKey("app_code") ? f.get("app_code") : f.size() == 1 ? f.values().iterator().next() : "";
                String url = data.resourceUrl(code == null ? "" : code);
                return url == null ? CloudCodec.stateReply(1, "no resource " + code, null) : CloudCodec.stateReply(0, "ok", url);
            }
            case "listfile": {
                String max = f.get("maxKeys");
                int maxKeys = max != null && max.matches("\\d+") && Integer.parseInt(max) > 0 ? Integer.parseInt(max) : 100;
                return CloudCodec.stateReply(0, "ok", data.listEcu(f.get("parent_abs_path"), f.get("marker"), maxKeys));
            }
            case "downloadfile":
                return data.count(key, "download_count") ? CloudCodec.stateReply(0, "ok", CloudData.ecuKey(key))
                        : CloudCodec.stateReply(101, "no such object", null);
            case "userscore": {
                String s = f.get("score");
                double score = s != null && s.matches("\\d+(\\.\\d+)?") ? Double.parseDouble(s) : 0;
                if (score < 1 || score > 5) {
                    return CloudCodec.stateReply(1, "score must be 1..5", null);
                }
                JSONObject r = data.score(key, score);
                return r == null ? CloudCodec.stateReply(101, "no such object", null) : CloudCodec.stateReply(0, "ok", r);
            }
            case "getuploadurl": {
                if (key == null || CloudData.ecuKey(key).isEmpty()) {
                    return CloudCodec.stateReply(1, "url missing", null);
                }
                JSONObject r = new JSONObject(true);
                r.put("bucketName", CloudData.ECU_BUCKET);
                r.put("region", "local");
                r.put("key", "uploads/" + CloudData.ecuKey(key));
                return CloudCodec.stateReply(0, "ok", r);
            }
            case "uploadfile":
                return data.confirmUpload(key, f.get("md5"), JSON.toJSONString(f))
                        ? CloudCodec.stateReply(0, "ok", CloudData.ecuKey(key))
                        : CloudCodec.stateReply(2, "md5 mismatch or object missing", null);
            default:
                return CloudCodec.stateReply(1, "unknown method " + method, null);
        }
    }
}
