/*
 * Tries a fixed list of SimpleDateFormat patterns in order and returns the first one that consumes
 * the whole trimmed input.
 */
package com.ixlerel.dev21822.app872507;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses feed dates: RFC 822 as RSS writes them, ISO 8601 as Atom writes them, or a bare date.
 */
public final class DateParser {

    /**
     * Numeric offsets are tried before zone names, and the bare date comes last.
     */
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * Returns null when no pattern matches the whole string.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new strict US-locale format for each pattern, since English day and month names
            // are expected and a SimpleDateFormat keeps parse state.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // Without the index check, the bare-date pattern would accept the leading date of a
            // longer timestamp and drop its time.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
