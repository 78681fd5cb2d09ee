/*
 * Reads addressing, date, subject and body text out of a wrapped MimeMessage, turning each checked
 * MessagingException or IOException into an unchecked MailException. The body is built by walking
 * a copy of the message recursively. Each part first has a trailing semicolon stripped from its
 * content type, then its content is appended by kind, so nested messages and multiparts are
 * flattened into one string in part order.
 */
package com.melsatro.bo.webconnect.core.mail;

import com.melsatro.bo.webconnect.core.util.IOUtils;
import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

/**
 * adapter class to get desired info from MimeMessage
 */
public class MimeMessageAdapter {

    /**
     * The wrapped message; getBody reads a copy of it, so the content type patches applied during
     * extraction are never written to this instance.
     */
    private final MimeMessage message;

    public MimeMessageAdapter(MimeMessage message) {
        this.message = message;
    }

    /**
     * Returns each raw To header value as it stands, not split into single addresses, or an empty
     * list when no To header exists.
     */
    public List<String> getToAddresses() {
        try {
            String[] toHeaders = message.getHeader("To");
            return toHeaders == null ? Collections.<String>emptyList() : Arrays.asList(toHeaders);
        } catch (MessagingException e) {
            throw new MailException(e);
        }
    }

    public String getFromAddress() {
        try {
            String[] fromHeaders = message.getHeader("From");
            // Yields null both when From is missing and when the header array is empty; any From
            // headers after the first are ignored.
            return fromHeaders == null || fromHeaders.length == 0 ? null : fromHeaders[0];
        } catch (MessagingException e) {
            throw new MailException(e);
        }
    }

    public Date getReceivedDate() {
        try {
            Date receivedDate = message.getReceivedDate();
            if (receivedDate == null) {
                String[] dateHeaders = message.getHeader("Date");
                if (dateHeaders != null && dateHeaders.length > 0) {
                    // This parse overload returns null for a header it cannot read, which then
                    // falls through to the current time below.
                    receivedDate = new MailDateFormat().parse(dateHeaders[0], new ParsePosition(0));
                }
            }
            // Falls back to the current time, so callers never receive null even without a
            // received date or a usable Date header.
            return receivedDate == null ? new Date() : receivedDate;
        } catch (MessagingException e) {
            throw new MailException(e);
        }
    }

    public String getSubject() {
        try {
            return message.getSubject();
        } catch (MessagingException e) {
            throw new MailException(e);
        }
    }

    public String getBody() {
        StringBuilder builder = new StringBuilder();
        try {
            // a writable copy: messages read from a store refuse patchContentType's setHeader
            extractContent(new MimeMessage(message), builder);
        } catch (MessagingException e) {
            throw new MailException(e);
        } catch (IOException e) {
            throw new MailException(e);
        }
        return builder.toString();
    }

    private void extractContent(MimePart mimePart, StringBuilder builder) throws MessagingException, IOException {
        // Patching must come before getContent so that the content type handling sees the trimmed
        // value.
        patchContentType(mimePart);
        Object content = mimePart.getContent();
        if (content instanceof String) {
            // Already decoded text lands here; every appended piece, whatever its kind, ends with
            // a newline.
            builder.append(content).append("\n");
        } else if (content instanceof InputStream) {
            //handle attachment
            String type = mimePart.getContentType();
            // Only text and message streams are read; other stream content, such as binary
            // attachments, is skipped and adds nothing to the body.
            if (type.startsWith("text") || type.startsWith("message")) {
                byte[] bytes = IOUtils.bytes((InputStream) content);
                // The charset parameter, e.g. from "text/plain; charset=ISO-8859-1", is mapped to
                // a Java charset name by MimeUtility; without one, the platform default charset
                // decodes the bytes.
                String charset = new ContentType(type).getParameter("charset");
                builder.append(new String(bytes, charset == null ? Charset.defaultCharset() : Charset.forName(MimeUtility.javaCharset(charset)))).append("\n");
            }
        } else if (content instanceof MimePart) {
            MimePart mimePartContent = (MimePart) content;
            //see what headers are there
            //for example: Content-Transfer-Encoding: 7bit
            Enumeration headers = mimePartContent.getAllHeaderLines();
            while (headers.hasMoreElements()) {
                // The embedded part's header lines are written one per line before its content, so
                // they appear inline in the returned body.
                builder.append((String) headers.nextElement()).append("\n");
            }
            extractContent(mimePartContent, builder);
        } else if (content instanceof MimeMultipart) {
            MimeMultipart mimeMultipartContent = (MimeMultipart) content;
            int count = mimeMultipartContent.getCount();
            for (int i = 0; i < count; i++) {
                // Parts are visited in index order, so the output keeps the multipart's part
                // order; content of any kind not matched above is left out.
                MimeBodyPart mimeBodyPart = (MimeBodyPart) mimeMultipartContent.getBodyPart(i);
                extractContent(mimeBodyPart, builder);
            }
        }
    }

    /**
     * fix bad mail format: strip a trailing ';' from the content type
     */
    private void patchContentType(Part part) throws MessagingException {
        String contentType = part.getContentType();
        if (StringUtils.hasText(contentType) && contentType.endsWith(";")) {
            // Only one trailing ';' is removed: "text/html;" becomes "text/html", while
            // "text/html;;" keeps one semicolon.
            contentType = contentType.substring(0, contentType.length() - 1);
            part.setHeader("Content-Type", contentType);
        }
    }
}
