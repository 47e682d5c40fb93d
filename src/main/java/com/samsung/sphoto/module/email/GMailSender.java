/*
 * Builds a MIME message from a MailInformation and submits it with JavaMail. The session logs in
 * with the user and password, the user is also the From address, the recipient string becomes the
 * To list, and subject and body go out as UTF-8. Without an attachment the message is plain text;
 * with one it is multipart, text part first and then the file.
 */
package com.samsung.sphoto.module.email;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a mail through the sender's account over SMTP (with STARTTLS, which the server must offer).
 * The server is a setting: the system properties mail.smtp.host and mail.smtp.port, by default the
 * Gmail submission server.
 */
public class GMailSender {

    private static final String DEFAULT_HOST = "smtp.gmail.com";
    private static final String DEFAULT_PORT = "587";

    /**
     * Package-private final fields read only by send; the password is handed to the session's
     * authenticator.
     */
    public static class MailInformation {
        final String user;
        final String password;
        final String subject;
        final String body;
        final String recipient;

        public MailInformation(String user, String password, String subject, String body, String recipient) {
            this.user = user;
            this.password = password;
            this.subject = subject;
            this.body = body;
            this.recipient = recipient;
        }
    }

    /**
     * Blocks until the server has taken the mail; call it off the main thread.
     *
     * @param attachment a file sent with the body, or null
     */
    public static void send(final MailInformation info, File attachment) throws MessagingException {
        Properties properties = new Properties();
        properties.put("mail.transport.protocol", "smtp");
        // A system property of the same name overrides each default.
        properties.put("mail.smtp.host", System.getProperty("mail.smtp.host", DEFAULT_HOST));
        properties.put("mail.smtp.port", System.getProperty("mail.smtp.port", DEFAULT_PORT));
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.starttls.enable", "true");
        // Required means the send fails if the server does not offer STARTTLS instead of
        // continuing unencrypted.
        properties.put("mail.smtp.starttls.required", "true");
        // Ten seconds each for connecting and for every read, so an unreachable server fails
        // rather than blocking the caller.
        properties.put("mail.smtp.connectiontimeout", "10000");
        properties.put("mail.smtp.timeout", "10000");

        Session session = Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(info.user, info.password);
            }
        });

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(info.user));
        // parse accepts a comma-separated list and throws AddressException on a malformed address.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(info.recipient));
        message.setSubject(info.subject, "UTF-8");
        message.setSentDate(new Date());
        if (attachment == null) {
            message.setText(info.body, "UTF-8");
        } else {
            MimeBodyPart text = new MimeBodyPart();
            text.setText(info.body, "UTF-8");
            MimeBodyPart file = new MimeBodyPart();
            try {
                file.attachFile(attachment);
            } catch (java.io.IOException e) {
                // A file read failure is rethrown as MessagingException so callers handle one
                // exception type.
                throw new MessagingException("Cannot attach " + attachment, e);
            }
            MimeMultipart multipart = new MimeMultipart();
            multipart.addBodyPart(text);
            multipart.addBodyPart(file);
            message.setContent(multipart);
        }
        // Connects, authenticates through the session's authenticator and sends, throwing
        // MessagingException on any failure.
        Transport.send(message);
    }
}
