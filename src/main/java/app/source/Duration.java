/*
 * Parses and prints durations written as an optional minus sign, then P, then date parts in Y, M,
 * D order and, after T, time parts in H, M, S order. The constructor splits the text at T and
 * passes each half to parseDate or parseTime, which fill the integer fields and the seconds,
 * rounded to hundredths. toString rebuilds the text from the nonzero fields. addTo copies a
 * Calendar and sets each field to the parsed value, while equals compares the sign and the
 * Calendars that toCalendar builds.
 */
package app.source;

import java.util.Calendar;

public class Duration {
    private int years;
    private int months;
    private int days;
    private int hours;
    private int minutes;
    private double seconds;
    private boolean negative;

    //P[n]Y[n]M[n]DT[n]H[n]M[n]S
    public Duration(String d) {
        // start skips the leading P, or "-P" when the text is negative.
        int start = 1, end;

        int idx = d.indexOf("T");
        // Rejects text without a P, a bare "P", and text ending in T such as "PT".
        if (d.indexOf("P") == -1 || d.equals("P") || d.lastIndexOf("T") ==
                d.length() - 1) {
            throw new IllegalArgumentException();
        }

        if (d.startsWith("-")) {
            this.negative = true;
            start = 2;
        }

        // For "P1DT2H" idx is 3, so parseTime gets "2H" and parseDate gets substring(1, 3), which
        // is "1D".
        if (idx != -1) {
            String tmp = d.substring(idx + 1);
            this.parseTime(tmp);
            end = idx;
        } else {
            end = d.length();
        }

        // start equals end when there is no date part, as in "PT5S", where idx is 1.
        if (start != end) {
            String tmp = d.substring(start, end);
            this.parseDate(tmp);
        }
    }

    public Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();

        return this.addTo(calendar);
    }

    /**
     * Fields are set, not added, and the sign is not applied here; MONTH gets the month count as
     * Calendar's zero-based month.
     */
    public Calendar addTo(Calendar calendar) {
        Calendar newCalendar = (Calendar) calendar.clone();
        newCalendar.set(Calendar.YEAR, years);
        newCalendar.set(Calendar.MONTH, months);
        newCalendar.set(Calendar.DAY_OF_MONTH, days);
        newCalendar.set(Calendar.HOUR_OF_DAY, hours);
        newCalendar.set(Calendar.MINUTE, minutes);
        newCalendar.set(Calendar.SECOND, (int) seconds);
        // Milliseconds come from the fractional part: seconds 2.35 gives 2350 minus 2000, which is
        // 350.
        newCalendar.set(Calendar.MILLISECOND, (int) Math.round(1000 * seconds -
                (int) seconds * 1000));
        return newCalendar;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public double getSeconds() {
        return seconds;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Duration))
            return false;

        Duration right = (Duration) obj;

        // Both sides go through toCalendar, whose default Calendar is lenient, so PT60M and PT1H
        // both normalize to 1:00 and compare equal.
        return this.negative == right.negative && this.toCalendar().equals(right.toCalendar());


    }

    public void parseDate(String d) {
        int start = 0, end;

        // A minus is allowed only before P, never inside the date part.
        if (d.length() == 0 || d.indexOf("-") != -1) {
            throw new IllegalArgumentException();
        }

        if (!d.endsWith("Y") && !d.endsWith("M") && !d.endsWith("D")) {
            throw new IllegalArgumentException();
        }
        try {
            // Each indexOf finds the first unit letter, so the units must come in Y, M, D order.
            // end == 0 means a letter with no number before it.
            end = d.indexOf("Y");
            if (end == 0) throw new IllegalArgumentException();

            if (end != -1) {
                String tmp = d.substring(start, end);
                this.years = Integer.parseInt(tmp);
                end++;
                start = end;
            }

            end = d.indexOf("M");
            // start == end means a letter right after the previous unit, as in "1YM". For "2Y3M" Y
            // sits at 1, so years is 2, start becomes 2 and months is parsed from "3".
            if (start == end) throw new IllegalArgumentException();

            if (end != -1) {
                String tmp = d.substring(start, end);
                this.months = Integer.parseInt(tmp);
                end++;
                start = end;
            }

            end = d.indexOf("D");
            if (start == end) throw new IllegalArgumentException();

            if (end != -1) {
                String tmp = d.substring(start, end);
                this.days = Integer.parseInt(tmp);
            }
        } catch (NumberFormatException e) {

            // Non-numeric parts such as "xY" are reported as IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

    public void parseTime(String t) {
        int start = 0, end;

        if (t.length() == 0 || t.indexOf("-") != -1) {
            throw new IllegalArgumentException();
        }

        if (!t.endsWith("H") && !t.endsWith("M") && !t.endsWith("S")) {
            throw new IllegalArgumentException();
        }

        try {
            end = t.indexOf("H");
            if (end == 0) throw new IllegalArgumentException();

            if (end != -1) {
                String tmp = t.substring(start, end);
                this.hours = Integer.parseInt(tmp);
                end++;
                start = end;
            }

            // M means minutes here, because only the text after T reaches this method.
            end = t.indexOf("M");
            if (start == end) throw new IllegalArgumentException();
            if (end != -1) {
                String tmp = t.substring(start, end);
                this.minutes = Integer.parseInt(tmp);
                end++;
                start = end;
            }

            end = t.indexOf("S");
            if (start == end) throw new IllegalArgumentException();
            if (end != -1) {
                String tmp = t.substring(start, end);
                // Seconds may be fractional and are rounded by setSeconds.
                this.setSeconds(Double.parseDouble(tmp));
            }
        } catch (NumberFormatException e) {

            throw new IllegalArgumentException();
        }
    }

    public void setSeconds(double seconds) {
        // Rounds to two decimals: 1.236 gives 124 / 100.0, which is 1.24.
        this.seconds = Math.round(100 * seconds) / 100.0;
    }

    @Override
    public int hashCode() {
        // The modulo binds to 100 * seconds, so it adds the hundredths. PT1.25S gives 1 plus 25,
        // which is 26.
        return (int) ((int) ((this.negative ? 1 : 0) + this.years + this.months +
                this.days + this.hours + this.minutes + this.seconds) + 100 *
                this.seconds % 100);
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("P");

        if (this.years != 0) {
            result.append(this.years);
            result.append("Y");
        }
        if (this.months != 0) {
            result.append(this.months);
            result.append("M");
        }
        if (this.days != 0) {
            result.append(this.days);
            result.append("D");
        }
        if (this.hours != 0 || this.minutes != 0 || this.seconds != 0) {
            result.append("T");
            if (this.hours != 0) {
                result.append(this.hours);
                result.append("H");
            }
            if (this.minutes != 0) {
                result.append(this.minutes);
                result.append("M");
            }
            if (this.seconds != 0) {
                // Whole seconds print without ".0": 5.0 prints "5S" and 2.5 prints "2.5S".
                if (this.seconds == (int) this.seconds) {
                    result.append((int) this.seconds);
                } else {
                    result.append(this.seconds);
                }
                result.append("S");
            }
        }
        // Only "P" so far means every field is zero, so the result is "PT0S".
        if (result.length() == 1) {
            result.append("T0S");
        }
        // The sign is added last, giving output such as "-P1D".
        if (this.negative) result.insert(0, "-");
        return result.toString();
    }
}
