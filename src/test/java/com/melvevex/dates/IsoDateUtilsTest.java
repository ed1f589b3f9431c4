/*
 * Pins how IsoDateUtils parses three offset spellings, and checks a format-then-parse round trip,
 * all against one fixed UTC instant.
 */
package com.melvevex.dates;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IsoDateUtilsTest {

    private static final long JULY_FIRST_UTC = 1277942400000L; // 2010-07-01T00:00:00Z

    @Test
    public void parsesEachOffsetForm() throws Exception {
        assertEquals(JULY_FIRST_UTC, IsoDateUtils.parseMillis("2010-07-01T00:00:00Z"));
        // A negative offset means local time is behind UTC, so local midnight at -0400 is four
        // hours later in UTC. +02:00 is two hours earlier, and that form also leaves out the
        // seconds.
        assertEquals(JULY_FIRST_UTC + 4 * 3600000L, IsoDateUtils.parseMillis("2010-07-01T00:00:00-0400"));
        assertEquals(JULY_FIRST_UTC - 2 * 3600000L, IsoDateUtils.parseMillis("2010-07-01T00:00+02:00"));
    }

    @Test
    public void readsItsOwnOutputBack() throws Exception {
        long millis = JULY_FIRST_UTC + 10 * 3600000L + 30 * 60000L;
        // The expected text has minutes only and a Z suffix, so formatting writes UTC.
        assertEquals("2010-07-01T10:30Z", IsoDateUtils.formatMillis(millis));
        assertEquals(millis, IsoDateUtils.parseMillis(IsoDateUtils.formatMillis(millis)));
    }
}
