/*
 * Checks Utility's price, GMT-time and duration formatting with JUnit 4, comparing exact strings
 * where the output is fixed and, for the clock, a pattern plus a five-second window.
 */
package com.dalvetra.ideliver_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvetra.ideliver_driver.utility.Utility;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class UtilityTest {

    @Test
    public void pricesHaveTwoDecimalsAndNoGrouping() {
        assertEquals("12.50", Utility.getFormattedPrice("12.5"));
        assertEquals("0.75", Utility.getFormattedPrice("0.749"));
        assertEquals("1234567.00", Utility.getFormattedPrice("1234567"));
        assertEquals(1234567.0, Double.parseDouble(Utility.getFormattedPrice("1234567")), 0);
    }

    @Test
    public void gmtTimeIsNowInTheInvoiceFormat() throws Exception {
        String now = Utility.getCurrentGmtTime();
        assertTrue(now, now.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Read as GMT, the string must land within five seconds of the system clock, so a local
        // time away from GMT would fail.
        assertTrue(Math.abs(format.parse(now).getTime() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void durationsShowHoursAndMinutes() {
        // 3900 s is 1 h plus 300 s, or 5 min; under an hour the hour part is dropped, as 3599
        // shows.
        assertEquals("1 h 5 min", Utility.getDurationString(3900));
        assertEquals("59 min", Utility.getDurationString(3599));
        assertEquals("2 h 0 min", Utility.getDurationString(7200));
    }
}
