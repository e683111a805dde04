/*
 * Runs cloud-backed plugin jobs against PluginTestBase's local cloud, meaning its HTTP methods and
 * its SMTP sink. Results are read from the events the plugin emits, through take with an event
 * type and an optional filter. Most jobs need a session, which login gets from the LOGIN_RESULT
 * event. A job started without a session signs in first, as the maintenance document test shows.
 * The tests cover sign-in, contact check codes and validation, refused activations, documents,
 * REST calls, area info, expert login, and mail with an attachment or with no server.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;

import localcloud.CloudMethods;
import localcloud.SmtpSink;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs that go through the cloud: sign-in and its contact checks, licences (all refused), documents, REST, mail. */
public class PluginCloudJobsTest extends PluginTestBase {

    /**
     * Sends a commonPost job with a type and string data without waiting; its result arrives later
     * as an event.
     */
    private void commonPost(String type, String data) throws Exception {
        JSONObject post = new JSONObject();
        post.put("type", type);
        post.put("data", data);
        exec("commonPost", post);
    }

    /** Signs in and returns the session id. */
    private String login() throws Exception {
        exec("login");
        // The session id is read from the Result object of the LOGIN_RESULT event, waiting up to
        // 10 s.
        return take("LOGIN_RESULT", null, 10000).getJSONObject("data").getJSONObject("Result").getString("SessionID");
    }

    private static void assertRefused(JSONObject result) {
        // Every refusal must carry the local cloud's REFUSED code together with its exact message.
        assertEquals(CloudMethods.REFUSED, result.getIntValue("ErrorCode"));
        assertEquals(CloudMethods.REFUSED_MESSAGE, result.getString("Message"));
    }

    @Test
    public void loginAndSessionInfo() throws Exception {
        // Before any login, session info answers with error 20001 and ERR_CLOUD_CONNECTION_LOST
        // instead of a session.
        commonPost("getSessionInfo", "");
        JSONObject none = take("LOGIN_RESULT", null, 10000).getJSONObject("data");
        assertEquals(20001, none.getIntValue("ErrorCode"));
        assertEquals("ERR_CLOUD_CONNECTION_LOST", none.getString("Message"));

        Capture answer = exec("login");
        // The direct reply to login is empty; the real outcome arrives as a LOGIN_RESULT event
        // marked as coming from login.
        assertEquals("", awaitAnswer(answer, 10000).getStrMessage());
        JSONObject login = take("LOGIN_RESULT", null, 10000);
        assertEquals("login", login.getString("from"));
        assertEquals(0, login.getJSONObject("data").getIntValue("ErrorCode"));
        String session = login.getJSONObject("data").getJSONObject("Result").getString("SessionID");
        // The session id must be one the local cloud actually issued.
        assertTrue(cloud.getMethods().hasSession(session));

        commonPost("getSessionInfo", "");
        assertEquals(session, take("LOGIN_RESULT", null, 10000).getJSONObject("data").getJSONObject("Result")
                .getString("SessionID"));
    }

    @Test
    public void contactIsCheckedAndValidatedThenSignedInAnew() throws Exception {
        String session = login();
        commonPost("SendPhoneCheckCode", "5550100");
        // the page gets the check's Result only
        assertEquals("sent", take("COMMON_POST", e -> "SendPhoneCheckCode".equals(e.getString("from")), 10000).get("data"));
        commonPost("SendEmailCheckCode", "");
        // An empty address is refused with INVALID_CONTACT before any mail is sent.
        assertEquals(CloudMethods.INVALID_CONTACT, take("COMMON_POST", e -> "SendEmailCheckCode".equals(e.getString("from")),
                10000).getJSONObject("data").getIntValue("ErrorCode"));
        commonPost("SendEmailCheckCode", "user@localhost");
        assertEquals(0, take("COMMON_POST", e -> "SendEmailCheckCode".equals(e.getString("from")), 10000)
                .getJSONObject("data").getIntValue("ErrorCode"));
        SmtpSink.Mail mail = cloud.getSmtp().getReceived().get(0);
        assertEquals("user@localhost", mail.recipients.get(0));
        // The (?s) flag lets the pattern cross line breaks; the body must end with a six-digit
        // code followed by CRLF.
        assertTrue(mail.data.matches("(?s).*Your check code is \\d{6}\r\n"));
        // an empty pair is refused and signs in nothing anew
        commonPost("ValidateContactWay", "{\"Email\":\"\",\"Phone\":\"\"}");
        assertEquals(CloudMethods.INVALID_CONTACT, take("COMMON_POST", e -> "ValidateContactWay".equals(e.getString("from")),
                10000).getJSONObject("data").getIntValue("ErrorCode"));
        commonPost("getSessionInfo", "");
        // After a refused validation the session id is unchanged.
        assertEquals(session, take("LOGIN_RESULT", null, 10000).getJSONObject("data").getJSONObject("Result").getString("SessionID"));
        commonPost("ValidateContactWay", "{\"Email\":\"user@localhost\",\"Phone\":\"5550100\"}");
        assertEquals(0, take("COMMON_POST", e -> "ValidateContactWay".equals(e.getString("from")), 10000)
                .getJSONObject("data").getIntValue("ErrorCode"));
        // a validated contact signs in anew
        String renewed = take("LOGIN_RESULT", null, 10000).getJSONObject("data").getJSONObject("Result").getString("SessionID");
        // A successful validation replaces the session, and the local cloud knows the new id.
        assertFalse(session.equals(renewed));
        assertTrue(cloud.getMethods().hasSession(renewed));
    }

