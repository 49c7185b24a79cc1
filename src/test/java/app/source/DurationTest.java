/*
 * Tests Duration: parsing the time part of an ISO 8601 duration, applying it to a calendar, and
 * rejecting a T that has no time after it.
 */
package app.source;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Test;

public class DurationTest {
    @Test
    public void parsesTheTimePartOfAnIsoDuration() {
        Duration d = new Duration("PT1H2M3.5S");
        assertEquals(1, d.getHours());
        assertEquals(2, d.getMinutes());
        assertEquals(3.5, d.getSeconds(), 0.001);
    }

    @Test
    public void setsTheHourOfDayAndMillisecondsOnACalendar() {
        Calendar afternoon = new GregorianCalendar(2020, Calendar.JANUARY, 1, 15, 0, 0);
        Calendar c = new Duration("PT1H2M5.5S").addTo(afternoon);
        // Starting from 15:00 gives hour 1, so addTo sets the hour of day to the duration's hours
        // instead of adding them. The 5.5 seconds split into second 5 and 500 milliseconds.
        assertEquals(1, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, c.get(Calendar.SECOND));
        assertEquals(500, c.get(Calendar.MILLISECOND));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsATrailingTWithNoTime() {
        new Duration("P1DT");
    }
}
