/*
 * Checks that DateParser reads what DateFormatter writes, reads ISO-8601 text and plain epoch
 * milliseconds, and returns null for any other text.
 */
package com.dravanex.checklist.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Date;

public class DateParserTest {

    @Test
    public void readsBackTheTimestampThatDateFormatterWrites() {
        // The value has no millisecond part, so the round trip must give back an equal Date even
        // if the written text holds only whole seconds.
        Date date = new Date(1700000000000L); // whole seconds
        assertEquals(date, DateParser.parse(DateFormatter.format(date)));
    }

    @Test
    public void readsIsoAndEpochMillisAndRejectsOtherText() {
        assertEquals(new Date(0), DateParser.parse("1970-01-01T00:00:00Z"));
        // A string of digits alone is read as milliseconds since the epoch, milliseconds included.
        assertEquals(new Date(1700000000123L), DateParser.parse("1700000000123"));
        // Text it cannot read gives null, not an exception.
        assertNull(DateParser.parse("next week"));
    }
}
