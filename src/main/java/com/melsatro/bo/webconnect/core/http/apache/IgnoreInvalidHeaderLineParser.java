/*
 * Extends HttpCore's BasicLineParser so that a header line that fails to parse is logged and
 * replaced by a placeholder header. The rest of the response can then still be read instead of the
 * parse aborting with ParseException.
 */
package com.melsatro.bo.webconnect.core.http.apache;

import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.util.AssertUtils;

import org.apache.http.Header;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicLineParser;
import org.apache.http.util.CharArrayBuffer;

/**
 * will ignore any invalid http headers.
 */
public class IgnoreInvalidHeaderLineParser extends BasicLineParser {
    final Logger logger;

    public IgnoreInvalidHeaderLineParser(final Logger logger) {
        // Required because parseHeader uses the logger on every malformed line.
        AssertUtils.assertNotNull(logger, "logger should be wired properly");
        this.logger = logger;
    }

    @Override
    public Header parseHeader(final CharArrayBuffer buffer) throws ParseException {
        try {
            return super.parseHeader(buffer);
        } catch (ParseException e) {
            // ignore invalid header line
            logger.log(IgnoreInvalidHeaderLineParser.class, "ignored invalid header, headerLine=" + buffer.toString(), e);
            // Every bad line becomes a header with this same name and an empty value, so a
            // response with several bad lines carries duplicate placeholder headers.
            return new BasicHeader("ignored-invalid-header", "");
        }
    }
}