    @Test
    public void contactCheckAnswerKeepsToThePageWhenAGuideRequestFollowsAtOnce() throws Exception {
        login();
        commonPost("SendPhoneCheckCode", "5550100");
        // The guide request is sent while the check-code job is still pending.
        Capture guide = exec("commonPost", JSON.parseObject("{\"type\":\"openGuide\"}"));
        assertEquals("sent", take("COMMON_POST", e -> "SendPhoneCheckCode".equals(e.getString("from")), 10000).get("data"));
        // The check answer must still arrive as its own COMMON_POST, and the guide, with no vendor
        // manufacturer set, answers "0".
        assertEquals("0", awaitAnswer(guide, 10000).getStrMessage());
    }

    @Test
    public void activationIsRefusedTrialCountedAndCleared() throws Exception {
        commonPost("activateAccount", "{\"SerialNo\":\"SN-TEST-1\",\"Phone\":\"5550100\"}");
        JSONObject refused = take("ACCOUNT_ACTIVATE_RESULT", null, 10000).getJSONObject("data");
        // This event uses lower-case errorCode and errorText keys, with code 20101.
        assertEquals(20101, refused.getIntValue("errorCode"));
        assertEquals(CloudMethods.REFUSED_MESSAGE, refused.getString("errorText"));
        UserProfile user = ApplicationSettings.getInstance(activity).getUserProfile();
        // A refused activation must not store the serial number in the user profile.
        assertFalse("SN-TEST-1".equals(user.getSerialNo()));
        assertEquals("0", awaitAnswer(exec("checkActivated"), 5000).getStrMessage());

        exec("getTryoutTimes");
        int allowed = ApplicationSettings.getInstance(activity).getModelProfile().getTryoutTimes();
        // The reported trial count equals the tryoutTimes value from the model profile.
        assertEquals(allowed, take("RESERVED_TRYOUT_TIMES", null, 10000).getIntValue("data"));

        user.setSerialNo("SN-OLD");
        user.setTel("5550100");
        Capture cleared = exec("commonPost", JSON.parseObject("{\"type\":\"clearActive\"}"));
        // clearActive answers "true" and empties the stored serial number, the phone number, and
        // the device serial that DeviceCompat reports.
        assertEquals("true", awaitAnswer(cleared, 10000).getStrMessage());
        assertEquals("", ApplicationSettings.getInstance(activity).getApplicationProfile(true).getUserProfile().getSerialNo());
        assertEquals("", user.getTel());
        assertEquals("", DeviceCompat.getSerialNo(activity));
        assertEquals("0", awaitAnswer(exec("checkActivated"), 5000).getStrMessage());
    }

    @Test
    public void thirdPartyActivationIsRefused() throws Exception {
        exec("activateThird", JSON.parseObject("{\"AType\":\"1\",\"SerialNo\":\"SN-TEST-1\",\"ThirdCode\":\"T1\"}"));
        JSONObject result = take("EVENT_THIRD_ACTIVATE", null, 10000).getJSONObject("data");
        assertRefused(result);
        // Besides the refusal code, the Result reports IsOK as false, and the status query reports
        // false as well.
        assertFalse(result.getJSONObject("Result").getBooleanValue("IsOK"));
        JSONObject status = JSON.parseObject(awaitAnswer(exec("isActivateThird"), 5000).getStrMessage());
        assertEquals("EVENT_GET_THIRD_ACTIVATE_STATUS", status.getString("code"));
        assertFalse(status.getBooleanValue("data"));
    }

