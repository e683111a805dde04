/*
 * Sends mail through MailSender to an SmtpSink started before each test and stopped after it, then
 * inspects what the sink recorded. One test covers login, two recipients, subject and attachment,
 * and shows that a missing attachment stops the send before anything reaches the sink.
 */
package com.draronex.diagnostic.fwcom.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import localcloud.SmtpSink;

/** MailSender against the local SMTP sink of stubs/cloud. */
@RunWith(RobolectricTestRunner.class)
public class MailSenderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new sink per test, so received mail never carries over between tests.
     */
    private SmtpSink sink;

    @Before
    public void start() throws IOException {
        // The port is read back from the sink afterwards, so the mail settings follow wherever the
        // sink listens.
        sink = new SmtpSink(0, null);
    }

    @After
    public void stop() throws IOException {
        sink.stop();
    }

    /**
     * The comma-separated To address becomes two recipients. With validate set, the sink records
     * the user name as the login user. The port is passed as a string.
     */
    private MailSendInformation mail(String... attachments) {
        MailSendInformation info = new MailSendInformation();
        info.setMailServerHost("127.0.0.1");
        info.setMailServerPort(String.valueOf(sink.getPort()));
        info.setFromAddress("report@localhost");
        info.setToAddress("a@localhost,b@localhost");
        info.setUserName("report@localhost");
        info.setPassword("pw");
        info.setValidate(true);
        info.setSubject("Report");
        info.setContent("see attachment");
        info.setAttachFileNames(attachments);
        return info;
    }

    @Test
    public void sendsWithLoginAndAttachmentsAndRefusesMissingFiles() throws IOException {
        File report = tmp.newFile("report.txt");
        Files.write(report.toPath(), "report-body".getBytes(StandardCharsets.UTF_8));

        assertTrue(MailSender.sendMail(mail(report.getPath())));
        assertEquals(1, sink.getReceived().size());
        SmtpSink.Mail got = sink.getReceived().get(0);
        assertEquals("report@localhost", got.user);
        assertEquals(Arrays.asList("a@localhost", "b@localhost"), got.recipients);
        assertTrue(got.data.contains("Subject: Report"));
        // The attachment goes out under its file name, and its text appears in the message data.
        assertTrue(got.data.contains("filename=report.txt"));
        assertTrue(got.data.contains("report-body"));

        // A missing attachment makes sendMail return false, and the count stays at one, so nothing
        // reached the sink.
        assertFalse(MailSender.sendMail(mail(new File(tmp.getRoot(), "gone.txt").getPath())));
        assertEquals(1, sink.getReceived().size());
    }
}
