/*
 * Checks that GMailSender.send delivers over STARTTLS and never over a plain connection, using two
 * SMTP servers on loopback. Port 3026 accepts logins without offering TLS, and port 3025 requires
 * STARTTLS and authentication. The mail.smtp.host and mail.smtp.port system properties point send
 * at each server in turn. Both servers share one validator, which records each login with whether
 * TLS had started, and one listener, which keeps each recipient and raw message. The default
 * SSLContext is replaced by one that trusts the server key, and the finally block restores it,
 * clears the properties and stops the servers.
 */
package com.samsung.sphoto.module.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.UsernamePasswordValidator;
import org.subethamail.smtp.helper.BasicMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * The settings' PC-client mail, as FolderSettingFragment sends it, reaches an SMTP server on loopback
 * that offers STARTTLS, and the account goes only over TLS; a server that offers no STARTTLS gets nothing.
 */
public class GMailSenderTest {

    /**
     * The argument order follows the asserts: login user, password, subject, body, recipient.
     */
    private static final GMailSender.MailInformation MAIL = new GMailSender.MailInformation(
            "app.sender@mail.example", "YOUR_EMAIL_PASSWORD", "Link", "Get the PC client", "user@mail.example");

    @Test
    public void sendGoesOnlyOverStartTls() throws Exception {
        // src/test/resources/smtp.p12 (see README.md): the server's key, and the client's trust in it
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // One store serves as both the server's key material and the client's trust anchor, so the
        // handshake verifies against itself.
        try (InputStream in = GMailSenderTest.class.getResourceAsStream("/smtp.p12")) {
            keys.load(in, "123456".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "123456".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null random source makes the context use its default.
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        // what the servers were given: "user password tls=<after STARTTLS>" per login; recipient and data per mail
        List<String> logins = new CopyOnWriteArrayList<>();
        // The lists are copy-on-write because server threads append to them while the test thread
        // reads.
        List<String> recipients = new CopyOnWriteArrayList<>();
        List<byte[]> messages = new CopyOnWriteArrayList<>();
        // The context is cast to the server's session so the entry can show whether TLS had
        // started before the credentials arrived.
        UsernamePasswordValidator account = (user, password, context) -> logins.add(user + " " + password
                + " tls=" + ((org.subethamail.smtp.server.Session) context).isTLSStarted());
        BasicMessageListener mail = (context, from, to, data) -> {
            recipients.add(to);
            messages.add(data);
        };
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Without enableTLS this server never offers STARTTLS, so a client that insists on TLS
        // must fail here.
        SMTPServer plain = SMTPServer.port(3026).bindAddress(loopback)
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory(account)).messageHandler(mail).build();
        // requireTLS refuses commands before STARTTLS, and requireAuth refuses mail from a client
        // that has not logged in.
        SMTPServer startTls = SMTPServer.port(3025).bindAddress(loopback)
                .enableTLS().requireTLS().requireAuth().startTlsSocketFactory(tls)
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory(account)).messageHandler(mail).build();

        SSLContext defaultTls = SSLContext.getDefault();
        // The default context is replaced so that a client using the default SSL socket factory
        // trusts the server certificate.
        SSLContext.setDefault(tls);
        System.setProperty("mail.smtp.host", "127.0.0.1");
        try {
            plain.start();
            startTls.start();
            System.setProperty("mail.smtp.port", "3026");
            // An empty login list shows that the credentials were not sent in clear before the
            // failure.
            assertThrows(MessagingException.class, () -> GMailSender.send(MAIL, null));
            assertEquals(List.of(), logins);
            assertEquals(0, messages.size());

            System.setProperty("mail.smtp.port", "3025");
            GMailSender.send(MAIL, null);
            assertEquals(List.of("app.sender@mail.example YOUR_EMAIL_PASSWORD tls=true"), logins);
            assertEquals(List.of("user@mail.example"), recipients);
            // The raw bytes are parsed back into a MimeMessage, and the empty Properties suffice
            // for reading.
            MimeMessage received = new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(messages.get(0)));
            assertEquals("Link", received.getSubject());
            assertEquals("user@mail.example", received.getAllRecipients()[0].toString());
            // The body is trimmed because the transfer may add a trailing line break.
            assertEquals("Get the PC client", ((String) received.getContent()).trim());
        } finally {
            // The servers are stopped first to free both ports, and then the global properties and
            // the default context are put back for other tests.
            startTls.stop();
            plain.stop();
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            SSLContext.setDefault(defaultTls);
        }
    }
}