    @Test
    public void maintainDocRestAreaAdasAndExpertLogin() throws Exception {
        // The document list is served from cloud/config/maintain_doc.json under the test's
        // temporary root.
        new File(tmp.getRoot(), "cloud/config").mkdirs();
        Files.write(new File(tmp.getRoot(), "cloud/config/maintain_doc.json").toPath(),
                "[{\"title\":\"Oil service\"}]".getBytes(StandardCharsets.UTF_8));
        // without a session the first request only signs in
        exec("getMaintainDoc");
        // Without a session this request only produces a LOGIN_RESULT; a second request is needed
        // for the documents.
        take("LOGIN_RESULT", null, 10000);
        exec("getMaintainDoc");
        JSONObject doc = take("MAINTAIN_DOC_DETAIL", null, 10000).getJSONObject("data");
        assertEquals(0, doc.getIntValue("errorCode"));
        assertEquals("Oil service", doc.getJSONArray("docs").getJSONObject(0).getString("title"));

        exec("restAPI", cloud.httpBase() + "vci/dev/ui", "POST", "");
        JSONObject rest = take("REST_API_RESULT", null, 10000).getJSONObject("data");
        assertEquals(0, rest.getIntValue("errorCode"));
        // The REST reply carries the server's body as a string in data, so it is parsed again to
        // read msg.
        assertEquals("no ui package", JSON.parseObject(rest.getString("data")).getString("msg"));
        exec("restAPI", "http://127.0.0.1:1/none", "POST", "");
        // Nothing listens on loopback port 1, so the unreachable call maps to error 20002.
        assertEquals(20002, take("REST_API_RESULT", null, 10000).getJSONObject("data").getIntValue("errorCode"));

        JSONObject area = JSON.parseObject(awaitAnswer(exec("getAreaAllowInfo"), 10000).getStrMessage());
        assertEquals("EVENT_GET_AREA_ALLOWINFO", area.getString("code"));
        // The area info reply has the expected code and no data.
        assertNull(area.get("data"));

        exec("activateAdas", JSON.parseObject("{\"adasSerialNo\":\"ADAS-1\",\"activateCode\":\"C1\"}"));
        assertRefused(take("EVENT_ADAS_ACTIVATE", null, 10000).getJSONObject("data"));
        // After the refused ADAS activation, the local ADAS manager still reports it as not
        // activated.
        assertFalse(DiagnosticApplicationPlugin.applicationContext.getAdasManager().getAdasActivationStatus().isActivate());

        exec("getExpertLoginType", JSON.parseObject("{\"pno\":\"1\",\"loginno\":\"u\",\"pwd\":\"p\"}"));
        assertEquals("false", take("EVENT_EXPERT_LOGIN_TYPE", null, 10000).getJSONObject("data").getString("data"));
        // The expert type answers "false", and the temporary expert type stays 0.
        assertEquals(0, UserProfile.getExpertTypeTemp());
    }

    @Test
    public void restCallSendsTheGivenMethodAndToken() throws Exception {
        // Port 0 lets the system pick a free loopback port; the handler echoes the request method
        // and the Authorization header.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", ex -> {
            byte[] b = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Authorization"))
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        echo.start();
        try {
            String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/vehicles";
            exec("restAPI", url, "GET", "token-1");
            assertEquals("GET token-1", take("REST_API_RESULT", null, 10000).getJSONObject("data").getString("data"));
            exec("restAPI", url);
            // With only a URL the call defaults to POST and sends no Authorization header, so
            // getFirst gives null, echoed as "null".
            assertEquals("POST null", take("REST_API_RESULT", null, 10000).getJSONObject("data").getString("data"));
        } finally {
            echo.stop(0);
        }
    }

    @Test
    public void emailIsSentWithItsAttachment() throws Exception {
        File attachment = file("report.txt");
        Files.write(attachment.toPath(), "report body".getBytes(StandardCharsets.UTF_8));
        exec("sendEmail", "Diagnosis report", "shop@localhost", "See the attachment.", attachment.getPath());
        // Mail gets 20 s, twice the other event waits.
        JSONObject sent = take("SEND_MAIL_RESULT", null, 20000).getJSONObject("data");
        assertTrue(sent.getBooleanValue("state"));
        assertEquals(0, sent.getIntValue("errorCode"));
        SmtpSink.Mail mail = cloud.getSmtp().getReceived().get(0);
        assertEquals("[shop@localhost]", mail.recipients.toString());
        assertTrue(mail.data.contains("Diagnosis report"));
        // The raw message must contain the subject and the attachment's file name.
        assertTrue(mail.data.contains("report.txt"));

        // no mail server listening
        ApplicationSettings.getInstance(activity).getModelProfile().setMailPort(1);
        exec("sendEmail", "Again", "shop@localhost", "text");
        JSONObject failed = take("SEND_MAIL_RESULT", null, 20000).getJSONObject("data");
        assertFalse(failed.getBooleanValue("state"));
        assertEquals(10101, failed.getIntValue("errorCode"));
    }
}
