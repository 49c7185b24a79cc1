package app.source;

import static org.junit.Assert.*;

import org.junit.Test;

public class DurationTest {
    @Test
    public void parsesTheTimePartOfAnIsoDuration() {
        Duration d = new Duration("PT1H2M3.5S");
        assertEquals(1, d.getHours());
        assertEquals(2, d.getMinutes());
        assertEquals(3.5, d.getSeconds(), 0.001);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsATrailingTWithNoTime() {
        new Duration("P1DT");
    }
}
