/*
 * Sends one mail described by MailSendInformation over SMTP through JavaMail, and reports the
 * outcome as a boolean instead of throwing. sendMail turns the server fields into session
 * properties and adds a login authenticator only when validation is on. It then builds a multipart
 * message from a UTF-8 text part plus one part per attachment path and hands it to Transport.send.
 * Any messaging or file error is logged and yields false.
 */
package com.draronex.diagnostic.fwcom.mail;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Sends mail over SMTP.
 */
public class MailSender {

    private static final String TAG = "MailSender";
    /**
     * Milliseconds, kept as a string because Properties.getProperty only returns String values. It
     * is used for connecting, reading and writing, so a silent server fails the send after about
     * 30 seconds instead of blocking the calling thread.
     */
    private static final String TIMEOUT = "30000";

    /**
     * Sends the mail as a plain text body followed by the attached files. An attachment that is
     * not a readable file fails the whole mail, so nothing is sent without what the user attached.
     *
     * @return true when the server accepted the mail
     */
    public static boolean sendMail(MailSendInformation info) {
        // Without a host, a sender or a recipient no message can be addressed, so the call fails
        // before any session is made.
        if (info == null || TextUtils.isEmpty(info.getMailServerHost())
                || TextUtils.isEmpty(info.getFromAddress()) || TextUtils.isEmpty(info.getToAddress())) {
            return false;
        }
        Properties properties = new Properties();
        properties.put("mail.smtp.host", info.getMailServerHost());
        // An empty port falls back to the SMTP default 25, the same value a new
        // MailSendInformation starts with.
        properties.put("mail.smtp.port", TextUtils.isEmpty(info.getMailServerPort()) ? "25" : info.getMailServerPort());
        properties.put("mail.smtp.auth", info.isValidate() ? "true" : "false");
        properties.put("mail.smtp.connectiontimeout", TIMEOUT);
        properties.put("mail.smtp.timeout", TIMEOUT);
        properties.put("mail.smtp.writetimeout", TIMEOUT);

        Authenticator authenticator = null;
        // With a null authenticator the session sends without SMTP AUTH, and mail.smtp.auth above
        // is false to match.
        if (info.isValidate()) {
            final PasswordAuthentication login = new PasswordAuthentication(info.getUserName(), info.getPassword());
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return login;
                }
            };
        }
        try {
            // getInstance makes a new session on each call, so the settings of one mail do not
            // carry over to the next.
            Session session = Session.getInstance(properties, authenticator);
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(info.getFromAddress()));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(info.getToAddress()));
            message.setSubject(info.getSubject(), "UTF-8");
            message.setSentDate(new Date());

            Multipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            // A null content becomes an empty body, so the text part is always present and always
            // first in the multipart.
            text.setText(info.getContent() == null ? "" : info.getContent(), "UTF-8");
            multipart.addBodyPart(text);
            if (info.getAttachFileNames() != null) {
                for (String name : info.getAttachFileNames()) {
                    // Blank entries in the attachment array are skipped rather than failing the
                    // mail.
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    File file = new File(name);
                    if (!file.isFile() || !file.canRead()) {
                        Log.w(TAG, "cannot attach " + name);
                        // Returning here leaves the message unsent, because Transport.send has not
                        // been reached yet.
                        return false;
                    }
                    MimeBodyPart attachment = new MimeBodyPart();
                    attachment.attachFile(file);
                    // encodeText leaves an ASCII name unchanged and MIME-encodes any other name so
                    // mail clients can show it. The null encoding lets the library choose between
                    // Base64 and quoted-printable.
                    attachment.setFileName(MimeUtility.encodeText(file.getName(), "UTF-8", null));
                    multipart.addBodyPart(attachment);
                }
            }
            message.setContent(multipart);
            Transport.send(message);
            return true;
        } catch (MessagingException | IOException e) {
            Log.w(TAG, "sending mail failed", e);
            return false;
        }
    }
}
