package io.univercity.api.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses ISO 8601 times such as "2016-08-24T10:00:00+02:00" or "2016-08-24T10:00:00Z"; fractions
 * of a second are dropped.
 */
public final class ISO8601Parser {

    private ISO8601Parser() {
    }

    public static Date parse(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("null", 0);
        }
        // "Z" and "+hh:mm" become the RFC 822 offset "+hhmm" that every SimpleDateFormat reads.
        String normalized = text.trim()
                .replaceFirst("\\.\\d+", "")
                .replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(normalized);
    }
}
