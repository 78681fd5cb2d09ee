/*
 * Runs in-process GreenMail POP3 and IMAP servers on free loopback ports and delivers three raw
 * messages to one mailbox. MailClient then reads them back through its execute callback and
 * MimeMessageAdapter. The tests check subjects, senders, recipients, dates and flattened bodies,
 * and that a wrong password surfaces as a MailException wrapping AuthenticationFailedException.
 * The ports reach MailClient only through the JVM-wide default Session properties, so start() must
 * finish before any client connects, and that setting stays for the rest of the JVM.
 */
package com.melsatro.bo.webconnect.core.mail;

import static com.melsatro.bo.webconnect.core.support.TestInjector.instance;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.function.Function;

import javax.mail.*;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.*;

import com.icegreen.greenmail.util.*;

class MailClientTest {
    /**
     * A multipart/mixed message holding a plain text part, an HTML part, a base64 binary part and
     * an embedded message, used to test how bodies are flattened.
     */
    static final String MULTIPART = "From: Alice <alice@example.com>\r\nTo: bob@example.com, carol@example.com\r\n"
            + "Subject: Multi\r\nDate: Tue, 1 Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
            + "part one\r\n--b1\r\nContent-Type: text/html\r\n\r\n<p>part two</p>\r\n"
            + "--b1\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n\r\nAAEC\r\n"
            + "--b1\r\nContent-Type: message/rfc822\r\n\r\nSubject: Inner\r\n\r\ninner body\r\n--b1--\r\n";
    /**
     * A Content-Type with a trailing semicolon and no parameters; it must still be read as text.
     */
    static final String SEMICOLON = "From: alice@example.com\r\nTo: bob@example.com\r\nSubject: Semicolon\r\n"
            + "MIME-Version: 1.0\r\nContent-Type: text/plain;\r\n\r\nsemicolon body\r\n";
    /**
     * Only a Bcc header and no To header, so the recipient list must come back empty.
     */
    static final String BLIND = "From: alice@example.com\r\nBcc: bob@example.com\r\nSubject: Blind\r\n\r\nblind body\r\n";
    static GreenMail greenMail;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 with dynamicPort lets each server bind a free port.
        greenMail = new GreenMail(new ServerSetup[]{new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort(),
                new ServerSetup(0, "127.0.0.1", "imap").dynamicPort()});
        greenMail.start();
        // MailClient connects through the JVM's default session without a port: it reads them from there
        Properties session = Session.getDefaultInstance(new Properties(), null).getProperties();
        session.setProperty("mail.pop3.port", String.valueOf(greenMail.getPop3().getPort()));
        session.setProperty("mail.imap.port", String.valueOf(greenMail.getImap().getPort()));
        // The login "bob" with password "pw" is what read() passes; any other password fails
        // authentication.
        var user = greenMail.setUser("bob@example.com", "bob", "pw");
        // Delivery order fixes the list indices used in the assertions below.
        user.deliver(GreenMailUtil.newMimeMessage(MULTIPART));
        user.deliver(GreenMailUtil.newMimeMessage(SEMICOLON));
        user.deliver(GreenMailUtil.newMimeMessage(BLIND));
    }

    @AfterAll
    static void stop() {
        greenMail.stop();
    }

    /**
     * Builds a MailClient from property name and value pairs. The store callback opens INBOX
     * read-only, wraps each message in the adapter and applies the reader, and the results are
     * gathered into the outer list. The folder is closed with false, so nothing is expunged.
     */
    static <T> List<T> read(String protocol, String password, Function<MimeMessageAdapter, T> reader) {
        List<T> results = new ArrayList<>();
        instance(MailClient.class, "mailClient.protocol", protocol, "mailClient.host", "127.0.0.1", "mailClient.user", "bob",
                "mailClient.password", password).execute(store -> {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            for (Message message : inbox.getMessages())
                results.add(reader.apply(new MimeMessageAdapter((MimeMessage) message)));
            inbox.close(false);
        });
        return results;
    }

    @Test
    void readsMessagesFromPop3AndImap() {
        for (String protocol : new String[]{"pop3", "imap"})
            assertEquals(List.of("Multi from Alice <alice@example.com>", "Semicolon from alice@example.com", "Blind from alice@example.com"),
                    read(protocol, "pw", m -> m.getSubject() + " from " + m.getFromAddress()), protocol);
    }

    @Test
    void adapterReadsAddressesDateSubjectAndBodies() {
        List<List<Object>> read = read("pop3", "pw", m -> List.of(m.getBody(), m.getToAddresses(), m.getReceivedDate()));
        // Text parts are each followed by "\n", the binary part is left out, and the embedded
        // message contributes its header and body.
        assertEquals("part one\n<p>part two</p>\nSubject: Inner\ninner body\n", read.get(0).get(0));
        // The text/plain body keeps its own CRLF and then gets the "\n" separator.
        assertEquals("semicolon body\r\n\n", read.get(1).get(0));
        assertEquals(List.of("bob@example.com, carol@example.com"), read.get(0).get(1));
        // The BLIND message has no To header, so the list is empty.
        assertEquals(List.of(), read.get(2).get(1), "no To header");
        // Over POP3 the first message's Date header is returned as the received date.
        assertEquals(Date.from(java.time.Instant.parse("2026-12-01T10:00:00Z")), read.get(0).get(2));
        // The second message has no Date header, so over POP3 its date falls back to roughly the
        // current time.
        assertTrue(System.currentTimeMillis() - ((Date) read.get(1).get(2)).getTime() < 60_000);
        Date imapDate = read("imap", "pw", MimeMessageAdapter::getReceivedDate).get(0);
        // Over IMAP even the message with a Date header reports the server's delivery time.
        assertTrue(System.currentTimeMillis() - imapDate.getTime() < 60_000, "IMAP gives the delivery date");
    }

    @Test
    void failuresSurfaceAsMailException() {
        // The wrong password must fail the same way for both protocols, with the authentication
        // error kept as the cause.
        for (String protocol : new String[]{"pop3", "imap"})
            assertInstanceOf(AuthenticationFailedException.class,
                    assertThrows(MailException.class, () -> read(protocol, "wrong", m -> m)).getCause());
    }
}
