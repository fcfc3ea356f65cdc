package oracle.rules.rl.extensions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Static helpers that turn Java dates into text.
 */
public class JavaDate
{
    /**
     * Formats the calendar as an XML Schema dateTime with milliseconds and the calendar's own
     * zone offset, for example 2009-03-31T14:05:00.000-07:00 (a zero offset prints as Z).
     */
    public static String toDateTimeTzString(Calendar cal)
    {
        // SimpleDateFormat is not thread safe, so each call makes its own.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        // Without this the formatter uses the JVM default zone, and the printed offset would not
        // be the calendar's own.
        format.setTimeZone(cal.getTimeZone());
        return format.format(cal.getTime());
    }
}
