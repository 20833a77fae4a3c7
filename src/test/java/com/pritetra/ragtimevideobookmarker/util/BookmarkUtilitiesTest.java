/*
 * Checks two string helpers: one derives the next name from a previous one, and one formats a
 * millisecond count as hours, minutes and seconds.
 */
package com.pritetra.ragtimevideobookmarker.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BookmarkUtilitiesTest {

    @Test
    public void newStringAppendsTwoOrIncrementsTheTrailingNumber() {
        assertEquals("Bookmark2", BookmarkUtilities.getNewString("Bookmark"));
        assertEquals("Bookmark10", BookmarkUtilities.getNewString("Bookmark9"));
        // The width of the number is kept: "007" becomes "008" with its leading zeros.
        assertEquals("Clip 008", BookmarkUtilities.getNewString("Clip 007"));
        // Empty and null come back unchanged instead of gaining a 2.
        assertEquals("", BookmarkUtilities.getNewString(""));
        assertNull(BookmarkUtilities.getNewString(null));
    }

    @Test
    public void timestampIsZeroPaddedHoursMinutesSeconds() {
        // Fractions of a second are dropped, so 999 ms is still zero.
        assertEquals("00:00:00", BookmarkUtilities.getTimestampForMilliseconds(999));
        // 3723456 ms is 3723 s plus 456 ms, which is 1 h, 2 min and 3 s.
        assertEquals("01:02:03", BookmarkUtilities.getTimestampForMilliseconds(3723456));
    }
}
