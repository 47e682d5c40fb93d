package com.samsung.sphoto.module.email;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** The settings' PC-client mail, as FolderSettingFragment sends it, reaches an SMTP server on loopback. */
public class GMailSenderTest {

    @Test
    public void sendReachesServer() throws Exception {
        GreenMail server = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        server.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "3025");
        try {
            server.setUser("app.sender@mail.example", "YOUR_EMAIL_PASSWORD");
            GMailSender.send(new GMailSender.MailInformation("app.sender@mail.example", "YOUR_EMAIL_PASSWORD",
                    "Link", "Get the PC client", "user@mail.example"), null);
            MimeMessage[] received = server.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("Link", received[0].getSubject());
            assertEquals("user@mail.example", received[0].getAllRecipients()[0].toString());
            assertEquals("Get the PC client", GreenMailUtil.getBody(received[0]).trim());
        } finally {
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            server.stop();
        }
    }
}
